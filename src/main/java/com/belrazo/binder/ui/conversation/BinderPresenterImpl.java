/*
 * Drives one binder screen. initialize builds a BinderObject from the binder id, hands it to the
 * file interactors, creates a binder interactor that reports back to this presenter, and looks up
 * a chat controller registered for the binder. onViewCreate then fetches the owner cap tags and
 * loads the binder, and the load and member callbacks fill the view, peerMember and the members
 * list. Uploads pass through promptReplaceThenUpload, which parks a replace, keep or cancel choice
 * in a static map until the view answers through setReplaceFileAction, while pendingUploadCount
 * decides when the large-file alert is dismissed. Calls and meets go through LiveMeetManager, and
 * ownerCapTags switch several features off.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.customization.BinderOwnerBranding;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ConnectionStatusHelper;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.MXFileUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.internal.CallSession;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Presenter for BinderView that is also its own BinderInteractor callback, because initialize
 * passes this to binderInteractor.init. View calls inside interactor and meet callbacks are
 * wrapped in mView null checks, so a result that arrives after the view is gone is dropped.
 */
public class BinderPresenterImpl extends MvpPresenterBase<BinderView, UserBinder> implements BinderPresenter, BinderInteractor.OnBinderCallback {
    private static final String TAG = BinderPresenterImpl.class.getSimpleName();

    /**
     * Static, so it is shared by all instances. It maps the tag string given to
     * showReplaceFileView to the upload waiting on that prompt. setReplaceFileAction removes an
     * entry when it is answered, and cleanup on any instance empties the whole map, including
     * entries that other instances put there.
     */
    private static final HashMap<String, ReplaceFileAction> pendingReplaceActions = new HashMap<>();

    /**
     * The three interactor fields are created in initialize and set to null in cleanup. The null
     * checks on them let late callbacks, and calls made after cleanup, return without doing any
     * work.
     */
    private BinderInteractor binderInteractor;
    private FileImportInteractor fileImportInteractor;
    private BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Stays null until the member subscription or a member created or deleted event fills it. The
     * subscription replaces the list wholesale, and the created and deleted events patch it in
     * place. Readers such as preScheduleMeet and refreshCallButton treat null as "no data yet".
     */
    private List<BinderMember> members;
    /**
     * The UserBinder given to initialize. fetchOwnerCap dereferences it without a check, and the
     * rename and cover events compare against it.
     */
    private UserBinder binder;
    /**
     * The other party in a one-to-one conversation. onBinderLoadSuccess sets it to the first
     * member that is not myself, and startAudioCall fills it only when it is still null. It is
     * cleared when a conversation drops below two members, and on cleanup.
     */
    private BinderMember peerMember;
    /**
     * Tags from the owner cap fetch. While this is null, or when a key is absent, each Show_* and
     * Start_* check returns true. Only a key that is present with a value other than "1" turns
     * that feature off.
     */
    private Map<String, String> ownerCapTags;
    /**
     * Created in initialize with only the object id set, then handed to the file import and
     * file/folder interactors. Other methods read its members, conversation flag and used size.
     */
    private BinderObject binderObject;
    /**
     * Exists only while waiting after onBinderUpToDateFailed has reported code 3000. It is
     * released once it triggers a reload, or on cleanup.
     */
    private ConnectionStatusHelper connectionStatusHelper;
    /**
     * Null when nothing was registered under the binder id. When it provides listeners, uploads
     * and the more-files action are handed to it, and member changes are forwarded to it.
     */
    private ChatControllerImpl chatController;
    /**
     * Uploads still open from the latest batch. uploadFiles and uploadUris set it to the batch
     * size. Each finishing path (missing file, invalid file, cancel, prompt error, success,
     * failure) takes one off, and the alert is dismissed once it is at or below zero. Example: 3
     * files, one cancelled gives 2, one uploaded gives 1, one failed gives 0, and the alert
     * closes.
     */
    private int pendingUploadCount = 0;

    /**
     * Uploads local paths one by one when no chat controller listener takes them. A true result
     * from UserCapUtil.checkFileSize stops the whole batch and returns false. Otherwise every path
     * is handed to uploadLocalFile and the method returns true.
     */
    private boolean uploadFiles(BinderFolder folder, List<String> paths) {
        if (UserCapUtil.checkFileSize(paths)) {
            return false;
        }

        // The alert is only shown here. It is dismissed later by whichever file brings
        // pendingUploadCount down to zero.
        if (MXFileUtil.isFilesSizeLarger(paths) && mView != null) {
            mView.showLargerFileUploadAlert();
        }

        // The count must be set before the loop: a missing file is counted down synchronously
        // inside uploadLocalFile, so assigning the count afterwards would overwrite those
        // decrements.
        pendingUploadCount = paths.size();
        for (int i = 0; i < paths.size(); i++) {
            uploadLocalFile(folder, paths.get(i));
        }

        return true;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Stops this presenter from receiving further binder events before its fields are cleared
        // below.
        BinderEventListener.stop(this);
        peerMember = null;
        // Cleanup binder interactor.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        // Cleanup file import interactor.
        if (fileImportInteractor != null) {
            fileImportInteractor = null;
        }
        // Cleanup file/folder interactor.
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
        // Any replace prompt still on screen will now find no action, and its answer will do
        // nothing.
        pendingReplaceActions.clear();
        pendingUploadCount = 0;
        // Cleanup the connection status helper.
        if (connectionStatusHelper != null) {
            connectionStatusHelper.cleanup();
            connectionStatusHelper = null;
        }
    }

    @Override
    public ArrayList<EntityVO> convertToInviteeList() {
        if (binderObject != null) {
            List<BinderMember> binderMembers = binderObject.getMembers(true);
            ArrayList<EntityVO> inviteeList = new ArrayList<>();
            for (BinderMember member : binderMembers) {
                BinderMemberVO inviteeVO = new BinderMemberVO();
                inviteeVO.setObjectId(member.getObjectId());
                inviteeVO.setItemId(member.getId());
                inviteeList.add(inviteeVO);
            }
            return inviteeList;
        }
        return null;
    }

