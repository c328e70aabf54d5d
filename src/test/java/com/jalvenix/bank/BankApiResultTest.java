/*
 * Checks BankApiResult: which status codes count as success, where summarize takes its message
 * from, and how asJsonObject handles bodies that are not JSON objects.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BankApiResultTest {

    private static BankApiResult result(int status, String body) {
        // The null third argument means no plain message, so summarize falls back to the body.
        return new BankApiResult(status, body, null);
    }

    @Test
    void onlyTwoHundredsSucceed() {
        // The cases 199, 200, 299, 300 and 0 pin success to 200 through 299.
        assertFalse(result(199, "").isSuccess());
        assertTrue(result(200, "").isSuccess());
        assertTrue(result(299, "").isSuccess());
        assertFalse(result(300, "").isSuccess());
        assertFalse(result(0, "").isSuccess());
    }

    @Test
    void summarizeTakesTheDetailElseTheRawBody() {
        assertEquals("insufficient balance", result(400, "{\"detail\":\"insufficient balance\"}").summarize());
        assertEquals("{\"error\":\"x\"}", result(400, "{\"error\":\"x\"}").summarize());
        // Only a string detail is used; a null or object detail yields the raw body.
        assertEquals("{\"detail\":null}", result(400, "{\"detail\":null}").summarize());
        assertEquals("{\"detail\":{\"a\":1}}", result(422, "{\"detail\":{\"a\":1}}").summarize());
        assertEquals("Bad Gateway", result(502, "Bad Gateway").summarize());
        // A given plain message wins over the body's detail.
        assertEquals("plain", new BankApiResult(400, "{\"detail\":\"x\"}", "plain").summarize());
        assertNull(result(500, null).summarize());
    }

    @Test
    void asJsonObjectGivesAnEmptyObjectForBadBodies() {
        assertEquals(1, result(200, "{\"items\":[1]}").asJsonObject().getAsJsonArray("items").size());
        // A null, empty, array, non-JSON or JSON-string body each gives an empty object rather
        // than an exception.
        for (String bad : new String[] {null, "", "[1,2]", "not json", "\"text\""}) {
            assertEquals(0, result(200, bad).asJsonObject().size(), String.valueOf(bad));
        }
    }
}
