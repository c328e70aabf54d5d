/*
 * Parses a shop listing line into a name, a price for a batch, the batch size and a 4-8 character
 * code. The pipe-separated form is tried first, then a regex over the free text. Batches of 16 or
 * more are flagged stackable. Returns null when neither form yields a positive price, a positive
 * amount and a code of valid length.
 */
package com.jalvenix.bank;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopItem {
    public final String name;
    final double pricePerN;
    final int amountPerPrice;
    final String shopCode;
    final boolean stackable;

    ShopItem(String name, double pricePerN, int amountPerPrice, String shopCode, boolean stackable) {
        this.name = name;
        this.pricePerN = pricePerN;
        this.amountPerPrice = amountPerPrice;
        this.shopCode = shopCode;
        this.stackable = stackable;
    }

    public static ShopItem parse(String raw) {
        if (raw == null || raw.isBlank()) return null;

        // Structured form: name|price|amount|code; falls back to free-text parsing otherwise.
        String[] parts = raw.split("\\|");
        // The pipe form checks only the length of the code, not that it is digits. If its numbers
        // fail to parse or the checks fail, parsing falls through to the regex over the whole raw
        // string.
        if (parts.length >= 4) {
            try {
                double p = Double.parseDouble(parts[1].trim().replace(',', '.'));
                int a = Integer.parseInt(parts[2].trim());
                String c = parts[3].trim();
                String n = parts[0].trim();
                if (!n.isEmpty() && p > 0 && a > 0 && c.length() >= 4 && c.length() <= 8) {
                    return new ShopItem(n, p, a, c, a >= 16);
                }
            } catch (NumberFormatException ignored) {}
        }

        Matcher m = PRICE_AMOUNT_CODE.matcher(raw);
        if (!m.find()) return null;
        try {
            // A comma decimal is accepted: "2,5" parses as 2.5.
            double pricePerN = Double.parseDouble(m.group(1).replace(',', '.'));
            int amountPerPrice = Integer.parseInt(m.group(2));
            String code = m.group(3);
            if (pricePerN <= 0 || amountPerPrice <= 0) return null;
            if (code.length() < 4 || code.length() > 8) return null;

            int priceStart = m.start(1);
            String name = raw.substring(0, priceStart).trim();
            // Trailing whitespace, dashes, colons and pipes before the price are stripped.
            // "Diamond sword - 5 алм 1 шт 12345" gives name "Diamond sword", price 5, amount 1 and
            // code "12345".
            name = name.replaceAll("[\\s\\-:|]+$", "").trim();
            // Uses a fixed placeholder name when nothing precedes the price.
            if (name.isEmpty()) name = "Товар";

            boolean stackable = amountPerPrice >= 16;
            return new ShopItem(name, pricePerN, amountPerPrice, code, stackable);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // Free-text listing: price, optional currency word, amount, optional unit word, then a 4-8 digit shop code.
    private static final Pattern PRICE_AMOUNT_CODE = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*(?:алм|алмаз(?:ы|ов)?|diamond|diamonds|dia|эм|изумруд|emerald|золото|gold)?[^0-9]{0,12}?(\\d+)\\s*(?:шт|штук|штуки|штук\\w*|pcs|pc)?[^0-9]{0,8}?(?<!\\d)(\\d{4,8})(?!\\d)"
    );

    /**
     * Divides the batch price by the batch size: 5 per 16 gives 0.3125.
     */
    double pricePerUnit() {
        return pricePerN / amountPerPrice;
    }
}
