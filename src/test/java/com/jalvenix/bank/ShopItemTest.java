/*
 * Checks ShopItem.parse on single listing lines in two forms: pipe-separated
 * name|price|amount|code, and a spaced form with unit words between the numbers. A parsed item
 * gives its name, the price for a batch, the batch size, the shop code and whether it stacks; a
 * line that cannot be read gives null.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShopItemTest {

    private static void assertListing(ShopItem item, String name, double price, int amount, String code) {
        assertEquals(name, item.name);
        assertEquals(price, item.pricePerN);
        assertEquals(amount, item.amountPerPrice);
        assertEquals(code, item.shopCode);
    }

    @Test
    void bothFormsAndADecimalCommaAreRead() {
        // A decimal comma is read as a point, so 2,5 becomes 2.5.
        assertListing(ShopItem.parse("Алмазы|5|64|1234"), "Алмазы", 5, 64, "1234");
        assertListing(ShopItem.parse("Алмазы 5 алм 64 шт 1234"), "Алмазы", 5, 64, "1234");
        assertListing(ShopItem.parse("Алмазы|2,5|64|12345678"), "Алмазы", 2.5, 64, "12345678");
        // A dash after the name and English unit words are read as well.
        assertListing(ShopItem.parse("Кирка - 2,5 diamonds за 1 pcs 123456"), "Кирка", 2.5, 1, "123456");
    }

    @Test
    void shortOrLongCodesAndZeroPriceOrAmountAreRefused() {
        // Codes of 4, 6 and 8 digits pass, while 3 or 9 digits are refused in both forms.
        assertNull(ShopItem.parse("Алмазы|5|64|123"));
        assertNull(ShopItem.parse("Алмазы|5|64|123456789"));
        assertNull(ShopItem.parse("Алмазы 5 алм 64 шт 123"));
        assertNull(ShopItem.parse("Алмазы 5 алм 64 шт 123456789"));
        // A price or amount of zero is refused, as are a line without numbers and a blank line.
        assertNull(ShopItem.parse("Алмазы|0|64|1234"));
        assertNull(ShopItem.parse("Алмазы 5 алм 0 шт 1234"));
        assertNull(ShopItem.parse("Просто алмаз"));
        assertNull(ShopItem.parse(" "));
    }

    @Test
    void aListingWithoutNameGetsTheDefaultAndSixteenMakesItStackable() {
        // Without a name the default "Товар" is used.
        assertListing(ShopItem.parse("5 алм 64 шт 1234"), "Товар", 5, 64, "1234");
        // A batch of 16 marks the item stackable and 15 does not, in both forms.
        assertTrue(ShopItem.parse("Алмазы|5|16|1234").stackable);
        assertFalse(ShopItem.parse("Алмазы|5|15|1234").stackable);
        assertTrue(ShopItem.parse("Алмазы 5 алм 16 шт 1234").stackable);
        assertFalse(ShopItem.parse("Алмазы 5 алм 15 шт 1234").stackable);
    }
}
