/*
 * One instance, made by createInst, holds the id and topic of the current meet. A successful
 * MEET_JOIN or MEET_START response calls opened, which leaves any other meet first, records the
 * new one, joins its engine session and opens a SUBSCRIBE_MEET long request. Both leaveMeet and a
 * subscription state of "ENDED" run close, which drops that subscription, leaves the engine
 * session and clears the id and topic. Audio start and stop go to MxSessionManager and are
 * reported to the registered listeners.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.internal.CallSession;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import org.json.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The meet in progress, one at a time: joins and leaves it on the server and in the meet engine,
 * runs its VoIP audio, and tells its listeners when the meet ends or its audio starts or stops.
 */
public class LiveMeetManager {
    private static final String TAG = "LiveMeetManager";

    /**
     * Its methods are called from inside the SDK's response listener.
     */
    public interface OnMeetJoinCallback {
        void onMeetJoinFailed(int errorCode, String message);

        void onMeetJoined(String meetId);

        /** The meet joined was the user's personal room. */
        default void onPersonalRoomJoined(RoomStatus status) {
        }
    }

    public interface OnMeetStartCallback {
        void onMeetStartFailed(int errorCode, String message);

        void onMeetStarted(String meetId);
    }

    /** Whether a personal room was already running when joined. */
    public enum RoomStatus {
        NOT_STARTED, STARTED
    }

    public interface OnMeetEventListener {
        void onMeetEnded(String meetId);

        void onAudioStateChanged(String meetId, boolean started);
    }

    /**
     * Null until createInst runs; getInst returns null before that.
     */
    private static LiveMeetManager sInst;

    /**
     * Non-null exactly while a meet is in progress: opened sets it and close clears it.
     * isMeetInProgress, invite and the audio methods all rely on it.
     */
    private String mMeetId;
    private String mTopic;
    /**
     * The SUBSCRIBE_MEET request of the current meet. It is replaced for each new meet and cleared
     * by close.
     */
    private JsonRequest mMeetSubscription;
    /**
     * A copy-on-write list, so listeners may add or remove themselves while being notified without
     * a ConcurrentModificationException.
     */
    private final List<OnMeetEventListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Synchronized, so that concurrent first calls create a single instance. The context is not
     * used.
     */
    public static synchronized void createInst(Context context) {
        if (sInst == null) {
            sInst = new LiveMeetManager();
        }
    }

    public static LiveMeetManager getInst() {
        return sInst;
    }

    public static boolean isMeetInProgress() {
        return sInst != null && sInst.mMeetId != null;
    }

    public String getMeetId() {
        return mMeetId;
    }

    public String getTopic() {
        return mTopic;
    }

    public boolean isAudioStarted() {
        // False when no meet is in progress, without asking the engine.
        return mMeetId != null && MxSessionManager.getInstance().isAudioStarted(mMeetId);
    }

    public void addOnMeetEventListener(OnMeetEventListener listener) {
        mListeners.add(listener);
    }

