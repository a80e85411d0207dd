package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

/**
 * Picks the signers of a file to sign among the binder's members, or by e-mail.
 */
public interface SelectSignerPresenter {
    void initialize(BinderObject binder);

    void onViewCreate(SelectSignerView view);

    void onViewDestroy();

    void cleanup();

    void setSignatureFile(SignatureFile signatureFile);

    void createSignees(List<UserObject> users);

    void setSignByOrder(boolean signByOrder);
}
