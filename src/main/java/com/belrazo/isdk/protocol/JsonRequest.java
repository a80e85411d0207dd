/*
 * Collects the fields of one core request and turns them into JSON on demand. Ids and flags are
 * set through setters. Data and option are two JSON objects filled key by key, each value first
 * converted by wrap. toString builds a fresh object on every call, so later changes show up in the
 * next call.
 */
package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * One request to the core. toString gives the JSON text that is sent:
 * {"type":T,"request_id":ID,"object_id":O,"item_id":I,"subscribe":b,"silent":b,
 * "report_progress":b,"data":{...},"option":{...}}. Keys that were never set are left out.
 */
public class JsonRequest {
    private final String mType;
    private String mRequestId;
    private String mObjectId;
    private String mItemId;
    private boolean mSubscribe;
    private boolean mSilent;
    private boolean mReportProgress;
    /**
     * Adding the same key twice keeps only the last value, because JSONObject.put replaces an
     * existing mapping.
     */
    private final JSONObject mData = new JSONObject();
    private final JSONObject mOption = new JSONObject();

    public JsonRequest(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void setSubscribe(boolean subscribe) {
        mSubscribe = subscribe;
    }

    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    public void setReportProgress(boolean reportProgress) {
        mReportProgress = reportProgress;
    }

    public boolean isReportProgress() {
        return mReportProgress;
    }

    /**
     * Strings, numbers and booleans are sent as they are; collections become arrays and maps
     * objects, so a list of JSONObject or of String can be passed.
     */
    public void addDataItem(String key, Object value) {
        put(mData, key, value);
    }

    public void addOptionItem(String key, Object value) {
        put(mOption, key, value);
    }

    /**
     * org.json throws here for a null key or a NaN or infinite number; the exception is rethrown
     * unchecked with the key as its message.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * Collections are converted recursively, so a list holding the list ["a","b"] becomes
     * [["a","b"]]. A map's values go to the JSONObject constructor as they are, without passing
     * through wrap. A null value reaches put unchanged, and put then removes the key.
     */
    private static Object wrap(Object value) {
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) {
                array.put(wrap(o));
            }
            return array;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        return value;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType);
            // putOpt skips null values, so ids that were never set drop out, while the three flags
            // are always written, even when false.
            json.putOpt("request_id", mRequestId);
            json.putOpt("object_id", mObjectId);
            json.putOpt("item_id", mItemId);
            json.put("subscribe", mSubscribe);
            json.put("silent", mSilent);
            json.put("report_progress", mReportProgress);
            json.put("data", mData);
            json.put("option", mOption);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
