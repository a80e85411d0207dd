package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A binder (a conversation or a group's workspace); its object id is the binder's id.
 */
public class BinderObject extends EntityBase {
    public String getName() {
        return getProperty("name");
    }

    public boolean isConversation() {
        return getPropertyBoolValue("is_conversation");
    }

    public boolean isAnonymousBinder() {
        return getPropertyBoolValue("is_anonymous");
    }

    /**
     * Bytes taken by the binder's files.
     */
    public long getUsedTotalSize() {
        return getPropertyLongValue("total_used_size");
    }

    public List<BinderMember> getMembers() {
        List<BinderMember> members = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("members");
        if (ids != null) {
            for (String id : ids) {
                members.add(new BinderMember(mObjectId, id));
            }
        }
        return members;
    }

    /**
     * The members; teams are listed as teams, or, without includeTeams, left out.
     */
    public List<BinderMember> getMembers(boolean includeTeams) {
        List<BinderMember> members = getMembers();
        if (!includeTeams) {
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).isTeam()) {
                    members.remove(i);
                }
            }
        }
        return members;
    }

    public int getMemberCount() {
        List<String> ids = getPropertyStringArrayValue("members");
        return ids == null ? 0 : ids.size();
    }

    /**
     * The signed-in user as a member of this binder, or null when the user is none.
     */
    public BinderMember getMyselfInTeam() {
        String userId = mBinderSdk.getUserId();
        List<String> ids = getPropertyStringArrayValue("members");
        return ids != null && userId != null && ids.contains(userId) ? new BinderMember(mObjectId, userId) : null;
    }

    /**
     * Only a member who is no viewer may write.
     */
    public boolean canWrite() {
        BinderMember me = getMyselfInTeam();
        return me != null && !me.isViewer();
    }

    public BinderFeed getLastFeed() {
        List<String> ids = getPropertyStringArrayValue("feeds");
        return ids == null || ids.isEmpty() ? null : BinderFeed.newInstance(ids.get(ids.size() - 1), mObjectId);
    }

    /**
     * This binder as an entry of the signed-in user's binders.
     */
    public UserBinder getUserBinder() {
        UserBinder userBinder = new UserBinder();
        userBinder.setObjectId(mBinderSdk.getUserId());
        userBinder.setId(mObjectId);
        return userBinder;
    }
}