    /**
     * Uploads one processed image after the replace prompt. A negative width or height means no
     * bitmap size is known, so the file goes through uploadLocalFile as a plain resource file
     * instead. The prompt name comes from resolveFileName on the image path.
     */
    @Override
    public void createImageFile(final ImageProcessor.BitmapInfo info, final BinderFolder folder) {
        // A true size check ends the upload here, and this presenter shows no message for it.
        if (UserCapUtil.checkFileSize(info.path)) {
            return;
        }

        if (info.outWidth < 0 || info.outHeight < 0) {
            uploadLocalFile(folder, info.path);
            return;
        }

        // The name is taken from the path alone; the image is created below with a null name
        // argument.
        final String fileName = resolveFileName(info.path, null);
        promptReplaceThenUpload(folder, fileName, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean confirmed) {
                // A cancel in the replace prompt ends this image silently.
                if (!confirmed) {
                    return;
                }

                // cleanup may have run while the prompt was open.
                if (fileImportInteractor == null) {
                    return;
                }

                // Setting the flag here makes the call below pass originalPath instead of null.
                if (!TextUtils.isEmpty(info.originalPath) && AndroidUtils.isGif(info.originalPath)) {
                    // set as main image to view the dynamic image
                    info.useOriginalSize = true;
                }

                fileImportInteractor.createImageFile(
                        folder, info.path, null, info.outWidth, info.outHeight,
                        info.thumbnailPath, info.useOriginalSize ? info.originalPath : null,
                        false, null, new Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                                        errorMessage);
                                if (mView != null) {
                                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (mView != null) {
                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Each image runs its own size check and its own replace prompt, and none of them touches
     * pendingUploadCount. A null list is logged and ignored; an empty list does nothing.
     */
    @Override
    public void createImageFiles(List<ImageProcessor.BitmapInfo> modelList, BinderFolder group) {
        if (modelList == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (modelList.size() > 0) {
            for (ImageProcessor.BitmapInfo bitmapInfo : modelList) {
                createImageFile(bitmapInfo, group);
            }
        }
    }

    /**
     * Uploads a location snapshot with its data string and tags directly, with no size check and
     * no replace prompt. Both outcomes are only logged.
     */
    @Override
    public void createLocationFile(ImageProcessor.BitmapInfo info, BinderFolder folder, String data) {
        if (fileImportInteractor != null) {
            fileImportInteractor.createLocationFile(
                    folder, info.path, data, info.outWidth, info.outHeight,
                    info.thumbnailPath, info.tags, false, null,
                    new Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile binderFile) {
                            Log.d(TAG, "createLocationFile onCompleted(),getName {}", binderFile.getName());

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode,
                                    errorMessage);
                        }
                    });
        }
    }

    /**
     * Uploads one picked video after the size check and the replace prompt. It does not use
     * pendingUploadCount, so each outcome dismisses the alert directly for this video alone.
     */
    @Override
    public void createVideoFile(final ImageProcessor.VideoInfo videoInfo, final BinderFolder folder) {
        // A URI or a path is required here; the URI is used when both are given.
        if (videoInfo == null || (videoInfo.uri == null && TextUtils.isEmpty(videoInfo.path))) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }

        if (UserCapUtil.checkFileSize(videoInfo.getSize())) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }

        // The alert is shown before the replace prompt and is dismissed by either upload outcome,
        // a prompt error or a cancel in the prompt.
        if (MXFileUtil.isFileListSizeLarger(new long[]{videoInfo.getSize()}) && mView != null) {
            mView.showLargerFileUploadAlert();
        }

        // The video's own name is used for the replace lookup, not a name derived from its path.
        promptReplaceThenUpload(folder, videoInfo.getName(), new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean confirmed) {
                if (!confirmed) {
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                    return;
                }

                if (fileImportInteractor == null) {
                    return;
                }

                Callback<BinderFile> callback = new Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        if (mView != null) {
                            mView.dismissLargerFileAlertDialog();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode,
                                errorMessage);
                        if (mView != null) {
                            mView.dismissLargerFileAlertDialog();
                            mView.showUploadFileErrorDialog(errorCode, errorMessage);
                        }
                    }
                };

