package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.List;

/**
 * Controls the chat screen of one binder: the host's handlers of what happens there. It is kept
 * in ActionListenerManager under the binder's id and "ChatController" until cleanup, so SDK
 * screens reach the handlers.
 */
public class ChatControllerImpl {
    static final String KEY = "ChatController";

    private final String binderId;
    private ActionListener<Void> moreFilesActionListener;
    private ChatConfig chatConfig = new ChatConfig();
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<ShareData> shareActionListener;
    private EventListener<ChatImpl> copyFileEventListener;
    private EventListener<ChatImpl> moveFileEventListener;
    private ActionListener<TransactionData> transactionButtonClickedListener;
    private EventListener<List<ChangedChatMemberInfo>> membersChangedEventListener;
    private EventListener<UploadFilesData> uploadFilesDataEventListener;
    private OnCustomChatContentListener customChatContentListener;

    public ChatControllerImpl(String binderId) {
        this.binderId = binderId;
        ActionListenerManager.getInstance().putObject(binderId, KEY, this);
    }

    /** The host shows its own file sources; the SDK's "more" entry hands over to it. */
    public void setMoreFilesActionListener(ActionListener<Void> listener) {
        moreFilesActionListener = listener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    /** Clicks on a transaction's buttons that have no callback URL of their own. */
    public void setOnTransactionButtonClickedListener(ActionListener<TransactionData> listener) {
        transactionButtonClickedListener = listener;
    }

    public ActionListener<TransactionData> getOnTransactionButtonClickedListener() {
        return transactionButtonClickedListener;
    }

    /** Members who joined, left or changed. */
    public void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> listener) {
        membersChangedEventListener = listener;
    }

    public EventListener<List<ChangedChatMemberInfo>> getOnMembersChangedEventListener() {
        return membersChangedEventListener;
    }

    /** The host uploads the files the user picked; the SDK uploads nothing then. */
    public void setUploadFilesDataEventListener(EventListener<UploadFilesData> listener) {
        uploadFilesDataEventListener = listener;
    }

    public EventListener<UploadFilesData> getUploadFilesDataEventListener() {
        return uploadFilesDataEventListener;
    }

    public void setCustomChatContentListener(OnCustomChatContentListener listener) {
        customChatContentListener = listener;
    }

    public OnCustomChatContentListener getCustomChatContentListener() {
        return customChatContentListener;
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public void setChatConfig(ChatConfig config) {
        chatConfig = config;
    }

    /** Asked before a file action; the action runs only when the callback completes with true. */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener) {
        twoFAActionListener = listener;
    }

    /** Takes "add files" over from the SDK's own add panel. */
    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public void setAddFilesActionListener(ActionListener<Void> listener) {
        addFilesActionListener = listener;
    }

    /** Takes sharing a public link over from the SDK's share sheet. */
    public ActionListener<ShareData> getShareActionListener() {
        return shareActionListener;
    }

    public void setShareActionListener(ActionListener<ShareData> listener) {
        shareActionListener = listener;
    }

    /** Hears the chat that files were copied to. */
    public EventListener<ChatImpl> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public void setCopyFileEventListener(EventListener<ChatImpl> listener) {
        copyFileEventListener = listener;
    }

    /** Hears the chat that files were moved to. */
    public EventListener<ChatImpl> getMoveFileEventListener() {
        return moveFileEventListener;
    }

    public void setMoveFileEventListener(EventListener<ChatImpl> listener) {
        moveFileEventListener = listener;
    }

    public void cleanup() {
        ActionListenerManager.getInstance().removeObject(binderId, KEY, this);
    }
}
