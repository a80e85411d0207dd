package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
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

    public void cleanup() {
        ActionListenerManager.getInstance().removeObject(binderId, KEY, this);
    }
}
