/*
 * Handles the result of creating a signature file when the signee is already known as a
 * UserObject. On success the file is saved on the presenter. With a non-null assignee, that user
 * becomes the assignee in the shared AnnotationDataMgr and a new PageProfileInteractor creates the
 * signee, with CreateSigneeCallback finishing the flow through this object's fields. With no
 * assignee the progress indicator is hidden and the view opens either signing or field assignment,
 * depending on signNow. Every UI call is guarded by a non-null presenter view.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class CreateSignatureFileCallback implements Interactor.Callback<SignatureFile> {
    final PagerPresenterImpl presenter;
    /**
     * A null assignee means no signee is created and the flow goes straight to the chosen screen.
     */
    final UserObject assignee;
    final boolean signNow;

    CreateSignatureFileCallback(PagerPresenterImpl presenter, UserObject assignee, boolean signNow) {
        this.presenter = presenter;
        this.assignee = assignee;
        this.signNow = signNow;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(PagerPresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Set unconditionally, so the presenter keeps the file even if the view has gone;
        // CreateSigneeCallback passes presenter.signatureFile on to the view.
        presenter.signatureFile = response;
        if (presenter.view != null) {
            if (assignee != null) {
                // Set initial assignee as the selected one
                AnnotationDataMgr.getInstance().setAssignee(assignee);

                PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                // createSignee works on the page the interactor was initialised with, here the
                // file's first page.
                pageProfileInteractor.init(presenter.signatureFile.getFirstPage(), null);
                // hideProgress is deferred to CreateSigneeCallback, which runs on both success and
                // failure.
                pageProfileInteractor.createSignee(assignee, new CreateSigneeCallback(this));
            } else {
                presenter.view.hideProgress();
                if (signNow) {
                    presenter.view.startSignNow(presenter.signatureFile);
                } else {
                    presenter.view.startAssignFields(presenter.signatureFile);
                }
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(PagerPresenterImpl.TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
        // Hides progress and shows the generic error only when a view is attached; otherwise only
        // the log remains.
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showGenericError();
        }
    }
}
