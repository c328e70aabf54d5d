/*
 * Checks BankFormat: it reads server timestamps in four forms, takes them as Moscow time (UTC+3)
 * and converts them to the system zone, then formats date, time, money and distances. The time
 * tests pin the default zone, so the expected numbers hold on any machine, and restore it
 * afterwards.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class BankFormatTest {

    /** Runs the check with the system zone at UTC+1, two hours behind Moscow. */
    private static void inUtcPlusOne(Runnable check) {
        TimeZone saved = TimeZone.getDefault();
        // "Etc/GMT-1" is UTC+1, since the Etc zone names reverse the sign.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-1"));
        try {
            check.run();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void readsTheFourTimestampFormsAsMoscowTimeShownInTheSystemZone() {
        inUtcPlusOne(() -> {
            LocalDateTime local = LocalDateTime.of(2024, 5, 1, 10, 0);
            // 12:00 Moscow is 09:00 UTC, which is 10:00 at UTC+1; the surrounding spaces are
            // trimmed.
            assertEquals(local, BankFormat.parseDateTime(" 2024-05-01 12:00:00 "));
            assertEquals(local, BankFormat.parseDateTime("2024-05-01T12:00:00"));
            assertEquals(local, BankFormat.parseDateTime("2024-05-01T09:00:00Z"));
            // 11:00 at +02:00 is also 09:00 UTC; the offset is used and the bracketed zone name
            // does not change the result.
            assertEquals(local, BankFormat.parseDateTime("2024-05-01T11:00:00+02:00[Europe/Paris]"));
            assertNull(BankFormat.parseDateTime("yesterday"));
            assertNull(BankFormat.parseDateTime(" "));
            // toMskString converts back, so 10:00 local shows as 12:00.
            assertEquals("01.05.2024 12:00", BankFormat.toMskString(local));
        });
    }

    @Test
    void formatsFullShortDateAndTimeAndKeepsUnreadableText() {
        inUtcPlusOne(() -> {
            String raw = "2024-12-31 23:30:00";
            // 23:30 Moscow is 21:30 at UTC+1.
            assertEquals("31.12.2024 21:30", BankFormat.formatFullDateTime(raw));
            assertEquals("31.12.24 21:30", BankFormat.formatShortDateTime(raw));
            // 01:30 on 1 January in Moscow is 23:30 on 31 December locally, so the date moves back
            // a day.
            assertEquals("31.12.2024", BankFormat.formatDateOnly("2025-01-01 01:30:00"));
            assertEquals("21:30", BankFormat.formatTimeOnly(raw));
            assertEquals("soon", BankFormat.formatFullDateTime("soon"));
            // Unreadable text is returned unchanged, and null gives an empty string.
            assertEquals("", BankFormat.formatDateOnly(null));
        });
    }

    @Test
    void signsMoneyAndRoundsDistances() {
        assertEquals("-5.00 diamonds", BankFormat.formatSignedMoney(-5));
        assertEquals("+0.00 diamonds", BankFormat.formatSignedMoney(0));
        // formatMoney drops the sign and rounds to two decimals, while formatSignedMoney puts "+"
        // even on zero.
        assertEquals("1234.57 diamonds", BankFormat.formatMoney(-1234.567));
        // Distances are trimmed and rounded half up (12.5 gives 13); non-numbers pass through, and
        // empty gives "-".
        assertEquals("13", BankFormat.formatDistance("12.5"));
        assertEquals("12", BankFormat.formatDistance(" 12.4 "));
        assertEquals("far", BankFormat.formatDistance("far"));
        assertEquals("-", BankFormat.formatDistance(""));
    }
}
