/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** An item kind: its display name and how many fit in a stack. */
public class Item {

    private final String name;
    private final int maxStackSize;

    public Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    public Component getName(ItemStack stack) {
        return Component.literal(name);
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
