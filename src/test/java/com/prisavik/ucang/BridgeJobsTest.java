/*
 * Robolectric tests for the TouMetis bridge calls the page makes. They cover the navigation bar,
 * orientation, touch regions, platform data, file viewing, dialogs and action sheets, remote
 * WebViews, external links, stored text, keyboard, sound, screen flags, network status, mail, idle
 * timers and the date picker. Each test starts a Page and, through page.call, invokes a bridge
 * method the way the page script would. It then checks either the activity's views and state or
 * the script sent back. Clicks and lifecycle callbacks are driven by hand, and Page.idle or
 * Page.advance runs work posted to the main looper before a result is read.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** The TouMetis calls of the page (but for files, media and push). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeJobsTest {

    @Test
    public void navBarButtonsAndSegments() {
        Page page = Page.start();
        // The segment field "Day|Week" is split on the bar into two segment views. The title is
        // shown as given.
        page.call("TouMetis", "updateNavBar", "336699", "Back", "Inbox", "Day|Week", 2, 1, "", "", "", "");
        NavBar bar = page.activity.navBar;
        assertEquals("Inbox", bar.titleView.getText().toString());
        assertEquals(2, bar.segmentViews.length);
        page.sent();
        // The left button's click is expected to call the page's leftFunc.
        bar.leftButton.performClick();
        assertEquals("if (window.tmts && tmts.navBar.leftFunc) tmts.navBar.leftFunc();\n", page.sent());
        // Clicking segment 0 reports index 0 to onSelect.
        bar.segmentViews[0].performClick();
        assertEquals("if (window.tmts && tmts.navBar.onSelect) tmts.navBar.onSelect(0);\n", page.sent());
        // When the seventh argument is a "loadapp:" string, the left button sends nothing to the
        // page. It switches appMode to the text after the colon, here "edit".
        page.call("TouMetis", "updateNavBar", "336699", "Back", "Inbox", "Edit", 0, 0, "loadapp:edit", "", "", "");
        bar.leftButton.performClick();
        assertTrue(page.sent().isEmpty());
        assertEquals("edit", page.activity.appMode);
    }

    @Test
    public void allowDirectionsSetsTheOrientation() {
        Page page = Page.start();
        // The arguments are (landscape allowed, portrait allowed). Only landscape locks the
        // orientation to landscape, only portrait locks it to portrait, and both leave it
        // unspecified.
        page.call("TouMetis", "allowDirections", true, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.call("TouMetis", "allowDirections", false, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.call("TouMetis", "allowDirections", true, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
    }

    @Test
    public void touchesOutsideTheRegionsGoToThePage() {
        Page page = Page.start();
        // The region map is passed as a JSON array string. A touch three quarters of the way
        // across and down is expected to be reported, while one 10 px from the top-left corner is
        // not.
        page.call("TouMetis", "setUiResponseMap", "[0, 1, 0, 0, 0.5, 0.5]");
        View view = page.activity.mainWebView;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        page.sent();
        // Touch coordinates are screen pixels, so the view's own screen position is added to the
        // in-view offset.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * 0.75f,
                at[1] + view.getHeight() * 0.75f, 0));
        // The page gets the point in dp, cut to an int. For example, with viewWidthDp of 320 the
        // expected x is (int) (0.75 * 320) = 240.
        String expected = "tmts.responseTriggered(" + (int) (0.75 * page.activity.viewWidthDp) + ", "
                + (int) (0.75 * page.activity.viewHeightDp) + ")";
        assertTrue(page.sent().contains(expected));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        assertFalse(page.sent().contains("responseTriggered"));
    }

    @Test
    public void platformData() {
        Page page = Page.start();
        page.sent();
        // The platform data comes back as one callback with a JSON object. Only its leading fields
        // are checked. Under Robolectric the hardware fields read "robolectric", and the UI field
        // has to equal DeviceInfo.getUuid for the same activity.
        page.call("TouMetis", "getPlatformData");
        String sent = page.sent();
        assertTrue(sent, sent.startsWith("if (window.tmts && typeof(tmts.platformDataCallback) == 'function') "
                + "tmts.platformDataCallback({\"OS\":2,\"BL\":2,\"HM\":\"robolectric\",\"HC\":\"robolectric\",\"OJ\":15,\"UI\":\""
                + DeviceInfo.getUuid(page.activity) + "\",\"FF\":1,"));
    }

    @Test
    public void fileViewerAndItsFailure() throws Exception {
        Page page = Page.start();
        File file = new File(page.activity.getFilesDir(), "a.pdf");
        Files.write(file.toPath(), new byte[]{1});
        page.call("TouMetis", "launchFileViewer", file.getPath(), "application/pdf");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.prisavik.ucang.fileprovider/files/a.pdf", started.getData().toString());
        assertEquals("application/pdf", started.getType());
        page.sent();
        // checkActivities(true) makes Robolectric resolve the started intent and fail if no
        // activity matches. With an empty MIME type the launch fails, and the page is expected to
        // get onFileViewFailed.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        page.call("TouMetis", "launchFileViewer", file.getPath(), "");
        assertTrue(page.sent().contains("tmts.onFileViewFailed()"));
    }

    @Test
    public void alerts() {
        Page page = Page.start();
        page.sent();
        // Clicking the positive button of a native alert reports 1 to alertCallbackFunc.
        page.call("TouMetis", "nativeAlert", "Title", "Text");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(1);\n", page.sent());
        // A timed alert that is not answered is expected to report 0 once its 1000 ms have passed
        // on the Robolectric clock.
        page.call("TouMetis", "timedAlert", "Title", "Text", 1000);
        Page.advance(1000);
        assertEquals("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(0);\n", page.sent());
        // Each pass opens a new three-button alert and clicks the i-th button, which is expected
        // to report index i. The buttons are found by their text in the dialog's view tree.
        for (int i = 0; i < 3; i++) {
            page.call("TouMetis", "multiAlert", "Title", "Text", new String[]{"A", "B", "C"});
            Dialog dialog = ShadowDialog.getLatestDialog();
            Button button = findButton(dialog.getWindow().getDecorView(), new String[]{"A", "B", "C"}[i]);
            button.performClick();
            assertEquals("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(" + i + ");\n", page.sent());
        }
    }

    @Test
    public void actionSheetAndInternetSettings() {
        Page page = Page.start();
        page.sent();
        // The array is cast to Object so that it is passed as one argument and not spread as
        // varargs.
        page.call("TouMetis", "actionSheet", (Object) new String[]{"Share", "Mail", "Print"});
        org.robolectric.fakes.RoboMenu items = new org.robolectric.fakes.RoboMenu(page.activity);
        // The three given strings are expected to leave actionSheetItems with length 3, as length
        // - 1 is 2.
        assertEquals(2, page.activity.actionSheetItems.length - 1);
        // The menu item with id 2, "Print", is chosen. The choice reaches the page only when the
        // menu closes, and it arrives there as index 1.
        page.activity.onContextItemSelected(items.add(0, 2, 0, "Print"));
        page.activity.onContextMenuClosed(items);
        assertEquals("if (window.tmts && tmts.onActionSheetChoice) tmts.onActionSheetChoice(1);\n", page.sent());
        page.call("TouMetis", "actionSheet", (Object) new String[]{"", "Mail"});
        // Closing the menu without choosing anything reports -1.
        page.activity.onContextMenuClosed(items);
        assertEquals("if (window.tmts && tmts.onActionSheetChoice) tmts.onActionSheetChoice(-1);\n", page.sent());

        // The positive button of the internet-settings dialog is expected to open the system
        // wireless settings. Page.idle runs the posted start before it is checked.
        page.call("TouMetis", "internetSettings", (Object) new String[]{"Offline", "Settings", "Cancel"});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void remoteViews() {
        Page page = Page.start();
        // Opens a remote WebView named "cal" with a start URL and a done URL. The last four
        // numbers place it.
        page.call("TouMetis", "openRemote", "cal", "https://cal.test/start", "https://cal.test/done", 2, 10, 0, 160, 100);
        WebViewContainer remote = page.activity.findViewByName("cal");
        assertEquals("https://cal.test/start", shadowOf(remote.webView).getLastLoadedUrl());
        // The width ratio is 160 dp turned into pixels and divided by the container's pixel width.
        // For example, at a density of 1 with a 480 px container, the ratio is 160 / 480 = 1/3.
        assertEquals(160.0 / page.activity.activeContainer.container.getWidth() * page.activity.dpToPx(1),
                ((WebViewContainer.RatioLayoutParams) remote.webView.getLayoutParams()).widthRatio, 1e-9);
        // A remote view has no TouMetis or pspPlugin interfaces, so its pages cannot reach the
        // bridge or the plug-in.
        assertEquals(null, shadowOf(remote.webView).getJavascriptInterface("TouMetis"));
        assertEquals(null, shadowOf(remote.webView).getJavascriptInterface("pspPlugin"));
        page.sent();
        // sendRemote wraps the message in a call to tmtsExt.handleMessage inside the remote view,
        // guarded by a check that the handler exists.
        page.call("TouMetis", "sendRemote", "cal", "{\"a\":1}");
        assertEquals("if (tmtsExt.handleMessage) {tmtsExt.handleMessage({\"a\":1});}", Page.sentTo(remote.webView).get(0));
        android.webkit.WebViewClient client = shadowOf(remote.webView).getWebViewClient();
        client.onPageStarted(remote.webView, "https://cal.test/start", null);
        client.onPageFinished(remote.webView, "https://cal.test/start");
        // A link to another host is taken out of the WebView (true) and opened as an external
        // activity. A link on the same host, cal.test, stays inside the view (false).
        assertTrue(client.shouldOverrideUrlLoading(remote.webView, request("https://other.test/x")));
        assertEquals("https://other.test/x", shadowOf(page.activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(remote.webView, request("https://cal.test/page2")));
        // When a page starts loading at the done URL, the main page gets onCallbackUrl with the
        // view's name and the URL, slashes escaped as in JSON.
        client.onPageStarted(remote.webView, "https://cal.test/done?code=1", null);
        assertTrue(page.sent().contains("tmts.onCallbackUrl(\"cal\",\"https:\\/\\/cal.test\\/done?code=1\")"));
        // After closeRemote, the view can no longer be found by name, and the main WebView becomes
        // the active one again.
        page.call("TouMetis", "closeRemote", "cal");
        assertEquals(null, page.activity.findViewByName("cal"));
        assertEquals(page.activity.mainWebView, page.activity.activeWebView);
    }

    @Test
    public void oauthCallbackInAPage() {
        Page page = Page.start();
        // A micollab: URL starting inside the MICOLLABCL remote view is handed to
        // onLoadFileRequest, like the view intent in ActivityJobsTest, and the remote view is
        // closed.
        page.call("TouMetis", "openRemote", "MICOLLABCL", "https://login.test/", "", 0, -1, -1, -1, -1);
        WebViewContainer remote = page.activity.findViewByName("MICOLLABCL");
        page.sent();
        shadowOf(remote.webView).getWebViewClient().onPageStarted(remote.webView, "micollab://?code=7", null);
        assertTrue(page.sent().contains("onLoadFileRequest(\"micollab:\\/\\/?code=7\")"));
        assertEquals(null, page.activity.findViewByName("MICOLLABCL"));
    }

    /**
     * Builds a request for a main-frame GET with a user gesture for the given URL, for calling
     * shouldOverrideUrlLoading directly.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void externalLinksAndCaches() {
        Page page = Page.start();
        // The web URL, the first argument, is the one expected to be started here.
        page.call("TouMetis", "externalAppOrUrl", "https://web.test/", "app://open");
        assertEquals("https://web.test/", shadowOf(page.activity).getNextStartedActivity().getDataString());
        page.call("TouMetis", "externalUrl", "https://web.test/a");
        assertEquals("https://web.test/a", shadowOf(page.activity).getNextStartedActivity().getDataString());
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://web.test/", "sid=1");
        // clearCaches is expected to clear the main WebView's cache and remove the cookie set
        // above.
        page.call("TouMetis", "clearCaches", "");
        assertTrue(shadowOf(page.activity.mainWebView).wasClearCacheCalled());
        assertEquals(null, cookies.getCookie("https://web.test/"));
    }

    @Test
    public void nativeFuncLoadsTheAppAgain() {
        Page page = Page.start();
        // nativeFunc with "loadapp:demo" reloads the app. Once the page loads and reports its
        // model, onStdLoad gets "demo" as its mode and an empty push string.
        page.call("TouMetis", "nativeFunc", "loadapp:demo");
        page.load(page.activity.mainWebView);
        page.call("TouMetis", "onModelLoaded");
        assertTrue(page.sent().contains("onStdLoad (\"demo\", 'en_US',\"\""));
    }

    @Test
    public void storedText() {
        Page page = Page.start();
        page.sent();
        // The "_internal" place is expected to store the value outside the plain "settings"
        // preferences. getSecureString reads it back, and the callback gets true and an empty
        // path.
        page.call("TouMetis", "setText", "pin", "1234", "_internal");
        assertEquals("if (window.tmts && tmts.setTextCallback) tmts.setTextCallback(true, \"\");\n", page.sent());
        assertFalse(page.activity.getSharedPreferences("settings", 0).getString("pin", "").contains("1234"));
        assertEquals("1234", page.activity.getSecureString("pin"));
        page.call("TouMetis", "getText", "pin", "_internal");
        assertEquals("if (window.tmts && tmts.getTextCallback) tmts.getTextCallback(\"1234\");\n", page.sent());
        // The "temp" place writes a file, and its file: URL is returned to setTextCallback.
        // Reading it back returns the newline escaped as \n in the callback argument.
        page.call("TouMetis", "setText", "note", "a\nb", "temp");
        assertTrue(page.sent().contains("setTextCallback(true, \"file:"));
        page.call("TouMetis", "getText", "note", "temp");
        assertEquals("if (window.tmts && tmts.getTextCallback) tmts.getTextCallback(\"a\\nb\");\n", page.sent());
        // Deleting from "temp" removes the file from the cache directory and reports true.
        page.call("TouMetis", "deleteFile", "note", "temp");
        assertEquals("if (window.tmts && tmts.onFilesDeleted) tmts.onFilesDeleted(true);\n", page.sent());
        assertFalse(new File(page.activity.getCacheDir(), "note").exists());
        // An unknown place such as "other" stores nothing and reports false with an empty path.
        page.call("TouMetis", "setText", "x", "y", "other");
        assertEquals("if (window.tmts && tmts.setTextCallback) tmts.setTextCallback(false, \"\");\n", page.sent());
    }

    @Test
    public void keyboardLogSoundAndScreen() {
        Page page = Page.start();
        // Mode 2 is expected to set the window's adjust bits to SOFT_INPUT_ADJUST_PAN. Only the
        // adjust mask is compared, so other soft-input bits do not matter.
        page.call("TouMetis", "setSoftKeyboardResizeMode", 2);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                page.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(false, page.call("TouMetis", "softKeyboardShowing"));
        page.call("TouMetis", "hideSoftKeyboard");
        // Page log text is written to the Android log under the tag "prisavik".
        page.call("TouMetis", "log", "hello page");
        assertTrue(ShadowLog.getLogsForTag("prisavik").stream().anyMatch(l -> l.msg.equals("hello page")));

        AudioManager audio = page.activity.getSystemService(AudioManager.class);
        // Any media source gets empty media info, so ShadowMediaPlayer accepts it. The create
        // listener keeps the player's shadow so its state can be read later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        // Plays sound id 3. The test then expects in-call audio mode with the speaker off, a
        // started player, and the player kept in soundPlayers under id 3.
        page.call("TouMetis", "playSound", 3, "index.html", "", 50, true, 1);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
        assertTrue(page.activity.soundPlayers.containsKey(3));
        // Stopping id 3 is expected to release the player (state END) and drop it from
        // soundPlayers.
        page.call("TouMetis", "stopSound", 3);
        assertFalse(page.activity.soundPlayers.containsKey(3));
        assertEquals(ShadowMediaPlayer.State.END, played[0].getState());

        // 1 and 0 set and clear FLAG_KEEP_SCREEN_ON on the window.
        page.call("TouMetis", "disableSleep", 1);
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.call("TouMetis", "disableSleep", 0);
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Making the UI transparent gives the WebView a background of 0 (fully transparent) and
        // paints the container's parent with the given RGB, here 10, 20, 30.
        page.call("TouMetis", "makeUITransparent", 1, 10, 20, 30, 255);
        assertEquals(0, shadowOf(page.activity.mainWebView).getBackgroundColor());
        View root = (View) page.activity.activeContainer.container.getParent();
        assertEquals(Color.rgb(10, 20, 30), ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void networkMailAndLeaving() throws Exception {
        Page page = Page.start();
        page.sent();
        page.call("TouMetis", "getNetworkStatus");
        // The network status callback gets 1 or 2 and then a string.
        assertTrue(page.sent().matches("(?s)if \\(window.tmts && tmts.cbNetworkStatus\\) tmts.cbNetworkStatus\\([12],\".*\"\\)\n"));
        File log = new File(page.activity.getFilesDir(), "log.txt");
        Files.write(log.toPath(), new byte[]{1});
        // The mail goes out as an ACTION_SEND intent wrapped in a chooser, with the recipient in
        // EXTRA_EMAIL. The log file is attached as a file-provider content URI.
        page.call("TouMetis", "sendEmail", "a@b.test", "Logs", "Body", log.getPath());
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@b.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("content://com.prisavik.ucang.fileprovider/files/log.txt",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // returnToPhone is expected to finish the activity and empty its list of WebViews.
        page.call("TouMetis", "returnToPhone");
        assertTrue(page.activity.isFinishing());
        assertTrue(page.activity.webViews.isEmpty());
    }

    @Test
    public void idleAndWake() throws Exception {
        Page page = Page.start();
        page.sent();
        // Nothing is sent right after the 100 ms timer is set.
        page.call("TouMetis", "setIdleTimer", 100, 0, "", "", "true");
        assertEquals("", page.sent());
        // The timeout has to pass in real time (a 150 ms sleep) and on the Robolectric clock
        // (advance 1000 ms) before idleCallback is expected.
        Thread.sleep(150);
        Page.advance(1000);
        assertEquals("if (window.tmts && tmts.idleCallback) tmts.idleCallback();\n", page.sent());
        // A touch after the idle callback is reported to the page as a wake.
        page.activity.onTouch(page.activity.mainWebView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("if (window.tmts && tmts.wakeCallback) tmts.wakeCallback();\n", page.sent());
        // With a "loadapp:" string on the timer, the timeout switches appMode to "locked" instead.
        page.call("TouMetis", "setIdleTimer", 100, 0, "loadapp:locked", "", "true");
        Thread.sleep(150);
        Page.advance(1000);
        assertEquals("locked", page.activity.appMode);
    }

    @Test
    public void pickDate() {
        Page page = Page.start();
        page.sent();
        // Dates are packed as (year * 12 + month) * 32 + day, with a zero-based month. The minimum
        // here, (2024 * 12 + 0) * 32 + 1 = 777217, is January 1, 2024.
        int min = (2024 * 12 + 0) * 32 + 1;
        // (2024 * 12 + 5) * 32 + 15 = 777391 opens the picker at 2024, month 5. The picked date is
        // sent as a JavaScript Date with a zero-based month, so 2024, 6, 2 is passed on as it is.
        page.call("TouMetis", "pickDate", (2024 * 12 + 5) * 32 + 15, min, 0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, picker.getDatePicker().getYear());
        assertEquals(5, picker.getDatePicker().getMonth());
        picker.updateDate(2024, 6, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals("if (window.tmts && tmts.onDatePicked) tmts.onDatePicked(new Date(2024,6,2));\n", page.sent());
        // A start date of 0 still opens a picker. Choosing a date before the minimum shows an
        // alert naming the minimum in the device's date format, and its negative button reports
        // onDateCancelled.
        page.call("TouMetis", "pickDate", 0, min, 0);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2023, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please select a date from " + android.text.format.DateFormat.getDateFormat(page.activity)
                .format(new java.util.GregorianCalendar(2024, 0, 1).getTime()),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("if (window.tmts && window.tmts.onDateCancelled) tmts.onDateCancelled();\n", page.sent());
    }

    /**
     * Searches the view tree depth-first for a Button whose text equals the given text, returning
     * the first match or null when none is found.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
