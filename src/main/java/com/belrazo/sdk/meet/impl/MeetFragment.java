/*
 * Builds the meet screen in code as a vertical column of three text views and three buttons. It
 * never holds its controller: on each use it looks up the meet id from its arguments in
 * ActionListenerManager. updateViews fills the topic, id, link and VoIP label from the
 * controller's session and applies the config's flags; it runs on resume and after every VoIP
 * toggle. The VoIP button joins or leaves the session's audio, and the invite and minimize buttons
 * call the host's listeners on the controller.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;

/**
 * The meet screen: the topic, the meet's id and link when the config shows them, and buttons for
 * VoIP, inviting and minimizing, which go to the session and to the host's handlers of the
 * controller kept under the meet's id.
 */
public class MeetFragment extends Fragment {
    /**
     * Only the meet id is kept in the arguments, so a fragment the system recreates finds its
     * controller again as long as that controller is still registered.
     */
    private static final String ARG_MEET_ID = "meet_id";

    private TextView topicView;
    private TextView idView;
    private TextView linkView;
    private Button voipButton;
    private Button inviteButton;
    private Button minimizeButton;

    /**
     * A null meet id, as from a controller with no session, leaves the fragment without a
     * controller, so every click and refresh then does nothing.
     */
    static MeetFragment newInstance(String meetId) {
        MeetFragment fragment = new MeetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEET_ID, meetId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looked up on every use, so once the controller's cleanup removes its entry the screen stops
     * reaching it. The cast relies on the entry under the controller key being a
     * MeetSessionControllerImpl.
     */
    private MeetSessionControllerImpl controller() {
        String meetId = getArguments().getString(ARG_MEET_ID);
        return meetId == null ? null : (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(meetId, MeetSessionControllerImpl.KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The topic, id and link texts and the VoIP label stay empty until onResume calls
        // updateViews.
        topicView = add(root, new TextView(getContext()), R.id.meet_topic);
        idView = add(root, new TextView(getContext()), R.id.meet_id);
        linkView = add(root, new TextView(getContext()), R.id.meet_link);
        voipButton = add(root, new Button(getContext()), R.id.btn_meet_voip);
        inviteButton = add(root, new Button(getContext()), R.id.btn_meet_invite);
        minimizeButton = add(root, new Button(getContext()), R.id.btn_meet_minimize);
        inviteButton.setText(R.string.Invite);
        minimizeButton.setText(R.string.Minimize);
        voipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVoIP();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetSessionControllerImpl controller = controller();
                // If either the controller or the host's listener is missing, the click does
                // nothing; otherwise the listener gets the clicked view and null as its Void
                // parameter.
                if (controller != null && controller.getInviteMemberActionListener() != null) {
                    controller.getInviteMemberActionListener().onAction(v, null);
                }
            }
        });
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetSessionControllerImpl controller = controller();
                // Minimize reports through the switch-to-floating-view listener, with the same
                // null checks as invite.
                if (controller != null && controller.getSwitchToFloatingViewActionListener() != null) {
                    controller.getSwitchToFloatingViewActionListener().onAction(v, null);
                }
            }
        });
        return root;
    }

    /**
     * Generic so that each caller gets back its own TextView or Button type without a cast.
     */
    private static <V extends View> V add(LinearLayout root, V view, int id) {
        view.setId(id);
        root.addView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up config and audio changes made while the screen was
        // hidden.
        updateViews();
    }

    /** Shows what the config allows, with the state of the session's audio. */
    void updateViews() {
        MeetSessionControllerImpl controller = controller();
        // getView is null before onCreateView has returned and after the view is destroyed; the
        // check keeps updateViews from writing to views that are not on screen.
        if (controller == null || getView() == null) {
            return;
        }
        MeetSessionConfig config = controller.getMeetSessionConfig();
        // The cast relies on the controller's session being a MeetSessionImpl, as it is for
        // sessions from MeetRepoImpl and from the controller's null-session case.
        MeetSessionImpl session = (MeetSessionImpl) controller.getMeetSession();
        String meetId = session.getMeet().getID();
        topicView.setText(session.getMeet().getTopic());
        idView.setText(getString(R.string.Meet_ID, meetId));
        idView.setVisibility(config.isMeetIDEnabled() ? View.VISIBLE : View.GONE);
        // The link is the app's domain URL followed by /meet/ and the id; for id 123 it ends in
        // /meet/123.
        linkView.setText(ApplicationDelegate.getInstance().getDomainUrl() + "/meet/" + meetId);
        linkView.setVisibility(config.isMeetLinkEnabled() ? View.VISIBLE : View.GONE);
        // The label follows isVoIPJoined, which is true only while this meet is the one in
        // progress and its audio has started.
        voipButton.setText(session.isVoIPJoined() ? R.string.Leave_Audio : R.string.Join_Audio);
        voipButton.setVisibility(config.isVoIPEnabled() ? View.VISIBLE : View.GONE);
        minimizeButton.setVisibility(config.isMinimizeViewEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaving refreshes the views at once. Joining refreshes them from the callback whether the
     * join worked or failed, so the label is always re-read from the session.
     */
    private void toggleVoIP() {
        MeetSessionControllerImpl controller = controller();
        if (controller == null) {
            return;
        }
        MeetSessionImpl session = (MeetSessionImpl) controller.getMeetSession();
        if (session.isVoIPJoined()) {
            session.leaveVoIP();
            updateViews();
        } else {
            session.joinVoIP(false, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    updateViews();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    updateViews();
                }
            });
        }
    }
}
