/*
 * Shows a binder's folders and files in a RecyclerView, as a list or a grid, and turns taps, menus
 * and dialogs into calls on a FilesPresenter. The presenter answers through the FilesView
 * callbacks (setListItems, navigateTo, the notify methods and the onFile success and failure
 * methods), which update the adapter and the header. Shared state lives in fields: sort and view
 * mode, the wrapped current folder, the multi-select flag, and the files waiting on dialogs for
 * signing, deleting, cancelling an upload and downloading. onCreate must build binderObject and
 * the presenter before onViewCreated uses them. A chat controller, when one is registered, can
 * take over adding, sharing, copying and moving, and its 2FA listener can gate the options sheet,
 * select mode and the add panel.
 */
package com.belrazo.binder.ui.files;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import icepick.Icepick;

import org.parceler.Parcels;

/**
 * The fragment is the presenter's FilesView and also the listener for its own buttons, the
 * adapter's row events, the move/copy popup, the divider decoration and its AlertDialogFragments.
 * Every one of those callbacks comes back into the methods below, which is why so many interfaces
 * are listed here.
 */
public class FilesFragment extends MXFragment implements com.belrazo.binder.ui.files.FilesView, android.view.View.OnClickListener, android.widget.AdapterView.OnItemClickListener, FilesAdapter.OnFileItemClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener, com.belrazo.binder.ui.widget.DividerItemDecoration.OnDividerListener, com.belrazo.binder.ui.common.AlertDialogFragment.ViewDelegate, com.belrazo.binder.ui.common.AlertDialogFragment.OnDismissListener {
    /**
     * These three values are the same event ids that showFileOptions stores as keys in its option
     * map and that onFileMenuItem and onFolderMenuItem switch on: 4 is share, 7 is rename and 8 is
     * delete.
     */
    public static final int MENU_ID_DELETE = 8;
    public static final int MENU_ID_RENAME = 7;
    public static final int MENU_ID_SHARE = 4;
    /**
     * Used as the tag for every Log call here, including the calls made from the anonymous 2FA,
     * to-do and download callbacks.
     */
    public static final String TAG = "files_fragment";
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private ProgressBar progressBar;
    /**
     * Built in onCreate, with only its object id set by this class, from the "binder_id" argument
     * or else from the "UserBinderVO" argument. onViewCreated, signFile, declineSignFile,
     * setListItems and openFile all dereference it, so the fragment needs one of those two
     * arguments.
     */
    private BinderObject binderObject;
    private ConversationModelDelegate conversationDelegate;
    /**
     * Set while the cancel-upload confirmation is showing. notifyFilesItemsUpdated uses it to
     * dismiss that dialog once the same file arrives as a server file, and it is cleared there and
     * again in onDestroy.
     */
    private AlertDialogFragment uploadingDialog;
    private Button selectButton;
    private Button selectAllButton;
    private Button addFileButton;
    private ImageButton closePanelButton;
    /**
     * The sign file last picked by signFile or declineSignFile. It is kept so that
     * onActivityResult can pass it to declineSign when the decline reason comes back from the
     * other screen.
     */
    private SignatureFile signatureFile;
    private TextView emptyTitleView;
    private TextView selectedNumView;
    /**
     * The options sheet showFileOptions currently has open. Its dismiss listener sets both this
     * field and pendingSignFile back to null.
     */
    private AlertDialog actionSheetDialog;
    /**
     * The sign file whose options sheet is open. onSignatureFilesDeleted closes the sheet when
     * this file is among the deleted ones, so no action runs on a file that is gone.
     */
    private SignatureFile pendingSignFile;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    /**
     * Looked up by binder id in onCreate, and null when no controller is registered under that id.
     * Whenever it or one of its listeners is null, the checks below fall back to this fragment's
     * own UI.
     */
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private ImageView viewModeIcon;
    private TextView sortTypeView;
    private ImageView sortDropdownIcon;
    private View listHeaderLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private FilesAdapter filesAdapter;
    private DividerItemDecoration dividerDecoration;
    private FileImportFragment fileImportFragment;
    private View addPageContainer;

    /**
     * Set by the Download option just before onDownloadRes runs. Both download callbacks clear it
     * once the presenter has been asked for a URL.
     */
    private BinderFile pendingDownloadFile = null;
    /**
     * This sort state is shared with the adapter and is also passed to the page viewer in
     * openFile, so pages open in the same order. DATE starts descending, and any other type starts
     * ascending when it is picked in the sort menu.
     */
    FilesAdapter.SortType mSortType = FilesAdapter.SortType.DATE;
    FilesAdapter.SortOrdering mOrdering = FilesAdapter.SortOrdering.DESC;
    /**
     * 0 means list and 1 means grid, as toggleViewMode flips them. On a fresh start it comes from
     * the "file_view_mode" setting, which defaults to 1 when unset.
     */
    int mLastViewMode;
    private View backToParentView;
    private TextView folderNameView;
    private FilesPresenter presenter;
    /**
     * True while rows are selectable. While it is set, shouldNotifyFileChange and
     * shouldNotifyFolderChange drop live updates so that the rows the user is choosing from stay
     * in place.
     */
    private boolean multiSelectMode;
    private android.widget.Button cancelButton;
    private View emptyView;
    /**
     * The current folder as wrapped by navigateTo, or null at the root. onViewCreated reopens that
     * folder through loadFiles when this is set.
     */
    Parcelable mParcelable;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private ViewFlipper viewFlipper;
    private BrandingStateImageView deleteButton;
    private ImageButton moveButton;
    private ImageButton shareButton;
    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    /**
     * Full name of the sign file's creator, recorded when a sign file is opened or declined, and
     * shown by showFileWasDeletedError.
     */
    private String actorName;

    /**
     * Rebuilds the UserBinder from the "UserBinderVO" argument on every call. It returns null when
     * the fragment has no arguments or when that argument is absent.
     */
    private UserBinder getUserBinder() {
        UserBinder userBinder = null;
        if (getArguments() == null) {
            return userBinder;
        }
        UserBinderVO user_binder_vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (user_binder_vo != null) {
            return user_binder_vo.toUserBinder();
        }
        return userBinder;
    }

    /**
     * Without an adapter this returns a new empty list; otherwise it returns whatever the adapter
     * gives back, which onMenuItemClick still checks for null before use.
     */
    private List<BinderFile> getSelectedFiles() {
        if (this.filesAdapter != null) {
            return this.filesAdapter.getSelectedFiles();
        }
        return new ArrayList();
    }

    /**
     * Does nothing once the presenter has been released in onDestroy; otherwise the presenter
     * opens the folder.
     */
    private void loadFiles(@NonNull BinderFolder binderFolder) {
        if (this.presenter != null) {
            this.presenter.openFolder(binderFolder);
        }
    }

    /**
     * Shares the whole selection in one presenter call. The share button that leads here is
     * enabled only for writers with a non-empty selection (see updateSelectionUi).
     */
    private void shareSelectedFiles() {
        List<BinderFile> list = getSelectedFiles();
        if (this.presenter != null) {
            this.presenter.shareFiles(list);
        }
    }

    /**
     * Switches the footer into import mode by showing the import panel and its close button and
     * hiding the add and select buttons. Visibility 0 is View.VISIBLE and 8 is View.GONE
     * throughout this class; hideAddPagePanel undoes each of these steps.
     */
    private void showAddPagePanel() {
        if (this.addPageContainer != null) {
            this.addPageContainer.setVisibility(0);
        }
        if (this.addFileButton != null) {
            this.addFileButton.setVisibility(8);
        }
        if (this.closePanelButton != null) {
            this.closePanelButton.setVisibility(0);
        }
        if (this.selectButton != null) {
            this.selectButton.setVisibility(8);
        }
    }

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    /**
     * Refreshes the select-mode footer from the adapter's current selection and the user's rights.
     * It runs on every check change, after select-all or deselect, and before each flipper switch.
     */
    private void updateSelectionUi() {
        boolean isWriter = this.presenter != null && this.presenter.canWrite();
        boolean selected = false;
        List<BinderFile> list;
        if (this.filesAdapter != null) {
            list = this.filesAdapter.getSelectedFiles();
            if (list != null) {
                if (list.size() > 0) {
                    // Any selection tints the count badge with the organization's branding color
                    // filter.
                    this.selectedNumView.getBackground().setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                } else {
                    int color;
                    // With nothing selected the badge turns grey: mxGrey40 on API 29 and above in
                    // dark mode, and mxGrey08 in every other case, including a detached fragment
                    // with no context.
                    if (Build.VERSION.SDK_INT < 29 || getContext() == null || !AndroidUtils.isDarkMode(getContext())) {
                        color = ApplicationDelegate.getColor(R.color.mxGrey08);
                    } else {
                        color = ApplicationDelegate.getColor(R.color.mxGrey40);
                    }
                    // MEASURED_STATE_MASK is 0xFF000000, whose RGB part is zero. The lighting
                    // filter multiplies each pixel's color by it to black and then adds the grey,
                    // so the badge becomes flat grey whatever its original color.
                    this.selectedNumView.getBackground().setColorFilter(new LightingColorFilter(ViewCompat.MEASURED_STATE_MASK, color));
                }
                // With three files selected the text is "3 " followed by the SELECTED string; with
                // none it shows "0 " and that string.
                this.selectedNumView.setText(list.size() + " " + ApplicationDelegate.getString(R.string.SELECTED));
                selected = !list.isEmpty();
                hasNoEmptyFile(list);
                list.isEmpty();
            }
        }
        if (this.moveButton != null) {
            this.moveButton.setEnabled(selected);
        }
        if (this.shareButton != null) {
            boolean isEnabled;
            // Sharing needs the presenter's share option and, when a chat config exists, its
            // share-file flag as well.
            boolean hasShare = this.presenter != null && this.presenter.hasShareOption();
            if (this.chatConfig != null) {
                hasShare = hasShare && this.chatConfig.isShareFileEnabled();
            }
            ImageButton imageButton = this.shareButton;
            // The button is enabled only for writers with at least one file selected, and it is
            // shown only when sharing is allowed and the user can write.
            isEnabled = this.presenter != null && this.presenter.canWrite() && selected;
            imageButton.setEnabled(isEnabled);
            imageButton = this.shareButton;
            isEnabled = hasShare && isWriter;
            imageButton.setVisibility(isEnabled ? 0 : 8);
        }
        // Delete is enabled by the same rule as share: a presenter, write access and a non-empty
        // selection.
        if (this.deleteButton != null) {
            if (this.presenter == null || !this.presenter.canWrite() || !selected) {
                this.deleteButton.setEnabled(false);
            } else {
                this.deleteButton.setEnabled(true);
            }
            // When the owner has a delegate, visibility depends on isDelegateOrOwner; otherwise it
            // depends on write access alone.
            if (this.presenter == null || !this.presenter.ownerHasDelegate() || this.presenter == null) {
                this.deleteButton.setVisibility(isWriter ? 0 : 8);
            } else {
                this.deleteButton.setVisibility(this.presenter.isDelegateOrOwner() ? 0 : 8);
            }
        }
        // The tag written here is what selectAllOrDeselect reads to decide which action the button
        // performs. When every item is selected the button offers Deselect; in any other case it
        // offers Select All.
        if (this.selectAllButton != null) {
            boolean allSelected = this.filesAdapter != null && this.filesAdapter.isAllItemsSelected();
            this.selectAllButton.setText(allSelected ? R.string.DESELECT : R.string.Select_All);
            this.selectAllButton.setTag(allSelected ? "deselect" : "select_all");
        }
    }

