/*
 * Robolectric tests that drive the wrapper Activity through lifecycle calls, broadcasts, intents,
 * the back and search keys, permission results, option menus and action modes, and then check the
 * script it sends to the page and the state of its views and plug-ins. Each test gets a running
 * activity from the Page helper. page.call invokes the bridge methods under the names TouMetis and
 * TmToolbar as the page would. Most tests empty the output with sent() before the step under test,
 * so the next sent() can be compared exactly.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.prisavik.pspplugin.PspPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 5 to 11: what the Activity passes to the page and the plug-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ActivityJobsTest {

    @Test
    public void onStartReportsTheSizeAndLowStorage() {
        // Page.start returns an activity that has already started, so appStarted is expected to be
        // set before any broadcast arrives.
        Page page = Page.start();
        assertTrue(page.activity.appStarted);
        // The storage-low broadcast goes to the whole application. The activity is expected to
        // answer with onLowMemory, with -1 as the first argument, then two numbers, then false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_LOW"));
        String sent = page.sent();
        assertTrue(sent, sent.matches("(?s).*tmts.app.onLowMemory\\(-1,\\d+,\\d+,false\\);.*"));
        // The size report from start-up is looked for in everything sent to the main WebView, with
        // 320 as its first argument.
        assertTrue(String.join("\n", Page.sentTo(page.activity.mainWebView)).contains("_onSize(320,"));
    }

    @Test
    public void lifecycleGoesToThePageAndThePlugins() {
        Page page = Page.start();
        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        // A notification with id 7 is posted before the pause, so that after resume the
        // notification count of zero shows the activity removed it.
        manager.notify(7, new Notification.Builder(page.activity, "primary").setSmallIcon(R.drawable.notification_icon).build());
        page.controller.pause();
        assertTrue(page.sent().contains("_onTmtsEnterBackground();"));
        page.controller.resume();
        assertTrue(page.sent().contains("_onTmtsEnterForeground();"));
        assertEquals(0, shadowOf(manager).size());
        PspPlugin psp = (PspPlugin) page.activity.plugins.get("pspPlugin");
        // The activity goes through pause, stop and destroy in that order, as a real one does.
        // After destroy, the plug-in registered as pspPlugin is expected to hold no context.
        page.controller.pause().stop().destroy();
        assertNull(psp.getContext());
    }

    @Test
    public void pushViewAndOauthIntents() {
        Page page = Page.start();
        // Empties the output from start-up, so the exact comparison below sees only the push call.
        page.sent();
        // A push is marked by the intent-type extra and carries its JSON in the message extra. The
        // JSON is expected to reach _push unchanged.
        page.activity.onNewIntent(new Intent().putExtra(wrapper.EXTRA_INTENT_TYPE, wrapper.INTENT_TYPE_PUSH)
                .putExtra(wrapper.EXTRA_PUSH_MESSAGE, "{\"a\":1}"));
        assertEquals("if (window.tmts) tmts.app._push({\"a\":1});\n", page.sent());
        // Opening the remote view named MICOLLABCL adds a second WebView. The view intent below is
        // expected to close it again, bringing the count back to 1.
        page.call("TouMetis", "openRemote", "MICOLLABCL", "https://login.test/", "", 0, -1, -1, -1, -1);
        assertEquals(2, page.activity.webViews.size());
        page.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("micollab://?code=42")));
        assertTrue(page.sent().contains("onLoadFileRequest(\"micollab:\\/\\/?code=42\")"));
        assertEquals(1, page.activity.webViews.size());
    }

    @Test
    public void aPushThatStartsTheAppIsGivenToOnStdLoad() {
        // The push extra is on the intent that launches the activity, so the activity sees it at
        // creation and not through onNewIntent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wrapper.class)
                .putExtra(wrapper.EXTRA_PUSH_MESSAGE, "{\"type\":\"chat\"}");
        Page page = new Page(Robolectric.buildActivity(wrapper.class, intent).setup());
        // Loading the main page and then reporting the model as loaded is what triggers onStdLoad.
        // Because of the launch push, the mode is "push", and the push JSON follows the locale as
        // an escaped string.
        page.load(page.activity.mainWebView);
        page.call("TouMetis", "onModelLoaded");
        assertTrue(page.sent().contains("onStdLoad (\"push\", 'en_US',\"{\\\"type\\\":\\\"chat\\\"}\""));
    }

    @Test
    public void backKey() {
        Page page = Page.start();
        page.sent();
        // With no back-button text set, the key goes to the page's _onBack.
        page.activity.onBackPressed();
        assertEquals("if (window._onBack) _onBack();\n", page.sent());
        // Once a back-button text is set, the key shows a dialog instead and sends nothing.
        page.call("TouMetis", "setBackButton", "Leave now?");
        page.activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", page.sent());
        // The text is cleared before disabling, so the empty output below comes from
        // disableBackButton and not from the dialog path.
        page.call("TouMetis", "setBackButton", "");
        page.call("TouMetis", "disableBackButton", true);
        page.activity.onBackPressed();
        assertEquals("", page.sent());
    }

    @Test
    public void permissionResultsFrom800Up() {
        Page page = Page.start();
        page.sent();
        // Request codes of 800 and up are forwarded. The results 0 and -1 (granted and denied)
        // become true and false in a JSON object keyed by permission name.
        page.activity.onRequestPermissionsResult(801, new String[]{"android.permission.CAMERA", "a.B"}, new int[]{0, -1});
        assertEquals("if (window.tmts && tmts.permissionsCallback) tmts.permissionsCallback(801, "
                + "{\"android.permission.CAMERA\":true,\"a.B\":false});\n", page.sent());
        // A code below 800, such as 5, is not forwarded at all.
        page.activity.onRequestPermissionsResult(5, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertEquals("", page.sent());
    }

    @Test
    public void searchKeyWaitsForThePage() throws Exception {
        Page page = Page.start();
        page.sent();
        // onSearchRequested is expected to wait on the test thread for the page's answer, so the
        // answer has to come from a second thread. That thread spins until searchResponse is set,
        // which shows the wait has begun, and then answers "true" through Return.
        Thread pageThread = new Thread(() -> {
            while (page.activity.searchResponse == null) {
                Thread.yield();
            }
            page.call("TouMetis", "Return", "true");
        });
        pageThread.start();
        // The test expects false here even though the page answered "true".
        assertFalse(page.activity.onSearchRequested());
        // Joining the thread before reading sent() makes sure its Return call has finished.
        pageThread.join();
        assertTrue(page.sent().contains("tmts._onHardwareSearch();"));
    }

    @Test
    public void tabsBecomeMenuItemsAndTextActionsLoseSelectAll() {
        Page page = Page.start();
        // Toolbar changes are grouped between beginUpdate and endUpdate. The second item has no
        // title, and the menu shows its second field, "chat", instead.
        page.call("TmToolbar", "beginUpdate");
        page.call("TmToolbar", "addItem", "Home", "", 0);
        page.call("TmToolbar", "addItem", "", "chat", 0);
        page.call("TmToolbar", "endUpdate", "", 1);
        page.call("TouMetis", "showBars", "l");
        // With the tab bar shown, setMenu(true) is expected to turn the tab items into option-menu
        // entries.
        page.call("TmToolbar", "setMenu", true);
        RoboMenu menu = new RoboMenu(page.activity);
        assertTrue(page.activity.onPrepareOptionsMenu(menu));
        // Menu ids start at 1000 and follow the order of the items, so the second item gets 1001.
        assertEquals("Home", menu.findItem(1000).getTitle().toString());
        assertEquals("chat", menu.findItem(1001).getTitle().toString());
        page.sent();
        // Choosing id 1001 calls the toolbar function with index 1001 - 1000 = 1.
        page.activity.onOptionsItemSelected(menu.findItem(1001));
        assertEquals("if (window.tmts && tmts.toolBar.func) tmts.toolBar.func(1);\n", page.sent());

        RoboMenu actions = new RoboMenu(page.activity);
        // These two items stand for a text-selection menu: "Select all" with shortcut a, and
        // "Copy" with shortcut c.
        actions.add(0, 1, 0, "Select all").setAlphabeticShortcut('a');
        actions.add(0, 2, 0, "Copy").setAlphabeticShortcut('c');
        page.activity.onActionModeStarted(new TestActionMode(actions));
        // Starting the action mode is expected to remove "Select all" and leave "Copy" as the only
        // item.
        assertEquals(1, actions.size());
        assertEquals("Copy", actions.getItem(0).getTitle().toString());
    }

    @Test
    public void barsShowAndHide() {
        Page page = Page.start();
        // hideBars with an empty string is expected to hide the navigation bar.
        page.call("TouMetis", "hideBars", "");
        assertEquals(View.GONE, page.activity.navBar.getVisibility());
        page.call("TmToolbar", "setMenu", false);
        // showBars "nl" makes both bars visible. hideBars "l" below hides only the tab bar and
        // leaves the navigation bar shown.
        page.call("TouMetis", "showBars", "nl");
        assertEquals(View.VISIBLE, page.activity.navBar.getVisibility());
        assertEquals(View.VISIBLE, page.activity.tabBar.getVisibility());
        page.call("TouMetis", "hideBars", "l");
        assertEquals(View.GONE, page.activity.tabBar.getVisibility());
        assertEquals(View.VISIBLE, page.activity.navBar.getVisibility());
    }

    /**
     * A minimal ActionMode whose only working member is getMenu, which returns the menu it was
     * given. Every other member does nothing or returns null, which is all onActionModeStarted
     * needs in order to edit that menu.
     */
    static class TestActionMode extends ActionMode {
        private final Menu menu;

        TestActionMode(Menu menu) {
            this.menu = menu;
        }

        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public void finish() { }
        @Override public Menu getMenu() { return menu; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public MenuInflater getMenuInflater() { return null; }
    }
}
