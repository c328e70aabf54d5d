/*
 * Returns the signed-in user's profile UUID as 32 lower-case hex characters with the dashes
 * removed. It returns "" when there is no client, user or profile id, when the id is all zeros, or
 * when any Throwable is raised.
 */
package com.jalvenix.bank;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class McIdentity {

    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    private McIdentity() {}

    public static String accountUuid() {
        return accountUuid(Minecraft.getInstance());
    }

    public static String accountUuid(Minecraft client) {
        try {
            if (client == null) return "";
            User user = client.getUser();
            if (user == null) return "";
            UUID profileId = user.getProfileId();
            if (profileId == null || profileId.equals(ZERO_UUID)) return "";
            return profileId.toString().replace("-", "").toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
