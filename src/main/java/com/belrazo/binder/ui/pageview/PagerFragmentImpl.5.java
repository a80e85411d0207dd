package com.belrazo.binder.ui.pageview;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import action.sheet.ui.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PdfViewFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SelectSignersFragment;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment
        implements OnActionPanelListener, ActionPanelCallback, a_2.d_2, PagerView,
        AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener,
        BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper.
     */
    private final Handler handler = new Handler();
    private String currentSignerName;
    /*
     * notify when delete file has been clicked
     */
    private boolean deletingFile = false;
    private AlertDialogFragment alertDialog;
    private RecyclerView signeeRecyclerView;
    private LinearLayout assignFieldsLayout;
    private ConstraintLayout bottomLayout;
    private LinearLayout assignFieldLayout;
    private View commentsView;
    private SignFieldButton initialsFieldButton;

    private String[] signerColors;
    private String[] signerHandlerColors;

    private PagerPresenter presenter;

    private ChatConfig chatConfig;
    private boolean clipEnabled = false;

    private PageDetailActionPanel actionPanel;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    private FloatingWindowService floatingWindowService;

    private SigneeListAdapter signeeListAdapter;

    /**
     * Reset to 0 whenever recording stops.
     */
    private int cameraFacingIndex = 0;

    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");

        // The floating camera is stopped before the full-screen one.
        stopFloatingCamera();

        stopFullScreenCamera(false);
    }

    @Override
    public void onStopRec(View v) {
        // The facing index is reset before the buttons are rechecked, so the next recording starts
        // from index 0.
        cameraFacingIndex = 0;
        checkButtons(getCurrentPage());
        doRecord(false);
    }

    @Override
    public void onStrokeSizeChanged(int width, int progress) {
        if(getPrimaryFragment() != null)
            getPrimaryFragment().setStrokeWidth(progress);
    }

    @Override
    public void onSwitchCamera(CameraCapture.VideoCaptureSource source) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", source);
        // Ignored when no floating window service is attached.
        if(floatingWindowService != null) floatingWindowService.setFacing(source.getValue());
    }

    @Override
    public void onTitleBarClick(View titleBar) {
        openCurrentFileInfo();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentsView = view.findViewById(R.id.layout_comments_layout);
        assignFieldLayout = view.findViewById(R.id.assign_fields_layout);
        assignFieldsLayout = view.findViewById(R.id.sign_filed_layout);
        signeeRecyclerView = view.findViewById(R.id.signee_recyclerview);
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(ApplicationDelegate.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        signeeRecyclerView.setLayoutManager(linearLayoutManager);
        signeeListAdapter = new SigneeListAdapter();
        signeeListAdapter.setOnItemClickListener(this);
        signeeRecyclerView.setAdapter(signeeListAdapter);

        bindSignBarViews(view);

        ViewStub actionPanelStub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        actionPanelStub.setLayoutResource(R.layout.page_detail_action_panel);
        View panelView = actionPanelStub.inflate();
        PageDetailActionPanel pageDetailActionPanel = (PageDetailActionPanel) panelView.findViewById(R.id.MX_PageDetail_ActionPanel);
        // Without write permission, annotation, recording and comment buttons are disabled. With
        // it, recording is shown unless clips are forced invisible.
        if (!hasWritePermission()) {
            pageDetailActionPanel.showPageAnnotationButtonEnabled(false, false);
            pageDetailActionPanel.showPageRecButtonEnabled(false);
            pageDetailActionPanel.showPageCommentsButtonEnabled(false);
        } else {
            pageDetailActionPanel.showPageRecButtonEnabled(!MXUICustomizer.isClipForceInvisible());
        }
        actionPanel = pageDetailActionPanel;
        actionPanel.setOnActionPanelEventListener(this);
        actionPanel.setCallback(this);
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationDataMgr.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setOnRecordStatusListener(this);
        initEmojiconAutoMentionedTextView();

        actionPanel.setVideoClipEnabled(clipEnabled);

        // This runs after the write-permission check, so the chat config has the last word on the
        // annotation button and can re-enable it.
        if (chatConfig != null) {
            actionPanel.updateAnnotationTools(chatConfig.getAnnotationToolsConfig());
            actionPanel.showPageAnnotationButtonEnabled(chatConfig.isAnnotationEnabled(), false);
        }
        super.getCurrentItem();

        // Sign colors must reach the presenter before onViewCreate, which may already start
        // loading signee elements.
        if (presenter != null) {
            presenter.setSignColors(signerColors, signerHandlerColors);
            presenter.onViewCreate(this);
        }

        // An action sheet left over from before the view was recreated is dismissed, so it does
        // not act on the new view.
        Fragment fragment = getFragmentManager().findFragmentByTag("action_sheet");
        if (fragment instanceof ActionSheet) {
            ActionSheet actionSheet = (ActionSheet) fragment;
            actionSheet.dismiss();
        }

        // Each primary-page change refreshes pagination and the sign status of the page now shown.
        mPagerAdapter.setOnPrimaryItemChangedListener(new CorePagerAdapter.OnPrimaryItemChangedListener() {
            @Override
            public void onPrimaryItemChanged() {
                updatePaginationBar();
                updateAccordingToSignStatus2();
            }
        });
    }

    @Override
    public void onWebPageEditStarted() {
        if (presenter != null) {
            EntityBase entityBase = getCurrentPage();
            if (entityBase instanceof BinderPage) {
                presenter.editWebNote((BinderPage) entityBase);
            }
        }
    }

    @Override
    public void openPdf(BinderFile pdf, String pdfPath, String pwd) {
        Bundle args = new Bundle();
        args.putString("PDFPath", pdfPath);
        args.putString("PDFPwd", pwd);
        if (pdf != null) {
            args.putString("PDFName", pdf.getName());
        }
        // Started from getContext() rather than an activity method, so FLAG_ACTIVITY_NEW_TASK is
        // added. The PDF name is omitted when pdf is null.
        Intent intent = new Intent(getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz", PdfViewFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public void openWebEditor(BinderPage webPage, String webURL) {
        if (presenter != null) {
            presenter.lockWebEditor(webPage, webURL, true);
        }
    }

    @Override
    public void pickImage() {
        // Does nothing while the last active tool is the image tool.
        if (!actionPanel.isLastActiveImage()) {
            super.pickImage();
        }
    }

    @Override
    public void redo(View v) {
        UndoRedoManager.getInstance().redo();
    }

    @Override
    public void refreshTitle() {
        updatePageTitle(getCurrentPage());
    }

    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        MentionedPeopleUtil.addBinderMembers(mentionedPeopleAdapter, members);
    }

    @Override
    public void reloadBots(List<Bot> bots) {
        MentionedPeopleUtil.addBots(mentionedPeopleAdapter, bots);
    }

    /**
     * Skips the update while the activity is missing or finishing.
     */
    @Override
    public void setBookmarkActivated(boolean activated) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (actionPanel != null) {
            actionPanel.setBookmarkActivated(activated);
        }
    }

    @Override
    public void setCommentCount(int count) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (actionPanel != null) {
                actionPanel.setCommentsCount(count);
            }
        }
    }

    @Override
    public void setRedoEnabled(boolean enable) {
        actionPanel.setRedoEnabled(enable);
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle style) {
        actionPanel.setShapeDrawTool(style);
    }

    @Override
    public void setSignFileName(SignatureFile signFile) {
        if (actionPanel != null) {
            actionPanel.setTitle(signFile.getName());
        }
    }

    @Override
    public void setUndoEnabled(boolean enable) {
        actionPanel.setUndoEnabled(enable);
    }

    @Override
    public void sharePage(EntityBase item) {
        shareEntity(item);
    }

    /**
     * The right button depends on the sign stage. Stage 4 shows it and honours forceHide, stage 1
     * always forces it hidden, stage 2 leaves it as it is, and any other stage passes forceHide
     * through.
     */
    @Override
    public void showActionBarRightButton(boolean forceHide) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            actionPanel.showActionBarRightButton(true, forceHide);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            actionPanel.showActionBarRightButton(true, true);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            //setting right button hide
        } else {
            actionPanel.showActionBarRightButton(forceHide);
        }
    }

    @Override
    public void showActionPanel() {
        actionPanel.showActionPanel();
    }

    @Override
    public void showBinderMemberPrivileges() {
        checkButtons(getCurrentPage());
    }

    /**
     * Pages of all files are flattened in file order. For example, files with 3 and 2 pages give 5
     * pager items, with item 0 being the first page of the first file. Auto reload is disabled
     * before the adapter is reloaded, and position 0 is selected even when the list is empty.
     */
    @Override
    public void showFile(List<BinderFile> files) {
        Log.d(TAG, "showFile, count={}", files.size());
        List<EntityBase> pages = new ArrayList<EntityBase>();
        for (BinderFile eachFile : files) {
            pages.addAll(eachFile.getPages());
        }
        mPager.disableAutoReload();
        mPagerAdapter.reload(pages);

        setCurrentItem(0);
        notifyPageSelected(0);

        if (isClipBinder()) {
            actionPanel.onClipFileOpened();
        }
    }


    /**
     * If deletingFile is set, the flag is cleared and false is returned without showing anything,
     * so exactly one call is swallowed. Otherwise the dialog is built only while alertDialog is
     * null, so repeated calls never stack a second copy, and true is returned either way.
     */
    @Override
    public boolean showFileDeleteDialog() {
        if (deletingFile) {
            deletingFile = false;
            return false;
        }

        if (alertDialog == null) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setMessage(ApplicationDelegate.getString(R.string.This_file_has_been_deleted_its_not_available_anymore));
            builder.setPositiveButton(R.string.OK, this);
            builder.setOnDismissListener(this);
            alertDialog = builder.create();
            super.showDialog(alertDialog, "delete_file_alert_dlg");
        }

        return true;
    }

    /**
     * When a signer name is known, the alert names that signer and closes the view on cancel.
     * Otherwise it falls back to the generic deleted-file dialog.
     */
    @Override
    public void showFileWasDeletedError(SignatureFile signFile) {
        if (!TextUtils.isEmpty(currentSignerName)) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, currentSignerName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                @Override
                public void onCancelled() {
                    closeView();
                }
            });
        } else {
            showFileDeleteDialog();
        }
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showInvalidPassword(final BinderFile pdf) {

        if (handler != null) {
            // Posted so it runs on the handler's looper. By then the fragment may be detached,
            // hence the activity check. The primary page is told about the file update before the
            // password dialog reappears.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.w(TAG, "showInvalidPassword: activity destroyed!");
                        return;
                    }

                    PageFragment primary = getPrimaryFragment();
                    if (primary != null) {
                        primary.notifyFileUpdated(pdf);
                    }

                    showEnterPasswordDialog(pdf, ApplicationDelegate.getString(R.string.Title_Incorrect_Password), ApplicationDelegate.getString(R.string.Msg_Try_Again));
                }
            });
        }
    }

    @Override
    public void showPagesForSign(List<EntityBase> pages) {
        mPager.disableAutoReload();
        mPagerAdapter.reload(pages);

        setCurrentItem(0);
        notifyPageSelected(0);
    }

    @Override
    public void showPositionComment(BinderPositionComment comment) {
        if (presenter != null)
            presenter.preNavigateToFlow(comment, null, false);
    }

    public void showPositionCommentTip() {

        // The tip is shown at most once per stored setting. The flag is written only when the
        // toast actually appears, that is at sign stage 0 with position comments allowed.
        if (!GlobalSettings.read("ever_show_position_tips", false)) {
            if (AnnotationDataMgr.getInstance().getSignStage() == 0 && canAddPositionComment()) {
                Toast.makeText(getContext(), R.string.tap_to_add_position_comment, Toast.LENGTH_LONG).show();
                GlobalSettings.write("ever_show_position_tips", true);
            }
        }
    }

    @Override
    public void showRotatePageConfirm(BinderPage page) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Rotate_Page_Warning);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(R.string.Cancel);

        // The page's item and object ids travel in the dialog extras under "entity", so the
        // positive-button handler (this fragment) can tell which page to rotate.
        Bundle extras = new Bundle();
        final EntityVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        extras.putParcelable("entity", Parcels.wrap(pageVO));
        builder.setExtras(extras);

        AlertDialogFragment dialog = builder.create();
        super.showDialog(dialog, "rotate_page_dlg");
    }

    @Override
    public void showSignOptionMenu() {
        createSignFileForCurrentPage();
    }

    @Override
    public void showValidatingPassword(BinderFile pdf) {
        super.showProgress();
    }

    /**
     * 开始选区模式
     */
    @Override
    public void startAssignFields(final SignatureFile doc) {
        // With no network this returns silently, leaving edit mode and the sign panel untouched.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        applyActionBarTopMargin();

        onEditMode(true);
        setupAnnotationData();
        reloadSignFile(doc);
        // The assign-field UI is posted so it runs after the reload above has been handled, when
        // the primary page fragment can pick up the reloaded sign file.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getPrimaryFragment().startAssignFields();
                actionPanel.showSignPanel(true);
                actionPanel.setSignTitle(ApplicationDelegate.getString(R.string.Assign_Fields));
                actionPanel.hideActionPanel();
                updateSigneeList(false);
                actionPanel.showActionBarRightButton(true);
                updatePaginationBar();
            }
        });
    }

    /**
     * The file is reloaded here before startAssignFields runs its network check. When offline it
     * is still reloaded once; when online it is reloaded twice.
     */
    public void startContinuePrepSign(SignatureFile doc) {
        reloadSignFile(doc);
        startAssignFields(doc);
    }

    /**
     * 开启签名模式
     */
    public void startMySign(final SignatureFile doc) {
        applyActionBarTopMargin();
        onEditMode(true);
        setupAnnotationData();
        if (presenter != null) {
            presenter.getSigneeElements(doc, signerColors, signerHandlerColors);
        }
        // The callback may arrive after the fragment has lost its activity, so the UI steps run
        // only while getActivity() is non-null. The order is view-time submit, progress, file
        // reload, then showSign. Errors are only logged.
        presenter.initSign(doc, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startMySign: success");
                if (getActivity() != null) {
                    if (presenter != null) {
                        presenter.sumbitSigneeViewTime();
                    }
                    updateSigneeProgress();
                    reloadSignFile(doc);
                    showSign(doc);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, errorMessage);

            }
        });
    }

    @Override
    public void startSignNow(SignatureFile doc) {
        Log.i(TAG, "startSignNow() called with: doc = {}", doc);
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }

        BinderObjectVO objectVO = new BinderObjectVO();
        objectVO.copyFrom(mBinder);

        EntityVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
        binderFileVO.setItemId(presenter.getCurrentSignFile().getId());

        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(objectVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        args.putBoolean("key_sign_now", true);

        // Request code 139 identifies the sign-now result when it returns to this fragment.
        // toChooseSignee uses 138.
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 139, MXSignActivity.class, SignatureInitialsFragment.class.getName(), args);
    }

    /**
     * 开始查看模式
     */
    public void startViewSignFile(final SignatureFile signPage) {

        // Viewing uses sign stage 3. A status of 40 additionally marks the document as declined,
        // and an anonymous binder switches to anonymous signing before the annotation data is set
        // up.
        AnnotationDataMgr.getInstance().setSignStage(3);
        if (signPage != null && signPage.getSignStatus() == 40) {
            AnnotationDataMgr.getInstance().setDeclined(true);
        }
        applyActionBarTopMargin();
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousSign(true);
        }
        setupAnnotationData();
        if (presenter != null) {
            presenter.getSigneeElements(signPage, signerColors, signerHandlerColors);
        }
        reloadSignFile(signPage);

        actionPanel.showSignPanel(true);
        actionPanel.showActionBarRightButton(false);
        updatePaginationBar();

        actionPanel.setTitle(signPage.getName());

        // Anonymous binders get no action panel. All others enable the idle handler and refresh
        // the buttons for this file.
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            actionPanel.hideActionPanel();
        } else {
            setIdleHandlerEnabled(true);
            checkButtons(signPage);
        }

        // The action buttons are refreshed 100 ms later rather than immediately, after the reload
        // and panel changes above have been posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSignActionButtons(signPage);
            }
        }, 100);

        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false only when there is no panel, or when asked to hide a tray that is not shown.
     * If no primary page fragment exists yet, the switch is retried on the handler after starting
     * edit on the adapter's primary item. True is returned even though that switch is deferred.
     */
    public boolean switchToAnnotationTray(boolean show) {
        if (actionPanel == null) {
            return false;
        }
        if (!show && !actionPanel.isAnnotationBarShown()) {
            return false;
        }
        if (getPrimaryFragment() != null) {
            actionPanel.selectLastActiveTool();
            actionPanel.switchToAnnotationTray();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
                        ((PageFragment) mPagerAdapter.getPrimaryItem()).startEdit();
                        switchToAnnotationTray(true);
                    }
                }
            });
        }

        return true;
    }

    @Override
    public void toChooseSignee(SignatureFile signFile) {
        (getPrimaryFragment()).doneSelectedElement();
        Bundle args = new Bundle();
        args.putString("binder_id", mBinder.getObjectId());

        if (presenter != null && presenter.getCurrentSignFile() != null) {
            EntityVO binderFileVO = new BinderFileVO();
            binderFileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
            binderFileVO.setItemId(presenter.getCurrentSignFile().getId());
            args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        }

        UIDevice.showAdaptiveUIForResult(getActivity(), this, 138, MXSignActivity.class, SelectSignersFragment.class.getName(), args);
    }

    @Override
    public void undo(View v) {
        UndoRedoManager.getInstance().undo();
    }

    @Override
    public void updateSigner() {
        // Falls back to the assignee's email when the display name is empty. Posted, so the
        // activity check guards against a fragment already detached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w(TAG, "updateSigner: activity destoryed!");
                    return;
                }
                String signeeName = UserNameUtil.getDisplayName(AnnotationDataMgr.getInstance().getAssignee());
                if (TextUtils.isEmpty(signeeName)) {
                    signeeName = AnnotationDataMgr.getInstance().getAssigneeEmail();
                }
                Log.i(TAG, "signeeName==" + signeeName);
                actionPanel.setSignTitle(signeeName);
                updatePaginationBar();
                getPrimaryFragment().invalidateSvgLayer();
            }
        });

    }

    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i(TAG, "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        updateSigneeProgress();

    }
}
