/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world.phys;

/** What the crosshair points at. */
public abstract class HitResult {
}
