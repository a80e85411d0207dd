package webengine;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Settings that every WebView of the shell shares, applied when a WebView is made.
 */
public final class WebEngineSetup {

    private WebEngineSetup() {
    }

    /** Lets the pages keep their cookies. */
    public static void setup(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }
}
