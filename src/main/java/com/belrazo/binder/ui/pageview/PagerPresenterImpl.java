/*
 * Turns each viewer action into a core request or an interactor call, and passes the outcome to
 * the attached PagerView, dropping it once the view has gone. initialize must run first to keep
 * the binder, set up the file interactor and register on the event bus. onViewCreate then loads
 * the binder and its owner capabilities through a fresh BinderInteractor, whose member callbacks
 * refresh the view. Raw requests are built by request() and sent by send(), and the Reply wrapper
 * skips pending responses and splits success from failure. For signing it keeps the current
 * SignatureFile, its fields in page order and a field-to-page map, and the sign stage lives in
 * AnnotationDataMgr.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The page viewer's presenter over the core: each operation is one request about the binder,
 * and its reply goes to the view while one is attached. It also keeps the file being signed and
 * its signature fields (in page order), and which of them the user signed here.
 */
public class PagerPresenterImpl implements PagerPresenter, PageElementsDataProvider, BinderInteractor.OnBinderCallback {
    /**
     * Log tag for binder load failures and failed requests.
     */
    static final String TAG = "PagerPresenterImpl";

    /**
     * Null between onViewDestroy and the next onViewCreate. Every reply checks it before touching
     * the UI, so replies that arrive late change nothing on screen.
     */
    PagerView view;
    /**
     * Set by reloadPages or getSigneeElements. Read by the view-time update, field assignment
     * checks, sending and deleteSignFile.
     */
    SignatureFile signatureFile;
    /**
     * The shared core handle, used both for raw requests and for reading binder and page
     * properties.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderObject binder;
    /**
     * Recreated on each onViewCreate, with the previous one cleaned up first, so only one instance
     * delivers member callbacks to this presenter.
     */
    private BinderInteractor binderInteractor;
    /**
     * Created once in initialize. Renames, deletes, copies, public links, download links, to-do
     * attachments and sign declines all go through it.
     */
    private BinderFileFolderInteractor fileInteractor;
    private boolean localMode;
    /**
     * Stays false until the owner capability fetch in onViewCreate answers.
     */
    private boolean ownerHasDelegate;
    /**
     * Kept by setSignColors so that initSign can hand them to getSigneeElements. Entry i belongs
     * to the i-th ordered signer.
     */
    private String[] signerColors;
    private String[] signerHandlerColors;
    /**
     * Set in startSignWithAnnotation and sent as with_annotation by the next createSignFile.
     */
    private boolean signWithAnnotation;
    /** The fields of the file being signed, in page order, with the page each is on. */
    private final List<BinderSignatureElement> signElements = new ArrayList<>();
    /**
     * Keyed by element id, so getPageByElement finds a field's page without a search.
     */
    private final Map<String, BinderPage> elementPages = new HashMap<>();

    @Override
    public void initialize(BinderObject binder) {
        this.binder = binder;
        fileInteractor = new BinderFileFolderInteractorImpl();
        fileInteractor.init(binder, null, null);
        // Registration is what lets onActionEvent receive chooser events. cleanup unregisters, so
        // each initialize needs a matching cleanup.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(PagerView view) {
        this.view = view;
        // Without initialize there is no binder to load, so only the view is kept.
        if (binder == null) {
            return;
        }
        // A view created again while the presenter lives would otherwise leave the previous
        // interactor alive next to the new one.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
        binderInteractor = new BinderInteractorImpl();
        // Passing this makes the presenter the OnBinderCallback, so the member and deletion events
        // below come from this interactor.
        binderInteractor.init(this);
        binderInteractor.load(binder.getObjectId(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // Checked through the outer reference because the view may be destroyed before the
                // load ends.
                if (PagerPresenterImpl.this.view != null) {
                    PagerPresenterImpl.this.view.reloadBinderMembers(binder.getMembers());
                    PagerPresenterImpl.this.view.showBinderMemberPrivileges();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A load failure is only logged; the view keeps whatever it already shows.
                Log.e(TAG, "load binder: errorCode={}, message={}", errorCode, message);
            }
        });
        binderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> cap) {
                // Boolean.TRUE.equals treats a missing or non-boolean entry as false, so no
                // delegate is assumed.
                ownerHasDelegate = Boolean.TRUE.equals(cap.get("has_board_owner_delegate"));
            }

            // On failure ownerHasDelegate keeps its last value, which is false on a fresh
            // presenter.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @Override
    public void onViewDestroy() {
        // Only detaches the view. Requests in flight still complete, but their replies skip the
        // UI. Interactors and bus registration stay until cleanup.
        view = null;
    }

