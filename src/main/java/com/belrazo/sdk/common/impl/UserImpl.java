/*
 * Wraps a model UserObject for the public User API. fetchAvatar starts the model's 2x picture
 * download and turns its outcome into a call on the host's ApiCallback.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

/**
 * A user of the public API, over the model's user.
 */
public class UserImpl implements User {
    private final UserObject mUserObject;

    public UserImpl(UserObject userObject) {
        mUserObject = userObject;
    }

    public UserObject getUserObject() {
        return mUserObject;
    }

    @Override
    public void fetchAvatar(final ApiCallback<String> callback) {
        // Progress updates are dropped, so only the end of the download reaches the callback: a
        // local file path on success, or the model's code and message on failure. With a null
        // callback the download still runs and its outcome is ignored.
        mUserObject.downloadPicture2x(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onComplete(String requestId, String localPath) {
                if (callback != null) {
                    callback.onCompleted(localPath);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
