/*
 * A user's view of one binder: the getters read properties from the core under the user's object
 * id and the binder's id.
 */
package com.belrazo.binder.model.entity;

/**
 * A binder as an entry of a user's binders: the object id is the user's, the id the binder's.
 */
public class UserBinder extends EntityBase {
    public String getBinderId() {
        return mId;
    }

    public String getName() {
        return getProperty("name");
    }

    /**
     * A BinderObject for the binder itself: its object id is this entry's id, and its own id stays
     * unset.
     */
    public BinderObject getInnerBinder() {
        BinderObject binder = new BinderObject();
        binder.setObjectId(getBinderId());
        return binder;
    }

    /**
     * The owner is seen as a member of the binder; an unset or empty owner gives null.
     */
    public BinderMember getOwner() {
        String ownerId = getProperty("owner");
        return ownerId == null || ownerId.isEmpty() ? null : new BinderMember(getBinderId(), ownerId);
    }

    public String getSessionKey() {
        return getProperty("session_key");
    }

    public boolean isConversation() {
        return getPropertyBoolValue("is_conversation");
    }

    public boolean isMeet() {
        return getPropertyBoolValue("is_meet");
    }

    public boolean isMeetStarted() {
        return getPropertyBoolValue("is_meet_started");
    }

    public boolean isOrgPublicBinder() {
        return getPropertyBoolValue("is_org_public");
    }
}
