package com.belrazo.binder.sdk;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;

/**
 * The host's handlers of SDK events, set before the SDK screens run.
 */
public class MXUICustomizer {
    public interface UserActionExceededCallback {
        void onSizeOfFileExceeded(String message, long maxSize);

        void onStorageExceeded();
    }

    private static UserActionExceededCallback sUserActionExceededCallback;

    public static void setUserActionExceededCallback(UserActionExceededCallback callback) {
        sUserActionExceededCallback = callback;
    }

    public static UserActionExceededCallback getUserActionExceededCallback() {
        return sUserActionExceededCallback;
    }

    private static BinderObject sUploadBinder;
    private static BinderFolder sUploadFolder;

    /**
     * Where files the host adds in place of the SDK's add panel go: the binder and its folder
     * (null for the binder's top level).
     */
    public static void setResourceUploader(BinderObject binder, BinderFolder folder) {
        sUploadBinder = binder;
        sUploadFolder = folder;
    }

    public static BinderObject getResourceUploadBinder() {
        return sUploadBinder;
    }

    public static BinderFolder getResourceUploadFolder() {
        return sUploadFolder;
    }
}
