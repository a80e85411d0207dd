package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The host's handlers and settings for the screens of one binder. It is kept in
 * ActionListenerManager under the binder's id and "ChatController" until cleanup, so the SDK
 * screens of that binder reach it.
 */
public class ChatControllerImpl {
    static final String KEY = "ChatController";

    private final String binderId;
    private ChatConfig chatConfig = new ChatConfig();
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<Void> moreFilesActionListener;
    private ActionListener<ShareData> shareActionListener;
    private EventListener<ChatImpl> copyFileEventListener;
    private EventListener<ChatImpl> moveFileEventListener;

    public ChatControllerImpl(String binderId) {
        this.binderId = binderId;
        ActionListenerManager.getInstance().putObject(binderId, KEY, this);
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

    /** The "more" entry of the add panel; without it the entry is not shown. */
    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    public void setMoreFilesActionListener(ActionListener<Void> listener) {
        moreFilesActionListener = listener;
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
