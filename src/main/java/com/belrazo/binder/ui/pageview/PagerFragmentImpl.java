/*
 * Drives a pager of binder pages and files and everything layered over it: the action panel,
 * position comments, dialogs, screen-clip recording with an optional camera preview, and the
 * e-signature flow of assigning fields, signing and viewing a signed file. Most user actions
 * arrive as callbacks from the action panel, dialogs, popups or bound services. They are checked
 * against write permission, feature flags and the optional chat config, then handed to the
 * PagerPresenter, which answers through the PagerView methods implemented here. Sign-flow state
 * lives in the AnnotationDataMgr singleton: the sign stage (0 is what resetSignState restores;
 * stages 1 to 4 are tested here), the current signee, the assignee and temporary file paths. Much
 * UI work is posted to the handler so it runs after the pager has settled on its primary
 * PageFragment. The presenter exists from onCreate to onDestroy, which is why late callbacks test
 * it for null.
 */
package com.belrazo.binder.ui.pageview;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.actionsheet.widget.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PdfViewFragment;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip.BelrazoClipClientImplForL;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.clip2.VideoClipClientImpl;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.FileInfoFragment;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.pageview.preview.SaveClipFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SelectSignersFragment;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.pageview.sign.SignSendFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageResizer;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.google.android.cameraview.CameraView;

import drawing.annotation.model.AnnotationElement;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;
import net.londatiga.android.ActionItem;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.parceler.Parcels;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager screen for binder pages and files. It routes action-panel, sign-field, dialog,
 * clip-recording and floating-camera callbacks to the primary page fragment and to the presenter.
 * Page pager screen. It routes action panel and sign status actions to dialogs, sharing and
 * downloads, drives the signing flow, and runs the camera either in the action panel (full screen)
 * or in a floating window service.
 * Pager screen that shows file pages, handles delete, copy and password dialogs, screen recording
 * of the pager, and the signing flow with its draggable sign-field buttons.
 */
