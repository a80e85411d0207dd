package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A file sent for signing. Its "signees" list holds the signers in signing order; with ordered
 * signing only the first signer who has not yet submitted is signing.
 * Sign status: 0 none, 20 in progress, 30 completed, 40 declined.
 */
public class SignatureFile extends BinderFile {
    public static final Parcelable.Creator<SignatureFile> CREATOR = new Parcelable.Creator<SignatureFile>() {
        @Override
        public SignatureFile createFromParcel(Parcel in) {
            SignatureFile file = new SignatureFile();
            file.setObjectId(in.readString());
            file.setId(in.readString());
            return file;
        }

        @Override
        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };

    public int getSignStatus() {
        return getPropertyIntValue("sign_status");
    }

    public boolean isOrderSign() {
        return getPropertyBoolValue("is_order_sign");
    }

    public long getOrderNumber() {
        return getPropertyLongValue("order_number");
    }

    public BinderMember getCreator() {
        String creator = getProperty("creator");
        return creator == null || creator.isEmpty() ? null : new BinderMember(mObjectId, creator);
    }

    /**
     * The signed copy, once there is one.
     */
    public BinderResource getConvertedPdf() {
        String id = getProperty("converted_pdf");
        if (id == null || id.isEmpty()) {
            return null;
        }
        BinderResource resource = new BinderResource();
        resource.setObjectId(mObjectId);
        resource.setId(id);
        return resource;
    }

    /**
     * Every signer, in signing order.
     */
    public List<BinderSignee> getOrderedSignees() {
        List<BinderSignee> signees = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("signees");
        if (ids != null) {
            for (String id : ids) {
                BinderSignee signee = new BinderSignee();
                signee.setObjectId(mObjectId);
                signee.setId(id);
                signees.add(signee);
            }
        }
        return signees;
    }

    /**
     * The signers who still take part (not removed), in signing order.
     */
    public List<BinderSignee> getOrderedSigneesToSign() {
        List<BinderSignee> signees = getOrderedSignees();
        for (int i = signees.size() - 1; i >= 0; i--) {
            if (signees.get(i).isDeleted()) {
                signees.remove(i);
            }
        }
        return signees;
    }

    /**
     * The first signer in order who has not submitted, or null when all have.
     */
    public BinderSignee getCurrentSignee() {
        for (BinderSignee signee : getOrderedSigneesToSign()) {
            if (!signee.isSubmitted()) {
                return signee;
            }
        }
        return null;
    }

    /**
     * The signed-in user's signer entry, or null when the user is not a signer.
     */
    public BinderSignee mySignee() {
        for (BinderSignee signee : getOrderedSigneesToSign()) {
            UserObject actor = signee.getActor();
            if (actor != null && actor.isMyself()) {
                return signee;
            }
        }
        return null;
    }
}
