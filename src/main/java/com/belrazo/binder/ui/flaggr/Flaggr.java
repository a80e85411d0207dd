package com.belrazo.binder.ui.flaggr;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * Feature flags, each a boolean resource (R.bool.enable_...).
 */
public class Flaggr {
    private static final Flaggr sInstance = new Flaggr();

    public static Flaggr getInstance() {
        return sInstance;
    }

    public boolean isEnabled(int boolResId) {
        return ApplicationDelegate.getContext().getResources().getBoolean(boolResId);
    }
}
