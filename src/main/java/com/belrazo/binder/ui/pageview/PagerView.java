/*
 * Declares the screen operations that the page pager's presenter and its callbacks invoke on the
 * UI. Most server-backed actions come in pairs: a success method that receives the result, such as
 * a url, token and timeout, or a copied binder, and a failed method that receives an error code
 * and message. The signature-file callbacks in this package drive the signing flow through
 * startSignNow, startAssignFields and showGenericError, calling hideProgress first.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface PagerView extends MvpView {

    EntityBase getOpenedPage();

    EntityBase getCurrentPage();

    void doneCreatePositionComments();

    void updateViewsAfterRoleChange();

    void reloadBots(List<Bot> bots);

    void reloadBinderMembers(List<BinderMember> members);

    void closeView();

    void showBinderMemberPrivileges();

    void hideCommentsView();

    /**
     * The token and timeout are passed as strings alongside the url; the matching failure case
     * comes in the next method.
     */
    void onPagePublicViewUrlRequestSuccess(BinderPage page, String url, String token, String timeout);

    void onPagePublicViewUrlRequestFailed(int errorCode, String errorMsg);

    void onResourcePublicViewUrlRequestSuccess(BinderFile file, String url, String token, String timeout);

    void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg);

    /**
     * Reports the lock result as a status string rather than a boolean.
     */
    void onLockWebEditorSuccess(BinderPage page, String status);

    void onLockWebEditorFailed(int errorCode, String errorMsg);

    /**
     * The signing callbacks call this after hideProgress for any failure in file or signee
     * creation, so it needs no error code.
     */
    void showGenericError();

    void openPdf(BinderFile file, String url, String docId);

    void openWebEditor(BinderPage page, String url);

    void sharePage(EntityBase object);

    void onRequestDownloadUrlSuccess(String name, String url);

    void onRequestDownloadUrlFailed(int errorCode, String errorMsg);

    void showValidatingPassword(BinderFile file);

    /**
     * Takes the signature file rather than a page, so the view can refer to the file that was
     * deleted.
     */
    void showFileWasDeletedError(SignatureFile signatureFile);

    void showInvalidPassword(BinderFile file);

    void showFile(List<BinderFile> fileList);

    /**
     * Page copies and file copies report success separately, but both return the destination
     * UserBinder.
     */
    void onBinderPageCopyRequestSuccess(UserBinder resp);

    void onBinderFileCopyRequestSuccess(UserBinder resp);

    void onBinderPageCopyRequestFailed(int errorCode, String errorMsg);

    void onBinderFileCopyRequestFailed(int errorCode, String errorMsg);

    void navigateToFileSelector(Bundle args);

    /**
     * Carries the same signNow choice that the creation callbacks use to pick between signing and
     * assigning fields.
     */
    void navigateToViewSignFileAfterAssignField(SignatureFile sign, boolean signNow);

    void showPagesForSign(List<EntityBase> resultData);

    void showSignOptionMenu();

    void setSignFileName(SignatureFile sign);

    void jumpToPage(BinderPage page);

    void updateSigner();

    void showRotatePageConfirm(BinderPage page);

    void updateUIForSign(boolean sign);

    void toChooseSignee(SignatureFile sign);

    void doneSign();

    void doneAssignFieldsConfirmed();

    /**
     * This method and startAssignFields are the two exits of the signature-file creation flow; the
     * callbacks call exactly one, depending on their signNow flag, and only once the file and any
     * signee exist.
     */
    void startSignNow(SignatureFile sign);

    void startAssignFields(SignatureFile sign);

    void onBinderTodoRequestSuccess();

    void onBinderTodoRequestFailed(int errorCode, String errorMsg);

    void setCommentCount(int size);

    /**
     * isLinkFlow lets the caller mark the flow as reached through a link; extra navigation data
     * travels in args.
     */
    void navigateToFlow(BinderFlow binderFlow, Bundle args, boolean isLinkFlow);

    void refreshTitle();

    /**
     * Takes the same flag that SignActionBarView.setBookmarkActivated applies to its bookmark
     * icon.
     */
    void setBookmarkActivated(boolean activated);
}
