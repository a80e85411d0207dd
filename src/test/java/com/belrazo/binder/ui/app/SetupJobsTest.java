/*
 * Exercises SDK start-up and the base UI under Robolectric. Each test starts from a cleaned
 * ApplicationDelegate, a reset CoreServer holding one user, and a fresh ChatClient.initialize.
 * Tests link that user, then check what ApplicationDelegate, OrgBranding, the Otto bus and shared
 * preferences report. Later tests open Screen in MXStackActivity through UIDevice.showAdaptiveUI,
 * answer ForceUpgradingDialog from a Host activity, filter FilterableArrayAdapter and feed
 * phone-state intents to a PhonecallReceiver. Work the SDK posts to the main looper only runs in
 * idle(), so every posting step is followed by idle() before any assertion; outcomes are logged as
 * strings and compared in order.
 */
package com.belrazo.binder.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.bookworm.widget.TabControlButton;

import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.base.FilterableArrayAdapter;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.MXInflaterFactory;
import com.belrazo.binder.ui.base.PhonecallReceiver;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.utils.ColorUtils;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The SDK set up from ChatClient over ApplicationDelegate against the stand-in core, a user
 * linked; then the base screens, branding and the upgrade dialog on top of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    /**
     * Rebuilt in every setUp; tests raise minClientVersion on it before linking to make the linked
     * client count as too old.
     */
    private Server server;
    private Application app;
    /**
     * Ordered log filled by bus subscribers, API callbacks and host listeners. JUnit makes a new
     * instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    /** Bus events, as "event <type>". */
    public class BusEvents {
        /**
         * An inner, non-static class so it can append to this test's events list; it hears only
         * what is posted between register and unregister.
         */
        @Subscribe
        public void on(ActionEvent event) {
            events.add("event " + event.getType());
        }
    }

    /**
     * Order matters here. cleanup(true) drops SDK state left by an earlier test before the core is
     * reset. The user is added before any link can look it up. idle() lets the initialization
     * queued by ChatClient finish.
     */
    @Before
    public void setUp() {
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        app = RuntimeEnvironment.getApplication();
        ChatClient.initialize(app, "https://localhost", "ucang");
        idle();
    }

    /**
     * Cleans the singleton again so a linked session never leaks into the next test class.
     */
    @After
    public void tearDown() {
        ApplicationDelegate.getInstance().cleanup(true);
    }

    /**
     * Runs the tasks queued on the main looper, so posted callbacks, broadcasts and filter results
     * complete before the caller asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries to sign in the one server user with the given password and logs "linked" or "error
     * <code>". The trailing idle() makes the callback fire before this returns, so callers can
     * assert straight away.
     */
    private void link(String password) {
        ChatClient.linkWithAccount("ann@example.org", password, new ApiCallback<Void>() {
            public void onCompleted(Void result) {
                events.add("linked");
            }

            public void onError(int errorCode, String errorMsg) {
                events.add("error " + errorCode);
            }
        });
        idle();
    }

    /**
     * Before any link, the delegate is set up but there is no link and no client delegate. The
     * wrong password yields error 401 and leaves the client unlinked; the right one then links,
     * giving the ordered log error 401, linked.
     */
    @Test
    public void chatClientSetsTheSdkUpAndLinksAUser() {
        ApplicationDelegate ad = ApplicationDelegate.getInstance();
        assertTrue(ApplicationDelegate.isInitialized());
        assertTrue(ad.isISDKInitialized());
        assertTrue(ad.getAppDataFolder().endsWith("files" + File.separator + "binder.data"));
        assertEquals("https://localhost", ad.getDomainUrl());
        assertFalse(ChatClient.isLinked());
        assertNull(ChatClient.getClientDelegate());

        link("wrong");
        link("pw-ann");
        assertEquals(Arrays.asList("error 401", "linked"), events);
        assertTrue(ChatClient.isLinked());
        assertNotNull(ChatClient.getClientDelegate().createMeetRepo());
        // the signed-in user is remembered in last_user
        String userId = app.getSharedPreferences("last_user", Context.MODE_PRIVATE).getString("userId", null);
        // Both sources of the last user id must agree. The next line also rules out null, since
        // two nulls would compare equal.
        assertEquals(userId, ApplicationDelegate.getLastUserId());
        assertNotNull(userId);
    }

    /**
     * The subscriber is registered only around unlink, so only what sign-out posts is recorded.
     * The finally block unregisters it even if unlink throws, keeping this instance off the shared
     * bus for later tests.
     */
    @Test
    public void signingOutCleansTheSessionUp() {
        link("pw-ann");
        BusEvents bus = new BusEvents();
        BusProvider.getInstance().register(bus);
        try {
            ChatClient.unlink();
            idle();
        } finally {
            BusProvider.getInstance().unregister(bus);
        }
        assertFalse(ChatClient.isLinked());
        // events already holds "linked" from link(), so membership is checked rather than an exact
        // list; sign-out must post an ActionEvent of type 170.
        assertTrue(events.contains("event 170"));
        assertTrue(app.getSharedPreferences("last_user", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aClientOlderThanTheServerWantsMustUpgrade() {
        // The user agent ucang/6.0.46/... names the client's version to the server.
        final List<Boolean> checks = new ArrayList<>();
        // Captures isForceUpgrading at the moment each check-update broadcast arrives. This shows
        // the flag is already set when local listeners are told.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                checks.add(ApplicationDelegate.getInstance().isForceUpgrading());
            }
        }, new IntentFilter(ApplicationDelegate.ACTION_CHECK_UPDATE));
        // Trace: the client reports 6.0.46, which is below the required 6.0.47. Linking therefore
        // sets force upgrading, and the first broadcast sees true.
        server.minClientVersion = "6.0.47";
        link("pw-ann");
        assertTrue(ApplicationDelegate.getInstance().isForceUpgrading());
        // The sign-out must finish, via idle(), before relinking, so the second link starts from
        // an unlinked client.
        ChatClient.unlink();
        idle();
        // A required 6.0.46 equals the client's version, which is not older. The next link clears
        // the flag, so the last recorded broadcast sees false.
        server.minClientVersion = "6.0.46";
        link("pw-ann");
        assertFalse(ApplicationDelegate.getInstance().isForceUpgrading());
        assertEquals(Boolean.TRUE, checks.get(0));
        assertEquals(Boolean.FALSE, checks.get(checks.size() - 1));
    }

    @Test
    public void sizeLimitsAndOrgChangesReachTheHostOnlyWhenItListens() {
        ApplicationDelegate ad = ApplicationDelegate.getInstance();
        BusEvents bus = new BusEvents();
        BusProvider.getInstance().register(bus);
        try {
            // With no host callback set, this call adds nothing to events: no callback and no bus
            // event. The expected list begins with the output of the next call.
            ad.onResourceUploadExceedSizeLimitation(160, "big");
            MXUICustomizer.setUserActionExceededCallback(new MXUICustomizer.UserActionExceededCallback() {
                public void onSizeOfFileExceeded(String message, long maxSize) {
                    events.add("size " + message);
                }

                public void onStorageExceeded() {
                    events.add("storage");
                }
            });
            // With a callback in place, code 160 gives "size big" and then a bus event of type
            // 190. Code 170 gives "storage" and then type 191. Code 180 adds nothing.
            ad.onResourceUploadExceedSizeLimitation(160, "big");
            ad.onResourceUploadExceedSizeLimitation(170, "full");
            ad.onResourceUploadExceedSizeLimitation(180, "other");
        } finally {
            // The callback is static on MXUICustomizer, so it is cleared in finally to keep it
            // from reaching later tests.
            MXUICustomizer.setUserActionExceededCallback(null);
            BusProvider.getInstance().unregister(bus);
        }
        ad.setOnUserOrgStateListener((orgId, orgName) -> events.add("org " + orgId + " " + orgName));
        // An empty org id reaches no listener; only the call with O1 is logged.
        ad.onUserOrgStateChanged("", "Acme");
        ad.onUserOrgStateChanged("O1", "Acme");
        assertEquals(Arrays.asList("size big", "event 190", "storage", "event 191", "org O1 Acme"), events);
    }

    @Test
    public void brandingFillsInTheWordingAndFollowsTheHostsColours() {
        OrgBranding branding = OrgBranding.getInstance();
        // Each {{...}} placeholder is replaced. Binder and Binders keep their wording, while
        // Belrazo becomes the value given to ChatClient.initialize in setUp.
        assertEquals("New Binder, all Binders of ucang", branding.getBrandingString("New {{Binder}}, all {{Binders}} of {{Belrazo}}"));
        assertEquals("Cancel", ApplicationDelegate.getString(R.string.Cancel));
        // Org branding written locally must read back unchanged under the same key.
        ApplicationDelegate.getInstance().writeOrgBrandingToLocal("k", "v");
        assertEquals("v", ApplicationDelegate.getInstance().readOrgBrandingFromLocal("k"));

        // Without nav customisation the nav bar has its default colour; a host colour turns it on.
        assertEquals(app.getColor(R.color.mxColorNavBg), branding.getNavBgColor());
        link("pw-ann");
        // getClientDelegate is null until a link, hence the link first. A colour set through the
        // linked client's chat appearance enables nav customisation, and getNavBgColor then
        // returns exactly that colour.
        ChatClient.getClientDelegate().getAppearanceManager().getChatAppearance().setNavBackgroundColor(0xFF112233);
        assertTrue(branding.isNavCustomizeEnabled());
        assertEquals(0xFF112233, branding.getNavBgColor());
        // The light variant is the branding colour passed through ColorUtils.lighter with factor
        // 0.7.
        assertEquals(ColorUtils.lighter(branding.getBrandingColor(), 0.7f), branding.getLightBrandingColor());

        // A tab given only a drawable shows empty text and keeps the checked state it is set to.
        TabControlButton tab = new TabControlButton(app, null);
        tab.setDrawableRes(android.R.drawable.ic_menu_add);
        assertEquals("", tab.getText().toString());
        tab.setChecked(true);
        assertTrue(tab.isChecked());
    }

    /** A screen with a title and a Close button; clicks on the bar come here. */
    public static class Screen extends MXFragment implements SimpleBarConfigurationFactory, View.OnClickListener {
        /**
         * IDs of clicked views, in order; the test expects a click on the bar's right button to
         * arrive here.
         */
        final List<Integer> clicks = new ArrayList<>();

        /**
         * Reads "text" from the arguments, so the screen must be opened with a Bundle, as
         * openScreen does; without one, getArguments() is null and this line throws.
         */
        @Override
        protected void onCreateView(Bundle savedInstanceState) {
            TextView text = new TextView(getContext());
            text.setText(getArguments().getString("text"));
            setContentView(text);
        }

        /**
         * The title depends on isRoot, which lets tests tell from the bar alone whether this
         * screen sits at the bottom of the stack.
         */
        @Override
        public SimpleBarConfiguration getBarConfiguration(boolean isRoot) {
            return new SimpleBarConfiguration() {
                @Override
                public void configure(ActionBarView actionBarView) {
                    actionBarView.setTitle(isRoot ? "root" : "pushed");
                    actionBarView.showRightButtonAsNormal(R.string.Close);
                }
            };
        }

        @Override
        public void onClick(View v) {
            clicks.add(v.getId());
        }
    }

    /**
     * Asks UIDevice to show Screen with the given text, then takes the Intent that call started on
     * the application. It builds MXStackActivity from that Intent through setup(), which creates,
     * starts and resumes it. If showAdaptiveUI started nothing, the intent would be null.
     */
    private ActivityController<MXStackActivity> openScreen(String text) {
        Bundle args = new Bundle();
        args.putString("text", text);
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), Screen.class, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(MXStackActivity.class, intent).setup();
    }

    @Test
    public void anSdkScreenOpensInTheStackActivity() {
        ActivityController<MXStackActivity> controller = openScreen("hello");
        MXStackActivity activity = controller.get();
        // The screen is the fragment hosted in layout_stack.
        Screen screen = (Screen) activity.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertEquals("hello", ((TextView) screen.getView()).getText().toString());
        assertTrue(activity.isRootView());
        assertEquals("root", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The bar's right button is btn_right_text, and its click must reach Screen.onClick.
        activity.findViewById(R.id.btn_right_text).performClick();
        assertEquals(Arrays.asList(R.id.btn_right_text), screen.clicks);
        // The status bar takes the branding colour darkened by 0.15.
        assertEquals(ColorUtils.darker(OrgBranding.getInstance().getBrandingColor(), 0.15f), activity.getWindow().getStatusBarColor());
        // the screen's inflater brands what it inflates, and keeps its factory
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflater service must carry MXInflaterFactory as its Factory2 and be the same
        // instance on each lookup, so the factory is not lost on later calls.
        assertTrue(inflater.getFactory2() instanceof MXInflaterFactory);
        assertSame(inflater, activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // a push while paused is shown; a pop while paused waits for resume
        activity.push(Screen.class, screen.getArguments());
        // Runs the push transaction synchronously so the bar and isRootView reflect it at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(activity.isRootView());
        assertEquals("pushed", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The pop is requested while paused and is held back. Even after idle() the pushed screen
        // stays on top; only resume applies it and restores the root title.
        controller.pause();
        activity.pop();
        idle();
        assertFalse(activity.isRootView());
        controller.resume();
        idle();
        assertTrue(activity.isRootView());
        assertEquals("root", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void screensCloseWhileTheSdkIsNotSetUpAndDialogsWaitForResume() {
        ActivityController<MXStackActivity> controller = openScreen("x");
        Screen screen = (Screen) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        controller.pause();
        DialogFragment dialog = new DialogFragment();
        // A dialog shown while the screen is paused is not added until resume and a looper pass.
        screen.showDialog(dialog, "later");
        assertFalse(dialog.isAdded());
        controller.resume();
        idle();
        assertTrue(dialog.isAdded());

        // After cleanup the delegate reports not initialized. A fresh MXStackActivity asked to
        // host Screen then finishes itself during setup.
        ApplicationDelegate.getInstance().cleanup(true);
        assertFalse(ApplicationDelegate.isInitialized());
        Intent intent = new Intent(app, MXStackActivity.class).putExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_CLAZZ, Screen.class.getName());
        assertTrue(Robolectric.buildActivity(MXStackActivity.class, intent).setup().get().isFinishing());
    }

    /** Hosts the upgrade dialog and hears its answer. */
    public static class Host extends FragmentActivity implements ForceUpgradingDialog.OnForceUpgradingListener {
        /**
         * Answers heard from the dialog, in order; onVersionUpgradeNow, onNormalVersionUpgradeNow
         * and onVersionUpgradeLater each add one entry.
         */
        final List<String> answers = new ArrayList<>();

        public void onVersionUpgradeNow() {
            answers.add("now");
        }

        public void onNormalVersionUpgradeNow(String apkName) {
            answers.add("normal " + apkName);
        }

        public void onVersionUpgradeLater() {
            answers.add("later");
        }
    }

    /**
     * Shows a new dialog under a tag built from type and button, so the lookup finds this dialog
     * and not one left by an earlier call. It runs the transaction so the dialog's view exists,
     * then clicks the given button.
     */
    private void answer(Host host, int type, int button) {
        ForceUpgradingDialog.newInstance(type, "app.apk").show(host.getSupportFragmentManager(), "up" + type + button);
        host.getSupportFragmentManager().executePendingTransactions();
        ForceUpgradingDialog dialog = (ForceUpgradingDialog) host.getSupportFragmentManager().findFragmentByTag("up" + type + button);
        dialog.getView().findViewById(button).performClick();
    }

    /** The types of the upgrade dialogs the screen shows. */
    private static List<Integer> upgrades(MXStackActivity activity) {
        // Flushes pending transactions first, so a dialog shown by a commit not yet run is
        // counted.
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Integer> shown = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForceUpgradingDialog) {
                // The dialog's type is read from its arguments under UPGRADE_TYPE.
                shown.add(f.getArguments().getInt(ForceUpgradingDialog.UPGRADE_TYPE));
            }
        }
        return shown;
    }

    @Test
    public void anOpenScreenShowsTheForcedUpgradeWhenTheServerWantsANewerClient() {
        MXStackActivity activity = openScreen("x").get();
        Intent check = new Intent(ApplicationDelegate.ACTION_CHECK_UPDATE);
        LocalBroadcastManager.getInstance(app).sendBroadcast(check);
        idle();
        // A check broadcast while the client is not forced to upgrade shows no dialog.
        assertTrue(upgrades(activity).isEmpty());
        server.minClientVersion = "6.0.47";
        // Linking while 6.0.47 is required makes the open screen show the forced upgrade dialog.
        link("pw-ann");
        // a second check while it shows adds none
        LocalBroadcastManager.getInstance(app).sendBroadcast(check);
        idle();
        // Exactly one forced-type dialog is shown, so the repeated check did not stack a second
        // one.
        assertEquals(Arrays.asList(ForceUpgradingDialog.FORCE_UPGRADE_TYPE), upgrades(activity));
    }

    @Test
    public void theUpgradeDialogTellsItsHostTheAnswer() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The dialogs are inflated in this host, so the SDK theme is applied before any of them is
        // shown.
        host.setTheme(R.style.MXTheme);
        answer(host, ForceUpgradingDialog.FORCE_UPGRADE_TYPE, R.id.btn_update);
        answer(host, ForceUpgradingDialog.NORMAL_UPGRADE_TYPE, R.id.btn_update);
        answer(host, ForceUpgradingDialog.NORMAL_UPGRADE_TYPE, R.id.btn_later);
        // Trace: forced type with update gives "now", normal type with update gives "normal
        // app.apk", and normal type with later gives "later". Type 3 with update adds nothing,
        // which leaves the three answers.
        answer(host, 3, R.id.btn_update);
        assertEquals(Arrays.asList("now", "normal app.apk", "later"), host.answers);
    }

    @Test
    public void adaptersFilterByCaseInsensitivePrefix() {
        // Views are never requested here, since only item counts are checked, so newView can
        // return null and bindView can be empty.
        FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<String>(app, 0, new ArrayList<>(Arrays.asList("john", "JOANNA", "Ajo"))) {
            protected void bindView(View view, Context context, int position) {
            }

            protected View newView(Context context, int position, android.view.ViewGroup parent, int resource) {
                return null;
            }
        };
        // The filter string and the filter call are both set; results are published through the
        // looper, so idle() comes before counting. Trace for "Jo": john and JOANNA start with it
        // ignoring case, while Ajo only contains it, leaving 2.
        adapter.setFilterString("Jo");
        adapter.getFilter().filter("Jo");
        idle();
        assertEquals(2, adapter.getCount());
        adapter.setFilterString("");
        adapter.getFilter().filter("");
        idle();
        // the items given to the constructor are still there after filtering
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void anAdapterFromAnArrayTakesItemsInPlaceWhileFiltered() {
        // The array becomes a growable list: add works on it.
        FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<String>(app, 0, new String[]{"ann", "bob"}) {
            protected void bindView(View view, Context context, int position) {
            }

            protected View newView(Context context, int position, android.view.ViewGroup parent, int resource) {
                return null;
            }
        };
        adapter.add("al");
        adapter.setFilterString("a");
        adapter.getFilter().filter("a");
        idle();
        // Trace: the full list is ann, bob, al and the filter "a" shows ann, al. Inserting amy at
        // index 2 of the full list gives ann, bob, amy, al, and the filtered view reads ann, amy,
        // al.
        adapter.insert("amy", 2);
        assertEquals(Arrays.asList("ann", "amy", "al"), Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2)));
    }

    /** Writes each call event as text. */
    public static class Calls extends PhonecallReceiver {
        /**
         * Static, so it is shared by every Calls instance and never cleared; only
         * phoneStatesBecomeCallEvents reads it.
         */
        static final List<String> seen = new ArrayList<>();

        protected void onIncomingCallStarted(Context ctx, String number, Date start) {
            seen.add("in " + number);
        }

        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            seen.add("in end " + number);
        }

        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            seen.add("out " + number);
        }

        protected void onMissedCall(Context ctx, String number, Date start) {
            seen.add("missed " + number);
        }
    }

    /**
     * Builds a phone-state intent and adds the number only when given, as the OFFHOOK and IDLE
     * steps here carry none. It calls onReceive directly, so no receiver registration is involved.
     */
    private static void state(Calls calls, String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        calls.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void phoneStatesBecomeCallEvents() {
        // Trace: ringing 555 twice, then offhook, logs "in 555" once the call is answered; idle
        // then logs "in end 555". Ringing 777 followed straight by idle logs only "missed 777".
        // The outgoing intent gives the number 999, and the next offhook logs "out 999". An
        // incoming call that only rings therefore never logs "in".
        Calls calls = new Calls();
        state(calls, TelephonyManager.EXTRA_STATE_RINGING, "555");
        state(calls, TelephonyManager.EXTRA_STATE_RINGING, "555");
        state(calls, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(calls, TelephonyManager.EXTRA_STATE_IDLE, null);
        state(calls, TelephonyManager.EXTRA_STATE_RINGING, "777");
        state(calls, TelephonyManager.EXTRA_STATE_IDLE, null);
        calls.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "999"));
        state(calls, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(Arrays.asList("in 555", "in end 555", "missed 777", "out 999"), Calls.seen);
    }
}
