package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Asked before each message or file is posted; it answers, now or later, through the handler.
 */
public interface OnCustomChatContentListener {
    void onCreateCustomChatContent(ChatContent content, CustomChatContentHandler handler);
}
