/*
 * Runs ucaPlugin's device methods inside a started Page under Robolectric, with the system
 * services replaced by shadows. Each test sets shadow state, calls plugin methods by name through
 * page.call, and then reads the result back. It checks the activity's window and volume stream,
 * the shadowed power, notification, telephony and connectivity managers, or the script text that
 * page.sent returns. Lifecycle steps on page.controller (pause, stop, restart, destroy) test
 * behaviour that depends on whether the activity is in front or still alive. The static set and
 * get helpers reach private fields by reflection, and UcaPushTest uses them as well.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.prisavik.portablesoftphonepackage.media.audio.AudioHandler;
import com.prisavik.pspplugin.PspService;
import com.prisavik.ucaplugin.ucaPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.TimeZone;

/** ucaPlugin's device jobs, called as the page calls them (window.ucaPlugin). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UcaDeviceJobsTest {

    /**
     * The Robolectric application. System services fetched from it are shadowed, and the tests
     * rely on state set on those shadows being what the plugin reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the plugin instance the page's activity holds under the key "ucaPlugin". The cast
     * throws ClassCastException if that key maps to another type.
     */
    static ucaPlugin uca(Page page) {
        return (ucaPlugin) page.activity.plugins.get("ucaPlugin");
    }

    @Test
    public void audioPathAndVolumeStream() {
        Page page = Page.start();
        // adjustVolumeControl(true) selects the voice-call stream. The setAudioPath(true) call
        // after it switches to music, so each assertion depends on the calls running in this
        // order.
        page.call("ucaPlugin", "adjustVolumeControl", true);
        assertEquals(AudioManager.STREAM_VOICE_CALL, page.activity.getVolumeControlStream());
        page.call("ucaPlugin", "setAudioPath", true);
        assertEquals(AudioManager.STREAM_MUSIC, page.activity.getVolumeControlStream());
        // Turning volume control off returns the activity to the default stream type, whichever
        // stream was chosen before.
        page.call("ucaPlugin", "adjustVolumeControl", false);
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, page.activity.getVolumeControlStream());
    }

    @Test
    public void batteryOptimisationQueryAndRequest() {
        Page page = Page.start();
        // The package is marked as not exempt, which is what makes
        // needsRequestIgnoreBatteryOptimizations answer true.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertEquals(true, page.call("ucaPlugin", "deviceSupportsBatteryOptimizations"));
        assertEquals(true, page.call("ucaPlugin", "needsRequestIgnoreBatteryOptimizations"));
        page.call("ucaPlugin", "triggerRequestIgnoreBatteryOptimizations");
        // Pops the intent that the trigger call started. If the call started nothing, this is null
        // and the next line fails with a NullPointerException.
        Intent request = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.prisavik.ucang", request.getDataString());
        // Once the shadow reports the package as exempt, the same query flips to false without any
        // other change.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(false, page.call("ucaPlugin", "needsRequestIgnoreBatteryOptimizations"));
    }

    @Test
    public void capabilityQueries() {
        Page page = Page.start();
        // All four capability queries must answer true under this test configuration. The name is
        // passed as the assertion message, so a failure shows which query broke.
        for (String yes : new String[]{"isPrisavikSupportingPushOnDevice", "isAndroid10OrAbove", "isAndroid13OrAbove",
                "supportsPhotoPicker"}) {
            assertEquals(yes, true, page.call("ucaPlugin", yes));
        }
        assertEquals(TimeZone.getDefault().getID(), page.call("ucaPlugin", "currentTimeZone"));
        // The system 12/24 setting is written as "24" before asking, so the query reads the stored
        // setting.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals(true, page.call("ucaPlugin", "is24HourFormat"));
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        assertEquals(false, page.call("ucaPlugin", "isLocationEnabled"));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // An absent SIM reports no native calling. A SIM that only waits for its PIN still counts
        // as available, so the check is narrower than "SIM ready".
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(false, page.call("ucaPlugin", "nativeCallAvailable"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertEquals(true, page.call("ucaPlugin", "nativeCallAvailable"));
        // With a call in progress but READ_PHONE_STATE not granted, the query answers false.
        // Granting the permission makes the same call answer true.
        shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(true);
        assertEquals(false, page.call("ucaPlugin", "getPhoneActiveState"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(true, page.call("ucaPlugin", "getPhoneActiveState"));
    }

    @Test
    public void bringsTheAppToTheFrontAndTellsThePageOnce() {
        Page page = Page.start();
        // While the activity is resumed, the request starts nothing.
        page.call("ucaPlugin", "bringMainActivityToForeground");
        assertNull("ignored while resumed", shadowOf(app).getNextStartedActivity());
        // Pausing and stopping put the activity in the background, so the next request does start
        // it.
        page.controller.pause().stop();
        page.call("ucaPlugin", "bringMainActivityToForeground");
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(wrapper.class.getName(), front.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION,
                front.getFlags());
        // Called only to clear the recorded script, so the later page.sent returns just what the
        // following resumes produce.
        page.sent();
        // Two resumes in a row: indexOf equal to lastIndexOf means the page is told at most once,
        // and the next assertion makes it at least once.
        page.controller.restart().resume();
        page.controller.pause().resume();
        String sent = page.sent();
        assertEquals(sent, sent.indexOf("ANDROID_PLUGIN.onForcedToForeground()"), sent.lastIndexOf("ANDROID_PLUGIN.onForcedToForeground()"));
        assertTrue(sent, sent.contains("ANDROID_PLUGIN.onForcedToForeground()"));
    }

    @Test
    public void notificationsArePostedOnChannelsThatExistAndCleared() {
        Page page = Page.start();
        // Creating the service makes the call channel that the incoming-call notification below is
        // posted on.
        Robolectric.buildService(PspService.class).create(); // started by pspPlugin; it makes the call channel
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        page.call("ucaPlugin", "makeNotification", "chat", 5, "Ann", "hello", "{}");
        // While the activity is resumed, a plain chat notification posts nothing.
        assertEquals("in the front only warnings and allowForeground", 0, shadowOf(manager).size());
        page.controller.pause();
        page.call("ucaPlugin", "makeNotification", "chat", 5, "Ann", "hello", "{}");
        // isPSP with pspCallId sends the notification to the call channel and gives it an answer
        // intent that carries the call id to PspService.
        page.call("ucaPlugin", "makeNotification", "incoming", 7, "Bob", "", "{\"isPSP\":true,\"pspCallId\":\"c1\"}");
        // maxPriority selects the high_importance channel. conversationId overrides the
        // notification id in the tap URI: the chat with id 5 opens convId=5, but this one with id
        // 8 opens convId=42.
        page.call("ucaPlugin", "makeNotification", "missed", 8, "", "x", "{\"maxPriority\":true,\"conversationId\":\"42\"}");
        Notification chat = shadowOf(manager).getNotification("chat", 5);
        Notification call = shadowOf(manager).getNotification("incoming", 7);
        Notification missed = shadowOf(manager).getNotification("missed", 8);
        assertEquals("com.prisavik.ucang.messages_channel_1", chat.getChannelId());
        assertEquals("com.ucang.prisavik:NOTIF_CHANNEL_CALL", call.getChannelId());
        assertEquals("high_importance", missed.getChannelId());
        // Checks that every channel these notifications name was actually created. On Android 8
        // and later, a notification on a channel that does not exist is not shown.
        for (Notification n : new Notification[]{chat, call, missed}) {
            assertNotNull(n.getChannelId(), manager.getNotificationChannel(n.getChannelId()));
        }
        assertEquals("com.prisavik.chat?convId=5", shadowOf(chat.contentIntent).getSavedIntent().getDataString());
        assertEquals("com.prisavik.missed?convId=42", shadowOf(missed.contentIntent).getSavedIntent().getDataString());
        Intent answer = shadowOf((PendingIntent) call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        assertEquals("com.ucang.prisavik:ACTION_CALL_ANSWER", answer.getAction());
        assertEquals("c1", answer.getStringExtra("com.ucang.prisavik:EXTRA_CALL_ID"));
        assertEquals(PspService.class.getName(), answer.getComponent().getClassName());
        // The full-screen intent is the same PendingIntent as the tap intent.
        assertEquals(call.contentIntent, call.fullScreenIntent);
        // Posting the incoming call takes a wake lock, and clearing that notification must release
        // it.
        PowerManager.WakeLock alert = ShadowPowerManager.getLatestWakeLock();
        assertTrue(alert.isHeld());
        page.call("ucaPlugin", "clearNotification", "incoming", 7);
        assertFalse(alert.isHeld());
        assertNull(shadowOf(manager).getNotification("incoming", 7));
        // Purging removes the chat and missed-call notifications that are still posted.
        page.call("ucaPlugin", "purgeNotifications");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void lockScreenAndProximity() {
        // Marked supported before the page starts. The proximity lock used below is read from a
        // static field of ucaPlugin.
        shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        Page page = Page.start();
        // Overriding the lock screen turns on show-when-locked, turn-screen-on and the
        // keep-screen-on window flag. Passing false clears show-when-locked again.
        page.call("ucaPlugin", "overrideLockScreen", true);
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        assertTrue(shadowOf(page.activity).getTurnScreenOn());
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.call("ucaPlugin", "overrideLockScreen", false);
        assertFalse(shadowOf(page.activity).getShowWhenLocked());
        // pspAlert holds a wake lock until cancelPspAlert releases it.
        page.call("ucaPlugin", "pspAlert");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        page.call("ucaPlugin", "cancelPspAlert");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The field is static, so it is read with a null target.
        PowerManager.WakeLock proximity = (PowerManager.WakeLock) get(ucaPlugin.class, null, "proximityWakeLock");
        page.call("ucaPlugin", "setProximityMonitoring", true);
        assertTrue(proximity.isHeld());
        // While monitoring is on, pausing releases the proximity lock and resuming takes it again.
        // Turning monitoring off releases it for good.
        page.controller.pause();
        assertFalse(proximity.isHeld());
        page.controller.resume();
        assertTrue(proximity.isHeld());
        page.call("ucaPlugin", "setProximityMonitoring", false);
        assertFalse(proximity.isHeld());
    }

    @Test
    public void statusBarColour() {
        Page page = Page.start();
        // Before any call, the status bar has the app's colour resource.
        assertEquals(app.getColor(R.color.micollab_statusbar_color), page.activity.getWindow().getStatusBarColor());
        page.call("ucaPlugin", "setStatusBarHexColour", "#FF112233");
        // The hex string is parsed to an ARGB int: "#FF112233" becomes 0xFF112233.
        assertEquals(0xFF112233, page.activity.getWindow().getStatusBarColor());
    }

    @Test
    public void phoneStateAfterALateGrant() {
        Page page = Page.start();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Delivers a grant after start, as the activity would receive it. A 0 in grantResults is
        // PERMISSION_GRANTED.
        page.activity.onRequestPermissionsResult(800, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        page.sent();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // After the late grant, call-state changes reach the page: ringing is sent as 1 and idle
        // as 0.
        assertTrue(page.sent().contains("ANDROID_PLUGIN.phoneStateChanged(1, false);"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(page.sent().contains("ANDROID_PLUGIN.phoneStateChanged(0, false);"));
    }

    @Test
    public void networkStateChanges() {
        Page page = Page.start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is reported as 2, and no active network as 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        page.sent();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(page.sent().contains("ANDROID_PLUGIN.networkStateChanged(2);"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(page.sent().contains("ANDROID_PLUGIN.networkStateChanged(0);"));
        // Once the activity is destroyed, a connectivity broadcast sends nothing to the page.
        page.controller.pause().stop().destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(page.sent().contains("networkStateChanged"));
    }

    @Test
    public void headsetEventsReachThePlugInWhileItLives() {
        Page page = Page.start();
        // AudioHandler's static listener list. The plugin is in it while alive and is removed on
        // destroy.
        java.util.List<?> listeners = (java.util.List<?>) get(AudioHandler.class, null, "sListeners");
        assertTrue(listeners.contains(uca(page)));
        // The instance is kept before destroy, so the check afterwards looks for that same object.
        ucaPlugin uca = uca(page);
        page.controller.pause().stop().destroy();
        assertFalse(listeners.contains(uca));
    }

    /**
     * Looks the field up on the target's own runtime class, so an inherited field is not found.
     * Reflection failures are rethrown as IllegalStateException.
     */
    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the declaring class explicitly, so a static field can be read by passing a null
     * target.
     */
    static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
