package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read access to one JSON object of a reply. Missing keys give null, 0 or false.
 */
public class JsonResponseData {
    private final JSONObject mJson;

    public JsonResponseData(JSONObject json) {
        mJson = json;
    }

    public boolean hasKey(String key) {
        return mJson.has(key);
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = mJson.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    public String stringValueWithKey(String key) {
        return mJson.isNull(key) ? null : mJson.optString(key);
    }

    public int intValueWithKey(String key) {
        return mJson.optInt(key);
    }

    public long longValueWithKey(String key) {
        return mJson.optLong(key);
    }

    public boolean boolValueWithKey(String key) {
        return mJson.optBoolean(key);
    }

    public double doubleValueWithKey(String key) {
        return mJson.optDouble(key, 0);
    }

    public JsonResponseData dataWithKey(String key) {
        JSONObject data = mJson.optJSONObject(key);
        return data == null ? null : new JsonResponseData(data);
    }

    /**
     * The objects of an array, or null when the key holds no array. Elements that are not objects
     * are skipped.
     */
    public List<JsonResponseData> datasWithKey(String key) {
        JSONArray array = mJson.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<JsonResponseData> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(new JsonResponseData(item));
            }
        }
        return result;
    }

    /**
     * An array as strings (objects as their JSON text), or null when the key holds no array.
     */
    public List<String> stringArrayValueWithKey(String key) {
        JSONArray array = mJson.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
