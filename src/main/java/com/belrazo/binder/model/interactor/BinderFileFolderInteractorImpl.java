/*
 * Turns calls on the files and folders of one binder into core requests sent through the SDK, and
 * follows file, signature-file and folder lists with long requests. init must come first: it
 * stores the binder whose object id every request carries and the callbacks for file and
 * signature-file changes. subscribe keeps each long request in subscriptions until cleanup
 * unregisters them and drops those two callbacks, after which their change replies are no longer
 * reported. Change replies are split by changes into added, updated and other lists, and each
 * non-empty list goes to its callback. One-shot commands mostly go through send, which packs
 * name/value pairs and completes a Callback<Void>.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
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

    /**
     * Taken once when the interactor is created; every request below goes through it.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Set by init; every request takes its object id from here, so a call before init fails on
     * null.
     */
    private BinderObject binder;
    /**
     * These two receive change replies of file and signature-file subscriptions; cleanup sets them
     * to null so later replies are dropped.
     */
    private OnFilesCallback filesCallback;
    private OnSignatureFileCallback signatureFileCallback;
    /**
     * Each long request sent by subscribe, kept so cleanup can unregister it; cleared afterwards,
     * so a second cleanup does nothing.
     */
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
        // A null itemId follows the binder's own list; a folder id follows that folder's list.
        JsonRequest request = Requests.create("RETRIEVE_LIST", binder.getObjectId());
        request.setItemId(itemId);
        request.addDataItem("property", property);
        // Recorded before sending, so cleanup can unregister it even when no reply has come yet.
        subscriptions.add(request);
        // The listener is registered under the request's id before the long request goes out, so
        // it is in place for the first reply.
        sdk.registerSubscribeListener(request.getRequestId(), listener);
        sdk.sendLongRequest(request);
    }

    /**
     * Sorts a change reply into three lists by each item's operation: index 0 ADD, 1 UPDATE, 2 any
     * other value, a missing one included. Items [ADD a, DELETE b, UPDATE c] give [[a], [c], [b]].
     * A failed reply, or one with no items under key, gives three empty lists, so no callback
     * fires.
     */
    private <T extends EntityBase> List<List<T>> changes(JsonResponse response, String key, Requests.Factory<T> factory) {
        List<List<T>> changes = new ArrayList<>();
        // All three lists exist even when empty, so callers can index 0 to 2 without checks.
        for (int i = 0; i < 3; i++) {
            changes.add(new ArrayList<T>());
        }
        JsonResponseData data = response.getDatas();
        List<JsonResponseData> items = data == null ? null : data.datasWithKey(key);
        if (response.isRequestSuccess() && items != null) {
            for (JsonResponseData item : items) {
                int at = "ADD".equals(item.stringValueWithKey("operation")) ? 0
                        : "UPDATE".equals(item.stringValueWithKey("operation")) ? 1 : 2;
                // Each item becomes a new entity of the factory's type, named by this binder's
                // object id and the item's id.
                T entity = factory.create();
                entity.setObjectId(binder.getObjectId());
                entity.setId(item.stringValueWithKey("id"));
                changes.get(at).add(entity);
            }
        }
        return changes;
    }

    /**
     * Stateless factories: each create call returns a new entity with no names set, which the
     * caller then fills in.
     */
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
        // A null folder follows the files at the binder's top level.
        subscribe(folder == null ? null : folder.getId(), "files", new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // With no callback the first list is ignored, but change replies still reach
                // filesCallback.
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
                // Lists are reported created, updated, deleted, in that order, and an empty list
                // is never passed on.
                List<List<BinderFile>> changes = changes(response, "files", FILES);
                // Null after cleanup, or when init got null; then the changes are dropped.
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
        // Always follows the binder-level list; signature files are not followed per folder.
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
                // Same split and order as for plain files, built as SignatureFile entities.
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
        // The files are named by file_ids in the order given; an empty list sends an empty id
        // list.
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
        // The file is named by data under file_id rather than by the item id.
        request.addDataItem("file_id", file.getId());
        Log.d(TAG, "cancelUploadingFile(), req={}", request);
        sdk.sendRequest(request, Requests.toVoid(callback));
    }

    private static final Requests.Factory<BinderFolder> FOLDERS = new Requests.Factory<BinderFolder>() {
        @Override
        public BinderFolder create() {
            return new BinderFolder();
        }
    };

    @Override
    public void subscribeSubFolders(BinderFolder folder, final Callback<List<BinderFolder>> callback,
                                    final OnFoldersCallback foldersCallback) {
        // Unlike files, folder changes go to the callback passed here, not to one stored by init.
        subscribe(folder == null ? null : folder.getId(), "folders", new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Requests.entities(response.getDatas(), "folders", binder.getObjectId(), FOLDERS));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                List<List<BinderFolder>> changes = changes(response, "folders", FOLDERS);
                // A null changes callback means only the first list is wanted; later changes are
                // skipped.
                if (foldersCallback != null) {
                    if (!changes.get(0).isEmpty()) {
                        foldersCallback.onFoldersCreated(changes.get(0));
                    }
                    if (!changes.get(1).isEmpty()) {
                        foldersCallback.onFoldersUpdated(changes.get(1));
                    }
                    if (!changes.get(2).isEmpty()) {
                        foldersCallback.onFoldersDeleted(changes.get(2));
                    }
                }
            }
        });
    }

    /**
     * Builds and sends a one-shot request on this binder. data holds name/value pairs: each name
     * at an even index, which must be a String, with its value right after it, so data must have
     * an even length; ("name", "Q3") adds one item called name.
     */
    private void send(String type, String itemId, Callback<Void> callback, Object... data) {
        JsonRequest request = Requests.create(type, binder.getObjectId());
        // itemId may be null, as for a top-level folder or a transfer of files.
        request.setItemId(itemId);
        for (int i = 0; i < data.length; i += 2) {
            request.addDataItem((String) data[i], data[i + 1]);
        }
        Log.d(TAG, "send(), req={}", request);
        sdk.sendRequest(request, Requests.toVoid(callback));
    }

    /**
     * One id per entity, in list order; an empty list gives an empty list.
     */
    private static List<String> ids(List<? extends EntityBase> entities) {
        List<String> ids = new ArrayList<>();
        for (EntityBase entity : entities) {
            ids.add(entity.getId());
        }
        return ids;
    }

    @Override
    public void createFolder(BinderFolder parent, String name, Callback<Void> callback) {
        // A null parent sends no item id, which makes a top-level folder.
        send("CREATE_FOLDER", parent == null ? null : parent.getId(), callback, "name", name);
    }

    @Override
    public void renameFile(BinderFile file, String name, Callback<Void> callback) {
        // Renaming a file and a folder differ only in the request type; the new name travels as
        // data.
        send("RENAME_FILE", file.getId(), callback, "name", name);
    }

    @Override
    public void renameFolder(BinderFolder folder, String name, Callback<Void> callback) {
        send("RENAME_FOLDER", folder.getId(), callback, "name", name);
    }

    @Override
    public void deleteFolder(BinderFolder folder, Callback<Void> callback) {
        // Only the folder id is sent, with no data items.
        send("DELETE_FOLDER", folder.getId(), callback);
    }

    @Override
    public void rotateFile(BinderFile file, Callback<Void> callback) {
        // Each call asks for one fixed 90-degree turn.
        send("ROTATE_FILE", file.getId(), callback, "angle", 90);
    }

    /**
     * Shared by move and copy, which differ only in type. to_folder_id is added only when a folder
     * is given; without it the files go to the top level of the target binder.
     */
    private void transfer(String type, List<BinderFile> files, String toBinderId, BinderFolder toFolder, Callback<Void> callback) {
        if (toFolder == null) {
            send(type, null, callback, "file_ids", ids(files), "to_board_id", toBinderId);
        } else {
            send(type, null, callback, "file_ids", ids(files), "to_board_id", toBinderId, "to_folder_id", toFolder.getId());
        }
    }

    @Override
    public void moveFiles(List<BinderFile> files, String toBinderId, BinderFolder toFolder, Callback<Void> callback) {
        transfer("MOVE_FILES", files, toBinderId, toFolder, callback);
    }

    @Override
    public void copyFiles(List<BinderFile> files, String toBinderId, BinderFolder toFolder, Callback<Void> callback) {
        transfer("COPY_FILES", files, toBinderId, toFolder, callback);
    }

    @Override
    public void requestPublicViewUrl(Object source, final Callback<String> callback) {
        JsonRequest request = Requests.create("CREATE_PUBLIC_VIEW_URL", binder.getObjectId());
        // A List is taken as several files, and its elements must be entities or the cast throws
        // ClassCastException. Anything else must itself be an entity, whose id becomes the item
        // id.
        if (source instanceof List) {
            List<EntityBase> files = new ArrayList<>();
            for (Object file : (List<?>) source) {
                files.add((EntityBase) file);
            }
            request.addDataItem("file_ids", ids(files));
        } else {
            request.setItemId(((EntityBase) source).getId());
        }
        // callback must not be null here, as it is called with no check.
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    // Completes with the single public_view_url value of the reply.
                    callback.onCompleted(response.getDatas().stringValueWithKey("public_view_url"));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void requestDownloadUrl(BinderResource resource, List<BinderPage> pages, final Callback<String[]> callback) {
        JsonRequest request = Requests.create("GET_DOWNLOAD_URL", binder.getObjectId());
        // A resource wins over pages; pages are used only when resource is null, and must then be
        // non-null.
        if (resource != null) {
            request.addDataItem("resource", resource.getId());
        } else {
            request.addDataItem("page_ids", ids(pages));
        }
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    // Completes with a two-element array: [0] the URL, [1] the name to save it
                    // under.
                    callback.onCompleted(new String[]{data.stringValueWithKey("url"), data.stringValueWithKey("name")});
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addTodoAttachments(BinderTodo todo, List<EntityBase> attachments, Callback<Void> callback) {
        // The to-do is the item; the attachments, files or pages, go by id as reference_ids.
        send("CREATE_TODO_REFERENCES", todo.getId(), callback, "reference_ids", ids(attachments));
    }

    @Override
    public void declineSignature(SignatureFile file, String reason, Callback<Void> callback) {
        // The signature file is the item and the reason goes as data under reason.
        send("DECLINE_SIGNATURE", file.getId(), callback, "reason", reason);
    }
}
