package com.belrazo.binder.lifecycle;

import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

/**
 * The context a screen wants strings and alerts to follow while it is shown (for example a
 * dialog's themed context); null when none is tracked.
 */
public class ContextTracker {
    private static final ContextTracker sInstance = new ContextTracker();

    private WeakReference<ContextWrapper> current;

    public static ContextTracker getInstance() {
        return sInstance;
    }

    public void setCurrentContext(ContextWrapper context) {
        current = context == null ? null : new WeakReference<>(context);
    }

    public ContextWrapper getCurrentContext() {
        return current == null ? null : current.get();
    }
}
