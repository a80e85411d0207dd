/*
 * Ties one meet session to its screen. The constructor picks the session, building one itself when
 * given null while a meet is in progress, and registers the controller under the meet id so
 * MeetFragment can fetch it. The setters store the config and the host's handlers, which the
 * fragment reads on refreshes and clicks. cleanup removes the registration, cleans up only a
 * session the controller built, and drops the handlers; a session the host passed in is left for
 * the host to clean.
 */
package com.belrazo.sdk.meet.impl;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * Controls the meet screen of one session. It is kept in ActionListenerManager under the meet's
 * id and "MeetSessionController" until cleanup, so SDK screens reach the host's handlers.
 */
public class MeetSessionControllerImpl implements MeetSessionController {
    /**
     * Kind part of the ActionListenerManager key; the full key is this text, a slash and the meet
     * id, so for meet 42 the entry is MeetSessionController/42.
     */
    static final String KEY = "MeetSessionController";

    private MeetSession session;
    /**
     * Set only when the constructor built the session itself, and only this session is cleaned up
     * by cleanup.
     */
    private MeetSessionImpl ownedSession;
    /**
     * Starts as a default config with every flag on. setMeetSessionConfig replaces the object, so
     * the fragment reads whichever config was set last.
     */
    private MeetSessionConfig config = new MeetSessionConfig();
    private ActionListener<Void> normalViewListener;
    private ActionListener<Void> floatingViewListener;
    private ActionListener<Void> inviteMemberListener;
    private ActionListener<Void> moreFilesListener;

    /** A null session stands for the meet in progress, if any. */
    public MeetSessionControllerImpl(MeetSession session) {
        // With no session passed and no meet in progress, session stays null: nothing is
        // registered, and the fragment gets a null id.
        if (session == null && LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager manager = LiveMeetManager.getInst();
            ownedSession = new MeetSessionImpl(new Meet(manager.getMeetId(), manager.getTopic()));
            // Reassigns the parameter so that the shared code below stores and registers the built
            // session.
            session = ownedSession;
        }
        this.session = session;
        if (session != null) {
            // A second controller for the same meet replaces the first in the registry, because
            // putObject overwrites the key.
            ActionListenerManager.getInstance().putObject(session.getMeet().getID(), KEY, this);
        }
    }

    @Override
    public Fragment createMeetFragment() {
        return MeetFragment.newInstance(session == null ? null : session.getMeet().getID());
    }

    @Override
    public void setMeetSessionConfig(MeetSessionConfig config) {
        this.config = config;
    }

    public MeetSessionConfig getMeetSessionConfig() {
        return config;
    }

    @Override
    public void setSwitchToNormalViewActionListener(ActionListener<Void> listener) {
        normalViewListener = listener;
    }

    public ActionListener<Void> getSwitchToNormalViewActionListener() {
        return normalViewListener;
    }

    @Override
    public void setSwitchToFloatingViewActionListener(ActionListener<Void> listener) {
        floatingViewListener = listener;
    }

    public ActionListener<Void> getSwitchToFloatingViewActionListener() {
        return floatingViewListener;
    }

    @Override
    public void setInviteMemberActionListener(ActionListener<Void> listener) {
        inviteMemberListener = listener;
    }

    public ActionListener<Void> getInviteMemberActionListener() {
        return inviteMemberListener;
    }

    /** The "more" entry of the meet's "add file" list; without it the entry is not shown. */
    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesListener;
    }

    /**
     * Not part of the MeetSessionController interface, so the host reaches it only through this
     * class.
     */
    public void setMoreFilesActionListener(ActionListener<Void> listener) {
        moreFilesListener = listener;
    }

    @Override
    public MeetSession getMeetSession() {
        return session;
    }

    @Override
    public void cleanup() {
        if (session != null) {
            // removeObject drops the entry only while it still maps to this controller, so
            // cleaning up an older controller does not unregister a newer one for the same meet.
            ActionListenerManager.getInstance().removeObject(session.getMeet().getID(), KEY, this);
        }
        if (ownedSession != null) {
            // Removes the built session's LiveMeetManager listener and its host listeners.
            ownedSession.cleanup();
            ownedSession = null;
        }
        // Dropping the handlers stops the controller from holding the host's objects after
        // cleanup.
        normalViewListener = null;
        floatingViewListener = null;
        inviteMemberListener = null;
        moreFilesListener = null;
    }
}
