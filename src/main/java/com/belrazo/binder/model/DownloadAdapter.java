package com.belrazo.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

/**
 * Turns the replies of an asynchronous property fetch into download events: pending replies
 * report progress (done_size of total_size), a successful one completes with the local path the
 * reply holds under the property's name, an error reports its code and description. Each event
 * names the request id.
 */
public class DownloadAdapter implements MxBinderSdk.OnResponseListener {
    private final String mPropertyName;
    private final EntityBase.OnDownloadListener mListener;

    public DownloadAdapter(String propertyName, EntityBase.OnDownloadListener listener) {
        mPropertyName = propertyName;
        mListener = listener;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        if (mListener == null) {
            return;
        }
        JsonResponseData data = response.getDatas();
        if (response.isRequestPending()) {
            if (data != null) {
                mListener.onProgressUpdate(requestId, data.longValueWithKey("done_size"), data.longValueWithKey("total_size"));
            }
        } else if (response.isRequestSuccess()) {
            mListener.onComplete(requestId, data == null ? null : data.stringValueWithKey(mPropertyName));
        } else {
            mListener.onError(requestId, response.getErrorCode(), response.getErrorDescription());
        }
    }
}
