/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint) {
}
