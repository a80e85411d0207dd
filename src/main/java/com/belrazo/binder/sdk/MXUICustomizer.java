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

    private static BinderObject sUploaderBinder;
    private static BinderFolder sUploaderFolder;

    /** Where the files the host uploads next go: this binder, into this folder (null: its root). */
    public static void setResourceUploader(BinderObject binder, BinderFolder folder) {
        sUploaderBinder = binder;
        sUploaderFolder = folder;
    }

    public static BinderObject getUploaderBinder() {
        return sUploaderBinder;
    }

    public static BinderFolder getUploaderFolder() {
        return sUploaderFolder;
    }

    private static boolean sClipForceInvisible;

    /** The host hides the recording of clips. */
    public static void setClipForceInvisible(boolean invisible) {
        sClipForceInvisible = invisible;
    }

    public static boolean isClipForceInvisible() {
        return sClipForceInvisible;
    }
}
