/*
 * Holds a binder file's ids on the UI side and converts to and from BinderFile. It can also
 * produce a SignatureFile carrying the same two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

public class BinderFileVO extends EntityVO {
    public static final String KEY = "BinderFileVO";

    private boolean signFile = false;

    /**
     * Stores the remote id as the item id and leaves signFile unchanged.
     */
    public void copyFrom(final BinderFile remote) {
        this.setObjectId(remote.getObjectId());
        this.setItemId(remote.getId());
    }

    public BinderFile toBinderFile() {
        BinderFile remote = new BinderFile();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }

    public SignatureFile toSignatureFile() {
        SignatureFile remote = new SignatureFile();
        remote.setObjectId(this.getObjectId());
        remote.setId(this.getItemId());
        return remote;
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }
}
