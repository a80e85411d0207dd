/*
 * Drives NativeCallManager with the engine's call events and checks two directions. Each SIP call
 * must appear as a self-managed Telecom Connection, and actions taken on that Connection must come
 * back to the engine as commands. The engine's side is read through the LogHandler trace handler:
 * every traced message is kept in engine, and calls() keeps only the answer, hold, retrieve and
 * terminate lines. Shadowed TelecomManager and TelephonyManager let each test grant or deny call
 * requests and set the GSM call state and service state. setUp gives the executor its context and
 * starts the engine before the manager singleton is created, and tearDown clears the handler and
 * releases both again.
 */
package com.prisavik.portablesoftphonepackage.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Call events of the engine mirrored into Telecom, and Telecom's actions handed to the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.PermittingTelecom.class)
public class CallsTest {
    /** Telecom that lets this app's self-managed calls in, as a phone without other calls does. */
    @Implements(TelecomManager.class)
    public static class PermittingTelecom extends ShadowTelecomManager {
        /**
         * Permitting every incoming call here means a refusal in these tests can only come from
         * the call request mode set on the shadow.
         */
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
            return true;
        }
    }

    /**
     * Every message the engine traced, in arrival order; calls() filters it down to call commands.
     */
    private final List<String> engine = new ArrayList<>();
    private Application app;
    private ShadowTelecomManager telecom;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, and the last two tests deny one of them to reach
        // the paths taken without it.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS, Manifest.permission.READ_PHONE_STATE);
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // ALLOW_ALL makes the shadow accept each call request at once, so a Connection exists as
        // soon as an event arrives; tests switch to DENY_ALL to see refusals.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        telecom.setIsOutgoingCallPermitted(true);
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        ContextExecutor.getMainExecutor().setContext(app);
        NativeInitializer.initialize("state", "product", "1");
        // Each message is turned into a String so calls() can match it with a regular expression.
        LogHandler.setTraceOutputHandler((level, tag, msg) -> engine.add(new String(msg)));
        // Creating the singleton registers the self-managed phone account that the first test
        // counts; release in tearDown removes it, as the release test asserts.
        NativeCallManager.getInstance(app);
    }

    @After
    public void tearDown() {
        LogHandler.setTraceOutputHandler(null);
        NativeCallManager.release(app);
        ContextExecutor.releaseMainExecutor();
    }

    /** The engine's call event, its args in the order sipID, paidName, paidNumber, sipName, sipNumber. */
    private static void event(int id, int uid, int state, int hold, String name, String number) {
        // sipID is built from the uid, and both asserted-identity fields are left empty, so the
        // SIP name and number decide what Telecom shows.
        NativeCallManager.onPSPEvent(id, uid, state, hold, new String[] {"sip-" + uid, "", "", name, number});
    }

    private static Connection connection(int uid) {
        // Gives null once the manager no longer knows the uid, as after a disconnect.
        PSPCall call = NativeCallManager.getCallByUID(uid);
        return call == null ? null : call.getConnection();
    }

    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (String line : engine) {
            // Only the engine commands are kept, so other trace lines cannot upset the exact list
            // comparisons.
            if (line.matches("(answer|hold|retrieve|terminate)Call.*")) calls.add(line);
        }
        return calls;
    }

    @Test
    public void incomingCallRingsAnswersHoldsAndEndsThroughTelecom() {
        // State 1 creates a ringing incoming Connection that carries the name and number from the
        // SIP fields.
        event(3000, 7, 1, 0, "Alice", "sip:2001@pbx");
        Connection c = connection(7);
        assertEquals(Connection.STATE_RINGING, c.getState());
        assertEquals("Alice", c.getCallerDisplayName());
        assertEquals(Uri.parse("sip:2001@pbx"), c.getAddress());
        assertTrue((c.getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED) != 0);

        // Telecom's answer reaches the engine as answerCall(7); ACTIVE is checked only after the
        // engine's event with state 4 follows.
        c.onAnswer();
        // 3014 is the bottom-up id that EngineTest maps to eMessageIdEvCallIncomingAnswered.
        event(3014, 7, 4, 0, "Alice", "sip:2001@pbx");
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        // Only an active call is expected to offer CAPABILITY_HOLD.
        assertTrue((c.getConnectionCapabilities() & Connection.CAPABILITY_HOLD) != 0);
        c.onHold();
        // State -1 is sent with the hold flag set, and the test expects HOLDING from that alone;
        // the same event with hold 0 below brings ACTIVE back.
        event(3006, 7, -1, 1, "Alice", "sip:2001@pbx");
        assertEquals(Connection.STATE_HOLDING, c.getState());
        c.onUnhold();
        event(3006, 7, -1, 0, "Alice", "sip:2001@pbx");
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        // The CTI name replaces the display name on the live Connection without any new engine
        // event.
        NativeCallManager.onUpdateCTIInfo(7, "Alice Smith", null);
        assertEquals("Alice Smith", c.getCallerDisplayName());

        c.onDisconnect();
        event(3005, 7, 5, 0, "Alice", "sip:2001@pbx");
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
        // A hang-up started from Telecom ends with cause LOCAL, while the outgoing test's end from
        // the engine side gives ERROR.
        assertEquals(DisconnectCause.LOCAL, c.getDisconnectCause().getCode());
        // The disconnected call is dropped from the manager.
        assertNull(NativeCallManager.getCallByUID(7));
        // Each Telecom action reached the engine once and in order, and the terminate command
        // carries code 0 here.
        assertEquals(List.of("answerCall(7)", "holdCall(7)", "retrieveCall(7)", "terminateCall(7, 0)"), calls());
        // Only one self-managed phone account exists: the one getInstance registered in setUp.
        assertEquals(1, telecom.getSelfManagedPhoneAccounts().size());
    }

    @Test
    public void outgoingCallDialsAndBecomesActiveWhenAnswered() {
        // State 3 is an outgoing call, placed with Telecom so that the last outgoing request
        // carries the engine's number as its address.
        event(3001, 8, 3, 0, "", "sip:3001@pbx");
        assertEquals(Uri.parse("sip:3001@pbx"), telecom.getLastOutgoingCall().address);
        Connection c = connection(8);
        assertEquals(Connection.STATE_DIALING, c.getState());
        event(3003, 8, 4, 0, "Bob", "sip:3001@pbx");
        // The Connection moves from DIALING to ACTIVE, and the name from the answered event
        // replaces the empty one.
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        assertEquals("Bob", c.getCallerDisplayName());
        // The call is ended by the engine with no Telecom action before it, so the cause is ERROR.
        event(3004, 8, 5, 0, "Bob", "sip:3001@pbx");
        assertEquals(DisconnectCause.ERROR, c.getDisconnectCause().getCode());
    }

    @Test
    public void callAnsweredBeforeTelecomKnewItIsActiveAtOnce() {
        // The first event for uid 9 already has state 4, so the Connection starts ACTIVE without
        // ringing, and a number with no scheme becomes a tel URI.
        event(3014, 9, 4, 0, "Carol", "2002");
        Connection c = connection(9);
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        assertEquals(Uri.fromParts("tel", "2002", null), c.getAddress());
    }

    @Test
    public void rejectsAndTelecomRefusalsEndTheSipCall() throws Exception {
        event(3000, 10, 1, 0, "Dan", "2003");
        connection(10).onReject();                                  // within 200 ms of creation
        event(3000, 11, 1, 0, "Eve", "2004");
        // Waiting past 200 ms changes the code a reject sends: uid 10, rejected at once, ends with
        // 486, and uid 11, rejected later, ends with 0, as the final list shows.
        Thread.sleep(250);
        connection(11).onReject();

        // With Telecom denying every request, the refused incoming call ends with 486 and the
        // refused outgoing one with -486.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
        event(3000, 12, 1, 0, "Fay", "2005");
        event(3001, 13, 3, 0, "", "2006");
        assertEquals(List.of("terminateCall(10, 486)", "terminateCall(11, 0)", "terminateCall(12, 486)",
                             "terminateCall(13, -486)"), calls());
    }

    @Test
    public void callerIdentityPrefersCtiThenAssertedThenSip() {
        // With all five fields filled, the asserted name and number win over the SIP ones.
        NativeCallManager.onPSPEvent(3000, 23, 1, 0, new String[] {"s", "Asserted", "2100", "Sip", "sip:2200@pbx"});
        Connection c = connection(23);
        assertEquals("Asserted", c.getCallerDisplayName());
        assertEquals(Uri.fromParts("tel", "2100", null), c.getAddress());
        // The CTI name replaces the asserted name, but the asserted number stays the address even
        // though CTI sends a number of its own.
        NativeCallManager.onUpdateCTIInfo(23, "Cti", "2300");
        assertEquals("Cti", c.getCallerDisplayName());
        assertEquals(Uri.fromParts("tel", "2100", null), c.getAddress());
        // nothing known: shown as **** with unknown presentation
        event(3000, 24, 1, 0, "", "");
        assertEquals("****", connection(24).getCallerDisplayName());
        assertEquals(TelecomManager.PRESENTATION_UNKNOWN, connection(24).getCallerDisplayNamePresentation());
        assertEquals(Uri.fromParts("tel", "****", null), connection(24).getAddress());
    }

    @Test
    public void connectionServiceFailsRequestsForUnknownCalls() {
        // Robolectric creates the service so its onCreate…Connection methods can be called
        // directly with requests built by hand.
        PSPConnectionService service = Robolectric.setupService(PSPConnectionService.class);
        Bundle extras = new Bundle();
        // No call has uid 99, so both directions fail: incoming with CANCELED and outgoing with
        // BUSY.
        extras.putInt(NativeCallManager.EXTRA_CALL_UNIQUE_ID, 99);
        ConnectionRequest request = new ConnectionRequest(null, Uri.parse("tel:1"), extras);
        assertEquals(DisconnectCause.CANCELED, service.onCreateIncomingConnection(null, request).getDisconnectCause().getCode());
        assertEquals(DisconnectCause.BUSY, service.onCreateOutgoingConnection(null, request).getDisconnectCause().getCode());
        // without the UID in the extras the ringing call of that direction is taken
        event(3000, 15, 1, 0, "Gil", "2007");
        Connection c = service.onCreateIncomingConnection(null, new ConnectionRequest(null, Uri.parse("tel:1"), new Bundle()));
        // The fallback found the ringing incoming call of uid 15.
        assertEquals(Connection.STATE_RINGING, c.getState());
    }

    @Test
    public void routeChosenForAllCallsIsKeptForTheNextCall() throws Exception {
        // A route set with the second argument true applies to every call, so a call created
        // afterwards starts on the speaker.
        NativeCallManager.inst().setAudioRoute(CallAudioState.ROUTE_SPEAKER, true);
        event(3000, 16, 1, 0, "Hal", "2008");
        // PSPCall keeps its route in a private field, so the test reads mCurrentAudioRoute by
        // reflection, and renaming that field breaks this test.
        java.lang.reflect.Field route = PSPCall.class.getDeclaredField("mCurrentAudioRoute");
        route.setAccessible(true);
        assertEquals(CallAudioState.ROUTE_SPEAKER, route.getInt(NativeCallManager.getCallByUID(16)));
    }

    @Test
    public void ringingGsmCallCancelsDialingSipCallAndAnswersPendingOne() {
        event(3001, 17, 3, 0, "", "2009");
        // While only a dialing SIP call exists, outgoing calls are still permitted, returning 1.
        assertEquals(1, NativeCallManager.isOutgoingCallPermitted());
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Idling the main looper lets the manager handle the GSM state change before the checks.
        ShadowLooper.idleMainLooper();
        // The ringing GSM call ends the dialing SIP call with code 0.
        assertEquals(List.of("terminateCall(17, 0)"), calls());
        // The engine confirms the end, so only the GSM call remains.
        event(3005, 17, 5, 0, "", "2009");
        // a GSM call alone: SIP calls are refused, -2 while it rings
        assertEquals(-2, NativeCallManager.isIncomingCallPermitted());
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        // With the GSM call off-hook, outgoing SIP calls are refused with -1.
        assertEquals(-1, NativeCallManager.isOutgoingCallPermitted());
    }

    @Test
    public void earlyHoldOfLongActiveCallFollowsTheConfiguration() throws Exception {
        event(3000, 18, 1, 0, "Ida", "2010");
        event(3014, 18, 4, 0, "Ida", "2010");
        // The SIP call has been active for more than a second before the GSM call rings.
        Thread.sleep(1050);
        // configure returns only the keys it applied, so the unknown key foo is missing from the
        // result.
        Map<String, Object> applied = NativeCallManager.inst().configure(Map.of("earlyHold", false, "foo", 1));
        assertEquals(Map.of("earlyHold", false), applied);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        // With earlyHold off, the ringing GSM call sends nothing to the engine.
        assertEquals(List.of(), calls());
        // Going back to IDLE first makes the next RINGING a new state change for the listener.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        NativeCallManager.inst().configure(Map.of("earlyHold", true));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        // With earlyHold on, the same ring puts the active SIP call on hold.
        assertEquals(List.of("holdCall(18)"), calls());
    }

    @Test
    public void emergencyNumbersAndNativeEmergencyCalling() {
        // Only an exact match counts: extra digits, a leading space and null are all rejected.
        assertTrue(NativeCallManager.isEmergencyNumber("112"));
        assertFalse(NativeCallManager.isEmergencyNumber("1120"));
        assertFalse(NativeCallManager.isEmergencyNumber(" 112"));
        assertFalse(NativeCallManager.isEmergencyNumber(null));

        // In service, with the SIM ready and LTE voice, the device counts as able to place the
        // emergency call itself.
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        telephony.setServiceState(inService);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(NativeCallManager.canMakeNativeEmergencyCalls(app));
        // an emergency call Telecom won't place for this app is reported as such
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
        // The refused emergency call still reached Telecom as a tel URI, and the engine is then
        // told to end it with code 911.
        event(3001, 19, 3, 0, "", "112");
        assertEquals(Uri.fromParts("tel", "112", null), telecom.getLastOutgoingCall().address);
        assertEquals(List.of("terminateCall(19, 911)"), calls());
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);

        // With IWLAN voice, native emergency calls are ruled out.
        telephony.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_IWLAN);
        assertFalse(NativeCallManager.canMakeNativeEmergencyCalls(app));
        // over Wi-Fi calling the number goes out as a SIP URI Telecom won't cancel
        event(3001, 20, 3, 0, "", "112");
        // This time the number is placed as the sip URI checked here instead of a tel URI.
        assertEquals(Uri.fromParts("sip", "0#112", null), telecom.getLastOutgoingCall().address);
    }

    @Test
    public void withoutAServiceStateAnEmergencyCallIsNotLeftToTheSim() {
        // A null service state counts as no native emergency calling, even with the SIM ready and
        // LTE voice.
        telephony.setServiceState(null);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(NativeCallManager.canMakeNativeEmergencyCalls(app));
        event(3001, 25, 3, 0, "", "112");
        assertEquals(Uri.fromParts("sip", "0#112", null), telecom.getLastOutgoingCall().address);
    }

    @Test
    public void releaseFailsCallsAndWithoutThePermissionEventsAreOnlyLogged() {
        event(3000, 21, 1, 0, "Jo", "2011");
        Connection c = connection(21);
        // Releasing while a call is up fails its Connection with ERROR, unregisters the phone
        // account and stops the use of ConnectionService.
        NativeCallManager.release(app);
        assertEquals(DisconnectCause.ERROR, c.getDisconnectCause().getCode());
        assertTrue(telecom.getSelfManagedPhoneAccounts().isEmpty());
        assertFalse(NativeCallManager.isUsingConnectionService());

        // Without MANAGE_OWN_CALLS, a new manager does not use ConnectionService at all.
        shadowOf(app).denyPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        NativeCallManager.getInstance(app);
        assertFalse(NativeCallManager.isUsingConnectionService());
        event(3000, 22, 1, 0, "Kim", "2012");
        // The event for uid 22 does not grow Telecom's incoming list, whose one entry was made for
        // uid 21 before release.
        assertEquals(1, telecom.getAllIncomingCalls().size());
        // Without ConnectionService, and with no GSM call, incoming calls are reported as
        // permitted with 1.
        assertEquals(1, NativeCallManager.isIncomingCallPermitted());
    }

    @Test
    public void phoneStateListenerWaitsForThePermission() {
        NativeCallManager.release(app);
        // READ_PHONE_STATE is denied before getInstance, so the ringing GSM call below goes
        // unnoticed and incoming calls stay permitted.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        NativeCallManager.getInstance(app);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertEquals(1, NativeCallManager.isIncomingCallPermitted());
        // Granting the permission through the result callback, with 0 as the granted result for
        // request code 1, lets the manager watch the phone state.
        NativeCallManager.permissionsRequestResult(app, 1, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // IDLE and then RINGING give the new listener a change to report, after which incoming SIP
        // calls are refused with -2.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertEquals(-2, NativeCallManager.isIncomingCallPermitted());
    }
}
