package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder helpers of the conversation screens.
 */
public final class BinderUtil {
    private BinderUtil() {
    }

    /** Whether both name the same binder. */
    public static boolean isSameUserBinder(UserBinder a, UserBinder b) {
        return a != null && b != null && TextUtils.equals(a.getBinderId(), b.getBinderId());
    }

    /**
     * Invites into this binder wait for approval when the binder has a delegate of its owner and
     * the signed-in user is neither that owner nor a delegate.
     */
    public static boolean requestNeedApproval(BinderObject binder) {
        if (binder == null) {
            return false;
        }
        boolean hasDelegate = false;
        boolean mayApprove = false;
        for (BinderMember member : binder.getMembers()) {
            if (member.isDelegate()) {
                hasDelegate = true;
            }
            if (member.isMyself() && (member.isOwner() || member.isDelegate())) {
                mayApprove = true;
            }
        }
        return hasDelegate && !mayApprove;
    }

    /** The first member of the binder who is not the signed-in user; null for none. */
    public static BinderMember getSecondParticipant(UserBinder binder) {
        if (binder == null) {
            return null;
        }
        for (BinderMember member : binder.getInnerBinder().getMembers()) {
            if (!member.isMyself()) {
                return member;
            }
        }
        return null;
    }

    /**
     * The binder's name; a conversation without one is titled with the names of the others in it,
     * joined by ", ".
     */
    public static String getDisplayTitle(BinderObject binder) {
        if (binder == null) {
            return "";
        }
        String name = binder.getName();
        if (TextUtils.isEmpty(name) && binder.isConversation()) {
            List<String> names = new ArrayList<>();
            for (BinderMember member : binder.getMembers()) {
                if (!member.isMyself()) {
                    names.add(UserNameUtil.getActorFullName(member));
                }
            }
            name = TextUtils.join(", ", names);
        }
        return name == null ? "" : name;
    }

    public static String getDisplayTitle(UserBinder binder) {
        return binder == null ? "" : getDisplayTitle(binder.getInnerBinder());
    }
}
