package com.belrazo.sdk.client;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;

/**
 * The SDK's API for the linked user.
 */
public interface ChatClientDelegate {
    AppearanceManager getAppearanceManager();

    MeetRepo createMeetRepo();

    /**
     * A controller of the screen of the session; a null session gives one for the meet in
     * progress.
     */
    MeetSessionController createMeetSessionController(MeetSession session);
}
