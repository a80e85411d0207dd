/*
 * Keeps one app-wide instance that reads the signed-in user's id and properties from the SDK and
 * sends changes to the profile. Its only state is signaturePath. A finished signature download or
 * a successful signature update sets it, and release clears it. getSignature hands it out only
 * while a file exists at that path. The three profile changes go through update, which sends
 * UPDATE_MY_PROFILE with a single key and passes the reply to the caller's Callback via
 * Requests.toVoid.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.io.File;

/**
 * The default implementation of {@link MyProfileInteractor}, one for the app. It keeps the local
 * path of the user's signature image once it was downloaded or set here.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {
    /**
     * Created when the class loads, and handed out by getInstance.
     */
    private static final MyProfileInteractorImpl sInstance = new MyProfileInteractorImpl();

    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Written from response listeners and from release; getSignature checks the file on every
     * call.
     */
    private String signaturePath;

    public static MyProfileInteractorImpl getInstance() {
        return sInstance;
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    @Override
    public Me getCurrentUser() {
        String userId = sdk.getUserId();
        // An empty user id counts as nobody signed in, the same as null.
        return userId == null || userId.isEmpty() ? null : new Me(userId);
    }

    @Override
    public String getInitialsText() {
        String userId = sdk.getUserId();
        // Reads the "initials_text" property of the user's own object, with the user id as both
        // object and item id.
        return userId == null ? null : sdk.getPropertyStringValue(userId, userId, "initials_text");
    }

    @Override
    public String getSignature() {
        // A path whose file has since gone, or was never a regular file, is reported as "".
        return signaturePath != null && new File(signaturePath).isFile() ? signaturePath : "";
    }

    @Override
    public void downloadUserSignature(final EntityBase.OnDownloadListener listener) {
        String userId = sdk.getUserId();
        JsonRequest request = Requests.create("RETRIEVE_PROPERTY", userId);
        request.setItemId(userId);
        // Progress reporting is turned on so the listener gets onProgressUpdate calls while the
        // image downloads.
        request.setReportProgress(true);
        request.addDataItem("property", "signature");
        sdk.sendRequest(request, new DownloadAdapter("signature", new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
                if (listener != null) {
                    listener.onProgressUpdate(requestId, downloadedBytes, totalBytes);
                }
            }

            @Override
            public void onComplete(String requestId, String localPath) {
                // The path is stored before the listener hears, so getSignature can already return
                // it inside onComplete.
                signaturePath = localPath;
                if (listener != null) {
                    listener.onComplete(requestId, localPath);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String message) {
                // A failed download leaves any earlier signaturePath in place.
                if (listener != null) {
                    listener.onError(requestId, errorCode, message);
                }
            }
        }));
    }

    /**
     * Only when signature is true does a successful reply record value as the new signaturePath.
     */
    private void update(String key, final String value, final boolean signature, final Callback<Void> callback) {
        JsonRequest request = Requests.create("UPDATE_MY_PROFILE", sdk.getUserId());
        request.addDataItem(key, value);
        final MxBinderSdk.OnResponseListener result = Requests.toVoid(callback);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess() && signature) {
                    // Recorded only on success; a failed change keeps the previous path.
                    signaturePath = value;
                }
                // The caller's callback is told after the path is recorded, for success and
                // failure alike.
                result.onResponse(response, requestId);
            }
        });
    }

    @Override
    public void clearUserSignature(Callback<Void> callback) {
        update("signature", "", true, callback);
    }

    @Override
    public void updateUserInitials(String initials, Callback<Void> callback) {
        update("initials_text", initials, false, callback);
    }

    /**
     * Sets the image at path as the user's signature.
     */
    @Override
    public void updateUserSignature(String path, Callback<Void> callback) {
        // On success the path passed here becomes signaturePath, so getSignature returns it only
        // while that file exists.
        update("signature", path, true, callback);
    }

    @Override
    public void release() {
        // Only the local path is forgotten; a download or update still pending can set it again
        // when its reply arrives.
        signaturePath = null;
    }
}
