package com.jalvenix.bank;

public final class BankAmountScaler {
    private BankAmountScaler() {}

    // Both directions only round to two decimal places; the multiplier is not applied.
    public static double toScaledDouble(long multiplier, double amount) {
        // For example, 1.006 gives 100.6, which rounds to 101, returning 1.01.
        return Math.round(amount * 100.0) / 100.0;
    }

    public static double fromScaledDouble(long multiplier, double scaled) {
        return Math.round(scaled * 100.0) / 100.0;
    }
}
