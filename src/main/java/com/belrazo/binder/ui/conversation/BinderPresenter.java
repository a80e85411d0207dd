/*
 * Declares what a binder conversation screen asks of its presenter: loading the binder, turning
 * picked or captured media and paths into files of a folder, invites, calls and meets, and
 * reacting to bus events. ConversationFragment calls initialize in onCreate, onViewCreate once its
 * views exist, and cleanup in onDestroy, so work that touches the view belongs between
 * onViewCreate and cleanup. BinderEventListener calls the on… event methods, one per event type,
 * on every started presenter.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter of one binder's conversation screen.
 */
public interface BinderPresenter {
    void initialize(UserBinder userBinder);

    void onViewCreate(BinderView view);

    void cleanup();

    ArrayList<EntityVO> convertToInviteeList();

    /**
     * The folder can be null when the add entry that led here carried none in its user data.
     */
    void createImageFile(ImageProcessor.BitmapInfo info, BinderFolder folder);

    void createImageFiles(List<ImageProcessor.BitmapInfo> infos, BinderFolder folder);

    void createLocationFile(ImageProcessor.BitmapInfo info, BinderFolder folder, String data);

    void createVideoFile(ImageProcessor.VideoInfo info, BinderFolder folder);

    void createWhiteboardFile(BinderFolder folder, int width, int height, String fileName);

    void uploadResourceFile(BinderFolder folder, String path, String name);

    void uploadFiles(List<Uri> uris, BinderFolder folder);

    /**
     * Gets the answer to BinderView.showReplaceFileView under the same tag; ConversationFragment
     * sends 0 for Replace, 1 for Keep Both and 2 for Cancel.
     */
    void setReplaceFileAction(String tag, int id);

    void fetchEntityBySequence(String objectId, long sequence);

    void fetchOwnerCap();

    boolean hasAddFile();

    boolean isMeetNowEnable();

    boolean isScheduleMeetEnable();

    boolean isPublicConversation();

    BinderMember getPeerMember();

    boolean handleMoreBtnClick(Context context, BinderFolder folder);

    boolean handleInviteMembers();

    void invite(InviteesVO invitees);

    void openTodoFlowDetail(BinderTodo todo);

    List<BinderMember> preScheduleMeet();

    void startAudioCall();

    void startMeet(UserBinder binder);

    void joinMeet(UserBinder binder);

    /**
     * Called by BinderEventListener for BINDER_COVER_CHANGED; the event's source and tag carry the
     * values documented on that constant.
     */
    void onBinderCoverChangeSuccess(ActionEvent event);

    void onRenameBinderSuccess(ActionEvent event);

    void onDeleteBinderSuccess(ActionEvent event);

    void onChatVoiceButtonHold(ActionEvent event);

    void onScrollToFeed(ActionEvent event);

    void onSwitchToTodo(ActionEvent event);

    void onImportAgentFile(ActionEvent event);

    void onBinderInitiateAudioCall(ActionEvent event);

    void onUploadResource(ActionEvent event);
}
