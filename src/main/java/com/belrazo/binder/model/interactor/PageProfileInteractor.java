package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;

import org.json.JSONArray;

/**
 * One page of a file: the elements drawn on it, and the signers of the file sent for signing that
 * it belongs to.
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

    /**
     * A new element on the page from its SVG tag; a sign field names the user who signs it
     * (assigneeId, else null). resourcePath, when given, is the local file of the image the tag
     * names. The callback gets the element's id.
     */
    void createElement(String svgTag, int type, String assigneeId, String resourcePath, Callback<String> callback);

    void updateElement(String elementId, String svgTag, int type, String resourcePath, Callback<Void> callback);

    void deleteElement(String elementId, Callback<Void> callback);

    /** The local file of the resource (an image) the element names. */
    void downloadElementResource(String elementId, String resourceName, Callback<String> callback);
}
