/*
 * Feeds push messages into the app the way the system delivers them, then checks the posted
 * notifications, started services, WorkManager state and requests to a local HTTP server. The push
 * helper builds a receive intent and hands it to a newly created PushMessagingService; one test
 * broadcasts to MiPushReceiver instead. Work and network results arrive off the test thread, so
 * the tests advance the main looper and sleep in 10 ms steps for up to 500 rounds. A test that
 * changes the CallManager singleton restores it in finally.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.prisavik.pspplugin.CallManager;
import com.prisavik.pspplugin.PspService;
import com.prisavik.pspplugin.PushWorker;
import com.prisavik.ucaplugin.MiPushReceiver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pushes as the system delivers them: to MiPushReceiver, and through FCM's PushMessagingService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UcaPushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Arguments are key/value pairs in order. An odd count throws ArrayIndexOutOfBoundsException
     * on the last key. Each push goes to a new service instance.
     */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "uca" + System.nanoTime()); // FCM drops repeated ids
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(PushMessagingService.class).create().get().handleIntent(intent);
    }

    @Test
    public void aPushBroadcastShowsItsLocalizedNotification() throws Exception {
        Page.start();
        // The argument is padded with spaces. The title shows it trimmed, while the payload saved
        // in the tap intent keeps it as sent, so the last check trims before comparing.
        app.sendBroadcast(new Intent(app, MiPushReceiver.class).putExtra("loc-key", "new_missedcall_from")
                .putExtra("loc-args", " Ann ").putExtra("type", "missed"));
        Page.idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Missed call from Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        // A push with no message text gives an empty body, not a null one.
        assertEquals("", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals("high_importance", shown.getChannelId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(wrapper.INTENT_TYPE_PUSH, tap.getStringExtra(wrapper.EXTRA_INTENT_TYPE));
        assertEquals("Ann", new JSONObject(tap.getStringExtra(wrapper.EXTRA_PUSH_MESSAGE)).getString("loc-args").trim());
    }

    @Test
    public void callAndSipWakeUpPushesStartTheSoftphoneService() {
        Page.start();
        // Drops the services Page.start launched, so the next started service comes from the push.
        shadowOf(app).clearStartedServices();
        // A call push starts PspService with the re-register action, a title built from the
        // loc-key and its argument, and the push fields as a bundle.
        push("type", "call", "loc-key", "incoming_call_from", "loc-args", "Bob");
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(PspService.class.getName(), call.getComponent().getClassName());
        assertEquals("com.ucang.prisavik:ACTION_REREGISTER", call.getAction());
        assertEquals("Incoming call from Bob", call.getStringExtra("com.ucang.prisavik:EXTRA_NOTIF_TITLE"));
        Bundle data = call.getBundleExtra("com.ucang.prisavik:EXTRA_PUSH_BUNDLE");
        assertEquals("Bob call", data.getString("loc-args") + " " + data.getString("type"));
        // A SIP wake-up push starts the same action but carries no bundle. Neither push posts a
        // notification itself.
        push("type", "sip_reg_wake_up_notification");
        Intent wakeUp = shadowOf(app).getNextStartedService();
        assertEquals("com.ucang.prisavik:ACTION_REREGISTER", wakeUp.getAction());
        assertEquals(null, wakeUp.getBundleExtra("com.ucang.prisavik:EXTRA_PUSH_BUNDLE"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aWakeUpPushForARegisteredClientRunsThePushWorkerUntilFinished() throws Exception {
        Page.start();
        // The synchronous executor runs enqueued work directly instead of on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        CallManager calls = CallManager.getInstance();
        // Marks the client registered by reflection. A wake-up push then enqueues PushWorker,
        // which stays RUNNING until PspService receives ACTION_FINISHED.
        UcaDeviceJobsTest.set(calls, "registered", true);
        try {
            push("type", "sip_reg_wake_up_notification", "server", "s1");
            assertEquals(WorkInfo.State.RUNNING, awaitWork(WorkInfo.State.RUNNING));
            Robolectric.buildService(PspService.class, new Intent(app, PspService.class).setAction(PspService.ACTION_FINISHED))
                    .create().startCommand(0, 1);
            assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(WorkInfo.State.SUCCEEDED));
        } finally {
            // CallManager is a singleton that outlives this test, so the flag is reset even when
            // an assertion fails.
            UcaDeviceJobsTest.set(calls, "registered", false);
        }
    }

    /**
     * Returns the state of the first work item tagged with PushWorker's name, or null if there is
     * none. After 500 rounds it returns whatever it last saw, and the caller's assertEquals
     * reports the mismatch.
     */
    private WorkInfo.State awaitWork(WorkInfo.State wanted) throws Exception {
        WorkInfo.State state = null;
        for (int i = 0; i < 500 && state != wanted; i++) {
            Page.advance(10);
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(PushWorker.class.getName()).get();
            state = work.isEmpty() ? null : work.get(0).getState();
            Thread.sleep(10);
        }
        return state;
    }

    @Test
    public void aCloudLinkChatPushWithNoSavedTokenShowsNothing() {
        // The activity is destroyed and this test saves no token, so the chat push has nothing to
        // name anyone with.
        Page.start().controller.pause().stop().destroy();
        push("payload", "{\"content\":{\"createdBy\":\"a-1\",\"conversationId\":\"c-9\",\"body\":\"hi\",\"contentType\":\"text/plain\"}}");
        // Gives any posting 100 ms of looper time before checking that nothing appeared.
        Page.advance(100);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aCloudLinkChatPushIsNamedThroughTheServerAfterOneTokenRefresh() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request as method, URI, and the Authorization header or the body. /users
        // with token a1 answers 401, /token returns the new pair r2/a2, and any other request gets
        // the user list.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (auth != null ? auth : body));
            String path = exchange.getRequestURI().getPath();
            int status = path.endsWith("/users") && "Bearer a1".equals(auth) ? 401 : 200;
            byte[] answer = (path.endsWith("/token") ? "{\"refresh_token\":\"r2\",\"access_token\":\"a2\"}"
                    : "{\"_embedded\":{\"items\":[{\"userId\":\"a-1\",\"name\":\"Ann\"},{\"userId\":\"b-2\",\"name\":\"Bo\"}]}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Page page = Page.start();
            page.call("ucaPlugin", "setCloudLinkTokenAndCloud", "{\"refresh_token\":\"r1\",\"access_token\":\"a1\"}", "public");
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The server URL is written after the token call, so requests go to the local server.
            app.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE).edit().putString("CloudLinkServer", url).commit();
            // The activity is gone, so the push is handled without a page.
            page.controller.pause().stop().destroy();
            String chat = "{\"subject\":\"/conversations/c-9/messages\",\"method\":\"POST\",\"content\":{\"createdBy\":\"a-1\","
                    + "\"conversationId\":\"c-9\",\"body\":\"hi @b-2\",\"contentType\":\"text/plain\"}}";
            push("payload", chat);
            for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) {
                Page.advance(10);
                Thread.sleep(10);
            }
            // The first lookup with a1 gets 401, one refresh uses r1, and the retry uses a2. Users
            // are requested as the mentioned b-2 first, then the author a-1.
            assertEquals(List.of("GET /2017-09-01/users?items=b-2,a-1 Bearer a1",
                    "POST /2017-09-01/token grant_type=refresh_token&token=r1",
                    "GET /2017-09-01/users?items=b-2,a-1 Bearer a2"), requests);
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
            // The mention @b-2 in the body is replaced by that user's name from the lookup.
            assertEquals("hi @Bo", shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("com.prisavik.ucang.messages_channel_1", shown.getChannelId());
            assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
            String payload = shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(wrapper.EXTRA_PUSH_MESSAGE);
            // The tap intent wraps the original push under "payload".
            assertEquals("c-9", new JSONObject(payload).getJSONObject("payload").getJSONObject("content").getString("conversationId"));
        } finally {
            server.stop(0);
        }
    }
}
