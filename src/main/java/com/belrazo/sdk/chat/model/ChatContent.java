package com.belrazo.sdk.chat.model;

/**
 * A message, voice message or file about to be posted to a chat, as handed to an
 * OnCustomChatContentListener. While it is being updated, its old custom info is the one the
 * listener returned.
 */
public interface ChatContent {
    enum ChatContentType {
        TextMessage,
        VoiceMessage,
        File
    }

    ChatContentType getType();

    boolean isUpdating();

    String getOldCustomInfo();
}
