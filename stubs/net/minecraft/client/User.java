/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

/** The signed-in account. */
public class User {

    private final String name;
    private final UUID profileId;
    private final String accessToken;
    private final Optional<String> xuid;

    public User(String name, UUID profileId, String accessToken, Optional<String> xuid) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
        this.xuid = xuid;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Optional<String> getXuid() {
        return xuid;
    }
}
