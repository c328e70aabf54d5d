/*
 * Checks NumericInputBuffer, which takes keys one by one, reports whether each was kept, and holds
 * the number as text. The typed helper feeds a string key by key and returns what the buffer ends
 * up holding.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NumericInputBufferTest {

    private static String typed(NumericInputBuffer buffer, String keys) {
        for (char c : keys.toCharArray()) {
            buffer.append(c);
        }
        return buffer.value();
    }

    @Test
    void keepsOneSeparatorStoredAsADotAndNoneWithoutDecimals() {
        // A comma is stored as a dot and only the first separator is kept: "1,5," gives "1.5".
        assertEquals("1.5", typed(new NumericInputBuffer(true, 10), "1,5,"));
        assertEquals("12.34", typed(new NumericInputBuffer(true, 10), "12.3.4"));
        // Without decimals every separator is dropped, so "1,5" gives "15".
        assertEquals("15", typed(new NumericInputBuffer(false, 10), "1,5"));
        NumericInputBuffer buffer = new NumericInputBuffer(true, 10);
        // Letters and the minus sign are refused and leave the buffer empty.
        assertFalse(buffer.append('a'));
        assertFalse(buffer.append('-'));
        assertTrue(buffer.isEmpty());
    }

    @Test
    void stopsAtTheLengthCapForDigitsAndSeparators() {
        assertEquals("1234", typed(new NumericInputBuffer(true, 4), "12345"));
        // The separator counts toward the cap: "123" fills 3, so "." and "4" are dropped.
        assertEquals("123", typed(new NumericInputBuffer(true, 3), "123.4"));
        NumericInputBuffer buffer = new NumericInputBuffer(true, 3);
        typed(buffer, "12.");
        // Backspace removes the dot, leaving room for one more digit.
        buffer.backspace();
        assertEquals("129", typed(buffer, "9"));
    }
}
