package com.dalmeria.inevent.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Base of the models: helpers that read a key from either JSON flavour without throwing.
 * It declares no id field, so each model keeps its own.
 */
public abstract class AbstractModel {

    /**
     * The value under key as text, or "" when the key is missing or null. Never returns null.
     */
    protected String getWithEH(JSONObject json, String key) {
        if (json == null || key == null) {
            return "";
        }
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Gson mirror of the org.json form. Objects and arrays come back as their JSON text.
     */
    protected String getWithEH(JsonObject json, String key) {
        if (json == null || key == null) {
            return "";
        }
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        return value.toString();
    }

    /**
     * def when text is null, empty or not a decimal integer.
     */
    protected int parseInt(String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected long parseLong(String text, long def) {
        if (text == null) {
            return def;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
