/*
 * Holds the outcome of one bank call: a status code, the raw reply body and an optional decrypted
 * body. When reading, a non-blank decrypted body takes precedence over the raw one.
 */
package com.jalvenix.bank;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class BankApiResult {
    private final int statusCode;
    private final String responseBody;
    private final String decryptedBody;

    public BankApiResult(int statusCode, String responseBody, String decryptedBody) {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.decryptedBody = decryptedBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getDecryptedBody() {
        return decryptedBody;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Picks, in order, a non-blank decrypted body, then the "detail" field of the raw JSON, then
     * the raw body. For example, {"detail":"Not found"} yields "Not found".
     */
    public String summarize() {
        if (decryptedBody != null && !decryptedBody.isBlank()) {
            return decryptedBody;
        }
        String extracted = extractDetail(responseBody);
        if (extracted != null && !extracted.isBlank()) {
            return extracted;
        }
        return responseBody;
    }

    /**
     * Never returns null. A blank body, text that is not JSON, or JSON that is not an object all
     * give an empty object.
     */
    public JsonObject asJsonObject() {
        String source = (decryptedBody != null && !decryptedBody.isBlank()) ? decryptedBody : responseBody;
        if (source == null || source.isBlank()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(source).getAsJsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    /**
     * Returns raw unchanged when it is blank or not a JSON object, or when "detail" is missing or
     * null. It also returns raw when "detail" is not a primitive and getAsString throws.
     */
    private static String extractDetail(String raw) {
        if (raw == null || raw.isBlank()) {
            return raw;
        }
        try {
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            if (!json.has("detail") || json.get("detail").isJsonNull()) {
                return raw;
            }
            return json.get("detail").getAsString();
        } catch (Exception ignored) {
            return raw;
        }
    }
}
