package com.belrazo.sdk.meet.controller;

import androidx.fragment.app.Fragment;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * The meet screen of one session, as a fragment the host places, with the host's handlers of
 * its buttons.
 */
public interface MeetSessionController {
    Fragment createMeetFragment();

    void setMeetSessionConfig(MeetSessionConfig config);

    void setSwitchToNormalViewActionListener(ActionListener<Void> listener);

    void setSwitchToFloatingViewActionListener(ActionListener<Void> listener);

    void setInviteMemberActionListener(ActionListener<Void> listener);

    MeetSession getMeetSession();

    void cleanup();
}
