package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Who a text mentions ("@Name"), and the people who can be mentioned.
 */
public final class MentionedPeopleUtil {
    private MentionedPeopleUtil() {
    }

    /** The user ids of the people whose "@" + name is in the text, in the people's order. */
    public static List<String> getMentionedUserIds(String text, List<? extends UserObject> people) {
        List<String> ids = new ArrayList<>();
        if (text == null || people == null) {
            return ids;
        }
        for (UserObject person : people) {
            String name = UserNameUtil.getActorFullName(person);
            if (!name.isEmpty() && text.contains("@" + name) && !ids.contains(person.getUserId())) {
                ids.add(person.getUserId());
            }
        }
        return ids;
    }

    /** Adds the members other than the signed-in user. */
    public static void addBinderMembers(MentionedPeopleAdapter adapter, List<BinderMember> members) {
        if (adapter == null || members == null) {
            return;
        }
        for (BinderMember member : members) {
            if (!member.isMyself()) {
                adapter.add(member);
            }
        }
    }

    public static void addBots(MentionedPeopleAdapter adapter, List<Bot> bots) {
        if (adapter != null && bots != null) {
            adapter.addAll(bots);
        }
    }
}
