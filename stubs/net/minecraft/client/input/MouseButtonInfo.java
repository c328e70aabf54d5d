/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.input;

/** Which mouse button: 0 left, 1 right. */
public record MouseButtonInfo(int button) {
}
