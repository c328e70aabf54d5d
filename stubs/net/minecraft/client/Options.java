/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client;

public class Options {

    public String languageCode = "en_us";
}
