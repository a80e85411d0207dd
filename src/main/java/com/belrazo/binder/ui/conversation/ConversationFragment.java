package com.belrazo.binder.ui.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.R;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation of one binder, the binder wrapped under "UserBinderVO": its title, member
 * count, call button and the last line of its activity, with a status line for what the
 * presenter reports. Meets and calls open the meet screen on the stack.
 */
public class ConversationFragment extends MXFragment implements BinderView {
    final BinderPresenterImpl presenter = new BinderPresenterImpl();
    private TextView titleView;
    private TextView membersView;
    private TextView feedView;
    private TextView statusView;
    private Button callButton;
    private UserBinder userBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable(UserBinderVO.KEY));
        userBinder = vo.toUserBinder();
        presenter.initialize(userBinder);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = add(root, new TextView(getActivity()), R.id.conv_title);
        membersView = add(root, new TextView(getActivity()), R.id.conv_members);
        callButton = add(root, new Button(getActivity()), R.id.conv_call);
        callButton.setText(R.string.Call);
        callButton.setEnabled(false);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startAudioCall();
            }
        });
        feedView = add(root, new TextView(getActivity()), R.id.conv_feed);
        statusView = add(root, new TextView(getActivity()), R.id.conv_status);
        mRootView = root;
        setContentView(root);
    }

    private static <V extends View> V add(LinearLayout root, V view, int id) {
        view.setId(id);
        root.addView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreate(this);
    }

    @Override
    public void onDestroyView() {
        presenter.onViewDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    private void status(String text) {
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /** The screen's status line tells of loading, instead of a wheel over the screen. */
    @Override
    public void showProgress() {
        status(getString(R.string.Loading));
    }

    @Override
    public void hideProgress() {
        status("");
    }

    @Override
    public void initView() {
    }

    @Override
    public void onBinderLoaded() {
        updateViews();
    }

    @Override
    public void updateViews() {
        if (feedView != null) {
            feedView.setText(BinderFeedUtil.getLastFeedContent(userBinder));
        }
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setBinderCover(String objectId) {
    }

    @Override
    public void showBinderSetting(boolean show) {
    }

    @Override
    public void updateMembersCount(int count) {
        membersView.setText(getString(R.string.n_members, count));
    }

    @Override
    public void updateCallButton(boolean enabled) {
        callButton.setEnabled(enabled);
    }

    @Override
    public void notifyOwnerCapUpdated(boolean showTodo) {
    }

    @Override
    public void fetchFeedBySequece(String objectId, long sequence) {
        updateViews();
    }

    @Override
    public void scrollToFeed(BinderFeed feed) {
        feedView.setText(BinderFeedUtil.getFullFeedContent(feed));
    }

    @Override
    public void showDetailFlow(BinderFlow flow) {
    }

    @Override
    public void openFlowDetail(BinderFlow flow) {
    }

    @Override
    public void showTodoDetail(AbsTodo todo) {
    }

    @Override
    public void showBinderPage(BinderPage page) {
    }

    @Override
    public void switchToChatTab() {
    }

    @Override
    public void switchToTodo(BinderTodo todo) {
    }

    @Override
    public void setViewPagerScrollEnable(boolean enabled) {
    }

    @Override
    public void onBinderClosed() {
        getActivity().finish();
    }

    @Override
    public void onBinderDeleted() {
        getActivity().finish();
    }

    @Override
    public void onBinderFileCreatedSuccess(BinderFile file) {
        status(file.getName());
    }

    @Override
    public void showLargerFileUploadAlert() {
        status(getString(R.string.Uploading_a_large_file));
    }

    @Override
    public void dismissLargerFileAlertDialog() {
        status("");
    }

    /** Replace (0), Keep Both (1) or Cancel (2), handed back with the tag. */
    @Override
    public void showReplaceFileView(String fileName, final String tag) {
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int id = which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2;
                presenter.setReplaceFileAction(tag, id);
            }
        };
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.x_already_exists, fileName))
                .setPositiveButton(R.string.Replace, choice)
                .setNeutralButton(R.string.Keep_Both, choice)
                .setNegativeButton(R.string.Cancel, choice)
                .show();
    }

    @Override
    public void showUploadFileErrorDialog(int errorCode, String message) {
        status(message);
    }

    @Override
    public void onInviteSentSuccess() {
        status(getString(R.string.Invitation_sent));
    }

    @Override
    public void onInviteSentFailed(int errorCode, String message) {
        status(message);
    }

    @Override
    public void showPendingInviteTip() {
        status(getString(R.string.Invitation_waits_for_approval));
    }

    @Override
    public void showAudioCallProgress() {
        showProgress();
    }

    @Override
    public void showStartMeetProgress() {
        showProgress();
    }

    @Override
    public void showCallFailedAlert() {
        status(getString(R.string.Call_failed));
    }

    @Override
    public void navigateToAudioCall(BinderMember peer) {
        openMeetScreen();
    }

    @Override
    public void navigateToMeet(String meetId) {
        openMeetScreen();
    }

    /** A new meet named after the user, the invitees (binder members) invited. */
    @Override
    public void navigateToMeet(ArrayList<EntityVO> invitees) {
        List<String> userIds = new ArrayList<>();
        for (EntityVO invitee : invitees) {
            userIds.add(invitee.getItemId());
        }
        InviteesVO vo = new InviteesVO();
        vo.setUserIds(userIds);
        showStartMeetProgress();
        LiveMeetManager.getInst().startMeet(ApplicationDelegate.getString(R.string._Meet,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getName()), vo,
                new LiveMeetManager.OnMeetStartCallback() {
                    @Override
                    public void onMeetStartFailed(int errorCode, String message) {
                        hideProgress();
                        status(message);
                    }

                    @Override
                    public void onMeetStarted(String meetId) {
                        hideProgress();
                        openMeetScreen();
                    }
                });
    }

    /** The meet in progress, on top of this screen. */
    private void openMeetScreen() {
        if (getActivity() instanceof MXActivity) {
            ((MXActivity) getActivity()).push(new MeetSessionControllerImpl(null).createMeetFragment(), "meet");
        }
    }
}
