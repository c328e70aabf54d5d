/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
