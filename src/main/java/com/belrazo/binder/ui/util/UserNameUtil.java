package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;

/**
 * Names of users as the screens show them.
 */
public final class UserNameUtil {
    private UserNameUtil() {
    }

    /** The user's name, else the e-mail; "" for no user. */
    public static String getActorFullName(UserObject user) {
        if (user == null) {
            return "";
        }
        String name = user.getName();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
            return name.trim();
        }
        String email = user.getEmail();
        return email == null ? "" : email;
    }

    /** Up to two upper-case letters: of the first and last name, else of the full name. */
    public static String getInitials(UserObject user) {
        if (user == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String part : new String[]{user.getFirstName(), user.getLastName()}) {
            if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
                initials.append(part.trim().charAt(0));
            }
        }
        if (initials.length() == 0) {
            String name = getActorFullName(user);
            if (!name.isEmpty()) {
                initials.append(name.charAt(0));
            }
        }
        return initials.toString().toUpperCase();
    }
}
