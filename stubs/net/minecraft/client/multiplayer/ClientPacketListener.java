/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;

/** The connection to the game server: payload bytes go out through it by channel id. */
public class ClientPacketListener {

    private final BiConsumer<Identifier, byte[]> toServer;

    public ClientPacketListener(BiConsumer<Identifier, byte[]> toServer) {
        this.toServer = toServer;
    }

    public void send(Identifier channel, byte[] bytes) {
        toServer.accept(channel, bytes);
    }
}
