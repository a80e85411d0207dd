package com.belrazo.binder.ui.pageview;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import androidx.fragment.app.FragmentActivity;
import com.actionsheet.widget.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageResizer;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.AdapterView;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback, AdapterView.OnItemClickListener,
        PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";
    private static final String KEY_EXTRA_ANNOTATION_CONFIG = "extra_annotation_config";
    private AlertDialogFragment alertDialog;
    private PageDetailActionPanel actionPanel;


    private final Handler handler = new Handler();

    private PagerPresenter presenter;
    private PopupWindow anonymousSignCancelPopup;

    private RecordService recordService;

    private BelrazoClipClient clipClient;

    private EmojiconAutoMentionedTextView mentionTextView;
    private String[] signerColors;
    private String[] signerHandlerColors;
    private boolean clipEnabled = false;

    private MentionedPeopleAdapter mentionedPeopleAdapter;

    private ChatConfig chatConfig;

    private ChatControllerImpl chatController;
    private BrandingButtonWithBorder brandingButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clip recording is allowed only on API 21 (Lollipop) and above.
        clipEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        presenter = new PagerPresenterImpl();
        presenter.initialize(mBinder);

        mentionedPeopleAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());
        
        // The controller is looked up by binder id under "ChatController" and may be null. In that
        // case chatConfig stays null, and later checks treat that as no extra restriction:
        // download stays allowed, share is left to the presenter, and no tools config is passed.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(
                mBinder.getUserBinder().getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);
        // The saved stage must be restored before the check below, because that check reads it
        // back from AnnotationDataMgr.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            AnnotationDataMgr.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }
        // restore the signing UI on a later pass of the main loop
        if (savedInstanceState != null && mOpenedPage != null && AnnotationDataMgr.getInstance().getSignStage() != 0) {
            // The runnable dereferences actionPanel and mPager without null checks, so it relies
            // on both being set up by the time the posted task runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This cast relies on mOpenedPage being a BinderPage whenever a sign stage was
                    // saved. reloadPages switches the pager to the signature file's pages before
                    // jumpTo looks for the opened page.
                    SignatureFile signatureFile = ((BinderPage) mOpenedPage).getSignatureFile();
                    presenter.reloadPages(signatureFile);
                    mPager.jumpTo(mOpenedPage);
                    actionPanel.showSignPanel(true);
                    updatePaginationBar();
                    actionPanel.hideActionPanel();
                    actionPanel.showActionBarRightButton(false);
                    // Stage 3 shows the right button only when the status is 20 and the current
                    // signee is the user. Stage 4 restarts signing. Any other nonzero stage shows
                    // the button only when every element is signed.
                    if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
                        if (signatureFile.getSignStatus() == 20
                                && signatureFile.getCurrentSignee() != null && signatureFile.getCurrentSignee().getActor().isMyself()) {
                            actionPanel.showActionBarRightButton(true);
                        }
                        updateSignActionButtons(signatureFile);
                        actionPanel.setTitle(signatureFile.getName());
                    } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                        startSignNow2();
                    } else if (isAllElementSigned(null)) {
                        actionPanel.showActionBarRightButton(true);
                    }
                }
            });
        }
    }

    @Override
    public Bitmap onCreateVideoWatermark(Bitmap recordedBitmap) {
        // The flag turns watermarking off entirely. A null return means no watermark is applied.
        if (Flaggr.getInstance().isEnabled(R.bool.disable_watermark_branding)) {
            return null;
        }

        Bitmap watermark = null;
        Bitmap recordWatermark = null;
        // Decoding and composing catch OutOfMemoryError separately. If decoding fails,
        // createWatermark is still called, with a null watermark.
        try {
            boolean hasWatermark = Branding.getInstance().hasClipWatermark();
            if (!hasWatermark) {
                return null;
            }
            boolean hasWatermarkImage = Branding.getInstance().hasClipWatermarkImage();
            // fall back to the default logo when no custom watermark image is set
            if (!hasWatermarkImage) {
                watermark = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.recording_videobackground_logo);
            } else {
                String path = Branding.getInstance().getClipWatermarkImagePath();
                // The custom image is decoded with ImageResizer bounds of 320 and 520. An empty
                // path leaves the watermark null.
                watermark = !TextUtils.isEmpty(path) ? ImageResizer.decodeFile(path, 320, 520) : null;
            }
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "onCreateVideoWatermark()", error);
        }
        try {
            recordWatermark = ImageUtil.createWatermark(recordedBitmap, watermark);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "onCreateVideoWatermark()", error);
        }
        // Only the decoded source watermark is recycled here. The composed bitmap goes back to the
        // caller, and recordedBitmap is left untouched.
        ImageRecycler.recycle(watermark);
        return recordWatermark;
    }


    @Override
    public void onDestroy() {
        // setLocalMode(false) runs before cleanup. Nulling the presenter makes later callbacks
        // that check presenter != null do nothing.
        if (presenter != null) {
            presenter.setLocalMode(false);
            presenter.cleanup();
            presenter = null;
        }
        if (recordService != null) {
            // Unbinding happens only when a record service was bound.
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }
        stopFloatingCamera();
        stopFullScreenCamera(false);
        resetSignState();
        PageFeedShareHelper.getInstance().cleanup();
        if (clipClient != null) {
            clipClient.setOnRecordListener(null);
            clipClient = null;
        }
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        // super runs last so the subclass can release its parts while base state still exists.
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The popup is dismissed so it does not outlive the view it is shown over.
        if (anonymousSignCancelPopup != null && anonymousSignCancelPopup.isShowing()) {
            anonymousSignCancelPopup.dismiss();
        }
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        // The primary-item listener is detached before the base class destroys the view.
        mPagerAdapter.setOnPrimaryItemChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(AlertDialogFragment sourceFragment) {
        String tag = sourceFragment.getTag();
        // Only the delete-file alert closes the view. Dismissing any other dialog has no effect
        // here.
        if ("delete_file_alert_dlg".equals(tag)) {
            alertDialog = null;
            closeView();
        }
    }

    @Override
    public void onDownloadRequested(final String url, final String fileName, final String mimeType, long contentLength, final String contentDisposition,
                                    final String userAgent) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the request is dropped.
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20160, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                // The download runs only from onAllPermissionsGranted.
                boolean ret = DownloadUtils.download(getContext(), url, fileName);
                Log.i(TAG, "onDownloadRequested: ret={}", ret);
            }
        });
    }

    @Override
    public void onDragChanged(float dx, float dy) {
        if (mentionTextView != null) {
            // The tag is expected to be a Bundle. It keeps only the latest dx and dy, overwritten
            // rather than summed.
            Bundle bundle = (Bundle) mentionTextView.getTag();
            bundle.putFloat("x", dx);
            bundle.putFloat("y", dy);
            mentionTextView.setTag(bundle);
        }
    }

    @Override
    public void onEnterPassword(BinderFile file) {
        if (file == null) {
            Log.w(TAG, "onEnterPassword: no file object!");
            return;
        }

        Log.i(TAG, "onEnterPassword: file={}", file);
        showEnterPasswordDialog(file, ApplicationDelegate.getString(R.string.Password),
                ApplicationDelegate.getString(R.string.Msg_Enter_Password_to_View));
    }

    @Override
    public void onFloatingWindowMaximized(View view, int what) {
        // The floating preview is stopped first so only one camera view is active.
        stopFloatingCamera();
        startFullScreenCamera(what);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.setCurrentItem(position);
    }


    @Override
    public void onLaserPointerClick(View view, boolean highlight) {
        if (highlight) {
            onAnnotationStarted(view.getId());
        } else {
            PageFragment fragment = getPrimaryFragment();
            // The annotation is stopped only when the laser pointer is the active tool, so turning
            // off the highlight cannot end another tool.
            if (fragment != null && fragment.getCurrentAnnotationTool() == ShapeDrawStyle.LaserPointer) {
                onAnnotationStopped();
            }
        }
    }

    @Override
    public void onLockWebEditorFailed(int errorCode, String error) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        // The message is the same whatever errorCode and error are. The positive button reports
        // back to this fragment as ViewDelegate.
        String message = getResources().getString(R.string.Another_user_is_editing_this_note);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Yes, this);
        builder.show(getFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onLockWebEditorSuccess(BinderPage page, String sessionKey) {
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        // 102 is the request code handed to the web editor.
        WEditorFragment.editWebNote(getActivity(), this, 102, BinderPageUtil.getPageName(getCurrentPage()),
                sessionKey, pageVO);
    }

    @Override
    public void onLongTapConfirmed(MotionEvent event) {
        super.onLongTapConfirmed(event);
        AnnotationDataMgr.getInstance().getSignStage();
    }

    @Override
    public void onMoreToolsClick(View v) {
        Bundle args = new Bundle();
        if (chatConfig != null) {
            // Without a chat config, ToolsFragment receives empty args.
            args.putInt(KEY_EXTRA_ANNOTATION_CONFIG, chatConfig.getAnnotationToolsConfig());
        }
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), ToolsFragment.class.getName(), args);
    }

    @Override
    public void onNextPage() {
        int currentItem = mPager.getCurrentItem();
        // The last index is count - 1, so on the last page nothing moves. The selected element is
        // finished before the page changes.
        if (currentItem < mPagerAdapter.getCount() - 1) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }


    @Override
    public void onNextSign() {
        // The button text decides the action. If it reads Submit, signing is confirmed. Otherwise
        // selection moves to the element after the current one.
        if (getString(R.string.Submit).equals(brandingButton.getText())) {
            onSignConfirm();
        } else {
            PageFragment fragment = getPrimaryFragment();
            if (fragment != null) {
                String elementId = fragment.getCurrentElementId();
                BinderSignatureElement element = presenter.getNextSignElement(elementId);
                // A null result means there is no further element, so the selection stays where it
                // is.
                if (element == null) {
                    return;
                }
                selectSignatureElement(element);
            }
        }
    }


    @Override
    public void onPageCloseClick(View v) {
        // The sign state is reset before finishing so the shared AnnotationDataMgr stage does not
        // carry over.
        resetSignState();
        getActivity().finish();
    }

    @Override
    public void onPageCommentsClick(View v) {
        EntityBase target = resolveSignTarget();
        if (presenter != null && target != null) {
            presenter.preNavigateToFlow(target, null, true);
        }
    }

    @Override
    public void onPageGroupOpen() {
        if (!isPaginationEnabled()) {
            Log.w(TAG, "onPageGroupOpen: pagination disabled");
            return;
        }
        EntityBase item = getCurrentPage();
        BinderFileVO fileVo = new BinderFileVO();
        Bundle args = null;
        BinderFile file = null;
        if (item instanceof BinderPage) {
            args = new Bundle();
            // Stage 0 opens the regular file. Any other stage opens the signature file and flags
            // the VO with setSignFile(true).
            if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
                file = ((BinderPage) item).getFile();
                fileVo.setSignFile(false);
            } else {
                file = ((BinderPage) item).getSignatureFile();
                fileVo.setSignFile(true);
            }
            fileVo.setItemId(file.getId());
            fileVo.setObjectId(file.getObjectId());
            args.putParcelable("vo", Parcels.wrap(fileVo));
        } else if (item instanceof BinderFile) {
            file = (BinderFile) item;
            args = new Bundle();
            fileVo.setItemId(item.getId());
            fileVo.setObjectId(item.getObjectId());
            args.putParcelable("vo", Parcels.wrap(fileVo));
        }
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(mBinder);
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        // The group view opens only for files with more than one page. For a single page the
        // bundle is built but not used.
        if (file != null && file.getPageCount() > 1) {
            UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, PageGroupFragment.class, args);
        }
    }

    @Override
    public void onPageMoreClick(View anchor) {
        int signStage = AnnotationDataMgr.getInstance().getSignStage();
        // At stage 3 the file action menu replaces the per-page menu.
        if (signStage == 3) {
            showFileActionMenu(anchor);
            return;
        }
        // The idle handler stays disabled while a menu is open. Only the dismiss callbacks of the
        // popup menu and the action sheet turn it back on.
        setIdleHandlerEnabled(false);
        EntityBase item = getCurrentPage();
        if (item == null) {
            return;
        }
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(-10, R.string.File_Info));
        boolean hasWritePermission = hasWritePermission();
        boolean shareEnabled = presenter != null && presenter.hasShareOption();
        // The chat config can only narrow sharing. The presenter's share option is still required.
        if (chatConfig != null) {
            shareEnabled = shareEnabled && chatConfig.isShareFileEnabled();
        }
        // Download needs both the config's permission and WRITE_EXTERNAL_STORAGE declared in the
        // manifest.
        boolean downloadEnabled = chatConfig == null || chatConfig.isDownloadEnabled();
        downloadEnabled = downloadEnabled
                && UIDevice.isPermissionDeclared(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");

        boolean isNotExpired = isFileNotExpired(item);

        // Pages get Share near the top of the list. Files get Share only inside the download
        // branch, so a file cannot be shared while download is off.
        if (hasWritePermission && shareEnabled && item instanceof BinderPage) {
            actions.add(new ActionItem(0, R.string.Share));
        }
        if (item instanceof BinderPage && hasGeoLocation((BinderPage) item)) {
            actions.add(new ActionItem(10, R.string.copy_address));
        }
        actions.add(new ActionItem(1, R.string.Copy_to));
        if (!(item instanceof BinderFile)) {
            if (item instanceof BinderPage && BinderPageUtil.canSaveToAlbum((BinderPage) item) && downloadEnabled) {
                actions.add(new ActionItem(11, R.string.Download));
            }
            if (hasWritePermission && item instanceof BinderPage && BinderPageUtil.canRotate((BinderPage) item)) {
                actions.add(new ActionItem(2, R.string.Rotate_Page));
            }
        } else {
            if (downloadEnabled) {
                actions.add(new ActionItem(11, R.string.Download));
                if (hasWritePermission && shareEnabled) {
                    actions.add(new ActionItem(0, R.string.Share));
                }
            }
        }


        // Users with write permission get View Original, To-Do, Rename and Delete. Without it,
        // only View Original can be added.
        if (hasWritePermission) {
            if (item instanceof BinderPage && ((BinderPage) item).hasOriginalImage()
                    && Flaggr.getInstance().isEnabled(R.bool.enable_annotation_when_view_original)) {
                actions.add(new ActionItem(8, R.string.View_Original_Image));
            }
            if (presenter != null && presenter.hasTodo()) {
                actions.add(new ActionItem(9, R.string.Add_a_To_Do));
            }
            actions.add(new ActionItem(5, R.string.Rename_File));
            if (isNotExpired) {
                // With no presenter, or an owner without a delegate, Delete is offered. Otherwise
                // only the delegate or the owner sees it.
                if (presenter == null || !presenter.ownerHasDelegate()) {
                    actions.add(new ActionItem(4, R.string.Delete_File));
                } else if (presenter.isDelegateOrOwner()) {
                    actions.add(new ActionItem(4, R.string.Delete_File));
                }
            }
        } else if (item instanceof BinderPage && ((BinderPage) item).hasOriginalImage()
                && Flaggr.getInstance().isEnabled(R.bool.enable_annotation_when_view_original)) {
            actions.add(new ActionItem(8, R.string.View_Original_Image));
        }
        // Tablets, or phones with the action sheet flag off, get a PopupMenu whose item ids are
        // the ActionItem ids.
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext()) || !Flaggr.getInstance().isEnabled(R
                .bool.enable_action_sheet)) { // popup menu on tablets or when the action sheet is disabled
            PopupMenu menu = new PopupMenu(getActivity(), anchor);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item1 = actions.get(i);
                menu.getMenu().add(0, item1.getActionId(), 0, item1.getTitle());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    handleActionPanelAction(menuItem.getItemId());
                    return false;
                }
            });
            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    setIdleHandlerEnabled(true);
                }
            });
            menu.show();
        } else {
            ActionSheet.Builder builder = ActionSheet.createBuilder(getActivity(), getFragmentManager());
            builder.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    setIdleHandlerEnabled(true);
                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    // The sheet reports the button's index in the actions list, while the popup
                    // menu above reports the ActionItem id.
                    handleActionPanelAction(index);
                }
            });
            builder.setOtherButtonItems(actions);
            builder.setTag("action_sheet");
            builder.show();
        }
    }



    @Override
    public void onPagePublicViewUrlRequestFailed(int code, String error) {
        // The presenter is null after onDestroy, so a late reply is ignored.
        if (presenter != null) {
            presenter.handleShareResourceFailed(code, error);
        }
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String url, String md5, String passcode) {
        if (presenter != null) {
            ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(page.getBinderId(), "ChatController");
            // A share listener registered on the chat controller takes priority. Otherwise the
            // built-in share helper is used.
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(url, passcode));
            } else {
                // The helper is a shared instance, so its old state is cleared before the data
                // provider, activity and source are set.
                PageFeedShareHelper.getInstance().cleanup();
                // This relies on the presenter also implementing PageElementsDataProvider.
                PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
                PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
                PageFeedShareHelper.getInstance().setSource(page);
                // True when the page has at least one element.
                boolean hasElements = ((PageElementsDataProvider) presenter).getPageElements(page).size() > 0;
                PageFeedShareHelper.getInstance().showShareOptions(true, hasElements, url, 1);
            }
        }
    }

}
