package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply of the core: {"code":"SUCCESS"|"PENDING"|"ERROR","detail_code":n,"message":s,
 * "data":...}. A reply is done once it is SUCCESS or ERROR; PENDING replies report progress and
 * are followed by more. "data" is usually an object (getDatas) but may be an array, which
 * stringArrayValueWithKey("data") reads.
 */
public class JsonResponse {
    public enum ResponseCodeType {
        SUCCESS,
        PENDING,
        ERROR,
        UNKNOWN
    }

    // Return codes of the core's synchronous replies, see MxBinderSdkCore.CoreRetCode.
    private static final int CORE_DONE = 10000;
    private static final int CORE_PENDING = 10001;

    private final String mText;
    private final JSONObject mJson;
    private final ResponseCodeType mCodeType;

    /**
     * A reply that states its code itself. Text that is empty or not JSON gives UNKNOWN.
     */
    public JsonResponse(String json) {
        mText = json;
        mJson = parse(json);
        mCodeType = codeOf(mJson, ResponseCodeType.UNKNOWN);
    }

    /**
     * A synchronous reply: the body's own code wins, otherwise the core's return code decides.
     */
    public JsonResponse(int coreCode, String json) {
        mText = json;
        mJson = parse(json);
        ResponseCodeType fallback = coreCode == CORE_DONE ? ResponseCodeType.SUCCESS
                : coreCode == CORE_PENDING ? ResponseCodeType.PENDING : ResponseCodeType.ERROR;
        mCodeType = codeOf(mJson, fallback);
    }

    private static JSONObject parse(String json) {
        if (json != null && json.length() > 0) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // not an object: treated as a reply without content
            }
        }
        return new JSONObject();
    }

    private static ResponseCodeType codeOf(JSONObject json, ResponseCodeType fallback) {
        String code = json.optString("code", null);
        if (code != null) {
            for (ResponseCodeType type : ResponseCodeType.values()) {
                if (type.name().equals(code)) {
                    return type;
                }
            }
        }
        return fallback;
    }

    public ResponseCodeType getCodeType() {
        return mCodeType;
    }

    public boolean isRequestDone() {
        return mCodeType == ResponseCodeType.SUCCESS || mCodeType == ResponseCodeType.ERROR;
    }

    public boolean isRequestPending() {
        return mCodeType == ResponseCodeType.PENDING;
    }

    public boolean isRequestSuccess() {
        return mCodeType == ResponseCodeType.SUCCESS;
    }

    public int getErrorCode() {
        return mJson.optInt("detail_code");
    }

    public String getErrorDescription() {
        return mJson.optString("message");
    }

    /**
     * The object under "data", or null when there is none.
     */
    public JsonResponseData getDatas() {
        JSONObject data = mJson.optJSONObject("data");
        return data == null ? null : new JsonResponseData(data);
    }

    /**
     * A top-level array as strings, or null when the key holds no array.
     */
    public String[] stringArrayValueWithKey(String key) {
        JSONArray array = mJson.optJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    @Override
    public String toString() {
        return mText;
    }
}
