/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): one request as the SDK's JsonRequest writes it.
 */
package com.belrazo.coreserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {"type":T,"request_id":ID,"object_id":O,"item_id":I,"subscribe":b,"silent":b,
 * "report_progress":b,"data":{...},"option":{...}}. The id the core was called with wins over
 * the one in the text.
 */
public final class Request {
    public final String type;
    public final String requestId;
    public final String objectId;
    public final String itemId;
    public final boolean subscribe;
    public final boolean silent;
    public final boolean reportProgress;
    public final JSONObject data;
    public final JSONObject option;

    Request(String text, String requestId) throws JSONException {
        JSONObject json = new JSONObject(text);
        type = json.getString("type");
        this.requestId = requestId != null ? requestId : json.optString("request_id", null);
        objectId = json.isNull("object_id") ? null : json.optString("object_id");
        itemId = json.isNull("item_id") ? null : json.optString("item_id");
        subscribe = json.optBoolean("subscribe");
        silent = json.optBoolean("silent");
        reportProgress = json.optBoolean("report_progress");
        JSONObject d = json.optJSONObject("data");
        data = d == null ? new JSONObject() : d;
        JSONObject o = json.optJSONObject("option");
        option = o == null ? new JSONObject() : o;
    }

    /** A data item as text, or null when absent. */
    public String str(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    public boolean has(String key) {
        return data.has(key);
    }

    public long num(String key) {
        return data.optLong(key);
    }

    public List<String> strings(String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }
}
