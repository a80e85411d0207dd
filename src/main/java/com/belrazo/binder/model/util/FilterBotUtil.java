package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.BinderMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaves the bots out of member lists.
 */
public class FilterBotUtil {
    /**
     * Login type 100 marks a bot.
     */
    public static final int LOGIN_TYPE_BOT = 100;

    /**
     * A new list of the members that are no bots, in their order; null for null.
     */
    public static List<BinderMember> filterBotMembers(List<BinderMember> members) {
        if (members == null) {
            return null;
        }
        List<BinderMember> result = new ArrayList<>(members.size());
        for (BinderMember member : members) {
            if (member.getLoginType() != LOGIN_TYPE_BOT) {
                result.add(member);
            }
        }
        return result;
    }
}
