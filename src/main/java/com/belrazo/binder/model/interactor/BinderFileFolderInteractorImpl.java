package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The default implementation of {@link BinderFileFolderInteractor}. Each subscription reports
 * its first list to the given callback and later changes to the callback of init.
 */
public class BinderFileFolderInteractorImpl implements BinderFileFolderInteractor {
    private static final String TAG = "BinderFileFolderInteractorImpl";

    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderObject binder;
    private OnFilesCallback filesCallback;
    private OnSignatureFileCallback signatureFileCallback;
    private final List<JsonRequest> subscriptions = new ArrayList<>();

    @Override
    public void init(BinderObject binder, OnFilesCallback filesCallback, OnSignatureFileCallback signatureFileCallback) {
        this.binder = binder;
        this.filesCallback = filesCallback;
        this.signatureFileCallback = signatureFileCallback;
    }

    @Override
    public void cleanup() {
        for (JsonRequest request : subscriptions) {
            sdk.unregisterLongRequest(request);
        }
        subscriptions.clear();
        filesCallback = null;
        signatureFileCallback = null;
    }

    /**
     * Follows the list under property of the binder, or of the item, and hands each reply to
     * the listener.
     */
    private void subscribe(String itemId, String property, MxBinderSdk.OnSubscribeListener listener) {
        JsonRequest request = Requests.create("RETRIEVE_LIST", binder.getObjectId());
        request.setItemId(itemId);
        request.addDataItem("property", property);
        subscriptions.add(request);
        sdk.registerSubscribeListener(request.getRequestId(), listener);
        sdk.sendLongRequest(request);
    }

    private <T extends EntityBase> List<List<T>> changes(JsonResponse response, String key, Requests.Factory<T> factory) {
        List<List<T>> changes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            changes.add(new ArrayList<T>());
        }
        JsonResponseData data = response.getDatas();
        List<JsonResponseData> items = data == null ? null : data.datasWithKey(key);
        if (response.isRequestSuccess() && items != null) {
            for (JsonResponseData item : items) {
                int at = "ADD".equals(item.stringValueWithKey("operation")) ? 0
                        : "UPDATE".equals(item.stringValueWithKey("operation")) ? 1 : 2;
                T entity = factory.create();
                entity.setObjectId(binder.getObjectId());
                entity.setId(item.stringValueWithKey("id"));
                changes.get(at).add(entity);
            }
        }
        return changes;
    }

    private static final Requests.Factory<BinderFile> FILES = new Requests.Factory<BinderFile>() {
        @Override
        public BinderFile create() {
            return new BinderFile();
        }
    };

    private static final Requests.Factory<SignatureFile> SIGNATURE_FILES = new Requests.Factory<SignatureFile>() {
        @Override
        public SignatureFile create() {
            return new SignatureFile();
        }
    };

    @Override
    public void subscribeSubFiles(BinderFolder folder, final Callback<List<BinderFile>> callback) {
        subscribe(folder == null ? null : folder.getId(), "files", new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Requests.entities(response.getDatas(), "files", binder.getObjectId(), FILES));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                List<List<BinderFile>> changes = changes(response, "files", FILES);
                if (filesCallback != null) {
                    if (!changes.get(0).isEmpty()) {
                        filesCallback.onFilesCreated(changes.get(0));
                    }
                    if (!changes.get(1).isEmpty()) {
                        filesCallback.onFilesUpdated(changes.get(1));
                    }
                    if (!changes.get(2).isEmpty()) {
                        filesCallback.onFilesDeleted(changes.get(2));
                    }
                }
            }
        });
    }

    @Override
    public void subscribeSignatureFiles(final Callback<List<SignatureFile>> callback) {
        subscribe(null, "signature_files", new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Requests.entities(response.getDatas(), "signature_files", binder.getObjectId(), SIGNATURE_FILES));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                List<List<SignatureFile>> changes = changes(response, "signature_files", SIGNATURE_FILES);
                if (signatureFileCallback != null) {
                    if (!changes.get(0).isEmpty()) {
                        signatureFileCallback.onSignatureFilesCreated(changes.get(0));
                    }
                    if (!changes.get(1).isEmpty()) {
                        signatureFileCallback.onSignatureFilesUpdated(changes.get(1));
                    }
                    if (!changes.get(2).isEmpty()) {
                        signatureFileCallback.onSignatureFilesDeleted(changes.get(2));
                    }
                }
            }
        });
    }

    @Override
    public void deleteFiles(List<BinderFile> files, Callback<Void> callback) {
        JsonRequest request = Requests.create("DELETE_FILES", binder.getObjectId());
        List<String> ids = new ArrayList<>();
        for (BinderFile file : files) {
            ids.add(file.getId());
        }
        request.addDataItem("file_ids", ids);
        Log.d(TAG, "deleteFiles(), req={}", request);
        sdk.sendRequest(request, Requests.toVoid(callback));
    }

    /**
     * Stops the upload of the file, which then never appears in the binder.
     */
    @Override
    public void cancelUploadingFile(BinderFile file, Callback<Void> callback) {
        JsonRequest request = Requests.create("CANCEL_UPLOAD_FILE", binder.getObjectId());
        request.addDataItem("file_id", file.getId());
        Log.d(TAG, "cancelUploadingFile(), req={}", request);
        sdk.sendRequest(request, Requests.toVoid(callback));
    }
}