public class PagerFragmentImpl extends AbsPagerFragment implements
        OnActionPanelListener, ActionPanelCallback, AdapterView.OnItemClickListener,
        PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener,
        OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    /**
     * Has the value 102, the same as REQUEST_CODE_UPDATE_WEB_EDITOR, so a result for either code
     * takes the same branch of onActivityResult.
     */
    public static final int REQUEST_CODE_CHOOSE_WEB_NOTE = 102;
    /**
     * Log tag for this class; several private methods pass the same text "PageView" as a literal
     * instead.
     */
    public static final String TAG = "PageView";

    private EntityBase selectedEntity;
    /**
     * Inflated from a ViewStub in onViewCreated and set to null in onDestroy. Many callbacks use
     * it without a null check, so they must only run while the view exists.
     */
    private PageDetailActionPanel actionPanel;
    /**
     * The comments panel. onSingleTapConfirmed reads its visibility with no null check, so
     * onViewCreated must have found it before any tap arrives.
     */
    private View commentsView;
    /**
     * Created and given mBinder in onCreate, handed this view in onViewCreated, then cleaned up
     * and set to null in onDestroy. Callbacks that can arrive late therefore test it for null
     * first.
     */
    private PagerPresenter presenter;
    /**
     * Set inside doRecord's permission callback. It becomes either a fullscreen
     * VideoClipClientImpl or a BelrazoClipClientImplForL, depending on a flag. Its record
     * callbacks come back to this fragment, and onDestroy detaches the listener.
     */
    private BelrazoClipClient clipClient;
    /**
     * Set when recordServiceConnection connects and cleared on disconnect. The fullscreen clip
     * path gives it the screen-capture result, and a VideoClipClientImpl receives it in doRecord.
     */
    private RecordService recordService;
    private PopupWindow popupWindow;
    private String[] itemLabels;
    private String[] itemValues;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private BrandingButtonWithBorder actionButton;
    private boolean floatingServiceBound;
    /**
     * Non-null only while the floating camera service is connected. isFloatingCameraOpened and
     * getFloatingCameraFacing read from it and fall back to false and -1 when it is absent.
     */
    private FloatingWindowService floatingWindowService;
    /**
     * Built lazily by startFloatingCamera. stopFloatingCamera unbinds it and sets it back to null,
     * so the next start builds a fresh connection.
     */
    private ServiceConnection floatingServiceConnection;
    private String selectedValue;
    private int selectedPosition;
    /**
     * Text box for a new position comment. Its tag holds a Bundle with the binder id, page id and
     * the x and y of the tapped point; addPositionComment sets the tag and onDragChanged updates
     * it.
     */
    private EmojiconAutoMentionedTextView positionCommentInput;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    /**
     * Layout around positionCommentInput. Its visibility tells doneCreatePositionComments whether
     * a comment is being written.
     */
    private View positionCommentsLayout;
    /**
     * Looked up by binder id from ActionListenerManager in onCreate. When it is null, chatConfig
     * stays null too.
     */
    private ChatControllerImpl chatController;
    /**
     * Per-chat feature switches. Each check that reads it (sign, share, download, position
     * comments, expiry) skips that condition when it is null.
     */
    private ChatConfig chatConfig;
    /**
     * Keeps showFileDeleteDialog from stacking a second deleted-file alert. onDismiss clears it
     * when that alert closes.
     */
    private AlertDialogFragment alertDialog;
    private LinearLayout signeeLayout;
    /**
     * Horizontal list of signees shown while fields are assigned. updateSigneeList hides it when
     * called with isInit true.
     */
    private RecyclerView signeeRecyclerView;
    /**
     * Clicks on a signee come back to onItemClick(BinderSignee, int, boolean), which rebuilds the
     * draggable field buttons in that signee's color.
     */
    private SigneeListAdapter signeeListAdapter;
    private SignFieldButton signatureFieldButton;
    /**
     * Rebuilt by setupSignFields for each chosen signee and disabled while dragged.
     * notifyFieldStateChange turns it back on when its drag ends.
     */
    private SignFieldButton initialsFieldButton;
    /**
     * Rebuilt by setupSignFields. notifyFieldStateChange re-enables it for state 70 and for state
     * 0.
     */
    private SignFieldButton dateFieldButton;
    private SignFieldButton textFieldButton;
    private SignFieldButton checkboxFieldButton;

    /**
     * A no-argument Handler is tied to the looper of the thread that constructs the fragment.
     * Bound to the looper of the thread that constructs the fragment, so posted work runs on that
     * thread.
     * Created when the fragment is constructed, so it posts to that thread's looper.
     * Used to defer UI work to a later turn of this fragment's message queue.
     * Bound to the looper of the thread that creates the fragment. selectSignatureElement uses it
     * to run work after a page jump has been handled.
     * Created without a looper argument, so delayed runnables run on the thread that constructed
     * the fragment.
     */
    private final Handler handler = new Handler();
    private boolean recordServiceBound = false;
    private boolean recordPending = false;

    /**
     * Bound by onPageRecordClick when clip is enabled. onDestroy unbinds it and sets it to null,
     * but only if recordService is non-null at that point.
     */
    private ServiceConnection recordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            Log.i(TAG, "onServiceConnected");

            // The service can connect after the activity is gone. Returning here leaves
            // recordService null, so onActivityResult falls back to unlocking rotation.
            if (getActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }

            // The cast throws ClassCastException unless the bound service returns a
            // RecordService.RecordBinder.
            RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) binder;
            recordService = recordBinder.getRecordService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "onServiceDisconnected");
            // With the reference dropped, a later screen-capture result finds no service and
            // unlocks rotation instead of recording.
            recordService = null;
        }
    };

    /**
     * Last camera preview passed to bindCameraView. It comes either from the action panel (full
     * screen) or from the floating window service. doRecord hands it to each new clip client, and
     * bindCameraView forwards later changes to the client as well.
     */
    private CameraView cameraView = null;
    private int cameraState = 0;
    private boolean cameraOpened = false;

    /**
     * Delegates to the presenter. Before onCreate or after onDestroy there is no presenter, and
     * the answer is false.
     */
    private boolean canWrite() {
        if (presenter != null) {
            return presenter.canWrite();
        }
        return false;
    }

    /**
     * Requires write permission and refuses whole files. Any other current entity, null included,
     * is cast to BinderPage and BinderPageUtil.canRotate decides.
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

    /**
     * Depends only on write permission; page type and sign state are not considered.
     */
    @Override
    public boolean canDeletePage() {
        return hasWritePermission();
    }

    /**
     * True only when both write permission holds and the presenter reports that to-dos are
     * available.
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

    /**
     * True only when both write permission holds and the presenter allows adding files.
     */
    @Override
    public boolean canAddPage() {
        if (hasWritePermission()) {
            if (presenter != null && presenter.hasAddFile()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called from onViewCreated, after mRootView exists. Wires the position-comment box: focus
     * changes switch keyboard mode, IME Send posts the comment, and typing filters mention
     * suggestions.
     */
    public void initEmojiconAutoMentionedTextView() {

        positionCommentsLayout = mRootView.findViewById(R.id.layout_position_comments_layout);

        positionCommentInput = (EmojiconAutoMentionedTextView) mRootView.findViewById(R.id.et_input_position);
        positionCommentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the box has focus the window is set to resize with the keyboard; when
                // focus leaves it goes back to pan mode. The activity check skips both once the
                // fragment is detached.
                if (getActivity() != null) {
                    if (hasFocus) {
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
                // Only the Send action creates a comment. Returning false in every case reports
                // the action as not consumed.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (presenter == null) {
                        return false;
                    }

                    // The Bundle was set as the tag by addPositionComment or moved by
                    // onDragChanged. Only x and y are read from it, and they are truncated to int,
                    // so 120.7 becomes 120. The page is rebuilt from mBinder and the current page
                    // id.
                    Bundle bundle = (Bundle) v.getTag();
                    BinderPage binderPage = new BinderPage();
                    binderPage.setObjectId(mBinder.getObjectId());
                    binderPage.setId(getCurrentPage().getId());
                    String positionComment = ((EditText) v).getText().toString();
                    // An empty box leaves the layout open and sends nothing. Non-empty text is
                    // sent with the user ids of its mentions, then doneCreatePositionComments
                    // clears and hides the input.
                    if (!TextUtils.isEmpty(positionComment)) {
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
        // Suggestions are attached unless the presenter reports a public conversation. With no
        // presenter they are attached.
        if (presenter == null || !presenter.isPublicConversation()) {
            positionCommentInput.setAdapter(mentionedPeopleAdapter);
        }
        // Each filter pass passes the typed fragment to the adapter, which narrows its
        // suggestions.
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
     * For an anonymous binder, SdkIntent.ACTION_DECLINE_SIGN is broadcast locally before closing.
     * Then onPageCloseClick resets the sign state and finishes the activity.
     */
    @Override
    public void closeView() {
        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_DECLINE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        onPageCloseClick(null);
    }

    /**
     * While the clip action panel is shown, taps do not start comments; an image container only
     * hides its pending marker. Otherwise the point is stored in the input's tag and the keyboard
     * opens. The comment is created only later, on IME Send.
     */
    @Override
    public void addPositionComment(float x, float y) {
        if (actionPanel != null && actionPanel.isClipActionPanelShown()) {
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).hiddenNewPositionCommets();
            }
            return;
        }

        Bundle bundle = new Bundle();
        // With no binder the Bundle stays empty. A later Send then reads x and y as Bundle's
        // default 0.0f.
        if (mBinder != null) {
            bundle.putString("binderId", mBinder.getObjectId());
            bundle.putString("pageId", getCurrentPage().getId());
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
        }
        // Both views exist only after initEmojiconAutoMentionedTextView has run.
        if (positionCommentInput != null && positionCommentsLayout != null) {
            positionCommentsLayout.setVisibility(View.VISIBLE);
            positionCommentInput.requestFocus();
            positionCommentInput.setTag(bundle);
            UIDevice.showSoftKeyboard(getActivity(), positionCommentInput);
        }
    }

    /**
     * The action panel is restored before the comments view is hidden. actionPanel must already
     * exist, because it is not null-checked here.
     */
    @Override
    public void hideCommentsView() {
        actionPanel.toggleActionPanelState(true);
        if (commentsView != null) {
            commentsView.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getActivity(), commentsView);
        }
    }

    /**
     * Does nothing unless the comment layout is visible, so callers such as onPageSelected and
     * onSingleTapConfirmed can call it at any time. The text is cleared before hiding, so the next
     * comment starts empty.
     */
    @Override
    public void doneCreatePositionComments() {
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

    /**
     * A panel that has not been found counts as not showing.
     */
    public boolean isCommentsViewShowing() {
        if (commentsView == null) {
            return false;
        } else {
            return commentsView.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Delegates to the panel with no null check, so it must not be called after onDestroy.
     */
    @Override
    public void hideActionPanel() {
        actionPanel.hideActionPanel();
    }

    /**
     * Supplies custom dialog content, keyed by the dialog's tag, for builders that called
     * setView(this). An unknown tag returns null, and the dialog then keeps its default content.
     */
    @Override
    public View getView(AlertDialogFragment dialogFragment) {
        String tag = dialogFragment.getTag();

        // Rename dialog: a single-line edit box prefilled with the "defaultText" argument.
        // showRenameDialog sets that to the name without its extension, or to "Page N".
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
            tb.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    /**
     * False whenever the floating service is not connected.
     */
    @Override
    public boolean isFloatingCameraOpened() {
        return floatingWindowService != null && floatingWindowService.isCameraOpened();
    }

    /**
     * -1 means no floating service is connected.
     */
    @Override
    public int getFloatingCameraFacing() {
        if (floatingWindowService != null) {
            return floatingWindowService.getCameraFacing();
        }
        return -1;
    }

    /**
     * The element argument is not read; the adapter rechecks all of its signees.
     */
    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        if (signeeListAdapter != null) {
            signeeListAdapter.checkSigneeHasElement();
        }
    }

    /**
     * Only sign-type elements move the signee selection; ordinary annotations leave it unchanged.
     */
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
     * Sets the action-panel buttons for an entity from member privileges, feature flags, the sign
     * stage and the entity's type. Order matters: the later steps can only turn the record,
     * comments and annotation buttons back off. For example, the record button is first enabled
     * from write permission, then disabled if the page cannot be clipped.
     */
    protected void checkButtons(EntityBase page) {

        if (actionPanel == null) {
            return;
        }

        // With no presenter, bmp stays null and annotation stays off below.
        BinderMemberPrivileges bmp = null;
        if (presenter != null) {
            bmp = presenter.getBinderMemberPrivileges();
        }

        // With no entity, annotation, comments, record and bookmark are all hidden and nothing
        // else is evaluated.
        if (page == null) {

            actionPanel.showPageAnnotationButtonEnabled(false, false);
            actionPanel.showPageCommentsButtonEnabled(false);
            actionPanel.showPageRecButtonEnabled(false);
            actionPanel.showBookmarkButton(false);

            return;
        }

        // resolveSignTarget returns the sign file in stage 3 and the current page otherwise, so
        // the bookmark state matches what onBookmark would change.
        if (presenter != null) {
            presenter.checkBookmarkFlag(resolveSignTarget());
        }

        // Entities that are not sign files, viewed while the presenter has no sign file, get the
        // sign button. It is left as it is in stage 3.
        if (!(page instanceof SignatureFile) && presenter.getCurrentSignFile() == null) {

            // show bookmark button

            if (mBinder.isAnonymousBinder()) {
                actionPanel.showBookmarkButton(false);
            } else {
                actionPanel.showBookmarkButton(Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
            }

            // show sign button

            if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                actionPanel.showSignBtnEnabled(canSignCurrentPage());
            }
        } else {

            // show bookmark button

            if (mBinder.isAnonymousBinder()) {
                actionPanel.showBookmarkButton(false);
            } else {
                actionPanel.showBookmarkButton(Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
            }

            // Inside a sign file, only stage 3 locks the panel and returns early. Other stages
            // fall through to the checks below.
            int signStage = AnnotationDataMgr.getInstance().getSignStage();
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

        // Each flag stays false for anything that is not a BinderPage, so files never offer
        // annotation, laser or crop.
        boolean isAnno = false, isLaser = false, isCrop = false;
        if (page instanceof BinderPage) {
            // Annotation needs known privileges, a page type that allows it, and the member's
            // annotate right.
            isAnno = bmp != null && BinderPageUtil.isAnnotationAvailable((BinderPage) page) && bmp.canAnnotate();
            isLaser = BinderPageUtil.isLaserAvailable((BinderPage) page);
            isCrop = BinderPageUtil.isCropAvailable((BinderPage) page);
        }

        actionPanel.showPageAnnotationButtonEnabled(isAnno, isLaser);
        actionPanel.showCropButton(isCrop);
        // The record button is left alone while recording, and when clips are forced invisible, so
        // a running recording keeps its controls.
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

        // Clip support for a whole file is judged by its first page.
        if (page instanceof BinderPage) {
            if (!presenter.isClipSupported((BinderPage) page)) {
                actionPanel.showPageRecButtonEnabled(false);
            }
        } else if (page instanceof BinderFile) {
            if (!presenter.isClipSupported(((BinderFile) page).getFirstPage())) {
                actionPanel.showPageRecButtonEnabled(false);
            }
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file)) {
                actionPanel.showPageCommentsButtonEnabled(false);
                Log.w(TAG, "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }
    }

    /**
     * A page of type 20 counts as a web note; files and other types do not.
     */
    @Override
    public boolean isWebNote() {
        EntityBase currentPage = getCurrentPage();
        return (currentPage instanceof BinderPage && ((BinderPage) currentPage).getType() == 20);
    }

    /**
     * A page of type 60 counts as a URL page.
     */
    @Override
    public boolean isUrlPage() {
        EntityBase currentPage = getCurrentPage();
        return (currentPage instanceof BinderPage && ((BinderPage) currentPage).getType() == 60);
    }

    /**
     * Pages of type 1, files and null are not paginated; every other page type is.
     */
    @Override
    public boolean isPaginationEnabled() {
        EntityBase page = getCurrentPage();
        if (page instanceof BinderPage) {
            return ((BinderPage) page).getType() != 1;
        }
        return false;
    }

    /**
     * A null args is replaced with an empty Bundle so the navigator always receives one. modal
     * picks the half-screen flow.
     */
    @Override
    public void navigateToFlow(BinderFlow flow, Bundle args, boolean modal) {

        if (args == null) {
            args = new Bundle();
        }
        if (modal) {
            Navigator.navigateToHalfFlow(getActivity(), flow, args);
        } else {
            Navigator.navigateToFlow(getActivity(), flow, args);
        }
    }

    /**
     * Opens SelectFilesFragment in the adaptive container given by Navigator.getActivity(8),
     * tagged with its simple class name.
     */
    @Override
    public void navigateToFileSelector(Bundle args) {

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), SelectFilesFragment.class.getName(), args, SelectFilesFragment.class.getSimpleName());

    }

    /**
     * Does nothing when the page is not in the adapter (position -1) or the pager is missing.
     */
    @Override
    public void jumpToPage(BinderPage page) {
        if (mPagerAdapter != null) {
            int position = mPagerAdapter.getPagePosition(page);
            if (position != -1) {
                if (mPager != null) {
                    mPager.setCurrentItem(position);
                }
            }
        }
    }

    /**
     * Returns quietly when checkNetwork fails; doneAssignFieldsConfirmed checks the network again.
     */
    public void confirmAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        doneAssignFieldsConfirmed();
    }

    /**
     * Hides the assign-fields and sign bars, lets the page fragment finish signing, then leaves
     * edit mode.
     */
    @Override
    public void doneSign() {
        if (assignFieldLayout != null) {
            assignFieldLayout.setVisibility(View.GONE);
        }

        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }

        getPrimaryFragment().doneSign();
        onEditMode(false);
    }

    /**
     * The page fragment commits its field edits before the presenter finishes assigning, so the
     * presenter sees the final fields.
     */
    @Override
    public void doneAssignFieldsConfirmed() {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        getPrimaryFragment().doneAssignFields();
        presenter.doneAssignField();
        onEditMode(false);
    }

    /**
     * Title shown in the missing-privileges toast of onPageRecordClick.
     */
    public String getBinderName() {
        return BinderUtil.getDisplayTitle(mBinder.getUserBinder());
    }

    @Override
    public boolean isAllElementSigned(String signerName) {
        return presenter.isAllElementSigned(signerName);
    }

    /**
     * False before the first recording has created a clip client.
     */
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

    /**
     * Request code for DeclineSignReasonFragment, opened from onClick. The result carries the
     * reason under "KEY_DECLINE_REASON".
     */
    private static final int REQUEST_CODE_DECLINE_REASON = 125;
    /**
     * startClipCapture passes the literal 129, which equals this, for the screen-capture consent
     * screen.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
    /**
     * onLockWebEditorSuccess passes the literal 102, so the editor's result lands in the web-note
     * branch, which unlocks the note and saves it on success.
     */
    private static final int REQUEST_CODE_UPDATE_WEB_EDITOR = 102;
    /**
     * toChooseSignee passes the literal 138, which equals this, when opening
     * SelectSignersFragment.
     */
    private static final int REQUEST_CODE_ASSIGN_FIELDS = 138;
    /**
     * Same value as REQ_CODE_SYSTEM_WINDOW_PERMISSION, which startFloatingCamera uses, so the
     * overlay-permission result is handled under this name.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;

    /**
     * Dialog tags: getView and onClickPositive compare against these same strings to choose
     * content and action.
     */
    private static final String DELETE_FILE_DLG = "delete_file_dlg";
    private static final String RENAME_DLG = "rename_dlg";
    private static final String ADD_TO_DO_DLG = "add_to_do_dlg";
    private static final String ENTER_PASSWORD_DLG = "enter_password_dlg";
    private static final String ROTATE_PAGE_DLG = "rotate_page_dlg";
    /**
     * Full name of the sign file's creator, set by reloadSignFile, showSign and the decline click.
     * showFileWasDeletedError uses the named message only when this is set.
     */
    private String currentSignerName;
    /**
     * Value of the last camera source asked for. onActivityResult reuses it to start the floating
     * camera once overlay permission is granted.
     */
    private int cameraId;

    /**
     * True on API 21 and above, set in onCreate. doRecord returns at once when it is false.
     */
    private boolean clipEnabled = false;

    /**
     * Row found as R.id.assign_fields_layout. updateSigneeList shows it, and doneSign and
     * navigateToViewSignFileAfterAssignField hide it. It is a different view from
     * assignFieldsLayout, which holds the draggable buttons.
     */
    private LinearLayout assignFieldLayout;
    /**
     * Text field button built by setupSignFields; states 90 and 0 re-enable it.
     */
    private SignFieldButton signFieldButton3;
    /**
     * Date field button built by setupSignFields; states 80 and 0 re-enable it.
     */
    private SignFieldButton dateButton;
    /**
     * Checkbox field button built by setupSignFields; states 100 and 0 re-enable it.
     */
    private SignFieldButton checkboxButton;
    /**
     * True from a field button's long-press drag start until notifyFieldStateChange. While it is
     * set, setupSignFields returns at once, so the buttons are not rebuilt in the middle of a
     * drag.
     */
    private boolean dragInProgress;

    /*
     * notify when delete file has been clicked
     */
    private boolean deletingFile = false;

    /**
     * Popup with sign-later, decline and cancel buttons shown to anonymous signers. onClick
     * dismisses it, and so does onDestroyView if it is still showing.
     */
    private PopupWindow anonymousSignCancelPopup;

    /**
     * After fields are assigned: an anonymous binder broadcasts completion and closes. Otherwise
     * the view-sign screen opens, and the pager adapter is set again on a later turn of the
     * handler. showFragment additionally opens SignSendFragment.
     */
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
        if (mBinder.isAnonymousBinder()) {
            Intent intent = new Intent(SdkIntent.ACTION_COMPLETE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            onPageCloseClick(null);
        } else {
            Navigator.navigateToViewSignAtFile(getContext(), mBinder, signatureFile, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setAdapter(mPagerAdapter);
                }
            });
        }
        if (showFragment) {
            UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(8),
                    SignSendFragment.class, null);
        }
    }

    /**
     * Called when a field drag ends. The state picks which field button to re-enable, and 0
     * re-enables all five. For example, state 90 re-enables signFieldButton3, the Text button;
     * unknown states change no button.
     */
    @Override
    public void notifyFieldStateChange(int state) {
        super.notifyFieldStateChange(state);
        // Clearing the flag lets setupSignFields rebuild the buttons again.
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

    /**
     * The page fragment redraws the updated file first, then the presenter rechecks whether the
     * file is locked.
     */
    @Override
    public void notifyFileUpdated(BinderFile binderFile) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            pageFragment.notifyFileUpdated(binderFile);
        }
        if (presenter != null) {
            presenter.checkLockedFile(binderFile);
        }
    }

    /**
     * With no entity left in the pager, the screen closes and the sign state is reset.
     */
    @Override
    public void notifyPagerEmpty() {
        onPageCloseClick(null);
    }

    /**
     * A fragment opened for a clip binder shows the clip panel straight away, but only on API 21
     * and above.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (clipEnabled && isClipBinder()) {
            actionPanel.showClipActionPanel(true);
        }
    }

    /**
     * Dispatches results by request code. Web-note, decline, screen-capture, overlay-permission,
     * assign-fields and sign-now (139) results each take their own branch; other codes are
     * ignored.
     */
    @TargetApi(21)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The editor is unlocked for any result code. When data is missing or is not a page
            // VO, lockWebEditor receives a null page. Only RESULT_OK with the UPDATE_WEB_NOTE
            // action uploads the note.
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
                    presenter.lockWebEditor(binderPage, "", false);
                    if (resultCode == Activity.RESULT_OK) {
                        if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                // FileUriParser turns the returned URI into a cache file path
                                // before the presenter updates the note from it.
                                String filepath = FileUriParser.uriToCacheFilepath(getActivity(), uri);
                                presenter.updateWebNote(binderPage, filepath);
                            }
                        }
                    }
                }
                break;
            }
            // The reason typed in DeclineSignReasonFragment is sent with the presenter's current
            // sign file.
            case REQUEST_CODE_DECLINE_REASON: {
                if (resultCode == Activity.RESULT_OK) {
                    String extraInfo = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.declineSign(presenter.getCurrentSignFile(), extraInfo);
                    }
                }
                break;
            }
            // On approval the MediaProjection result goes to the bound RecordService and recording
            // starts. If the service has not connected yet, or the request was refused, the
            // rotation lock set by onPageRecordClick is released.
            case REQUEST_CODE_SCREEN_CAPTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    if (recordService != null) {
                        final Context context = getContext();
                        recordService.setMediaProject(context, resultCode, data);
                        doRecord(true);
                    } else {
                        AndroidUtils.lockScreenRotation(false, getActivity());
                    }
                } else {
                    Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                    AndroidUtils.lockScreenRotation(false, getActivity());
                }
                break;
            }
            // Settings.canDrawOverlays exists from API 23, so below that this result does nothing.
            // A grant starts the floating camera with the saved cameraId.
            case REQUEST_CODE_OVERLAY_PERMISSION: {
                if (AndroidUtils.isAndroidM()) {
                    boolean hasPermission = Settings.canDrawOverlays(getContext());
                    if (hasPermission) {
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                        actionPanel.setFloatingCameraEnabled(true);
                        startFloatingCamera(cameraId);
                    } else {
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                        actionPanel.setFloatingCameraEnabled(false);
                    }
                }
                break;
            }
            // After signers are chosen: if the only signee is me, signing starts at once;
            // otherwise the field-assignment mode opens.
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
            // 139 is the code startSignNow uses for SignatureInitialsFragment. Success starts
            // signing in place through startSignNow2.
            case 139: {
                if (resultCode == Activity.RESULT_OK) {
                    startSignNow2();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The panel's button id is mapped to a drawing style through
     * actionPanel.mAnnotationBtnIdShapeDrawStyleMap. The page fragment enters edit mode before its
     * tool is set.
     */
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

    /**
     * Passing true to doneEdit ends the page fragment's editing session.
     */
    @Override
    public void onAnnotationStopped() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().doneEdit(true);
        }
    }

    /**
     * Changes the tool only; it does not start edit mode.
     */
    @Override
    public void onAnnotationToolSelected(int tool) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().setAnnotationTool(actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(tool));
        }

    }

    /**
     * Confirming deletes the sign file being prepared, closes the screen and leaves edit mode.
     * Cancelling keeps the assignment open.
     */
    @Override
    public void onAssignFieldCancel() {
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

    /**
     * With a field still selected, it is committed first and the progress indicator is shown
     * meanwhile. Completion continues to handleDoneAssignFields, and an error shows the generic
     * error toast.
     */
    @Override
    public void onAssignFieldDone() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        PageFragment pageFragment = getPrimaryFragment();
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

    /**
     * An anonymous signer whose turn it is gets the bottom popup instead of leaving; its buttons
     * are handled in onClick. Everyone else leaves: the screen closes, the page fragment leaves
     * pre-sign preview, and edit mode ends.
     */
    @Override
    public void onBeforeSignClose() {
        if (mBinder.isAnonymousBinder() && isMyTurnToSign()) {

            anonymousSignCancelPopup = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);

            if (anonymousSignCancelPopup != null) {
                anonymousSignCancelPopup.showAtLocation((View) mRootView.findViewById(R.id.fl_page_background),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }

        } else {
            onPageCloseClick(null);

            PageFragment pageFragment = getPrimaryFragment();
            // 退出签名预览模式
            if (pageFragment != null) {
                pageFragment.donePreviewBeforeSign();
            }

            onEditMode(false);
        }
    }

    /**
     * Passes the binder and the current sign file, as VOs, to SignatureInitialsFragment in
     * MXSignActivity, along with whether the binder is anonymous. Nothing happens without network.
     */
    @Override
    public void onBeforeSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }

        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(mBinder);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(presenter.getCurrentSignFile().getObjectId());
        binderFileVO.setItemId(presenter.getCurrentSignFile().getId());
        Bundle extras = new Bundle();
        extras.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        extras.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        extras.putBoolean("key_anonymous_sign", mBinder.isAnonymousBinder());
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), extras);

        // 进入签名页面后需要销毁文件详情页面
        getActivity().finish();
    }

    /**
     * Failure only shows a toast; the error code and message are not shown.
     */
    @Override
    public void onBinderFileCopyRequestFailed(int errorCode,
                                              String errorMessage) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * The chat controller's copy listener is told first, through fireCopyFileEvent, then the
     * success toast appears.
     */
    @Override
    public void onBinderFileCopyRequestSuccess(UserBinder userBinder) {
        fireCopyFileEvent(userBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderPageCopyRequestFailed(int errorCode,
                                              String errorMessage) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Same as a file copy: the copy event is fired, then the success toast appears.
     */
    @Override
    public void onBinderPageCopyRequestSuccess(UserBinder userBinder) {
        fireCopyFileEvent(userBinder, true);
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void onBinderTodoRequestSuccess() {
        UIDevice.showLongToast(getActivity(), R.string.New_To_Do_added);

    }

    /**
     * Through resolveSignTarget, stage 3 bookmarks the sign file rather than the page shown.
     */
    @Override
    public void onBookmark(boolean bookmark) {
        if (presenter != null) {
            presenter.setBookmark(resolveSignTarget(), bookmark);
        }
    }

    /**
     * true tells the action panel's stopCamera to record to mxcore; the floating camera then
     * resumes with the same facing.
     */
    @Override
    public void onCameraMinimized(View v, int facing) {
        Log.i(TAG, "onCameraMinimized: facing={}", facing);
        stopFullScreenCamera(true);
        startFloatingCamera(facing);
    }

    /**
     * Handles the anonymous-sign popup buttons and the sign bar's Next/Submit button, after the
     * base class has seen the click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_close_and_sign_later) {
            onPageCloseClick(null);
            onEditMode(false);
        } else if (v.getId() == R.id.btn_close_and_decline_to_sign) {
            // Declining records the creator's name and opens DeclineSignReasonFragment with a copy
            // of this fragment's arguments, the sign file and the binder. The result arrives under
            // REQUEST_CODE_DECLINE_REASON.
            SignatureFile signatureFile = presenter.getCurrentSignFile();
            currentSignerName = UserNameUtil.getActorFullName(signatureFile.getCreator());

            Bundle extra = new Bundle(getArguments());
            extra.putParcelable("KEY_SIGN_FILE", signatureFile);
            // 添加 BinderObject 到 extra 中
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(mBinder);
            extra.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            UIDevice.showAdaptiveUIForResult(getActivity(), this, REQUEST_CODE_DECLINE_REASON, Navigator.getActivity(8),
                    DeclineSignReasonFragment.class.getName(), extra);

            if (anonymousSignCancelPopup != null && anonymousSignCancelPopup.isShowing()) {
                anonymousSignCancelPopup.dismiss();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (anonymousSignCancelPopup != null && anonymousSignCancelPopup.isShowing()) {
                anonymousSignCancelPopup.dismiss();
            }
        } else if (v.getId() == R.id.sign_next_finish_button) {
            updateSigneeProgress();
            onNextSign();
        }
    }

    /**
     * Each branch rebuilds a minimal entity holding only the id and object id from the VO stored
     * in the dialog's "entity" extra, then calls the presenter.
     */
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

            if (!TextUtils.isEmpty(password)) {
                if (presenter != null) {
                    presenter.validatePassword(binderFile, password);
                }
            } else {
                onEnterPassword(binderFile);
            }
        }
    }

    /**
     * Refused while a meeting is using audio. After the permission group 20190 is granted (the
     * same one doRecord asks for), the clip panel opens without starting a recording.
     */
    @Override
    public void onClipClick() {
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(
                    ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Concurrent_Audio_Device),
                    null);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                Log.d(TAG, "onClipClick, all permissions already granted, prepare clip...");
                actionPanel.showClipActionPanel(false);
            }
        });
    }

    /**
     * Lets the presenter pick the file to play in clip mode.
     */
    @Override
    public void onClipFileSelectorClick() {
        presenter.selectClipFile();
    }

    /**
     * Calls the primary fragment with no null check.
     */
    @Override
    public void onColorPicked(int color) {
        getPrimaryFragment().setColor(color);
    }

    /**
     * Bundle key under which ToolsFragment receives the chat's annotation tool config.
     */
    private static final String KEY_EXTRA_ANNOTATION_CONFIG = "extra_annotation_config";

    /**
     * Color strings indexed by signee position, read together with signerHandlerColors at the same
     * index. setupSignFields reloads both if they are null, and any position it uses must be below
     * their length.
     */
    private String[] signerColors;
    private String[] signerHandlerColors;
    /**
     * Sign-bar button. updateSigneeProgress sets its text to Next or Submit, and onNextSign
     * compares that text to decide what to do.
     */
    private BrandingButtonWithBorder brandingButton;

    /**
     * Builds the presenter, the mention adapter and the chat config, and loads the signer colors.
     * On recreation it restores the sign stage saved by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen-clip support needs API 21 (LOLLIPOP) or above.
        clipEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        presenter = new PagerPresenterImpl();
        presenter.initialize(mBinder);

        mentionedPeopleAdapter = new MentionedPeopleAdapter(getActivity(), new ArrayList<>());
        
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(
                mBinder.getUserBinder().getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);
        // The key "signStage" is what onSaveInstanceState writes through EXTRA_IS_SIGN_STAGE.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            AnnotationDataMgr.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }
        // restore the signing UI on a later pass of the main loop
        if (savedInstanceState != null && mOpenedPage != null && AnnotationDataMgr.getInstance().getSignStage() != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // mOpenedPage is cast to BinderPage, so the restore expects it to be a page of
                    // the sign file, as reloadSignFile sets it to file.getFirstPage().
                    SignatureFile signatureFile = ((BinderPage) mOpenedPage).getSignatureFile();
                    presenter.reloadPages(signatureFile);
                    mPager.jumpTo(mOpenedPage);
                    actionPanel.showSignPanel(true);
                    updatePaginationBar();
                    actionPanel.hideActionPanel();
                    actionPanel.showActionBarRightButton(false);
                    // Stage 3 shows the right button only when the file has status 20 and its
                    // current signee is me. Stage 4 resumes signing through startSignNow2. Other
                    // stages show the button once every element is signed.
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

    /**
     * Returns null when branding turns watermarks off or sets no clip watermark. Otherwise the
     * default logo, or the custom image decoded within 320 by 520, is combined with the recorded
     * frame.
     */
    @Override
    public Bitmap onCreateVideoWatermark(Bitmap recordedBitmap) {
        if (Flaggr.getInstance().isEnabled(R.bool.disable_watermark_branding)) {
            return null;
        }

        Bitmap watermark = null;
        Bitmap recordWatermark = null;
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
        // The source watermark is recycled once combined; only the combined bitmap is returned.
        ImageRecycler.recycle(watermark);
        return recordWatermark;
    }


    /**
     * Order: the presenter leaves local mode and is cleaned up; the record service is unbound;
     * both camera modes stop; the sign stage is reset; the share helper is cleared; listeners are
     * detached; then the base class runs.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.setLocalMode(false);
            presenter.cleanup();
            presenter = null;
        }
        if (recordService != null) {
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
        super.onDestroy();
    }

    /**
     * The popup is dismissed before the view goes, the presenter drops its view, and the adapter
     * loses its primary-item listener.
     */
    @Override
    public void onDestroyView() {
        if (anonymousSignCancelPopup != null && anonymousSignCancelPopup.isShowing()) {
            anonymousSignCancelPopup.dismiss();
        }
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        mPagerAdapter.setOnPrimaryItemChangedListener(null);
        super.onDestroyView();
    }

    /**
     * Only the deleted-file alert reacts on dismiss: it clears alertDialog and closes the screen.
     */
    @Override
    public void onDismiss(AlertDialogFragment sourceFragment) {
        String tag = sourceFragment.getTag();
        if ("delete_file_alert_dlg".equals(tag)) {
            alertDialog = null;
            closeView();
        }
    }

    /**
     * After the permission group 20160 is granted, only the URL and file name are used for the
     * download; MIME type, length, disposition and user agent are ignored.
     */
    @Override
    public void onDownloadRequested(final String url, final String fileName, final String mimeType, long contentLength, final String contentDisposition,
                                    final String userAgent) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20160, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                boolean ret = DownloadUtils.download(getContext(), url, fileName);
                Log.i(TAG, "onDownloadRequested: ret={}", ret);
            }
        });
    }

    /**
     * Updates the tag Bundle in place, so a later Send posts the comment at the dragged point
     * instead of the first tap.
     */
    @Override
    public void onDragChanged(float dx, float dy) {
        if (positionCommentInput != null) {
            Bundle bundle = (Bundle) positionCommentInput.getTag();
            bundle.putFloat("x", dx);
            bundle.putFloat("y", dy);
            positionCommentInput.setTag(bundle);
        }
    }

    /**
     * A null file is logged and ignored; otherwise the password prompt opens with its normal title
     * and message.
     */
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

    /**
     * The reverse of onCameraMinimized: the floating service stops and the action panel's
     * full-screen camera starts with the same source.
     */
    @Override
    public void onFloatingWindowMaximized(View view, int what) {
        stopFloatingCamera();
        startFullScreenCamera(what);
    }

    /**
     * A tap on a thumbnail selects the same position in the pager.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.setCurrentItem(position);
    }


    /**
     * Turning highlight on starts annotation with the laser button's id. Turning it off stops
     * annotation only if the laser is the active tool, so another tool's session survives.
     */
    @Override
    public void onLaserPointerClick(View view, boolean highlight) {
        if (highlight) {
            onAnnotationStarted(view.getId());
        } else {
            PageFragment fragment = getPrimaryFragment();
            if (fragment != null && fragment.getCurrentAnnotationTool() == ShapeDrawStyle.LaserPointer) {
                onAnnotationStopped();
            }
        }
    }

    /**
     * Shown when the note is locked by another editor. The dialog tag "open_webeditor_confirm" has
     * no branch in onClickPositive.
     */
    @Override
    public void onLockWebEditorFailed(int errorCode, String error) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String message = getResources().getString(R.string.Another_user_is_editing_this_note);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Yes, this);
        builder.show(getFragmentManager(), "open_webeditor_confirm");
    }

    /**
     * Opens the web editor with 102, the update-web-editor request code, so onActivityResult later
     * unlocks the note and uploads any change.
     */
    @Override
    public void onLockWebEditorSuccess(BinderPage page, String sessionKey) {
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        WEditorFragment.editWebNote(getActivity(), this, 102, BinderPageUtil.getPageName(getCurrentPage()),
                sessionKey, pageVO);
    }

    @Override
    public void onLongTapConfirmed(MotionEvent event) {
        super.onLongTapConfirmed(event);
        AnnotationDataMgr.getInstance().getSignStage();
    }

    /**
     * Passes the chat's annotation tool config when a chat config exists; otherwise ToolsFragment
     * gets an empty Bundle.
     */
    @Override
    public void onMoreToolsClick(View v) {
        Bundle args = new Bundle();
        if (chatConfig != null) {
            args.putInt(KEY_EXTRA_ANNOTATION_CONFIG, chatConfig.getAnnotationToolsConfig());
        }
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), ToolsFragment.class.getName(), args);
    }

    /**
     * The selected element is committed before moving. At the last page nothing moves and an error
     * is logged.
     */
    @Override
    public void onNextPage() {
        int currentItem = mPager.getCurrentItem();
        if (currentItem < mPagerAdapter.getCount() - 1) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }


    /**
     * When the button reads Submit, signing is confirmed. Otherwise the element after the selected
     * one is selected, possibly on another page. A null next element leaves the selection
     * unchanged.
     */
    @Override
    public void onNextSign() {
        if (getString(R.string.Submit).equals(brandingButton.getText())) {
            onSignConfirm();
        } else {
            PageFragment fragment = getPrimaryFragment();
            if (fragment != null) {
                String elementId = fragment.getCurrentElementId();
                BinderSignatureElement element = presenter.getNextSignElement(elementId);
                if (element == null) {
                    return;
                }
                selectSignatureElement(element);
            }
        }
    }


    /**
     * The sign state is reset before finishing, so the singleton does not carry a stage into the
     * next screen.
     */
    @Override
    public void onPageCloseClick(View v) {
        resetSignState();
        getActivity().finish();
    }

    /**
     * Opens the comment flow for the resolved target. A null target, such as a converting file
     * with no first page, does nothing.
     */
    @Override
    public void onPageCommentsClick(View v) {
        EntityBase target = resolveSignTarget();
        if (presenter != null && target != null) {
            presenter.preNavigateToFlow(target, null, true);
        }
    }

    /**
     * Builds a file VO for the current entity. For a page, the sign file is used in any stage
     * other than 0. The page group opens only when that file has more than one page.
     */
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
        if (file != null && file.getPageCount() > 1) {
            UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, PageGroupFragment.class, args);
        }
    }

    /**
     * Stage 3 shows the sign-file menu instead. Otherwise a list of action ids is built from
     * permissions, flags and the entity type, and shown as a popup menu or an action sheet. Both
     * route the chosen id to handleActionPanelAction.
     */
    @Override
    public void onPageMoreClick(View anchor) {
        int signStage = AnnotationDataMgr.getInstance().getSignStage();
        if (signStage == 3) {
            showFileActionMenu(anchor);
            return;
        }
        EntityBase item = getCurrentPage();
        if (item == null) {
            return;
        }
        // The panel's idle handler is off while the menu is open; both menu kinds turn it back on
        // when dismissed.
        setIdleHandlerEnabled(false);
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(-10, R.string.File_Info));
        boolean hasWritePermission = hasWritePermission();
        // Share needs the presenter's share option, and the chat's share switch when there is a
        // chat config. Download needs the chat's download switch, when there is one, and
        // WRITE_EXTERNAL_STORAGE declared by the app.
        boolean shareEnabled = presenter != null && presenter.hasShareOption();
        if (chatConfig != null) {
            shareEnabled = shareEnabled && chatConfig.isShareFileEnabled();
        }
        boolean downloadEnabled = chatConfig == null || chatConfig.isDownloadEnabled();
        downloadEnabled = downloadEnabled
                && UIDevice.isPermissionDeclared(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");

        boolean isNotExpired = isFileNotExpired(item);

        if (hasWritePermission && shareEnabled && item instanceof BinderPage) {
            actions.add(new ActionItem(0, R.string.Share));
        }
        if (item instanceof BinderPage && hasGeoLocation((BinderPage) item)) {
            actions.add(new ActionItem(10, R.string.copy_address));
        }
        actions.add(new ActionItem(1, R.string.Copy_to));
        // Pages offer Download only when they can be saved to the album. Files offer Download, and
        // Share after it, only when downloading is allowed.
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


        // Delete appears only before the file expires. When the owner has a delegate, it appears
        // only for the delegate or the owner.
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
        // Tablets, or a disabled action-sheet flag, get a PopupMenu whose item ids are the action
        // ids. Phones get the ActionSheet, which reports a list index instead.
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
                    // The sheet reports the button's index in the actions list; its ActionItem's
                    // id is the action, as the popup menu above reports it.
                    handleActionPanelAction(actions.get(index).getActionId());
                }
            });
            builder.setOtherButtonItems(actions);
            builder.setTag("action_sheet");
            builder.show();
        }
    }



    /**
     * The presenter handles the failure; no toast is shown here.
     */
    @Override
    public void onPagePublicViewUrlRequestFailed(int code, String error) {
        if (presenter != null) {
            presenter.handleShareResourceFailed(code, error);
        }
    }

    /**
     * A share listener registered on the page's chat controller receives the URL and passcode.
     * Without one, the share helper offers options and learns whether the page has annotation
     * elements.
     */
    @Override
    public void onPagePublicViewUrlRequestSuccess(BinderPage page, String url, String md5, String passcode) {
        if (presenter != null) {
            ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(page.getBinderId(), "ChatController");
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(url, passcode));
            } else {
                PageFeedShareHelper.getInstance().cleanup();
                PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
                PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
                PageFeedShareHelper.getInstance().setSource(page);
                boolean hasElements = ((PageElementsDataProvider) presenter).getPageElements(page).size() > 0;
                PageFeedShareHelper.getInstance().showShareOptions(true, hasElements, url, 1);
            }
        }
    }

    /**
     * Must match the literal "signStage" that onCreate reads back.
     */
    private static final String EXTRA_IS_SIGN_STAGE = "signStage";
    /**
     * Captured in onRecordStarted, so the save screen links the clip to the page where recording
     * began, even after paging away.
     */
    private EntityBase recordingPage;
    /**
     * Set to 1 when onRecordTimeTick stops a recording at the size limit and to 0 on a manual
     * stop. onRecordStopped adds the 500MB limit message only for 1.
     */
    private int cameraFacingIndex = 0;
    /**
     * Chooses the mode in startFullscreenCamera: true starts the action panel's full-screen
     * camera, false the floating window.
     */
    private boolean cameraEnabled = false;


    /**
     * Needs network. A selected field is committed first, with progress shown; then the Submit
     * confirmation appears. On error the generic error toast is shown.
     */
    @Override
    public void onSignConfirm() {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        if (getPrimaryFragment().isElementSelected()) {
            showProgress();
            getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void arg0) {
                    hideProgress();
                    showSubmitSignConfirm();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                    showGenericError();

                }
            });
        } else {
            showSubmitSignConfirm();
        }
    }

    /**
     * Refreshes everything tied to the current page: comment input, title, buttons, thumbnails,
     * pagination and comment count. It then posts the position-comment setup and, after 300 ms,
     * expands neighboring files into their pages.
     */
    @Override
    public void onPageSelected(final int position) {
        Log.i(TAG, "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);
        // done creating the text comment if there is one in editing.
        doneCreatePositionComments();
        hideSelectContextMenu();

        // These stay 1 and 1 unless the page belongs to a file, giving "page 1 of 1".
        int pageCount = 1;
        int pageNum = 1;
        EntityBase page = null;
        if (mPagerAdapter != null) {
            Log.i(TAG, "onPageSelected: count={}" , mPagerAdapter.getCount());
            page = mPagerAdapter.getPage(position);
            // A file or an empty slot closes the comments view. On a page, an open comments view
            // is handed to onPageCommentsClick, which reopens the flow for the new target.
            if (page == null || page instanceof BinderFile) {
                hideCommentsView();
            } else {
                // hide comments view once the page be scrolling.
                if (isCommentsViewShowing()) {
                    onPageCommentsClick(null);
                }
            }
            updatePageTitle(page);
            checkButtons(page);
        }

        if (null != actionPanel) {
            HListView mPageThumbListView = actionPanel.getPageThumbListView();
            if (null != mPageThumbListView && mPageThumbListView.getAdapter() != null) {
                mPageThumbListView.setItemChecked(position, true);
                mPageThumbListView.setSelection(position);
            }
            if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                // update the Sign button
                actionPanel.showSignBtnEnabled(canSignCurrentPage());
            }
        }
        if (null != actionPanel) {
            // Without a sign panel, the page's number within its file is shown (pages of type 1
            // hide the bar). With a sign panel, updatePaginationBar computes it.
            if (!actionPanel.hasSignPanel()) {
                if (page instanceof BinderPage) {
                    if (((BinderPage) page).getType() == 1) {
                        actionPanel.showPaginationView(false);
                    } else {
                        BinderFile pageFile = ((BinderPage) page).getFile();
                        if (pageFile != null) {
                            pageCount = pageFile.getPageCount();
                            pageNum = mPagerAdapter.getPageNumber(page);
                        }
                        actionPanel.showPaginationView(true);
                    }
                    // While a sign file is open, the comment count is for the sign file; otherwise
                    // it is for the page.
                    if (presenter != null && presenter.getCurrentSignFile() != null) {
                        if (presenter != null) {
                            presenter.preShowCommentCount(presenter.getCurrentSignFile());
                        }
                    } else {
                        if (presenter != null) {
                            presenter.preShowCommentCount(page);
                        }
                    }
                } else {
                    actionPanel.showPaginationView(false);
                    if (presenter != null) {
                        presenter.preShowCommentCount(page);
                    }
                }
                actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number, pageNum, pageCount), pageCount != 1, 0);

            } else {
                updatePaginationBar();
            }
        }
        // Posted so it runs after the pager has made the new page's fragment primary. The
        // position-comment tip is skipped while the clip panel is open.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(getActivity() == null){
                    Log.w(TAG, "onPageSelected: activity destroyed!");
                    return;
                }
                PageFragment pageFragment = getPrimaryFragment();
                if (pageFragment == null) {
                    Log.w(TAG,"onPageSelected: cannot get primary fragment!");
                } else {
                    if (pageFragment.getPageContainer() instanceof ImagePageContainer) {
                        if(!actionPanel.isClipActionPanelShown()) {
                            showPositionCommentTip();
                        }
                        updatePositionCommentState();
                    }
                }
                openFlowIfRequested();
            }
        });

        // A BinderFile next to the new position is replaced in the list by its pages. Example:
        // [P0, F(a,b,c), P2] at position 2 becomes [P0, a, b, c, P2]. targetIdx is 2 + 3 - 1 = 4,
        // still P2, and the pager jumps there without animating.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean needUpdate = false;
                int targetIdx = position;
                int previousIdx = position - 1;
                int nextIdx = position + 1;

                // A file with no pages, or a null page list, is left in place and needUpdate stays
                // false.
                if (previousIdx >= 0 && previousIdx < mPagerAdapter.getCount()) {
                    EntityBase previous = mPagerAdapter.getPage(previousIdx);
                    if (previous instanceof BinderFile) {
                        // replace this file with all of its pages
                        List<BinderPage> filePages = ((BinderFile) previous).getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            mPagerAdapter.getPages().addAll(previousIdx + 1, filePages);
                            mPagerAdapter.getPages().remove(previousIdx);
                            needUpdate = true;
                            targetIdx = position + filePages.size() - 1;
                        }
                    }
                }
                // nextIdx is worked out from the list as it is after the previous entry was
                // expanded.
                nextIdx = targetIdx + 1;
                if (nextIdx >= 0 && nextIdx < mPagerAdapter.getCount()) {
                    EntityBase next = mPagerAdapter.getPage(nextIdx);
                    if (next instanceof BinderFile) {
                        // replace this file with all of its pages
                        List<BinderPage> filePages = ((BinderFile) next).getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            mPagerAdapter.getPages().addAll(nextIdx + 1, filePages);
                            mPagerAdapter.getPages().remove(nextIdx);
                            needUpdate = true;
                        }
                    }
                }
                if (needUpdate) {
                    mPagerAdapter.notifyDataSetChanged();
                    mPager.setCurrentItemImmediately(targetIdx);

                }
            }
        }, 300);
    }

    /**
     * Needs write permission, and is refused while a meeting uses audio. Rotation is locked for
     * the whole recording. The record service is bound before capture starts, but binding is
     * asynchronous, so the capture result may arrive before recordService is set.
     */
    @Override
    public void onPageRecordClick(View view) {
        if (!hasWritePermission()) {
            UIDevice.showLongToast(getActivity(),
                    ApplicationDelegate.getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, getBinderName()));
            return;
        }
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate
                    .getString(R.string.Concurrent_Audio_Device), null);
            return;
        }

        AndroidUtils.lockScreenRotation(true, getActivity());

        if (clipEnabled) {
            Intent service = new Intent(getContext(), RecordService.class);
            getContext().bindService(service, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }

        startClipCapture();
    }

    /**
     * The recording page is taken at this moment, not when the record button was pressed.
     */
    @Override
    public void onRecordStarted() {
        AndroidUtils.lockScreenRotation(true, getActivity());
        if (actionPanel != null) {
            actionPanel.onRecStarted();
        }
        recordingPage = getCurrentPage();
    }

    @Override
    public void onRecordPaused() {
        actionPanel.onRecPaused();
    }

    @Override
    public void onRecordResumed() {
        actionPanel.onRecResumed();
    }

    /**
     * Leaves local mode and unlocks rotation, so the screen behaves normally after a failed
     * recording.
     */
    @Override
    public void onRecordError() {
        if (presenter != null) {
            presenter.setLocalMode(false);
        }
        AndroidUtils.lockScreenRotation(false, getActivity());
        Toast.makeText(getContext(), R.string.Recording_Belrazo_Clip_failed, Toast.LENGTH_LONG).show();
    }


    /**
     * Checks the growing clip file once per second tick: it warns above 471859200 bytes (450 ×
     * 1048576) and stops above 519045120 bytes (495 × 1048576), below the 500MB shown to the user.
     */
    @Override
    public void onRecordTimeTick(int secondsRecorded) {
        if (actionPanel != null && actionPanel.isRecStarted()) {
            long currentFileSize = clipClient.getRecordingFileSize();
            if (currentFileSize >= 471859200) {
                // size/1024/512 counts half-megabyte units, and halving while adding the remainder
                // rounds up to whole MB. For 472000000 bytes: 460937, then 900, then 450, shown as
                // "450MB".
                int currentSizeMb = (int) (currentFileSize / 1024 / 512);
                currentSizeMb = currentSizeMb / 2 + currentSizeMb % 2;
                actionPanel.showRecordAlert(ApplicationDelegate.getString(R.string.Clip_file_size_alert,
                        String.format("%dMB", currentSizeMb),
                        String.format("%dMB", 500)));
                Log.d(TAG, "current size = " + currentFileSize);
            }
            if (currentFileSize >= 519045120) {
                // Pausing first stops the file growing; then doRecord(false) stops and saves it
                // with the size-limit message.
                onPauseRec();
                checkButtons(getCurrentPage());
                cameraFacingIndex = 1;
                doRecord(false);
            }
        }
    }

    /**
     * Reads duration and video size from the finished file and opens SaveClipFragment with them.
     * Any failure other than number parsing shows a toast and returns, closing a clip-binder
     * screen.
     */
    @Override
    public void onRecordStopped(String path, long startTime) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            FileInputStream inputFD = null;
            long duration = 0;
            int videoW = 0, videoH = 0;
            try {
                inputFD = new FileInputStream(path);
                retriever.setDataSource(inputFD.getFD());
                String sduration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String swidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String sheight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // A NumberFormatException keeps whatever was parsed before it. If the width fails,
                // the duration is kept and both sizes stay 0.
                duration = Long.parseLong(sduration);
                videoW = Integer.parseInt(swidth);
                videoH = Integer.parseInt(sheight);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                Log.e(TAG, "onRecordStopped() - ", e);
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                hideProgress();
                if (isClipBinder() && getActivity() != null) {
                    getActivity().finish();
                }
                return;
            } finally {
                if (inputFD != null) {
                    try {
                        inputFD.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Bundle bundle = new Bundle();

            bundle.putLong("startTime", startTime);
            bundle.putLong("duration", duration);
            // The clip is named from the localized Clip string with today's date in MM-dd-yyyy
            // form, followed by ".mp4".
            bundle.putString("recordName", ApplicationDelegate.getString(R.string.Clip, DateFormatUtils.format(System.currentTimeMillis(), "MM-dd-yyyy")) + ".mp4");
            bundle.putString("path", path);
            bundle.putInt("video_width", videoW);
            bundle.putInt("video_height", videoH);
            EntityVO entity = new EntityVO();
            entity.setObjectId(mBinder.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(entity));
            // If the activity is already gone, the save screen opens from the application context.
            Context context = getActivity();
            if(context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            if(recordingPage != null) {
                if(recordingPage instanceof BinderPage) {
                    BinderPageVO page = new BinderPageVO();
                    page.copyFrom((BinderPage) recordingPage);
                    bundle.putParcelable("BinderPageVO", Parcels.wrap(page));
                } else if (recordingPage instanceof BinderFile) {
                    BinderFileVO file = new BinderFileVO();
                    file.copyFrom((BinderFile) recordingPage);
                    bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
                }
            }

            if (cameraFacingIndex == 1) {
                bundle.putString("message", ApplicationDelegate.getString(R.string.Clip_file_size_limit, String.format("%dMB", 500L)));
            }
            if (getFolderParcelable() != null) {
                bundle.putParcelable("folder", getFolderParcelable());
            }

            bundle.putBoolean("Show_Share", presenter != null && presenter.hasShareOption());
            UIDevice.showAdaptiveUI(context, Navigator.getActivity(8), SaveClipFragment.class, bundle);
        }
        // Hides the progress shown by doRecord(false). A screen opened only for a clip closes
        // after saving.
        hideProgress();
        if(isClipBinder() && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onPauseRec() {
        clipClient.pauseRecording();
    }


    /**
     * Buttons are refreshed before recording resumes.
     */
    @Override
    public void onResumeRec() {
        checkButtons(getCurrentPage());
        clipClient.resumeRecording();
    }

    /**
     * Refused during any meeting, unlike onClipClick and onPageRecordClick, which only refuse
     * while meeting audio is running.
     */
    @Override
    public boolean onPreResumeRec() {
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate
                    .getString(R.string.Concurrent_Audio_Device), null);
            return false;
        }
        return true;
    }

    /**
     * false routes startFullscreenCamera to the floating camera.
     */
    @Override
    public void onStartCamera(CameraCapture.VideoCaptureSource id) {
        Log.i(TAG, "onStartCamera: cameraId={}", id);
        cameraId = id.getValue();
        cameraEnabled = false;
        startFullscreenCamera();
    }

    /**
     * true routes startFullscreenCamera to the action panel's full-screen camera.
     */
    @Override
    public void onStartFullScreenCamera(CameraCapture.VideoCaptureSource id) {
        Log.i(TAG, "onStartFullScreenCamera: cameraId={}", id);
        cameraId = id.getValue();
        cameraEnabled = true;
        startFullscreenCamera();
    }

    /**
     * An empty URL is ignored.
     */
    @Override
    public void onPlayAudio(String url) {
        Log.i(TAG, "onPlayAudio(), url={}", url);
        if (!TextUtils.isEmpty(url)) {
            UIDevice.playAudio(ApplicationDelegate.getContext(), Uri.parse(url));
        }
    }

    @Override
    public void onPlayVideo(String url, String fileName) {
        Log.i(TAG, "onPlayVideo(), url={}, fileName={}", url, fileName);
        if (!TextUtils.isEmpty(url)) {
            UIDevice.playVideo(ApplicationDelegate.getContext(), Uri.parse(url));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");
        actionPanel.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        actionPanel.onPause();
    }

    /**
     * Stores the current sign stage so onCreate can put it back into AnnotationDataMgr when the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_IS_SIGN_STAGE, AnnotationDataMgr.getInstance().getSignStage());
    }

    /**
     * Anonymous signers get the bottom popup. Others confirm leaving, which resets the elements
     * they signed, closes the screen and ends edit mode.
     */
    @Override
    public void onSignCancel() {
        if (mBinder.isAnonymousBinder()) {
            anonymousSignCancelPopup = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);
            if (anonymousSignCancelPopup != null) {
                anonymousSignCancelPopup.showAtLocation((View) mRootView.findViewById(R.id.fl_page_background),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), getString(R.string.Cancel_Signature),
                    getString(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost),
                    R.string.Leave, R.string.Stay, new MXAlertDialog.OnConfirmDialogListener() {
                        @Override
                        public void onConfirmed() {
                            presenter.resetSignedElements();
                            onPageCloseClick(null);
                            onEditMode(false);
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
        }
    }

    /**
     * The previous element may be on another page; selectSignatureElement then jumps there first.
     */
    @Override
    public void onPrevSign() {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            String selectedElemId = pageFragment.getCurrentElementId();
            BinderSignatureElement prevElem = presenter.getPrevSignElement(selectedElemId);
            if (prevElem == null) {
                return;
            }
            selectSignatureElement(prevElem);
        }
    }

    /**
     * The selected element is committed before moving back; at the first page nothing changes.
     */
    @Override
    public void onPrevPage() {
        if(mPager.getCurrentItem() > 0) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    /**
     * The presenter is told whether the entity already carries annotations when signing starts.
     */
    @Override
    public void onSignButtonPressed() {
        if (!presenter.hasAnnotationOnFile(getCurrentPage())) {
            presenter.startSignWithAnnotation(getCurrentPage(), false);
        } else {
            presenter.startSignWithAnnotation(getCurrentPage(), true);
        }
    }

    @Override
    public void onRequestDownloadUrlSuccess(String url, String displayName) {
        DownloadUtils.download(getActivity(), Uri.parse(url.toString()), displayName);
    }

    /**
     * The presenter may handle sharing itself and return true. Otherwise the share helper shows
     * options, with mode 2 for sign files and mode 3 for other files.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile binderFile, String url, String displayName, String description) {
        if (presenter != null && !presenter.handleShareResource(url, displayName, description)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(binderFile);
            if (binderFile instanceof SignatureFile) {
                PageFeedShareHelper.getInstance().showShareOptions(true, false, url, 2);
            } else {
                PageFeedShareHelper.getInstance().showShareOptions(true, BinderFileUtil.hasAnnotations((PageElementsDataProvider) presenter, binderFile), url, 3);
            }
        }
    }

    /**
     * A toast appears only when the presenter did not handle the failure.
     */
    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String errMsg) {
        if (presenter != null) {
            if (!presenter.handleShareResourceFailed(code, errMsg)) {
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    /**
     * In stages 1 and 4 the base class handles the tap and nothing else happens. Otherwise the
     * comment input closes, an open comments view hides, and the action panel handles the tap.
     */
    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        if (AnnotationDataMgr.getInstance().getSignStage() == 1 ||
                AnnotationDataMgr.getInstance().getSignStage() == 4) {
            if (!getPrimaryFragment().isElementSelected()) {
                getChildFragmentManager();
            }
        } else {
            doneCreatePositionComments();
            if (commentsView.getVisibility() == View.VISIBLE) {
                hideCommentsView();
            }
            if (actionPanel != null) {
                actionPanel.onSingleTap();
            }
        }

    }

    /**
     * Moves an existing position comment on the current page to the new coordinates.
     */
    @Override
    public void onPositionChanged(BinderPositionComment comment, float x, float y) {
        if (presenter != null) {
            BinderPage page = new BinderPage();
            page.setObjectId(mBinder.getObjectId());
            page.setId(getCurrentPage().getId());
            presenter.updatePositionComment(page, comment, x, y);
        }
    }

    /**
     * Holds the draggable field buttons that setupSignFields builds (R.id.sign_filed_layout).
     */
    private LinearLayout assignFieldsLayout;
    /**
     * Sign bar holding the progress and the Next/Submit button. updateSigneeProgress shows it, and
     * doneSign and startViewSignFile hide it.
     */
    private ConstraintLayout bottomLayout;

    /**
     * Stops both camera modes, since either one may be running.
     */
    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");

        stopFloatingCamera();

        stopFullScreenCamera(false);
    }

    /**
     * A manual stop sets 0, so the save screen gets no size-limit message.
     */
    @Override
    public void onStopRec(View v) {
        cameraFacingIndex = 0;
        checkButtons(getCurrentPage());
        doRecord(false);
    }

    /**
     * Only the progress value is passed on as the stroke width; width is ignored.
     */
    @Override
    public void onStrokeSizeChanged(int width, int progress) {
        if(getPrimaryFragment() != null)
            getPrimaryFragment().setStrokeWidth(progress);
    }

    /**
     * Only the floating camera can switch source here; with no service connected nothing happens.
     */
    @Override
    public void onSwitchCamera(CameraCapture.VideoCaptureSource source) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", source);
        if(floatingWindowService != null) floatingWindowService.setFacing(source.getValue());
    }

    @Override
    public void onTitleBarClick(View titleBar) {
        openCurrentFileInfo();
    }


    /**
     * Order matters: views and the signee list are found, the sign bar is bound and the action
     * panel inflated, then the comment box is wired. Only after that does the presenter get this
     * view, because its callbacks use these views. Finally, primary-item changes are hooked.
     */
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
        // Without write permission, annotation, record and comments start disabled. Otherwise only
        // the clip-visibility switch governs the record button.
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
        // Default pen, highlight and arrow sizes, with colors chosen by index from
        // AnnotationDataMgr.COLORS.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationDataMgr.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setOnRecordStatusListener(this);
        initEmojiconAutoMentionedTextView();

        actionPanel.setVideoClipEnabled(clipEnabled);

        // A chat config replaces the tool set and decides whether annotation is offered.
        if (chatConfig != null) {
            actionPanel.updateAnnotationTools(chatConfig.getAnnotationToolsConfig());
            actionPanel.showPageAnnotationButtonEnabled(chatConfig.isAnnotationEnabled(), false);
        }
        super.getCurrentItem();

        if (presenter != null) {
            presenter.setSignColors(signerColors, signerHandlerColors);
            presenter.onViewCreate(this);
        }

        // An ActionSheet kept by the fragment manager under the "action_sheet" tag set in
        // onPageMoreClick is dismissed when the view is rebuilt.
        Fragment fragment = getFragmentManager().findFragmentByTag("action_sheet");
        if (fragment instanceof ActionSheet) {
            ActionSheet actionSheet = (ActionSheet) fragment;
            actionSheet.dismiss();
        }

        // Each change of primary page refreshes pagination and, in a sign stage, puts the new page
        // fragment into assign or sign mode.
        mPagerAdapter.setOnPrimaryItemChangedListener(new CorePagerAdapter.OnPrimaryItemChangedListener() {
            @Override
            public void onPrimaryItemChanged() {
                updatePaginationBar();
                updateAccordingToSignStatus2();
            }
        });
    }

    /**
     * Only pages can be edited as web notes; files are ignored.
     */
    @Override
    public void onWebPageEditStarted() {
        if (presenter != null) {
            EntityBase entityBase = getCurrentPage();
            if (entityBase instanceof BinderPage) {
                presenter.editWebNote((BinderPage) entityBase);
            }
        }
    }

    /**
     * Opens PdfViewFragment full screen in a new MXStackActivity task, passing the path and
     * password; the name is included only when the file is known.
     */
    @Override
    public void openPdf(BinderFile pdf, String pdfPath, String pwd) {
        Bundle args = new Bundle();
        args.putString("PDFPath", pdfPath);
        args.putString("PDFPwd", pwd);
        if (pdf != null) {
            args.putString("PDFName", pdf.getName());
        }
        Intent intent = new Intent(getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz", PdfViewFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Locking comes first; onLockWebEditorSuccess or onLockWebEditorFailed continues the flow.
     */
    @Override
    public void openWebEditor(BinderPage webPage, String webURL) {
        if (presenter != null) {
            presenter.lockWebEditor(webPage, webURL, true);
        }
    }

    /**
     * The base picker runs only when the panel's last active tool was not the image tool.
     */
    @Override
    public void pickImage() {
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
     * Ignored after the activity is gone or finishing, since the presenter can answer late.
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

    /**
     * Ignored once the activity is finishing, like setBookmarkActivated.
     */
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
     * Stage 4 forwards forceHide as a second argument; stage 1 always passes true, true; stage 2
     * leaves the button unchanged; other stages pass forceHide alone.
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
     * Each file is flattened into its pages. Auto-reload is switched off so the reload is not
     * replaced, then the first page is selected and announced. A clip binder then marks the clip
     * file as opened.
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
     * Returns false once, and clears the flag, after a deletion this screen started. Otherwise the
     * deleted-file alert is shown at most once and true is returned. Dismissing that alert closes
     * the screen through onDismiss.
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
     * With a known creator name the message names them and closes the screen on cancel; otherwise
     * the generic deleted-file alert is used.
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

    /**
     * Posted so the dialog opens on a later turn. The page first redraws the file, then the prompt
     * reopens with the incorrect-password title.
     */
    @Override
    public void showInvalidPassword(final BinderFile pdf) {

        if (handler != null) {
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

    /**
     * Same reload sequence as showFile, but the entities are used as given, without flattening.
     */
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

    /**
     * Shown only outside sign stages, to users allowed to add position comments. Once the
     * "ever_show_position_tips" setting is written, the tip does not appear again.
     */
    public void showPositionCommentTip() {

        if (!GlobalSettings.read("ever_show_position_tips", false)) {
            if (AnnotationDataMgr.getInstance().getSignStage() == 0 && canAddPositionComment()) {
                Toast.makeText(getContext(), R.string.tap_to_add_position_comment, Toast.LENGTH_LONG).show();
                GlobalSettings.write("ever_show_position_tips", true);
            }
        }
    }

    /**
     * The page's ids go into the dialog's "entity" extra, where onClickPositive reads them back to
     * rotate.
     */
    @Override
    public void showRotatePageConfirm(BinderPage page) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Rotate_Page_Warning);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(R.string.Cancel);

        Bundle extras = new Bundle();
        final EntityVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        extras.putParcelable("entity", Parcels.wrap(pageVO));
        builder.setExtras(extras);

        AlertDialogFragment dialog = builder.create();
        super.showDialog(dialog, "rotate_page_dlg");
    }

    /**
     * Starts a sign file from the entity shown now.
     */
    @Override
    public void showSignOptionMenu() {
        createSignFileForCurrentPage();
    }

    /**
     * Only shows progress; the result comes back through another callback.
     */
    @Override
    public void showValidatingPassword(BinderFile pdf) {
        super.showProgress();
    }

    /**
     * 开始选区模式
     */
    @Override
    public void startAssignFields(final SignatureFile doc) {
        // Needs network. Edit mode, annotation data and the sign file's pages are prepared before
        // the posted work runs.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        applyActionBarTopMargin();

        onEditMode(true);
        setupAnnotationData();
        reloadSignFile(doc);
        // Posted so the page fragment and panel are configured on a later turn, after
        // reloadSignFile has asked the presenter to reload the pages. updateSigneeList(false) also
        // auto-selects the first signee.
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
     * reloadSignFile runs here, and startAssignFields runs it again.
     */
    public void startContinuePrepSign(SignatureFile doc) {
        reloadSignFile(doc);
        startAssignFields(doc);
    }

    /**
     * 开启签名模式
     */
    public void startMySign(final SignatureFile doc) {
        // Prepares edit mode and annotation data, asks for each signee's elements, then starts
        // signing once initSign succeeds.
        applyActionBarTopMargin();
        onEditMode(true);
        setupAnnotationData();
        if (presenter != null) {
            presenter.getSigneeElements(doc, signerColors, signerHandlerColors);
        }
        // On success, and only while the activity exists, the view time is submitted, progress
        // updated, pages reloaded and signing shown. Errors are only logged.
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

    /**
     * The doc argument is only logged; the file sent is the presenter's current sign file. The
     * result returns under 139, which starts startSignNow2.
     */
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

        UIDevice.showAdaptiveUIForResult(getActivity(), this, 139, MXSignActivity.class, SignatureInitialsFragment.class.getName(), args);
    }

    /**
     * 开始查看模式
     */
    public void startViewSignFile(final SignatureFile signPage) {

        // Stage 3 is set first, so checkButtons and resolveSignTarget below treat the sign file as
        // the target. Status 40 also sets the declined flag.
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

        // Anonymous viewers get no action panel; others get the panel with buttons for the sign
        // file.
        if (mBinder != null && mBinder.isAnonymousBinder()) {
            actionPanel.hideActionPanel();
        } else {
            setIdleHandlerEnabled(true);
            checkButtons(signPage);
        }

        // The right-side buttons are set 100 ms later.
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
     * Returns false when there is no panel, or when closing a tray that is not shown. Without a
     * primary fragment it retries on a later turn after starting edit on the adapter's primary
     * item, and it still returns true.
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

    /**
     * Commits the selected element, then opens SelectSignersFragment with the presenter's current
     * sign file; the argument is not read. The result returns as 138.
     */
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

    /**
     * Posted so the title follows the assignee just set. The assignee's display name is used,
     * falling back to their email, and the page fragment's SVG layer is redrawn.
     */
    @Override
    public void updateSigner() {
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

    private TextView itemsToFillText;
    private TextView pageSubtitleView;
    private ProgressBar signProgressBar;

    /**
     * While a sign file is open the right button is forced hidden; otherwise it depends on write
     * permission.
     */
    @Override
    public void updateViewsAfterRoleChange() {
        checkButtons(getCurrentPage());
        updatePositionCommentState();
        if (actionPanel != null) {
            if (presenter.getCurrentSignFile() != null) {
                actionPanel.showActionBarRightButton(true, true);
            } else
                actionPanel.showActionBarRightButton(true, canWrite());
        }
    }

    /**
     * Pages use their file's name; a missing name sets an empty title rather than keeping the old
     * one.
     */
    private void updatePageTitle(EntityBase entity) {
        String title = null;
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage) entity).getFile();
            if (file != null)
                title = file.getName();
        } else if (entity instanceof BinderFile) {
            title = ((BinderFile) entity).getName();
        }
        if (actionPanel != null) {
            if (!TextUtils.isEmpty(title)) {
                actionPanel.setPageTitle(title);
            } else
                actionPanel.setPageTitle("");
        }
    }

    /**
     * A page inside a file shares the whole file; a loose page is shared by itself.
     */
    private void shareEntity(EntityBase entity) {
        if (presenter != null) {
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                if (page.getFile() != null) {
                    presenter.shareFile(page.getFile());
                } else {
                    presenter.sharePage(page);
                }
            } else if (entity instanceof BinderFile) {
                presenter.shareFile((BinderFile) entity);
            }
        }
    }


    /**
     * True only when the file's current signee equals my signee and that signee's status is 2.
     */
    private boolean isMyTurnToSign() {
        SignatureFile signatureFile = presenter.getCurrentSignFile();
        if (signatureFile != null) {
            EntityBase currentSignee = signatureFile.getCurrentSignee();
            BinderSignee me = signatureFile.mySignee();
            if (currentSignee != null && me != null && currentSignee.equals(me)
                    && signatureFile.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Set through the "binder-clip" argument by whoever opened this screen.
     */
    private boolean isClipBinder() {
        Bundle bundle = getArguments();
        return bundle != null && bundle.getBoolean("binder-clip", false);
    }

    /**
     * Both the presenter's check and, when a chat config exists, the chat's e-sign switch must
     * allow it.
     */
    private boolean canSignCurrentPage() {
        boolean signSupport = presenter.isSignSupported(getCurrentPage());
        if (chatConfig != null) {
            signSupport = signSupport && chatConfig.isESignEnabled();
        }

        return signSupport;
    }

    /**
     * Write permission, the global flag and, if present, the chat switch must all allow position
     * comments.
     */
    private boolean canAddPositionComment() {
        if (!canWrite()) {
            return false;
        }

        if (!Flaggr.getInstance().isEnabled(R.bool.enable_position_comment)) {
            return false;
        }

        if (chatConfig != null) {
            return chatConfig.isPositionCommentEnabled();
        }

        return true;
    }

    /**
     * Prompts the user to add fields when the presenter says assignment cannot be finished yet.
     */
    private void handleDoneAssignFields() {
        if (presenter != null) {
            if (presenter.checkCanDoneAssignField()) {
                confirmAssignFieldDone();
            } else {
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Add_fields_for_your_signers),
                        ApplicationDelegate.getString(R.string.Fields_show_your_signers_where_to_sign_or_enter_information), R.string.Dismiss, null);
            }
        }
    }

    /**
     * The network is checked again when the user confirms. The sign file submitted is the file of
     * the primary page, or the file itself.
     */
    private void showSubmitSignConfirm() {
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_save_and_submit),
                R.string.Submit, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        if (!AndroidUtils.checkNetwork(ApplicationDelegate.getContext())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidUtils.checkNetwork(ApplicationDelegate.getContext());
                                }
                            });
                            return;
                        }

                        if (presenter != null) {
                            EntityBase entity = getPrimaryFragment().getPage();
                            if (entity instanceof BinderPage) {
                                presenter.onSignConfirm(((BinderPage) entity).getFile());
                            } else if (entity instanceof BinderFile) {
                                presenter.onSignConfirm((BinderFile) entity);
                            }
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * Stage 3 shows the sign file's info. Otherwise a page shows its file's info, and a page
     * without a file shows nothing.
     */
    private void openCurrentFileInfo() {
        EntityBase page;
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            page = presenter.getCurrentSignFile();
        } else {
            page = getCurrentPage();
        }

        if (page != null) {
            Bundle bundle = new Bundle();
            BinderFile binderFile = null;
            if (page instanceof BinderFile) {
                binderFile = (BinderFile) page;
            } else if (page instanceof BinderPage) {
                binderFile = ((BinderPage) page).getFile();
            }

            if (binderFile != null) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setSignFile(page instanceof SignatureFile);
                binderFileVO.copyFrom(binderFile);
                bundle.putParcelable("vo", Parcels.wrap(binderFileVO));
                UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FileInfoFragment.class, bundle);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * One-shot: the "autoEnableComment" key is removed from the arguments, so later page
     * selections do not open the flow again. With no opened page, the sign file's flow opens
     * instead.
     */
    private void openFlowIfRequested() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            boolean enable = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            EntityBase openedPage = getOpenedPage();
            EntityBase currentPage = getCurrentPage();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (enable) {
                if (openedPage != null && openedPage.equals(currentPage)) {
                    presenter.preNavigateToFlow(openedPage, args, true);
                } else if (openedPage == null) {
                    presenter.preNavigateToFlow(presenter.getCurrentSignFile(), args, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    /**
     * Clears every sign-related value in the singleton, so the next screen starts at stage 0 with
     * no signee, paths or flags.
     */
    private void resetSignState() {
        if (AnnotationDataMgr.getInstance().getSignStage() != 0) {
            AnnotationDataMgr.getInstance().setSignStage(0);
        }

        AnnotationDataMgr.getInstance().setCurrentSignee(null);
        AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(null);
        AnnotationDataMgr.getInstance().setMySignaturePath(null);
        AnnotationDataMgr.getInstance().setMyInitialPath(null);
        AnnotationDataMgr.getInstance().setAnonymousSign(false);
        AnnotationDataMgr.getInstance().setDeclined(false);
    }

    /**
     * Enables or disables position comments on the primary page and registers this fragment as the
     * drag listener. Without write access, any comment being typed is closed.
     */
    private void updatePositionCommentState() {
        if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
            ((PageFragment) mPagerAdapter.getPrimaryItem()).setPositionCommentEnable(canAddPositionComment());
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).setPositionCommentDragListener(this);
            }
        }
        //disable position comment layer
        if (!canWrite()) {
            doneCreatePositionComments();
        }
    }

    private void showOriginalImage() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.showOriginalImage();
        }
    }

    /**
     * updateSigneeList(true) hides the signee strip and auto-selects the first signee. Signing
     * starts only after initSign succeeds and the activity still exists, both when reloading and
     * again when posting.
     */
    private void startSignNow2() {
        updateSigneeList(true);
        applyActionBarTopMargin();
        onEditMode(true);
        setupAnnotationData();
        presenter.initSign(presenter.getCurrentSignFile(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i("PageView", "startSignNow: success");
                if (getActivity() != null) {
                    reloadSignFile(presenter.getCurrentSignFile());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getPrimaryFragment().startSign(true);
                                actionPanel.showSignPanel(true);
                                actionPanel.setTitle(ApplicationDelegate.getString(R.string.Sign_Document));
                                updatePaginationBar();
                                actionPanel.hideActionPanel();
                                actionPanel.showActionBarRightButton(true, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("PageView", "startSignNow: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Asks for the camera permission group 20210. cameraEnabled decides between the full-screen
     * and floating camera, using the stored cameraId.
     */
    private void startFullscreenCamera() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        mPermissionHelper.checkAndRequestPermissions(activity, 20210, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");
                if (cameraEnabled) {
                    startFullScreenCamera(cameraId);
                } else {
                    startFloatingCamera(cameraId);
                }
            }
        });
    }

    /**
     * With the fullscreen flag set, the screen-capture consent screen opens and onActivityResult
     * starts recording. Otherwise recording starts straight away.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startClipCapture() {
        if (clipEnabled) {
            if (Flaggr.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 129);
            } else {
                doRecord(true);
            }
        } else {
            doRecord(true);
        }
    }

    /**
     * Stops the camera and unbinds only when a connection exists, then stops the service. With no
     * connected service it only logs.
     */
    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context == null) return;

        if (floatingServiceConnection != null) {
            floatingWindowService.stopCamera();
            context.unbindService(floatingServiceConnection);
            floatingServiceConnection = null;
        }

        context.stopService(new Intent(context, FloatingWindowService.class));
    }

    /**
     * Posted so it acts on the new primary fragment: stage 1 assigns fields, stage 2 signs with
     * false and stage 4 with true.
     */
    private void updateAccordingToSignStatus2() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    getPrimaryFragment().startAssignFields();
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    getPrimaryFragment().startSign(false);
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                    getPrimaryFragment().startSign(true);
                }
            }
        });
    }

    /**
     * Pushes the pager below the action bar. The cast expects LinearLayout params.
     */
    private void applyActionBarTopMargin() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPager.getLayoutParams();
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
    }

    /**
     * Shows the page's position within its own file, not within the adapter. Example: the adapter
     * is at 7 and the page is index 2 of a 5-page file, so the bar reads "page 3 of 5". Stages 1
     * and 2 lift the bar above their bottom bars.
     */
    private void updatePaginationBar() {
        int current = mPager.getCurrentItem();
        int total = mPagerAdapter.getCount();
        EntityBase entity = mPagerAdapter.getPage(current);
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage) entity).getFile();
            if (file != null && file.getPageCount() > 0) {
                current = file.getPages().indexOf(entity);
                total = file.getPageCount();
            }
            actionPanel.showPaginationView(true);
        } else {
            actionPanel.showPaginationView(false);
        }
        int paginationBarMargin = 0;
        //for signing, adjust the pagination bar
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            paginationBarMargin = ApplicationDelegate.getDimen(R.dimen.dimen_86);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            paginationBarMargin = ApplicationDelegate.getDimen(R.dimen.dimen_188);
        }

        String paginationTitle = getString(R.string.page_index_of_page_number,
                current + 1, total);
        boolean hasMulPages = total == 1 ? false : true;
        actionPanel.updatePaginationBar(paginationTitle, hasMulPages, paginationBarMargin);
        actionPanel.updatePaginationButtons(current, total);
    }

    private void updateSigneeProgress() {
        if (presenter != null && presenter.getCurrentSignFile() != null) {
            SignatureFile signatureFile = presenter.getCurrentSignFile();
            BinderSignee mine = signatureFile.mySignee();
            if (mine != null) {
                if (bottomLayout != null && bottomLayout.getVisibility() == View.GONE) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                if (itemsToFillText != null) {
                    itemsToFillText.setText(getResources().getQuantityString(R.plurals.number_items_to_fill_in, mine.getElementCount(), mine.getElementCount()));
                }
                int signByMeCount = presenter.getSignedElementCount();
                if (pageSubtitleView != null) {
                    pageSubtitleView.setText(signByMeCount + "/" + mine.getElementCount());
                }
                if (signProgressBar != null) {

                    // The maximum is count × 100 so the animation has fine steps. With 4 fields
                    // and 1 signed, the maximum is 400 and the bar animates to 100.
                    signProgressBar.setMax(mine.getElementCount() * 100);
                    if (signByMeCount == 0) {
                        signProgressBar.setProgress(mine.getElementCount());
                    } else {
                        animateProgress(signProgressBar, signByMeCount);
                    }
                }
                // When every one of my fields is signed the button reads Submit, which onNextSign
                // treats as a request to submit.
                if (brandingButton != null) {
                    if (signByMeCount == mine.getElementCount()) {
                        brandingButton.setText(ApplicationDelegate.getString(R.string.Submit));
                        actionPanel.showActionBarRightButton(true, true);
                    } else {
                        brandingButton.setText(ApplicationDelegate.getString(R.string.Next));
                        actionPanel.showActionBarRightButton(false, false);
                    }
                }

            }
        }
    }

    /**
     * A checked signee while a field is selected commits that field first; the fields are rebuilt
     * only if that succeeds. Position 0 is set up after 50 ms and other positions at once.
     */
    @Override
    public void onItemClick(final BinderSignee signee, final int position, boolean isChecked) {
        if (getPrimaryFragment() != null) {
            if (getPrimaryFragment().isElementSelected() && isChecked) {
                getPrimaryFragment().doneSelectedElement(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        setupSignFields(signee, position);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
            } else {
                // the first signee is set up after a short delay
                if (position == 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupSignFields(signee, position);
                        }
                    }, 50);
                } else {
                    setupSignFields(signee, position);
                }
            }
        }
    }

    /**
     * Stage 3 targets the presenter's sign file. Otherwise it targets the current page, or the
     * opened page when there is none. A file whose original resource has status 20 and which has
     * no first page yields null.
     */
    private EntityBase resolveSignTarget() {
        int stage = AnnotationDataMgr.getInstance().getSignStage();
        if (stage == 3) {
            if (presenter != null) {
                return presenter.getCurrentSignFile();
            }
        } else {
            EntityBase page = getCurrentPage();
            if (page == null) {
                page = mOpenedPage;
            }
            if (page instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) page;
                BinderResource resource = binderFile.getOriginalResource();
                if (resource != null && resource.getStatus() == 20
                        && binderFile.getFirstPage() == null) {
                    return null;
                }
            }
            return page;
        }
        return null;
    }

    /**
     * Builds the menu from the sign status. Statuses 0 and 40 offer activities, rename and delete
     * for the creator. Status 30 offers share and download once a converted PDF exists. Status 20
     * offers activities unless it is my turn, plus rename and delete for the creator.
     */
    private void showFileActionMenu(final View anchorView) {
        SignatureFile signatureFile = presenter.getCurrentSignFile();
        List<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(-10, R.string.File_Info));
        boolean hasWritePermission = hasWritePermission();

        //check permission
        boolean canShare = presenter != null && presenter.hasShareOption();
        if (chatConfig != null) {
            canShare = canShare && chatConfig.isShareFileEnabled();
        }
        boolean canDownload = (chatConfig == null || chatConfig.isDownloadEnabled())
                && UIDevice.isPermissionDeclared(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean canDeleteFile = isFileNotExpired(signatureFile);
        switch (signatureFile.getSignStatus()) {
            case 0:
            case 40: {
                actionItems.add(new ActionItem(12, R.string.Sign_Activities));
                if (hasWritePermission && signatureFile.getCreator().isMyself()) {
                    actionItems.add(new ActionItem(5, R.string.Rename_File));
                    if (canDeleteFile) {
                        if (presenter != null && presenter.ownerHasDelegate()) {
                            if (presenter != null && presenter.isDelegateOrOwner()) {
                                actionItems.add(new ActionItem(4, R.string.Delete_File));
                            }
                        } else {
                            actionItems.add(new ActionItem(4, R.string.Delete_File));
                        }
                    }
                }
                break;
            }
            case 30: {
                actionItems.add(new ActionItem(12, R.string.Sign_Activities));
                if (canWrite() && !mBinder.isAnonymousBinder()) {
                    if (canShare && signatureFile.getConvertedPdf() != null) {
                        actionItems.add(new ActionItem(0, R.string.Share));
                    }
                    if (canDownload && signatureFile.getConvertedPdf() != null) {
                        actionItems.add(new ActionItem(11, R.string.Download));
                    }
                }
                break;
            }
            case 20:
                if (signatureFile.getCurrentSignee() != null) {
                    if (!signatureFile.getCurrentSignee().getActor().isMyself()) {
                        actionItems.add(new ActionItem(12, R.string.Sign_Activities));
                    }
                }
                if (hasWritePermission && signatureFile.getCreator().isMyself()) {
                    actionItems.add(new ActionItem(5, R.string.Rename_File));
                    if (canDeleteFile) {
                        if (presenter != null && presenter.ownerHasDelegate()) {
                            if (presenter != null && presenter.isDelegateOrOwner()) {
                                actionItems.add(new ActionItem(4, R.string.Delete_File));
                            }
                        } else {
                            actionItems.add(new ActionItem(4, R.string.Delete_File));
                        }
                    }
                }
                break;
        }

        PopupMenu popup = new PopupMenu(getActivity(), anchorView);
        for (int index = 0; index < actionItems.size(); index++) {
            ActionItem action = actionItems.get(index);
            popup.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleSignStatusAction(item.getItemId());
                return false;
            }
        });
        popup.show();
    }

    /**
     * Safe to call before the panel exists or after it is released.
     */
    private void setIdleHandlerEnabled(boolean flag) {
        if (actionPanel != null) {
            actionPanel.enableIdleHandler(flag);
        }
    }

    private static final String ADD_TO_DO_DIALOG_TAG = "add_to_do_dlg";
    private static final String RENAME_DIALOG_TAG = "rename_dlg";

    private static final int REQ_CODE_SYSTEM_WINDOW_PERMISSION = 109;

    /**
     * The web page editing is started.
     *
     * @param page
     */
    @Override
    public void onWebPageEditStarted(BinderPage page) {
        // A null page is ignored; otherwise the presenter is asked to edit the web note.
        if (presenter != null && page != null)
            presenter.editWebNote(page);
    }

    /**
     * Download current page.
     */
    private void downloadCurrentPage() {
        // Uses permission group 20160, the same one onDownloadRequested asks for. In stage 3 the
        // sign file replaces the current page, so the file branch runs.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        //Check permission
        PermissionHelper.ResultListener resultListener = new PermissionHelper.ResultListener() {

            @Override
            public void onAllPermissionsGranted(int requestCode) {
                EntityBase currentEntity = getCurrentPage();
                if (AnnotationDataMgr.getInstance().getSignStage() == 3)
                    currentEntity = ((PagerPresenter) presenter).getCurrentSignFile();

                // Both callbacks ask the presenter for download URLs: a set of pages, possibly
                // needing conversion, or a single resource. onRequestDownloadUrlSuccess finishes
                // the download.
                if (currentEntity != null && currentEntity instanceof BinderPage) {
                    DownloadUtils.downloadByPage(getActivity(), (PageElementsDataProvider) presenter, (BinderPage) currentEntity, new DownloadUtils.OnDownloadCallback() {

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
     * Like startMySign for a file, but it jumps to the given page before signing and does not ask
     * for signee elements.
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
     * The dialog's entity is the file the entity belongs to; a page without a file is renamed as a
     * page. The default text is the name without its extension, or "Page N" from the page's
     * position, for example position 0 gives "Page 1".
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

        String name = BinderPageUtil.getPageName(entity);
        if (!TextUtils.isEmpty(name)) {
            // remove its file extension.
            renameExtras.putString("defaultText", CoreFileUtil.getFileNameNoExtend(name));
        } else {
            int position = super.getPagePosition(entity);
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
     * Fills the singleton with labels, density and resources. The checkbox and resize-handle
     * drawables are written once as PNG files in the temp folder and reused later. The sign status
     * is then reset, and anonymous binders get a temporary SVG path.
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

        if (mBinder != null && mBinder.isAnonymousBinder()) {
            AnnotationDataMgr.getInstance().setAnonymousTmpSvgPath(ApplicationDelegate.getTempFolder());
        }
    }

    /**
     * Only a local copy with a registered copy listener fires the event.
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

    /**
     * Clears the shared helper before reusing it, then saves with options from the presenter's
     * element data.
     */
    private void saveToAlbum(EntityBase entity) {
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(entity);
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    /**
     * Exceptions from the panel are only printed, so the camera view is still unbound afterwards.
     */
    private void stopFullScreenCamera(boolean record2mxcore) {
        Log.i(TAG, "stopFullScreenCamera");
        if (null != actionPanel) {
            try {
                actionPanel.stopCamera(record2mxcore);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bindCameraView(null);
    }

    /**
     * A configured value of -1 or below turns expiry off. Otherwise the age in milliseconds is
     * compared with it: created 10 s ago (10000) against 60000 gives true. Entities of any other
     * type count as expired.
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

    /**
     * Acts only when the current sign file has signees. It shows the assign row and loads the
     * ordered signees; isInit hides the strip and triggers auto-selection.
     */
    private void updateSigneeList(boolean isInit) {
        if (signeeListAdapter != null && presenter.getCurrentSignFile() != null && presenter.getCurrentSignFile().getOrderedSignees().size() > 0) {
            if (assignFieldLayout != null) {
                assignFieldLayout.setVisibility(View.VISIBLE);
            }
            signeeListAdapter.setBinderSignees(presenter.getCurrentSignFile().getOrderedSignees());
            signeeListAdapter.notifyDataSetChanged();
            if (isInit) {
                if (signeeRecyclerView != null)
                    signeeRecyclerView.setVisibility(View.GONE);
            }
            autoSelectFirstSignee(isInit);
        }
    }

    private Parcelable getFolderParcelable() {
        Bundle bundle = getArguments();
        Parcelable vo = null;
        if (bundle != null)
            vo = bundle.getParcelable("folder");
        return vo;
    }

    /**
     * If the element is on another page, the current selection is committed and the pager jumps.
     * The selection then happens on a later turn, so it reaches the new primary fragment.
     */
    private void selectSignatureElement(final BinderSignatureElement element) {
        // first go to the page if it's different from the current page
        EntityBase page = presenter.getPageByElement(element);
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
            getPrimaryFragment().doneSelectedElement();
            getPrimaryFragment().selectElementById(element.getId());
        }
    }

    /**
     * Starts the action panel's camera and binds its view to the clip client. Running annotation
     * is stopped. A failure closes a clip-binder screen.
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
     * Ids match those added in onPageMoreClick: -10 info, 0 share, 1 copy, 2 rotate, 4 delete, 5
     * rename, 8 original image, 9 to-do, 10 copy address, 11 download; 3 saves to the album.
     */
    private void handleActionPanelAction(int action) {
        switch (action) {
            case -10:
                openCurrentFileInfo();
                break;
            case 0:
                shareEntity(getCurrentPage());
                break;
            // A page copies its whole file; showCopyFileDialog ignores a null file.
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
     * Anonymous viewers whose turn it is get the right button; otherwise statuses 30, 40, 0 and 20
     * show the image button. For others, it is my unsubmitted turn at status 20 that shows the
     * right button. Otherwise statuses 30, 40 and 0 show the image button, and status 20 hides it
     * only when there is no current signee or my turn is unsubmitted.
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
     * Same ids as the page menu, but each acts on the presenter's current sign file; 12 opens
     * SignStatusFragment for it.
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
     * Done starts disabled; getView's text watcher turns it on once there is text. The entity's
     * type decides whether a page VO or a file VO is stored.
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
     * On API 23 and above, without overlay permission the system settings screen opens and the
     * method returns. That result later restarts the camera with the cameraId field, not this
     * argument. Otherwise the service is bound with the camera source and the status bar height.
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
            if (floatingServiceConnection == null) {
                floatingServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, "onServiceConnected");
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



    /**
     * The message differs for sign files. A page deletes the file it belongs to; without a file,
     * no entity extra is set.
     */
    private void showDeleteFileDialog(EntityBase object) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Dlg_title_delete_file);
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
     * Without cross-binder copy, only folders of this binder are offered; otherwise the user picks
     * a binder first. The action id 124 and module 0 go along in the bundle.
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

    /**
     * true asks for permission group 20190, creates a clip client, enters local mode and records
     * the pager to a new file. false stops the panel and cameras, shows progress and stops
     * recording; onRecordStopped then hides the progress.
     */
    @TargetApi(21)
    private void doRecord(boolean record) {
        if (!clipEnabled) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        if (record) {
            final FragmentActivity activity = getActivity();
            if (activity == null) return;
            this.mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
                    // The fullscreen client needs the screen density and the record service that
                    // took the projection result.
                    if (clipEnabled) {
                        if (Flaggr.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            clipClient = new VideoClipClientImpl(getContext(), metrics.densityDpi);
                            ((VideoClipClientImpl) clipClient).setRecordService(recordService);
                        } else {
                            clipClient = new BelrazoClipClientImplForL(getContext());
                        }
                    }
                    clipClient.setOnRecordListener(PagerFragmentImpl.this);
                    if (presenter != null) {
                        presenter.setLocalMode(true);
                    }
                    clipClient.setRecordedView(mPager);
                    String path = newRecordingPath();
                    clipClient.startRecording(path);
                    clipClient.setCameraView(cameraView);
                }
            });
        } else {
            if (actionPanel != null) {
                actionPanel.onRecStopped();
            }
            showProgress();
            if (presenter != null) {
                presenter.setLocalMode(false);
            }
            if (clipEnabled) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            clipClient.stopRecording();
        }
    }

    /**
     * Ignored when there is no presenter.
     */
    private void createSignFileForCurrentPage() {
        if (presenter != null) {
            presenter.createSignFile(getCurrentPage());
        }
    }

    /**
     * Builds record/note followed by the current time in milliseconds and ".mp4" under the app
     * data folder, creating the folder and an empty file. The time makes each name new.
     */
    private String newRecordingPath() {
        String fileName = "record/note" + System.currentTimeMillis() + ".mp4";
        File recordedFile = new File(ApplicationDelegate.getInstance()
                .getAppDataFolder(), fileName);
        if (!recordedFile.exists()) {
            recordedFile.getParentFile().mkdirs();
            try {
                recordedFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return recordedFile.getAbsolutePath();
    }
    
    /**
     * Stores the sign file VO in the fragment arguments under BinderFileVO.KEY. mOpenedPage
     * becomes the file's first page, the page onCreate's restore jumps back to.
     */
    private void reloadSignFile(final SignatureFile file) {
        // set signer name.
        currentSignerName = UserNameUtil.getActorFullName(file.getCreator());
        // The file to sign is the one opened now, also for the fragment recreated from its arguments.
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        fileVO.setSignFile(true);
        getArguments().putParcelable(BinderFileVO.KEY, Parcels.wrap(fileVO));
        mOpenedPage = file.getFirstPage();
        if (presenter != null) {
            presenter.reloadPages(file);
        }
    }

    /**
     * Keeps the view for future clip clients and updates the current one if recording is set up.
     */
    private void bindCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (this.clipClient != null) {
            this.clipClient.setCameraView(cameraView);
        }
    }
    /**
     * Does nothing without a current signee. Otherwise signing starts 100 ms later. After another
     * 50 ms, progress is refreshed and onNextSign selects the first element to fill.
     */
    private void showSign(final SignatureFile file) {
        // set signer name.
        currentSignerName = UserNameUtil.getActorFullName(file.getCreator());
        BinderSignee signee = file.getCurrentSignee();
        if (signee == null) {
            Log.e(TAG, "showSign: no signee!");
            return;
        }
        UserObject actor = signee.getActor();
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
     * View and Cancel both report to this fragment; getView supplies the password box, and
     * onClickPositive reads it.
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
    /**
     * Clicks the first signee only when reselecting; position 0 takes the delayed path of
     * onItemClick.
     */
    private void autoSelectFirstSignee(boolean cpReselecting) {
        if (signeeListAdapter != null) {
            BinderSignee firstSignee = signeeListAdapter.getBinderSignee(0);
            if (firstSignee != null && cpReselecting) {
                onItemClick(firstSignee, 0, false);
            }
        }
    }
    /**
     * Rebuilds the five draggable field buttons in the colors at index color, which callers pass
     * as the signee's position. The signee becomes the assignee with those colors. Each long press
     * commits the selected element, starts a drag carrying a text tag and disables its button
     * until notifyFieldStateChange.
     */
    private void setupSignFields(BinderSignee signee, int color) {
        if (dragInProgress) return;
        if (assignFieldsLayout != null) {
            assignFieldsLayout.removeAllViews();
        }
        if (signerColors == null) {
            signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
        }
        if (signerHandlerColors == null) {
            signerHandlerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_handler_color);
        }
        signee.getElements();
        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        childLayoutParams.leftMargin = ApplicationDelegate.getDimen(R.dimen.dimen_12);
        initialsFieldButton = new SignFieldButton(ApplicationDelegate.getContext());
        initialsFieldButton.setLayoutParams(childLayoutParams);
        // The button stored in initialsFieldButton is labelled Signature and its drag carries
        // "signature".
        initialsFieldButton.setTitleAndIcon(ApplicationDelegate.getString(R.string.Signature), R.drawable.sign_signature,
                Color.parseColor(signerColors[color]),
                Color.parseColor(signerHandlerColors[color]),
                true);
        initialsFieldButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().doneSelectedElement();
                }
                ClipData.Item item = new ClipData.Item("signature");
                ClipData data = new ClipData("value", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                initialsFieldButton.startDrag(data, shadow, initialsFieldButton, 0);
                dragInProgress = true;
                initialsFieldButton.setEnabled(false);
                return true;
            }
        });
        assignFieldsLayout.addView(initialsFieldButton);

        dateFieldButton = new SignFieldButton(ApplicationDelegate.getContext());
        dateFieldButton.setLayoutParams(childLayoutParams);
        // The button stored in dateFieldButton is labelled Initials and its drag carries "ab".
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
        // Only the last button gets a right margin. The layout params object is shared with the
        // earlier buttons, so they may pick up this change too.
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
        UserObject actor = signee.getActor();
        actor.setSignFieldColor(Color.parseColor(signerColors[color]));
        actor.setSignFieldHandlerColor(Color.parseColor(signerHandlerColors[color]));
        actor.setInitials(UserNameUtil.getInitials(actor));
        actor.setAnonymousUser(signee.isAnonymousSignee());
        AnnotationDataMgr.getInstance().setAssignee(actor);
        AnnotationDataMgr.getInstance().setFieldColor(Color.parseColor(signerColors[color]));
    }

    /**
     * Binds the sign bar views; the Next/Submit button's click comes to onClick.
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
     * Animates over 1000 ms from the current value to c × 100; equal values skip the animation.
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
