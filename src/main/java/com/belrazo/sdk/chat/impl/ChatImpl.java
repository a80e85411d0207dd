package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A chat (a binder of the user) as the SDK hands it to the host.
 */
public class ChatImpl {
    private final UserBinder userBinder;

    public ChatImpl(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }
}
