package com.belrazo.binder.sdk;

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
}
