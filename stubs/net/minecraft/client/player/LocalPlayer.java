/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.player;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The client's own player. */
public class LocalPlayer extends AbstractClientPlayer {

    public LocalPlayer(Level level, String name, Vec3 position) {
        super(level, name, position);
    }
}
