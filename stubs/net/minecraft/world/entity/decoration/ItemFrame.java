/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A frame hanging on a block face (facing direction), holding an item. */
public class ItemFrame extends Entity {

    private final Direction direction;
    private ItemStack item;

    public ItemFrame(Level level, Vec3 position, Direction direction, ItemStack item) {
        super(level, position);
        this.direction = direction;
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public Direction getDirection() {
        return direction;
    }
}
