/*
 * Builds a number string one character at a time, capped at maxLength characters. Digits append
 * until the buffer is full. A dot or comma becomes a single '.', and only when decimals are
 * allowed.
 */
package com.jalvenix.bank;

public final class NumericInputBuffer {

    private final StringBuilder value = new StringBuilder();
    private final boolean allowDecimal;
    private final int maxLength;

    public NumericInputBuffer(boolean allowDecimal, int maxLength) {
        this.allowDecimal = allowDecimal;
        this.maxLength = maxLength;
    }

    public void clear() {
        value.setLength(0);
    }

    public boolean isEmpty() {
        return value.length() == 0;
    }

    public String value() {
        return value.toString();
    }

    /**
     * Returns true for any digit or separator even when it is dropped (buffer full, a second
     * separator, or decimals off), and false only for other characters. With maxLength 4 and
     * "12.5", typing '3' returns true and the value stays "12.5".
     */
    public boolean append(char c) {
        boolean digit = c >= '0' && c <= '9';
        boolean separator = c == '.' || c == ',';
        if (!digit && !separator) {
            return false;
        }

        if (separator) {
            if (allowDecimal && value.indexOf(".") < 0 && value.length() < maxLength) {
                value.append('.');
            }
            return true;
        }

        if (value.length() < maxLength) {
            value.append(c);
        }
        return true;
    }

    public void backspace() {
        if (value.length() > 0) {
            value.setLength(value.length() - 1);
        }
    }

    @Override
    public String toString() {
        return value();
    }
}
