/*
 * Implements the linked user's API. One AppearanceManager is built with the delegate and returned
 * on every call, while each createMeetRepo and createMeetSessionController call builds a new
 * object.
 */
package com.belrazo.sdk.client.impl;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;

public class ChatClientDelegateImpl implements ChatClientDelegate {
    private final AppearanceManager appearanceManager = new AppearanceManager();

    @Override
    public AppearanceManager getAppearanceManager() {
        return appearanceManager;
    }

    @Override
    public MeetRepo createMeetRepo() {
        return new MeetRepoImpl();
    }

    @Override
    public MeetSessionController createMeetSessionController(MeetSession session) {
        // The session, null included, goes straight to the controller, which resolves null to the
        // meet in progress and registers itself under the meet id until its cleanup is called.
        return new MeetSessionControllerImpl(session);
    }
}