    /**
     * Sets a label for DATE, NAME and TYPE. Any other sort type leaves the previous text in place.
     */
    private void updateSortLabel() {
        if (this.mSortType == FilesAdapter.SortType.DATE) {
            this.sortTypeView.setText(R.string.File_Modified_Date);
        } else if (this.mSortType == FilesAdapter.SortType.NAME) {
            this.sortTypeView.setText(R.string.File_Name);
        } else if (this.mSortType == FilesAdapter.SortType.TYPE) {
            this.sortTypeView.setText(R.string.File_Type);
        }
    }

    /**
     * Flips between list (0) and grid (1), passing true so the choice is saved to "file_view_mode"
     * and used on the next fresh start.
     */
    private void toggleViewMode() {
        if (this.mLastViewMode == 0) {
            this.mLastViewMode = 1;
            showGridMode(true);
            return;
        }
        this.mLastViewMode = 0;
        showListMode(true);
    }

    /**
     * Adding a page closes the import panel and brings the normal footer back.
     */
    public void addPageButtonClicked() {
        hideAddPagePanel();
    }

    /**
     * A sign folder is always shown as a list with the view-mode icon hidden, and that is not
     * saved as the user's choice. Other folders and the root (null) return to the saved mode.
     */
    public void beforeFolderOpened(@Nullable BinderFolder folder) {
        if (folder == null || !folder.isSignFolder()) {
            if (this.mLastViewMode == 1) {
                showGridMode(false);
            } else {
                showListMode(false);
            }
            this.filesAdapter.showViewModeIcon(true);
        } else {
            showListMode(false);
            this.filesAdapter.showViewModeIcon(false);
        }
    }

    /**
     * Leaves select mode. It hides the count, turns off row selection, reloads the folder so that
     * changes dropped while selecting (see shouldNotifyFileChange) show up, and brings back the
     * normal footer.
     */
    public void cancelButtonPressed() {
        this.multiSelectMode = false;
        this.selectedNumView.setVisibility(8);
        if (this.filesAdapter != null) {
            this.filesAdapter.setSelectable(false);
        }
        if (this.presenter != null) {
            this.presenter.reloadCurrentFolder();
        }
        showFlipperChild(0);
    }

    /**
     * Runs only with network and an adapter. The row's source is cast to SignatureFile, so this
     * method is meant for sign-file rows only.
     */
    public void declineSignFile(int position) {
        if (AndroidUtils.checkNetwork(getContext()) && this.filesAdapter != null) {
            DecoratedFile decoratedFile = this.filesAdapter.getItem(position);
            if (decoratedFile != null) {
                this.signatureFile = (SignatureFile) decoratedFile.getSource();
                this.actorName = UserNameUtil.getActorFullName(this.signatureFile.getCreator());
                // The bundle copies this fragment's arguments and adds the sign file and the
                // binder. The screen opens for result 125, and onActivityResult handles that
                // result.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("KEY_SIGN_FILE", this.signatureFile);
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.copyFrom(this.binderObject);
                args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                UIDevice.showAdaptiveUIForResult(getActivity(), this, 125, Navigator.getActivity(8), DeclineSignReasonFragment.class.getName(), args);
            }
        }
    }

