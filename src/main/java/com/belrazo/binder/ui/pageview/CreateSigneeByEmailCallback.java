/*
 * Finishes the email-based signing flow once the signee has been created, reading the presenter
 * and signNow flag from the CreateSignatureFileByEmailCallback that started it. On success it
 * swaps the email-only assignee for the signee's actor and opens the chosen screen; on failure it
 * hides progress and shows a generic error.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class CreateSigneeByEmailCallback implements Interactor.Callback<BinderSignee> {
    final CreateSignatureFileByEmailCallback parent;

    CreateSigneeByEmailCallback(CreateSignatureFileByEmailCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(BinderSignee response) {
        // Replaces the assignee email set by the parent with the actor returned for the new
        // signee; this runs before the view check, so the shared state updates even with no view.
        AnnotationDataMgr.getInstance().setAssignee(response.getActor());
        Log.i(PagerPresenterImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            // Same branch as the parent's no-email path: signNow picks signing, otherwise field
            // assignment, both on the file the parent stored.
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
        // Ends the progress shown since file creation; the file stays stored on the presenter.
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            parent.presenter.view.showGenericError();
        }
    }
}
