/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world;

/** What a use callback did: PASS lets the next handler and the game go on. */
public enum InteractionResult { SUCCESS, CONSUME, FAIL, PASS }
