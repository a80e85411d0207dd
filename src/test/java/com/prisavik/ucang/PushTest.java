/*
 * Checks how push messages and tokens reach the page. A message handed to PushMessagingService is
 * sent to the page and posted as a notification, and tapping that notification sends the message
 * again. A new token is reported together with the device UUID, and registration from the page
 * either reuses the stored token or reports a failure. The token is kept in a static field of
 * wrapper, which the @After step clears.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Push: FCM messages and tokens, and registration from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {

    @After
    public void forgetTheToken() {
        wrapper.pushToken = ""; // the app's token outlives each page
    }

    @Test
    public void aPushReachesThePageAndANotificationThatReopensIt() throws Exception {
        Page page = Page.start();
        page.sent();
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        // Builds an FCM delivery intent by hand; loc-args and message are the fields checked both
        // in the script and in the notification.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m1")
                .putExtra("from", "123").putExtra("loc-key", "new_chat_message").putExtra("loc-args", "Ann")
                .putExtra("message", "see you"));
        String sent = page.sent();
        assertTrue(sent, sent.startsWith("if (window.tmts) tmts.app._push({"));
        // Cuts the object literal out of the script, from the first { to the last }.
        JSONObject pushed = new JSONObject(sent.substring(sent.indexOf('{'), sent.lastIndexOf('}') + 1));
        assertEquals("Ann", pushed.getString("loc-args"));
        assertEquals("see you", pushed.getString("message"));

        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("high_importance", notification.getChannelId());
        // The notification's tap intent, delivered to the running activity as a new intent, must
        // send the same push again.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        page.activity.onNewIntent(tap);
        // pushed is serialised again here, so this holds only if the resent object has the same
        // keys in the same order.
        assertEquals("if (window.tmts) tmts.app._push(" + pushed + ");\n", page.sent());
    }

    @Test
    public void newTokenAndRegistration() {
        Page page = Page.start();
        page.sent();
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("tok1");
        // A new token is sent at once, together with the device's UUID.
        assertEquals("if (window.tmts) tmts.app._pushRegistered(\"tok1\",\"" + DeviceInfo.getUuid(page.activity) + "\");\n",
                page.sent());
        page.call("TouMetis", "registerPush");
        // registerPush repeats the token stored by onNewToken.
        assertTrue(page.sent().contains("tmts.app._pushRegistered(\"tok1\","));
        page.call("TouMetis", "setPushFeature", false);
        // setPushFeature turns Firebase Messaging's auto-init off and on.
        assertFalse(com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled());
        page.call("TouMetis", "setPushFeature", true);
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void aTokenRefreshedWithNoPageReachesTheNextPage() {
        // The first page is torn down before the token arrives, so no page receives it then; the
        // next page must still get it through registerPush.
        Page.start().controller.pause().stop().destroy();
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("tok2");
        Page page = Page.start();
        page.call("TouMetis", "registerPush");
        assertTrue(page.sent().contains("tmts.app._pushRegistered(\"tok2\","));
    }

    @Test
    public void registrationWithoutAPushServerFails() {
        Page page = Page.start();
        page.call("TouMetis", "registerPush");
        // With no token stored, registerPush has to ask Firebase for one, which fails in this
        // environment; the failure arrives later, so it is awaited.
        assertTrue(page.await("_pushRegFailed").contains("if (window.tmts) tmts.app._pushRegFailed(\"getInstanceId failed\");"));
    }
}
