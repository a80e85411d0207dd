package com.belrazo.sdk.chat.controller;

/**
 * The answer of an OnCustomChatContentListener: whether the content may be posted, and the custom
 * info to post with it.
 */
public interface CustomChatContentHandler {
    void handle(boolean result, String customInfo);
}
