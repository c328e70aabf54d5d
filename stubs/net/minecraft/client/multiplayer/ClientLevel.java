/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** The client's level (the overworld). */
public class ClientLevel extends Level {

    public ClientLevel() {
        super(true, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    }

    public List<AbstractClientPlayer> players() {
        return entities().stream().filter(AbstractClientPlayer.class::isInstance).map(AbstractClientPlayer.class::cast).toList();
    }
}
