/*
 * Checks BankAmountScaler: both directions round half up to two decimals, the multiplier of 1 or
 * 100 leaves the value unchanged, so 5.0 stays 5.0.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BankAmountScalerTest {

    @Test
    void bothDirectionsRoundToTwoDecimalsAndLeaveTheMultiplierOut() {
        assertEquals(1.01, BankAmountScaler.toScaledDouble(1, 1.006));
        assertEquals(1.0, BankAmountScaler.toScaledDouble(1, 1.004));
        // Negative values round away from zero, so -1.006 gives -1.01.
        assertEquals(-1.01, BankAmountScaler.toScaledDouble(1, -1.006));
        assertEquals(5.0, BankAmountScaler.toScaledDouble(100, 5.0));
        assertEquals(12.35, BankAmountScaler.fromScaledDouble(100, 12.3456));
        assertEquals(12.34, BankAmountScaler.fromScaledDouble(1, 12.344));
    }
}
