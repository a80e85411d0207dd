package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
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
}
