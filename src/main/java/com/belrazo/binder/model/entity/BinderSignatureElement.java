/*
 * Signature element on a page that links to its signee through the element_signature_signee
 * property and carries a localSigned flag kept only in memory.
 */
package com.belrazo.binder.model.entity;

import lib.common.util.text.TextUtil;

public class BinderSignatureElement extends BinderPageElement {
    private BinderSignee signee;
    /**
     * This flag is set only through setLocalSigned and is never read from or written to the
     * properties; isSigned reports the stored state separately.
     */
    private boolean localSigned;

    public BinderSignee getSignee() {
        String signeeId = super.getProperty("element_signature_signee");
        if (!TextUtil.isEmpty(signeeId)) {
            // The cached signee is rebuilt only when the id changes, so repeated calls return the
            // same instance; an empty id clears it.
            if (signee == null || !TextUtil.equals(signee.getId(), signeeId)) {
                signee = new BinderSignee();
                signee.setId(signeeId);
                signee.setObjectId(mObjectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    @Deprecated
    public boolean isAssignedToMe() {
        return super.getPropertyBoolValue("is_assigned_to_me");
    }

    public boolean isLocalSigned() {
        return this.localSigned;
    }

    public boolean isSigned() {
        return super.getPropertyBoolValue("is_signed");
    }

    public void setLocalSigned(boolean signed) {
        this.localSigned = signed;
    }
}
