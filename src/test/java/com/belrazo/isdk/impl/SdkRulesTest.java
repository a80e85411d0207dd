/*
 * Checks the SDK's stated rules one by one: the failure values of MxBinderSdkCoreWrapper when it
 * has no native instance and no hooks, how a repeated id replaces a response listener but not a
 * subscriber, that a finished request ignores later replies, user-state detail codes, certificate
 * settings, a refused init, per-id notification switches, and the main-thread check. Wrapper tests
 * build a bare MxBinderSdkCoreWrapper and call its up-calls by hand. The others use the sdk and
 * server from SdkTestBase, and record listener calls in events.
 */
package com.belrazo.isdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.MxBinderSdkCore;
import com.belrazo.isdk.core.MxBinderSdkCore.CoreRetCode;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the isdk's comments state: return codes, listener replacement, pending and done. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest extends SdkTestBase {

    @Test
    public void withoutANativeInstanceEveryCallGivesItsFailureValue() {
        // A wrapper that was never initialised, so it has no native instance to call.
        MxBinderSdkCoreWrapper core = new MxBinderSdkCoreWrapper();

        MxBinderSdkCore.CoreRequestResult result = core.sendRequest("{}", "r1", false);
        assertEquals(CoreRetCode.RET_INVALID, result.getCode());
        assertEquals("", result.getResponse());
        // Code 10001 maps to RET_PENDING; an unlisted code such as 42 maps to RET_INVALID.
        assertEquals(CoreRetCode.RET_PENDING, new MxBinderSdkCore.CoreRequestResult(10001, "{}").getCode());
        assertEquals(CoreRetCode.RET_INVALID, new MxBinderSdkCore.CoreRequestResult(42, "{}").getCode());
        // Failure values: -1 for int and long, null for string and string array, false for boolean
        // and for setReachabilityNetworkStatus.
        assertEquals(-1, core.getPropertyIntValue("B1", null, "type"));
        assertEquals(-1, core.getPropertyLongValue("B1", null, "sequence"));
        assertNull(core.getPropertyStringValue("B1", null, "name"));
        assertNull(core.getPropertyStringArrayValue("B1", null, "members"));
        assertFalse(core.getPropertyBoolValue(null, "B1", "is_deleted"));
        assertEquals(-1, core.reconnectWithProxy(false, false, false, false, false, 0, "", 0, false, "", ""));
        assertFalse(core.setReachabilityNetworkStatus(1));
        // and the up-calls without hooks
        assertEquals("", core.GetDBPassFromKeyChain("U1"));
        assertFalse(core.SetDBPassToKeyChain("U1", "x"));
        assertEquals("", core.GetFileDescriptor("content://media/1"));
        assertNull(core.onGetRecurrenceEvents("UTC", 0, "FREQ=DAILY", 0, 1));
    }

    @Test
    public void aRepeatedRequestIdReplacesTheCoreListenerButNotTheSubscriber() {
        MxBinderSdkCoreWrapper core = new MxBinderSdkCoreWrapper();
        core.registerOnResponseListener("r1", (json, id) -> events.add("first " + json));
        // The second registration under "r1" replaces the first, so replies a and b both go to
        // "second". After unregistering, reply c reaches no one.
        core.registerOnResponseListener("r1", (json, id) -> events.add("second " + json));
        core.onResponse("a", "r1");
        core.onResponse("b", "r1");
        core.unregisterOnResponseListener("r1");
        core.onResponse("c", "r1");

        sdk.registerSubscribeListener("s1", subscriber("first"));
        // For subscribers the first registration under "s1" stays, so the reply goes to "first".
        // The JSON code PENDING becomes the response's code type.
        sdk.registerSubscribeListener("s1", subscriber("second"));
        sdk.onResponse("{\"code\":\"PENDING\"}", "s1");

        assertEquals(Arrays.asList("second a", "second b", "first PENDING"), events);
    }

    private MxBinderSdk.OnSubscribeListener subscriber(final String name) {
        return new MxBinderSdk.OnSubscribeListener() {
            public void onExecute(JsonResponse r, String id) {
            }

            public void onResponse(JsonResponse r, String id) {
                events.add(name + " " + r.getCodeType());
            }
        };
    }

    @Test
    public void aDoneRequestHearsNoLaterReply() throws Exception {
        JsonRequest login = request("LOGIN", null);
        login.addDataItem("email", "ann@example.org");
        login.addDataItem("password", "pw-ann");
        final List<String> replies = new ArrayList<>();
        sdk.sendRequest(login, (r, id) -> replies.add(r.getCodeType().toString()));
        idle();

        // Reads the private core field by reflection so the test can push a second SUCCESS for a
        // request that has already finished.
        Field field = MxBinderSdkImpl.class.getDeclaredField("mISDKCore");
        field.setAccessible(true);
        ((MxBinderSdkCoreWrapper) field.get(sdk)).onResponse("{\"code\":\"SUCCESS\"}", login.getRequestId());

        // Only the first SUCCESS is heard; the listener was dropped once the request was done.
        assertEquals(Arrays.asList("SUCCESS"), replies);
    }

    @Test
    public void theDetailCodeOfTheUserStateReachesTheListener() {
        // With a minimum client version set on the server, login still ends ONLINE, but with
        // detail code 10.
        server.minClientVersion = "7.0";
        sdk.addUserStateListener((state, code) -> events.add(state + " " + code));

        login(sdk, "ann@example.org", "pw-ann");

        assertEquals(Arrays.asList("NONE 0", "get " + ann, "set " + ann, "ONLINE 10"), events);
    }

    @Test
    public void anUntrustedCertificateIsRefusedUnlessIgnorBadCertIsSet() throws Exception {
        server.certificateTrusted = false;
        BinderSdkConfig strict = config(tmp.newFolder());
        strict.certConfig = new BinderSdkCertConfig();
        BinderSdkConfig lenient = config(tmp.newFolder());
        lenient.certConfig = new BinderSdkCertConfig();
        lenient.certConfig.ignorBadCert = true;

        // Against an untrusted certificate, both no certConfig and a default certConfig stay
        // DISCONNECTED; only ignorBadCert = true connects.
        assertEquals(MxBinderSdk.ConnectionState.DISCONNECTED, start(config(tmp.newFolder())).getConnectionState());
        assertEquals(MxBinderSdk.ConnectionState.DISCONNECTED, start(strict).getConnectionState());
        assertEquals(MxBinderSdk.ConnectionState.CONNECTED, start(lenient).getConnectionState());
    }

    @Test
    public void aCoreThatRefusedInitAnswersEveryRequestWithAnError() {
        BinderSdkConfig config = config(tmp.getRoot());
        // A null cache path makes init fail.
        config.cachePath = null;
        MxBinderSdkImpl s = start(config);

        List<JsonResponse> replies = send(s, request("SAVE_CACHE", null));

        // The refused core answers with an ERROR reply, never connects, and gives an empty temp
        // folder.
        assertEquals(JsonResponse.ResponseCodeType.ERROR, replies.get(0).getCodeType());
        assertEquals(MxBinderSdk.ConnectionState.NONE, s.getConnectionState());
        assertEquals("", s.getResourceTempFolder());
    }

    @Test
    public void sendNotificationIsOnUntilSetOffPerAction() {
        // Switching notifications off for B1 leaves B2 on.
        sdk.setSendNotificationOff("B1", true);

        assertTrue(sdk.isSendNotificationOff("B1"));
        assertFalse(sdk.isSendNotificationOff("B2"));
    }

    @Test
    public void callsOffTheMainThreadThrowOnlyWhenForced() throws Exception {
        final List<Throwable> thrown = new ArrayList<>();
        for (final boolean forced : new boolean[]{false, true}) {
            // forceRunOnMainThread is static, so it is reset after the loop; otherwise it would
            // carry over into other tests.
            MxBinderSdkImpl.forceRunOnMainThread = forced;
            Thread thread = new Thread(() -> {
                try {
                    sdk.sendRequest(request("SAVE_CACHE", null), null);
                } catch (RuntimeException e) {
                    thrown.add(e);
                }
            });
            thread.start();
            thread.join();
        }
        MxBinderSdkImpl.forceRunOnMainThread = false;

        // Only the forced run threw; the call from a plain thread without the flag passed.
        assertEquals(1, thrown.size());
    }
}
