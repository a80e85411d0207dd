package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * The user's initials and signature for a file to sign: read, made, and written on the file.
 */
public interface SignatureInitialsPresenter {
    void initialize(SignatureFile file);

    void cleanup();

    void onViewCreate(SignatureInitialsView view);

    void onViewDestroy();

    void clearSignature();

    void createInitials(String initials, boolean anonymous);

    void createSignature(String path);

    String getInitials();

    void setsSignatureFileCallback(BinderObject binder);

    void getSignaturePath();

    void updateSigneeSignature(String path);
}
