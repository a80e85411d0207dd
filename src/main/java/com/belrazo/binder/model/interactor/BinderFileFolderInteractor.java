package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

/**
 * The files and folders of one binder, and its files sent for signing.
 */
public interface BinderFileFolderInteractor extends Interactor {
    /**
     * Changes of the files followed by subscribeSubFiles.
     */
    interface OnFilesCallback {
        void onFilesCreated(List<BinderFile> files);

        void onFilesUpdated(List<BinderFile> files);

        void onFilesDeleted(List<BinderFile> files);
    }

    /**
     * Changes of the files followed by subscribeSignatureFiles.
     */
    interface OnSignatureFileCallback {
        void onSignatureFilesCreated(List<SignatureFile> files);

        void onSignatureFilesUpdated(List<SignatureFile> files);

        void onSignatureFilesDeleted(List<SignatureFile> files);
    }

    /**
     * Changes of the folders followed by subscribeSubFolders.
     */
    interface OnFoldersCallback {
        void onFoldersCreated(List<BinderFolder> folders);

        void onFoldersUpdated(List<BinderFolder> folders);

        void onFoldersDeleted(List<BinderFolder> folders);
    }

    void init(BinderObject binder, OnFilesCallback filesCallback, OnSignatureFileCallback signatureFileCallback);

    void cleanup();

    /**
     * The files of the folder, or of the binder itself when folder is null; later changes go to
     * the OnFilesCallback.
     */
    void subscribeSubFiles(BinderFolder folder, Callback<List<BinderFile>> callback);

    void subscribeSignatureFiles(Callback<List<SignatureFile>> callback);

    void deleteFiles(List<BinderFile> files, Callback<Void> callback);

    void cancelUploadingFile(BinderFile file, Callback<Void> callback);

    /**
     * The folders in the folder, or at the binder's top level when folder is null; later
     * changes go to changes.
     */
    void subscribeSubFolders(BinderFolder folder, Callback<List<BinderFolder>> callback, OnFoldersCallback changes);

    /** A new folder in parent (null: the top level). */
    void createFolder(BinderFolder parent, String name, Callback<Void> callback);

    void renameFile(BinderFile file, String name, Callback<Void> callback);

    void renameFolder(BinderFolder folder, String name, Callback<Void> callback);

    /** Deletes the folder with what it holds. */
    void deleteFolder(BinderFolder folder, Callback<Void> callback);

    /** Turns the file's pages by 90 degrees. */
    void rotateFile(BinderFile file, Callback<Void> callback);

    /** Moves (or copies) the files into the folder (null: the top level) of the binder. */
    void moveFiles(List<BinderFile> files, String toBinderId, BinderFolder toFolder, Callback<Void> callback);

    void copyFiles(List<BinderFile> files, String toBinderId, BinderFolder toFolder, Callback<Void> callback);

    /** A link anyone may open to a file, a folder, or a list of files. */
    void requestPublicViewUrl(Object source, Callback<String> callback);

    /**
     * The URL to download the resource, or a PDF of the pages, from; completes with the URL
     * and the name to save it under.
     */
    void requestDownloadUrl(BinderResource resource, List<BinderPage> pages, Callback<String[]> callback);

    /** Attaches files or pages to the to-do. */
    void addTodoAttachments(BinderTodo todo, List<EntityBase> attachments, Callback<Void> callback);

    /** Declines to sign the file, with the reason. */
    void declineSignature(SignatureFile file, String reason, Callback<Void> callback);
}
