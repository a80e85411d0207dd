/*
 * Presenter that drives the files screen for one binder. initialize creates the interactors and
 * registers on the bus. onViewCreate attaches the view, loads the binder, then its owner
 * capabilities and members, and starts following the current folder. onViewDestroy only detaches
 * the view, while cleanup unregisters from the bus and ends both interactors. path is the shared
 * navigation state: openFolder and backToParentFolder edit it, and load moves the file
 * interactor's subscriptions to the folder at its end. Results and change callbacks reach the view
 * only while one is attached, so answers that arrive after onViewDestroy are dropped.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The files screen's presenter over the core: the folders and files of the open folder (and the
 * folders above it), kept current through subscriptions, and the file and folder actions. The
 * org's tags decide about to-dos ("Show_Todo") and copies to other binders
 * ("Copy_To_Another_Binder"); a value "0" turns them off. Copy and move targets arrive on the
 * bus as ActionEvent 125 (copy) or 126 (move) with the target binder as source and the folder
 * (null: its top level) as tag. The sign folder holds the binder's files sent for signing.
 */
public class FilesPresenterImpl implements FilesPresenter, FilesDataProvider, PageElementsDataProvider,
        BinderFileFolderInteractor.OnFilesCallback, BinderFileFolderInteractor.OnFoldersCallback,
        BinderFileFolderInteractor.OnSignatureFileCallback {
    private static final String TAG = "FilesPresenterImpl";
    /**
     * Event types of the bus events that carry a copy or move target. onTargetPicked ignores every
     * other type.
     */
    static final int ACTION_COPY = 125;
    static final int ACTION_MOVE = 126;

    private BinderObject binder;
    private FilesView view;
    private BinderFileFolderInteractor fileInteractor;
    private BinderInteractor binderInteractor;
    /** The folders from the top level down to the open one; empty at the top level. */
    private final List<BinderFolder> path = new ArrayList<>();
    /**
     * Null until fetchOwnerCap answers. Until then tagOn treats every tag as on, and
     * ownerHasDelegate is false.
     */
    private Map<String, Object> ownerCap;
    /**
     * Files waiting for a target. onTargetPicked takes one of these lists and then clears both.
     */
    private List<BinderFile> copiedFiles;
    private List<BinderFile> movedFiles;

    @Override
    public void initialize(BinderObject binder) {
        this.binder = binder;
        fileInteractor = new BinderFileFolderInteractorImpl();
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(null);
        // Registering lets onTargetPicked receive events; cleanup is the matching unregister.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(FilesView view) {
        this.view = view;
        view.showProgress();
        // The binder is loaded before its owner capabilities and members are requested. The folder
        // loading at the end of this method does not wait for it.
        binderInteractor.load(binder.getObjectId(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                binderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                    @Override
                    public void onCompleted(Map<String, Object> cap) {
                        ownerCap = cap;
                        // The qualified field is read rather than the captured view parameter, so
                        // answers that arrive after onViewDestroy see null and are dropped.
                        if (FilesPresenterImpl.this.view != null) {
                            // The capabilities change what hasTodo, hasCopyMoveToAnotherBinder and
                            // ownerHasDelegate return, so the view asks again.
                            FilesPresenterImpl.this.view.updateViewsAfterRoleChange();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "fetchOwnerCap: {} {}", errorCode, message);
                    }
                });
                binderInteractor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
                    @Override
                    public void onCompleted(List<BinderMember> members) {
                        if (FilesPresenterImpl.this.view != null) {
                            FilesPresenterImpl.this.view.reloadBinderMembers(members);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (FilesPresenterImpl.this.view != null) {
                    FilesPresenterImpl.this.view.hideProgress();
                    FilesPresenterImpl.this.view.showError(message);
                }
            }
        });
        load(getCurrentFolder(), false);
    }

    @Override
    public void onViewDestroy() {
        // Subscriptions and the bus registration stay until cleanup; their callbacks meanwhile
        // find no view.
        view = null;
    }

    @Override
    public void cleanup() {
        BusProvider.getInstance().unregister(this);
        fileInteractor.cleanup();
        binderInteractor.cleanup();
    }

    @Override
    public BinderFolder getCurrentFolder() {
        // Example: path [A, B] gives B, and an empty path gives null, the top level.
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Follows the folders and files of folder (null: the top level) in place of the last one's. */
    private void load(final BinderFolder folder, final boolean changed) {
        if (view != null) {
            // The view is told first, before any data for the folder arrives.
            view.beforeFolderOpened(folder);
        }
        // Ending and then re-initializing the file interactor drops the previous folder's
        // subscriptions, so only the new folder's changes reach this presenter's callbacks.
        fileInteractor.cleanup();
        fileInteractor.init(binder, this, this);
        fileInteractor.subscribeSubFolders(folder, new Interactor.Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(final List<BinderFolder> folders) {
                // A single sink for both file sources, so the sign folder and ordinary folders
                // reach the view the same way. It copies the list to turn List<? extends
                // BinderFile> into List<BinderFile>.
                final Interactor.Callback<List<? extends BinderFile>> shown = new Interactor.Callback<List<? extends BinderFile>>() {
                    @Override
                    public void onCompleted(List<? extends BinderFile> found) {
                        List<BinderFile> files = new ArrayList<BinderFile>(found);
                        if (view != null) {
                            view.hideProgress();
                            view.navigateTo(folder);
                            // Files are requested only after folders arrive, so the view gets both
                            // lists together. The count is their sum: 2 folders and 5 files give
                            // 7.
                            view.setListItems(folders, files, false, changed, folders.size() + files.size());
                            view.showFooter(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        onLoadFailed(errorCode, message);
                    }
                };
                // The sign folder lists the binder's signature files instead of its own sub-files.
                // The return stops the ordinary sub-file subscription from starting as well.
                if (folder != null && folder.isSignFolder()) {
                    fileInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {
                        @Override
                        public void onCompleted(List<SignatureFile> files) {
                            shown.onCompleted(files);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            shown.onError(errorCode, message);
                        }
                    });
                    return;
                }
                fileInteractor.subscribeSubFiles(folder, new Interactor.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> files) {
                        shown.onCompleted(files);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        shown.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                onLoadFailed(errorCode, message);
            }
        }, this);
    }

    private void onLoadFailed(int errorCode, String message) {
        Log.w(TAG, "load: {} {}", errorCode, message);
        if (view != null) {
            view.hideProgress();
            view.showError(message);
        }
    }

    @Override
    public void openFolder(BinderFolder folder) {
        // Example with path [A, B, C]: opening B cuts the path to [A, B], opening D (not on the
        // path) gives [A, B, C, D], and opening null clears it to the top level.
        int at = path.indexOf(folder);
        if (folder == null) {
            path.clear();
        } else if (at >= 0) {
            path.subList(at + 1, path.size()).clear();
        } else {
            path.add(folder);
        }
        // true tells the view that the current folder changed.
        load(folder, true);
    }

    @Override
    public void backToParentFolder() {
        // At the top level the path stays empty and the top level is reloaded.
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
        }
        load(getCurrentFolder(), true);
    }

    @Override
    public void reloadCurrentFolder() {
        // The folder stays the same, so changed is false.
        load(getCurrentFolder(), false);
    }

    @Override
    public boolean canWrite() {
        return binder.canWrite();
    }

    @Override
    public boolean hasShareOption() {
        return true;
    }

    private boolean tagOn(String tag) {
        Object tags = ownerCap == null ? null : ownerCap.get("tags");
        // A tag is off only when ownerCap has a tags map whose value for it reads "0" as a string:
        // both {Show_Todo: 0} and {Show_Todo: "0"} turn it off. A missing tag reads "null" and
        // stays on, as it also does when there is no cap or no tags map.
        return !(tags instanceof Map) || !"0".equals(String.valueOf(((Map<?, ?>) tags).get(tag)));
    }

    @Override
    public boolean hasTodo() {
        return tagOn("Show_Todo");
    }

    @Override
    public boolean hasCopyMoveToAnotherBinder() {
        return tagOn("Copy_To_Another_Binder");
    }

    @Override
    public boolean ownerHasDelegate() {
        // Only a Boolean true counts; a missing key or the string "true" does not.
        return ownerCap != null && Boolean.TRUE.equals(ownerCap.get("has_board_owner_delegate"));
    }

    @Override
    public boolean isDelegateOrOwner() {
        BinderMember me = binder.getMyselfInTeam();
        // False when getMyselfInTeam finds no member for the signed-in user.
        return me != null && (me.isOwner() || me.isDelegate());
    }

    /** A callback that shows a generic error on failure. */
    private Interactor.Callback<Void> errors(final String action) {
        // Success needs no action here. A failure is logged with the action's name and shown as a
        // generic error.
        return new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "{}: {} {}", action, errorCode, message);
                if (view != null) {
                    view.showGenericError();
                }
            }
        };
    }

    @Override
    public void createFolder(String name) {
        // The new folder goes into the open folder, or into the top level when no folder is open.
        fileInteractor.createFolder(getCurrentFolder(), name, errors("createFolder"));
    }

    @Override
    public void deleteFiles(List<BinderFile> files) {
        fileInteractor.deleteFiles(files, errors("deleteFiles"));
    }

    @Override
    public void deleteFolder(BinderFolder folder) {
        fileInteractor.deleteFolder(folder, errors("deleteFolder"));
    }

    @Override
    public void renameFile(BinderFile file, String name) {
        fileInteractor.renameFile(file, name, errors("renameFile"));
    }

    @Override
    public void renameFolder(BinderFolder folder, String name) {
        fileInteractor.renameFolder(folder, name, errors("renameFolder"));
    }

    @Override
    public void rotateFile(BinderFile file) {
        fileInteractor.rotateFile(file, errors("rotateFile"));
    }

    /**
     * Requests a public view link for source, which may be a file, a list of files or a folder.
     * The same url is passed as both of the view's link arguments.
     */
    private void share(final Object source, final String title) {
        fileInteractor.requestPublicViewUrl(source, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String url) {
                if (view != null) {
                    view.onFileFolderRequestPublicViewUrlSuccess(source, url, url, title);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onFileFolderRequestPublicViewUrlFailed(source, errorCode, message);
                }
            }
        });
    }

    @Override
    public void shareFile(BinderFile file) {
        share(file, BinderFileUtil.getFileName(file));
    }

    @Override
    public void shareFiles(List<BinderFile> files) {
        if (files != null && !files.isEmpty()) {
            // The first file's name becomes the share title. A null or empty list makes no
            // request.
            share(files, BinderFileUtil.getFileName(files.get(0)));
        }
    }

    @Override
    public void shareFolder(BinderFolder folder) {
        share(folder, folder.getName());
    }

    @Override
    public void setCopiedFiles(List<BinderFile> files) {
        // Only stored here; the copy starts when the target event arrives.
        copiedFiles = files;
    }

    @Override
    public void setMovedFiles(List<BinderFile> files) {
        movedFiles = files;
    }

    /** The target the user picked for the files set to copy or move. */
    @Subscribe
    public void onTargetPicked(ActionEvent event) {
        // Otto delivers every ActionEvent here. Type 125 means copy, 126 means move, and any other
        // type finds no list and returns.
        final boolean copy = event.getType() == ACTION_COPY;
        List<BinderFile> files = copy ? copiedFiles : event.getType() == ACTION_MOVE ? movedFiles : null;
        // Both a pending list and a UserBinder source are needed. If either is missing, the
        // pending lists are kept for a later event.
        if (files == null || !(event.getSource() instanceof UserBinder)) {
            return;
        }
        // Both lists are cleared, so a single pick acts only once and a later event cannot reuse
        // the same files.
        copiedFiles = null;
        movedFiles = null;
        final UserBinder target = (UserBinder) event.getSource();
        // A tag that is not a folder means the target binder's top level.
        BinderFolder folder = event.getTag() instanceof BinderFolder ? (BinderFolder) event.getTag() : null;
        Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    if (copy) {
                        view.onFileCopySuccess(target);
                    } else {
                        view.onFileMoveSuccess(target);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    if (copy) {
                        view.onFileCopyFailed();
                    } else {
                        view.onFileMoveFailed();
                    }
                }
            }
        };
        if (copy) {
            fileInteractor.copyFiles(files, target.getBinderId(), folder, callback);
        } else {
            fileInteractor.moveFiles(files, target.getBinderId(), folder, callback);
        }
    }

    @Override
    public void addTodoItem(String title, List<String> mentionedUserIds, Interactor.Callback<BinderTodo> callback) {
        // A new feeds interactor is made for each call and bound to this binder. The to-do is
        // created with null as its second argument.
        BinderFeedsInteractor feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder, null);
        feeds.createTodo(title, null, mentionedUserIds, callback);
    }

    @Override
    public void addTodoAttachments(BinderTodo todo, List<EntityBase> attachments) {
        fileInteractor.addTodoAttachments(todo, attachments, errors("addTodoAttachments"));
    }

    @Override
    public void declineSign(SignatureFile file, String reason) {
        fileInteractor.declineSignature(file, reason, errors("declineSign"));
    }

    @Override
    public void cancelUploadingFile(BinderFile file) {
        fileInteractor.cancelUploadingFile(file, errors("cancelUploadingFile"));
    }

    /**
     * The two requestDownloadUrl methods pass exactly one of resource or pages. The answer holds
     * the url at index 0 and the file name at index 1.
     */
    private void download(BinderResource resource, List<BinderPage> pages) {
        fileInteractor.requestDownloadUrl(resource, pages, new Interactor.Callback<String[]>() {
            @Override
            public void onCompleted(String[] urlAndName) {
                if (view != null) {
                    view.onRequestDownloadUrlSuccess(urlAndName[0], urlAndName[1]);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onRequestDownloadUrlFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void requestDownloadUrl(String requestToken, BinderResource resource) {
        download(resource, null);
    }

    @Override
    public void requestDownloadUrl(String requestToken, List<BinderPage> pages, boolean converted) {
        download(null, pages);
    }

    @Override
    public void handleShareResourceFailed(int errorCode, String msg) {
        Log.w(TAG, "share: {} {}", errorCode, msg);
        if (view != null) {
            view.showGenericError();
        }
    }

    /** The page's elements (annotations), as the core holds them. */
    @Override
    public List<BinderPageElement> getPageElements(final BinderPage page) {
        final List<BinderPageElement> elements = new ArrayList<>();
        // Asks the core for the page's "elements" property, addressing the page by its object id
        // and item id, with a random request id.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(page.getObjectId());
        request.setItemId(page.getId());
        request.addDataItem("property", "elements");
        // The list returned is the same one the listener fills in. Each element gets only the
        // page's object id and its own id.
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                List<JsonResponseData> items = response.getDatas() == null ? null : response.getDatas().datasWithKey("elements");
                // Items are added only when the request succeeded and the response holds an
                // elements list.
                for (int i = 0; response.isRequestSuccess() && items != null && i < items.size(); i++) {
                    BinderPageElement element = new BinderPageElement();
                    element.setObjectId(page.getObjectId());
                    element.setId(items.get(i).stringValueWithKey("id"));
                    elements.add(element);
                }
            }
        });
        return elements;
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {
        // Signature files are copied into a List<BinderFile> and then handled as ordinary files.
        onFilesCreated(new ArrayList<BinderFile>(files));
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        onFilesUpdated(new ArrayList<BinderFile>(files));
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        // The view is told about deleted signature files on their own first, and then again as
        // deleted files.
        if (view != null) {
            view.onSignatureFilesDeleted(files);
        }
        onFilesDeleted(new ArrayList<BinderFile>(files));
    }

    @Override
    public void onFilesCreated(List<BinderFile> files) {
        // Subscription changes update the view's list only while a view is attached.
        if (view != null) {
            view.notifyFilesItemsAdded(files);
        }
    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        if (view != null) {
            view.notifyFilesItemsUpdated(files);
        }
    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {
        if (view != null) {
            view.notifyFilesItemsDeleted(files);
        }
    }

    @Override
    public void onFoldersCreated(List<BinderFolder> folders) {
        if (view != null) {
            view.notifyFolderItemsAdded(folders);
        }
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> folders) {
        if (view != null) {
            view.notifyFolderItemsUpdated(folders);
        }
    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {
        if (view != null) {
            view.notifyFolderItemsDeleted(folders);
        }
    }
}
