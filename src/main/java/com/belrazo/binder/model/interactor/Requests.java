package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Steps the interactors share: building a request, and handing its reply to a callback.
 */
final class Requests {
    private Requests() {
    }

    /**
     * A request of the type on the object, with a fresh request id.
     */
    static JsonRequest create(String type, String objectId) {
        JsonRequest request = new JsonRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        return request;
    }

    /**
     * Success completes with null, anything else reports the reply's code and description.
     */
    static MxBinderSdk.OnResponseListener toVoid(final Interactor.Callback<Void> callback) {
        return new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        };
    }

    /**
     * The ids listed under the key, each with the entity made for it: [{"id": ...}, ...].
     */
    static <T extends EntityBase> List<T> entities(JsonResponseData data, String key, String objectId, Factory<T> factory) {
        List<T> result = new ArrayList<>();
        List<JsonResponseData> items = data == null ? null : data.datasWithKey(key);
        if (items != null) {
            for (JsonResponseData item : items) {
                T entity = factory.create();
                entity.setObjectId(objectId);
                entity.setId(item.stringValueWithKey("id"));
                result.add(entity);
            }
        }
        return result;
    }

    interface Factory<T> {
        T create();
    }

    /**
     * The reply's data as a map: objects become maps, arrays lists, and the rest stays as it
     * is (String, Boolean, Number). No data gives an empty map.
     */
    static Map<String, Object> toMap(JsonResponseData data) {
        if (data == null) {
            return new HashMap<>();
        }
        try {
            return toMap(new JSONObject(data.toString()));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
