package com.belrazo.binder.ui.app;

/**
 * The SDK's broadcasts inside the app (LocalBroadcastManager): an anonymous signer declined to
 * sign, or finished signing.
 */
public final class SdkIntent {
    public static final String ACTION_DECLINE_SIGN = "com.belrazo.sdk.intent.action.DECLINE_SIGN";
    public static final String ACTION_COMPLETE_SIGN = "com.belrazo.sdk.intent.action.COMPLETE_SIGN";

    private SdkIntent() {
    }
}
