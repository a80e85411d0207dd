package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.sdk.common.impl.UserImpl;

/**
 * A member of a chat, over the model's binder member.
 */
public class ChatMemberImpl extends UserImpl {
    public ChatMemberImpl(BinderMember member) {
        super(member);
    }
}
