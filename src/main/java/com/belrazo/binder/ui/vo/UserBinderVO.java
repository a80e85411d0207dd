package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A binder as an entry of the user's binders: object id the user's, item id the binder's.
 */
public class UserBinderVO extends EntityVO {
    public static final String KEY = "UserBinderVO";

    public void copyFrom(final UserBinder remote) {
        this.setObjectId(remote.getObjectId());
        this.setItemId(remote.getId());
    }

    public UserBinder toUserBinder() {
        UserBinder remote = new UserBinder();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }
}