    public void removeOnMeetEventListener(OnMeetEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Joins the meet on the server, then in the meet engine. Joining another meet leaves the one
     * in progress.
     */
    public void joinMeet(final String sessionKey, final OnMeetJoinCallback callback) {
        // The session key is sent as the object id and, on success, becomes the meet id.
        JsonRequest request = new JsonRequest("MEET_JOIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionKey);
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A failure leaves the current meet, if any, untouched.
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "joinMeet: {} failed, {}", sessionKey, response.getErrorDescription());
                    callback.onMeetJoinFailed(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                JsonResponseData data = response.getDatas();
                // The topic is null when the response carries no data.
                opened(sessionKey, data == null ? null : data.stringValueWithKey("topic"));
                callback.onMeetJoined(sessionKey);
            }
        });
    }

    /** As joinMeet(sessionKey, callback); the context is not needed here. */
    public void joinMeet(String sessionKey, OnMeetJoinCallback callback, Context context) {
        joinMeet(sessionKey, callback);
    }

    /**
     * Starts a new meet with that topic, hosted by the signed-in user, joins it and invites the
     * invitees, if any.
     */
    public void startMeet(String topic, final InviteesVO invitees, final OnMeetStartCallback callback) {
        // No object id is given; the server's answer names the new meet under "meet_id".
        JsonRequest request = meetRequest("MEET_START", null);
        request.addDataItem("topic", topic);
        start(request, invitees, callback);
    }

    /** Starts the scheduled meet of a meet binder (its session key), joins it and invites. */
    public void startScheduledMeet(UserBinder binder, InviteesVO invitees, OnMeetStartCallback callback, Context context) {
        // The binder's session key names the scheduled meet to start.
        start(meetRequest("MEET_START", binder.getSessionKey()), invitees, callback);
    }

    private void start(JsonRequest request, final InviteesVO invitees, final OnMeetStartCallback callback) {
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    callback.onMeetStartFailed(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                // The new meet id comes from the response and becomes the current meet in opened.
                String meetId = response.getDatas().stringValueWithKey("meet_id");
                opened(meetId, response.getDatas().stringValueWithKey("topic"));
                // The invite runs after opened, so it targets the new meet. It has no callback,
                // and its outcome is not reported.
                if (invitees != null) {
                    invite(invitees, null, null);
                }
                callback.onMeetStarted(meetId);
            }
        });
    }

    /**
     * A one-to-one VoIP call: a meet named after the peer, the peer invited, its audio started.
     * The call's session is handed over.
     */
    public void startAudioCall(Context context, User peer, CallModel.CallConfig config, final ApiCallback<CallSession> callback) {
        // The peer must be a UserImpl, or the cast throws.
        final UserObject peerUser = ((UserImpl) peer).getUserObject();
        final InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(peerUser.getUserId()));
        startMeet(peerUser.getName(), invitees, new OnMeetStartCallback() {
            @Override
            public void onMeetStartFailed(int errorCode, String message) {
                callback.onError(errorCode, message);
            }

            @Override
            public void onMeetStarted(String meetId) {
                // Audio starts unmuted on the meet just opened, before the session is handed over.
                startAudio(false);
                callback.onCompleted(new CallSession(meetId, peerUser.getUserId()));
            }
        });
    }

    /** Invites people into the meet in progress, by user id or e-mail address. */
    public void invite(InviteesVO invitees, String message, final ApiCallback<Void> callback) {
        // Uses the current meet id; with no meet in progress, the object id is null.
        JsonRequest request = meetRequest("MEET_INVITE", mMeetId);
        // Null id or address lists are sent as empty JSON arrays.
        request.addDataItem("user_ids", invitees.getUserIds() == null ? new JSONArray() : new JSONArray(invitees.getUserIds()));
        request.addDataItem("emails", invitees.getEmails() == null ? new JSONArray() : new JSONArray(invitees.getEmails()));
        request.addDataItem("message", message);
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // With no callback, the answer is ignored.
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private static JsonRequest meetRequest(String type, String meetId) {
        JsonRequest request = new JsonRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetId);
        return request;
    }

    /** The meet is now the one in progress, joined in the engine and followed on the server. */
    private void opened(String meetId, String topic) {
        // Opening meet B while in meet A first leaves A, sending MEET_LEAVE and running close.
        // Opening A again while in A does not leave.
        if (mMeetId != null && !mMeetId.equals(meetId)) {
            leaveMeet();
        }
        mTopic = topic;
        mMeetId = meetId;
        // The engine session is joined before the server subscription opens.
        MxSessionManager.getInstance().joinSession(meetId);
        subscribeMeet(meetId);
    }

    /** Starts the audio of the meet in progress; false without one. */
    public boolean startAudio(boolean muted) {
        String meetId = mMeetId;
        // When the engine refuses, no listener is called and false is returned.
        if (meetId == null || !MxSessionManager.getInstance().startAudio(meetId, muted)) {
            return false;
        }
        for (OnMeetEventListener listener : mListeners) {
            listener.onAudioStateChanged(meetId, true);
        }
        return true;
    }

    public void stopAudio() {
        String meetId = mMeetId;
        // Listeners hear about a stop only when the engine reports the audio as running.
        if (meetId != null && MxSessionManager.getInstance().isAudioStarted(meetId)) {
            MxSessionManager.getInstance().stopAudio(meetId);
            for (OnMeetEventListener listener : mListeners) {
                listener.onAudioStateChanged(meetId, false);
            }
        }
    }

    /** Leaves the meet in progress on the server and in the engine. */
    public void leaveMeet() {
        String meetId = mMeetId;
        if (meetId == null) {
            return;
        }
        JsonRequest request = new JsonRequest("MEET_LEAVE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetId);
        // The answer is ignored, and close runs without waiting for it.
        SdkFactory.getBinderSdk().sendRequest(request, null);
        close();
    }

    private void subscribeMeet(String meetId) {
        final JsonRequest request = new JsonRequest("SUBSCRIBE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetId);
        // Any earlier long request is unregistered before the new one takes its place.
        if (mMeetSubscription != null) {
            SdkFactory.getBinderSdk().unregisterLongRequest(mMeetSubscription);
        }
        mMeetSubscription = request;
        SdkFactory.getBinderSdk().registerSubscribeListener(request.getRequestId(), new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponseData data = response.getDatas();
                // Only a state of "ENDED" is acted on; other updates are ignored.
                if (data != null && "ENDED".equals(data.stringValueWithKey("state"))) {
                    // The id is read before close clears it, so listeners receive the id of the
                    // meet that ended.
                    String ended = mMeetId;
                    close();
                    for (OnMeetEventListener listener : mListeners) {
                        listener.onMeetEnded(ended);
                    }
                }
            }
        });
        SdkFactory.getBinderSdk().sendLongRequest(request);
    }

    private void close() {
        if (mMeetSubscription != null) {
            SdkFactory.getBinderSdk().unregisterLongRequest(mMeetSubscription);
            mMeetSubscription = null;
        }
        // The engine session is left with the id before it is cleared.
        MxSessionManager.getInstance().leaveSession(mMeetId);
        mMeetId = null;
        mTopic = null;
    }
}
