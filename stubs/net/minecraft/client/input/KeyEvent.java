/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.input;

/** A key press; input() is the GLFW key code. */
public record KeyEvent(int input) {
}
