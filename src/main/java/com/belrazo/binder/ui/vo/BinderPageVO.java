/*
 * Carries a binder page's ids: copyFrom puts the page's id in item id and its object id in object
 * id, and toBinderPage builds a new BinderPage from those two.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderPage;

public class BinderPageVO extends EntityVO {
    public static final String KEY = "BinderPageVO";

    public void copyFrom(final BinderPage remote) {
        this.setObjectId(remote.getObjectId());
        this.setItemId(remote.getId());
    }

    public BinderPage toBinderPage() {
        BinderPage remote = new BinderPage();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }
}
