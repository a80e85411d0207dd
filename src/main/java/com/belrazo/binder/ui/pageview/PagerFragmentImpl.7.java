package com.belrazo.binder.ui.pageview;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;

import java.io.File;
import java.util.List;

import org.parceler.Parcels;

/**
 * Page pager screen. It routes action panel and sign status actions to dialogs, sharing and
 * downloads, drives the signing flow, and runs the camera either in the action panel (full screen)
 * or in a floating window service.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback,
        a_2.d_2, PagerView, AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";
    private static final String ADD_TO_DO_DIALOG_TAG = "add_to_do_dlg";
    private static final String RENAME_DIALOG_TAG = "rename_dlg";

    /**
     * Request code for the overlay permission settings screen that startFloatingCamera opens when
     * the app cannot draw over other apps.
     */
    private static final int REQ_CODE_SYSTEM_WINDOW_PERMISSION = 109;

    private PagerPresenter presenter;
    private PageDetailActionPanel actionPanel;

    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private ChatConfig chatConfig;
    private RecyclerView signeeRecyclerView;
    private SigneeListAdapter signeeListAdapter;
    private LinearLayout assignFieldLayout;
    /**
     * Bound to the looper of the thread that creates the fragment. selectSignatureElement uses it
     * to run work after a page jump has been handled.
     */
    private final Handler handler = new Handler();

    /**
     * The web page editing is started.
     *
     * @param page
     */
    @Override
    public void onWebPageEditStarted(BinderPage page) {
        if (presenter != null && page != null)
            presenter.editWebNote(page);
    }

    /**
     * Download current page.
     */
    private void downloadCurrentPage() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        //Check permission
        PermissionHelper.ResultListener resultListener = new PermissionHelper.ResultListener() {

            @Override
            public void onAllPermissionsGranted(int requestCode) {
                // Read when permission is granted, not when it was requested, so it is the page
                // shown at grant time. In sign stage 3 the current signature file is used instead.
                EntityBase currentEntity = getCurrentPage();
                if (AnnotationDataMgr.getInstance().getSignStage() == 3)
                    currentEntity = ((PagerPresenter) presenter).getCurrentSignFile();

                if (currentEntity != null && currentEntity instanceof BinderPage) {
                    DownloadUtils.downloadByPage(getActivity(), (PageElementsDataProvider) presenter, (BinderPage) currentEntity, new DownloadUtils.OnDownloadCallback() {

                        @Override
                        public void onDownloadPages(String requestId, List<BinderPage> binderPages, boolean needConvert) {
                            // The download callbacks can arrive later, so the presenter is checked
                            // again each time.
                            if (presenter != null) {
                                ((PagerPresenter) presenter).requestDownloadUrl(requestId, binderPages, needConvert);
                            }
                        }

                        @Override
                        public void onDownloadResource(String requestId, BinderResource binderResource) {
                            if (presenter != null) {
                                ((PagerPresenter) presenter).requestDownloadUrl(requestId, binderResource);
                            }
                        }
                    });
                }
                if (currentEntity != null && currentEntity instanceof BinderFile) {
                    DownloadUtils.downloadByFile(getActivity(), (PageElementsDataProvider) presenter, (BinderFile) currentEntity, new DownloadUtils.OnDownloadCallback() {

                        @Override
                        public void onDownloadPages(String requestId, List<BinderPage> binderPages, boolean needConvert) {
                            if (presenter != null) {
                                ((PagerPresenter) presenter).requestDownloadUrl(requestId, binderPages, needConvert);
                            }
                        }

                        @Override
                        public void onDownloadResource(String requestId, BinderResource binderResource) {
                            if (presenter != null) {
                                ((PagerPresenter) presenter).requestDownloadUrl(requestId, binderResource);
                            }
                        }
                    });
                }
            }
        };
        mPermissionHelper.checkAndRequestPermissions(activity, 20160, resultListener);
    }

    /**
     * Sets up edit mode, signee progress and annotation labels before initSign, so they are in
     * place when the sign file is shown. On error the failure is only logged and edit mode stays
     * on.
     */
    public void startMySign(final BinderPage page) {
        applyActionBarTopMargin();

        onEditMode(true);
        updateSigneeProgress();

        setupAnnotationData();

        presenter.initSign(page.getSignatureFile(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startMySign: success");
                // The callback can arrive after the fragment is detached, so the reload, jump and
                // showSign run only while an activity is attached.
                if (getActivity() != null) {
                    reloadSignFile(page.getSignatureFile());

                    mPager.jumpTo(page);

                    showSign(page.getSignatureFile());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, message);
            }
        });
    }


    /**
     * A page is renamed through its owning file when it has one, with signFile set for
     * SignatureFile. A page without a file is sent as a BinderPageVO carrying its own ids.
     */
    private void showRenameDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(R.string.Done, PagerFragmentImpl.this);
        builder.setNegativeButton(R.string.Cancel);

        Bundle renameExtras = new Bundle();

        EntityBase file = null;
        if (entity instanceof BinderPage) {
            file = ((BinderPage) entity).getFile();
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
        }

        if (file != null) {
            BinderFileVO itemVO = new BinderFileVO();
            itemVO.setItemId(file.getId());
            itemVO.setObjectId(file.getObjectId());
            itemVO.setSignFile(file instanceof SignatureFile);
            renameExtras.putParcelable("entity", Parcels.wrap(itemVO));
        } else {
            EntityVO itemVO = new BinderPageVO();
            itemVO.setItemId(entity.getId());
            itemVO.setObjectId(entity.getObjectId());
            renameExtras.putParcelable("entity", Parcels.wrap(itemVO));
        }

        // The default text is the name without its extension. If there is no name, it is "Page N"
        // with a 1-based N; for example, position 0 gives page 1.
        String name = BinderPageUtil.getPageName(entity);
        if (!TextUtils.isEmpty(name)) {
            // remove its file extension.
            renameExtras.putString("defaultText", CoreFileUtil.getFileNameNoExtend(name));
        } else {
            int position = super.getPagePosition(entity);
            // -1 means the entity is not in the pager, and then no default text is set.
            if (position != -1) {
                String defaultText = ApplicationDelegate.getString(R.string.Page, position + 1);
                renameExtras.putString("defaultText", defaultText);
            }
        }

        builder.setExtras(renameExtras);
        builder.setView(this);
        builder.setTitle(R.string.Rename_File);

        super.showDialog(builder.create(), RENAME_DIALOG_TAG);
    }

    /**
     * Fills the shared AnnotationDataMgr with localized field labels, a 12f label font size,
     * display density and resources, then resets sign status. This needs an attached context
     * because getContext() is dereferenced.
     */
    private void setupAnnotationData() {
        AnnotationDataMgr.getInstance().setLabelSignature(getContext().getString(R.string.Signature));
        AnnotationDataMgr.getInstance().setLabelInitials(getContext().getString(R.string.Initials));
        AnnotationDataMgr.getInstance().setLabelDate(getContext().getString(R.string.Date));
        AnnotationDataMgr.getInstance().setLabelText(getContext().getString(R.string.Text));
        AnnotationDataMgr.getInstance().setLabelCheckbox(getContext().getString(R.string.Checkbox));
        AnnotationDataMgr.getInstance().setLabelFontSize(12f);
        AnnotationDataMgr.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        AnnotationDataMgr.getInstance().setResources(getContext().getResources());
        String checkBoxEmptyPath = ApplicationDelegate.getTempFolder() + "/signature_checkbox_empty.png";
        String checkBoxCheckedPath = ApplicationDelegate.getTempFolder() + "/signature_checkbox_checked.png";
        String resizeHandlerPath = ApplicationDelegate.getTempFolder() + "/signature_resize_handler.png";
        File empty = new File(checkBoxEmptyPath);
        File checked = new File(checkBoxCheckedPath);
        File handle = new File(resizeHandlerPath);
        // Each bitmap is written to the temp folder only when no regular file exists there. An
        // existing file is reused, so a changed drawable shows up only after the temp file is
        // removed.
        if (!empty.isFile() || !empty.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_preview), empty);
        }
        if (!checked.isFile() || !checked.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_checked), checked);
        }
        if (!handle.isFile() || !handle.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), R.drawable.resize_handler), handle);
        }
        AnnotationDataMgr.getInstance().setCheckEmptyPath(checkBoxEmptyPath);
        AnnotationDataMgr.getInstance().setCheckCheckedPath(checkBoxCheckedPath);
        AnnotationDataMgr.getInstance().setResizeHandlerPath(resizeHandlerPath);

        AnnotationDataMgr.getInstance().resetSignStatus();

        // Anonymous binders also get the temp folder as the SVG path. updateSignActionButtons sets
        // the same path.
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(ApplicationDelegate.getTempFolder());
        }
    }

    /**
     * The listener is looked up under the current binder's id with the key "ChatController". The
     * event is fired only for a local copy, and it carries the target binder rather than the
     * current one.
     */
    private void fireCopyFileEvent(UserBinder userBinder, boolean isLocalCopy) {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(
                        mBinder.getUserBinder().getBinderId(),
                        "ChatController");
        if (chatController != null && chatController.getCopyFileEventListener() != null && isLocalCopy) {
            chatController.getCopyFileEventListener().onEvent(new ChatImpl(userBinder));
        }
    }

    private void saveToAlbum(EntityBase entity) {
        // The helper is a shared instance, so earlier state is cleared before the provider,
        // activity and source are set for this save.
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(entity);
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    private void stopFullScreenCamera(boolean record2mxcore) {
        Log.i(TAG, "stopFullScreenCamera");
        if (null != actionPanel) {
            // Errors from stopping the camera are swallowed so that the camera view is always
            // unbound below.
            try {
                actionPanel.stopCamera(record2mxcore);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bindCameraView(null);
    }

    /**
     * Returns true when no config is set or when the expire time is -1 or less. Otherwise the
     * milliseconds since creation are compared with the expire time; for example, created 4000 ms
     * ago with an expire time of 5000 counts as not expired. Types other than the three below
     * count as expired.
     */
    private boolean isFileNotExpired(Object entity) {
        int expiration = -1;
        if (chatConfig != null) {
            expiration = chatConfig.getFileDeleteExpireTime();
        }

        if (expiration <= -1) {
            // Disabled feature.
            return true;
        }

        if (entity instanceof DecoratedFile) {
            DecoratedFile target = (DecoratedFile) entity;
            long nowUTCTimeMills = System.currentTimeMillis();
            long diff = nowUTCTimeMills - target.getCreatedTime();
            return diff <= expiration;
        } else if (entity instanceof BinderFile) {
            BinderFile target = (BinderFile) entity;
            long nowUTCTimeMills = System.currentTimeMillis();
            long diff = nowUTCTimeMills - target.getCreatedTime();
            return diff <= expiration;
        } else if (entity instanceof BinderPage) {
            BinderPage target = (BinderPage) entity;
            long nowUTCTimeMills = System.currentTimeMillis();
            long diff = nowUTCTimeMills - target.getCreatedTime();
            return diff <= expiration;
        }

        return false;
    }

    private void updateSigneeList(boolean isInit) {
        // Runs only when a sign file has at least one ordered signee; otherwise the list and
        // layout are left as they are. The presenter must be non-null.
        if (signeeListAdapter != null && presenter.getCurrentSignFile() != null && presenter.getCurrentSignFile().getOrderedSignees().size() > 0) {
            if (assignFieldLayout != null) {
                assignFieldLayout.setVisibility(View.VISIBLE);
            }
            signeeListAdapter.setBinderSignees(presenter.getCurrentSignFile().getOrderedSignees());
            signeeListAdapter.notifyDataSetChanged();
            // On first setup the signee list starts hidden even though the layout holding it is
            // made visible.
            if (isInit) {
                if (signeeRecyclerView != null)
                    signeeRecyclerView.setVisibility(View.GONE);
            }
            autoSelectFirstSignee(isInit);
        }
    }

    /**
     * Returns null when there are no arguments or no "folder" entry.
     */
    private Parcelable getFolderParcelable() {
        Bundle bundle = getArguments();
        Parcelable vo = null;
        if (bundle != null)
            vo = bundle.getParcelable("folder");
        return vo;
    }

    private void selectSignatureElement(final BinderSignatureElement element) {
        // first go to the page if it's different from the current page
        EntityBase page = presenter.getPageByElement(element);
        // getPageByElement must return a page here; equals is called on it directly.
        if (!page.equals(getCurrentPage())) {
            // done any relative things with the selected element
            getPrimaryFragment().doneSelectedElement();
            // go to the page
            mPager.jumpTo(page);
            // select the element once the page switch has been handled
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getPrimaryFragment().resetSuppMatrix();
                    getPrimaryFragment().selectElementById(element.getId());
                }
            });
        } else {
            // Same page: no jump is needed, so the element is selected at once without resetting
            // the matrix.
            getPrimaryFragment().doneSelectedElement();
            getPrimaryFragment().selectElementById(element.getId());
        }
    }

    /**
     * The panel's camera view is bound only after the camera starts. A running annotation is
     * stopped so that the two do not overlap. On failure a clip binder closes its activity; other
     * binders ignore the error.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFullScreenCamera(int cameraId) {
        Log.i(TAG, "startFullScreenCamera");
        if (null != actionPanel) {
            try {
                actionPanel.startFullscreenCamera(cameraId);
                //From action panel
                bindCameraView(actionPanel.getCameraView());

                if (actionPanel.isAnnotationStarted()) {
                    actionPanel.stopAnnotation();
                }
            } catch (Exception e) {
                if (isClipBinder()) getActivity().finish();
            }
        }
    }

    private boolean hasGeoLocation(BinderPage page) {
        return !TextUtils.isEmpty(BinderPageUtil.getGeoLocationAddress(page));
    }

    /**
     * Action codes come from the action panel. Unknown codes are ignored, rotate applies only to
     * pages, and copy may pass a null file when the current entity is neither a page nor a file.
     */
    private void handleActionPanelAction(int action) {
        switch (action) {
            case -10:
                openCurrentFileInfo();
                break;
            case 0:
                shareEntity(getCurrentPage());
                break;
            case 1: {
                EntityBase entity = getCurrentPage();
                BinderFile file = null;
                if (entity instanceof BinderPage) {
                    file = ((BinderPage) entity).getFile();
                } else if (entity instanceof BinderFile) {
                    file = (BinderFile) entity;
                }
                showCopyFileDialog(file);
                break;
            }
            case 2: {
                EntityBase entity = getCurrentPage();
                if (entity instanceof BinderPage) {
                    rotateCurrentPage((BinderPage) entity);
                }
                break;
            }
            case 3:
                saveToAlbum(getCurrentPage());
                break;
            case 4:
                showDeleteFileDialog(getCurrentPage());
                break;
            case 5:
                showRenameDialog(getCurrentPage());
                break;
            case 8:
                showOriginalImage();
                break;
            case 9:
                showAddToDoDialog(getCurrentPage());
                break;
            case 10:
                BinderPageUtil.onCopyAddress((BinderPage) getCurrentPage());
                break;
            case 11:
                downloadCurrentPage();
                break;
            default:
                break;
        }
    }

    /**
     * Anonymous binder: the action button is shown when it is this user's turn. Otherwise the
     * image button is shown for status 30, 40, 0 or 20, and the visibility is never set to hidden.
     * Other binders: the action button is shown when the current signee is this user, has not
     * submitted, and the status is 20. Otherwise the image button is shown for 30, 40 and 0. For
     * 20 it is hidden when there is no current signee or that signee is this user and has not
     * submitted. All other statuses hide it.
     */
    private void updateSignActionButtons(SignatureFile sinFile) {
        if (mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(ApplicationDelegate.getTempFolder());
            if (isMyTurnToSign()) {
                actionPanel.showActionBarRightButton(true, true);
            } else {
                if (sinFile.getSignStatus() == 30
                        || sinFile.getSignStatus() == 40
                        || sinFile.getSignStatus() == 0
                        || sinFile.getSignStatus() == 20) {
                    actionPanel.showActionBarRightImageButton(true);
                }
            }
        } else if (sinFile.getCurrentSignee() != null && !sinFile.getCurrentSignee().isSubmitted() && sinFile.getCurrentSignee().getActor().isMyself() && sinFile.getSignStatus() == 20) {
            actionPanel.showActionBarRightButton(true, true);
        } else {
            Log.i(TAG, "status===" + sinFile.getSignStatus());
            if (sinFile.getSignStatus() == 30
                    || sinFile.getSignStatus() == 40
                    || sinFile.getSignStatus() == 0) {
                actionPanel.showActionBarRightImageButton(true);
            } else if (sinFile.getSignStatus() == 20) {
                if (sinFile.getCurrentSignee() == null || (sinFile.getCurrentSignee().getActor().isMyself() && !sinFile.getCurrentSignee().isSubmitted())) {
                    actionPanel.showActionBarRightImageButton(false);
                } else {
                    actionPanel.showActionBarRightImageButton(true);
                }

            } else {
                actionPanel.showActionBarRightImageButton(false);
            }
        }
    }

    /**
     * Same codes as the action panel, but they act on the current signature file instead of the
     * current page. Code 12 opens the sign status screen.
     */
    private void handleSignStatusAction(int action) {
        switch (action) {
            case -10:
                openCurrentFileInfo();
                break;
            case 0:
                shareEntity(presenter.getCurrentSignFile());
                break;
            case 4:
                showDeleteFileDialog(presenter.getCurrentSignFile());
                break;
            case 5:
                showRenameDialog(presenter.getCurrentSignFile());
                break;
            case 11:
                downloadCurrentPage();
                break;
            case 12:
                BinderFileVO itemVO = new BinderFileVO();
                itemVO.copyFrom(presenter.getCurrentSignFile());
                itemVO.setSignFile(true);
                // Copies the arguments so the added VOs do not change this fragment's own
                // arguments.
                Bundle args2 = new Bundle(getArguments());
                args2.putParcelable("BinderFileVO", Parcels.wrap(itemVO));
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(mBinder.getUserBinder());
                args2.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(8), SignStatusFragment.class, args2);
                break;
            default:
                break;
        }
    }

    /**
     * Done starts disabled. An entity that is neither a page nor a file gets no "entity" extra.
     */
    private void showAddToDoDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());

        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setPositiveEnable(false);
        builder.setNegativeButton(android.R.string.cancel, this);

        Bundle addToDoExtras = new Bundle();
        if (entity instanceof BinderPage) {
            EntityVO itemVO = new BinderPageVO();
            itemVO.setItemId(entity.getId());
            itemVO.setObjectId(entity.getObjectId());
            addToDoExtras.putParcelable("entity", Parcels.wrap(itemVO));
        } else if (entity instanceof BinderFile) {
            EntityVO itemVO = new BinderFileVO();
            itemVO.setItemId(entity.getId());
            itemVO.setObjectId(entity.getObjectId());
            addToDoExtras.putParcelable("entity", Parcels.wrap(itemVO));
        }
        builder.setExtras(addToDoExtras);

        super.showDialog(builder.create(), ADD_TO_DO_DIALOG_TAG);
    }

    private void rotateCurrentPage(BinderPage page) {
        if (presenter != null) {
            presenter.rotatePage(page);
        }
    }

    /**
     * On API 23 and later this first requires overlay permission. When it is missing, the settings
     * screen is opened and nothing else happens, so the caller has to start again after the
     * result. BIND_AUTO_CREATE creates the service if it is not already running.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFloatingCamera(int cameraId) {
        Log.i(TAG, "startFloatingCamera: cameraId={}", cameraId);

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            //Check system window permission
            if (!Settings.canDrawOverlays(getActivity())) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getContext().getPackageName()));
                super.startActivityForResult(intent, REQ_CODE_SYSTEM_WINDOW_PERMISSION);
                return;
            }
        }

        Context context = getContext();
        if (context != null) {
            final Intent cameraServiceIntent = new Intent(context, FloatingWindowService.class);
            // One connection object is created and reused for every later bind.
            if (floatingServiceConnection == null) {
                floatingServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, "onServiceConnected");
                        // The service can connect after the activity is gone. In that case no
                        // listener or camera view is attached.
                        if (getActivity() == null) {
                            Log.w(TAG, "onServiceConnected: activity is destroyed!");
                            return;
                        }

                        FloatingWindowService.FloatingWindowBinder floatingWindowBinder = (FloatingWindowService.FloatingWindowBinder) service;
                        floatingWindowService = floatingWindowBinder.getFloatingWindowService();
                        floatingWindowService.setOnFloatingWindowListener(PagerFragmentImpl.this);

                        //From floating window service
                        bindCameraView(floatingWindowService.getCameraView());

                        actionPanel.onFloatingCameraStarted();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.i(TAG, "onServiceDisconnected");
                        floatingWindowService.setOnFloatingWindowListener(null);
                        floatingWindowService = null;
                        //unbind camera view
                        bindCameraView(null);
                        actionPanel.onFloatingCameraStopped();
                    }
                };
            }
            cameraServiceIntent.putExtra("cameraId", cameraId);
            cameraServiceIntent.putExtra("statusBarHeight", UIDevice.getStatusBarHeight(getActivity()));
            context.bindService(cameraServiceIntent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

}
