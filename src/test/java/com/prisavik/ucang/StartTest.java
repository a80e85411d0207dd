/*
 * Checks how the activity starts. It verifies that `index.html` loads with the four
 * `Tm`/`TouMetis` bridges and both plug-ins, that the `onStdLoad` script goes out only once both
 * the page and the model are ready, and that the splash dismisses itself. Each test builds the
 * `wrapper` activity under Robolectric with the recording `WebView` shadow.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisavik.pspplugin.PspPlugin;
import com.prisavik.ucaplugin.ucaPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1, 2 and 4: the start, the page's handshake and the splash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {

    @Test
    public void startLoadsThePageWithItsBridgesAndPlugins() {
        Page page = Page.start();
        wrapper shell = page.activity;
        assertEquals(Page.INDEX, shadowOf(shell.mainWebView).getLastLoadedUrl());
        for (String name : new String[]{"TouMetis", "TmToolbar", "TmProgress", "TmSendFiles"}) {
            assertNotNull(name, shadowOf(shell.mainWebView).getJavascriptInterface(name));
        }
        assertTrue(shadowOf(shell.mainWebView).getJavascriptInterface("ucaPlugin") instanceof ucaPlugin);
        assertTrue(shadowOf(shell.mainWebView).getJavascriptInterface("pspPlugin") instanceof PspPlugin);
        assertEquals(2, shell.plugins.size());
        String stdLoad = Page.sentTo(shell.mainWebView).stream().filter(s -> s.contains("onStdLoad")).findFirst().get();
        // The pattern pins the `onStdLoad` arguments: empty strings and an empty object around the
        // `'en_US'` locale, a seed of exactly 64 uppercase hex digits, a 320 by 470 screen whose
        // other fields are not checked, and version `'15'`.
        assertTrue(stdLoad, stdLoad.matches("if \\(window.onStdLoad\\) onStdLoad \\(\"\", 'en_US',\"\",\\{\\},\"\","
                + "\\{seed:'[0-9A-F]{64}',screen:\\{width:320,height:470,.*\\},version:'15'\\}\\);"));
        assertTrue(shell.appStarted);
        // After `Page.start` the splash is already gone, whereas the bare setup in the last test
        // still shows it.
        assertNull(shell.splashDialog);
        assertEquals(View.VISIBLE, shell.navBar.getVisibility());
        assertEquals(View.GONE, shell.tabBar.getVisibility());
    }

    @Test
    public void theStartScriptWaitsForBothThePageAndTheModel() {
        // Builds the activity without `Page.start`, so the page-load callbacks can be driven by
        // hand in a chosen order.
        Page page = new Page(Robolectric.buildActivity(wrapper.class).setup());
        WebView view = page.activity.mainWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, Page.INDEX, null);
        page.call("TouMetis", "onModelLoaded");
        // A finished load of a different URL must not count, so nothing is sent yet even though
        // the model has reported itself loaded.
        client.onPageFinished(view, "file:///android_asset/www/other.html");
        assertFalse(page.sent().contains("onStdLoad"));
        client.onPageFinished(view, Page.INDEX);
        assertTrue(page.sent().contains("onStdLoad"));
    }

    @Test
    public void theSplashGoesByItselfAfterFiveSeconds() {
        wrapper shell = Robolectric.buildActivity(wrapper.class).setup().get();
        assertTrue(shell.splashDialog.isShowing());
        // At 5000 ms the dialog still exists; by 5300 ms it has been cleared, so the dismissal
        // completes within that last 300 ms.
        Page.advance(5000);
        assertNotNull(shell.splashDialog);
        Page.advance(300);
        assertNull(shell.splashDialog);
    }
}
