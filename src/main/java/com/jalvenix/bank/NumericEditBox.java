/*
 * Restricts an EditBox to numeric input according to its mode: COORD accepts digits and '-', while
 * AMOUNT also accepts '.' and ','. Typed characters outside the set are refused, and text passed
 * to insertText has them stripped before insertion. Only single characters are checked, never
 * their order, so "1-2.3,4" passes as typed.
 */
package com.jalvenix.bank;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

public class NumericEditBox extends EditBox {

    public enum Mode { AMOUNT, COORD }

    private final Mode mode;

    public NumericEditBox(Font font, int x, int y, int width, int height, Component message, Mode mode) {
        super(font, x, y, width, height, message);
        this.mode = mode;
    }

    private boolean allowed(char c) {
        if (mode == Mode.COORD) {
            return (c >= '0' && c <= '9') || c == '-';
        }
        return (c >= '0' && c <= '9') || c == '.' || c == ',' || c == '-';
    }

    private String sanitize(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (allowed(c)) sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void insertText(String text) {
        String clean = sanitize(text);
        // Text with no allowed characters inserts nothing rather than calling the base class with
        // "".
        if (!clean.isEmpty()) super.insertText(clean);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char c = (char) event.codepoint();
        // Returning false reports the event as unhandled, so the base class never inserts the
        // character.
        if (!allowed(c)) return false;
        return super.charTyped(event);
    }
}
