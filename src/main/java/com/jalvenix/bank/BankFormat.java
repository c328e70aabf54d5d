/*
 * Formats money, timestamps and distances for display. Timestamps are taken as Moscow time:
 * parseDateTime tries four formats in turn and shifts the first match to the system default zone.
 * The format helpers print that local time, or fall back to the raw text when nothing parses.
 * toMskString goes the other way, back to Moscow time. Money is shown as an absolute value with
 * two decimals and the translated currency name, and formatSignedMoney puts the sign in front.
 */
package com.jalvenix.bank;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import net.minecraft.network.chat.Component;

final class BankFormat {

    public static final DateTimeFormatter TIMESTAMP_INPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter TIMESTAMP_FULL = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    public static final DateTimeFormatter TIMESTAMP_SHORT = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

    private BankFormat() {
    }

    /**
     * Drops the sign, so -1234.5 prints as "1234.50" followed by the translated currency name;
     * callers that need a sign use formatSignedMoney. Locale.US forces a dot as the decimal
     * separator, and no grouping separator is added.
     */
    public static String formatMoney(double scaledAmount) {
        double amount = Math.abs(scaledAmount);
        return String.format(Locale.US, "%.2f %s", amount, Component.translatable("screen.carmona.bank.currency").getString());
    }

    /**
     * If parsing fails, the raw text is returned unchanged, and null becomes an empty string. The
     * next three formatters follow the same rule.
     */
    public static String formatFullDateTime(String raw) {
        LocalDateTime parsed = parseDateTime(raw);
        return parsed == null ? (raw == null ? "" : raw) : parsed.format(TIMESTAMP_FULL);
    }

    public static String formatShortDateTime(String raw) {
        LocalDateTime parsed = parseDateTime(raw);
        return parsed == null ? (raw == null ? "" : raw) : parsed.format(TIMESTAMP_SHORT);
    }

    public static String formatDateOnly(String raw) {
        LocalDateTime parsed = parseDateTime(raw);
        return parsed == null ? (raw == null ? "" : raw) : parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    public static String formatTimeOnly(String raw) {
        LocalDateTime parsed = parseDateTime(raw);
        return parsed == null ? (raw == null ? "" : raw) : parsed.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * The space-separated pattern and the ISO local form carry no zone and are taken as Moscow
     * time. Offset and zoned values are first moved to the same instant in Moscow. A trailing Z
     * fails the first two parsers and is handled by the offset parser, while a bracketed region id
     * after the offset falls through to the zoned parser.
     */
    public static LocalDateTime parseDateTime(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String normalized = raw.trim();
        LocalDateTime mskTime = null;

        try {
            // 1. Input format (treated as MSK)
            mskTime = LocalDateTime.parse(normalized, TIMESTAMP_INPUT);
        } catch (DateTimeParseException ignored) {
        }

        if (mskTime == null) {
            try {
                // 2. ISO Local
                mskTime = LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            } catch (DateTimeParseException ignored) {
            }
        }

        if (mskTime == null) {
            try {
                // 3. ISO Offset (converted to MSK)
                mskTime = OffsetDateTime.parse(normalized, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                        .atZoneSameInstant(ZoneId.of("Europe/Moscow"))
                        .toLocalDateTime();
            } catch (DateTimeParseException ignored) {
            }
        }

        if (mskTime == null) {
            try {
                // 4. ISO Zoned
                mskTime = ZonedDateTime.parse(normalized, DateTimeFormatter.ISO_ZONED_DATE_TIME)
                        .withZoneSameInstant(ZoneId.of("Europe/Moscow"))
                        .toLocalDateTime();
            } catch (DateTimeParseException ignored) {
            }
        }

        // Returns null when no format fits; the format helpers turn that back into the raw text.
        if (mskTime == null) {
            return null;
        }

        // Convert Moscow time to local system time
        return mskTime.atZone(ZoneId.of("Europe/Moscow"))
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * Reverses the final shift in parseDateTime. It reads localTime in the system zone and prints
     * the Moscow time with TIMESTAMP_FULL, so a value from parseDateTime comes back as its Moscow
     * time, except in a local daylight-saving gap or overlap.
     */
    public static String toMskString(LocalDateTime localTime) {
        if (localTime == null)
            return "";
        return localTime.atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneId.of("Europe/Moscow"))
                .format(TIMESTAMP_FULL);
    }

    /**
     * Rounds with Math.round, so "12.5" gives "13" and "-0.4" gives "0". Blank or null input gives
     * "-", and unparseable text is returned untrimmed.
     */
    public static String formatDistance(String raw) {
        if (raw == null || raw.isBlank()) {
            return "-";
        }

        try {
            return String.valueOf(Math.round(Double.parseDouble(raw.trim())));
        } catch (NumberFormatException ignored) {
            return raw;
        }
    }

    /**
     * The sign has to come from here because formatMoney drops it. Zero and -0.0 both get "+",
     * since -0.0 < 0 is false.
     */
    public static String formatSignedMoney(double scaledAmount) {
        return (scaledAmount < 0 ? "-" : "+") + formatMoney(scaledAmount);
    }
}
