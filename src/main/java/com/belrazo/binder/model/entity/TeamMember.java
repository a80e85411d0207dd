package com.belrazo.binder.model.entity;

/**
 * A user in a team (object id: the team).
 */
public class TeamMember extends UserObject {
    public boolean isDisabled() {
        return getPropertyBoolValue("is_disabled");
    }
}
