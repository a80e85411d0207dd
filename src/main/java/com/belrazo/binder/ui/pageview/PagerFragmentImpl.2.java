package com.belrazo.binder.ui.pageview;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SignSendFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;

import org.parceler.Parcels;

/**
 * Pager screen for binder pages and files. It routes action-panel, sign-field, dialog,
 * clip-recording and floating-camera callbacks to the primary page fragment and to the presenter.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener,
        ActionPanelCallback, a_2.d_2, PagerView, AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";
    /**
     * Request codes are the keys of the switch in onActivityResult. They must stay distinct from
     * each other and from the literal 139 used there.
     */
    private static final int REQUEST_CODE_DECLINE_REASON = 125;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
    private static final int REQUEST_CODE_UPDATE_WEB_EDITOR = 102;
    private static final int REQUEST_CODE_ASSIGN_FIELDS = 138;
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;

    /**
     * Dialog tags are matched in onClickPositive. A dialog shown under any other tag gets no
     * positive-button handling here.
     */
    private static final String DELETE_FILE_DLG = "delete_file_dlg";
    private static final String RENAME_DLG = "rename_dlg";
    private static final String ADD_TO_DO_DLG = "add_to_do_dlg";
    private static final String ENTER_PASSWORD_DLG = "enter_password_dlg";
    private static final String ROTATE_PAGE_DLG = "rotate_page_dlg";
    private PagerPresenter presenter;

    private PageDetailActionPanel actionPanel;
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted work runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private RecordService recordService;
    private String currentSignerName;
    private int cameraId;

    private boolean clipEnabled = false;

    private LinearLayout assignFieldLayout;
    private SignFieldButton initialsFieldButton;
    private SignFieldButton dateFieldButton;
    private SignFieldButton signFieldButton3;
    private SignFieldButton dateButton;
    private SignFieldButton checkboxButton;
    private boolean dragInProgress;

    private boolean deletingFile = false;

    private PopupWindow anonymousSignCancelPopup;

    private MentionedPeopleAdapter mentionedPeopleAdapter;

    @Override
    public void navigateToViewSignFileAfterAssignField(SignatureFile signatureFile, boolean showFragment) {
        if (assignFieldLayout != null) {
            assignFieldLayout.setVisibility(View.GONE);
        }
        hideSelectContextMenu();
        PageFragment fragment = getPrimaryFragment();
        if (fragment == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            fragment.doneEdit(false);
        }
        // Anonymous binders do not open the signed file. They broadcast sign completion and close
        // the page instead.
        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_COMPLETE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).c(intent);
            onPageCloseClick(null);
        } else {
            Navigator.navigateToViewSignAtFile(getContext(), mBinder, signatureFile, false);
            // Runs on a later pass of the loop, after the navigation call has returned, and
            // rebinds the pager to its existing adapter so the pages are built again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setAdapter(mPagerAdapter);
                }
            });
        }
        // Independent of the branch above, so the send screen can also open on top of an anonymous
        // close.
        if (showFragment) {
            UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(8),
                    SignSendFragment.class, null);
        }
    }

    @Override
    public void notifyFieldStateChange(int state) {
        super.notifyFieldStateChange(state);
        // Cleared for every state, including values the switch ignores.
        dragInProgress = false;

        switch (state) {
            case 60:
                if (initialsFieldButton != null) {
                    initialsFieldButton.setEnabled(true);
                }
                break;
            case 70:
                if (dateFieldButton != null) {
                    dateFieldButton.setEnabled(true);
                }
                break;
            case 80:
                if (dateButton != null) {
                    dateButton.setEnabled(true);
                }
                break;
            case 90:
                if (signFieldButton3 != null) {
                    signFieldButton3.setEnabled(true);
                }
                break;
            case 100:
                if (checkboxButton != null) {
                    checkboxButton.setEnabled(true);
                }
                break;
            // State 0 re-enables all five field buttons. Each other listed state re-enables one,
            // and any other value changes no button.
            case 0:
                if (signFieldButton3 != null) {
                    signFieldButton3.setEnabled(true);
                }
                if (initialsFieldButton != null) {
                    initialsFieldButton.setEnabled(true);
                }
                if (dateFieldButton != null) {
                    dateFieldButton.setEnabled(true);
                }
                if (dateButton != null) {
                    dateButton.setEnabled(true);
                }
                if (checkboxButton != null) {
                    checkboxButton.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyFileUpdated(BinderFile binderFile) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            // The page fragment is updated before the presenter checks the lock for the same file.
            pageFragment.notifyFileUpdated(binderFile);
        }
        if (presenter != null) {
            presenter.checkLockedFile(binderFile);
        }
    }

    @Override
    public void notifyPagerEmpty() {
        // An empty pager closes the page the same way the close button does.
        onPageCloseClick(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // clipEnabled starts false, so the clip panel only opens here once that flag is true and
        // the binder is a clip binder.
        if (clipEnabled && isClipBinder()) {
            actionPanel.showClipActionPanel(true);
        }
    }

    @TargetApi(21)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_UPDATE_WEB_EDITOR: {
                if (presenter != null) {
                    BinderPage binderPage = null;
                    if (data != null) {
                        Parcelable p = data.getParcelableExtra("entity");
                        Object parcelObject = Parcels.unwrap(p);
                        if (parcelObject instanceof BinderPageVO) {
                            BinderPageVO binderPageVO = (BinderPageVO) parcelObject;
                            binderPage = new BinderPage();
                            binderPage.setId(binderPageVO.getItemId());
                            binderPage.setObjectId(binderPageVO.getObjectId());
                        }
                    }
                    // The lock call runs whatever the result code is. It gets a null page when the
                    // result has no data or its entity is not a BinderPageVO.
                    presenter.lockWebEditor(binderPage, "", false);
                    if (resultCode == Activity.RESULT_OK) {
                        if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                            Uri uri = data.getData();
                            // A result without a data URI leaves the web note unchanged.
                            if (uri != null) {
                                String filepath = FileUriParser.uriToCacheFilepath(getActivity(), uri);
                                presenter.updateWebNote(binderPage, filepath);
                            }
                        }
                    }
                }
                break;
            }
            case REQUEST_CODE_DECLINE_REASON: {
                if (resultCode == Activity.RESULT_OK) {
                    // getStringExtra gives null when no reason was set, and that null is passed on
                    // to declineSign unchanged.
                    String extraInfo = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.declineSign(presenter.getCurrentSignFile(), extraInfo);
                    }
                }
                break;
            }
            case REQUEST_CODE_SCREEN_CAPTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Without a bound record service the granted capture result is dropped and
                    // recording does not start.
                    if (recordService != null) {
                        final Context context = getContext();
                        // The capture grant must reach the service before doRecord(true) starts
                        // recording.
                        recordService.setMediaProject(context, resultCode, data);
                        doRecord(true);
                    }
                } else {
                    Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                }
                break;
            }
            case REQUEST_CODE_OVERLAY_PERMISSION: {
                // canDrawOverlays needs API 23. Below that this result changes nothing, not even
                // the panel state.
                if (AndroidUtils.isAndroidM()) {
                    boolean hasPermission = Settings.canDrawOverlays(getContext());
                    if (hasPermission) {
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                        actionPanel.setFloatingCameraEnabled(true);
                        // Restarts the floating camera with the id saved before the permission
                        // screen opened.
                        startFloatingCamera(cameraId);
                    } else {
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                        actionPanel.setFloatingCameraEnabled(false);
                    }
                }
                break;
            }
            case REQUEST_CODE_ASSIGN_FIELDS: {
                if (resultCode == Activity.RESULT_OK) {
                    if (presenter != null) {
                        SignatureFile signatureFile = presenter.getCurrentSignFile();
                        if (signatureFile != null) {
                            // 如果自己是唯一的签名人，那么直接跳转到签名界面
                            if (signatureFile.getOrderedSignees().size() == 1
                                    && ((BinderSignee) signatureFile.getOrderedSignees().get(0)).getActor().isMyself()) {
                                startSignNow(signatureFile);
                            } else {
                                startAssignFields(presenter.getCurrentSignFile());
                            }
                        }
                    }
                }
                break;
            }
            case 139: {
                // Any result other than RESULT_OK is ignored and signing does not start.
                if (resultCode == Activity.RESULT_OK) {
                    startSignNow2();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAnnotationStarted(int tool) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
        } else {
            pageFragment.startEdit();
            pageFragment.setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(tool));
        }
    }

    @Override
    public void onAnnotationStopped() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().doneEdit(true);
        }
    }

    @Override
    public void onAnnotationToolSelected(int tool) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(tool));
        }

    }

    @Override
    public void onAssignFieldCancel() {
        // Leaving deletes the sign file, closes the page and only then leaves edit mode.
        // Cancelling keeps the user in field assignment with nothing changed.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_leave) + " " + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                R.string.Leave, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        presenter.deleteSignFile();
                        onPageCloseClick(null);
                        onEditMode(false);
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
    }

    @Override
    public void onAssignFieldDone() {
        // Without a network the tap does nothing.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        PageFragment pageFragment = getPrimaryFragment();
        // A selected element is committed first. handleDoneAssignFields runs only if that commit
        // succeeds; on error the progress is hidden and the fields stay unassigned.
        if (pageFragment.isElementSelected()) {
            showProgress();
            pageFragment.doneSelectedElement(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void unused) {
                    hideProgress();
                    handleDoneAssignFields();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    hideProgress();
                    showGenericError();
                }
            });
        } else {
            handleDoneAssignFields();
        }
    }

    @Override
    public void onBeforeSignClose() {
        // An anonymous signer whose turn it is gets a popup instead of closing. Its buttons are
        // handled in onClick.
        if (mBinder.isAnonymousBinder() && isMyTurnToSign()) {

            // Kept in a field so onClick can dismiss it after any of its buttons.
            anonymousSignCancelPopup = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);

            if (anonymousSignCancelPopup != null) {
                anonymousSignCancelPopup.showAtLocation(mRootView.findViewById(R.id.fl_page_background),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }

        } else {
            // The page closes first, then the preview before signing ends, then edit mode is
            // switched off.
            onPageCloseClick(null);

            PageFragment pageFragment = getPrimaryFragment();
            // 退出签名预览模式
            if (pageFragment != null) {
                pageFragment.donePreviewBeforeSign();
            }

            onEditMode(false);
        }
    }

    @Override
    public void onBeforeSignConfirm() {
        // Without a network signing is not opened and the page stays as it is.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }

        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(mBinder);
        BinderFileVO binderFileVO = new BinderFileVO();
        // Only the object id and item id of the current sign file are passed on, not the whole
        // file.
        binderFileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
        binderFileVO.setItemId(presenter.getCurrentSignFile().getId());
        Bundle extras = new Bundle();
        extras.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        extras.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        // The sign screen is told whether the binder is anonymous.
        extras.putBoolean("key_anonymous_sign", mBinder.isAnonymousBinder());
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), extras);

        // 进入签名页面后需要销毁文件详情页面
        getActivity().finish();
    }

    @Override
    public void onBinderFileCopyRequestFailed(int errorCode,
                                              String errorMessage) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onBinderFileCopyRequestSuccess(UserBinder userBinder) {
        // File and page copies both fire the same copy event before the toast.
        fireCopyFileEvent(userBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderPageCopyRequestFailed(int errorCode,
                                              String errorMessage) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onBinderPageCopyRequestSuccess(UserBinder userBinder) {
        fireCopyFileEvent(userBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderTodoRequestSuccess() {
        UIDevice.showLongToast(getActivity(), R.string.New_To_Do_added);

    }

    @Override
    public void onBookmark(boolean bookmark) {
        if (presenter != null) {
            // The bookmark goes to whatever resolveSignTarget picks, not necessarily the page on
            // screen.
            presenter.setBookmark(resolveSignTarget(), bookmark);
        }
    }

    @Override
    public void onCameraMinimized(View v, int facing) {
        Log.i(TAG, "onCameraMinimized: facing={}", facing);
        // The full-screen camera is stopped before the floating one starts with the same facing.
        stopFullScreenCamera(true);
        startFloatingCamera(facing);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_close_and_sign_later) {
            onPageCloseClick(null);
            onEditMode(false);
        } else if (v.getId() == R.id.btn_close_and_decline_to_sign) {
            // The creator's name is kept for the decline flow, and the decline reason comes back
            // through REQUEST_CODE_DECLINE_REASON.
            SignatureFile signatureFile = presenter.getCurrentSignFile();
            currentSignerName = UserNameUtil.getActorFullName(signatureFile.getCreator());

            // The extras start as a copy of this fragment's arguments, so everything it was opened
            // with is passed on too.
            Bundle extra = new Bundle(getArguments());
            extra.putParcelable("KEY_SIGN_FILE", signatureFile);
            // 添加 BinderObject 到 extra 中
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(mBinder);
            extra.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            UIDevice.showAdaptiveUIForResult(getActivity(), this, REQUEST_CODE_DECLINE_REASON, Navigator.getActivity(8),
                    DeclineSignReasonFragment.class.getName(), extra);

            // The popup is dismissed only after the decline screen has been requested.
            if (anonymousSignCancelPopup != null && anonymousSignCancelPopup.isShowing()) {
                anonymousSignCancelPopup.dismiss();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (anonymousSignCancelPopup != null && anonymousSignCancelPopup.isShowing()) {
                anonymousSignCancelPopup.dismiss();
            }
        } else if (v.getId() == R.id.sign_next_finish_button) {
            // Signee progress is updated before moving to the next sign field.
            updateSigneeProgress();
            onNextSign();
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if (ROTATE_PAGE_DLG.equals(tag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                Parcelable parcelable = bundle.getParcelable("entity");
                Object parcelObject = Parcels.unwrap(parcelable);
                if (parcelObject instanceof BinderPageVO) {
                    BinderPageVO binderPageVO = (BinderPageVO) parcelObject;
                    // The entity is rebuilt holding only its item id and object id.
                    BinderPage binderPage = new BinderPage();
                    binderPage.setId(binderPageVO.getItemId());
                    binderPage.setObjectId(binderPageVO.getObjectId());
                    if (presenter != null) {
                        presenter.rotatePageConfirmed(binderPage);
                    }
                }
            }
        } else if (RENAME_DLG.equals(tag)) {
            Dialog d = dialog.getDialog();
            EditText editText = (EditText) d.findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
            String desc = editText.getText().toString();
            // Rename rejects only empty text, so a name of spaces is sent. Add-to-do below trims
            // first and rejects it.
            if (!TextUtils.isEmpty(desc)) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    Parcelable parcelable = bundle.getParcelable("entity");
                    Object parcelObject = Parcels.unwrap(parcelable);
                    if (parcelObject instanceof BinderPageVO) {
                        BinderPageVO binderPageVO = (BinderPageVO) parcelObject;
                        BinderPage binderPage = new BinderPage();
                        binderPage.setId(binderPageVO.getItemId());
                        binderPage.setObjectId(binderPageVO.getObjectId());
                        if (presenter != null) {
                            presenter.renamePage(binderPage, desc);
                        }
                    } else if (parcelObject instanceof BinderFileVO) {
                        BinderFileVO binderFileVO = (BinderFileVO) parcelObject;
                        BinderFile binderFile = new BinderFile();
                        binderFile.setId(binderFileVO.getItemId());
                        binderFile.setObjectId(binderFileVO.getObjectId());
                        // Sign files are converted so the presenter handles them as signature
                        // files.
                        if (binderFileVO.isSignFile()) {
                            binderFile = binderFile.toSignatureFile();
                        }
                        if (presenter != null) {
                            presenter.renameFile(binderFile, desc);
                        }
                    }
                }
            }
        } else if (DELETE_FILE_DLG.equals(tag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                Parcelable parcelable = bundle.getParcelable("entity");
                Object parcelObject = Parcels.unwrap(parcelable);
                if (parcelObject instanceof BinderFileVO) {
                    BinderFileVO binderFileVO = (BinderFileVO) parcelObject;
                    BinderFile binderFile = new BinderFile();
                    binderFile.setId(binderFileVO.getItemId());
                    binderFile.setObjectId(binderFileVO.getObjectId());
                    if (binderFileVO.isSignFile()) {
                        binderFile = binderFile.toSignatureFile();
                    }
                    if (presenter != null) {
                        // Set just before the delete request, and only when a presenter exists to
                        // send it.
                        deletingFile = true;
                        presenter.deleteFile(binderFile);
                    }
                }
            }
        } else if (ADD_TO_DO_DLG.equals(tag)) {
            Dialog d = dialog.getDialog();
            EditText editText = (EditText) d.findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
            String desc = editText.getText().toString();
            if (desc.trim().length() > 0) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    Parcelable parcelable = bundle.getParcelable("entity");
                    Object parcelObject = Parcels.unwrap(parcelable);
                    if (parcelObject instanceof BinderFileVO) {
                        BinderFileVO binderFileVO = (BinderFileVO) parcelObject;
                        BinderFile binderFile = new BinderFile();
                        binderFile.setId(binderFileVO.getItemId());
                        binderFile.setObjectId(binderFileVO.getObjectId());
                        if (presenter != null) {
                            // Mention ids are taken from the text by matching against the
                            // adapter's full, unfiltered list.
                            presenter.createTodo(desc, MentionedPeopleUtil.getMentionedUserIds(desc, mentionedPeopleAdapter.getOriginalValues()), binderFile);
                        }
                    } else if (parcelObject instanceof BinderPageVO) {
                        BinderPageVO binderPageVO = (BinderPageVO) parcelObject;
                        BinderPage binderPage = new BinderPage();
                        binderPage.setId(binderPageVO.getItemId());
                        binderPage.setObjectId(binderPageVO.getObjectId());
                        if (presenter != null) {
                            presenter.createTodo(desc, MentionedPeopleUtil.getMentionedUserIds(desc, mentionedPeopleAdapter.getOriginalValues()), binderPage);
                        }
                    }
                }
            }
        } else if (ENTER_PASSWORD_DLG.equals(tag)) {
            Dialog d = dialog.getDialog();
            EditText editText = (EditText) d.findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
            String password = editText.getText().toString();
            Bundle bundle = dialog.getArguments();
            Parcelable parcelable = bundle.getParcelable("entity");
            Object parcelObject = Parcels.unwrap(parcelable);
            BinderFile binderFile = null;
            if (parcelObject instanceof BinderFileVO) {
                BinderFileVO binderFileVO = (BinderFileVO) parcelObject;
                binderFile = binderFileVO.toBinderFile();
            }

            // An empty password opens the prompt again instead of validating. binderFile is null
            // when the entity is not a BinderFileVO.
            if (!TextUtils.isEmpty(password)) {
                if (presenter != null) {
                    presenter.validatePassword(binderFile, password);
                }
            } else {
                onEnterPassword(binderFile);
            }
        }
    }

    @Override
    public void onClipClick() {
        // Clip recording is refused while a meeting has audio running, and an alert is shown
        // instead.
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(
                    ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device),
                    null);
            return;
        }

        FragmentActivity activity = getActivity();
        // Once the fragment is detached there is no activity to ask for permissions, so the click
        // does nothing.
        if (activity == null) {
            return;
        }
        // The clip panel opens only after every requested permission is granted.
        mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                Log.d(TAG, "onClipClick, all permissions already granted, prepare clip...");
                actionPanel.showClipActionPanel(false);
            }
        });
    }

    @Override
    public void onClipFileSelectorClick() {
        presenter.selectClipFile();
    }

    @Override
    public void onColorPicked(int color) {
        getPrimaryFragment().setColor(color);
    }

}
