package com.lorvelia.sdk.core;

import com.lorvelia.sdk.SdkInvoker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Named arguments carried as one JSON object: the arguments of a bridge call (parsed from the
 * game's JSON) and the arguments of a message sent back to the game (written out with toString).
 */
public class ArgsList {

    private JSONObject jsonObject = new JSONObject();

    public ArgsList() {
    }

    /**
     * Replaces the contents with the JSON object in json. Text that is not a JSON object (bad JSON,
     * "" or null) throws, and the contents are left as they were.
     */
    public void ParseFrom(String json) throws JSONException {
        jsonObject = new JSONObject(json);
    }

    /**
     * Takes strings, boxed numbers and booleans, the JSONObject of another ArgsList (written as a
     * nested object), or any other value (written as its toString text). A null value removes the
     * key, so a key put with null is absent from the message. A NaN or infinite number is logged
     * and not stored.
     */
    public void put(String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * The object behind this list; putting it into another ArgsList nests this list there.
     */
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public boolean has(String key) {
        return jsonObject.has(key);
    }

    public void remove(String key) {
        jsonObject.remove(key);
    }

    /**
     * Any value comes back as text: a number put as 5 gives "5", a nested object its JSON text.
     * A missing key or a JSON null gives null.
     */
    public String getString(String key) {
        if (jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.optString(key);
    }

    /**
     * The number getters also read numbers sent as text ("5"); a missing key or a value that is
     * not a number gives 0. getBoolean reads true/"true" (any case); anything else gives false.
     */
    public int getInt(String key) {
        return jsonObject.optInt(key, 0);
    }

    public long getLong(String key) {
        return jsonObject.optLong(key, 0);
    }

    public float getFloat(String key) {
        return (float) jsonObject.optDouble(key, 0);
    }

    public double getDouble(String key) {
        return jsonObject.optDouble(key, 0);
    }

    public boolean getBoolean(String key) {
        return jsonObject.optBoolean(key, false);
    }

    /**
     * A new map of every key to its value as stored (String, Integer, Long, Double, Boolean, a
     * nested JSONObject, or JSONObject.NULL for a JSON null). Changing the map leaves this list
     * unchanged.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.opt(key));
        }
        return map;
    }

    /**
     * The list as JSON object text, e.g. {"method":"onTrimMemory","msgArgs":""}.
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
