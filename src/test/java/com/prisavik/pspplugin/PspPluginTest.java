/*
 * Drives the softphone plug-in from three sides: the page's calls on window.pspPlugin (psp),
 * intents delivered to PspService, and the engine, which comes in through the NativeInitializer
 * and VideoEngineHandler JNI entry points and through two FIFOs. The outcomes are read from the
 * scripts the page received, the service's foreground state, scheduled alarms, Telecom
 * connections, WorkManager state and log files. start() opens a fresh page for each test. stop()
 * stops the engine and releases the singletons the tests touch, so none carries over. The helpers
 * depend on order: enginePipes needs startEngine first; engineWithTelecom needs the service start
 * that Init queued; engineSends and engineGot need the pipe ends that enginePipes opens.
 */
package com.prisavik.pspplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.prisavik.portablesoftphonepackage.calls.CallsTest;
import com.prisavik.portablesoftphonepackage.calls.NativeCallManager;
import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.media.audio.AudioHandler;
import com.prisavik.portablesoftphonepackage.media.video.VideoEngineHandler;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;
import com.prisavik.ucang.Page;
import com.prisavik.ucang.PushMessagingService;
import com.prisavik.ucang.RecordingWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToneGenerator;

import app.cloudlink.push.FileLogger;

/**
 * The softphone plug-in's jobs, driven as the page drives window.pspPlugin and as the engine
 * (the libpsp stand-in, its up-calls and its pipes) answers; what reaches the page is read from
 * the scripts the shell sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PspPluginTest {
    /**
     * Each call to its sent() returns the scripts sent since the previous call, so a bare
     * page.sent() is used to clear what came before.
     */
    private Page page;
    private Application app;
    /**
     * The engine's end of the "up" FIFO, which the test writes to play the engine; null unless the
     * test called enginePipes.
     */
    private RandomAccessFile toApp;
    /**
     * The engine's end of the "down" FIFO, where the app's writes land; it is opened together with
     * toApp.
     */
    private RandomAccessFile fromApp;

    @Before
    public void start() {
        page = Page.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws IOException {
        // Stops any engine a test started and clears its listener, so the CallManager singleton
        // starts the next test without either.
        CallManager.getInstance().stopEngine(app, false);
        CallManager.getInstance().setEngineListener(null);
        RecordingWebView.reset();
        AudioHandler.release();
        ContextExecutor.releaseMainExecutor();
        LogHandler.setLogOnStart(null);
        // Only tests that ran enginePipes opened the pipe ends, and that helper sets both
        // together, so checking one is enough.
        if (toApp != null) {
            toApp.close();
            fromApp.close();
        }
    }

    /**
     * Calls the named method on window.pspPlugin and returns its result as the page sees it;
     * isReady, for example, comes back as a Boolean.
     */
    private Object psp(String method, Object... args) {
        return page.call("pspPlugin", method, args);
    }

    /** The script that hands the page an event of the plug-in. */
    private static String event(int code, String msg) {
        // The msg text is inserted raw, so callers pass JSON; for example event(2, null) yields
        // the callback with only "type" and "code":2 and no "msg" key.
        return "try {PSP_PLUGIN.callback({\"type\":\"psp\", \"code\":" + code + (msg != null ? ", \"msg\":" + msg : "")
                + "});} catch(e) {tmts.log(e);}";
    }

    /** An engine message as the JNI path hands it to the page. */
    private static String message(int id, String properties) {
        // Builds only the callback payload, not the whole script, which is why tests look for it
        // with contains.
        return "{\"type\":\"psp\",\"code\":3,\"msg\":{\"messageId\":" + id + ",\"properties\":" + properties + "}}";
    }

    private Intent nextStarted(String action) {
        // Intents with other actions are consumed while searching, so a later call will not find
        // them again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Delivers the intent straight to onStartCommand. A String or Bundle value becomes the extra,
     * and null adds no extra. The page is then idled so that scripts posted by the service have
     * arrived before the caller asserts.
     */
    private PspService run(PspService service, String action, String extra, Object value) {
        Intent intent = new Intent(app, PspService.class).setAction(action);
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value instanceof Bundle) {
            intent.putExtra(extra, (Bundle) value);
        }
        service.onStartCommand(intent, 0, 1);
        Page.idle();
        return service;
    }

    /** The engine names its pipes (FIFOs made here) and opens its ends. */
    private void enginePipes() throws Exception {
        File up = new File(app.getFilesDir(), "up");
        File down = new File(app.getFilesDir(), "down");
        // Requires mkfifo on the host; a nonzero exit fails the test here, before any pipe is
        // used.
        assertEquals(0, new ProcessBuilder("mkfifo", up.getPath(), down.getPath()).start().waitFor());
        // Engine message 4 names the FIFOs: the up path under "26" and the down path under "27",
        // which the plug-in then opens.
        NativeInitializer.gotJsonMessageJNI(4, ("{\"26\":\"" + up + "\",\"27\":\"" + down + "\"}").getBytes(), true);
        // Opened for reading and writing, a FIFO opens at once, whoever is at its other end.
        toApp = new RandomAccessFile(up, "rw");
        // Both ends are held open for the whole test, so the plug-in's opens of its own ends do
        // not block.
        fromApp = new RandomAccessFile(down, "rw");
        awaitReady();
    }

    private void awaitReady() throws InterruptedException {
        // Polls isReady every 10 ms and fails after 5 s if the plug-in has not opened its pipe
        // ends by then.
        for (long end = System.currentTimeMillis() + 5000; !(Boolean) psp("isReady"); Thread.sleep(10)) {
            assertTrue("pipes not ready", System.currentTimeMillis() < end);
        }
    }

    /**
     * The softphone service Init asked for runs, Telecom leaves each call to the test to let in
     * (MANUAL), and the page starts the engine and initializes its SIP stack, whose pipes then
     * carry the page's messages.
     */
    private ShadowTelecomManager engineWithTelecom() throws InterruptedException {
        // Granted before startEngine, whose started event is then required to report
        // connectionService true.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        // Creates the service from the foreground start that Init queued, so it is running before
        // any call arrives.
        Robolectric.buildService(PspService.class, nextStarted(PspService.ACTION_START_FOREGROUND)).create();
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // In MANUAL mode Telecom holds each requested call until the test calls allowOutgoingCall
        // or allowIncomingCall.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        psp("startEngine", 0);
        assertTrue(page.sent().contains("\"connectionService\":true"));
        psp("sendMessage", "{\"messageId\":0,\"properties\":{}}");
        awaitReady();
        return telecom;
    }

    /** The uid of the call the engine reports in text. */
    private static String uid(String text) {
        // Takes the first value of key "4"; for example, text holding "4":"17" gives "17". With no
        // match, the assertion fails and shows the text.
        Matcher uid = Pattern.compile("\"4\":\"(\\d+)\"").matcher(text);
        assertTrue(text, uid.find());
        return uid.group(1);
    }

    /** A call event of the engine as the pipe hands it to the page. */
    private static String call(int id, String uid, String number, int state, int hold) {
        // The uid goes under "4", the number under "2", and the state and hold flag as strings
        // under "17" and "18"; call(3006, uid, "2001", 4, 1) is the held call awaited after
        // message 3004.
        return event(3, "{\"messageId\":" + id + ",\"properties\":{\"4\":\"" + uid + "\",\"2\":\"" + number
                + "\",\"17\":\"" + state + "\",\"18\":\"" + hold + "\"}}");
    }

    /** What the app has written to the engine's pipe so far, once the writer thread has written what it was given. */
    private String engineGot() throws Exception {
        // PipeWriter's handler is private, so it is reached by reflection. The countdown is posted
        // behind the writes already queued, so when the latch opens those writes are done.
        Field handler = PipeWriter.class.getDeclaredField("handler");
        handler.setAccessible(true);
        CountDownLatch written = new CountDownLatch(1);
        ((Handler) handler.get(PipeWriter.getInstance())).post(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));
        // available() gives the bytes buffered in the FIFO right now; the string is built from as
        // many bytes as read returned, and is empty if nothing was written.
        byte[] bytes = new byte[new FileInputStream(fromApp.getFD()).available()];
        return new String(bytes, 0, fromApp.read(bytes, 0, bytes.length));
    }

    private void engineSends(String text) throws IOException {
        // Raw bytes with no separator, so the app must split messages by their JSON structure, as
        // pipesCarryMessagesBothWaysAcrossTheBufferEnd checks.
        toApp.write(text.getBytes());
    }

    @Test
    public void initStartsTheServiceInFrontAndDestroyStopsIt() {
        // Init's request marks the start as coming from the activity and has already created the
        // crashlogs directory.
        Intent start = nextStarted(PspService.ACTION_START_FOREGROUND);
        assertTrue(start.getBooleanExtra(PspService.EXTRA_ACTIVITY_START, false));
        assertTrue(new File(app.getFilesDir(), "crashlogs").isDirectory());

        // Started in front: the foreground notification's channel exists, and the call channel is
        // high importance with no sound.
        PspService service = Robolectric.buildService(PspService.class, start).create().startCommand(0, 1).get();
        assertEquals(PspService.NOTIF_ID_FOREGROUND, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(PspService.NOTIF_CHANNEL_CALL).getImportance());
        assertNull(manager.getNotificationChannel(PspService.NOTIF_CHANNEL_CALL).getSound());

        // Destroying the activity sends STOP_FOREGROUND and then stops the service.
        page.controller.pause().stop().destroy();
        nextStarted(PspService.ACTION_STOP_FOREGROUND);
        assertEquals(PspService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void engineStartsAnswersTracesAndStops() throws IOException {
        // Clears earlier logs, so UcaLog0 below holds this test's trace.
        FileLogger.resetLogs();
        // Built from isUsingConnectionService itself, so the expectation holds whichever way that
        // goes.
        String started = "{\"connectionService\":" + NativeCallManager.isUsingConnectionService() + ",\"isFastStart\":";
        psp("startEngine", 0);
        assertTrue(page.sent().contains(event(1, started + "false}")));
        // Starting while the engine runs reports isFastStart true instead of false.
        psp("startEngine", 0);
        assertTrue(page.sent().contains(event(1, started + "true}")));

        // The engine answers 2000 with a message of the same id and empty properties, handed to
        // the page as code 3.
        psp("sendMessage", "{\"messageId\":2000,\"properties\":{}}");
        assertTrue(page.sent().contains(message(2000, "{}")));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "UcaLog0").toPath()));
        assertTrue(log, log.contains("/psp> engine started: ucang"));

        // Each stopEngine sends only event 2; a second stop repeats the same single event.
        psp("stopEngine", "", "");
        assertEquals(event(2, null) + "\n", page.sent());
        psp("stopEngine", "", "");
        assertEquals(event(2, null) + "\n", page.sent());
    }

    @Test
    public void registrationRetryAfterArmsOneWakeupThatRegistersAgain() {
        psp("startEngine", 0);
        page.sent();
        // Message 5 with an empty payload reaches the page with no "properties" key.
        NativeInitializer.gotJsonMessageJNI(5, new byte[0], true);
        assertTrue(page.sent().contains("PSP_PLUGIN.callback({\"type\":\"psp\",\"code\":3,\"msg\":{\"messageId\":5}});"));
        // Message 2002 with "29" set to 30 goes on to the page and arms an alarm 30 s ahead: 30 ×
        // 1000 ms.
        NativeInitializer.gotJsonMessageJNI(2002, "{\"29\":\"30\"}".getBytes(), true);
        assertTrue(page.sent().contains(message(2002, "{\"29\":\"30\"}")));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Two 2003 messages, first with 2000 and then with 3600, leave one alarm 3600 s ahead, so
        // the later message replaces the earlier alarm.
        NativeInitializer.gotJsonMessageJNI(2003, "{\"29\":\"2000\"}".getBytes(), true);
        NativeInitializer.gotJsonMessageJNI(2003, "{\"29\":\"3600\"}".getBytes(), true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 3600_000, alarm.getTriggerAtMs());
        Intent wakeup = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PspService.ACTION_WAKEUP, wakeup.getAction());

        page.sent();
        // The wakeup intent is delivered to a newly created service, and the page receives message
        // 2000 again.
        Robolectric.buildService(PspService.class, wakeup).create().startCommand(0, 1);
        assertTrue(page.sent().contains(message(2000, "{}")));
    }

    @Test
    public void reregisterInTheBackgroundRetriesByAlarmUntilTheServiceEnds() {
        // Pausing the activity puts the app in the background: ACTION_REREGISTER then runs without
        // a foreground notification (id 0) and arms a retry of the same action 900 ms ahead.
        page.controller.pause();
        PspService service = run(Robolectric.buildService(PspService.class).create().get(), PspService.ACTION_REREGISTER, null, null);
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 900, alarm.getTriggerAtMs());
        assertEquals(PspService.ACTION_REREGISTER, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Destroying the service cancels the retry alarm.
        service.onDestroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void settingsAndPermissionsReachTheSoftphone() throws Exception {
        // Releasing first means the setting below is read from the NativeCallManager instance
        // created afterwards.
        NativeCallManager.release();
        psp("setEarlyHoldOnGsm", false);
        Field earlyHold = NativeCallManager.class.getDeclaredField("mEarlyHold");
        earlyHold.setAccessible(true);
        assertEquals(false, earlyHold.get(NativeCallManager.getInstance(app)));
        psp("setPushFeature", true);
        psp("setUseDeviceRingtone", true);
        assertTrue(PspPlugin.isPushFeatureEnabled());
        // The push and ringtone flags are stored in the "psp" preferences, not only kept in
        // memory.
        assertTrue(app.getSharedPreferences("psp", Context.MODE_PRIVATE).getBoolean("pushFeature", false));
        assertTrue(app.getSharedPreferences("psp", Context.MODE_PRIVATE).getBoolean("useDeviceRingtone", false));

        Field listener = NativeCallManager.class.getDeclaredField("mCallStateListener");
        listener.setAccessible(true);
        // No call state listener exists until READ_PHONE_STATE is granted and the result for
        // request 800 arrives with grant code 0 (PERMISSION_GRANTED).
        assertNull(listener.get(NativeCallManager.getInstance(app)));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        page.activity.onRequestPermissionsResult(800, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertNotNull(listener.get(NativeCallManager.getInstance(app)));
        // Released again, so the instance and its listener do not carry into later tests.
        NativeCallManager.release();
    }

    @Test
    public void emergencyCallsNeedThePhoneStateToSayNo() {
        // Without READ_PHONE_STATE the answer is true; with it, a ready SIM on LTE in service
        // still gives true, and only the powered-off state gives false.
        assertEquals(true, psp("canMakeNativeEmergencyCalls"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(state);
        assertEquals(true, psp("canMakeNativeEmergencyCalls"));
        state.setState(ServiceState.STATE_POWER_OFF);
        shadowOf(telephony).setServiceState(state);
        assertEquals(false, psp("canMakeNativeEmergencyCalls"));
    }

    @Test
    public void videoSurfacesFollowTheEngineAndTheSelfViewTheInsets() {
        // Puts a video box for view v1 over the whole area (0, 0, 1, 1); the plug-in adds it as a
        // fragment tagged "pspPlugin:v1".
        page.call("TouMetis", "pluginUiControl", 0, "pspPlugin", "v1", 0.0, 0.0, 1.0, 1.0, -1);
        ViewGroup box = (ViewGroup) page.activity.getSupportFragmentManager().findFragmentByTag("pspPlugin:v1").getView();
        page.sent();
        VideoEngineHandler.startStreamingJNI();
        // Creating channel 0 sends event 4 with state 1 and fills the box with three views, the
        // decoder surface first and the self-view border third.
        VideoEngineHandler.notifyChannelCreatedJNI(0);
        assertTrue(page.sent().contains(event(4, "{\"channel\":0,\"state\":1}")));
        SurfaceView decoder = (SurfaceView) box.getChildAt(0);
        assertEquals(3, box.getChildCount());

        psp("setSelfVideo", 0.1, 0.2, 0.5, 0.3);
        // Advancing 100 ms lets the layout run before the border's position is read.
        Page.advance(100);
        View border = box.getChildAt(2);
        assertTrue(box.getWidth() > 0 && box.getHeight() > 0);
        // With a box of width W and height H, the border starts at (int)(W × 0.1) and (int)(H ×
        // 0.2) and is (int)(H × 0.5) tall.
        assertEquals((int) (box.getWidth() * 0.1), border.getLeft());
        assertEquals((int) (box.getHeight() * 0.2), border.getTop());
        assertEquals((int) (box.getHeight() * 0.5), border.getHeight());
        // only the right and bottom insets: the self view ends that far from the right and bottom
        psp("setSelfVideo", -1.0, -1.0, 0.1, 0.2);
        Page.advance(100);
        // For example, a 1000 by 500 box puts the border's right edge at 900 and its bottom at
        // 400.
        assertEquals((int) (box.getWidth() * 0.9), border.getRight());
        assertEquals((int) (box.getHeight() * 0.8), border.getBottom());

        // A tap on the decoder surface sends event 7 and nothing else.
        decoder.performClick();
        assertEquals(event(7, null) + "\n", page.sent());
        // Deleting the channel and stopping streaming sends event 4 with state 0, hides the box
        // and empties it.
        VideoEngineHandler.notifyChannelDeletedJNI(0);
        VideoEngineHandler.stopStreamingJNI();
        assertTrue(page.sent().contains(event(4, "{\"channel\":0,\"state\":0}")));
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void pipesCarryMessagesBothWaysAcrossTheBufferEnd() throws Exception {
        psp("startEngine", 0);
        // After startEngine but before the engine names its pipes, the plug-in is not ready.
        assertEquals(false, psp("isReady"));
        enginePipes();
        psp("sendMessage", "{\"messageId\":3011,\"properties\":{\"20\":\"1#\"}}");
        // The page's message reaches the engine's pipe byte for byte.
        assertEquals("{\"messageId\":3011,\"properties\":{\"20\":\"1#\"}}", engineGot());

        // Without a messageId a message still reaches the page; one that isn't JSON doesn't.
        engineSends("{\"a\":1}{oops}{\"messageId\":3005}");
        // await returns the scripts sent up to the one holding the given text; the invalid
        // "{oops}" must be dropped without losing the messages around it.
        String got = page.await("\"messageId\":3005");
        assertTrue(got.contains(event(3, "{\"a\":1}")) && !got.contains("oops"));

        // A skipped array, then a message ending at the ring buffer's last byte, then the next one.
        String array = "[1,[2]]";
        String head = "{\"messageId\":7005,\"properties\":{\"37\":\"";
        String tail = "\"}}";
        // The array is 7 bytes and big is sized to fill the rest, so array plus big is exactly 32
        // × 1024 = 32768 bytes, ending on the buffer's last byte.
        String big = head + "x".repeat(32 * 1024 - array.length() - head.length() - tail.length()) + tail;
        engineSends(array + big);
        page.await("\"messageId\":7005");
        // This message arrives in two writes and has a "}" inside a string value, so the reader
        // must join the parts and must not end the object at that brace.
        engineSends("{\"messageId\":2000,");
        engineSends("\"properties\":{\"s\":\"}\"}}");
        assertTrue(page.await("{\"messageId\":2000").contains(event(3, "{\"messageId\":2000,\"properties\":{\"s\":\"}\"}}")));

        psp("stopEngine", "", "");
        // After stopEngine the plug-in reports not ready again.
        assertEquals(false, psp("isReady"));
    }

    @Test
    public void newlinesBetweenEngineMessagesDoNotFillTheBuffer() throws Exception {
        psp("startEngine", 0);
        enginePipes();
        // 32768 newlines, a full buffer's worth, between two messages; 7005 still arrives, so
        // whitespace between messages does not pile up in the buffer.
        engineSends("{\"messageId\":3005}" + "\n".repeat(32 * 1024) + "{\"messageId\":7005}");
        page.await("\"messageId\":7005");
    }

    @Test
    public void serviceActionsReachTheEngine() throws Exception {
        psp("startEngine", 0);
        enginePipes();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification call = new Notification.Builder(app, PspService.NOTIF_CHANNEL_CALL).setSmallIcon(android.R.drawable.sym_call_incoming).build();
        // A pending incoming-call notification, posted so that ACTION_STOP can be shown to clear
        // it.
        notifications.notify(PspService.NOTIF_ID_CALL_INCOMING, call);
        PspService service = Robolectric.buildService(PspService.class).create().get();

        // ACTION_START puts the service in front and sends the engine message 2000 with empty
        // properties.
        run(service, PspService.ACTION_START, null, null);
        assertEquals(PspService.NOTIF_ID_FOREGROUND, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("{\"messageId\":2000,\"properties\":{}}", engineGot());
        engineSends("{\"messageId\":2000,\"properties\":{}}");
        page.await("\"messageId\":2000");
        Bundle push = new Bundle();
        push.putString("caller", "42");
        // The push bundle is forwarded inside message 2000 under "push".
        run(service, PspService.ACTION_REREGISTER, PspService.EXTRA_PUSH_BUNDLE, push);
        assertEquals("{\"messageId\":2000,\"properties\":{\"push\":{\"caller\":\"42\"}}}", engineGot());
        // The plug-in has asked for ACTION_FINISHED; running it leaves the service in front,
        // because ACTION_START put it there.
        run(service, nextStarted(PspService.ACTION_FINISHED).getAction(), null, null);
        assertFalse(shadowOf(service).isForegroundStopped());

        run(service, PspService.ACTION_CALL_ANSWER, PspService.EXTRA_CALL_ID, "7");
        run(service, PspService.ACTION_CALL_DECLINE, PspService.EXTRA_CALL_ID, "8");
        run(service, PspService.ACTION_CALL_TERMINATE, PspService.EXTRA_CALL_ID, "9");
        run(service, PspService.ACTION_CALL_MIC_MUTE, null, null);
        // Answer, decline and terminate become 3001, 3002 and 3003 with the call id under "4", and
        // mic mute becomes 3009 with no properties; all four arrive in order in one read.
        assertEquals("{\"messageId\":3001,\"properties\":{\"4\":\"7\"}}{\"messageId\":3002,\"properties\":{\"4\":\"8\"}}"
                + "{\"messageId\":3003,\"properties\":{\"4\":\"9\"}}{\"messageId\":3009,\"properties\":{}}", engineGot());

        page.sent();
        // A forced disconnect sends 2001 to the engine and asks the page to restart the app
        // process.
        run(service, PspService.ACTION_FORCED_DISCONNECT, null, null);
        assertEquals("{\"messageId\":2001,\"properties\":{}}", engineGot());
        assertEquals("if (window.tmts) tmts.app.restartProcess();\n", page.sent());

        run(service, PspService.ACTION_STOP_FOREGROUND, null, null);
        assertTrue(shadowOf(service).isForegroundStopped());
        run(service, PspService.ACTION_STOP, null, null);
        // ACTION_STOP clears the call notification as well as stopping the service.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pushWorkerRegistersAndEndsWhenTheServiceIsDone() throws Exception {
        // The synchronous executor runs work on the calling thread, so the get on enqueue returns
        // with the worker already started.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManager work = WorkManager.getInstance(app);
        psp("startEngine", 0);
        page.sent();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(new Data.Builder().putString(PspService.EXTRA_ACTION, PspService.ACTION_REREGISTER)
                        .putStringArray(PspService.EXTRA_PUSH_BUNDLE_KEYS, new String[]{"caller"})
                        .putStringArray(PspService.EXTRA_PUSH_BUNDLE, new String[]{"42"}).build())
                .build();
        work.enqueue(request).getResult().get();
        UUID id = request.getId();
        // The worker stays RUNNING after the page has received 2000, and succeeds only once the
        // service runs ACTION_FINISHED.
        assertEquals(WorkInfo.State.RUNNING, work.getWorkInfoById(id).get().getState());
        assertTrue(page.sent().contains(message(2000, "{}")));

        Robolectric.buildService(PspService.class, nextStarted(PspService.ACTION_FINISHED)).create().startCommand(0, 1);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(id).get().getState());

        // A worker started with ACTION_START succeeds when the service receives ACTION_STOP
        // instead.
        OneTimeWorkRequest second = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setInputData(new Data.Builder().putString(PspService.EXTRA_ACTION, PspService.ACTION_START).build()).build();
        work.enqueue(second).getResult().get();
        Robolectric.buildService(PspService.class, new Intent(app, PspService.class).setAction(PspService.ACTION_STOP)).create().startCommand(0, 1);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(second.getId()).get().getState());
    }

    @Test
    public void aCallFromThePageRingsOutIsAnsweredHeldAndHungUp() throws Exception {
        ShadowTelecomManager telecom = engineWithTelecom();
        psp("sendMessage", "{\"messageId\":3000,\"properties\":{\"2\":\"2001\"}}");
        String sent = page.await("\"messageId\":3003");
        String uid = uid(sent);
        // The engine reports the outgoing call three times: 3001 and 3002 in state 3, then 3003 in
        // state 4, all unheld, while the ringback tone plays and Telecom is asked to call
        // tel:2001.
        assertTrue(sent, sent.contains(call(3001, uid, "2001", 3, 0) + "\n" + call(3002, uid, "2001", 3, 0) + "\n"
                + call(3003, uid, "2001", 4, 0)));
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Uri.fromParts("tel", "2001", null), telecom.getLastOutgoingCall().address);
        // Letting the call in makes the connection active and switches the audio path to 1.
        Connection connection = telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals(1, AudioHandler.getCurrentAudioPathJNI());

        // Hold (3004) comes back as 3006 with the hold flag 1, and the Telecom connection moves to
        // holding.
        psp("sendMessage", "{\"messageId\":3004,\"properties\":{\"4\":\"" + uid + "\"}}");
        page.await(call(3006, uid, "2001", 4, 1));
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        // Hanging up (3003) comes back as 3005; Telecom records a local disconnect and the audio
        // path returns to 0.
        psp("sendMessage", "{\"messageId\":3003,\"properties\":{\"4\":\"" + uid + "\"}}");
        page.await(call(3005, uid, "2001", 4, 1));
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertEquals(0, AudioHandler.getCurrentAudioPathJNI());
    }

    @Test
    @Config(shadows = CallsTest.PermittingTelecom.class)
    public void aCallPushBringsTheCallWhichTheNotificationAnswersAndTelecomEnds() throws Exception {
        ShadowTelecomManager telecom = engineWithTelecom();
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        psp("sendMessage", "{\"messageId\":2000,\"properties\":{}}");
        page.await("\"messageId\":2000");
        // FCM hands the push on; a registered client registers again with it through PushWorker
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "psp1")
                .putExtra("type", "call").putExtra("loc-key", "incoming_call_from").putExtra("loc-args", "2002").putExtra("callId", "c-1");
        // The push goes through PushMessagingService, and the page then receives 3000 carrying the
        // new call's uid.
        Robolectric.buildService(PushMessagingService.class).create().get().handleIntent(push);
        String uid = uid(page.await("\"messageId\":3000"));
        // Telecom reports the pushed call as ringing from tel:2002.
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals(Uri.fromParts("tel", "2002", null), connection.getAddress());

        // The notification's answer action, sent to a new service instance, brings 3014 in state
        // 4, activates the connection and sets audio path 1.
        run(Robolectric.buildService(PspService.class).create().get(), PspService.ACTION_CALL_ANSWER, PspService.EXTRA_CALL_ID, uid);
        page.await(call(3014, uid, "2002", 4, 0));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals(1, AudioHandler.getCurrentAudioPathJNI());
        // Ending the call from the Telecom side brings 3005 and disconnects it, with the audio
        // path back at 0.
        connection.onDisconnect();
        page.await(call(3005, uid, "2002", 4, 0));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(0, AudioHandler.getCurrentAudioPathJNI());
    }

    @Test
    public void theEngineLogIsOpenWhileTheEngineRunsAndGoesIntoTheLogArchive() throws Exception {
        // Set before startEngine, so the engine's log is written to a file from the start.
        LogHandler.setLogActivationLevel(LogHandler.LogActivationLevel.FILE);
        psp("startEngine", 0);
        // makeLogArchive returns JSON whose fileName is a zip holding the engine log under
        // psplogs/psplog.txt.
        String archive = new JSONObject((String) page.call("ucaPlugin", "makeLogArchive")).getString("fileName");
        try (ZipFile zip = new ZipFile(archive)) {
            String log = new String(zip.getInputStream(zip.getEntry("psplogs/psplog.txt")).readAllBytes());
            assertTrue(log, log.contains("I psp | engine started: ucang"));
        }
        psp("stopEngine", "", "");
        // A log line written after the engine stops must not reach psplog.txt, which ends with the
        // stop line.
        LogHandler.i("Test", "after the engine");
        String log = new String(Files.readAllBytes(new File(PspPlugin.getPspLogFileDirPath(app), "psplog.txt").toPath()));
        assertTrue(log, log.endsWith("I psp | engine stopped\n"));
    }
}
