/*
 * Drives MxBinderSdkImpl through its public calls and checks the text lines that listeners and the
 * key-chain hook append to the shared events list. Each test uses the sdk, server and helpers from
 * SdkTestBase, then runs the main looper with idle so that queued callbacks land before the
 * assertions. Login writes "get" and "set" key-chain lines into events, so expected lists include
 * them; some tests clear or trim events so only the behaviour under test remains. A second SDK
 * instance with its own cache folder plays Bob where two users must talk.
 */
package com.belrazo.isdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** One test per job of the SDK and per up-call of the core. */
@RunWith(RobolectricTestRunner.class)
public class MxBinderSdkImplTest extends SdkTestBase {

    /**
     * Both listeners write to events, connection changes as "state reason type" and user changes
     * as "state code", so the order of lines in events is the order in which the SDK raised them.
     */
    private void listenStates(MxBinderSdk s) {
        s.addConnectionStateListener((state, reason, type) -> events.add(state + " " + reason + " " + type));
        s.addUserStateListener((state, code) -> events.add(state + " " + code));
    }

    @Test
    public void initConnectsAndLoginBringsTheUserOnline() {
        listenStates(sdk);
        login(sdk, "ann@example.org", "pw-ann");

        // The connection came up during init in setUp, before listenStates ran, yet it is the
        // first line. The test therefore expects a newly added listener to receive the current
        // state at once, and likewise the user's NONE 0. The key-chain get and set for Ann's
        // database password come next, then ONLINE 0.
        assertEquals(Arrays.asList("CONNECTED NONE NONE", "NONE 0", "get " + ann, "set " + ann, "ONLINE 0"), events);
        assertEquals(ann, sdk.getUserId());
        assertTrue(sdk.isLoggedIn());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
    }

    @Test
    public void proxySettingsOfInitAndReconnectDecideTheConnection() throws Exception {
        // Going by the expected events, the server accepts proxy.test:3128 over http with user pat
        // and password secret, and rejects the socks5 attempt.
        server.addProxy("proxy.test", 3128, "http", "pat", "secret", false);
        BinderSdkConfig config = config(tmp.newFolder());
        config.hasProxy = true;
        config.proxyConfig = proxy("wrong");
        // init uses the wrong password, so the SDK is already DISCONNECTED with PROXY_PASSWD when
        // the listeners are attached and that state is reported to them.
        MxBinderSdkImpl viaProxy = start(config);
        listenStates(viaProxy);

        // Each reconnect is followed by idle, so each outcome is in events before the next attempt
        // starts.
        viaProxy.reconnectWithProxy(proxy("secret"));
        idle();
        BinderSdkProxyConfig socks = proxy("secret");
        socks.httpEnabled = false;
        socks.socket5Enabled = true;
        viaProxy.reconnectWithProxy(socks);
        idle();
        // A null proxy config reconnects without a proxy and gives CONNECTED again.
        viaProxy.reconnectWithProxy(null);
        idle();

        // Expected order: the state left by init, the user's NONE 0, success with the right
        // password, failure for socks5 only, then the direct connection.
        assertEquals(Arrays.asList("DISCONNECTED PROXY_PASSWD ERROR_TYPE_PROXY", "NONE 0",
                "CONNECTED NONE NONE", "DISCONNECTED PROXY_FAILED ERROR_TYPE_PROXY", "CONNECTED NONE NONE"), events);
    }

    /**
     * Builds an authenticated http proxy config for user pat with the given password;
     * socket5Enabled is left at its default.
     */
    private static BinderSdkProxyConfig proxy(String password) {
        BinderSdkProxyConfig proxy = new BinderSdkProxyConfig();
        proxy.proxy = "proxy.test";
        proxy.port = 3128;
        proxy.httpEnabled = true;
        proxy.authentication = true;
        proxy.name = "pat";
        proxy.pass = password;
        return proxy;
    }

