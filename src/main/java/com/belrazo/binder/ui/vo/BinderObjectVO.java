/*
 * Holds a binder object's ids for the UI and converts to and from BinderObject.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderObject;

public class BinderObjectVO extends EntityVO {
    public static final String KEY = "BinderObjectVO";

    private String innerObjectId;

    /**
     * innerObjectId gets the same remote object id as objectId, and toBinderObject does not carry
     * it back.
     */
    public void copyFrom(final BinderObject remote) {
        this.setObjectId(remote.getObjectId());
        this.setItemId(remote.getId());
        this.setInnerObjectId(remote.getObjectId());
    }

    public BinderObject toBinderObject() {
        BinderObject remote = new BinderObject();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }


    public String getInnerObjectId() {
        return innerObjectId;
    }

    public void setInnerObjectId(String innerObjectId) {
        this.innerObjectId = innerObjectId;
    }
}
