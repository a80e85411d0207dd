package com.belrazo.binder.ui.meet;

import android.content.Context;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The meet in progress, one at a time: joins and leaves it on the server and in the meet engine,
 * runs its VoIP audio, and tells its listeners when the meet ends or its audio starts or stops.
 */
public class LiveMeetManager {
    private static final String TAG = "LiveMeetManager";

    public interface OnMeetJoinCallback {
        void onMeetJoinFailed(int errorCode, String message);

        void onMeetJoined(String meetId);
    }

    public interface OnMeetEventListener {
        void onMeetEnded(String meetId);

        void onAudioStateChanged(String meetId, boolean started);
    }

    private static LiveMeetManager sInst;

    private String mMeetId;
    private String mTopic;
    private JsonRequest mMeetSubscription;
    private final List<OnMeetEventListener> mListeners = new CopyOnWriteArrayList<>();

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
        JsonRequest request = new JsonRequest("MEET_JOIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionKey);
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "joinMeet: {} failed, {}", sessionKey, response.getErrorDescription());
                    callback.onMeetJoinFailed(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                if (mMeetId != null && !mMeetId.equals(sessionKey)) {
                    leaveMeet();
                }
                JsonResponseData data = response.getDatas();
                mTopic = data == null ? null : data.stringValueWithKey("topic");
                mMeetId = sessionKey;
                MxSessionManager.getInstance().joinSession(sessionKey);
                subscribeMeet(sessionKey);
                callback.onMeetJoined(sessionKey);
            }
        });
    }

    /** Starts the audio of the meet in progress; false without one. */
    public boolean startAudio(boolean muted) {
        String meetId = mMeetId;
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
        SdkFactory.getBinderSdk().sendRequest(request, null);
        close();
    }

    private void subscribeMeet(String meetId) {
        final JsonRequest request = new JsonRequest("SUBSCRIBE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetId);
        mMeetSubscription = request;
        SdkFactory.getBinderSdk().registerSubscribeListener(request.getRequestId(), new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponseData data = response.getDatas();
                if (data != null && "ENDED".equals(data.stringValueWithKey("state"))) {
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
        MxSessionManager.getInstance().leaveSession(mMeetId);
        mMeetId = null;
        mTopic = null;
    }
}
