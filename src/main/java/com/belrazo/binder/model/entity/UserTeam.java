/*
 * A team whose members are read from the core as a list of ids and wrapped as entities.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A team of users; its object id is the team's id.
 */
public class UserTeam extends EntityBase {
    public String getName() {
        return getProperty("name");
    }

    /**
     * Each id becomes a TeamMember in the team's object, in stored order; an unset list gives an
     * empty list.
     */
    public List<TeamMember> getMembers() {
        List<TeamMember> members = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("members");
        if (ids != null) {
            for (String id : ids) {
                TeamMember member = new TeamMember();
                member.setObjectId(mObjectId);
                member.setId(id);
                members.add(member);
            }
        }
        return members;
    }
}
