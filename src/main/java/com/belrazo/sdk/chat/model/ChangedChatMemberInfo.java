/*
 * Pairs a chat member with how that member changed (joined, left or updated) as an immutable
 * value. Both fields are set once in the constructor and read back through the getters.
 */
package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.chat.impl.ChatMemberImpl;

/**
 * A member of a chat who joined, left or changed.
 */
public class ChangedChatMemberInfo {
    public enum ChangedStatus {
        JOINED, LEFT, UPDATED
    }

    private final ChangedStatus status;
    private final ChatMemberImpl member;

    /**
     * Neither argument is checked, so a null status or member is stored and handed back as given.
     */
    public ChangedChatMemberInfo(ChangedStatus status, ChatMemberImpl member) {
        this.status = status;
        this.member = member;
    }

    public ChangedStatus getChangedStatus() {
        return status;
    }

    public ChatMemberImpl getChatMember() {
        return member;
    }
}
