package com.belrazo.binder.ui.pageview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;

import drawing.annotation.model.AnnotationElement;
import it.sephiroth.android.library.widget.a_2;

public class PagerFragmentImpl extends AbsPagerFragment
        implements OnActionPanelListener, ActionPanelCallback, a_2.d_2,
        PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener,
        BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {
    public static final int REQUEST_CODE_CHOOSE_WEB_NOTE = 102;
    public static final String TAG = "PageView";

    private EntityBase selectedEntity;
    private PageDetailActionPanel actionPanel;
    private View commentsView;
    private PagerPresenter presenter;
    private BelrazoClipClient clipClient;
    private RecordService recordService;
    private PopupWindow popupWindow;
    private String[] itemLabels;
    private String[] itemValues;
    private ConstraintLayout signLayout;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private BrandingButtonWithBorder actionButton;
    private boolean floatingServiceBound;
    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private String selectedValue;
    private int selectedPosition;
    private EmojiconAutoMentionedTextView positionCommentInput;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    private View positionCommentsLayout;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private AlertDialogFragment alertDialog;
    private LinearLayout signeeLayout;
    private RecyclerView signeeRecyclerView;
    private SigneeListAdapter signeeListAdapter;
    private LinearLayout signFieldsLayout;
    private SignFieldButton signatureFieldButton;
    private SignFieldButton initialsFieldButton;
    private SignFieldButton dateFieldButton;
    private SignFieldButton textFieldButton;
    private SignFieldButton checkboxFieldButton;

    /**
     * A no-argument Handler is tied to the looper of the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    private boolean recordServiceBound = false;
    private boolean recordPending = false;

    /**
     * Holds the record service only between onServiceConnected and onServiceDisconnected;
     * recordService is null at any other time, so callers must check it before use.
     */
    private ServiceConnection recordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            Log.i(TAG, "onServiceConnected");

            // If the fragment is already detached, the binder is dropped and recordService stays
            // null; the connection itself stays as it is.
            if (getActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }

            // The cast expects the bound service to hand back a RecordService.RecordBinder;
            // binding this connection to any other service throws ClassCastException here.
            RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) binder;
            recordService = recordBinder.getRecordService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "onServiceDisconnected");
            recordService = null;
        }
    };

    private CameraView cameraView = null;
    private int cameraState = 0;
    private boolean cameraOpened = false;

    private boolean canWrite() {
        if (presenter != null) {
            return presenter.canWrite();
        }
        return false;
    }

    /**
     * Needs write permission first; a BinderFile never rotates, and anything else is cast to
     * BinderPage, so another EntityBase subtype here would throw ClassCastException.
     */
    @Override
    public boolean canRotatePage() {

        if (!hasWritePermission()) {
            return false;
        }

        EntityBase tmpBinderPage = getCurrentPage();

        if (tmpBinderPage instanceof BinderFile) {
            return false;
        } else {

            return BinderPageUtil.canRotate((BinderPage) tmpBinderPage);
        }
    }

    @Override
    public boolean canDeletePage() {
        return hasWritePermission();
    }

    /**
     * Both write permission and the presenter's to-do support are required; with no presenter the
     * answer is false.
     */
    @Override
    public boolean canCreateToDo() {
        if (hasWritePermission()) {
            if (presenter != null && presenter.hasTodo()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean canAddPage() {
        if (hasWritePermission()) {
            if (presenter != null && presenter.hasAddFile()) {
                return true;
            }
        }

        return false;
    }

    public void initEmojiconAutoMentionedTextView() {

        positionCommentsLayout = mRootView.findViewById(R.id.layout_position_comments_layout);

        positionCommentInput = (EmojiconAutoMentionedTextView) mRootView.findViewById(R.id.et_input_position);
        positionCommentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        // Resize while typing keeps the input above the soft keyboard; pan is
                        // restored once focus leaves.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });

        positionCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action creates a comment. Returning false in every case leaves
                // the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (presenter == null) {
                        return false;
                    }

                    // The tag is the Bundle set by addPositionComment. If mBinder was null at that
                    // point, x and y were never stored, and getFloat returns 0, placing the
                    // comment at 0,0.
                    Bundle bundle = (Bundle) v.getTag();
                    BinderPage binderPage = new BinderPage();
                    binderPage.setObjectId(mBinder.getObjectId());
                    binderPage.setId(getCurrentPage().getId());
                    String positionComment = ((EditText) v).getText().toString();
                    // Empty text sends nothing, and the input stays open.
                    if (!TextUtils.isEmpty(positionComment)) {
                        // Coordinates are cut to int, not rounded: 12.7 becomes 12. Mentions are
                        // resolved against the adapter's original values, so names filtered out of
                        // the current dropdown still count.
                        presenter.createPositionComments(binderPage,
                                (int) bundle.getFloat("x"), (int) bundle.getFloat("y"),
                                positionComment, null, 0L, MentionedPeopleUtil.getMentionedUserIds(positionComment,
                                        mentionedPeopleAdapter.getOriginalValues()));
                        doneCreatePositionComments();
                    }
                }
                return false;
            }
        });
        // Mention suggestions are offered only outside public conversations. With no presenter,
        // the adapter is still attached.
        if (presenter == null || !presenter.isPublicConversation()) {
            positionCommentInput.setAdapter(mentionedPeopleAdapter);
        }
        positionCommentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence charSequence) {
                if (mentionedPeopleAdapter != null)
                    mentionedPeopleAdapter.setFilterString(charSequence.toString());
            }
        });
        positionCommentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                }
            }
        });
    }

    /**
     * For an anonymous binder, the decline-sign broadcast goes out before the page closes. It is
     * local, so only receivers in this app process get it.
     */
    @Override
    public void closeView() {
        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_DECLINE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        onPageCloseClick(null);
    }

    @Override
    public void addPositionComment(float x, float y) {
        // While the clip action panel is shown, a tap does not open the comment input; the
        // new-comment marker on an image page is removed instead.
        if (actionPanel != null && actionPanel.isClipActionPanelShown()) {
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).hiddenNewPositionCommets();
            }
            return;
        }

        // The bundle rides on the input view as its tag and carries the tap position to the send
        // handler.
        Bundle bundle = new Bundle();
        if (mBinder != null) {
            bundle.putString("binderId", mBinder.getObjectId());
            bundle.putString("pageId", getCurrentPage().getId());
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
        }
        if (positionCommentInput != null && positionCommentsLayout != null) {
            positionCommentsLayout.setVisibility(View.VISIBLE);
            positionCommentInput.requestFocus();
            positionCommentInput.setTag(bundle);
            UIDevice.showSoftKeyboard(getActivity(), positionCommentInput);
        }
    }

    @Override
    public void hideCommentsView() {
        actionPanel.toggleActionPanelState(true);
        if (commentsView != null) {
            commentsView.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getActivity(), commentsView);
        }
    }

    @Override
    public void doneCreatePositionComments() {
        // This runs only while the position-comment layout is visible, so a second call is a
        // no-op.
        if (positionCommentsLayout != null && positionCommentsLayout.getVisibility() == View.VISIBLE) {
            actionPanel.toggleActionPanelState(true);
            positionCommentInput.setText("");
            AndroidUtils.hideSoftKeyboard(getActivity(), positionCommentInput);
            positionCommentsLayout.setVisibility(View.GONE);
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).hiddenNewPositionCommets();
            }
        }
    }

    public boolean isCommentsViewShowing() {
        if (commentsView == null) {
            return false;
        } else {
            return commentsView.getVisibility() == View.VISIBLE;
        }
    }

    @Override
    public void hideActionPanel() {
        actionPanel.hideActionPanel();
    }

    /**
     * Builds dialog content by fragment tag. An unknown tag returns null.
     */
    @Override
    public View getView(AlertDialogFragment dialogFragment) {
        String tag = dialogFragment.getTag();

        if ("rename_dlg".equals(tag)) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            final EditText tb = (EditText) contentView.findViewById(R.id.editText);
            tb.setSingleLine();

            Bundle bundle = dialogFragment.getArguments();
            if (bundle != null) {
                String s = bundle.getString("defaultText", "");
                tb.setText(s);
            }

            return contentView;
        } else if ("add_to_do_dlg".equals(tag)) {

            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_auto_mention_edit, null);
            final AutoMentionedTextView tb = (AutoMentionedTextView) contentView.findViewById(R.id.editText);
            tb.setAdapter(mentionedPeopleAdapter);
            tb.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence charSequence) {
                    if (mentionedPeopleAdapter != null)
                        mentionedPeopleAdapter.setFilterString(charSequence.toString());
                }
            });
            Bundle bundle = dialogFragment.getArguments();
            if (bundle != null) {
                String defaultText = bundle.getString("defaultText", "");
                tb.setText(defaultText);
            }
            // This watcher is added after the default text is set, so the preset text leaves the
            // button state unchanged; only later edits update it.
            tb.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The positive button is enabled only when the trimmed text is not empty, so
                    // whitespace alone disables it.
                    if (s.toString().trim().length() > 0) {
                        dialogFragment.setPositiveEnable(true);
                    } else {
                        dialogFragment.setPositiveEnable(false);
                    }
                }
            });
            return contentView;
        } else if ("enter_password_dlg".equals(tag)) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_password, null);
            EditText tb = (EditText) contentView.findViewById(R.id.editText);
            tb.setHint(R.string.Hint_Enter_Password);
            return contentView;
        }
        return null;
    }

    @Override
    public boolean isFloatingCameraOpened() {
        return floatingWindowService != null && floatingWindowService.isCameraOpened();
    }

    @Override
    public int getFloatingCameraFacing() {
        if (floatingWindowService != null) {
            return floatingWindowService.getCameraFacing();
        }
        // -1 means no floating window service is bound.
        return -1;
    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        if (signeeListAdapter != null) {
            signeeListAdapter.checkSigneeHasElement();
        }
    }

    @Override
    public void getSelectElement(AnnotationElement element) {
        if (SignUtils.isSignElement(element.getElementType())) {
            if (signeeListAdapter != null) {
                signeeListAdapter.checkSelectSignee(element);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_page_view;
    }

    /**
     * Order matters here. A null page disables everything and returns. A sign file at stage 3
     * locks the panel and returns. Later steps can only turn the record and comments buttons off
     * again.
     */
    protected void checkButtons(EntityBase page) {

        if (actionPanel == null) {
            return;
        }

        BinderMemberPrivileges bmp = null;
        if (presenter != null) {
            bmp = presenter.getBinderMemberPrivileges();
        }

        if (page == null) {

            actionPanel.showPageAnnotationButtonEnabled(false, false);
            actionPanel.showPageCommentsButtonEnabled(false);
            actionPanel.showPageRecButtonEnabled(false);
            actionPanel.showBookmarkButton(false);

            return;
        }

        if (presenter != null) {
            presenter.checkBookmarkFlag(resolveSignTarget());
        }

        // Pages that are neither a SignatureFile nor opened under a current sign file take this
        // branch. Everything else goes to the sign-stage handling below.
        if (!(page instanceof SignatureFile) && presenter.getCurrentSignFile() == null) {

            // show bookmark button

            if (mBinder.isAnonymousBinder()) {
                actionPanel.showBookmarkButton(false);
            } else {
                actionPanel.showBookmarkButton(Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
            }

            // show sign button

            if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                // At stage 3 the sign button is left in whatever state it already had.
                actionPanel.showSignBtnEnabled(canSignCurrentPage());
            }
        } else {

            // show bookmark button

            if (mBinder.isAnonymousBinder()) {
                actionPanel.showBookmarkButton(false);
            } else {
                actionPanel.showBookmarkButton(Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
            }

            int signStage = AnnotationDataMgr.getInstance().getSignStage();
            // A sign file at stage 3 allows at most comments, depending on the flag, and skips
            // every check below.
            if (signStage == 3) {

                actionPanel.showPageAnnotationButtonEnabled(false, false);
                if (Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_sign_file)) {
                    actionPanel.showPageCommentsButtonEnabled(true);
                } else {
                    actionPanel.showPageCommentsButtonEnabled(false);
                }
                actionPanel.showPageRecButtonEnabled(false);
                actionPanel.showSignBtnEnabled(false);
                actionPanel.showCropButton(false);

                return;
            }
        }
        // if the selected page is binderFile and converting , disable some action
        if (page instanceof BinderFile && ((BinderFile) page).isResourceConverting()) {
            actionPanel.showPageCommentsButtonEnabled(false);
            actionPanel.showBookmarkButton(false);
        } else {
            actionPanel.showPageCommentsButtonEnabled(true);
        }

        // Annotation also needs member privileges; with no privileges object it stays off. Laser
        // and crop do not depend on privileges. Any page that is not a BinderPage gets all three
        // off.
        boolean isAnno = false, isLaser = false, isCrop = false;
        if (page instanceof BinderPage) {
            isAnno = bmp != null && BinderPageUtil.isAnnotationAvailable((BinderPage) page) && bmp.canAnnotate();
            isLaser = BinderPageUtil.isLaserAvailable((BinderPage) page);
            isCrop = BinderPageUtil.isCropAvailable((BinderPage) page);
        }

        actionPanel.showPageAnnotationButtonEnabled(isAnno, isLaser);
        actionPanel.showCropButton(isCrop);
        // The record button is not touched while recording runs or when the customizer hides
        // clips.
        if (!actionPanel.isRecStarted() && !MXUICustomizer.isClipForceInvisible()) {
            actionPanel.showPageRecButtonEnabled(hasWritePermission());
        }

        // 如果当前页面不支持 annotation, 并且处于标注模式, 就停止标注.

        if (page instanceof BinderPage) {
            if (!BinderPageUtil.isAnnotationAvailable((BinderPage) page)) {
                if (isEditingMode()) {
                    actionPanel.stopAnnotation();
                }
            }
        }

        if (page instanceof BinderPage) {
            if (!presenter.isClipSupported((BinderPage) page)) {
                actionPanel.showPageRecButtonEnabled(false);
            }
        } else if (page instanceof BinderFile) {
            // Clip support for a file is judged by its first page.
            if (!presenter.isClipSupported(((BinderFile) page).getFirstPage())) {
                actionPanel.showPageRecButtonEnabled(false);
            }
            // This flag can switch off comments for a BinderFile even after they were enabled
            // above.
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file)) {
                actionPanel.showPageCommentsButtonEnabled(false);
                Log.w(TAG, "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }
    }

    @Override
    public boolean isWebNote() {
        EntityBase currentPage = getCurrentPage();
        // Only a BinderPage of type 20 counts. A BinderFile or no page gives false.
        return (currentPage instanceof BinderPage && ((BinderPage) currentPage).getType() == 20);
    }

    @Override
    public boolean isUrlPage() {
        EntityBase currentPage = getCurrentPage();
        return (currentPage instanceof BinderPage && ((BinderPage) currentPage).getType() == 60);
    }

    @Override
    public boolean isPaginationEnabled() {
        EntityBase page = getCurrentPage();
        if (page instanceof BinderPage) {
            // Pagination is off for type 1 and for anything that is not a BinderPage.
            return ((BinderPage) page).getType() != 1;
        }
        return false;
    }

    @Override
    public void navigateToFlow(BinderFlow flow, Bundle args, boolean modal) {

        // Null args are replaced so the navigator always gets a Bundle.
        if (args == null) {
            args = new Bundle();
        }
        // Modal flows open as a half flow.
        if (modal) {
            Navigator.navigateToHalfFlow(getActivity(), flow, args);
        } else {
            Navigator.navigateToFlow(getActivity(), flow, args);
        }
    }

    @Override
    public void navigateToFileSelector(Bundle args) {

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), SelectFilesFragment.class.getName(), args, SelectFilesFragment.class.getSimpleName());

    }

    @Override
    public void jumpToPage(BinderPage page) {
        if (mPagerAdapter != null) {
            int position = mPagerAdapter.getPagePosition(page);
            // -1 means the adapter does not hold the page, so nothing moves.
            if (position != -1) {
                if (mPager != null) {
                    mPager.setCurrentItem(position);
                }
            }
        }
    }

    /**
     * The network is checked here and again in doneAssignFieldsConfirmed. With no network, both
     * return quietly.
     */
    public void confirmAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        doneAssignFieldsConfirmed();
    }

    @Override
    public void doneSign() {
        if (signFieldsLayout != null) {
            signFieldsLayout.setVisibility(View.GONE);
        }

        if (signLayout != null) {
            signLayout.setVisibility(View.GONE);
        }

        // The sign layouts are hidden before the primary fragment finishes signing, and edit mode
        // ends last.
        getPrimaryFragment().doneSign();
        onEditMode(false);
    }

    @Override
    public void doneAssignFieldsConfirmed() {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        // The primary fragment finishes field assignment before the presenter is told, and edit
        // mode ends after both.
        getPrimaryFragment().doneAssignFields();
        presenter.doneAssignField();
        onEditMode(false);
    }

    public String getBinderName() {
        return BinderUtil.getDisplayTitle(mBinder.getUserBinder());
    }

    @Override
    public boolean isAllElementSigned(String signerName) {
        return presenter.isAllElementSigned(signerName);
    }

    protected boolean isRecordingStarted() {
        return clipClient != null && clipClient.isRecordingStarted();
    }

    @Override
    public String getSignaturePath() {
        return presenter.getMySignature();
    }

    @Override
    public String getInitialsPath() {
        return presenter.getMyInitials();
    }

    @Override
    public int getBrandingColor() {
        return OrgBranding.getInstance().getBrandingColor();
    }
}
