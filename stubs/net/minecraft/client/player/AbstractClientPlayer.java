/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractClientPlayer extends Player {

    public AbstractClientPlayer(Level level, String name, Vec3 position) {
        super(level, name, position);
    }

    public PlayerSkin getSkin() {
        return new PlayerSkin(getName().getString());
    }
}
