package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The default implementation of {@link BrandingInteractor}: the tags of the signed-in user's org
 * are read when it is made, and again when asked once another user is signed in; they are kept
 * until cleanup.
 */
public class BrandingInteractorImpl implements BrandingInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private Map<String, Object> tags = new HashMap<>();
    // the user whose org's tags were asked for
    private String tagsUserId;

    public BrandingInteractorImpl() {
        retrieveTags();
    }

    private void retrieveTags() {
        final String userId = sdk.getUserId();
        tagsUserId = userId;
        tags = new HashMap<>();
        sdk.sendRequest(Requests.create("RETRIEVE_ORG_TAGS", userId), new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!TextUtils.equals(userId, tagsUserId)) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    tags = Requests.toMap(response.getDatas());
                } else {
                    tagsUserId = null;
                }
            }
        });
    }

    @Override
    public String getTagValue(String key, String defaultValue) {
        if (sdk.isLoggedIn() && !TextUtils.equals(sdk.getUserId(), tagsUserId)) {
            retrieveTags();
        }
        Object value = tags.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    @Override
    public void cleanup() {
        tags.clear();
        tagsUserId = null;
    }
}
