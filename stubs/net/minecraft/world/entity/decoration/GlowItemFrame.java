/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GlowItemFrame extends ItemFrame {

    public GlowItemFrame(Level level, Vec3 position, Direction direction, ItemStack item) {
        super(level, position, direction, item);
    }
}
