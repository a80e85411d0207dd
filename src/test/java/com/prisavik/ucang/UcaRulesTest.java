/*
 * Checks rules in ucaPlugin, its receivers and the chat notifier: geofence request-id parsing,
 * validation of page input, notification style choices, connectivity reporting, push-key handling
 * in MiPushReceiver.handlePush2, and titles built from chat-server replies. The chat tests start a
 * local HttpServer and put its URL in preferences. They then poll for a notification for up to 500
 * rounds of 10 ms.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prisavik.ucaplugin.ConnectionReceiver;
import com.prisavik.ucaplugin.MiPushReceiver;
import com.prisavik.ucaplugin.ucaPlugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.cloudlink.push.CloudLinkChatNotifier;
import app.cloudlink.push.FileLogger;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The rules ucaPlugin and its receivers rest on, grouped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UcaRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void geofenceRequestIdsTakeApartAsTheyAreBuilt() {
        // Ids read as event, save id and status. The save id is everything between the first and
        // last colon, so "2:a:b:8" gives "a:b". A non-numeric first or last part gives null for
        // that part. An id with no colon is taken whole as the status, with a null save id.
        String id = "1:Office,45.0,-75.5,100.0:7";
        assertEquals(Integer.valueOf(1), ucaPlugin.geofenceEventFromRequestId(id));
        assertNull(ucaPlugin.geofenceEventFromRequestId("x:a:7"));
        assertEquals("Office,45.0,-75.5,100.0", ucaPlugin.geofenceSaveIdFromRequestId(id));
        assertEquals("a:b", ucaPlugin.geofenceSaveIdFromRequestId("2:a:b:8"));
        assertNull(ucaPlugin.geofenceSaveIdFromRequestId("nocolon"));
        assertEquals("7", ucaPlugin.geofenceStatusFromRequestId(id));
        assertNull(ucaPlugin.geofenceStatusFromRequestId("1:a:x"));
        assertEquals("42", ucaPlugin.geofenceStatusFromRequestId("42"));
    }

    @Test
    public void pageInputRules() {
        Page page = Page.start();
        try {
            // An unparsable colour throws IllegalArgumentException inside the call, and page.call
            // rethrows it wrapped in IllegalStateException.
            page.call("ucaPlugin", "setStatusBarHexColour", "teal-ish");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        // A null token stores nothing, not even the cloud name. "{}" is stored as given, together
        // with the cloud.
        page.call("ucaPlugin", "setCloudLinkTokenAndCloud", null, "dev");
        SharedPreferences chat = app.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE);
        assertTrue("a null token stores nothing", chat.getAll().isEmpty());
        page.call("ucaPlugin", "setCloudLinkTokenAndCloud", "{}", "dev");
        assertEquals("{} dev", chat.getString("CloudLinkToken", null) + " " + chat.getString("CloudLinkCloud", null));
        int registered = ucaPlugin.geofenceData.size();
        // The URL is saved even though the geofence data is not JSON, and the set of registered
        // geofences stays the same size.
        page.call("ucaPlugin", "updateServiceGeofences", "http://127.0.0.1:9/x", "", "not json");
        assertEquals("http://127.0.0.1:9/x", ucaPlugin.geofenceUrl);
        assertEquals(registered, ucaPlugin.geofenceData.size());
    }

    @Test
    public void notificationStyleIconAndForegroundRules() {
        Page page = Page.start();
        // isWarning picks the error icon and the primary channel, and shows its longer text in
        // big-text style.
        page.call("ucaPlugin", "makeNotification", "warn", 1, "Low disk", "Free some space on the phone soon", "{\"isWarning\":true}");
        // Unparsable data while the activity is in front posts nothing.
        page.call("ucaPlugin", "makeNotification", "chat", 2, "Ann", "hi", "not json");
        Notification warning = shadowOf(notifications).getNotification("warn", 1);
        assertEquals(android.R.drawable.stat_notify_error, warning.getSmallIcon().getResId());
        assertEquals("Free some space on the phone soon", warning.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("primary", warning.getChannelId());
        assertNull("unparsable data posts nothing in the front", shadowOf(notifications).getNotification("chat", 2));
        // allowForeground posts while the activity is in front. This 28-character text gets no
        // big-text style and keeps the app's own icon.
        page.call("ucaPlugin", "makeNotification", "chat", 3, "Ann", "exactly twenty-eight chars!!", "{\"allowForeground\":true}");
        Notification shortText = shadowOf(notifications).getNotification("chat", 3);
        assertNull(shortText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.notification_icon, shortText.getSmallIcon().getResId());
    }

    @Test
    public void connectivityIsReportedByCategoryOnlyOnChange() {
        Page page = Page.start();
        // The receiver is built directly and called by hand, so no broadcast registration is
        // involved.
        ConnectionReceiver receiver = new ConnectionReceiver();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        page.sent();
        // MMS and mobile both count as category 1, Ethernet and VPN as category 2. A repeated
        // category sends nothing, which gives "1;;2;;". The regex leaves the empty string empty
        // when nothing was sent.
        int[] types = {ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET,
                ConnectivityManager.TYPE_VPN};
        StringBuilder reported = new StringBuilder();
        for (int type : types) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            reported.append(page.sent().replaceAll("(?s).*networkStateChanged\\((\\d)\\).*", "$1")).append(';');
        }
        assertEquals("1;;2;;", reported.toString());
    }

    @Test
    public void pushKeyRules() throws Exception {
        Page.start();
        shadowOf(app).clearStartedServices();
        Map<String, String> push = new HashMap<>();
        // An fmc push posts no notification and starts no re-register service.
        push.put("type", "fmc");
        push.put("loc-key", "new_chat_message");
        MiPushReceiver.handlePush2(app, push);
        assertEquals("fmc pushes show nothing and start nothing", 0, shadowOf(notifications).size());
        // Drains every started service and checks that none re-registers.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertTrue(started.getAction(), !started.getAction().endsWith("REREGISTER"));
        }
        push.put("type", "chat");
        // The argument under the upper-case key LOC-ARGS still becomes the title, and Message
        // becomes the text.
        push.put("LOC-ARGS", "Ann");
        push.put("Message", "see you");
        MiPushReceiver.handlePush2(app, push);
        Thread.sleep(5); // the notification id is the time in milliseconds
        push.put("loc-key", "unknown_key");
        // An unknown loc-key gives an empty title, and the unparsable payload is skipped while the
        // notification is still posted. Posting order is not fixed, so both orders are accepted.
        push.put("payload", "not json");
        MiPushReceiver.handlePush2(app, push);
        StringBuilder shown = new StringBuilder();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            shown.append(n.extras.getString(Notification.EXTRA_TITLE)).append('/').append(n.extras.getString(Notification.EXTRA_TEXT)).append(';');
        }
        assertTrue("an unknown key gives an empty title; a bad payload is skipped: " + shown,
                shown.toString().equals("Ann/see you;/;") || shown.toString().equals("/;Ann/see you;"));
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void aMentionIsTitledFromItsConversation() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /users returns the author, and any other path returns a conversation named Team.
            byte[] answer = (exchange.getRequestURI().getPath().endsWith("/users")
                    ? "{\"_embedded\":{\"items\":[{\"userId\":\"a-1\",\"name\":\"Ann\"}]}}"
                    : "{\"_embedded\":{},\"hidden\":\"false\",\"stream\":\"false\",\"name\":\"Team\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        FileLogger.initialize(app); // as PushMessagingService does
        try {
            // Sets an empty running-process list on the ActivityManager shadow, so no app process
            // is reported.
            shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(new java.util.ArrayList<>());
            app.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE).edit()
                    .putString("CloudLinkToken", "{\"refresh_token\":\"r\",\"access_token\":\"a\"}").putString("CloudLinkCloud", "dev")
                    .putString("CloudLinkServer", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            // A mention wraps the message under mentionedIn. The title is the author's name and
            // the text is the body.
            new CloudLinkChatNotifier(app).onPushReceived(new org.json.JSONObject(
                    "{\"content\":{\"mentionedIn\":{\"createdBy\":\"a-1\",\"conversationId\":\"c-1\",\"contentType\":\"text/plain\","
                            + "\"body\":\"see you\"}}}"));
            for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) {
                Page.advance(10);
                Thread.sleep(10);
            }
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Ann / see you", shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAddedToConversationPushIsShown() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = "{\"_embedded\":{},\"hidden\":\"false\",\"stream\":\"false\",\"name\":\"Team\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(new java.util.ArrayList<>());
            app.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE).edit()
                    .putString("CloudLinkToken", "{\"refresh_token\":\"r\",\"access_token\":\"a\"}").putString("CloudLinkCloud", "dev")
                    .putString("CloudLinkServer", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            // A POST to a conversation's participants gets a fixed title and text, whatever the
            // conversation is named.
            new CloudLinkChatNotifier(app).onPushReceived(new org.json.JSONObject("{\"subject\":\"/conversations/c-1/participants\","
                    + "\"method\":\"POST\",\"content\":{\"createdBy\":\"a-1\",\"conversationId\":\"c-1\"}}"));
            for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) {
                Page.advance(10);
                Thread.sleep(10);
            }
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("New message / You were added to a conversation",
                    shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop(0);
        }
    }
}
