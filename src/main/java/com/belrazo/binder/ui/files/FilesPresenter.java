package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * The files screen's work on one binder: browsing its folders and acting on files and folders.
 */
public interface FilesPresenter {
    void initialize(BinderObject binder);

    void onViewCreate(FilesView view);

    void onViewDestroy();

    void cleanup();

    void openFolder(BinderFolder folder);

    void backToParentFolder();

    void reloadCurrentFolder();

    boolean canWrite();

    boolean hasShareOption();

    boolean hasTodo();

    boolean hasCopyMoveToAnotherBinder();

    boolean ownerHasDelegate();

    boolean isDelegateOrOwner();

    void createFolder(String name);

    void deleteFiles(List<BinderFile> files);

    void deleteFolder(BinderFolder folder);

    void renameFile(BinderFile file, String name);

    void renameFolder(BinderFolder folder, String name);

    void rotateFile(BinderFile file);

    void shareFile(BinderFile file);

    void shareFiles(List<BinderFile> files);

    void shareFolder(BinderFolder folder);

    /** The files to copy once the user picked where to (an ActionEvent 125 on the bus). */
    void setCopiedFiles(List<BinderFile> files);

    /** The files to move once the user picked where to (an ActionEvent 126 on the bus). */
    void setMovedFiles(List<BinderFile> files);

    void addTodoItem(String title, List<String> mentionedUserIds, Interactor.Callback<BinderTodo> callback);

    void addTodoAttachments(BinderTodo todo, List<EntityBase> attachments);

    void declineSign(SignatureFile file, String reason);

    void cancelUploadingFile(BinderFile file);

    void requestDownloadUrl(String requestToken, BinderResource resource);

    void requestDownloadUrl(String requestToken, List<BinderPage> pages, boolean converted);

    void handleShareResourceFailed(int errorCode, String msg);
}
