package com.belrazo.binder.model.vo;

import java.util.List;

/**
 * Who to invite: users by id and people by e-mail.
 */
public class InviteesVO {
    private List<String> userIds;
    private List<String> emails;

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }
}
