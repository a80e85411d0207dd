/*
 * Handles the result of creating a signature file when the signee is given only as an email
 * address. On success it stores the file on the presenter. If an email was supplied, it records
 * that email as the assignee in the shared AnnotationDataMgr and starts signee creation through a
 * fresh PageProfileInteractor, handing off to CreateSigneeByEmailCallback. That callback reads
 * this object's presenter and signNow fields to finish the flow. Without an email it ends the flow
 * itself, and every view step is skipped while the presenter's view is null.
 */
package com.belrazo.binder.ui.pageview;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class CreateSignatureFileByEmailCallback implements Interactor.Callback<SignatureFile> {
    final PagerPresenterImpl presenter;
    final String email;
    /**
     * Chooses the final screen, startSignNow when true and startAssignFields when false, both here
     * and in the signee callback.
     */
    final boolean signNow;

    CreateSignatureFileByEmailCallback(PagerPresenterImpl presenter, String email, boolean signNow) {
        this.presenter = presenter;
        this.email = email;
        this.signNow = signNow;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(PagerPresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Stored before the view check, so the file is kept even when no view is attached; the
        // signee callback later reads it back from the presenter.
        presenter.signatureFile = response;
        if (presenter.view != null) {
            // TextUtils.isEmpty treats both null and "" as no email, so either one takes the
            // direct path without creating a signee.
            if (!TextUtils.isEmpty(email)) {
                // Set initial assignee as the selected one
                AnnotationDataMgr.getInstance().setAssigneeEmail(email);

                PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                // The interactor is initialised on the new file's first page before createSignee
                // is called on it.
                pageProfileInteractor.init(presenter.signatureFile.getFirstPage(), null);
                // Progress is left showing here; CreateSigneeByEmailCallback hides it when signee
                // creation succeeds or fails.
                pageProfileInteractor.createSignee(email, new CreateSigneeByEmailCallback(this));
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
        // The error is logged even when there is no view, but the UI is only updated when one
        // exists.
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showGenericError();
        }
    }
}
