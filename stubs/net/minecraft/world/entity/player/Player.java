/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Entity {

    private final String name;

    public Player(Level level, String name, Vec3 position) {
        super(level, position);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
