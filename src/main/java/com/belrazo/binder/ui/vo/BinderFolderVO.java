/*
 * Carries a binder folder's ids: copyFrom takes the entity's id as item id and its object id as
 * object id, and toBinderFolder maps them back, so a round trip keeps both.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFolder;

public class BinderFolderVO extends EntityVO {
    public static final String KEY = "BinderFolderVO";

    public void copyFrom(final BinderFolder remote) {
        this.setObjectId(remote.getObjectId());
        this.setItemId(remote.getId());
    }

    public BinderFolder toBinderFolder() {
        BinderFolder remote = new BinderFolder();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }
}
