/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the replies, as the SDK's JsonResponse reads them.
 */
package com.belrazo.coreserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A synchronous reply is "[core code]body"; asynchronous replies and pushes are the body alone.
 * A body is {"code":"SUCCESS"|"PENDING"|"ERROR","detail_code":n,"message":s,"data":...}.
 */
public final class Reply {
    /** Thrown by a handler to answer with an error. */
    public static final class Refused extends RuntimeException {
        final int detailCode;

        public Refused(int detailCode, String message) {
            super(message);
            this.detailCode = detailCode;
        }
    }

    static final int DONE = 10000;
    static final int PENDING = 10001;
    static final int ERROR = 10002;

    final int coreCode;
    final JSONObject body;

    private Reply(int coreCode, JSONObject body) {
        this.coreCode = coreCode;
        this.body = body;
    }

    /** Done with success; data may be a JSONObject, a JSONArray or null. */
    public static Reply success(Object data) {
        return new Reply(DONE, body("SUCCESS", data));
    }

    /** Not done yet: more replies follow through onResponse. */
    public static Reply pending() {
        return new Reply(PENDING, body("PENDING", null));
    }

    public static Reply error(int detailCode, String message) {
        return new Reply(ERROR, errorBody(detailCode, message, null));
    }

    public static JSONObject body(String code, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static JSONObject errorBody(int detailCode, String message, JSONObject data) {
        JSONObject json = body("ERROR", data);
        try {
            json.put("detail_code", detailCode);
            json.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** A JSON object from key, value pairs. */
    public static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    String wire() {
        return "[" + coreCode + "]" + body;
    }
}
