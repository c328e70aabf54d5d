/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The items the host's world uses, registered in BuiltInRegistries.ITEM. */
public final class Items {

    public static final Item AIR = register("air", "Air", 64);
    public static final Item DIAMOND = register("diamond", "Diamond", 64);

    private Items() {}

    /** Loads this class, so every item above is registered. */
    public static void bootstrap() {
    }

    private static Item register(String path, String name, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath("minecraft", path), new Item(name, maxStackSize));
    }
}