    /**
     * AlertDialogFragment asks for the dialog body here. The tag chosen when the dialog was shown
     * decides the layout, and any unknown tag gets null, meaning no custom view.
     */
    public View getView(AlertDialogFragment dlg) {
        String dlgTag = dlg.getTag();
        View rootView;
        if ("create_folder_dlg".equals(dlgTag)) {
            rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            ((EditText) rootView.findViewById(R.id.editText)).setHint(R.string.Enter_Folder_Name);
            return rootView;
        } else if ("create_todo_dlg".equals(dlgTag)) {
            // The to-do editor suggests mentions from mentionedPeopleAdapter, which
            // reloadBinderMembers and reloadBots fill.
            rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_auto_mention_edit, null);
            AutoMentionedTextView autoMentionedTextView = (AutoMentionedTextView) rootView.findViewById(R.id.editText);
            autoMentionedTextView.setAdapter(this.mentionedPeopleAdapter);
            autoMentionedTextView.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                public void onPerformFiltering(CharSequence title) {
                    if (FilesFragment.this.mentionedPeopleAdapter != null) {
                        FilesFragment.this.mentionedPeopleAdapter.setFilterString(title.toString());
                    }
                }
            });
            final AlertDialogFragment alertDialogFragment = dlg;
            // Done starts disabled (showTodoDialog sets it so) and turns on only when the text
            // holds something besides whitespace. For example, "  " keeps it off and " a" turns it
            // on.
            autoMentionedTextView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable arg0) {
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() > 0) {
                        alertDialogFragment.setPositiveEnable(true);
                    } else {
                        alertDialogFragment.setPositiveEnable(false);
                    }
                }
            });
            return rootView;
        } else if (!"rename_file_dlg".equals(dlgTag)) {
            return null;
        } else {
            rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            EditText editText = (EditText) rootView.findViewById(R.id.editText);
            editText.setSingleLine();
            final AlertDialogFragment alertDialogFragment2 = dlg;
            // The watcher is attached before setText below, so the default name itself sets the
            // Done button's state; a blank default leaves Done disabled.
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable arg0) {
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null || s.toString().trim().length() <= 0) {
                        alertDialogFragment2.setPositiveEnable(false);
                    } else {
                        alertDialogFragment2.setPositiveEnable(true);
                    }
                }
            });
            // Fills in the stored name and selects all of it, so the first keystroke replaces the
            // whole name.
            editText.setText(dlg.getArguments().getString("defaultText"));
            editText.selectAll();
            return rootView;
        }
    }

    public void hideProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(8);
        }
    }

    /**
     * Dividers go only under plain file rows. Folder headers, file headers, folder rows and
     * positions with no item get none.
     */
    public boolean isDividerEnabled(RecyclerView rv, int position, long layoutPos) {
        if (this.filesAdapter == null) {
            return false;
        }
        DecoratedFile decoratedFile = this.filesAdapter.getItem(position);
        if (decoratedFile == null) {
            return false;
        }
        if (decoratedFile.isFolderHeader() || decoratedFile.isFileHeader() || decoratedFile.isFolder()) {
            return false;
        }
        return true;
    }

    /**
     * Updates the header for the folder now shown, where null means the root, and tells the import
     * panel which folder new files go into.
     */
    public void navigateTo(@Nullable BinderFolder folder) {
        if (this.fileImportFragment != null) {
            this.fileImportFragment.setCurrentFolder(folder);
        }
        if (this.backToParentView != null) {
            // The back button slides in only when a folder opens while the button is hidden, and
            // it slides out whenever the root is shown. Moving from one subfolder to another
            // leaves it in place.
            if (folder == null || this.backToParentView.getVisibility() == 0) {
                if (folder == null) {
                    this.backToParentView.setVisibility(8);
                    this.backToParentView.startAnimation(this.slideOutAnimation);
                }
            } else {
                this.backToParentView.setVisibility(0);
                this.backToParentView.startAnimation(this.slideInAnimation);
            }
        }
        if (this.folderNameView != null) {
            this.folderNameView.setVisibility(folder != null ? 0 : 8);
            if (this.folderNameView.getVisibility() == 0) {
                this.folderNameView.startAnimation(this.fadeInAnimation);
            } else {
                this.folderNameView.startAnimation(this.fadeOutAnimation);
            }
            // A folder of type 10 is labelled with the Emails_Folder string instead of its own
            // name. A sign folder is labelled Signature_Files and hides the view-mode icon,
            // matching beforeFolderOpened.
            boolean visibilityFlag = true;
            if (folder == null || !folder.isSignFolder()) {
                if (folder != null) {
                    this.folderNameView.setText(folder.getType() == 10 ? getString(R.string.Emails_Folder) : folder.getName());
                } else {
                    this.folderNameView.setText("");
                }
            } else {
                this.folderNameView.setText(R.string.Signature_Files);
                visibilityFlag = false;
            }
            this.viewModeIcon.setVisibility(visibilityFlag ? 0 : 8);
        }
        // Saves the folder so that a recreated view can reopen it in onViewCreated. At the root
        // this is null, so nothing is reopened.
        if (folder != null) {
            BinderFolderVO fileParcel = new BinderFolderVO();
            fileParcel.copyFrom(folder);
            this.mParcelable = Parcels.wrap(fileParcel);
        } else {
            this.mParcelable = null;
        }
    }

    /**
     * Adds only files the adapter doesn't already hold, so a repeated notification doesn't
     * duplicate rows, and then sorts once for the whole batch.
     */
    public void notifyFilesItemsAdded(List<BinderFile> list) {
        if (list != null && this.filesAdapter != null) {
            for (BinderFile item : list) {
                if (shouldNotifyFileChange(item) && this.filesAdapter.getItem(item) == null) {
                    this.filesAdapter.add(item);
                }
            }
            this.filesAdapter.sort();
        }
    }

    /**
     * Each removal is followed by a full refresh, which also fires the data observer, so the empty
     * view follows right away.
     */
    public void notifyFilesItemsDeleted(List<BinderFile> list) {
        if (list != null && this.filesAdapter != null) {
            for (BinderFile file : list) {
                if (shouldNotifyFileChange(file)) {
                    this.filesAdapter.remove(file);
                    this.filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A file with convert status 10 only has its visible progress bar moved. Any other file is
     * updated in the adapter.
     */
    public void notifyFilesItemsUpdated(List<BinderFile> list) {
        if (list != null && this.filesAdapter != null) {
            boolean needUpdate = false;
            for (BinderFile file : list) {
                if (shouldNotifyFileChange(file)) {
                    if (file.getConvertStatus() == 10) {
                        updateFileUploadProgress(file);
                    } else {
                        needUpdate = true;
                    }
                    // needUpdate is never reset inside the loop. Once one file with another status
                    // has been seen, every later file that passes the check is updated in the
                    // adapter as well, status-10 files included.
                    if (needUpdate) {
                        this.filesAdapter.update(file);
                    }
                }
                // This check runs for every file, even in select mode. When the file named in the
                // cancel-upload dialog shows up as a server file, the dialog is dismissed and the
                // field released.
                if (this.uploadingDialog != null && this.uploadingDialog.isAdded()) {
                    Bundle bundle = this.uploadingDialog.getArguments();
                    String objectId = bundle.getString("objectId");
                    String itemId = bundle.getString("itemId");
                    if (file.isServerFile() && file.getObjectId().equals(objectId) && file.getId().equals(itemId)) {
                        this.uploadingDialog.dismiss();
                        this.uploadingDialog = null;
                    }
                }
            }
        }
    }

    public void notifyFilesOrderUpdated() {
        if (this.filesAdapter != null) {
            this.filesAdapter.sort();
        }
    }

    public void notifyFolderChanged(BinderFolder curFolder, BinderFolder parentFolder) {
    }

    /**
     * Unlike files, folders are added without a duplicate check and the list is sorted after each
     * single folder.
     */
    public void notifyFolderItemsAdded(List<BinderFolder> list) {
        if (list != null && this.filesAdapter != null) {
            for (BinderFolder folder : list) {
                if (shouldNotifyFolderChange(folder)) {
                    this.filesAdapter.add(folder);
                    this.filesAdapter.sort();
                }
            }
        }
    }

    public void notifyFolderItemsDeleted(List<BinderFolder> list) {
        if (list != null && this.filesAdapter != null) {
            for (BinderFolder folder : list) {
                if (shouldNotifyFolderChange(folder)) {
                    this.filesAdapter.remove(folder);
                    this.filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void notifyFolderItemsUpdated(List<BinderFolder> list) {
        if (list != null && this.filesAdapter != null) {
            for (BinderFolder folder : list) {
                if (shouldNotifyFolderChange(folder)) {
                    this.filesAdapter.update(folder);
                    this.filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void notifyPagesItemsDeleted(List<BinderPage> list) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 125 is the request code used by declineSignFile, and -1 is Activity.RESULT_OK, so a
     * cancelled screen declines nothing. The decline applies to the file saved in signatureFile.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 125 && resultCode == -1) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (this.presenter != null) {
                this.presenter.declineSign(this.signatureFile, reason);
            }
        }
    }

    /**
     * Returning true consumes Back. An open import panel closes first. Inside a folder, Back moves
     * to the parent folder. At the root the method returns false so the host can handle it. The
     * presenter must also be a FilesDataProvider for the cast to work.
     */
    public boolean onBackPressed() {
        if (this.addPageContainer != null && this.addPageContainer.getVisibility() == 0) {
            hideAddPagePanel();
            return true;
        } else if (this.presenter == null || ((FilesDataProvider) this.presenter).getCurrentFolder() == null) {
            return false;
        } else {
            navigateBack();
            return true;
        }
    }

    /**
     * The back arrow and the folder name both go up one level, and the sort label and its arrow
     * open the same sort menu.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            cancelButtonPressed();
        } else if (id == R.id.btn_file_delete) {
            deleteSelectedFiles();
        } else if (id == R.id.btn_back_to_parent) {
            navigateBack();
        } else if (id == R.id.btn_file_move) {
            showMoveCopyMenu(v);
        } else if (id == R.id.btn_file_share) {
            shareSelectedFiles();
        } else if (id == R.id.btn_folder_name) {
            navigateBack();
        } else if (id == R.id.btn_select) {
            startSelectMode();
        } else if (id == R.id.btn_select_all) {
            selectAllOrDeselect(v);
        } else if (id == R.id.btn_add_file) {
            onAddFileClicked();
        } else if (id == R.id.btn_close_panel) {
            hideAddPagePanel();
        } else if (id == R.id.iv_view_mode) {
            toggleViewMode();
        } else if (id == R.id.tv_sort_type || id == R.id.iv_sort_dropdown) {
            showSortMenu(v);
        }
    }

    /**
     * The keyboard is hidden after the base class has handled the button.
     */
    public void onClickNegative(AlertDialogFragment dlg) {
        super.onClickNegative(dlg);
        hideDialogKeyboard(dlg);
    }

    /**
     * Dispatches on the tag the dialog was shown with. Each branch reads its target from the
     * extras stored when the dialog was built, then hides the keyboard where the dialog has a text
     * field.
     */
    public void onClickPositive(AlertDialogFragment dlg) {
        super.onClickPositive(dlg);
        String dlgTag = dlg.getTag();
        if ("create_folder_dlg".equals(dlgTag)) {
            EditText editText = (EditText) dlg.getDialog().findViewById(R.id.editText);
            String title = editText.getText().toString();
            // A name made only of spaces creates no folder, because this dialog has no watcher to
            // disable Done. The keyboard is hidden either way.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim()) && this.presenter != null) {
                this.presenter.createFolder(title);
            }
            UIDevice.hideSoftKeyboard(getActivity(), editText);
        } else if ("create_todo_dlg".equals(dlgTag)) {
            EditText editText2 = (EditText) dlg.getDialog().findViewById(R.id.editText);
            String title2 = editText2.getText().toString();
            final AlertDialogFragment alertDialogFragment = dlg;
            // The mentioned user ids come from matching the text against the adapter's original
            // list of members and bots.
            if (title2.trim().length() > 0 && this.presenter != null) {
                this.presenter.addTodoItem(title2, MentionedPeopleUtil.getMentionedUserIds(title2, this.mentionedPeopleAdapter.getOriginalValues()), new Interactor.Callback<BinderTodo>() {
                    // Runs once the presenter has created the to-do. The file or page stored in
                    // the dialog's "entity" extra is then attached, rebuilt from its item id and
                    // object id only.
                    public void onCompleted(BinderTodo todoItem) {
                        UIDevice.showLongToast(FilesFragment.this.getActivity(), R.string.New_To_Do_added);
                        if (FilesFragment.this.presenter != null && todoItem != null) {
                            Object source = Parcels.unwrap(alertDialogFragment.getArguments().getParcelable("entity"));
                            if (source instanceof BinderFileVO) {
                                List<EntityBase> attachments = new ArrayList();
                                EntityBase binderFile = new BinderFile();
                                BinderFileVO binderFileVO = (BinderFileVO) source;
                                binderFile.setId(binderFileVO.getItemId());
                                binderFile.setObjectId(binderFileVO.getObjectId());
                                attachments.add(binderFile);
                                FilesFragment.this.presenter.addTodoAttachments(todoItem, attachments);
                            } else if (source instanceof BinderPageVO) {
                                List<EntityBase> attachments2 = new ArrayList();
                                EntityBase binderPage = new BinderPage();
                                BinderPageVO sourcePage = (BinderPageVO) source;
                                binderPage.setId(sourcePage.getItemId());
                                binderPage.setObjectId(sourcePage.getObjectId());
                                attachments2.add(binderPage);
                                FilesFragment.this.presenter.addTodoAttachments(todoItem, attachments2);
                            }
                        }
                    }

                    public void onError(int erroCode, String msg) {
                        Log.e(FilesFragment.TAG, "addTodoItem(), errorCode={}, message={}", Integer.valueOf(erroCode), msg);
                    }
                });
            }
            UIDevice.hideSoftKeyboard(getActivity(), editText2);
        } else if ("delete_file_dlg".equals(dlgTag)) {
            if (this.presenter != null) {
                // "entity" is set by confirmDelete for one file or folder, and "files" is set by
                // confirmDeleteSelected for a selection.
                if (dlg.getArguments().containsKey("entity")) {
                    BinderFileVO binderFileVO;
                    Object source = Parcels.unwrap(dlg.getArguments().getParcelable("entity"));
                    if (source instanceof BinderFileVO) {
                        binderFileVO = (BinderFileVO) source;
                        // Sign files go to the presenter as SignatureFile and plain files as
                        // BinderFile, each rebuilt from the ids in the value object.
                        if (binderFileVO.isSignFile()) {
                            if (binderFileVO.toSignatureFile().getSignStatus() == 30) {
                                showGenericError();
                                return;
                            }
                            this.presenter.deleteFiles(Arrays.asList(new BinderFile[]{binderFileVO.toSignatureFile()}));
                        } else {
                            this.presenter.deleteFiles(Arrays.asList(new BinderFile[]{binderFileVO.toBinderFile()}));
                        }
                    } else if (source instanceof BinderFolderVO) {
                        // A folder is rebuilt from its item id and object id only before it is
                        // deleted.
                        BinderFolder binderFolder = new BinderFolder();
                        BinderFolderVO binderFolderVO = (BinderFolderVO) source;
                        binderFolder.setId(binderFolderVO.getItemId());
                        binderFolder.setObjectId(binderFolderVO.getObjectId());
                        this.presenter.deleteFolder(binderFolder);
                    }
                } else if (dlg.getArguments().containsKey("files")) {
                    Object source2 = Parcels.unwrap(dlg.getArguments().getParcelable("files"));
                    // The list is built in selection order. One refused sign file aborts the whole
                    // batch before anything is deleted, and because of that early return select
                    // mode stays on.
                    if (source2 instanceof ArrayList) {
                        List<BinderFile> binderFiles = new ArrayList();
                        for (BinderFileVO binderFileVO2 : (ArrayList<BinderFileVO>) source2) {
                            if (binderFileVO2.isSignFile()) {
                                // As for one file: a signed file (status 30) refuses the delete.
                                if (binderFileVO2.toSignatureFile().getSignStatus() == 30) {
                                    showGenericError();
                                    return;
                                }
                                binderFiles.add(binderFileVO2.toSignatureFile());
                            } else {
                                binderFiles.add(binderFileVO2.toBinderFile());
                            }
                        }
                        this.presenter.deleteFiles(binderFiles);
                    }
                    // After a batch delete the fragment leaves select mode, which also reloads the
                    // current folder.
                    cancelButtonPressed();
                }
            }
        } else if ("rename_file_dlg".equals(dlgTag)) {
            EditText editText3 = (EditText) dlg.getDialog().findViewById(R.id.editText);
            String title3 = editText3.getText().toString();
            // Only an empty name is ignored here, since the Done button already stays disabled for
            // blank text. A folder is rebuilt from its two ids before the rename.
            if (!TextUtils.isEmpty(title3) && this.presenter != null) {
                Object source3 = Parcels.unwrap(dlg.getArguments().getParcelable("entity"));
                if (source3 instanceof BinderFileVO) {
                    BinderFileVO binderFileVO3 = (BinderFileVO) source3;
                    if (binderFileVO3.isSignFile()) {
                        if (binderFileVO3.toSignatureFile().getSignStatus() == 30) {
                            showGenericError();
                            return;
                        } else {
                            this.presenter.renameFile(binderFileVO3.toSignatureFile(), title3);
                        }
                    } else {
                        this.presenter.renameFile(binderFileVO3.toBinderFile(), title3);
                    }
                } else if (source3 instanceof BinderFolderVO) {
                    BinderFolder binderFolder2 = new BinderFolder();
                    BinderFolderVO binderFolderVO2 = (BinderFolderVO) source3;
                    binderFolder2.setId(binderFolderVO2.getItemId());
                    binderFolder2.setObjectId(binderFolderVO2.getObjectId());
                    this.presenter.renameFolder(binderFolder2, title3);
                }
            }
            UIDevice.hideSoftKeyboard(getActivity(), editText3);
        } else if ("cancel_uploading_dlg".equals(dlgTag) && this.presenter != null) {
            Bundle bundle = dlg.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            BinderFile resource = new BinderFile();
            resource.setObjectId(objectId);
            resource.setId(itemId);
            this.presenter.cancelUploadingFile(resource);
        }
    }

    /**
     * Icepick state is restored before super.onCreate. A non-empty "binder_id" argument takes
     * priority over "UserBinderVO"; with neither, binderObject, presenter and chatController all
     * stay null.
     */
    public void onCreate(Bundle savedInstanceState) {
        Icepick.restoreInstanceState(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String binderId = getArguments().getString("binder_id");
            if (!TextUtils.isEmpty(binderId)) {
                this.binderObject = new BinderObject();
                this.binderObject.setObjectId(binderId);
            } else {
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    this.binderObject = new BinderObject();
                    this.binderObject.setObjectId(userBinder.getBinderId());
                }
            }
            if (this.binderObject != null) {
                this.presenter = new FilesPresenterImpl();
                this.presenter.initialize(this.binderObject);
                // The controller is fetched under the binder's id with the key "ChatController".
                // Its config, when present, gates sharing and downloading throughout this class.
                this.chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(this.binderObject.getUserBinder().getBinderId(), "ChatController");
                if (this.chatController != null) {
                    this.chatConfig = this.chatController.getChatConfig();
                }
            }
        }
        // Created even when there is no presenter, so getView, reloadBinderMembers and reloadBots
        // always have an adapter to work with.
        this.mentionedPeopleAdapter = new MentionedPeopleAdapter(getActivity(), new ArrayList());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(R.layout.fragment_files, container, false);
        return this.mRootView;
    }

    /**
     * Unregisters the observer added in onViewCreated, releases the presenter, and clears the
     * shared PageFeedShareHelper, which a share has pointed at this activity and presenter.
     */
    public void onDestroy() {
        if (this.filesAdapter != null) {
            this.filesAdapter.unregisterAdapterDataObserver(this.adapterDataObserver);
        }
        if (this.presenter != null) {
            this.presenter.cleanup();
            this.presenter = null;
        }
        PageFeedShareHelper.getInstance().cleanup();
        this.uploadingDialog = null;
        super.onDestroy();
    }

    /**
     * This call pairs with registerForContextMenu in onViewCreated.
     */
    public void onDestroyView() {
        if (this.presenter != null) {
            this.presenter.onViewDestroy();
        }
        unregisterForContextMenu(this.sortTypeView);
        super.onDestroyView();
    }

    public void onDismiss(AlertDialogFragment dlg) {
        hideDialogKeyboard(dlg);
    }

    /**
     * Runs only with a pending file and an attached activity. Once the permissions are granted,
     * DownloadUtils calls back with either a resource or a list of pages. Either way the presenter
     * is asked for a download URL, which arrives in onRequestDownloadUrlSuccess.
     */
    public void onDownloadRes() {
        if (this.pendingDownloadFile != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                this.mPermissionHelper.checkAndRequestPermissions(activity, 20160, new PermissionHelper.ResultListener() {
                    public void onAllPermissionsGranted(int requestCode) {
                        DownloadUtils.downloadByFile(FilesFragment.this.getActivity(), (PageElementsDataProvider) FilesFragment.this.presenter, FilesFragment.this.pendingDownloadFile, new DownloadUtils.OnDownloadCallback() {
                            public void onDownloadResource(String requestToken, BinderResource resource) {
                                if (FilesFragment.this.presenter != null) {
                                    FilesFragment.this.presenter.requestDownloadUrl(requestToken, resource);
                                }
                                FilesFragment.this.pendingDownloadFile = null;
                            }

                            public void onDownloadPages(String requestToken, List<BinderPage> list, boolean converted) {
                                if (FilesFragment.this.presenter != null) {
                                    FilesFragment.this.presenter.requestDownloadUrl(requestToken, list, converted);
                                }
                                FilesFragment.this.pendingDownloadFile = null;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * A tap first closes the import panel. A placeholder row then opens the new-folder dialog, a
     * folder row opens that folder, and any other row opens the file.
     */
    public void onFileCellClick(View v, int position, long id) {
        if (this.filesAdapter != null) {
            DecoratedFile decoratedFile = this.filesAdapter.getItem(position);
            if (decoratedFile != null) {
                hideAddPagePanel();
                if (decoratedFile.isPlaceholder()) {
                    showCreateFolderDialog();
                } else if (decoratedFile.isFolder()) {
                    openFolder(decoratedFile);
                } else {
                    openFile(decoratedFile);
                }
            }
        }
    }

    public void onFileCellSelected(View v, int position, long id, boolean isChecked) {
        updateSelectionUi();
    }

    public void onFileCopyFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Leaves select mode on success. When the copy went to a different binder, the chat
     * controller's copy listener is told if it exists; otherwise, if the flag allows it, the
     * conversation delegate opens that binder.
     */
    public void onFileCopySuccess(UserBinder userBinder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if (this.multiSelectMode) {
            cancelButtonPressed();
        }
        if (!BinderUtil.isSameUserBinder(userBinder, getUserBinder())) {
            if (this.chatController != null && this.chatController.getCopyFileEventListener() != null) {
                this.chatController.getCopyFileEventListener().onEvent(new ChatImpl(userBinder));
            } else if (this.conversationDelegate != null && Flaggr.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                this.conversationDelegate.openTargetBinderAfterCopied(userBinder);
            }
        }
    }

    public <T> void onFileFolderRequestPublicViewUrlFailed(T source, int errorCode, String msg) {
        if (this.presenter != null) {
            this.presenter.handleShareResourceFailed(errorCode, msg);
        }
    }

    /**
     * A chat share listener, if set, receives the URL and title and nothing else happens.
     * Otherwise the shared helper is reset, pointed at this activity and presenter, and shown
     * options for the source: a folder, a sign file (through its converted PDF), a plain file
     * (with its annotation state) or a list.
     */
    public <T> void onFileFolderRequestPublicViewUrlSuccess(T source, String publicViewUrl, String actionUrl, String title) {
        if (this.presenter != null) {
            if (this.chatController == null || this.chatController.getShareActionListener() == null) {
                PageFeedShareHelper.getInstance().cleanup();
                PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
                PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) this.presenter);
                if (source instanceof BinderFolder) {
                    PageFeedShareHelper.getInstance().setSource((BinderFolder) source);
                    PageFeedShareHelper.getInstance().showPublicLinkOptions(publicViewUrl, 3);
                } else if (source instanceof BinderFile) {
                    if (source instanceof SignatureFile) {
                        PageFeedShareHelper.getInstance().setSource(((SignatureFile) source).getConvertedPdf());
                        PageFeedShareHelper.getInstance().showShareOptions(true, false, publicViewUrl, 2);
                    } else {
                        PageFeedShareHelper page_feed_share_helper = PageFeedShareHelper.getInstance();
                        BinderFile binderFile = (BinderFile) source;
                        page_feed_share_helper.setSource(binderFile);
                        PageFeedShareHelper.getInstance().showShareOptions(true, BinderFileUtil.hasAnnotations((PageElementsDataProvider) this.presenter, binderFile), publicViewUrl, 3);
                    }
                } else if (source instanceof List) {
                    PageFeedShareHelper.getInstance().setSource(source);
                    PageFeedShareHelper.getInstance().showShareOptions(true, false, publicViewUrl, 3);
                }
            } else {
                this.chatController.getShareActionListener().onAction(null, new ShareData(publicViewUrl, title));
            }
        }
    }

    /**
     * Without a 2FA listener the options sheet opens at once. With one, the sheet opens only if
     * the check completes with true; errors are just logged.
     */
    public void onFileInfoClick(View v, int position, long id) {
        if (this.filesAdapter != null) {
            final DecoratedFile decoratedFile = this.filesAdapter.getItem(position);
            if (this.chatController == null || this.chatController.get2FAActionListener() == null) {
                Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
                showFileOptions(decoratedFile);
                return;
            }
            this.chatController.get2FAActionListener().onAction(v, new ApiCallback<Boolean>() {
                public void onCompleted(Boolean avCallApi) {
                    Log.i(FilesFragment.TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", avCallApi);
                    if (avCallApi.booleanValue()) {
                        FilesFragment.this.showFileOptions(decoratedFile);
                    }
                }

                public void onError(int errorCode, String msg) {
                    Log.e(FilesFragment.TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), msg);
                }
            });
        }
    }

    public void onFileMoveFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
    }

    /**
     * Like copying, a successful move leaves select mode. Only the chat move listener, if one is
     * set, hears about the target binder.
     */
    public void onFileMoveSuccess(UserBinder userBinder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
        if (this.multiSelectMode) {
            cancelButtonPressed();
        }
        if (this.chatController != null && this.chatController.getMoveFileEventListener() != null) {
            this.chatController.getMoveFileEventListener().onEvent(new ChatImpl(userBinder));
        }
    }

    /**
     * Only rows backed by a BinderFile can have their upload cancelled, and the user must confirm
     * first.
     */
    public void onFileUploadCanceled(View v, int position, long id) {
        if (this.filesAdapter != null) {
            DecoratedFile decoratedFile = this.filesAdapter.getItem(position);
            if (decoratedFile != null) {
                EntityBase entityBase = decoratedFile.getSource();
                if (entityBase instanceof BinderFile) {
                    confirmCancelUpload((BinderFile) entityBase);
                }
            }
        }
    }

    /**
     * The id comes from the list adapter: 0 adds a file, 1 creates a folder, and 2 or 3 start
     * select mode; any other id does nothing.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch ((int) id) {
            case 0:
                onAddFileClicked();
                return;
            case 1:
                showCreateFolderDialog();
                return;
            case 2:
            case 3:
                startSelectMode();
                return;
            default:
                return;
        }
    }

    /**
     * Item ids 0 (move) and 1 (copy) are the ones added in showMoveCopyMenu; an empty selection
     * copies nothing. Returning false leaves the event unconsumed.
     */
    public boolean onMenuItemClick(MenuItem item) {
        List<BinderFile> list;
        switch (item.getItemId()) {
            case 0:
                if (this.filesAdapter != null) {
                    moveFiles(this.filesAdapter.getSelectedFiles());
                    break;
                }
                break;
            case 1:
                list = getSelectedFiles();
                if (list != null && !list.isEmpty()) {
                    copyFiles(list);
                    break;
                }
        }
        return false;
    }

    public void onRequestDownloadUrlFailed(int errorCode, String msg) {
    }

    public void onRequestDownloadUrlSuccess(String downloadUrl, String fileName) {
        DownloadUtils.download(getActivity(), Uri.parse(downloadUrl.toString()), fileName);
    }

    /**
     * Icepick writes its state after the base class has saved its own.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * contains relies on equals, so the sheet closes when a sign file equal to the pending one is
     * deleted.
     */
    public void onSignatureFilesDeleted(List<SignatureFile> deletedSignFiles) {
        if (this.actionSheetDialog != null && this.pendingSignFile != null && deletedSignFiles.contains(this.pendingSignFile)) {
            this.actionSheetDialog.dismiss();
        }
    }

    /**
     * Finds and wires all views, builds the adapter, and then restores or creates the import panel
     * before handing itself to the presenter. binderObject must already be set by onCreate,
     * because the adapter and the import panel read it here.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean hasShareOption = false;
        this.viewModeIcon = (ImageView) view.findViewById(R.id.iv_view_mode);
        this.viewModeIcon.setOnClickListener(this);
        this.sortTypeView = (TextView) view.findViewById(R.id.tv_sort_type);
        this.sortTypeView.setOnClickListener(this);
        this.listHeaderLayout = view.findViewById(R.id.layout_list_header);
        updateSortLabel();
        registerForContextMenu(this.sortTypeView);
        this.sortDropdownIcon = (ImageView) view.findViewById(R.id.iv_sort_dropdown);
        this.sortDropdownIcon.setOnClickListener(this);
        this.slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
        this.slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);
        this.fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        this.emptyView = view.findViewById(R.id.files_empty);
        this.viewFlipper = (ViewFlipper) view.findViewById(R.id.flipper02);
        // Shows the normal footer right away; updateSelectionUi skips any view that hasn't been
        // found yet.
        showFlipperChild(0);
        this.addPageContainer = view.findViewById(R.id.add_page_container);
        this.addPageContainer.setVisibility(8);
        this.backToParentView = view.findViewById(R.id.btn_back_to_parent);
        this.backToParentView.setOnClickListener(this);
        this.folderNameView = (TextView) view.findViewById(R.id.btn_folder_name);
        this.folderNameView.setOnClickListener(this);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        // One divider decoration is shared by both modes: showListMode adds it and showGridMode
        // removes it.
        this.dividerDecoration = new DividerItemDecoration(null);
        this.dividerDecoration.setOnDividerListener(this);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.filesAdapter = new FilesAdapter(this, this, this.binderObject.canWrite());
        this.filesAdapter.setSortType(this.mSortType, this.mOrdering);
        // Every insert, removal or full refresh of the adapter recomputes the empty view, the list
        // header and the Select button.
        this.adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                FilesFragment.this.updateEmptyState();
            }

            public void onItemRangeInserted(int positionStart, int itemCount) {
                FilesFragment.this.updateEmptyState();
            }

            public void onChanged() {
                FilesFragment.this.updateEmptyState();
            }
        };
        this.filesAdapter.registerAdapterDataObserver(this.adapterDataObserver);
        this.recyclerView.setAdapter(this.filesAdapter);
        // On a fresh start the saved view mode is read, grid when unset; a recreated view takes
        // Icepick's saved state instead.
        if (savedInstanceState == null) {
            this.mLastViewMode = GlobalSettings.read("file_view_mode", 1);
        } else {
            Icepick.restoreInstanceState(this, savedInstanceState);
        }
        // After recreation the child fragment manager already holds the import panel, so it is
        // looked up in its container instead of being added twice, and its listener is set again.
        // The parent fragment must implement OnFileImportEntryListener for either cast to work.
        if (savedInstanceState != null || this.fileImportFragment != null) {
            this.fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.add_page_container);
            if (this.fileImportFragment != null) {
                this.fileImportFragment.setOnFileImportEntryListener((FileImportFragment.OnFileImportEntryListener) getParentFragment());
            }
        } else {
            this.fileImportFragment = FileImportFragment.newInstance((FileImportFragment.OnFileImportEntryListener) getParentFragment(), this.binderObject.getUserBinder().getBinderId(), false);
            Bundle args = this.fileImportFragment.getArguments();
            args.putString("REQUEST_FROM", "FILES");
            FragmentUtil.addFragmentById(getChildFragmentManager(), this.fileImportFragment, args, R.id.add_page_container);
        }
        this.addFileButton = (Button) view.findViewById(R.id.btn_add_file);
        this.addFileButton.setText("+ " + getString(R.string.Add));
        this.addFileButton.setOnClickListener(this);
        this.emptyTitleView = (TextView) view.findViewById(R.id.tv_empty_title);
        this.selectButton = (Button) view.findViewById(R.id.btn_select);
        this.selectButton.setOnClickListener(this);
        this.closePanelButton = (ImageButton) view.findViewById(R.id.btn_close_panel);
        this.closePanelButton.setOnClickListener(this);
        this.selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        this.selectAllButton.setOnClickListener(this);
        this.cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(this);
        this.deleteButton = (BrandingStateImageView) view.findViewById(R.id.btn_file_delete);
        this.deleteButton.setOnClickListener(this);
        this.moveButton = (ImageButton) view.findViewById(R.id.btn_file_move);
        this.moveButton.setOnClickListener(this);
        this.shareButton = (ImageButton) view.findViewById(R.id.btn_file_share);
        this.shareButton.setOnClickListener(this);
        this.selectedNumView = (TextView) view.findViewById(R.id.file_selected_num);
        // Share is hidden from the start when the presenter offers no share option or the chat
        // config turns off file sharing.
        if (this.presenter != null && this.presenter.hasShareOption()) {
            hasShareOption = true;
        }
        if (this.chatConfig != null) {
            hasShareOption = hasShareOption && this.chatConfig.isShareFileEnabled();
        }
        if (!hasShareOption) {
            this.shareButton.setVisibility(8);
        }
        // The presenter gets the view last, after every field its callbacks may touch has been
        // set.
        if (this.presenter != null) {
            this.presenter.onViewCreate(this);
        }
        // Reopens the folder saved by navigateTo, so a recreated view lands back in the same
        // folder instead of the root.
        if (this.mParcelable != null) {
            loadFiles(((BinderFolderVO) Parcels.unwrap(this.mParcelable)).toBinderFolder());
        }
    }

    public void onViewModeClick(View view, int position, long id) {
        toggleViewMode();
    }

    public void reloadBinderMembers(List<BinderMember> items) {
        MentionedPeopleUtil.addBinderMembers(this.mentionedPeopleAdapter, items);
    }

    public void reloadBots(List<Bot> items) {
        MentionedPeopleUtil.addBots(this.mentionedPeopleAdapter, items);
    }

    /**
     * The adapter's write flag is refreshed from the binder before the new rows arrive, so row
     * controls match the current rights.
     */
    public void setListItems(List<BinderFolder> folders, List<BinderFile> files, boolean noScroll, boolean currentFolderChanged, long totalCount) {
        if (this.filesAdapter != null) {
            this.filesAdapter.setCanWrite(this.binderObject.canWrite());
            this.filesAdapter.setListItems(folders, files, noScroll, currentFolderChanged, totalCount);
        }
    }

    /**
     * Ignored while rows are selectable, and a warning is logged instead. This dialog has no text
     * watcher, so a blank name is filtered out in onClickPositive.
     */
    public void showCreateFolderDialog() {
        if (this.filesAdapter == null || !this.filesAdapter.isSelectable()) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setTitle(R.string.Folder_Name);
            builder.setView(this);
            builder.setPositiveButton(R.string.Done, this);
            builder.setNegativeButton(R.string.Cancel, this);
            builder.setOnDismissListener(this);
            super.showDialog(builder.create(), "create_folder_dlg");
            return;
        }
        Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
    }

    /**
     * The message uses actorName, the creator recorded when a sign file was last opened or
     * declined.
     */
    public void showFileWasDeletedError() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, new Object[]{this.actorName}), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            public void onCancelled() {
            }
        });
    }

    /**
     * The add button follows write access, and show controls the whole footer flipper.
     */
    public void showFooter(boolean show) {
        boolean canWriteBinder = this.presenter != null && this.presenter.canWrite();
        this.addFileButton.setVisibility(canWriteBinder ? 0 : 8);
        this.viewFlipper.setVisibility(show ? 0 : 8);
    }

    public void showGenericError() {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, 1).show();
    }

    public void showProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(0);
        }
    }

    /**
     * Opens the sign screen with the binder and the file's two ids. Unlike declineSignFile, it
     * expects no result back.
     */
    public void signFile(int position) {
        if (AndroidUtils.checkNetwork(getContext()) && this.filesAdapter != null) {
            DecoratedFile decoratedFile = this.filesAdapter.getItem(position);
            if (decoratedFile != null) {
                this.signatureFile = (SignatureFile) decoratedFile.getSource();
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.copyFrom(this.binderObject);
                EntityVO fileVO = new BinderFileVO();
                fileVO.setObjectId(this.signatureFile.getObjectId());
                fileVO.setItemId(this.signatureFile.getId());
                Bundle bundle = new Bundle();
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
                UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle);
            }
        }
    }

    /**
     * A progress bar is found only when the file's row lies in the visible range and is bound to a
     * FileViewHolder; otherwise nothing is updated.
     */
    public void updateFileUploadProgress(BinderFile resource) {
        ProgressBar progressBar;
        if (this.recyclerView == null || this.filesAdapter == null) {
            progressBar = null;
        } else {
            int position = this.filesAdapter.getPosition(resource);
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            int lastVisibleItem;
            int firstVisibleItem;
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
            } else {
                // Any other layout manager gives the range 0..0, so only a file at position 0 can
                // be updated.
                firstVisibleItem = 0;
                lastVisibleItem = 0;
            }
            if (position < firstVisibleItem || position > lastVisibleItem) {
                progressBar = null;
            } else {
                RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(position);
                if (holder == null || !(holder instanceof FileViewHolder)) {
                    progressBar = null;
                } else {
                    progressBar = ((FileViewHolder) holder).pbUploading;
                }
            }
        }
        if (progressBar != null) {
            // The bar's tag holds the DecoratedFile its row was last bound to. The check (same
            // object and item id: each change brings a new instance) keeps a recycled row that
            // now shows another file from getting this file's progress.
            EntityBase entityBase = ((DecoratedFile) progressBar.getTag()).getSource();
            if ((entityBase instanceof BinderFile) && entityBase.equals(resource)) {
                progressBar.setProgress((int) resource.getTotalProgress());
            }
        }
    }

    /**
     * The add button is changed only while the import panel is hidden, since showAddPagePanel
     * keeps it hidden while the panel is open. The adapter is then redrawn with the new write
     * flag.
     */
    public void updateViewsAfterRoleChange() {
        boolean canWrite = this.presenter != null && this.presenter.canWrite();
        int visibility = 8;
        if (this.addPageContainer.getVisibility() == 8) {
            Button button = this.addFileButton;
            if (canWrite) {
                visibility = 0;
            }
            button.setVisibility(visibility);
        }
        if (this.filesAdapter != null) {
            this.filesAdapter.setCanWrite(canWrite);
            this.filesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The file or page goes into the dialog's "entity" extra so the to-do callback can attach it;
     * a source of any other type stores no extra. Done starts disabled until some text is typed.
     */
    private void showTodoDialog(@NonNull DecoratedFile decoratedFile) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setPositiveEnable(false);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setOnDismissListener(this);
        Bundle bundle = new Bundle();
        EntityBase entityBase = decoratedFile.getSource();
        EntityVO entityVO;
        if (entityBase instanceof BinderFile) {
            entityVO = new BinderFileVO();
            entityVO.setItemId(entityBase.getId());
            entityVO.setObjectId(entityBase.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(entityVO));
        } else if (entityBase instanceof BinderPage) {
            entityVO = new BinderPageVO();
            entityVO.setItemId(entityBase.getId());
            entityVO.setObjectId(entityBase.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(entityVO));
        }
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "create_todo_dlg");
    }

    /**
     * A chat add-files listener replaces the built-in panel entirely, right after the uploader for
     * this binder is set to null. Otherwise the panel opens directly, or after a 2FA check that
     * completes with true.
     */
    private void onAddFileClicked() {
        if (this.chatController != null && this.chatController.getAddFilesActionListener() != null) {
            MXUICustomizer.setResourceUploader(this.binderObject, null);
            this.chatController.getAddFilesActionListener().onAction(null, null);
        } else if (this.chatController == null || this.chatController.get2FAActionListener() == null) {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddPagePanel();
        } else {
            this.chatController.get2FAActionListener().onAction(this.addFileButton, new ApiCallback<Boolean>() {
                public void onCompleted(Boolean avCallApi) {
                    Log.i(FilesFragment.TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", avCallApi);
                    if (avCallApi.booleanValue()) {
                        FilesFragment.this.showAddPagePanel();
                    }
                }

                public void onError(int errorCode, String msg) {
                    Log.e(FilesFragment.TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), msg);
                }
            });
        }
    }

    /**
     * Passes the file, marked when it is a sign file, to FileInfoFragment. A source that isn't a
     * BinderFile sends empty arguments.
     */
    private void showMoreInfo(DecoratedFile decoratedFile) {
        if (decoratedFile == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }
        Bundle args = new Bundle();
        EntityBase entityBase = decoratedFile.getSource();
        if (entityBase instanceof BinderFile) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setSignFile(entityBase instanceof SignatureFile);
            fileVO.copyFrom((BinderFile) entityBase);
            args.putParcelable("vo", Parcels.wrap(fileVO));
        }
        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
    }

    /**
     * Reverses showAddPagePanel, except that the Select button returns through updateEmptyState,
     * and only when the list isn't empty. The import list is scrolled back to its first item.
     */
    private void hideAddPagePanel() {
        if (this.addPageContainer != null) {
            this.addPageContainer.setVisibility(8);
        }
        if (this.addFileButton != null) {
            this.addFileButton.setVisibility(this.presenter != null && this.presenter.canWrite() ? 0 : 8);
        }
        updateEmptyState();
        if (this.closePanelButton != null) {
            this.closePanelButton.setVisibility(8);
        }
        if (this.fileImportFragment != null) {
            this.fileImportFragment.scrollToFirstItem();
        }
    }

    /**
     * Only file sources are rotated; folders and a missing presenter are ignored.
     */
    private void rotateFile(DecoratedFile decoratedFile) {
        if (decoratedFile != null) {
            EntityBase entityBase = decoratedFile.getSource();
            if ((entityBase instanceof BinderFile) && this.presenter != null) {
                this.presenter.rotateFile((BinderFile) entityBase);
            }
        }
    }

    private void shareFile(DecoratedFile decoratedFile) {
        if (decoratedFile == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
        } else if (this.presenter != null) {
            EntityBase entityBase = decoratedFile.getSource();
            if (entityBase instanceof BinderFolder) {
                this.presenter.shareFolder((BinderFolder) entityBase);
            } else if (entityBase instanceof BinderFile) {
                this.presenter.shareFile((BinderFile) entityBase);
            }
        }
    }

    /**
     * Reached directly or after the 2FA check in startSelectMode. It switches to the select-mode
     * footer, which is flipper child 1.
     */
    private void enterSelectMode() {
        this.multiSelectMode = true;
        this.selectedNumView.setVisibility(0);
        if (this.filesAdapter != null) {
            this.filesAdapter.setSelectable(true);
        }
        showFlipperChild(1);
    }

    /**
     * Builds an action sheet whose entries sit in a SparseIntArray keyed by event id, with a label
     * resource as the value. The tapped id is sent to onFolderMenuItem or onFileMenuItem, so each
     * key used here needs a matching case there.
     */
    private void showFileOptions(final DecoratedFile decoratedFile) {
        AlertDialog.Builder builder;
        if (decoratedFile != null) {
            if (decoratedFile.getSource() != null) {
                int share;
                BinderFile binderFile = decoratedFile.getSource() instanceof BinderFile ? (BinderFile) decoratedFile.getSource() : null;
                builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
                builder.setTitle(decoratedFile.getName());
                int position = 0;
                final SparseIntArray optionsMap = new SparseIntArray();
                if (!decoratedFile.isFolder()) {
                    optionsMap.put(-10, R.string.File_Info);
                }
                boolean isWriter = this.presenter != null && this.presenter.canWrite();
                // Sign Activities is offered only for sign statuses 30, 40 and 0.
                if (decoratedFile.isSignFile()) {
                    this.pendingSignFile = (SignatureFile) decoratedFile.getSource();
                    if (this.pendingSignFile.getSignStatus() == 30 || this.pendingSignFile.getSignStatus() == 40 || this.pendingSignFile.getSignStatus() == 0) {
                        optionsMap.put(3, R.string.Sign_Activities);
                    }
                }
                // Move and Copy apply only to plain files. When the owner has a delegate, Move
                // needs isDelegateOrOwner; without a delegate, write access is enough. Copy needs
                // no write access at all.
                if (!(decoratedFile.isFolder() || decoratedFile.isSignFile())) {
                    if (isWriter) {
                        boolean showMove = true;
                        if (this.presenter != null && this.presenter.ownerHasDelegate()) {
                            if (this.presenter == null || !this.presenter.isDelegateOrOwner()) {
                                showMove = false;
                            }
                            if (showMove) {
                                optionsMap.put(0, R.string.Move_to);
                            }
                        } else {
                            optionsMap.put(0, R.string.Move_to);
                        }
                    }
                    optionsMap.put(1, R.string.Copy_to);
                    // Copy address is offered only when the first page has a non-empty geo
                    // address.
                    if (!(binderFile == null || TextUtils.isEmpty(BinderPageUtil.getGeoLocationAddress(binderFile.getFirstPage())))) {
                        optionsMap.put(2, R.string.copy_address);
                    }
                }
                // Every option from here up to the download check requires write access.
                if (isWriter) {
                    share = (this.presenter == null || !this.presenter.hasShareOption()) ? 0 : 1;
                    if (this.chatConfig != null) {
                        share = (share == 0 || !this.chatConfig.isShareFileEnabled()) ? 0 : 1;
                    }
                    if (share != 0) {
                        // A sign file can be shared only once it is signed and has a converted
                        // PDF; any other item needs only the share permission.
                        if (!decoratedFile.isSignFile() || (decoratedFile.isSignedFile() && ((SignatureFile) decoratedFile.getSource()).getConvertedPdf() != null)) {
                            optionsMap.put(4, R.string.Share);
                        }
                    }
                    if (!decoratedFile.isFolder()) {
                        if (this.presenter != null && this.presenter.hasTodo() && !decoratedFile.isSignFile()) {
                            optionsMap.put(5, R.string.Add_a_To_Do);
                        }
                        if (!(binderFile == null || !BinderPageUtil.canRotate(binderFile.getFirstPage()) || decoratedFile.isSignFile())) {
                            optionsMap.put(6, R.string.Rotate);
                        }
                    }
                    // A sign file can be renamed and deleted only by its creator and only before
                    // it is signed. When the owner has a delegate and the user isn't the delegate
                    // or owner, share drops to 0 and the delete entry is skipped.
                    if (decoratedFile.isSignFile()) {
                        if (((SignatureFile) decoratedFile.getSource()).getCreator().isMyself() && !decoratedFile.isSignedFile()) {
                            int i;
                            share = 7;
                            if (decoratedFile.isFolder()) {
                                i = R.string.Rename_Folder;
                            } else {
                                i = R.string.Rename_File;
                            }
                            optionsMap.put(share, i);
                            if (this.presenter != null && this.presenter.ownerHasDelegate()) {
                                if (this.presenter == null || !this.presenter.isDelegateOrOwner()) {
                                    share = 0;
                                }
                                if (share != 0) {
                                    share = 8;
                                    if (decoratedFile.isFolder()) {
                                        i = R.string.Delete_Folder;
                                    } else {
                                        i = R.string.Delete_File;
                                    }
                                    optionsMap.put(share, i);
                                }
                            } else {
                                share = 8;
                                if (decoratedFile.isFolder()) {
                                    i = R.string.Delete_Folder;
                                } else {
                                    i = R.string.Delete_File;
                                }
                                optionsMap.put(share, i);
                            }
                        }
                    } else {
                        // A folder of type 10, the one navigateTo labels as the emails folder,
                        // gets no Rename entry. Delete follows the same delegate rule as Move.
                        boolean isFolderGroup = decoratedFile.getFolderType() == 10;
                        if (!isFolderGroup) {
                            int text;
                            if (decoratedFile.isFolder()) {
                                text = R.string.Rename_Folder;
                            } else {
                                text = R.string.Rename_File;
                            }
                            optionsMap.put(7, text);
                        }
                        if (this.presenter == null || !this.presenter.ownerHasDelegate() || (this.presenter != null && this.presenter.isDelegateOrOwner())) {
                            if (decoratedFile.isFolder()) {
                                position = R.string.Delete_Folder;
                            } else {
                                position = R.string.Delete_File;
                            }
                            optionsMap.put(8, position);
                        }
                    }
                }
                // Download needs something to save, meaning the original resource or pages that
                // can go to the album. It also needs the system download manager, the download
                // feature and a declared WRITE_EXTERNAL_STORAGE permission, plus the chat config's
                // download flag when a config exists. For a signed file, the converted PDF stands
                // in for the original.
                boolean canDownload = binderFile != null ? BinderPageUtil.canSaveToAlbum(binderFile.getPages()) : false;
                BinderResource originalResource = decoratedFile.getOriginalResource();
                if (decoratedFile.isSignedFile()) {
                    originalResource = ((SignatureFile) decoratedFile.getSource()).getConvertedPdf();
                }
                if (!((originalResource == null && !canDownload) || !UIDevice.isDownloadManagerEnabled(getActivity()) || !MXUIFeatureConfig.hasDownload() || !UIDevice.isPermissionDeclared(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE"))) {
                    if (this.chatConfig == null || this.chatConfig.isDownloadEnabled()) {
                        if (!decoratedFile.isSignFile() || (decoratedFile.isSignedFile() && ((SignatureFile) decoratedFile.getSource()).getConvertedPdf() != null)) {
                            optionsMap.put(9, R.string.Download);
                        }
                    }
                }
                final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(getActivity(), optionsMap);
                // The adapter's item id is the event id. Folders accept only share, rename and
                // delete.
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int eventId = (int) adapter.getItemId(which);
                        if (decoratedFile.isFolder()) {
                            FilesFragment.this.onFolderMenuItem(decoratedFile, eventId);
                        } else {
                            FilesFragment.this.onFileMenuItem(decoratedFile, eventId);
                        }
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Kept so that onSignatureFilesDeleted can close the sheet if its file disappears.
                this.actionSheetDialog = builder.show();
                this.actionSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        FilesFragment.this.actionSheetDialog = null;
                        FilesFragment.this.pendingSignFile = null;
                    }
                });
            }
        }
    }

    /**
     * The dialog is kept in uploadingDialog and its two ids go into its extras, which
     * onClickPositive and notifyFilesItemsUpdated read back.
     */
    private void confirmCancelUpload(BinderFile resource) {
        if (resource != null) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setMessage(ApplicationDelegate.getString(R.string.Msg_confirm_cancel_upload));
            builder.setPositiveButton(R.string.Confirm, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            bundle.putString("objectId", resource.getObjectId());
            bundle.putString("itemId", resource.getId());
            builder.setExtras(bundle);
            this.uploadingDialog = builder.create();
            super.showDialog(this.uploadingDialog, "cancel_uploading_dlg");
        }
    }

    private void deleteSelectedFiles() {
        confirmDeleteSelected();
    }

    /**
     * Footer child 0 is the normal bar and child 1 is the select-mode bar. The selection UI is
     * refreshed first, so the bar fades in already up to date.
     */
    private void showFlipperChild(int i) {
        updateSelectionUi();
        if (this.viewFlipper != null) {
            this.viewFlipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
            this.viewFlipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
            this.viewFlipper.setDisplayedChild(i);
        }
    }

    /**
     * The bundle keeps this fragment's arguments and adds the file, marked as a sign file, for the
     * status screen.
     */
    private void showSignStatus(DecoratedFile decoratedFile) {
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom((BinderFile) decoratedFile.getSource());
        fileVO.setSignFile(true);
        Bundle args = new Bundle(getArguments());
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(8), SignStatusFragment.class, args);
    }

    /**
     * A signed file gets a generic error instead of a dialog. Otherwise the file or folder is
     * stored as "entity" with its ids and sign flag for the positive handler.
     */
    private void confirmDelete(DecoratedFile decoratedFile) {
        if (decoratedFile != null) {
            if (decoratedFile.isSignedFile()) {
                showGenericError();
                return;
            }
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            if (decoratedFile.isFolder()) {
                builder.setTitle(R.string.Confirm);
                builder.setMessage(R.string.Do_you_want_to_delete_the_folder);
            } else {
                int message;
                builder.setTitle(R.string.Dlg_title_delete_file);
                if (decoratedFile.isSignFile()) {
                    message = R.string.Msg_delete_sign_file;
                } else {
                    message = R.string.Msg_delete_file;
                }
                builder.setMessage(message);
            }
            builder.setPositiveButton(R.string.Remove, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            EntityBase entityBase = decoratedFile.getSource();
            if (entityBase instanceof BinderFolder) {
                EntityVO entityVO = new BinderFolderVO();
                entityVO.setItemId(entityBase.getId());
                entityVO.setObjectId(entityBase.getObjectId());
                bundle.putParcelable("entity", Parcels.wrap(entityVO));
            } else if (entityBase instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setItemId(entityBase.getId());
                fileVO.setObjectId(entityBase.getObjectId());
                if (decoratedFile.isSignFile()) {
                    fileVO.setSignFile(true);
                }
                bundle.putParcelable("entity", Parcels.wrap(fileVO));
            }
            builder.setExtras(bundle);
            super.showDialog(builder.create(), "delete_file_dlg");
        }
    }

    /**
     * An empty selection shows no dialog, so the user is never asked to delete zero files.
     */
    private void confirmDeleteSelected() {
        if (this.filesAdapter != null) {
            List<BinderFile> selectedFiles = this.filesAdapter.getSelectedFiles();
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                builder.setTitle(R.string.Confirm);
                builder.setMessage(R.string.Do_you_want_to_delete_the_selected_files);
                builder.setPositiveButton(R.string.Remove, this);
                builder.setNegativeButton(R.string.Cancel, this);
                Bundle bundle = new Bundle();
                List<BinderFileVO> list = new ArrayList();
                for (BinderFile binderFile : selectedFiles) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.setItemId(binderFile.getId());
                    binderFileVO.setObjectId(binderFile.getObjectId());
                    binderFileVO.setSignFile(binderFile instanceof SignatureFile);
                    list.add(binderFileVO);
                }
                // Only item ids, object ids and the sign flag are stored. The positive handler
                // rebuilds each file from them.
                bundle.putParcelable("files", Parcels.wrap(list));
                builder.setExtras(bundle);
                super.showDialog(builder.create(), "delete_file_dlg");
            }
        }
    }

    /**
     * The same 2FA gate as the add panel: without a listener select mode starts at once, and with
     * one it starts only on a true result.
     */
    private void startSelectMode() {
        if (this.chatController == null || this.chatController.get2FAActionListener() == null) {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectMode();
            return;
        }
        this.chatController.get2FAActionListener().onAction(this.selectButton, new ApiCallback<Boolean>() {
            public void onCompleted(Boolean avCallApi) {
                Log.i(FilesFragment.TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", avCallApi);
                if (avCallApi.booleanValue()) {
                    FilesFragment.this.enterSelectMode();
                }
            }

            public void onError(int errorCode, String msg) {
                Log.e(FilesFragment.TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), msg);
            }
        });
    }

    /**
     * True only for a non-empty list in which no non-null file has zero pages. For example, files
     * with [2, 0] pages give false, [] gives false and [3] gives true.
     */
    private boolean hasNoEmptyFile(List<BinderFile> files) {
        if (files == null || files.isEmpty()) {
            return false;
        }
        for (BinderFile binderFile : files) {
            if (binderFile != null && binderFile.getPageCount() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Signed files can't be renamed. The dialog body comes from getView, which fills in the
     * "defaultText" stored below.
     */
    private void showRenameDialog(DecoratedFile decoratedFile) {
        if (decoratedFile != null) {
            if (decoratedFile.isSignedFile()) {
                showGenericError();
                return;
            }
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            if (decoratedFile.isFolder()) {
                builder.setTitle(R.string.Rename_Folder);
            } else {
                builder.setTitle(R.string.Rename_File);
            }
            builder.setPositiveButton(R.string.Rename, this);
            builder.setNegativeButton(R.string.Cancel, this);
            builder.setOnDismissListener(this);
            builder.setView(this);
            Bundle bundle = new Bundle();
            bundle.putString("defaultText", CoreFileUtil.getFileNameNoExtend(decoratedFile.getName()));
            EntityBase entityBase = decoratedFile.getSource();
            if (entityBase instanceof BinderFolder) {
                EntityVO entityVO = new BinderFolderVO();
                entityVO.setItemId(entityBase.getId());
                entityVO.setObjectId(entityBase.getObjectId());
                bundle.putParcelable("entity", Parcels.wrap(entityVO));
            } else if (entityBase instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setItemId(entityBase.getId());
                fileVO.setObjectId(entityBase.getObjectId());
                if (decoratedFile.isSignFile()) {
                    fileVO.setSignFile(true);
                }
                bundle.putParcelable("entity", Parcels.wrap(fileVO));
            }
            builder.setExtras(bundle);
            super.showDialog(builder.create(), "rename_file_dlg");
        }
    }

    /**
     * A folder's sheet offers only share, rename and delete; any other id is ignored.
     */
    private void onFolderMenuItem(DecoratedFile decoratedFile, int eventId) {
        switch (eventId) {
            case 4:
                shareFile(decoratedFile);
                return;
            case 7:
                showRenameDialog(decoratedFile);
                return;
            case 8:
                confirmDelete(decoratedFile);
                return;
            default:
                return;
        }
    }

    /**
     * Options that need a BinderFile do nothing when the row's source isn't one.
     */
    private void onFileMenuItem(DecoratedFile decoratedFile, int eventId) {
        BinderFile binderFile;
        List<BinderFile> files;
        if (decoratedFile.getSource() instanceof BinderFile) {
            binderFile = (BinderFile) decoratedFile.getSource();
        } else {
            binderFile = null;
        }
        switch (eventId) {
            case -10:
                showMoreInfo(decoratedFile);
                return;
            case 0:
                if (binderFile != null) {
                    files = new ArrayList();
                    files.add(binderFile);
                    moveFiles(files);
                    return;
                }
                return;
            case 1:
                if (binderFile != null) {
                    files = new ArrayList();
                    files.add(binderFile);
                    copyFiles(files);
                    return;
                }
                return;
            case 2:
                if (binderFile != null) {
                    // Copy address: the first page's geo address goes to the clipboard.
                    ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                            ClipData.newPlainText(null, BinderPageUtil.getGeoLocationAddress(binderFile.getFirstPage())));
                }
                return;
            case 3:
                showSignStatus(decoratedFile);
                return;
            case 4:
                shareFile(decoratedFile);
                return;
            case 5:
                showTodoDialog(decoratedFile);
                return;
            case 6:
                rotateFile(decoratedFile);
                return;
            case 7:
                showRenameDialog(decoratedFile);
                return;
            case 8:
                confirmDelete(decoratedFile);
                return;
            case 9:
                if (binderFile != null) {
                    // The file is stored first because the download itself runs later, in the
                    // permission callback.
                    this.pendingDownloadFile = binderFile;
                    onDownloadRes();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Flips ASC to DESC and anything else to ASC.
     */
    private void toggleSortOrdering() {
        if (this.mOrdering == FilesAdapter.SortOrdering.ASC) {
            this.mOrdering = FilesAdapter.SortOrdering.DESC;
        } else {
            this.mOrdering = FilesAdapter.SortOrdering.ASC;
        }
    }

    /**
     * Move follows the same delegate rule as the options sheet, and Copy is always offered. Clicks
     * come back to onMenuItemClick.
     */
    private void showMoveCopyMenu(View anchor) {
        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(new ContextThemeWrapper(getActivity(), R.style.MXTheme), anchor);
        popupMenu.setOnMenuItemClickListener(this);
        if (this.presenter != null && this.presenter.canWrite()) {
            boolean showMove = true;
            if (this.presenter != null && this.presenter.ownerHasDelegate()) {
                if (this.presenter == null || !this.presenter.isDelegateOrOwner()) {
                    showMove = false;
                }
                if (showMove) {
                    popupMenu.getMenu().add(0, 0, 0, R.string.Move_to);
                }
            } else {
                popupMenu.getMenu().add(0, 0, 0, R.string.Move_to);
            }
        }
        popupMenu.getMenu().add(0, 1, 0, R.string.Copy_to);
        popupMenu.show();
    }

    private void showSortMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Picking the current sort type flips its order, while picking another type resets
                // the order: DATE to DESC and any other type to ASC. For example, from DATE DESC a
                // tap on date gives DATE ASC, and a tap on name then gives NAME ASC.
                FilesAdapter.SortType sortType = FilesAdapter.SortType.getType(menuItem.getOrder());
                if (FilesFragment.this.mSortType != sortType) {
                    FilesFragment.this.mSortType = sortType;
                    if (FilesFragment.this.mSortType == FilesAdapter.SortType.DATE) {
                        FilesFragment.this.mOrdering = FilesAdapter.SortOrdering.DESC;
                    } else {
                        FilesFragment.this.mOrdering = FilesAdapter.SortOrdering.ASC;
                    }
                } else {
                    FilesFragment.this.toggleSortOrdering();
                }
                // The adapter re-sorts with the new settings, and the label is updated to match.
                if (FilesFragment.this.filesAdapter != null) {
                    FilesFragment.this.filesAdapter.setSortType(FilesFragment.this.mSortType, FilesFragment.this.mOrdering);
                    FilesFragment.this.filesAdapter.sort();
                }
                FilesFragment.this.updateSortLabel();
                return false;
            }
        });
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        menuInflater.inflate(R.menu.menu_file_sort, menu);
        if (this.mSortType == null) {
            this.mSortType = FilesAdapter.SortType.DATE;
        }
        // Appends a tab and an arrow to the current sort's title, "↑" for ascending and "↓" for
        // descending. The type's index must match its item's position in menu_file_sort.
        menu.getItem(this.mSortType.getIndex()).setTitle(String.format("%s\t%s", new Object[]{menu.getItem(this.mSortType.getIndex()).getTitle(), this.mOrdering == FilesAdapter.SortOrdering.ASC ? "↑" : "↓"}));
        popupMenu.show();
    }

    /**
     * A new grid manager is built on each call, with the column count taken from
     * pages_thumb_grid_columns. Header rows span the full width and every other row takes one
     * column, and the divider decoration is removed.
     */
    private void showGridMode(boolean saveSetting) {
        if (saveSetting) {
            GlobalSettings.write("file_view_mode", 1);
        }
        this.gridLayoutManager = new GridLayoutManager(getActivity(), ApplicationDelegate.getInteger(R.integer.pages_thumb_grid_columns));
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                if (FilesFragment.this.filesAdapter == null || FilesFragment.this.filesAdapter.isHeader(position)) {
                    return FilesFragment.this.gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        this.recyclerView.removeItemDecoration(this.dividerDecoration);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        if (this.viewModeIcon != null) {
            this.viewModeIcon.setImageResource(R.drawable.file_action_list);
        }
        if (this.filesAdapter != null) {
            this.filesAdapter.setFileViewMode(FilesAdapter.FileViewMode.TILE);
        }
    }

    /**
     * This also turns on multiSelectMode and makes rows selectable before acting on the tag that
     * updateSelectionUi set.
     */
    private void selectAllOrDeselect(View v) {
        String tag = (String) v.getTag();
        this.multiSelectMode = true;
        if (this.filesAdapter != null) {
            this.filesAdapter.setSelectable(true);
            if ("select_all".equals(tag)) {
                this.filesAdapter.selectAll();
            } else if ("deselect".equals(tag)) {
                this.filesAdapter.deselect();
            }
        }
        updateSelectionUi();
    }

    /**
     * Switches between the empty view and the list. Select is shown only when there are rows and
     * the import panel is closed. The empty title depends on whether a folder is open, and the
     * presenter must be a FilesPresenterImpl for that cast to work.
     */
    private void updateEmptyState() {
        if (this.emptyView != null && this.filesAdapter != null) {
            boolean showSelect = false;
            boolean isShowEmpty = this.filesAdapter.showEmpty();
            if (this.presenter != null) {
                this.presenter.canWrite();
            }
            this.emptyView.setVisibility(isShowEmpty ? 0 : 8);
            if (this.recyclerView != null) {
                this.recyclerView.setVisibility(isShowEmpty ? 8 : 0);
            }
            if (this.selectButton != null) {
                if (!isShowEmpty && this.addPageContainer.getVisibility() == 8) {
                    showSelect = true;
                }
                this.selectButton.setVisibility(showSelect ? 0 : 8);
            }
            if (this.listHeaderLayout != null) {
                this.listHeaderLayout.setVisibility(isShowEmpty ? 8 : 0);
            }
            if (!(this.presenter == null || this.emptyTitleView == null)) {
                if (((FilesPresenterImpl) this.presenter).getCurrentFolder() == null) {
                    this.emptyTitleView.setText(getString(R.string.No_Files_Uploaded));
                } else {
                    this.emptyTitleView.setText(getString(R.string.Empty_Folder));
                }
            }
        }
    }

    /**
     * Folders don't open while rows are selectable, and a warning is logged instead.
     */
    private void openFolder(DecoratedFile decoratedFile) {
        if (this.filesAdapter != null && this.filesAdapter.isSelectable()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
        } else if (decoratedFile != null) {
            loadFiles((BinderFolder) decoratedFile.getSource());
        }
    }

    /**
     * Builds a new LinearLayoutManager on each call and adds the divider decoration, which
     * showGridMode removes.
     */
    private void showListMode(boolean saveSetting) {
        if (saveSetting) {
            GlobalSettings.write("file_view_mode", 0);
        }
        this.linearLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.addItemDecoration(this.dividerDecoration);
        this.recyclerView.setLayoutManager(this.linearLayoutManager);
        if (this.viewModeIcon != null) {
            this.viewModeIcon.setImageResource(R.drawable.file_action_collection);
        }
        if (this.filesAdapter != null) {
            this.filesAdapter.setFileViewMode(FilesAdapter.FileViewMode.LIST);
        }
    }

    /**
     * Hands the files to the presenter, then opens a chooser with ids and flags only. The binder
     * chooser is used when copying to another binder is allowed; otherwise the folder chooser
     * opens directly.
     */
    private void copyFiles(List<BinderFile> files) {
        if (this.presenter != null && files != null) {
            this.presenter.setCopiedFiles(files);
            Bundle args = new Bundle();
            args.putString("sourceBoardId", getBinderId2());
            args.putString("action_type", "action_copy");
            args.putBoolean("only_show_folders", true);
            args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
            args.putBoolean("show_current_binder", true);
            args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
            boolean showSelectBinder = false;
            args.putInt("action_id", 125);
            if (this.presenter != null && this.presenter.hasCopyMoveToAnotherBinder()) {
                showSelectBinder = true;
            }
            if (showSelectBinder) {
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                return;
            }
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }

    /**
     * Uses the same lookup as getUserBinder but returns only the binder id, or null.
     */
    private String getBinderId2() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO user_binder_vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (user_binder_vo != null) {
            return user_binder_vo.toUserBinder().getBinderId();
        }
        return null;
    }

    /**
     * Works like copyFiles but always opens the folder chooser, with action id 126.
     */
    private void moveFiles(List<BinderFile> files) {
        if (this.presenter != null && files != null) {
            this.presenter.setMovedFiles(files);
            Bundle args = new Bundle();
            args.putString("sourceBoardId", getBinderId2());
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_move_files");
            args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
            args.putInt("action_id", 126);
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }

    /**
     * Rows whose progress isn't done don't open. A sign file records its creator's name and opens
     * in the sign viewer; any other file opens in the page viewer with the current sort.
     */
    private void openFile(@Nullable DecoratedFile decoratedFile) {
        if (decoratedFile != null && decoratedFile.isProgressDone()) {
            EntityBase source = decoratedFile.getSource();
            if (decoratedFile.isSignFile()) {
                this.actorName = UserNameUtil.getActorFullName(((SignatureFile) decoratedFile.getSource()).getCreator());
                Navigator.navigateToViewSignAtFile(getActivity(), this.binderObject, (SignatureFile) decoratedFile.getSource(), false);
            } else if (source instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) source;
                Navigator.navigateToPageView(getActivity(), this.binderObject, binderFile, this.mSortType, this.mOrdering);
            }
        }
    }

    /**
     * The order is: close the panel, leave select mode (which reloads the current folder), then
     * move to the parent folder.
     */
    private void navigateBack() {
        hideAddPagePanel();
        cancelButtonPressed();
        if (this.presenter != null) {
            this.presenter.backToParentFolder();
        }
    }

    /**
     * Changes are dropped during select mode, and cancelButtonPressed reloads the folder
     * afterwards to show them.
     */
    private boolean shouldNotifyFolderChange(BinderFolder changedFolder) {
        if (changedFolder == null || this.multiSelectMode) {
            return false;
        }
        return true;
    }

    private boolean shouldNotifyFileChange(BinderFile changedFile) {
        if (changedFile == null || this.multiSelectMode) {
            return false;
        }
        return true;
    }

    /**
     * Only these three dialogs have a text field, so only they need the keyboard hidden.
     */
    private void hideDialogKeyboard(AlertDialogFragment dlg) {
        String dlgTag = dlg.getTag();
        EditText editText;
        if ("create_folder_dlg".equals(dlgTag)) {
            editText = (EditText) dlg.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
        } else if ("rename_file_dlg".equals(dlgTag)) {
            editText = (EditText) dlg.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
        } else if ("create_todo_dlg".equals(dlgTag)) {
            editText = (EditText) dlg.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
        }
    }
}