    @Override
    public void cleanup() {
        // Unregisters first so that no chooser event reaches a presenter whose interactors are
        // already gone.
        BusProvider.getInstance().unregister(this);
        if (fileInteractor != null) {
            fileInteractor.cleanup();
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            // Set to null so that a later onViewCreate does not clean it up a second time.
            binderInteractor = null;
        }
        // Sign fields are dropped too, so signing needs getSigneeElements, through initSign, again
        // afterwards.
        signElements.clear();
        elementPages.clear();
    }

    // Binder members changing their roles change what the viewer offers.

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {
        // New members are pushed to the view as a list.
        if (view != null) {
            view.reloadBinderMembers(members);
        }
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
        // Updated or removed members may change roles, so the view re-evaluates its
        // rights-dependent UI instead of getting a list.
        if (view != null) {
            view.updateViewsAfterRoleChange();
        }
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {
        if (view != null) {
            view.updateViewsAfterRoleChange();
        }
    }

    @Override
    public void onBinderDeleted() {
        // The binder is gone, so the viewer closes.
        if (view != null) {
            view.closeView();
        }
    }

    /**
     * This and the remaining binder callbacks are empty; load results are handled by the load
     * callback in onViewCreate.
     */
    @Override
    public void onBinderLoadSuccess(boolean fromCache) {
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {
    }

    @Override
    public void onBinderLoadError(int errorCode, String message) {
    }

    @Override
    public void onBinderUpToDate() {
    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String message) {
    }

    @Override
    public void onBinderUpdated() {
    }

    @Override
    public void onBinderThumbnailUpdated() {
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long time) {
    }

    // Requests

    private JsonRequest request(String type, EntityBase item) {
        // Every request carries a fresh random request id and the binder's object id, so the
        // binder must already be set by initialize.
        JsonRequest request = new JsonRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // A null item is for binder-level requests such as creating a signature file or updating a
        // signee.
        if (item != null) {
            request.setItemId(item.getId());
        }
        return request;
    }

    /** The reply's data to onSuccess while the view is there; errors to onError. */
    private abstract class Reply implements MxBinderSdk.OnResponseListener {
        @Override
        public void onResponse(JsonResponse response, String requestId) {
            // Pending responses are interim, so nothing is reported until a final success or
            // failure arrives.
            if (response.isRequestPending()) {
                return;
            }
            if (response.isRequestSuccess()) {
                JsonResponseData data = response.getDatas();
                // A success without data gets an empty JSONObject wrapper, so onSuccess never
                // receives null.
                onSuccess(data != null ? data : new JsonResponseData(new org.json.JSONObject()));
            } else {
                Log.w(TAG, "request failed: {} {}", response.getErrorCode(), response.getErrorDescription());
                onError(response.getErrorCode(), response.getErrorDescription());
            }
        }

        abstract void onSuccess(JsonResponseData data);

        /**
         * Errors do nothing unless a subclass overrides this; the failure is still logged above.
         */
        void onError(int errorCode, String message) {
        }
    }

    private void send(JsonRequest request, Reply reply) {
        sdk.sendRequest(request, reply);
    }

    /** A callback that shows the generic error while the view is there. */
    private abstract class Done<T> implements Interactor.Callback<T> {
        /**
         * Only the error path is shared; each use supplies its own onCompleted.
         */
        @Override
        public void onError(int errorCode, String message) {
            if (view != null) {
                view.showGenericError();
            }
        }
    }

    @Override
    public void setLocalMode(boolean local) {
        localMode = local;
    }

    @Override
    public void setSignColors(String[] signerColors, String[] signerHandlerColors) {
        // Must be called before initSign for fields to be coloured; null arrays leave the colours
        // untouched.
        this.signerColors = signerColors;
        this.signerHandlerColors = signerHandlerColors;
    }

    @Override
    public boolean canWrite() {
        // False before initialize. hasAddFile and getBinderMemberPrivileges build on this.
        return binder != null && binder.canWrite();
    }

    @Override
    public boolean hasTodo() {
        // Anonymous binders offer no to-dos; hasShareOption applies the same rule to sharing.
        return binder != null && !binder.isAnonymousBinder();
    }

    @Override
    public boolean hasAddFile() {
        return canWrite();
    }

    @Override
    public boolean isPublicConversation() {
        return binder != null && binder.getUserBinder().isOrgPublicBinder();
    }

    @Override
    public boolean hasShareOption() {
        return binder != null && !binder.isAnonymousBinder();
    }

    @Override
    public boolean ownerHasDelegate() {
        return ownerHasDelegate;
    }

    @Override
    public boolean isDelegateOrOwner() {
        // Compares the current user id with the binder's owner property, then looks for it in the
        // delegates list. No user id gives false. Unlike canWrite, this reads binder without a
        // null check.
        String me = sdk.getUserId();
        return me != null && (me.equals(sdk.getPropertyStringValue(binder.getObjectId(), "", "owner"))
                || sdk.getPropertyStringArrayValue(binder.getObjectId(), "", "delegates").contains(me));
    }

    @Override
    public boolean hasCopyMoveToAnotherBinder() {
        // Also reads binder without a null check, so it needs initialize first.
        return !binder.isAnonymousBinder();
    }

    @Override
    public BinderMemberPrivileges getBinderMemberPrivileges() {
        // The privileges carry only the write right.
        return new BinderMemberPrivileges(canWrite());
    }

    @Override
    public void checkBookmarkFlag(EntityBase entity) {
        // A null entity sends nothing and leaves the bookmark icon as it is.
        if (entity == null) {
            return;
        }
        send(request("RETRIEVE_BOOKMARK", entity), new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                if (view != null) {
                    // The icon follows the server's flag rather than any local guess.
                    view.setBookmarkActivated(data.boolValueWithKey("is_bookmarked"));
                }
            }
        });
    }

