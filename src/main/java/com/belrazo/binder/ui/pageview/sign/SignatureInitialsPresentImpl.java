/*
 * Presenter that saves a signer's initials and signature on a signature file and reports when that
 * file is deleted. initialize captures the file, its current signee, the creator's display name
 * and the profile interactor singleton. setsSignatureFileCallback then subscribes this object to
 * the binder's signature-file changes. createInitials runs a chain: a profile initials update
 * (skipped for anonymous signers), then saveInitials on the file's first page, then a signature
 * path from the profile cache, a download or the shared AnnotationDataMgr store, then
 * updateSigneeSignature and finally gotoSign on the view. Every call to the view is guarded by a
 * null check on mView, which onViewCreate sets and onViewDestroy clears, so results that arrive
 * later are dropped.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.List;

public class SignatureInitialsPresentImpl extends MvpPresenterBase<SignatureInitialsView, SignatureFile> implements SignatureInitialsPresenter, BinderFileFolderInteractor.OnSignatureFileCallback {
    public static final String TAG = "SignatureInitialsPresentImpl";

    /**
     * Display name of the file's creator, used in the deleted-file alert.
     */
    private String signerDisplayName;
    /**
     * Signee captured once in initialize; both page updates apply to this signee.
     */
    private BinderSignee signee;
    private SignatureFile signatureFile;
    private BinderFileFolderInteractorImpl fileFolderInteractor;
    MyProfileInteractor profileInteractor;

    @Override
    public void initialize(SignatureFile entity) {
        this.signatureFile = entity;
        // entity must be non-null, since its creator and current signee are read here.
        signerDisplayName = UserNameUtil.getDisplayName(entity.getCreator());

        signee = signatureFile.getCurrentSignee();

        profileInteractor = createProfileInteractor();
    }

    @Override
    public void cleanup() {
        // Releases the subscription made in setsSignatureFileCallback; the field is nulled so a
        // second call does nothing.
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(SignatureInitialsView view) {
        this.mView = view;
    }

    @Override
    public void onViewDestroy() {
        this.mView = null;
    }

    /**
     * A null or empty list does nothing; each entry equal to this file shows the alert once.
     */
    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFileList) {
        if (signatureFileList != null) {
            for (SignatureFile file : signatureFileList) {
                if (signatureFile.equals(file)) {
                    if (mView != null) {
                        mView.showFileWasDeletedError(signerDisplayName);
                    }
                }
            }
        }
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> signatureFileList) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFileList) {
    }

    @Override
    public void clearSignature() {
        if (mView != null) {
            mView.showProgress();
        }
        profileInteractor.clearUserSignature(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The shared path is cleared whether or not a view is attached.
                AnnotationDataMgr.getInstance().setMySignaturePath(null);
                if (mView != null) {
                    mView.hideProgress();
                    mView.clearSignatureResult(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.clearSignatureResult(false);
                }
            }
        });
    }

    @Override
    public void createInitials(final String initials, final boolean anonymous) {
        if (mView != null) {
            mView.showProgress();
        }

        if (anonymous) {
            saveInitials(initials, anonymous);
        } else {
            profileInteractor.updateUserInitials(initials, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    saveInitials(initials, anonymous);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSomeError();
                    }
                }
            });
        }
    }

    @Override
    public void createSignature(String path) {
        // Errors are reported to the view. On success the signature is downloaded again and the
        // result is only logged.
        profileInteractor.updateUserSignature(path, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                downloadMySignature();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mView != null) {
                    mView.showSomeError();
                }
            }
        });
    }

    /**
     * Calls the MyProfileInteractorImpl singleton directly instead of going through
     * profileInteractor; both download outcomes are only logged.
     */
    public void downloadMySignature() {
        MyProfileInteractorImpl.getInstance().downloadUserSignature(new EntityBase.OnDownloadListener() {

            @Override
            public void onProgressUpdate(String requestId, long bytesDone, long bytesTotal) {

            }

            @Override
            public void onComplete(String tag, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", tag, result);
            }

            @Override
            public void onError(String tag, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", tag, errorCode, errorMessage);
            }
        });
    }

    @Override
    public String getInitials() {
        return profileInteractor.getInitialsText();
    }

    @Override
    public void setsSignatureFileCallback(BinderObject binderObject) {
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderObject, null, this);
        fileFolderInteractor.subscribeSignatureFiles(null);
    }

    @Override
    public void getSignaturePath() {
        String sign_file = profileInteractor.getSignature();

        if (!StringUtils.isEmpty(sign_file)) {
            if (mView != null) {
                mView.showSignature(sign_file);
            }
        } else {
            profileInteractor.downloadUserSignature(new EntityBase.OnDownloadListener() {

                @Override
                public void onProgressUpdate(String requestId, long bytesDone, long bytesTotal) {

                }

                @Override
                public void onComplete(String tag, String result) {
                    if (mView != null) {
                        mView.showSignature(result);
                    }
                }

                @Override
                public void onError(String tag, int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Returns the shared profile interactor singleton.
     */
    MyProfileInteractor createProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * Uses a fresh page interactor bound to the file's first page. Initials reach the
     * AnnotationDataMgr cache only after the server update succeeds.
     */
    private void saveInitials(final String initials, final boolean anonymous) {
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(signatureFile.getFirstPage(), null);
        interactor.updateSigneeInitials(signee, initials, false, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {

                //save initials to AnnotationDataMgr mem cache
                AnnotationDataMgr.getInstance().setInitialsText(initials);

                // A signer who is not anonymous uses the cached profile signature or downloads it.
                // An anonymous signer uses the shared path that the fragment stored when the
                // editor returned.
                if (!anonymous) {
                    String signature = profileInteractor.getSignature();
                    if (TextUtils.isEmpty(signature)) {
                        profileInteractor.downloadUserSignature(new EntityBase.OnDownloadListener() {

                            @Override
                            public void onProgressUpdate(String requestId, long bytesDone, long bytesTotal) {

                            }

                            @Override
                            public void onComplete(String tag, String result) {
                                updateSigneeSignature(result);
                            }

                            @Override
                            public void onError(String tag, int errorCode, String errorMessage) {
                                if (mView != null) {
                                    mView.hideProgress();
                                    mView.showSomeError();
                                }
                            }
                        });
                    } else {
                        updateSigneeSignature(signature);
                    }
                } else {
                    updateSigneeSignature(AnnotationDataMgr.getInstance().getMySignaturePath());
                }
            }

            @Override
            public void onError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.showSomeError();
                }
            }
        });
    }

    @Override
    public void updateSigneeSignature(String result) {
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(signatureFile.getFirstPage(), null);

        interactor.updateSigneeSignature(signee, result, result, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.gotoSign();
                }
            }

            @Override
            public void onError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.showSomeError();
                }
            }
        });
    }
}
