/*
 * Joins a meet through LiveMeetManager. On success it wraps the reported id and the manager's
 * current topic in a new MeetSessionImpl for the host's callback; on failure it passes on the
 * manager's code and message.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;

public class MeetRepoImpl implements MeetRepo {
    @Override
    public void joinMeet(String meetId, final ApiCallback<MeetSession> callback) {
        final LiveMeetManager manager = LiveMeetManager.getInst();
        manager.joinMeet(meetId, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoinFailed(int errorCode, String message) {
                // The callback is used without a null check, so joinMeet needs a non-null
                // callback.
                callback.onError(errorCode, message);
            }

            @Override
            public void onMeetJoined(String id) {
                // The session is built from the id the manager reports rather than the requested
                // one. It subscribes to meet events when constructed, so the host should call its
                // cleanup when done.
                callback.onCompleted(new MeetSessionImpl(new Meet(id, manager.getTopic())));
            }
        });
    }
}