                // Both branches share one callback, so a URI source and a path source are reported
                // the same way.
                if (videoInfo.uri != null) {
                    fileImportInteractor.uploadResourceFile(
                            folder, videoInfo.uri, videoInfo.getName(), false, null, callback);
                } else if (!TextUtils.isEmpty(videoInfo.path)) {
                    fileImportInteractor.uploadResourceFile(
                            folder, videoInfo.path, videoInfo.getName(), false, null, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMessage);
                if (mView != null) {
                    mView.dismissLargerFileAlertDialog();
                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Creates a blank whiteboard with the given size and name, with no size check and no replace
     * prompt. Only success reaches the view; errors are only logged.
     */
    @Override
    public void createWhiteboardFile(BinderFolder binderFolder, int width, int height,
                                     String fileName) {
        if (fileImportInteractor != null) {
            fileImportInteractor.createWhiteboardFile(
                    binderFolder, width, height, fileName, false, null,
                    new Callback<BinderFile>() {
                        @Override
                        public void onCompleted(BinderFile binderFile) {
                            if (mView != null) {
                                mView.onBinderFileCreatedSuccess(binderFile);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                                    errorMessage);
                        }
                    });
        }
    }

    @Override
    public void fetchEntityBySequence(String objectId, long sequence) {
        if (binderInteractor != null) {
            binderInteractor.fetchEntityBySequence(objectId, sequence, new Callback<EntityBase>() {
                @Override
                public void onCompleted(EntityBase entityBase) {
                    if (mView != null && entityBase != null) {
                        if (entityBase instanceof BinderFeed) {
                            BinderFeed feed = (BinderFeed) entityBase;
                            mView.scrollToFeed(feed);
                        } else if (entityBase instanceof BinderFlow) {
                            BinderFlow flow = (BinderFlow) entityBase;
                            mView.showDetailFlow(flow);
                        } else if (entityBase instanceof AbsTodo) {
                            mView.showTodoDetail((AbsTodo) entityBase);
                        } else if (entityBase instanceof BinderPage) {
                            mView.showBinderPage((BinderPage) entityBase);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode,
                            errorMessage);
                }
            });
        }
    }

    @Override
    public void fetchOwnerCap() {
        BinderMember owner = binder.getOwner();
        String orgId = null;
        if (owner != null && !StringUtils.isEmpty(owner.getId())) {
            orgId = owner.getOrgId();
        } else {
            List<String> orgIds = new ArrayList<>();
            //Need to collect the org id from the binder members
            List<BinderMember> binderMembers = binder.getInnerBinder().getMembers(true);
            if (binderMembers != null) {
                for (BinderMember member : binderMembers) {
                    String id = member.getOrgId();
                    // Null becomes "", so members without an org form one bucket that counts apart
                    // from every real org id.
                    if (id == null) id = "";
                    if (!orgIds.contains(id)) {
                        orgIds.add(id);
                    }
                }
            }

            //If there are members coming from the different orgs, then we only display the non owner cap here.
            if (orgIds.size() == 1) {
                orgId = orgIds.get(0);
            }
        }

        // notifyOwnerCapUpdated gets false only when Show_Todo is present with a value other than
        // "1" and a view is attached. No tags, no key, or an error gives true.
        BinderOwnerBranding.fetchOwnerCap(orgId, new Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> params) {
                if (params.containsKey("tags")) {
                    Map<String, String> tags = (Map<String, String>) params.get("tags");
                    // Stored before the view check, so hasAddFile and the other gates use the tags
                    // even if the view is already gone.
                    ownerCapTags = tags;
                    if (tags.containsKey("Show_Todo") && !tags.get("Show_Todo").equals("1"))
                        if (mView != null) {
                            mView.notifyOwnerCapUpdated(false);
                            return;
                        }
                }

                if (mView != null) {
                    mView.notifyOwnerCapUpdated(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (mView != null) {
                    mView.notifyOwnerCapUpdated(true);
                }
            }
        });
    }

    @Override
    public BinderMember getPeerMember() {
        return peerMember;
    }

    /**
     * Hands the more-files action to the chat controller's listener when one exists, after
     * recording binderObject and folder as the upload target through MXUICustomizer. A false
     * return means no listener was present.
     */
    @Override
    public boolean handleMoreBtnClick(final Context context, final BinderFolder folder) {
        boolean handled = false;
        // Let the chat controller handle the action if it provides a listener
        if (chatController != null && chatController.getMoreFilesActionListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, folder);
            chatController.getMoreFilesActionListener().onAction(null, null);
            handled = true;
        }

        return handled;
    }

    /**
     * Follows the same default-on rule as the other gates. Example: {"Show_Add_File":"0"} gives
     * false, while tags without that key give true.
     */
    @Override
    public boolean hasAddFile() {
        return ownerCapTags == null
                || !ownerCapTags.containsKey("Show_Add_File")
                || ownerCapTags.get("Show_Add_File").equals("1");
    }

    /**
     * Always returns false and has no other effect.
     */
    @Override
    public boolean handleInviteMembers() {
        return false;
    }

    /**
     * Imports an agent entry into this binder through a new XeAgentInteractor set up for the
     * current user. Either callback hides the progress and releases that interactor. A null agent
     * or entry returns before any progress is shown.
     */
    public void importAgentFiles(XeAgent xeAgent, Entry entry) {
        if (null == xeAgent || null == entry) {
            return;
        }

        if (mView != null) {
            mView.showProgress();
        }

        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // A new interactor is created on each call; the callbacks below clean it up.
        final XeAgentInteractor xeAgentInteractor = new XeAgentInteractorImpl();
        xeAgentInteractor.init(me, null);

        if (binderInteractor != null) {
            UserBinder userBinder = binderInteractor.getUserBinder();
            if (userBinder != null) {
                xeAgentInteractor.importEntryTo(
                        xeAgent, entry, userBinder.getBinderId(), new Callback<Void>() {
                            @Override
                            public void onCompleted(Void data) {
                                Log.d(TAG, "import desktop files - import files successfully!");
                                if (mView != null) {
                                    mView.hideProgress();
                                }
                                if (xeAgentInteractor != null) {
                                    xeAgentInteractor.cleanup();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "import desktop files failed and error code is " +
                                        errorCode + ", error message is " + errorMessage);

                                if (mView != null) {
                                    mView.hideProgress();
                                }

                                if (mView != null) {
                                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                                }

                                if (xeAgentInteractor != null) {
                                    xeAgentInteractor.cleanup();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Sends the invitations. On success, and only when BinderUtil.requestNeedApproval is true, it
     * fetches the owner cap to choose the message. A true has_board_owner_delegate shows the
     * pending-invite tip; false, a missing key or a fetch error reports plain success. A failure
     * runs the binder limitation check on the error code before reporting.
     */
    @Override
    public void invite(InviteesVO invitees) {
        if (binderInteractor != null) {
            binderInteractor.inviteMembers(invitees, 200, null, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    // Checked again because cleanup may have run before the invite finished.
                    if (binderInteractor != null && BinderUtil.requestNeedApproval(binderObject)) {
                        binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> params) {
                                if (params.containsKey("has_board_owner_delegate")) {
                                    // Unboxed directly, so the value must be a non-null Boolean
                                    // whenever the key is present.
                                    boolean hasOwnerDelegate = (Boolean) params.get("has_board_owner_delegate");
                                    Log.d(TAG, "fetchOwnerCap: value={}", hasOwnerDelegate);
                                    if (mView != null) {
                                        if (hasOwnerDelegate) {
                                            mView.showPendingInviteTip();
                                        } else {
                                            mView.onInviteSentSuccess();
                                        }
                                    }
                                } else if (mView != null) {
                                    mView.onInviteSentSuccess();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (mView != null) {
                                    mView.onInviteSentSuccess();
                                }
                            }
                        });
                    } else if (mView != null) {
                        mView.onInviteSentSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    UserCapUtil.checkBinderLimitationErrorCode(errorCode);
                    if (mView != null) {
                        mView.onInviteSentFailed(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Must run before onViewCreate, because it sets binder, which fetchOwnerCap dereferences, and
     * creates the interactors that loadBinder needs. Event delivery starts first, then
     * binderObject is built from the binder id and handed to both file interactors.
     */
    @Override
    public void initialize(UserBinder userBinder) {
        BinderEventListener.start(this);
        binder = userBinder;
        binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());
        // Create binder interactor.
        binderInteractor = createInteractor();
        binderInteractor.init(this);
        // Create file import interactor.
        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binderObject);
        // Create file/folder interactor.
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderObject, null, null);

        // Look up the chat controller registered for this binder
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(),
                "ChatController");
        if (chatController != null) {
            // Without a controller, no custom chat content listener is set on the file import
            // interactor.
            fileImportInteractor.setCustomChatContentListener(chatController.getCustomChatContentListener());
        }
    }

    /**
     * Default-on gate for meet-now, controlled by the Show_Meet_Now tag.
     */
    @Override
    public boolean isMeetNowEnable() {
        return ownerCapTags == null
                || !ownerCapTags.containsKey("Show_Meet_Now")
                || ownerCapTags.get("Show_Meet_Now").equals("1");
    }

    /**
     * False before initialize, while binder is null.
     */
    @Override
    public boolean isPublicConversation() {
        return null != binder && binder.isOrgPublicBinder();
    }

    /**
     * Default-on gate for scheduling meets, controlled by the Show_Schedule_Meet tag.
     */
    @Override
    public boolean isScheduleMeetEnable() {
        return ownerCapTags == null
                || !ownerCapTags.containsKey("Show_Schedule_Meet")
                || ownerCapTags.get("Show_Schedule_Meet").equals("1");
    }

    /**
     * Joins the binder's meet by its session key. It does nothing when a meet is already in
     * progress or the key is empty. Progress is hidden on failure, and after navigating on
     * success; a personal-room result does nothing here.
     */
    @Override
    public void joinMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + (binder.getSessionKey()));

        if (TextUtils.isEmpty(binder.getSessionKey())) {
            return;
        }

        if (null != mView) {
            mView.showProgress();
        }

        LiveMeetManager.getInst().joinMeet(binder.getSessionKey(),
                new LiveMeetManager.OnMeetJoinCallback() {
                    @Override
                    public void onMeetJoinFailed(int errorCode, String errorMsg) {
                        if (null != mView) {
                            mView.hideProgress();
                        }
                    }

                    @Override
                    public void onMeetJoined(String meetId) {
                        if (null != mView) {
                            mView.navigateToMeet(meetId);
                            mView.hideProgress();
                        }
                    }

                    @Override
                    public void onPersonalRoomJoined(LiveMeetManager.RoomStatus status) {

                    }
                }, null);
    }

    /**
     * The event carries a binder as its source and the cover object id as its tag. The cover is
     * applied only when that binder is the same one this presenter shows.
     */
    @Override
    public void onBinderCoverChangeSuccess(ActionEvent event) {
        UserBinder binder = (UserBinder) event.getSource();
        if (binder != null && this.binder != null
                && BinderUtil.isSameUserBinder(binder, this.binder)) {
            String objectId = (String) event.getTag();
            if (mView != null) {
                mView.setBinderCover(objectId);
            }
        }
    }

    @Override
    public void onBinderDeleted() {
        Log.d(TAG, "onBinderUpdated");
        if (mView != null) {
            mView.onBinderDeleted();
        }
    }

    /**
     * A null source means calling the binder's peer through startAudioCall, with its member-count
     * and team checks. A given member is called directly through startAudioCallWith.
     */
    @Override
    public void onBinderInitiateAudioCall(ActionEvent event) {
        final BinderMember member = (BinderMember) event.getSource();
        if (null == member) {
            startAudioCall();
        } else {
            startAudioCallWith(member);
        }
    }

    @Override
    public void onBinderLoadError(int i, String s) {

    }

    @Override
    public void onBinderLoadFailed(int i, String s) {

    }

    /**
     * Runs when the binder has loaded. For a conversation it keeps the first member that is not
     * myself as peerMember, then sets up the title, the view, the settings entry and the call
     * button, and finally subscribes to members.
     */
    @Override
    public void onBinderLoadSuccess(boolean b) {
        Log.d(TAG, "The binder was loaded: {}" + binder.getBinderId());
        if (binderObject.isConversation()) {
            List<BinderMember> members = binderObject.getMembers();
            for (BinderMember member : members) {
                // The break keeps the first such member that is found.
                if (!member.isMyself()) {
                    peerMember = member;
                    break;
                }
            }
        }

        if (mView != null) {
            mView.setTitle(BinderUtil.getDisplayTitle(binderObject));
            mView.initView();
            mView.onBinderLoaded();
            // canShowBinderOptions reads ownerCapTags. The cap fetch started in onViewCreate runs
            // alongside the load, so if it has not returned yet the options are shown.
            mView.showBinderSetting(canShowBinderOptions());
            mView.hideProgress();
            //update the call button.
            refreshCallButton();
        }

        // The refresh above may run with members still null, which skips the bot-only check. This
        // subscription replaces members and refreshes the button again.
        binderInteractor.subscribeMembers(new Callback<List<BinderMember>>() {
            @Override
            public void onCompleted(List<BinderMember> binderMembers) {
                members = binderMembers;
                refreshCallButton();
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long l) {

    }

    /**
     * Appends the new members to the local list, creating the list if no subscription result has
     * arrived yet. They are forwarded as JOINED to the chat controller, then the call button and
     * member count are updated.
     */
    @Override
    public void onBinderMembersCreated(List<BinderMember> list) {
        Log.d(TAG, "onBinderMembersCreated");

        if (members == null) {
            members = new ArrayList<>();
        }

        members.addAll(list);

        //set the updates data to chat controller
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(
                    toChangedMemberInfos(list, ChangedChatMemberInfo.ChangedStatus.JOINED));
        }

        if (mView != null) {
            refreshCallButton();
            mView.updateMembersCount(members.size());
        }
    }

    /**
     * Removes every local member whose id matches a deleted one. Example: local [a, b, c] with
     * deleted [b] leaves [a, c]. The deleted members are forwarded as LEFT, and the button and
     * count are refreshed.
     */
    @Override
    public void onBinderMembersDeleted(List<BinderMember> list) {
        Log.d(TAG, "onBinderMembersDeleted");

        if (members == null) {
            members = new ArrayList<>();
        }

        // An explicit iterator is used because removing from members inside a for-each loop would
        // throw ConcurrentModificationException.
        for (Iterator<BinderMember> iterator = members.iterator(); iterator.hasNext(); ) {
            BinderMember p = iterator.next();

            for (BinderMember member : list) {
                if (p.getId().equals(member.getId())) {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }
        }

        //set the updates data to chat controller
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(
                    toChangedMemberInfos(list, ChangedChatMemberInfo.ChangedStatus.LEFT));
        }

        // With peerMember null, refreshCallButton turns calling off for the conversation.
        if (binder != null && binder.isConversation() && members.size() < 2) {
            peerMember = null;
        }

        if (mView != null) {
            refreshCallButton();
            mView.updateMembersCount(members.size());
        }
    }


    /**
     * Only an update list that includes myself refreshes the call button. Every update is
     * forwarded as UPDATED, and a null list becomes an empty one.
     */
    @Override
    public void onBinderMembersUpdated(List<BinderMember> list) {
        Log.d(TAG, "onBinderMembersUpdated");
        if (list != null) {
            for (BinderMember member : list) {
                if (member.isMyself()) {
                    refreshCallButton();
                    break;
                }
            }
        }

        //set the updates data to chat controller
        if (chatController != null && chatController.getOnMembersChangedEventListener() != null) {
            chatController.getOnMembersChangedEventListener().onEvent(
                    toChangedMemberInfos(list, ChangedChatMemberInfo.ChangedStatus.UPDATED));
        }
    }

    @Override
    public void onBinderThumbnailUpdated() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (mView != null) {
            mView.updateViews();
        }
    }

    @Override
    public void onBinderUpToDate() {
        Log.d(TAG, "onBinderUpToDate");
        if (mView != null) {
            mView.fetchFeedBySequece(null, -1L);
        }
    }

    /**
     * Only code 3000 is acted on. A new ConnectionStatusHelper replaces any earlier one, and
     * status 1 triggers one reload and then releases the helper, so later status changes do not
     * reload again. Other codes are ignored.
     */
    @Override
    public void onBinderUpToDateFailed(int code, String message) {
        // Reload the binder once the connection is back
        if (code == 3000) {
            // An earlier helper is released first, so that only one registered callback can
            // trigger the reload.
            if (connectionStatusHelper != null) {
                connectionStatusHelper.cleanup();
            }
            connectionStatusHelper = new ConnectionStatusHelper();
            connectionStatusHelper.registerConnectionStatusCallback(new Callback<Integer>() {
                @Override
                public void onCompleted(Integer status) {
                    // Any other status leaves the helper registered and waiting.
                    if (status == 1) {
                        loadBinder();
                        if (connectionStatusHelper != null) {
                            connectionStatusHelper.cleanup();
                            connectionStatusHelper = null;
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
    }

    @Override
    public void onBinderUpdated() {
        Log.d(TAG, "onBinderUpdated");
        if (mView != null) {
            mView.updateViews();
        }
    }

    /**
     * The source is unboxed as a Boolean, so it must not be null. True disables view-pager
     * scrolling and false enables it again.
     */
    @Override
    public void onChatVoiceButtonHold(ActionEvent event) {
        boolean isHold = (Boolean) event.getSource();
        if (mView != null) {
            mView.setViewPagerScrollEnable(!isHold);
        }
    }

    @Override
    public void onDeleteBinderSuccess(ActionEvent event) {
        if (mView != null) {
            mView.onBinderClosed();
        }
    }

    /**
     * The source must be an XeAgent and the tag an Entry. importAgentFiles ignores the event if
     * either one is null.
     */
    @Override
    public void onImportAgentFile(ActionEvent event) {
        // Import the desktop files the user selected into this binder
        XeAgent xeAgent = (XeAgent) event.getSource();
        Entry entry = (Entry) event.getTag();
        importAgentFiles(xeAgent, entry);
    }

    /**
     * Uses the same check as the cover event: only a rename of this same binder changes the title,
     * which is taken from the event tag.
     */
    @Override
    public void onRenameBinderSuccess(ActionEvent event) {
        UserBinder binder = (UserBinder) event.getSource();
        if (binder != null && this.binder != null
                && BinderUtil.isSameUserBinder(binder, this.binder)) {
            String name = (String) event.getTag();
            if (mView != null) {
                mView.setTitle(name);
            }
        }
    }

    @Override
    public void onScrollToFeed(ActionEvent event) {
        if (mView != null) {
            mView.switchToChatTab();
        }
    }

    @Override
    public void onSwitchToTodo(ActionEvent event) {
        BinderTodo todo = (BinderTodo) event.getSource();
        if (todo != null && mView != null) {
            mView.switchToTodo(todo);
        }
    }

    /**
     * Local paths from the event tag go to the chat controller's upload listener, together with
     * the binder's used total size, or to uploadFiles in this presenter when no listener exists.
     * The upload target is recorded through MXUICustomizer only on the controller path.
     */
    @Override
    public void onUploadResource(ActionEvent event) {
        BinderFolder folder = (BinderFolder) event.getSource();
        List<String> paths = (List<String>) event.getTag();
        if (chatController != null && chatController.getUploadFilesDataEventListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, folder);
            final long binderSize = binderObject.getUsedTotalSize();
            chatController.getUploadFilesDataEventListener().onEvent(
                    new UploadFilesData(binderSize, paths));

        } else {
            uploadFiles(folder, paths);
        }
    }

    @Override
    public void openTodoFlowDetail(BinderTodo task) {
        Log.d(TAG, "openTodoFlowDetail: task={}", task);
        if (binderInteractor != null) {
            binderInteractor.fetchFlow(task, new Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    Log.d(TAG, "openTodoFlowDetail: success. flow={}", flow);
                    if (mView != null) {
                        mView.openFlowDetail(flow);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "openTodoFlowDetail: errorCode={}, message={}",
                            errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    /**
     * Returns the members with bots filtered out, or null when no member list has arrived yet.
     */
    @Override
    public List<BinderMember> preScheduleMeet() {
        if (members != null) {
            return FilterBotUtil.filterBotMembers(members);
        }
        return null;
    }

    /**
     * Answers a replace prompt. tag is the key given to showReplaceFileView. Id 0 deletes the
     * existing file and then uploads, 1 uploads without deleting, and 2 cancels. The action is
     * removed before it is dispatched, so a second answer or an unknown tag does nothing. An id
     * outside 0 to 2 also removes the action without running it.
     */
    @Override
    public void setReplaceFileAction(String tag, int id) {
        final ReplaceFileAction action = pendingReplaceActions.remove(tag);
        if (action != null) {
            switch (id) {
                case 0:
                    action.onReplace();
                    break;
                case 1:
                    action.onKeep();
                    break;
                case 2:
                    action.onCancel();
                    break;
            }
        }
    }

    /**
     * Chooses between a direct call and a meet. Only a binder with exactly two members and no team
     * member gets a one-to-one call: a direct audio call to peerMember when
     * MXUIFeatureConfig.hasVOIP() is true, and otherwise a new meet that then invites the peer.
     * Any other binder, or a missing peer, opens meet navigation with all members as invitees.
     * Nothing happens when binderObject is null.
     */
    @Override
    public void startAudioCall() {
        Log.d(TAG, "startAudioCall: begin");
        if (null != binderObject) {
            if (binderObject.getMemberCount() == 2) {
                List<BinderMember> members = binderObject.getMembers(true);
                boolean hasTeam = false;
                if (null != members) {
                    for (BinderMember m : members) {
                        if (m.isTeam()) {
                            hasTeam = true;
                        } else if (!m.isMyself() && peerMember == null) {
                            peerMember = m;
                        }
                    }
                }

                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);

                // Example: two members where one isTeam() sets hasTeam, so the flow goes to meet
                // navigation even when a peer is set.
                if (peerMember != null && !hasTeam) { //an caller can have only one to one call
                    if (MXUIFeatureConfig.hasVOIP()) {
                        mView.showAudioCallProgress();
                        CallModel.CallConfig config = new CallModel.CallConfig();
                        config.originalBinder = binder;
                        LiveMeetManager.getInst().startAudioCall(null, new UserImpl(peerMember), config, new ApiCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession callSession) {
                                MXAudioCallManager.getInstance().setCallSession(callSession);
                                if (mView != null) {
                                    mView.navigateToAudioCall(peerMember);
                                    mView.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (mView != null) {
                                    mView.showCallFailedAlert();
                                    mView.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (null != mView) {
                            mView.showStartMeetProgress();
                        }
                        // The meet title is formatted from a string resource using the current
                        // user's display name.
                        String meetName = ApplicationDelegate.getString(R.string._Meet,
                                MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

                        LiveMeetManager.getInst().startMeet(meetName, null,
                                new LiveMeetManager.OnMeetStartCallback() {
                                    @Override
                                    public void onMeetStartFailed(int errorCode, String errorMsg) {
                                        if (null != mView) {
                                            mView.hideProgress();
                                        }
                                    }

                                    @Override
                                    public void onMeetStarted(String meetId) {
                                        InviteesVO invitees = new InviteesVO();
                                        List<String> emails = new ArrayList<>();
                                        if (!TextUtils.isEmpty(peerMember.getEmail())) {
                                            emails.add(peerMember.getEmail());
                                        }
                                        invitees.setEmails(emails);
                                        // The user id is a fallback only; when an email exists,
                                        // the invitees carry emails alone.
                                        if (emails.isEmpty()) {
                                            List<String> userIds = new ArrayList<>();
                                            userIds.add(peerMember.getUserId());
                                            invitees.setUserIds(userIds);
                                        }

                                        LiveMeetManager.getInst().invite(invitees, null, null);

                                        if (null != mView) {
                                            mView.navigateToMeet(meetId);
                                            mView.hideProgress();
                                        }
                                    }
                                });
                    }
                } else {//start meet
                    mView.navigateToMeet(convertToInviteeList());
                }
            } else {
                // Any member count other than two also goes to meet navigation.
                mView.navigateToMeet(convertToInviteeList());
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * For a meet binder, joins if the meet has already started and otherwise starts the scheduled
     * meet. A null or non-meet binder is logged and ignored, as is any call made while a meet is
     * already in progress.
     */
    @Override
    public void startMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (binder != null && binder.isMeet()) {
            if (binder.isMeetStarted()) {
                joinMeet(binder);
            } else {
                BinderMember peer = BinderUtil.getSecondParticipant(binder);
                Log.d(TAG, "startScheduledMeet: peer={}", peer);
                startMeetFor(binder);
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * Uploads one path after the replace prompt. Each final outcome (cancel, prompt error, upload
     * success or upload failure) takes one off pendingUploadCount and dismisses the alert at zero.
     * The prompt uses name when it is non-empty and the last path segment otherwise, while the
     * upload passes name as given.
     */
    @Override
    public void uploadResourceFile(final BinderFolder folder, final String path, final String name) {
        promptReplaceThenUpload(folder, resolveFileName(path, name), new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean confirmed) {
                if (!confirmed) {
                    // A cancelled file still counts as finished for the batch.
                    pendingUploadCount--;
                    if (pendingUploadCount <= 0) {
                        if (mView != null) {
                            mView.dismissLargerFileAlertDialog();
                        }
                    }
                    return;
                }

                if (fileImportInteractor == null) {
                    return;
                }

                fileImportInteractor.uploadResourceFile(folder, path, name, false, null,
                        new Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                Log.d(TAG, "uploadResourceFile onCompleted");
                                pendingUploadCount--;
                                if (pendingUploadCount <= 0) {
                                    if (mView != null) {
                                        mView.dismissLargerFileAlertDialog();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                                        errorMessage);
                                pendingUploadCount--;
                                if (pendingUploadCount <= 0) {
                                    if (mView != null) {
                                        mView.dismissLargerFileAlertDialog();
                                    }
                                }
                                if (mView != null) {
                                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                pendingUploadCount--;
                if (pendingUploadCount <= 0) {
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                }
                if (mView != null) {
                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Decides whether calling is offered, checked in this order. A public org conversation never
     * offers it. A member list of one person once bots are removed never offers it. A conversation
     * needs a peer with a non-empty user id plus the Start_Meet_From_Binder gate. Any other binder
     * needs canWrite plus that gate. Example: a group binder with canWrite true and
     * {"Start_Meet_From_Binder":"0"} gives false.
     */
    private void refreshCallButton() {
        if (null == binderObject || null == binderInteractor) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }
        if (mView == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }

        if (isPublicConversation()) {
            mView.updateCallButton(false);
        } else if (members != null
                && FilterBotUtil.filterBotMembers(members).size() == 1) {
            mView.updateCallButton(false);
        } else {
            if (binderObject.isConversation()) {
                if (peerMember == null || StringUtils.isEmpty(peerMember.getUserId())) {
                    mView.updateCallButton(false);
                } else {
                    mView.updateCallButton(canStartMeetFromBinder());
                }
            } else {
                mView.updateCallButton(binderInteractor.canWrite() && canStartMeetFromBinder());
            }
        }
    }

    /**
     * Decides whether binder settings are offered; onBinderLoadSuccess reads it once.
     */
    private boolean canShowBinderOptions() {
        return ownerCapTags == null
                || !ownerCapTags.containsKey("Show_Binder_Options")
                || ownerCapTags.get("Show_Binder_Options").equals("1");
    }

    /**
     * refreshCallButton applies this gate to both conversations and group binders.
     */
    private boolean canStartMeetFromBinder() {
        return ownerCapTags == null
                || !ownerCapTags.containsKey("Start_Meet_From_Binder")
                || ownerCapTags.get("Start_Meet_From_Binder").equals("1");
    }

    /**
     * Called on view creation and after the connection helper reports status 1. It does nothing
     * after cleanup, because binderInteractor is null then.
     */
    private void loadBinder() {
        if (binderInteractor != null) {
            binderInteractor.load(binder, null);
        }
    }

    /**
     * The progress shown here is hidden in onBinderLoadSuccess. The owner cap fetch and the binder
     * load run side by side, so either one can finish first.
     */
    @Override
    public void onViewCreate(BinderView view) {
        super.onViewCreate(view);
        //Fetch the binder owner cap
        fetchOwnerCap();
        mView.showProgress();
        loadBinder();
    }

    /**
     * Looks up a file with this exact name among the folder's files, through a subscription. When
     * several files match, the last one in the list wins. Without a file/folder interactor it
     * reports no match, so the upload goes ahead with no prompt. Errors are passed on to the
     * caller.
     */
    private void findFileByName(BinderFolder folder, final String fileName,
                                final Callback<BinderFile> callback) {
        if (fileFolderInteractor == null) {
            callback.onCompleted(null);
            return;
        }

        fileFolderInteractor.subscribeSubFiles(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                BinderFile binderFile = null;
                if (files != null) {
                    for (BinderFile f : files) {
                        // The comparison is exact and case-sensitive, and the loop does not stop
                        // at the first match.
                        if (fileName.equals(f.getName())) {
                            binderFile = f;
                        }
                    }
                }
                callback.onCompleted(binderFile);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Called once from initialize to create binderInteractor.
     */
    BinderInteractor createInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Wraps each member in a ChatMemberImpl with the given status. Null or empty input gives an
     * empty list rather than null, so the controller listeners always receive a list.
     */
    private List<ChangedChatMemberInfo> toChangedMemberInfos(
            List<BinderMember> members,
            ChangedChatMemberInfo.ChangedStatus changedStatus) {
        List<ChangedChatMemberInfo> infos = new ArrayList<>();
        if (members != null && !members.isEmpty()) {
            for (BinderMember member : members) {
                infos.add(new ChangedChatMemberInfo(changedStatus,
                        new ChatMemberImpl(member)));
            }
        }
        return infos;
    }

    /**
     * URI counterpart of onUploadResource. It hands the URIs and the binder's used size to the
     * chat controller's listener when there is one, and otherwise parses and uploads them here
     * through uploadUris.
     */
    @Override
    public void uploadFiles(List<Uri> uris, BinderFolder folder) {
        if (chatController != null && chatController.getUploadFilesDataEventListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, folder);
            final long binderSize = binderObject.getUsedTotalSize();
            chatController.getUploadFilesDataEventListener().onEvent(
                    new UploadFilesData(binderSize, null, uris));

        } else {
            uploadUris(folder, uris);
        }
    }

    /**
     * A missing file counts as finished for pendingUploadCount, so the alert still closes if it
     * was the last one. An existing file is uploaded under its own file name.
     */
    private void uploadLocalFile(BinderFolder folder, String path) {
        File f = new File(path);
        if (!f.exists()) {
            pendingUploadCount--;
            if (pendingUploadCount <= 0) {
                if (mView != null) {
                    mView.dismissLargerFileAlertDialog();
                }
            }
            return;
        }
        uploadResourceFile(folder, path, f.getName());
    }

    /**
     * Calls the given member directly, with no member-count, team or VOIP check. On success the
     * session is stored in MXAudioCallManager before the view navigates.
     */
    private void startAudioCallWith(final BinderMember member) {
        if (null != mView) {
            mView.showAudioCallProgress();
        }
        CallModel.CallConfig config = new CallModel.CallConfig();
        config.originalBinder = binder;
        LiveMeetManager.getInst().startAudioCall(null, new UserImpl(member), config,
                new ApiCallback<CallSession>() {
                    @Override
                    public void onCompleted(CallSession callSession) {
                        MXAudioCallManager.getInstance().setCallSession(callSession);
                        if (null != mView) {
                            mView.navigateToAudioCall(member);
                            mView.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (null != mView) {
                            mView.showCallFailedAlert();
                            mView.hideProgress();
                        }
                    }
                });
    }

    /**
     * Starts the binder's scheduled meet and navigates to it. A failure only hides the progress.
     */
    private void startMeetFor(final UserBinder binder) {
        if (null != mView) {
            mView.showStartMeetProgress();
        }

        LiveMeetManager.getInst().startScheduledMeet(binder, null,
                new LiveMeetManager.OnMeetStartCallback() {
                    @Override
                    public void onMeetStartFailed(int errorCode, String errorMsg) {
                        if (null != mView) {
                            mView.hideProgress();
                        }
                    }

                    @Override
                    public void onMeetStarted(String meetId) {
                        if (null != mView) {
                            mView.navigateToMeet(meetId);
                            mView.hideProgress();
                        }
                    }
                }, null);
    }

    /**
     * Tells callback whether the upload may go on. If no file has that name, it reports true at
     * once. Otherwise a ReplaceFileAction is parked in pendingReplaceActions and the view shows
     * the prompt, and the answer arrives later through setReplaceFileAction.
     */
    private void promptReplaceThenUpload(
            final BinderFolder folder, final String fileName, final Callback<Boolean> callback) {
        findFileByName(folder, fileName, new Callback<BinderFile>() {
            @Override
            public void onCompleted(final BinderFile binderFile) {
                if (binderFile == null) {
                    callback.onCompleted(true);
                    return;
                }

                final ReplaceFileAction action = new ReplaceFileAction() {
                    @Override
                    public void onReplace() {
                        // The upload continues only after the delete succeeds. A failed delete
                        // keeps the existing file and reports the error to callback instead.
                        fileFolderInteractor.deleteFiles(Arrays.asList(binderFile),
                                new Callback<Void>() {
                                    @Override
                                    public void onCompleted(Void aVoid) {
                                        callback.onCompleted(true);
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        callback.onError(errorCode, errorMessage);
                                    }
                                });
                    }

                    @Override
                    public void onKeep() {
                        callback.onCompleted(true);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCompleted(false);
                    }
                };
                // Without a view, the action is neither stored nor shown, and callback is not
                // called.
                if (mView != null) {
                    // The default Object.toString of the anonymous class includes the identity
                    // hash code, which gives each pending action its own key.
                    pendingReplaceActions.put(action.toString(), action);
                    mView.showReplaceFileView(fileName, action.toString());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Name used for the replace lookup: an explicit name wins, then the text after the last
     * File.separator, then "". Example: "/x/y/a.jpg" with a null name gives "a.jpg", while a path
     * ending in a separator gives "".
     */
    private static String resolveFileName(String path, String name) {
        String fileName;
        if (!TextUtils.isEmpty(name)) {
            fileName = name;
        } else if (!TextUtils.isEmpty(path)) {
            int lastSlashPos = path.lastIndexOf(File.separator);
            fileName = lastSlashPos >= 0 ? path.substring(lastSlashPos + 1) : path;
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Parses each non-null URI into a FileInfo, gives a random UUID name to any that has none, and
     * drops URIs that fail to parse. It then runs the same size check, alert and counting as
     * uploadFiles before uploading each FileInfo, and returns false only when the size check
     * rejects the batch.
     */
    private boolean uploadUris(BinderFolder folder, List<Uri> uris) {
        List<FileInfo> files = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            if (uri != null) {
                FileInfo file = FileUriParser.parseFileInfo(ApplicationDelegate.getContext(), uri);
                if (file != null && TextUtils.isEmpty(file.getName())) {
                    file.setName(UUID.randomUUID().toString());
                }
                if (file != null) {
                    files.add(file);
                }
            }
        }

        if (UserCapUtil.checkFilesSize(files)) {
            return false;
        }

        if (MXFileUtil.isFileListSizeLarger(files) && mView != null) {
            mView.showLargerFileUploadAlert();
        }

        // Counted from the files that parsed, not from the URI list, so skipped URIs do not keep
        // the alert open.
        pendingUploadCount = files.size();
        for (FileInfo file : files) {
            uploadFileInfo(folder, file, null);
        }
        return true;
    }

    private void uploadFileInfo(BinderFolder binderFolder, FileInfo f, Callback<BinderFile> cb) {
        Log.d(TAG, "uploadFile(), file={}", f);
        // Invalid files return before the replace prompt, but still count down. A caller-supplied
        // callback hears about it with code 404; otherwise the view is told.
        if (!MXFileUtil.checkFileInfoValid(f)) {
            Log.w(TAG, "uploadFile: invalid path");
            pendingUploadCount--;
            if (pendingUploadCount <= 0) {
                if (mView != null) {
                    mView.dismissLargerFileAlertDialog();
                }
            }
            if (cb != null) {
                cb.onError(404, "invalid file");
            } else if (mView != null) {
                mView.showUploadFileErrorDialog(404, "invalid file");
            }
            return;
        }

        // The callbacks below capture this final copy of cb.
        final Callback<BinderFile> callback = cb;
        promptReplaceThenUpload(binderFolder, f.getName(), new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean confirmed) {
                if (!confirmed) {
                    pendingUploadCount--;
                    if (pendingUploadCount <= 0) {
                        if (mView != null) {
                            mView.dismissLargerFileAlertDialog();
                        }
                    }
                    return;
                }

                if (fileImportInteractor == null) {
                    return;
                }

                // A URI takes priority, so a FileInfo that has both a URI and a path is uploaded
                // from its URI.
                if (f.getUri() != null) {
                    fileImportInteractor.uploadResourceFile(
                            binderFolder, f.getUri(), f.getName(), false, null, new Callback<BinderFile>() {
                                @Override
                                public void onCompleted(BinderFile binderFile) {
                                    Log.d(TAG, "uploadResourceFile onCompleted");
                                    pendingUploadCount--;
                                    if (pendingUploadCount <= 0) {
                                        if (mView != null) {
                                            mView.dismissLargerFileAlertDialog();
                                        }
                                    }
                                    if (callback != null) {
                                        callback.onCompleted(binderFile);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                                            errorMessage);
                                    pendingUploadCount--;
                                    if (pendingUploadCount <= 0) {
                                        if (mView != null) {
                                            mView.dismissLargerFileAlertDialog();
                                        }
                                    }
                                    if (mView != null) {
                                        mView.showUploadFileErrorDialog(errorCode,
                                                errorMessage);
                                    }
                                    if (callback != null) {
                                        callback.onError(errorCode, errorMessage);
                                    }
                                }
                            });
                } else if (!TextUtils.isEmpty(f.getPath())) {
                    fileImportInteractor.uploadResourceFile(
                            binderFolder, f.getPath(), f.getName(), false, null, new Callback<BinderFile>() {
                                @Override
                                public void onCompleted(BinderFile binderFile) {
                                    Log.d(TAG, "uploadResourceFile onCompleted");
                                    pendingUploadCount--;
                                    if (pendingUploadCount <= 0) {
                                        if (mView != null) {
                                            mView.dismissLargerFileAlertDialog();
                                        }
                                    }

                                    if (callback != null) {
                                        callback.onCompleted(binderFile);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                                            errorMessage);
                                    pendingUploadCount--;
                                    if (pendingUploadCount <= 0) {
                                        if (mView != null) {
                                            mView.dismissLargerFileAlertDialog();
                                        }
                                    }
                                    if (mView != null) {
                                        mView.showUploadFileErrorDialog(errorCode,
                                                errorMessage);
                                    }
                                    if (callback != null) {
                                        callback.onError(errorCode, errorMessage);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                        errorMessage);
                pendingUploadCount--;
                if (pendingUploadCount <= 0) {
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                }
                if (mView != null) {
                    mView.showUploadFileErrorDialog(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The three answers a replace prompt can receive. Instances wait in pendingReplaceActions
     * between the prompt and the answer, and setReplaceFileAction runs them for ids 0, 1 and 2
     * respectively.
     */
    private interface ReplaceFileAction {
        void onReplace();

        void onKeep();

        void onCancel();
    }
}
