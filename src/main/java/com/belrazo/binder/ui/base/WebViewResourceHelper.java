package com.belrazo.binder.ui.base;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebViews inflate with resources of the system's WebView package; creating one WebView early
 * adds those to the process, so a wrapped screen context can inflate them.
 */
public final class WebViewResourceHelper {
    private static boolean sAdded;

    private WebViewResourceHelper() {
    }

    public static synchronized void addChromeResourceIfNeeded(Context context) {
        if (sAdded) {
            return;
        }
        sAdded = true;
        try {
            new WebView(context).destroy();
        } catch (RuntimeException e) {
            // no WebView package on this device: screens without a WebView still work
        }
    }
}
