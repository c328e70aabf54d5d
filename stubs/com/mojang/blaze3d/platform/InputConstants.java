/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package com.mojang.blaze3d.platform;

public final class InputConstants {

    private InputConstants() {}

    public enum Type { KEYSYM }
}
