/*
 * Finishes the UserObject-based signing flow after the signee is created, using the presenter and
 * signNow flag of the CreateSignatureFileCallback that started it. Unlike the email variant it
 * does not touch AnnotationDataMgr, because the parent already set the assignee.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class CreateSigneeCallback implements Interactor.Callback<BinderSignee> {
    final CreateSignatureFileCallback parent;

    CreateSigneeCallback(CreateSignatureFileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(BinderSignee response) {
        Log.i(PagerPresenterImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (parent.presenter.view != null) {
            // Progress has been shown since file creation and is hidden here before the next
            // screen opens.
            parent.presenter.view.hideProgress();
            // The parent's signNow flag chooses between signing immediately and assigning fields
            // on the stored file.
            if (parent.signNow) {
                parent.presenter.view.startSignNow(parent.presenter.signatureFile);
            } else {
                parent.presenter.view.startAssignFields(parent.presenter.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.i(PagerPresenterImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
        // With no view attached, failure is only logged.
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            parent.presenter.view.showGenericError();
        }
    }
}
