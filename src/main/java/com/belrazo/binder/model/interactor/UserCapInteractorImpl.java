/*
 * Keeps one map of the signed-in user's caps for the whole app. fetchUserCap sends
 * RETRIEVE_USER_CAP addressed by the SDK's user id and, on success, replaces the kept map with the
 * reply's data.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * What the signed-in user's plan allows (file size, binders, ...), one for the app. The last
 * fetched caps are kept.
 */
public class UserCapInteractorImpl implements Interactor {
    /**
     * Made when the class loads; getInstance always returns it.
     */
    private static final UserCapInteractorImpl sInstance = new UserCapInteractorImpl();

    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Empty until a fetch succeeds. getUserCap returns this map itself, not a copy.
     */
    private Map<String, Object> userCap = new HashMap<>();

    public static UserCapInteractorImpl getInstance() {
        return sInstance;
    }

    public Map<String, Object> getUserCap() {
        return userCap;
    }

    public void fetchUserCap(final Callback<Map<String, Object>> callback) {
        sdk.sendRequest(Requests.create("RETRIEVE_USER_CAP", sdk.getUserId()), new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    // The whole map is replaced, not merged. A reply with no data gives an empty
                    // map; a failure keeps the old one.
                    userCap = Requests.toMap(response.getDatas());
                    if (callback != null) {
                        callback.onCompleted(userCap);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
