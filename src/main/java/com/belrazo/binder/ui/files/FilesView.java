package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * The files screen of one binder as its presenter sees it.
 */
public interface FilesView extends MvpView {
    void beforeFolderOpened(BinderFolder folder);

    void navigateTo(BinderFolder folder);

    void setListItems(List<BinderFolder> folders, List<BinderFile> files, boolean noScroll, boolean currentFolderChanged, long totalCount);

    void notifyFilesItemsAdded(List<BinderFile> list);

    void notifyFilesItemsDeleted(List<BinderFile> list);

    void notifyFilesItemsUpdated(List<BinderFile> list);

    void notifyFilesOrderUpdated();

    void notifyFolderChanged(BinderFolder curFolder, BinderFolder parentFolder);

    void notifyFolderItemsAdded(List<BinderFolder> list);

    void notifyFolderItemsDeleted(List<BinderFolder> list);

    void notifyFolderItemsUpdated(List<BinderFolder> list);

    void notifyPagesItemsDeleted(List<BinderPage> list);

    void onFileCopySuccess(UserBinder userBinder);

    void onFileCopyFailed();

    void onFileMoveSuccess(UserBinder userBinder);

    void onFileMoveFailed();

    <T> void onFileFolderRequestPublicViewUrlSuccess(T source, String publicViewUrl, String actionUrl, String title);

    <T> void onFileFolderRequestPublicViewUrlFailed(T source, int errorCode, String msg);

    void onRequestDownloadUrlSuccess(String downloadUrl, String fileName);

    void onRequestDownloadUrlFailed(int errorCode, String msg);

    void onSignatureFilesDeleted(List<SignatureFile> deletedSignFiles);

    void reloadBinderMembers(List<BinderMember> items);

    void reloadBots(List<Bot> items);

    void showFileWasDeletedError();

    void showGenericError();

    void showFooter(boolean show);

    void updateFileUploadProgress(BinderFile resource);

    void updateViewsAfterRoleChange();
}
