/*
 * Resolves an org's tags for a caller. It answers from the Branding cache when the org is there,
 * and otherwise sends a RETRIEVE_ORG_TAGS request through the binder SDK; the reply fills the
 * cache before the callback gets it. Either way the callback receives the same shape: a map whose
 * only key, "tags", holds the string map of tags.
 */
package com.belrazo.binder.ui.customization;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The capabilities of a binder's owner org: its tags, read from the server once per org and
 * kept in Branding. The result maps "tags" to the org's tags.
 */
public class BinderOwnerBranding {
    private BinderOwnerBranding() {
    }

    public static void fetchOwnerCap(final String orgId, final Interactor.Callback<Map<String, Object>> callback) {
        // A cached empty map still counts as present, so an org whose reply carried no data is not
        // asked again.
        Map<String, String> cached = Branding.getInstance().getOrgTags(orgId);
        if (cached != null) {
            callback.onCompleted(result(cached));
            return;
        }
        JsonRequest request = new JsonRequest("RETRIEVE_ORG_TAGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId);
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A failed reply caches nothing, so the next call asks the server again.
                if (!response.isRequestSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                Map<String, String> tags = new HashMap<>();
                JsonResponseData data = response.getDatas();
                // A reply without data gives an empty map, which is cached and returned as is.
                if (data != null) {
                    for (String key : data.getKeys()) {
                        tags.put(key, data.stringValueWithKey(key));
                    }
                }
                Branding.getInstance().setOrgTags(orgId, tags);
                callback.onCompleted(result(tags));
            }
        });
    }

    private static Map<String, Object> result(Map<String, String> tags) {
        Map<String, Object> result = new HashMap<>();
        result.put("tags", tags);
        return result;
    }
}