    @Override
    public void setBookmark(EntityBase entity, final boolean bookmark) {
        if (entity == null) {
            return;
        }
        JsonRequest request = request("SET_BOOKMARK", entity);
        request.addDataItem("on", bookmark);
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                if (view != null) {
                    // The icon changes only after the server accepts. On failure it stays as it
                    // was, because the default onError does nothing.
                    view.setBookmarkActivated(bookmark);
                }
            }
        });
    }

    @Override
    public SignatureFile getCurrentSignFile() {
        return signatureFile;
    }

    /** Clips record over pages that show an image, a note or a document; not over media or links. */
    @Override
    public boolean isClipSupported(BinderPage page) {
        if (page == null) {
            return false;
        }
        int type = page.getType();
        // Any other type, including an unknown one, allows a clip.
        return type != 30 && type != 40 && type != 60 && type != 70;
    }

    @Override
    public void createPositionComments(BinderPage page, int x, int y, String text, String richText, long duration,
                                       List<String> mentionedUserIds) {
        JsonRequest request = request("CREATE_POSITION_COMMENT", page);
        request.addDataItem("text", text);
        request.addDataItem("x", x);
        request.addDataItem("y", y);
        request.addDataItem("mentioned_user_ids", mentionedUserIds);
        // Only failure is shown to the user, as a generic error; success needs no UI work here.
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
            }

            @Override
            void onError(int errorCode, String message) {
                if (view != null) {
                    view.showGenericError();
                }
            }
        });
    }

    @Override
    public void updatePositionComment(BinderPage page, BinderPositionComment comment, float x, float y) {
        JsonRequest request = request("UPDATE_POSITION_COMMENT", comment);
        // Coordinates are cut to whole numbers toward zero, so 12.9 becomes 12. The request
        // targets the comment's id, not the page's.
        request.addDataItem("x", (int) x);
        request.addDataItem("y", (int) y);
        // Both outcomes are silent.
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
            }
        });
    }

    /** A changed file on screen: its bookmark and comment count are read again. */
    @Override
    public void checkLockedFile(BinderFile file) {
        if (view == null || file == null) {
            return;
        }
        EntityBase current = view.getCurrentPage();
        // The page on screen is reduced to its file, so a change to the file of any shown page
        // matches.
        BinderFile currentFile = current instanceof BinderPage ? ((BinderPage) current).getFile()
                : current instanceof BinderFile ? (BinderFile) current : null;
        // equals is called on the changed file, so a null currentFile simply fails the match.
        if (file.equals(currentFile)) {
            checkBookmarkFlag(current);
            preShowCommentCount(current);
        }
    }

    @Override
    public void lockWebEditor(final BinderPage page, String url, final boolean lock) {
        if (page == null) {
            return;
        }
        JsonRequest request = request("LOCK_WEB_NOTE", page);
        request.addDataItem("lock", lock);
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                // Only locking reports back; the success or failure of an unlock is silent.
                if (lock && view != null) {
                    // The session key from the lock reply is handed to the editor together with
                    // the page.
                    view.onLockWebEditorSuccess(page, data.stringValueWithKey("session_key"));
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (lock && view != null) {
                    view.onLockWebEditorFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void updateWebNote(BinderPage page, String path) {
        if (page == null || path == null) {
            return;
        }
        JsonRequest request = request("UPDATE_WEB_NOTE", page);
        request.addDataItem("path", path);
        // Both outcomes are silent.
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
            }
        });
    }

    @Override
    public void editWebNote(BinderPage page) {
        if (view != null) {
            // page must not be null here, because its URL is read without a check; nothing happens
            // without a view.
            view.openWebEditor(page, page.getUrl());
        }
    }

    /** The right password opens the PDF with it; a wrong one asks again. */
    @Override
    public void validatePassword(final BinderFile file, final String password) {
        if (file == null) {
            return;
        }
        if (view != null) {
            // Progress is shown before sending and hidden on either outcome, provided the view is
            // still there.
            view.showValidatingPassword(file);
        }
        JsonRequest request = request("VALIDATE_FILE_PASSWORD", file);
        request.addDataItem("password", password);
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                if (view != null) {
                    view.hideProgress();
                    // The PDF opens from the path the server returns, with the password that
                    // passed.
                    view.openPdf(file, data.stringValueWithKey("path"), password);
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showInvalidPassword(file);
                }
            }
        });
    }

    @Override
    public void rotatePage(BinderPage page) {
        if (view != null) {
            // Nothing is sent here; the change waits for rotatePageConfirmed.
            view.showRotatePageConfirm(page);
        }
    }

    @Override
    public void rotatePageConfirmed(BinderPage page) {
        JsonRequest request = request("UPDATE_PAGE", page);
        // Always sends 90, whatever the page's current rotation.
        request.addDataItem("rotate", 90);
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
            }

            @Override
            void onError(int errorCode, String message) {
                if (view != null) {
                    view.showGenericError();
                }
            }
        });
    }

    /**
     * Used by renamePage. A new name shows in the title only after the server accepts it.
     */
    private Reply renamed() {
        return new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                if (view != null) {
                    view.refreshTitle();
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (view != null) {
                    view.showGenericError();
                }
            }
        };
    }

    @Override
    public void renamePage(BinderPage page, String name) {
        JsonRequest request = request("UPDATE_PAGE", page);
        request.addDataItem("name", name);
        send(request, renamed());
    }

    @Override
    public void renameFile(BinderFile file, String name) {
        // Files are renamed through the file interactor rather than a raw request. Errors fall to
        // Done's generic error.
        fileInteractor.renameFile(file, name, new Done<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.refreshTitle();
                }
            }
        });
    }

    @Override
    public void deleteFile(BinderFile file) {
        // Wrapped as a one-element list for the batch delete. Success needs no UI; errors show the
        // generic error through Done.
        List<BinderFile> files = new ArrayList<>();
        files.add(file);
        fileInteractor.deleteFiles(files, new Done<Void>() {
            @Override
            public void onCompleted(Void result) {
            }
        });
    }

    /**
     * The choosers' picks: files to record a clip over (shown instead of the binder's), a page
     * of the page group to go to, or where to copy the file on screen to (action 124).
     */
    @Subscribe
    @SuppressWarnings("unchecked")
    public void onActionEvent(ActionEvent event) {
        // Events are ignored while no view is attached, so a pick that arrives as the view goes is
        // lost.
        if (view == null) {
            return;
        }
        // Source types are checked as well, so an event of the right type carrying other data is
        // ignored.
        if (event.getType() == SelectFilesFragment.ACTION_FILES_SELECTED && event.getSource() instanceof List) {
            view.showFile((List<BinderFile>) event.getSource());
        } else if (event.getType() == PageGroupFragment.ACTION_PAGE_SELECTED && event.getSource() instanceof BinderPage) {
            view.jumpToPage((BinderPage) event.getSource());
        } else if (event.getType() == 124 && event.getSource() instanceof UserBinder) {
            // The event's tag carries the target folder, if any.
            copyCurrentFile((UserBinder) event.getSource(), event.getTag());
        }
    }

    private void copyCurrentFile(final UserBinder target, Object tag) {
        // view is non-null here, because onActionEvent returns early without one.
        EntityBase current = view.getCurrentPage();
        BinderFile file = current instanceof BinderPage ? ((BinderPage) current).getFile()
                : current instanceof BinderFile ? (BinderFile) current : null;
        if (file == null) {
            return;
        }
        // A tag that is not a folder copies the file into the target binder with no folder.
        BinderFolder folder = tag instanceof BinderFolder ? (BinderFolder) tag : null;
        List<BinderFile> files = new ArrayList<>();
        files.add(file);
        fileInteractor.copyFiles(files, target.getBinderId(), folder, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onBinderFileCopyRequestSuccess(target);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onBinderFileCopyRequestFailed(errorCode, message);
                }
            }
        });
    }

    /** The to-do first, then what it refers to. */
    private void createTodo(String name, List<String> mentionedUserIds, final EntityBase reference) {
        // Shared by both steps, so a failure of either one reaches the view the same way.
        final Interactor.Callback<Void> done = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onBinderTodoRequestSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onBinderTodoRequestFailed(errorCode, message);
                }
            }
        };
        // A new feeds interactor is made for each call and set up on this binder.
        BinderFeedsInteractor feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder, null);
        feeds.createTodo(name, null, mentionedUserIds, new Interactor.Callback<BinderTodo>() {
            @Override
            public void onCompleted(BinderTodo todo) {
                List<EntityBase> attachments = new ArrayList<>();
                attachments.add(reference);
                // The page or file can be attached only once the to-do exists. This second step's
                // result is what the view hears.
                fileInteractor.addTodoAttachments(todo, attachments, done);
            }

            @Override
            public void onError(int errorCode, String message) {
                done.onError(errorCode, message);
            }
        });
    }

    @Override
    public void createTodo(String name, List<String> mentionedUserIds, BinderFile file) {
        // The cast selects the private overload instead of calling this method again.
        createTodo(name, mentionedUserIds, (EntityBase) file);
    }

    @Override
    public void createTodo(String name, List<String> mentionedUserIds, BinderPage page) {
        createTodo(name, mentionedUserIds, (EntityBase) page);
    }

    /** A clip binder records over a file the user picks from the binder. */
    @Override
    public void selectClipFile() {
        if (view != null) {
            Bundle args = new Bundle();
            // The chooser is limited to this binder and to one file. The pick comes back through
            // onActionEvent as ACTION_FILES_SELECTED.
            args.putString("binder_id", binder.getObjectId());
            args.putBoolean("single_selection", true);
            view.navigateToFileSelector(args);
        }
    }

    /** The comments of a page or file are the flow about it. */
    @Override
    public void preNavigateToFlow(EntityBase entity, final Bundle args, final boolean modal) {
        if (entity == null) {
            return;
        }
        send(request("RETRIEVE_FLOW", entity), new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                if (view != null) {
                    // The flow is built locally from the binder id and the returned flow_id; it is
                    // not loaded here.
                    BinderFlow flow = new BinderFlow();
                    flow.setObjectId(binder.getObjectId());
                    flow.setId(data.stringValueWithKey("flow_id"));
                    view.navigateToFlow(flow, args, modal);
                }
            }
        });
    }

    /** A page's comment count; a file's is its first page's. */
    @Override
    public void preShowCommentCount(EntityBase entity) {
        if (view == null) {
            return;
        }
        BinderPage page = entity instanceof BinderPage ? (BinderPage) entity
                : entity instanceof BinderFile ? ((BinderFile) entity).getFirstPage() : null;
        // No page, such as a file without a first page or another kind of entity, shows zero.
        view.setCommentCount(page == null ? 0 : page.getCommentCount());
    }

    /**
     * Finds the chat controller registered under this binder's id; null before initialize or when
     * none is registered.
     */
    private ChatControllerImpl chatController() {
        return binder == null ? null : (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getObjectId(), "ChatController");
    }

    @Override
    public boolean handleShareResource(String url, String name, String description) {
        ChatControllerImpl controller = chatController();
        if (controller != null && controller.getShareActionListener() != null) {
            // Only the URL and name reach the listener, with a null first argument.
            controller.getShareActionListener().onAction(null, new ShareData(url, name));
            return true;
        }
        return false;
    }

    @Override
    public boolean handleShareResourceFailed(int errorCode, String message) {
        // No failure is ever handled here, so the caller always shows its own.
        return false;
    }

    @Override
    public void shareFile(final BinderFile file) {
        fileInteractor.requestPublicViewUrl(file, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String url) {
                if (view != null) {
                    // The file's name becomes the share title and the description is empty.
                    view.onResourcePublicViewUrlRequestSuccess(file, url, file.getName(), "");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onResourcePublicViewUrlRequestFailed(errorCode, message);
                }
            }
        });
    }

    /** A page's link has no passcode here. */
    @Override
    public void sharePage(final BinderPage page) {
        fileInteractor.requestPublicViewUrl(page, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String url) {
                if (view != null) {
                    view.onPagePublicViewUrlRequestSuccess(page, url, null, null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onPagePublicViewUrlRequestFailed(errorCode, message);
                }
            }
        });
    }

    /** The view gets the URL first and the name to save under second. */
    private Interactor.Callback<String[]> downloadUrl() {
        return new Interactor.Callback<String[]>() {
            @Override
            public void onCompleted(String[] urlAndName) {
                if (view != null) {
                    // onCompleted's array needs at least two entries.
                    view.onRequestDownloadUrlSuccess(urlAndName[0], urlAndName[1]);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onRequestDownloadUrlFailed(errorCode, message);
                }
            }
        };
    }

    @Override
    public void requestDownloadUrl(String requestId, List<BinderPage> pages, boolean needConvert) {
        // Pages go in the second slot with no resource, while the resource overload below fills
        // the first slot.
        fileInteractor.requestDownloadUrl(null, pages, downloadUrl());
    }

    @Override
    public void requestDownloadUrl(String requestId, BinderResource resource) {
        fileInteractor.requestDownloadUrl(resource, null, downloadUrl());
    }

    /** The elements drawn on the page, as far as the core holds them. */
    @Override
    public List<BinderPageElement> getPageElements(BinderPage page) {
        // A null page gives a new empty list rather than null, so callers can call isEmpty on the
        // result directly.
        return page == null ? new ArrayList<BinderPageElement>() : page.getElements();
    }

    // Signing

    /** Pages of files not sent for signing, in a binder the user may change. */
    @Override
    public boolean isSignSupported(EntityBase entity) {
        if (!canWrite() || binder.isAnonymousBinder()) {
            return false;
        }
        if (entity instanceof BinderPage) {
            // A page that already belongs to a signature file cannot start another one.
            return ((BinderPage) entity).getSignatureFile() == null;
        }
        // The SignatureFile check keeps a file already sent for signing out. Anything else,
        // including null, gives false.
        return entity instanceof BinderFile && !(entity instanceof SignatureFile);
    }

    @Override
    public boolean hasAnnotationOnFile(EntityBase entity) {
        // A page is reduced to its file, so an annotated page anywhere in the file counts.
        BinderFile file = entity instanceof BinderPage ? ((BinderPage) entity).getFile()
                : entity instanceof BinderFile ? (BinderFile) entity : null;
        if (file == null) {
            // A page without a file is judged on its own elements; any other entity without a file
            // gives false.
            return entity instanceof BinderPage && !getPageElements((BinderPage) entity).isEmpty();
        }
        // Stops at the first page with elements. A file with no pages has no annotation.
        for (BinderPage page : file.getPages()) {
            if (!getPageElements(page).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void startSignWithAnnotation(EntityBase entity, boolean withAnnotation) {
        // Kept until the next createSignFile reads it.
        signWithAnnotation = withAnnotation;
        if (view != null) {
            view.showSignOptionMenu();
        }
    }

    /** A file to sign with the page's file (or the file); its signers are chosen, then their fields placed. */
    @Override
    public void createSignFile(EntityBase entity) {
        BinderFile file = entity instanceof BinderPage ? ((BinderPage) entity).getFile()
                : entity instanceof BinderFile ? (BinderFile) entity : null;
        // No item id is set; the source goes in the data as a file id or, for a page without a
        // file, as a one-page id list.
        JsonRequest request = request("CREATE_SIGNATURE_FILE", null);
        if (file != null) {
            request.addDataItem("file_id", file.getId());
        } else if (entity instanceof BinderPage) {
            List<String> ids = new ArrayList<>();
            ids.add(entity.getId());
            request.addDataItem("page_ids", ids);
        } else {
            // Any other entity sends nothing and shows no progress.
            return;
        }
        request.addDataItem("with_annotation", signWithAnnotation);
        if (view != null) {
            view.showProgress();
        }
        final CreateSignatureFileCallback callback = new CreateSignatureFileCallback(this, null, false);
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                // The created file holds only its binder id and the id from the reply.
                SignatureFile created = new SignatureFile();
                created.setObjectId(binder.getObjectId());
                created.setId(data.stringValueWithKey("file_id"));
                // The callback hears about the new file before the view moves on to choosing
                // signers.
                callback.onCompleted(created);
                if (view != null) {
                    view.toChooseSignee(created);
                }
            }

            @Override
            void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Shows the file's pages; outside any sign stage this starts placing its fields (stage 1). */
    @Override
    public void reloadPages(SignatureFile file) {
        if (file == null) {
            return;
        }
        // Becomes the current sign file for later steps such as doneAssignField and
        // deleteSignFile.
        signatureFile = file;
        // A stage that is already set, such as 2 or 4 from initSign, is kept.
        if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
            AnnotationDataMgr.getInstance().setSignStage(1);
        }
        if (view != null) {
            // The view gets a new list copied from the file's pages.
            view.showPagesForSign(new ArrayList<EntityBase>(file.getPages()));
        }
    }

    /** Reads the fields of every page, and gives each signer their colours by their order. */
    @Override
    public void getSigneeElements(SignatureFile file, String[] signerColors, String[] signerHandlerColors) {
        // The lists are cleared before the null check, so a null file leaves no fields while
        // signatureFile keeps its old value.
        signElements.clear();
        elementPages.clear();
        if (file == null) {
            return;
        }
        signatureFile = file;
        for (BinderPage page : file.getPages()) {
            // Field ids come from the page's elements property. A null list adds nothing for that
            // page.
            List<String> ids = sdk.getPropertyStringArrayValue(page.getObjectId(), page.getId(), "elements");
            for (int i = 0; ids != null && i < ids.size(); i++) {
                BinderSignatureElement element = new BinderSignatureElement();
                element.setObjectId(page.getObjectId());
                element.setId(ids.get(i));
                signElements.add(element);
                // The order of signElements is page order, then field order within a page: two
                // fields on page 1 and one on page 2 give indices 0 and 1, then 2.
                elementPages.put(element.getId(), page);
                BinderSignee signee = element.getSignee();
                if (signee != null && signee.getActor() != null) {
                    // The signee's actor is recorded in AnnotationDataMgr under the element id.
                    AnnotationDataMgr.getInstance().putSignee(element.getId(), signee.getActor());
                }
            }
        }
        List<BinderSignee> signees = file.getOrderedSignees();
        // Colours pair by index with the ordered signees and stop at the shortest of the three
        // lists, so three signers with two colours leave the third uncoloured.
        for (int i = 0; signerColors != null && signerHandlerColors != null && i < signees.size()
                && i < signerColors.length && i < signerHandlerColors.length; i++) {
            UserObject actor = signees.get(i).getActor();
            if (actor != null) {
                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // parse.
                actor.setSignFieldColor(android.graphics.Color.parseColor(signerColors[i]));
                actor.setSignFieldHandlerColor(android.graphics.Color.parseColor(signerHandlerColors[i]));
            }
        }
    }

    /**
     * Signing starts once the fields are read: signing one's own file alone is signing now
     * (stage 4), else it is the user's turn among the signers (stage 2).
     */
    @Override
    public void initSign(SignatureFile file, Interactor.Callback<Void> callback) {
        if (file == null) {
            // The callback is required; it gets 404 when there is no file.
            callback.onError(404, "no file to sign");
            return;
        }
        // Fields are read before the signer check, so they are loaded even when the user turns out
        // not to be a signer.
        getSigneeElements(file, signerColors, signerHandlerColors);
        UserObject creator = file.getCreator();
        // True when there is exactly one ordered signee and the user is a signee, which makes that
        // single signee the user.
        boolean alone = file.getOrderedSignees().size() == 1 && file.mySignee() != null;
        if (file.mySignee() == null) {
            callback.onError(403, "not a signer");
            return;
        }
        // Stage 4 also needs the creator to be the user. One signee who is the user, on a file
        // someone else created, gives stage 2.
        AnnotationDataMgr.getInstance().setSignStage(alone && creator != null && creator.isMyself() ? 4 : 2);
        callback.onCompleted(null);
    }

    @Override
    public void sumbitSigneeViewTime() {
        // Nothing is sent unless there is a current file on which the user is a signee.
        BinderSignee mine = signatureFile == null ? null : signatureFile.mySignee();
        if (mine == null) {
            return;
        }
        JsonRequest request = request("UPDATE_SIGNEE", null);
        request.addDataItem("signee_id", mine.getId());
        // The view time is the device clock in milliseconds since the epoch; both outcomes are
        // silent.
        request.addDataItem("view_time", System.currentTimeMillis());
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
            }
        });
    }

    private boolean isMine(BinderSignatureElement element) {
        // A field with no signee or no actor counts as nobody's.
        BinderSignee signee = element.getSignee();
        UserObject actor = signee == null ? null : signee.getActor();
        return actor != null && actor.isMyself();
    }

    private List<BinderSignatureElement> myElements() {
        // Built again on each call from signElements, keeping page order.
        List<BinderSignatureElement> mine = new ArrayList<>();
        for (BinderSignatureElement element : signElements) {
            if (isMine(element)) {
                mine.add(element);
            }
        }
        return mine;
    }

    private int indexOf(List<BinderSignatureElement> elements, String elementId) {
        // A null id or no match gives -1.
        for (int i = 0; elementId != null && i < elements.size(); i++) {
            if (elementId.equals(elements.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** The user's field after elementId (the first without one); null after the last. */
    @Override
    public BinderSignatureElement getNextSignElement(String elementId) {
        List<BinderSignatureElement> mine = myElements();
        // An unknown id gives -1, so next is 0, the user's first field. With three fields, the
        // third gives 3 and so null.
        int next = indexOf(mine, elementId) + 1;
        return next < mine.size() ? mine.get(next) : null;
    }

    @Override
    public BinderSignatureElement getPrevSignElement(String elementId) {
        List<BinderSignatureElement> mine = myElements();
        // An unknown or null id gives -2, and the first field gives -1; both return null.
        int prev = indexOf(mine, elementId) - 1;
        return prev >= 0 ? mine.get(prev) : null;
    }

    @Override
    public EntityBase getPageByElement(BinderSignatureElement element) {
        // Only fields read by the last getSigneeElements are found.
        return element == null ? null : elementPages.get(element.getId());
    }

    private static boolean signed(BinderSignatureElement element) {
        // Counts fields marked signed locally in this session as well as fields already marked
        // signed.
        return element.isLocalSigned() || element.isSigned();
    }

    @Override
    public boolean isAllElementSigned(String signerName) {
        // Also true when the user has no fields, since 0 signed equals 0 total.
        return getSignedElementCount() == myElements().size();
    }

    @Override
    public int getSignedElementCount() {
        int count = 0;
        for (BinderSignatureElement element : myElements()) {
            if (signed(element)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getMySignature() {
        String path = AnnotationDataMgr.getInstance().getMySignaturePath();
        // Falls back to the profile's signature when the annotation manager holds no path.
        return path != null ? path : MyProfileInteractorImpl.getInstance().getSignature();
    }

    @Override
    public String getMyInitials() {
        return AnnotationDataMgr.getInstance().getMyInitialPath();
    }

    /** Every signer has at least one field. */
    @Override
    public boolean checkCanDoneAssignField() {
        if (signatureFile == null || signatureFile.getOrderedSignees().isEmpty()) {
            return false;
        }
        for (BinderSignee signee : signatureFile.getOrderedSignees()) {
            // Any signer with zero fields blocks sending.
            if (signee.getElementCount() == 0) {
                return false;
            }
        }
        return true;
    }

    /** Sends the file to its signers; the viewer then shows it as sent. */
    @Override
    public void doneAssignField() {
        if (signatureFile == null) {
            return;
        }
        // Captured so that the reply opens the file that was sent, even if signatureFile changes
        // in the meantime.
        final SignatureFile file = signatureFile;
        if (view != null) {
            view.showProgress();
        }
        send(request("SEND_SIGNATURE_FILE", file), new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                // Stage 0 ends field assignment; it is reset even when the view is already gone.
                AnnotationDataMgr.getInstance().setSignStage(0);
                if (view != null) {
                    view.hideProgress();
                    view.navigateToViewSignFileAfterAssignField(file, true);
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showGenericError();
                }
            }
        });
    }

    @Override
    public void resetSignedElements() {
        for (BinderSignatureElement element : signElements) {
            // Clears only the local marks. Fields already marked signed stay signed under
            // signed().
            element.setLocalSigned(false);
        }
    }

    /** Submits the fields the user signed; the viewer leaves signing after. */
    @Override
    public void onSignConfirm(BinderFile file) {
        if (file == null) {
            return;
        }
        JsonRequest request = request("SUBMIT_SIGNATURE", file);
        // Only the user's signed fields are listed, whether signed locally or already marked
        // signed; with none, an empty list is sent.
        List<String> ids = new ArrayList<>();
        for (BinderSignatureElement element : myElements()) {
            if (signed(element)) {
                ids.add(element.getId());
            }
        }
        request.addDataItem("element_ids", ids);
        if (view != null) {
            view.showProgress();
        }
        send(request, new Reply() {
            @Override
            void onSuccess(JsonResponseData data) {
                // Stage 0 ends signing, even when no view is left to update.
                AnnotationDataMgr.getInstance().setSignStage(0);
                if (view != null) {
                    view.hideProgress();
                    view.updateUIForSign(true);
                    view.doneSign();
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showGenericError();
                }
            }
        });
    }

    @Override
    public void declineSign(SignatureFile file, String reason) {
        if (file == null) {
            return;
        }
        // Success closes the viewer; failure shows the generic error through Done.
        fileInteractor.declineSignature(file, reason, new Done<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.closeView();
                }
            }
        });
    }

    @Override
    public void deleteSignFile() {
        if (signatureFile != null) {
            // The file is deleted through deleteFile like any BinderFile, and signatureFile itself
            // is not cleared.
            deleteFile(signatureFile);
        }
    }
}