    @Test
    public void cleanupEndsTheSessionAndResetsTheStates() {
        String org = server.addOrg("Acme");
        login(sdk, "ann@example.org", "pw-ann");
        sdk.setOnUserOrgStateListener((id, name) -> events.add("org " + name));
        listenStates(sdk);
        // Drops the states replayed by listenStates, so any event raised after cleanup would show
        // up.
        events.clear();

        sdk.cleanup();
        // Ann joins an org after cleanup; an empty events list proves the org listener is no
        // longer called.
        server.joinOrg(ann, org);
        idle();

        assertTrue(events.isEmpty());
        assertEquals(MxBinderSdk.ConnectionState.NONE, sdk.getConnectionState());
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());
        // After cleanup, sendRequest returns null instead of a response.
        assertNull(sdk.sendRequest(request("SAVE_CACHE", null), null));
    }

    @Test
    public void orgOfTheUserReachesTheOrgListener() {
        String acme = server.addOrg("Acme");
        // Ann joins Acme before login, so Acme must arrive as part of the login, while Bolt
        // arrives as a later change.
        server.joinOrg(ann, acme);
        sdk.setOnUserOrgStateListener((id, name) -> events.add(id + " " + name));

        login(sdk, "ann@example.org", "pw-ann");
        // Removes the two key-chain lines of the login so events holds only org lines.
        events.remove("get " + ann);
        events.remove("set " + ann);
        String bolt = server.addOrg("Bolt");
        server.joinOrg(ann, bolt);
        idle();

        assertEquals(Arrays.asList(acme + " Acme", bolt + " Bolt"), events);
    }

    @Test
    public void uploadsOverAStorageLimitReachTheStorageListener() throws Exception {
        String binder = server.addBinder("Team", ann);
        // A 10-byte storage cap; the file text "twenty bytes of text" is 20 bytes, so the first
        // upload goes over it.
        server.store.get(ann).set("cloud_storage_max", 10);
        sdk.setOnStorageUsageListener(new MxBinderSdk.OnStorageUsageListener() {
            public void onResourceUploadExceedSizeLimitation(int code, String message) {
                events.add(code + " " + message);
            }

            public void onResourceUploadExceedMonthlyLimitation(Bundle b) {
                events.add(b.getInt("detail_code") + " " + b.getLong("monthly_upload_current") + "/"
                        + b.getLong("monthly_upload_max"));
            }
        });
        login(sdk, "ann@example.org", "pw-ann");
        events.clear();

        List<JsonResponse> full = send(sdk, upload(binder, file("big.txt", "twenty bytes of text").getPath()));
        // Second case: 10 bytes already uploaded this month plus 20 more passes the monthly cap of
        // 25, so the monthly callback gets detail code 180 and "10/25".
        server.store.get(ann).set("cloud_storage_max", 0).set("monthly_upload_max", 25).set("monthly_upload_current", 10);
        send(sdk, upload(binder, file("big.txt", "twenty bytes of text").getPath()));

        // The upload reply carries the same code 170 that the storage listener receives.
        assertEquals(170, full.get(0).getErrorCode());
        assertEquals(Arrays.asList("170 cloud storage of 10 bytes is full", "180 10/25"), events);
    }

    @Test
    public void commentsOfOthersArriveAsNotifications() throws Exception {
        String binder = server.addBinder("Team", ann, bob);
        login(sdk, "ann@example.org", "pw-ann");
        sdk.setOnNotificationListener(b -> events.add(b.getString("binder_id") + " " + b.getString("actor_name")
                + ": " + b.getString("text")));
        // Bob signs in on his own SDK instance with its own cache folder; it has no notification
        // listener, so every line in events comes from Ann's instance.
        MxBinderSdkImpl bobs = start(config(tmp.newFolder()));
        login(bobs, "bob@example.org", "pw-bob");
        events.clear();

        // Only Bob's comment reaches Ann as a notification; her own comment "fine" must not.
        comment(bobs, binder, "lunch at one?");
        comment(sdk, binder, "fine");
        idle();

        assertEquals(Arrays.asList(binder + " Bob Ray: lunch at one?"), events);
    }

    @Test
    public void sendRequestAnswersAtOnceOrLaterWithProgressWhenAsked() throws Exception {
        String binder = server.addBinder("Team", ann);
        JsonRequest login = request("LOGIN", null);
        login.addDataItem("email", "ann@example.org");
        login.addDataItem("password", "pw-ann");
        final List<String> replies = new java.util.ArrayList<>();
        // LOGIN is answered later: the returned response is pending, and the listener hears
        // nothing until the main looper runs.
        JsonResponse first = sdk.sendRequest(login, (r, id) -> replies.add(r.getCodeType() + " " + r.getDatas()));
        assertTrue(first.isRequestPending());
        assertTrue(replies.isEmpty());
        idle();
        assertEquals(Arrays.asList("SUCCESS {\"user_id\":\"" + ann + "\"}"), replies);

        // GET_UPLOAD_FEED_ID answers at once: the returned response is already a success, and the
        // listener was called before sendBytesRequest returned, without idle.
        JsonResponse done = sdk.sendBytesRequest(request("GET_UPLOAD_FEED_ID", binder),
                (r, id) -> replies.add(r.getCodeType().toString()));
        assertTrue(done.isRequestSuccess());
        assertEquals("SUCCESS", replies.get(1));

        JsonRequest quiet = upload(binder, file("a.txt", "abcd").getPath());
        JsonRequest loud = upload(binder, file("b.txt", "abcd").getPath());
        // Without setReportProgress the upload gives one reply. With it, the listener gets three
        // replies: the second carries progress 0.5 for the 4-byte file, and the third carries the
        // file_id list.
        loud.setReportProgress(true);
        List<JsonResponse> quietReplies = send(sdk, quiet);
        List<JsonResponse> loudReplies = send(sdk, loud);
        assertEquals(1, quietReplies.size());
        assertEquals(3, loudReplies.size());
        assertEquals(0.5, loudReplies.get(1).getDatas().doubleValueWithKey("progress"), 0);
        String fileId = loudReplies.get(2).getDatas().datasWithKey("file_id").get(0).stringValueWithKey("item_id");
        // The empty name given by upload is replaced by the file name from the path.
        assertEquals("b.txt", sdk.getPropertyStringValue(binder, fileId, "name"));
    }

    @Test
    public void longRequestGivesTheSnapshotThenThePushes() {
        String binder = server.addBinder("Team", ann);
        login(sdk, "ann@example.org", "pw-ann");
        // The first comment exists before the subscription, so it must be in the snapshot.
        String before = comment(sdk, binder, "one").getDatas().stringValueWithKey("feed_id");
        JsonRequest feeds = request("RETRIEVE_BOARD_FEEDS_V1", binder);
        // The listener is registered under the request id before sendLongRequest, so the snapshot
        // reaches onExecute and later pushes reach onResponse.
        sdk.registerSubscribeListener(feeds.getRequestId(), new MxBinderSdk.OnSubscribeListener() {
            public void onExecute(JsonResponse r, String id) {
                events.add("snapshot " + Arrays.toString(r.stringArrayValueWithKey("data")));
            }

            public void onResponse(JsonResponse r, String id) {
                events.add(r.getDatas().datasWithKey("feeds").get(0).stringValueWithKey("operation"));
            }
        });

        sdk.sendLongRequest(feeds);
        String after = comment(sdk, binder, "two").getDatas().stringValueWithKey("feed_id");
        idle();
        JsonRequest delete = request("BOARD_DELETE_RESOURCE", binder);
        delete.addDataItem("feed_id", after);
        sdk.sendRequest(delete, null);
        idle();
        // After unregistering, the push for comment "three" must not reach the listener.
        sdk.unregisterSubscribeListener(feeds.getRequestId());
        comment(sdk, binder, "three");
        idle();

        // subList(2, 5) skips the key-chain get and set from login. A total size of 5 proves
        // nothing arrived after the unregister.
        assertEquals(Arrays.asList("snapshot [" + before + "]", "ADD", "DELETE"), events.subList(2, 5));
        assertEquals(5, events.size());
    }

    @Test
    public void propertiesAreReadFromTheCoreObjects() {
        String binder = server.addBinder("Team", ann, bob);
        login(sdk, "ann@example.org", "pw-ann");
        JsonResponse created = comment(sdk, binder, "hello");
        String feed = created.getDatas().stringValueWithKey("feed_id");
        String comment = created.getDatas().stringValueWithKey("comment_id");

        // An empty item id reads a property of the user object itself.
        assertEquals("Lee", sdk.getPropertyStringValue(ann, "", "last_name"));
        assertEquals(Arrays.asList(ann, bob), sdk.getPropertyStringArrayValue(binder, null, "members"));
        assertEquals(102, sdk.getPropertyIntValue(binder, feed, "type"));
        assertTrue(sdk.getPropertyLongValue(binder, comment, "created_time") > 0);
        assertFalse(sdk.getPropertyBoolValue(binder, comment, "has_media"));
        // An unknown item id gives an empty string here, while the bare core wrapper in
        // SdkRulesTest gives null.
        assertEquals("", sdk.getPropertyStringValue(binder, "unknown", "name"));
    }

    @Test
    public void lifecycleSignalsReachTheCoreAndTheSavedCacheSignsBackIn() throws Exception {
        File cache = tmp.newFolder();
        MxBinderSdkImpl first = start(config(cache));
        login(first, "ann@example.org", "pw-ann");
        // Going to the background makes Ann "away"; entering the foreground makes her "online"
        // again and counts 1.
        first.setAppBackground();
        String away = first.getPropertyStringValue(ann, "", "presence");
        first.statisticUserEnterForground();
        assertEquals("away online 1", away + " " + first.getPropertyStringValue(ann, "", "presence")
                + " " + first.getPropertyLongValue(ann, "", "foreground_count"));

        // The cache is saved before cleanup, so the file exists once the first instance is gone.
        first.saveCacheToDisk();
        first.cleanup();
        assertTrue(new File(cache, "mxcore_cache.json").isFile());
        // A second instance on the same cache path must be ONLINE as Ann without a login.
        MxBinderSdkImpl second = start(config(cache));

        assertEquals(MxBinderSdk.UserState.ONLINE, second.getUserState());
        assertEquals(ann, second.getUserId());
    }

    @Test
    public void crashReportIsUploadedToTheServer() throws Exception {
        // The report is checked without idle, so it must reach the server before uploadCrashReport
        // returns.
        sdk.uploadCrashReport(file("app.crash.1.exception", "java.lang.IllegalStateException").getPath());

        JSONObject report = server.crashReports().get(0);
        assertEquals("app.crash.1.exception", report.getString("name"));
        assertEquals("java.lang.IllegalStateException", report.getString("text"));
    }

    @Test
    public void deviceTokenIsKeptForTheUser() {
        login(sdk, "ann@example.org", "pw-ann");

        sdk.updateDeviceToken("token-1");

        assertEquals(Arrays.asList("token-1"), sdk.getPropertyStringArrayValue(ann, "", "device_tokens"));
    }

    @Test
    public void tempFolderIsPerUserUnderTheCachePath() throws Exception {
        File cache = tmp.newFolder();
        MxBinderSdkImpl s = start(config(cache));
        // Before login the temp folder lies under "anonymous"; after login it lies under Ann's
        // user id.
        String anonymous = s.getResourceTempFolder();
        login(s, "ann@example.org", "pw-ann");

        assertEquals(cache.getPath() + "/anonymous/tmp/", anonymous);
        assertEquals(cache.getPath() + "/" + ann + "/tmp/", s.getResourceTempFolder());
        // The folder is created on disk, not only named.
        assertTrue(new File(s.getResourceTempFolder()).isDirectory());
    }

    @Test
    public void connectivityBroadcastsReachTheCore() {
        login(sdk, "ann@example.org", "pw-ann");
        listenStates(sdk);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so the second broadcast can restore it.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        events.clear();

        // With no active network, the broadcast must give DISCONNECTED with OTHER and
        // ERROR_TYPE_NETWORK, and the user goes OFFLINE.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(cm).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals(Arrays.asList("DISCONNECTED OTHER ERROR_TYPE_NETWORK", "OFFLINE 0",
                "CONNECTED NONE NONE", "ONLINE 0"), events);
    }

    @Test
    public void keyChainKeepsTheDatabasePasswordOfEachUser() {
        login(sdk, "ann@example.org", "pw-ann");
        // The password the SDK stored for Ann at the first login.
        String password = keychain.get(ann);
        sdk.sendRequest(request("LOGOUT", null), null);
        idle();
        login(sdk, "ann@example.org", "pw-ann");

        assertEquals(Arrays.asList("get " + ann, "set " + ann, "remove " + ann, "get " + ann, "set " + ann), events);
        assertFalse(password.equals(keychain.get(ann)));
    }

    @Test
    public void fileDescriptorParserResolvesUploadsByResource() throws Exception {
        String binder = server.addBinder("Team", ann);
        final File photo = file("photo.jpg", "jpeg bytes");
        sdk.setFileDescriptorParserImpl(id -> id.equals("content://media/7") ? photo.getPath() : null);
        login(sdk, "ann@example.org", "pw-ann");
        JsonRequest byUri = upload(binder, "content://media/7");
        // use_file_descriptor makes the upload resolve its path through the parser instead of
        // reading it as a file path.
        byUri.addOptionItem("use_file_descriptor", Boolean.TRUE);

        JsonResponse done = send(sdk, byUri).get(0);

        String file = done.getDatas().datasWithKey("file_id").get(0).stringValueWithKey("item_id");
        // "jpeg bytes" is 10 bytes; the content type is expected to follow the .jpg name.
        assertEquals(10, sdk.getPropertyLongValue(binder, file, "content_length"));
        assertEquals("image/jpeg", sdk.getPropertyStringValue(binder, file, "content_type"));
    }

    @Test
    public void icalParserExpandsRecurringMeets() {
        // One day in milliseconds.
        long day = 86_400_000L;
        server.addMeet(ann, "stand-up", 10 * day, "FREQ=DAILY", "Europe/Oslo");
        server.addMeet(ann, "review", 12 * day + 5, "", "Europe/Oslo");
        // The parser returns (end - start) / day starts, one per day from start. For example,
        // start 10 days and end 13 days give days 10, 11 and 12. It also records each zone and
        // rule it was asked about.
        sdk.setIcalParserImpl((tz, rrule, start, begin, end) -> {
            events.add(tz + " " + rrule);
            long[] days = new long[(int) ((end - start) / day)];
            for (int i = 0; i < days.length; i++) {
                days[i] = start + i * day;
            }
            return days;
        });
        login(sdk, "ann@example.org", "pw-ann");
        JsonRequest meets = request("RETRIEVE_LIST", ann);
        meets.addDataItem("property", "meets");
        meets.addDataItem("period_begin", 11 * day);
        meets.addDataItem("period_end", 13 * day);

        JsonResponse list = sdk.sendRequest(meets, null);

        long[] starts = new long[3];
        for (int i = 0; i < 3; i++) {
            starts[i] = list.getDatas().datasWithKey("meets").get(i).longValueWithKey("start_time");
        }
        // Only starts inside the period from day 11 to day 13 are listed, in time order: the daily
        // meet on days 11 and 12, then the one-off review 5 ms after day 12.
        assertArrayEquals(new long[]{11 * day, 12 * day, 12 * day + 5}, starts);
        assertTrue(events.contains("Europe/Oslo FREQ=DAILY"));
    }
}
