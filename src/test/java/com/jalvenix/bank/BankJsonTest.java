package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class BankJsonTest {

    private final JsonObject obj = JsonParser.parseString("""
            {"nick":"Steve","id":7,"frac":12.7,"text_num":"42","flag":true,"text_flag":"TRUE",
             "nil":null,"list":[1],"nested":{"a":1},"word":"abc"}""").getAsJsonObject();

    @Test
    void missingNullAndNullObjectGiveTheDefault() {
        assertEquals("d", BankJson.string(obj, "absent", "d"));
        assertEquals("d", BankJson.string(obj, "nil", "d"));
        assertEquals(-1, BankJson.intValue(null, "id", -1));
        assertEquals(5L, BankJson.longValue(obj, "nil", 5L));
        assertTrue(BankJson.boolValue(obj, "absent", true));
        assertTrue(BankJson.object(obj, "absent").isEmpty());
        assertTrue(BankJson.object(null, "nested").isEmpty());
    }

    @Test
    void valuesOfAnotherTypeAreReadWhereTheyCanBe() {
        assertEquals("7", BankJson.string(obj, "id", ""));
        assertEquals(42, BankJson.intValue(obj, "text_num", 0));
        assertEquals(12, BankJson.intValue(obj, "frac", 0));
        assertEquals(12.7, BankJson.doubleValue(obj, "frac", 0.0), 1e-9);
        assertTrue(BankJson.boolValue(obj, "text_flag", false));
        assertEquals(1, BankJson.object(obj, "nested").get("a").getAsInt());
    }

    @Test
    void unusableValuesGiveTheDefault() {
        assertEquals(-1, BankJson.intValue(obj, "word", -1));
        assertEquals(-1, BankJson.intValue(obj, "flag", -1));
        assertEquals(0.5, BankJson.doubleValue(obj, "list", 0.5), 1e-9);
        assertEquals("d", BankJson.string(obj, "nested", "d"));
        assertFalse(BankJson.boolValue(obj, "word", false));
        assertTrue(BankJson.boolValue(obj, "id", true));
        assertTrue(BankJson.object(obj, "nick").isEmpty());
    }
}
