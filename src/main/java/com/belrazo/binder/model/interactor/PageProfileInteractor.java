package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;

import org.json.JSONArray;

/**
 * One page of a file, and the signers of the file sent for signing that it belongs to.
 */
public interface PageProfileInteractor extends Interactor {
    interface OnPageProfileCallback {
        void onSigneesUpdated();
    }

    void init(BinderPage page, OnPageProfileCallback callback);

    void createSignee(UserObject user, Callback<BinderSignee> callback);

    void createSignee(String email, Callback<BinderSignee> callback);

    /**
     * Adds the signers [{"user_id": ...} or {"email": ...}] in one request; the callback gets
     * the last one.
     */
    void createSignees(JSONArray signees, Callback<BinderSignee> callback);

    void updateSigneeInitials(BinderSignee signee, String initials, boolean saveToProfile, Callback<Void> callback);

    void updateSigneeSignature(BinderSignee signee, String signaturePath, String imagePath, Callback<Void> callback);
}
