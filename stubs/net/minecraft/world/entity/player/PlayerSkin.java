/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.entity.player;

/** A player's skin, named after its owner; nothing is drawn from it. */
public record PlayerSkin(String owner) {
}
