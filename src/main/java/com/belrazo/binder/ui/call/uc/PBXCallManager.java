package com.belrazo.binder.ui.call.uc;

/**
 * The PBX (UC) calls of the signed-in user: set up when a user is signed in, dropped on
 * sign-out. This app places its phone calls through the softphone plug-in, so it holds no call.
 */
public class PBXCallManager {
    private static final PBXCallManager sInstance = new PBXCallManager();

    private boolean initialized;

    public static PBXCallManager getInstance() {
        return sInstance;
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void cleanup() {
        initialized = false;
    }
}
