package com.belrazo.binder.model.entity;

import java.util.List;

/**
 * A member of a binder: a user, a team or a whole org, seen in the binder (object id) under its
 * own id. What the member may do in the binder is kept by the binder: its "owner", and the
 * "viewers" and "delegates" lists of member ids.
 */
public class BinderMember extends UserObject {
    public BinderMember() {
    }

    public BinderMember(String binderId, String id) {
        super(binderId, id);
    }

    private boolean inBinderList(String name) {
        List<String> ids = mBinderSdk.getPropertyStringArrayValue(mObjectId, null, name);
        return ids != null && mId != null && ids.contains(mId);
    }

    public boolean isOwner() {
        return mId != null && mId.equals(mBinderSdk.getPropertyStringValue(mObjectId, null, "owner"));
    }

    public boolean isViewer() {
        return inBinderList("viewers");
    }

    /**
     * Every member who is not a viewer may edit.
     */
    public boolean isEditor() {
        return !isViewer();
    }

    public boolean isDelegate() {
        return inBinderList("delegates");
    }

    public boolean isTeam() {
        return getPropertyBoolValue("is_team");
    }

    public boolean isOrg() {
        return getPropertyBoolValue("is_org");
    }

    /**
     * The name of the team or org the member stands for.
     */
    public String getTeamName() {
        return getName();
    }

    public UserTeam getTeam() {
        if (!isTeam()) {
            return null;
        }
        UserTeam team = new UserTeam();
        team.setObjectId(mId);
        return team;
    }

    public boolean isDisabled() {
        return getPropertyBoolValue("is_disabled");
    }

    public String getPicture() {
        return getProperty("picture");
    }
}
