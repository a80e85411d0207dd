package com.belrazo.sdk.meet.repo;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * The meets of the linked user.
 */
public interface MeetRepo {
    void joinMeet(String meetId, ApiCallback<MeetSession> callback);
}
