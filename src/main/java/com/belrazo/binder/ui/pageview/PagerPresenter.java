/*
 * Declares what the page viewer needs from the binder it shows: lifecycle calls, rights checks
 * that decide which menu entries appear, page and file operations, sharing and download links, and
 * the signing flow. The implementation expects this order: initialize with the binder first, then
 * onViewCreate and onViewDestroy around each view, and cleanup at the end. Most results come back
 * through PagerView rather than as return values. The boolean and element getters answer from
 * state that is already held.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;

import java.util.List;

/**
 * What the page viewer asks of the binder: rights, the page and file operations of its menus,
 * links, web notes, PDF passwords, and the steps of signing a file.
 */
public interface PagerPresenter {
    /**
     * Must come first. The implementation keeps the binder, sets up its file interactor and
     * subscribes to chooser events here.
     */
    void initialize(BinderObject binder);

    /**
     * Can be called for each new view. The implementation swaps in a fresh binder interactor and
     * reloads the binder every time.
     */
    void onViewCreate(PagerView view);

    /**
     * Only detaches the view; cleanup is the call that releases everything.
     */
    void onViewDestroy();

    void cleanup();

    /** While a clip records, changes are kept local. */
    void setLocalMode(boolean local);

    void setSignColors(String[] signerColors, String[] signerHandlerColors);

    boolean canWrite();

    boolean hasTodo();

    boolean hasAddFile();

    boolean isPublicConversation();

    boolean hasShareOption();

    boolean ownerHasDelegate();

    boolean isDelegateOrOwner();

    boolean hasCopyMoveToAnotherBinder();

    BinderMemberPrivileges getBinderMemberPrivileges();

    void checkBookmarkFlag(EntityBase entity);

    void setBookmark(EntityBase entity, boolean bookmark);

    SignatureFile getCurrentSignFile();

    boolean isClipSupported(BinderPage page);

    void createPositionComments(BinderPage page, int x, int y, String text, String richText, long duration,
                                List<String> mentionedUserIds);

    void updatePositionComment(BinderPage page, BinderPositionComment comment, float x, float y);

    void checkLockedFile(BinderFile file);

    void lockWebEditor(BinderPage page, String url, boolean lock);

    void updateWebNote(BinderPage page, String path);

    void editWebNote(BinderPage page);

    void validatePassword(BinderFile file, String password);

    void rotatePage(BinderPage page);

    /**
     * rotatePage only asks the view to confirm; this is the call that changes the page.
     */
    void rotatePageConfirmed(BinderPage page);

    void renamePage(BinderPage page, String name);

    void renameFile(BinderFile file, String name);

    void deleteFile(BinderFile file);

    void createTodo(String name, List<String> mentionedUserIds, BinderFile file);

    void createTodo(String name, List<String> mentionedUserIds, BinderPage page);

    void selectClipFile();

    void preNavigateToFlow(EntityBase entity, Bundle args, boolean modal);

    void preShowCommentCount(EntityBase entity);

    /** True when the host's share listener took the link. */
    boolean handleShareResource(String url, String name, String description);

    /** True when the failure was handled (nothing more to show). */
    boolean handleShareResourceFailed(int errorCode, String message);

    void shareFile(BinderFile file);

    void sharePage(BinderPage page);

    void requestDownloadUrl(String requestId, List<BinderPage> pages, boolean needConvert);

    void requestDownloadUrl(String requestId, BinderResource resource);

    // Signing

    boolean isSignSupported(EntityBase entity);

    boolean hasAnnotationOnFile(EntityBase entity);

    void startSignWithAnnotation(EntityBase entity, boolean withAnnotation);

    void createSignFile(EntityBase entity);

    void reloadPages(SignatureFile file);

    void getSigneeElements(SignatureFile file, String[] signerColors, String[] signerHandlerColors);

    /**
     * Answers through the callback, not by a return value. The implementation fails it when there
     * is no file or when the user is not among the signers.
     */
    void initSign(SignatureFile file, Interactor.Callback<Void> callback);

    void sumbitSigneeViewTime();

    /**
     * Next and previous step through the current user's own fields only, and give null past either
     * end.
     */
    BinderSignatureElement getNextSignElement(String elementId);

    BinderSignatureElement getPrevSignElement(String elementId);

    EntityBase getPageByElement(BinderSignatureElement element);

    boolean isAllElementSigned(String signerName);

    int getSignedElementCount();

    String getMySignature();

    String getMyInitials();

    /**
     * Checked before doneAssignField: true when every signer has at least one field.
     */
    boolean checkCanDoneAssignField();

    void doneAssignField();

    void resetSignedElements();

    /**
     * Submits the user's signed fields; declineSign is the refusing alternative.
     */
    void onSignConfirm(BinderFile file);

    void declineSign(SignatureFile file, String reason);

    void deleteSignFile();
}
