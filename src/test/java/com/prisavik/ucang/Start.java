/*
 * Runs the single `run` test of the nested `Run` class through JUnit from a plain `main` method,
 * prints each failure's trace, and exits with 0 on success or 1 otherwise. `Run` starts the
 * activity with its page and prints several things: the loaded URL, the plug-in names, the scripts
 * sent to the page, the splash and nav bar state, and the answers of a few bridge calls. It ends
 * by pausing, stopping and destroying the activity.
 */
package com.prisavik.ucang;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start: runs wrapper under Robolectric, lets index.html load and do its handshake, and
 * prints what the page was sent and what the bridges answered.
 */
public class Start {

    public static void main(String[] args) {
        // `Request.method` selects only the `run` method, so `main` runs one test rather than
        // every test in the class.
        Result result = new JUnitCore().run(Request.method(Run.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status lets a calling script tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * `RobolectricTestRunner` gives `Run` an Android environment without a device, and the
     * `RecordingWebView` shadow replaces `WebView` behaviour.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebView.class)
    public static class Run {
        @Test
        public void run() {
            Page page = Page.start();
            wrapper shell = page.activity;
            System.out.println("Started " + shell.getClass().getName() + ", page "
                    + org.robolectric.Shadows.shadowOf(shell.mainWebView).getLastLoadedUrl());
            System.out.println("Plug-ins: " + shell.plugins.keySet() + ", JS objects: TouMetis TmToolbar TmProgress"
                    + " TmSendFiles ucaPlugin pspPlugin");
            System.out.println("Sent to the page:\n" + String.join("\n", Page.sentTo(shell.mainWebView)));
            System.out.println("Splash shown: " + (shell.splashDialog != null));
            System.out.println("Nav bar shown: " + shell.navBar.visible);
            System.out.println("TouMetis.getWindowState() = " + page.call("TouMetis", "getWindowState"));
            System.out.println("TouMetis.softKeyboardShowing() = " + page.call("TouMetis", "softKeyboardShowing"));
            // Called only for its side effect, so the next `sent()` shows just what
            // `getPlatformData` produced.
            page.sent();
            page.call("TouMetis", "getPlatformData");
            System.out.println("TouMetis.getPlatformData() answers: " + page.sent().trim());
            System.out.println("ucaPlugin.isAndroid10OrAbove() = " + page.call("ucaPlugin", "isAndroid10OrAbove"));
            System.out.println("pspPlugin.isReady() = " + page.call("pspPlugin", "isReady"));
            // The lifecycle is driven in Android's order (pause, then stop, then destroy), and the
            // final `sent()` shows what the page received on the way down.
            page.controller.pause().stop().destroy();
            System.out.println("Stopped; last sent: " + page.sent().trim());
        }
    }
}
