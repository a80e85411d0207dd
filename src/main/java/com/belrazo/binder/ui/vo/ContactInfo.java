package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.UserNameUtil;

/** A person as a contact row shows them. */
public class ContactInfo {
    private ContactInfo() {
    }

    /** The initials of the user, as UserNameUtil forms them. */
    public static String getInitials(UserObject user) {
        return UserNameUtil.getInitials(user);
    }
}
