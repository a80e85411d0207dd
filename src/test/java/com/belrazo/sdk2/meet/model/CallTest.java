/*
 * Checks Call objects built from call logs in the server store: one whose peer is a directory
 * user, and others that have only a SIP address. Each Call is made from a UserCallLog that holds
 * only Ann's id and the log id, so every other value is expected to come from the store. Avatar
 * lookups report through avatarCallback into the avatar list, as a path or as "code message".
 */
package com.belrazo.sdk2.meet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A call of the call history: its peer, name, kind and avatar. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends ModelTestBase {
    private final List<String> avatar = new ArrayList<>();

    private Call call(Store.Obj log) {
        UserCallLog callLog = new UserCallLog();
        callLog.setObjectId(ann);
        callLog.setId(log.id);
        return new Call(callLog);
    }

    private final ApiCallback<String> avatarCallback = new ApiCallback<String>() {
        public void onCompleted(String path) {
            avatar.add(path);
        }

        public void onError(int code, String message) {
            avatar.add(code + " " + message);
        }
    };

    @Test
    public void peerFromTheDirectoryNamesTheCallAndGivesItsAvatar() throws Exception {
        store.get(bob).set("picture2x", file("bob.png", "png").getPath());
        // The test expects call_type 20 to be a video call, call_status 20 to be MISSED, and
        // peer_client_type 30 to be MOBILE.
        Call call = call(store.create("calllog", ann).set("peer_user_id", bob).set("call_type", 20)
                .set("call_status", 20).set("peer_client_type", 30).set("call_start_time", 1700L));

        assertEquals("Bob Ray", call.getDisplayName());
        assertTrue(call.isVideoCall());
        assertEquals(CallState.MISSED, call.getState());
        assertEquals(ClientType.MOBILE, call.getClientType());
        assertEquals(1700L, call.getStartTime());
        call.fetchPeerAvatar(avatarCallback);
        // The avatar path is delivered through the main looper.
        idle();
        assertTrue(avatar.get(0).endsWith("bob.png"));

        Parcel parcel = Parcel.obtain();
        call.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        // The Call read back from the parcel must equal the original.
        assertEquals(call, Call.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void unknownSipPeerFallsBackToNumberAndHasNoAvatar() {
        // With no user id, the name falls back to the number in the SIP address. call_type 10
        // gives an audio call.
        Call byNumber = call(store.create("calllog", ann).set("peer_sip_address", "<sip:+15551234@pbx.test>").set("call_type", 10));
        Call bySipName = call(store.create("calllog", ann).set("peer_sip_address", "\"B\" <sip:bob@pbx.test>"));
        Call byLogName = call(store.create("calllog", ann).set("peer_sip_address", "sip:zed@pbx.test")
                .set("peer_first_name", "Zed"));

        assertEquals("+15551234", byNumber.getDisplayName());
        assertTrue(byNumber.isAudioCall());
        // The test expects the directory name "Bob Ray", not the quoted "B" from the address.
        assertEquals("Bob Ray", bySipName.getDisplayName());
        assertEquals("Zed", byLogName.getDisplayName());
        // toString exposes the raw SIP address as contactAddress.
        assertEquals("sip:zed@pbx.test", byLogName.toString().replaceAll(".*contactAddress=(.*)}", "$1"));
        byNumber.fetchPeerAvatar(avatarCallback);
        // A call without a peer user fails at once with -3000, without idle.
        assertEquals("[-3000 No peer user]", avatar.toString());
    }
}
