package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

/**
 * The conversation screen of one binder, as its presenter sees it.
 */
public interface BinderView extends MvpView {
    void initView();

    void onBinderLoaded();

    void updateViews();

    void setTitle(String title);

    void setBinderCover(String objectId);

    void showBinderSetting(boolean show);

    void updateMembersCount(int count);

    void updateCallButton(boolean enabled);

    void notifyOwnerCapUpdated(boolean showTodo);

    /** Fetches the feeds around the one with that sequence; null and -1 mean the latest. */
    void fetchFeedBySequece(String objectId, long sequence);

    void scrollToFeed(BinderFeed feed);

    void showDetailFlow(BinderFlow flow);

    void openFlowDetail(BinderFlow flow);

    void showTodoDetail(AbsTodo todo);

    void showBinderPage(BinderPage page);

    void switchToChatTab();

    void switchToTodo(BinderTodo todo);

    void setViewPagerScrollEnable(boolean enabled);

    void onBinderClosed();

    void onBinderDeleted();

    void onBinderFileCreatedSuccess(BinderFile file);

    void showLargerFileUploadAlert();

    void dismissLargerFileAlertDialog();

    /** Asks Replace (0), Keep (1) or Cancel (2); the answer goes to setReplaceFileAction(tag, id). */
    void showReplaceFileView(String fileName, String tag);

    void showUploadFileErrorDialog(int errorCode, String message);

    void onInviteSentSuccess();

    void onInviteSentFailed(int errorCode, String message);

    void showPendingInviteTip();

    void showAudioCallProgress();

    void showStartMeetProgress();

    void showCallFailedAlert();

    void navigateToAudioCall(BinderMember peer);

    void navigateToMeet(String meetId);

    /** Opens a new meet with these invitees. */
    void navigateToMeet(ArrayList<EntityVO> invitees);
}
