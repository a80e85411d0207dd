package com.belrazo.binder.ui.pageview;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip.BelrazoClipClientImplForL;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.clip2.VideoClipClientImpl;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.AdapterView;

import java.io.File;
import java.io.IOException;

import org.parceler.Parcels;

/**
 * Pager screen that shows file pages, handles delete, copy and password dialogs, screen recording
 * of the pager, and the signing flow with its draggable sign-field buttons.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements
        OnActionPanelListener, ActionPanelCallback, AdapterView.OnItemClickListener,
        PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener,
        OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    private final static String TAG = "PageView";
    private PagerPresenter presenter;
    private PageDetailActionPanel actionPanel;

    /**
     * Created without a looper argument, so delayed runnables run on the thread that constructed
     * the fragment.
     */
    private final Handler handler = new Handler();
    private LinearLayout assignFieldsLayout;
    /**
     * Set when a sign-field drag starts. While it is true, setupSignFields leaves the current
     * buttons in place instead of rebuilding them.
     */
    private boolean dragInProgress;
    private FloatingWindowService floatingWindowService;
    private RecordService recordService;
    private boolean clipEnabled = false;
    private CameraView cameraView = null;
    private BelrazoClipClient clipClient;


    /**
     * A BinderPage is resolved to its file. Only a page or a file gets the "entity" extras. Any
     * other object still gets the dialog, but without extras.
     */
    private void showDeleteFileDialog(EntityBase object) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Dlg_title_delete_file);
        // Signature files get their own warning text. The title and buttons are the same for every
        // type.
        if (object instanceof SignatureFile) {
            builder.setMessage(R.string.Msg_delete_sign_file);
        } else {
            builder.setMessage(R.string.Msg_delete_file);
        }
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        BinderFile binderFile = null;
        if (object instanceof BinderPage) {
            binderFile = ((BinderPage) object).getFile();
        } else if (object instanceof BinderFile) {
            binderFile = (BinderFile) object;
        }
        if (binderFile != null) {
            Bundle extras = new Bundle();
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setItemId(binderFile.getId());
            binderFileVO.setObjectId(binderFile.getObjectId());
            binderFileVO.setSignFile(binderFile instanceof SignatureFile);
            extras.putParcelable("entity", Parcels.wrap(binderFileVO));
            builder.setExtras(extras);
        }
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    /**
     * A null file shows no chooser at all.
     */
    private void showCopyFileDialog(BinderFile binderFile) {
        if(binderFile == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", mBinder.getObjectId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_copy");
        bundle.putInt("action_id", 124);
        bundle.putInt("action_module", 0);

        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setItemId(binderFile.getId());
        binderFileVO.setObjectId(binderFile.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(binderFileVO));

        // Without a presenter, or when copying to another binder is not allowed, the chooser opens
        // straight at the folders of the current binder. Otherwise the user first picks a binder.
        if (presenter == null
                || !presenter.hasCopyMoveToAnotherBinder()) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(mBinder.getUserBinder());

            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                    SelectFolderFragment.class.getName(), bundle, SelectFolderFragment.TAG);
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
                    SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        }
    }

    @TargetApi(21)
    private void doRecord(boolean record) {
        if (!clipEnabled) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        if (record) {
            final FragmentActivity activity = getActivity();
            if (activity == null) return;
            // The client is built inside the grant callback, so a denied permission leaves
            // recording not started.
            this.mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
                    // Recording was checked on entry, but it is checked again because it can
                    // change while the permission prompt is open.
                    if (clipEnabled) {
                        // The full-screen clip client needs the display density and shares
                        // recordService. The other client needs only a context.
                        if (Flaggr.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            clipClient = new VideoClipClientImpl(getContext(), metrics.densityDpi);
                            ((VideoClipClientImpl) clipClient).setRecordService(recordService);
                        } else {
                            clipClient = new BelrazoClipClientImplForL(getContext());
                        }
                    }
                    // The listener, local mode and recorded view are all set before
                    // startRecording, so the first callbacks and frames already see them.
                    clipClient.setOnRecordListener(PagerFragmentImpl.this);
                    if (presenter != null) {
                        presenter.setLocalMode(true);
                    }
                    clipClient.setRecordedView(mPager);
                    String path = newRecordingPath();
                    clipClient.startRecording(path);
                    // The camera view is attached after recording starts. bindCameraView covers a
                    // camera that arrives later.
                    clipClient.setCameraView(cameraView);
                }
            });
        } else {
            if (actionPanel != null) {
                actionPanel.onRecStopped();
            }
            // The progress indicator is shown before the client is stopped. Local mode is also
            // left before the client is stopped.
            showProgress();
            if (presenter != null) {
                presenter.setLocalMode(false);
            }
            // The floating and full-screen camera previews are torn down before the recorder
            // stops. stopFullScreenCamera is passed false.
            if (clipEnabled) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            clipClient.stopRecording();
        }
    }

    private void createSignFileForCurrentPage() {
        if (presenter != null) {
            presenter.createSignFile(getCurrentPage());
        }
    }

    /**
     * Each call makes a new name from the current time, for example record/note1700000000000.mp4
     * under the app data folder. It also creates the parent directory and an empty file.
     */
    private String newRecordingPath() {
        String fileName = "record/note" + System.currentTimeMillis() + ".mp4";
        File recordedFile = new File(ApplicationDelegate.getInstance()
                .getAppDataFolder(), fileName);
        if (!recordedFile.exists()) {
            recordedFile.getParentFile().mkdirs();
            try {
                // An IOException is only printed. The path is returned even if the file could not
                // be created.
                recordedFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return recordedFile.getAbsolutePath();
    }
    
    /**
     * The signer name is updated before the pages reload, so the reloaded pages can read it.
     */
    private void reloadSignFile(final SignatureFile file) {
        // set signer name.
        currentSignerName = UserNameUtil.getActorFullName(file.getCreator());
        if (presenter != null) {
            presenter.reloadPages(file);
        }
    }

    /**
     * The view is kept so that a client created later in doRecord also receives it. A client that
     * already exists gets it at once.
     */
    private void bindCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (this.clipClient != null) {
            this.clipClient.setCameraView(cameraView);
        }
    }

    private String currentSignerName;
    private void showSign(final SignatureFile file) {
        // set signer name.
        currentSignerName = UserNameUtil.getActorFullName(file.getCreator());
        BinderSignee signee = file.getCurrentSignee();
        if (signee == null) {
            Log.e(TAG, "showSign: no signee!");
            return;
        }
        UserObject actor = signee.getActor();
        // The anonymous flag comes from the signee and is copied onto its actor. This happens
        // before the actor becomes the current signee.
        actor.setAnonymousUser(signee.isAnonymousSignee());
        AnnotationDataMgr.getInstance().setCurrentSignee(actor);

        // start sign
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w(TAG, "showSign: activity destroyed!");
                    return;
                }
                PageFragment pageFragment = getPrimaryFragment();
                // A missing primary fragment only skips startSign. The sign panel, title and
                // pagination are still updated.
                if (pageFragment == null) {
                    Log.i(TAG, "showSign: cannot get primary fragment!");
                } else {
                    pageFragment.startSign(false);
                }

                actionPanel.showSignPanel(true);
                actionPanel.showActionBarRightButton(false);

                updatePaginationBar();
                actionPanel.setTitle(ApplicationDelegate.getString(R.string.Sign_Document));
                actionPanel.hideActionPanel();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSigneeProgress();
                        onNextSign();
                    }
                }, 50);
            }
        }, 100);
    }

    /**
     * The fragment is the button listener and the view delegate of the dialog. The file is passed
     * as the "entity" extra for the positive action.
     */
    private void showEnterPasswordDialog(BinderFile binderFile, String title, String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.View, PagerFragmentImpl.this);
        builder.setNegativeButton(R.string.Cancel, PagerFragmentImpl.this);
        builder.setView(PagerFragmentImpl.this);
        Bundle extras = new Bundle();
        BinderFileVO itemVO = new BinderFileVO();
        itemVO.copyFrom(binderFile);
        extras.putParcelable("entity", Parcels.wrap(itemVO));
        builder.setExtras(extras);

        super.showDialog(builder.create(), "enter_password_dlg");
    }

    private SigneeListAdapter signeeListAdapter;
    private String[] signerColors;
    private String[] signerHandlerColors;
    private ConstraintLayout bottomLayout;
    private TextView itemsToFillText;
    private TextView pageSubtitleView;
    private ProgressBar signProgressBar;
    private BrandingButtonWithBorder brandingButton;
    /**
     * The first signee is selected only when cpReselecting is true and the adapter returns a
     * signee at position 0.
     */
    private void autoSelectFirstSignee(boolean cpReselecting) {
        if (signeeListAdapter != null) {
            BinderSignee firstSignee = signeeListAdapter.getBinderSignee(0);
            if (firstSignee != null && cpReselecting) {
                onItemClick(firstSignee, 0, false);
            }
        }
    }

    private SignFieldButton initialsFieldButton, dateFieldButton, signFieldButton3, dateButton, checkboxButton;
    /**
     * color is an index into both signer color arrays. It must be within the length of both, and
     * each entry must be a color string that Color.parseColor accepts. Otherwise building the
     * buttons throws.
     */
    private void setupSignFields(BinderSignee signee, int color) {
        if (dragInProgress) return;
        if (assignFieldsLayout != null) {
            // Old buttons are removed first, so repeated calls do not stack duplicate rows.
            assignFieldsLayout.removeAllViews();
        }
        // The color arrays are loaded once and kept for later calls.
        if (signerColors == null) {
            signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        }
        if (signerHandlerColors == null) {
            signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);
        }
        signee.getElements();
        // One params object is shared by all five buttons.
        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        childLayoutParams.leftMargin = ApplicationDelegate.getDimen(R.dimen.dimen_12);
        // This button is labelled Signature and drags the "signature" payload.
        initialsFieldButton = new SignFieldButton(ApplicationDelegate.getContext());
        initialsFieldButton.setLayoutParams(childLayoutParams);
        initialsFieldButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Signature), R.drawable.sign_signature,
                Color.parseColor(signerColors[color]),
                Color.parseColor(signerHandlerColors[color]),
                true);
        initialsFieldButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any element being edited on the page is finished before a new field is dragged
                // onto it.
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().doneSelectedElement();
                }
                // The payload string tells the drop target which field type to create. The button
                // itself is passed as the drag's local state.
                ClipData.Item item = new ClipData.Item("signature");
                ClipData data = new ClipData("value", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                initialsFieldButton.startDrag(data, shadow, initialsFieldButton, 0);
                // The drag flag is set and the button disabled, so it cannot be dragged twice.
                // This also stops setupSignFields from rebuilding the buttons mid-drag.
                dragInProgress = true;
                initialsFieldButton.setEnabled(false);
                return true;
            }
        });
        assignFieldsLayout.addView(initialsFieldButton);

        // This button is labelled Initials and drags the "ab" payload.
        dateFieldButton = new SignFieldButton(ApplicationDelegate.getContext());
        dateFieldButton.setLayoutParams(childLayoutParams);
        dateFieldButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Initials), R.drawable.sign_initials,
                Color.parseColor(signerColors[color]),
                Color.parseColor(signerHandlerColors[color]),
                true);
        dateFieldButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().doneSelectedElement();
                }
                ClipData.Item item = new ClipData.Item("ab");
                ClipData data = new ClipData("value", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                dateFieldButton.startDrag(data, shadow, dateFieldButton, 0);
                dragInProgress = true;
                dateFieldButton.setEnabled(false);
                return true;
            }
        });
        assignFieldsLayout.addView(dateFieldButton);

        // This button is labelled Date and drags the "date" payload.
        dateButton = new SignFieldButton(ApplicationDelegate.getContext());
        dateButton.setLayoutParams(childLayoutParams);
        dateButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Date), R.drawable.sign_start_date,
                Color.parseColor(signerColors[color]),
                Color.parseColor(signerHandlerColors[color]),
                true);
        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().doneSelectedElement();
                }
                ClipData.Item item = new ClipData.Item("date");
                ClipData data = new ClipData("value", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                dateButton.startDrag(data, shadow, dateButton, 0);
                dragInProgress = true;
                dateButton.setEnabled(false);
                return true;
            }
        });
        assignFieldsLayout.addView(dateButton);

        // This button is labelled Text and drags the "text" payload.
        signFieldButton3 = new SignFieldButton(ApplicationDelegate.getContext());
        signFieldButton3.setLayoutParams(childLayoutParams);
        signFieldButton3.setTitleAndIcon(ApplicationDelegate.getString(R.string.Text), R.drawable.sign_text,
                Color.parseColor(signerColors[color]),
                Color.parseColor(signerHandlerColors[color]),
                true);

        signFieldButton3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().doneSelectedElement();
                }
                ClipData.Item item = new ClipData.Item("text");
                ClipData data = new ClipData("value", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                signFieldButton3.startDrag(data, shadow, signFieldButton3, 0);
                dragInProgress = true;
                signFieldButton3.setEnabled(false);
                return true;
            }
        });
        assignFieldsLayout.addView(signFieldButton3);

        checkboxButton = new SignFieldButton(ApplicationDelegate.getContext());
        // This changes the shared params object, so the right margin applies to every button that
        // uses it.
        childLayoutParams.rightMargin = ApplicationDelegate.getDimen(R.dimen.dimen_12);
        checkboxButton.setLayoutParams(childLayoutParams);
        checkboxButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Checkbox), R.drawable.sign_checkbox,
                Color.parseColor(signerColors[color]),
                Color.parseColor(signerHandlerColors[color]),
                true);
        checkboxButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().doneSelectedElement();
                }
                ClipData.Item item = new ClipData.Item("checkbox");
                ClipData data = new ClipData("value", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                checkboxButton.startDrag(data, shadow, checkboxButton, 0);
                dragInProgress = true;
                checkboxButton.setEnabled(false);
                return true;
            }
        });
        assignFieldsLayout.addView(checkboxButton);
        assignFieldsLayout.setVisibility(View.VISIBLE);
        // The actor receives this signee's colors, initials and anonymous flag before becoming the
        // assignee. Fields dropped from here on use these values.
        UserObject actor = signee.getActor();
        actor.setSignFieldColor(Color.parseColor(signerColors[color]));
        actor.setSignFieldHandlerColor(Color.parseColor(signerHandlerColors[color]));
        actor.setInitials(UserNameUtil.getInitials(actor));
        actor.setAnonymousUser(signee.isAnonymousSignee());
        AnnotationDataMgr.getInstance().setAssignee(actor);
        AnnotationDataMgr.getInstance().setFieldColor(Color.parseColor(signerColors[color]));
    }

    /**
     * The layout must contain all five sign-bar ids. The next/finish button is clicked through
     * this fragment.
     */
    private void bindSignBarViews(View layout) {
        bottomLayout = layout.findViewById(R.id.sign_bar);
        itemsToFillText = layout.findViewById(R.id.sign_items_tips);
        pageSubtitleView = layout.findViewById(R.id.sign_progressbar_text);
        signProgressBar = layout.findViewById(R.id.sign_progressbar);
        brandingButton = layout.findViewById(R.id.sign_next_finish_button);
        brandingButton.setOnClickListener(this);
    }

    /**
     * c is scaled by 100 before use, so c = 3 animates the bar from its current value to 300 over
     * one second. Nothing runs when the bar is already at the target.
     */
    private void animateProgress(final ProgressBar progressBar, int c) {
        int oldProgress = progressBar.getProgress();
        int progress = c * 100;
        if (oldProgress != progress) {
            ValueAnimator mValueAnimator = ValueAnimator.ofInt(progressBar.getProgress(), progress)
                    .setDuration(1000);
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    progressBar.setProgress((int) animation.getAnimatedValue());
                }
            });
            mValueAnimator.start();
        }
    }

    @Override
    protected void onDataSetChanged() {
    }

    @Override
    public void onStrokeSizeWindowClosed() {
    }

    @Override
    public void showRecIndicator(boolean show) {

    }

    @Override
    public int getRecordingBarHeight() {
        return 0;
    }

    @Override
    public void onBinderTodoRequestFailed(int requestCode, String error) {
        // DO nothing
    }

    @Override
    public void onRequestDownloadUrlFailed(int requestCode, String error) {
        // do nothing
    }

    @Override
    public void onAnnotationToolsShow(boolean expand) {
    }

    @Override
    public void onPageAnnotationClick() {
    }

    @Override
    public void onPageSnapClick(View view) {
    }

    @Override
    public void onPageDeleteClick(View view) {
    }

    @Override
    public void onPageTodoClick(View view) {
    }

    @Override
    public void onPageSelectedColorClick(View view) {
    }

    @Override
    public void onPageSelectedToolClick(View view) {
    }

    @Override
    public void onPageDoneClick(View view) {
    }

    @Override
    public boolean canForwardPage() {
        return true;
    }
}
