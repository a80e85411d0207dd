package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Helpers about binders.
 */
public final class BinderUtil {
    private BinderUtil() {
    }

    /** Both name the same binder; false when either is null. */
    public static boolean isSameUserBinder(UserBinder a, UserBinder b) {
        return a != null && b != null && TextUtils.equals(a.getBinderId(), b.getBinderId());
    }
}
