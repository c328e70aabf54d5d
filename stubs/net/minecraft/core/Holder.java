/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.core;

/** A registry entry. */
public record Holder<T>(T value) {
}
