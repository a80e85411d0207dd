package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTransaction;

/**
 * Holds a binder transaction's object id and its id (as the item id), and copies them to and from
 * BinderTransaction.
 */
public class BinderTransactionVO extends EntityVO {

    public final static String KEY = "BinderTransactionVO";

    public void copyFrom(final BinderTransaction remote) {
        this.setObjectId(remote.getObjectId());
        this.setItemId(remote.getId());
    }

    public BinderTransaction toBinderTransaction() {
        BinderTransaction remote = new BinderTransaction();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }
}
