package com.jalvenix.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Lenient readers for bank replies. A null object, a missing key, a JSON null or a value of an
 * unusable type gives the default; numbers and booleans written as text are read.
 */
public final class BankJson {

    private BankJson() {}

    private static JsonPrimitive primitive(JsonObject obj, String key) {
        if (obj == null || key == null) return null;
        JsonElement el = obj.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsJsonPrimitive() : null;
    }

    /** Text as is; a number or boolean as its text form. */
    public static String string(JsonObject obj, String key, String def) {
        JsonPrimitive p = primitive(obj, key);
        return p == null ? def : p.getAsString();
    }

    /** A fraction is truncated, as Gson's getAsInt does. */
    public static int intValue(JsonObject obj, String key, int def) {
        Double d = number(obj, key);
        return d == null ? def : d.intValue();
    }

    public static long longValue(JsonObject obj, String key, long def) {
        Double d = number(obj, key);
        return d == null ? def : d.longValue();
    }

    public static double doubleValue(JsonObject obj, String key, double def) {
        Double d = number(obj, key);
        return d == null ? def : d;
    }

    /** A boolean, or the text "true"/"false" in any case. */
    public static boolean boolValue(JsonObject obj, String key, boolean def) {
        JsonPrimitive p = primitive(obj, key);
        if (p == null) return def;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) {
            String text = p.getAsString().trim();
            if (text.equalsIgnoreCase("true")) return true;
            if (text.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    /** The nested object, or an empty one when the key holds no object. */
    public static JsonObject object(JsonObject obj, String key) {
        JsonElement el = obj == null || key == null ? null : obj.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static Double number(JsonObject obj, String key) {
        JsonPrimitive p = primitive(obj, key);
        if (p == null || p.isBoolean()) return null;
        try {
            double d = p.isNumber() ? p.getAsDouble() : Double.parseDouble(p.getAsString().trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
