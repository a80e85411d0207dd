package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserObject;

import java.util.Locale;

/**
 * The names and initials shown for a user.
 */
public final class UserNameUtil {
    private UserNameUtil() {
    }

    /**
     * The user's name; without one, first and last name; without those, the e-mail address. ""
     * for no user.
     */
    public static String getActorFullName(UserObject user) {
        if (user == null) {
            return "";
        }
        String name = user.getName();
        if (TextUtils.isEmpty(name)) {
            name = join(user.getFirstName(), user.getLastName());
        }
        if (TextUtils.isEmpty(name)) {
            name = user.isAnonymousUser() ? user.getAnonymousEmail() : user.getEmail();
        }
        return name == null ? "" : name;
    }

    /** The user's first name, or the full name when there is none. */
    public static String getActorFirstName(UserObject user) {
        if (user == null) {
            return "";
        }
        String first = user.getFirstName();
        return TextUtils.isEmpty(first) ? getActorFullName(user) : first;
    }

    /** As getActorFullName. */
    public static String getDisplayName(UserObject user) {
        return getActorFullName(user);
    }

    public static String getActorFullNameFromFeed(BinderFeed feed) {
        return feed == null ? "" : getActorFullName(feed.getActor());
    }

    public static String getEffectedActorFullNameFromFeed(BinderFeed feed) {
        return feed == null ? "" : getActorFullName(feed.getEffectedUser());
    }

    /**
     * The user's own initials; else the first letters of first and last name ("Ann Lee" gives
     * "AL"); else the first letter of the full name. Upper case; "" for no user.
     */
    public static String getInitials(UserObject user) {
        if (user == null) {
            return "";
        }
        String initials = user.getInitials();
        if (TextUtils.isEmpty(initials)) {
            String first = user.getFirstName();
            String last = user.getLastName();
            if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
                initials = head(first) + head(last);
            } else {
                initials = head(getActorFullName(user));
            }
        }
        return initials.toUpperCase(Locale.getDefault());
    }

    private static String head(String s) {
        return TextUtils.isEmpty(s) ? "" : s.substring(0, 1);
    }

    private static String join(String first, String last) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            sb.append(first);
        }
        if (!TextUtils.isEmpty(last)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(last);
        }
        return sb.toString();
    }
}
