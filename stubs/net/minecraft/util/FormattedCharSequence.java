/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.util;

/** A line of text ready to draw (what Font.split gives). */
public interface FormattedCharSequence {

    String getString();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
