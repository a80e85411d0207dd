package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Me;

/**
 * The signed-in user's profile: initials and signature used for signing.
 */
public interface MyProfileInteractor extends Interactor {
    Me getCurrentUser();

    String getInitialsText();

    /**
     * The local path of the user's signature image, or "" when it is not here (yet).
     */
    String getSignature();

    void downloadUserSignature(EntityBase.OnDownloadListener listener);

    void clearUserSignature(Callback<Void> callback);

    void updateUserInitials(String initials, Callback<Void> callback);

    void updateUserSignature(String path, Callback<Void> callback);

    /**
     * Forgets what was kept of the user, as on sign-out.
     */
    void release();
}
