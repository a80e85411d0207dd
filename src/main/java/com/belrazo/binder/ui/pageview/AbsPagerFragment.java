package com.belrazo.binder.ui.pageview;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import drawing.annotation.model.AnnotationElement;
import svg.model.element.SvgElement;

/**
 * Base of the page viewer. Its arguments name the binder ("BinderObjectVO") and what was opened:
 * a page ("BinderPageVO") or a file ("BinderFileVO"; a file sent for signing when its VO says so),
 * and optionally the folder the file is in ("folder"). The pager shows the files of that folder in
 * the files screen's order ("sort_type", "sort_ordering"; else the core's): the opened file as its
 * pages, the others as files (the viewer opens them into pages as they come near), and follows the
 * folder's changes until the viewer shows a list of its own. A file sent for signing is not shown
 * this way; startViewSignFile shows it, or, with the argument "start_sign", startMySign signs it.
 */
public abstract class AbsPagerFragment extends MXFragment implements View.OnClickListener,
        AlertDialogFragment.OnDismissListener, ViewPager.OnPageChangeListener,
        BinderFileFolderInteractor.OnFilesCallback, UndoRedoManager.OnUndoRedoStateListener, IPageControl {
    private static final String TAG = "AbsPagerFragment";
    private static final int REQUEST_CODE_PICK_IMAGE = 111;

    protected BinderObject mBinder;
    protected EntityBase mOpenedPage;
    protected CorePager mPager;
    protected CorePagerAdapter mPagerAdapter;
    private SignatureFile openedSignFile;
    private BinderFolder folder;
    private BinderFileFolderInteractor filesInteractor;
    private final List<BinderFile> files = new ArrayList<>();
    private Comparator<BinderFile> fileOrder;
    private boolean editingMode;
    private PopupMenu elementMenu;

    protected abstract int getLayoutResId();

    /** After the pager was filled from the folder's files. */
    protected abstract void onDataSetChanged();

    /** Shows the file sent for signing that the viewer was opened for. */
    public abstract void startViewSignFile(SignatureFile signFile);

    /** Starts signing the user's fields of the file the viewer was opened for. */
    public abstract void startMySign(SignatureFile signFile);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Object binderVO = Parcels.unwrap(args.getParcelable(BinderObjectVO.KEY));
        if (binderVO instanceof BinderObjectVO) {
            mBinder = ((BinderObjectVO) binderVO).toBinderObject();
        }
        Object pageVO = Parcels.unwrap(args.getParcelable("BinderPageVO"));
        Object fileVO = Parcels.unwrap(args.getParcelable(BinderFileVO.KEY));
        if (pageVO instanceof BinderPageVO) {
            mOpenedPage = ((BinderPageVO) pageVO).toBinderPage();
        } else if (fileVO instanceof BinderFileVO) {
            BinderFileVO vo = (BinderFileVO) fileVO;
            BinderFile file = vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
            if (file instanceof SignatureFile) {
                openedSignFile = (SignatureFile) file;
            }
            BinderPage first = file.getFirstPage();
            mOpenedPage = first != null ? first : file;
        }
        Parcelable folderParcel = args.getParcelable("folder");
        Object folderVO = folderParcel == null ? null : Parcels.unwrap(folderParcel);
        if (folderVO instanceof BinderFolderVO) {
            folder = ((BinderFolderVO) folderVO).toBinderFolder();
        }
        if (args.containsKey("sort_type")) {
            fileOrder = FilesAdapter.fileOrder(FilesAdapter.SortType.getType(args.getInt("sort_type")),
                    FilesAdapter.SortOrdering.values()[args.getInt("sort_ordering")]);
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(getLayoutResId());
        mRootView = getContentView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = view.findViewById(R.id.pager);
        mPagerAdapter = new CorePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);
    }

    /** Once the subclass has its views: the folder's files, or the file to sign. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (openedSignFile == null) {
            if (mBinder != null) {
                loadFiles();
            }
        } else if (savedInstanceState == null) {
            if (getArguments().getBoolean("start_sign")) {
                startMySign(openedSignFile);
            } else {
                startViewSignFile(openedSignFile);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        UndoRedoManager.getInstance().setOnUndoRedoStateListener(this);
    }

    @Override
    public void onStop() {
        UndoRedoManager.getInstance().setOnUndoRedoStateListener(null);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        hideSelectContextMenu();
        if (filesInteractor != null) {
            filesInteractor.cleanup();
            filesInteractor = null;
        }
        if (mPager != null) {
            mPager.removeOnPageChangeListener(this);
        }
        super.onDestroyView();
    }

    private void loadFiles() {
        filesInteractor = new BinderFileFolderInteractorImpl();
        filesInteractor.init(mBinder, this, null);
        filesInteractor.subscribeSubFiles(folder, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> result) {
                files.clear();
                files.addAll(result);
                showFiles(mOpenedPage);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loadFiles: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private static BinderFile fileOf(EntityBase entry) {
        if (entry instanceof BinderPage) {
            return ((BinderPage) entry).getFile();
        }
        return entry instanceof BinderFile ? (BinderFile) entry : null;
    }

    /** Fills the pager from the files and moves to target (else to the first entry). */
    private void showFiles(EntityBase target) {
        if (mPager == null || !mPager.isAutoReloadEnabled()) {
            return;
        }
        if (fileOrder != null) {
            Collections.sort(files, fileOrder);
        }
        BinderFile openedFile = fileOf(target);
        List<EntityBase> entries = new ArrayList<>();
        for (BinderFile file : files) {
            List<BinderPage> pages = file.equals(openedFile) ? file.getPages() : null;
            if (pages != null && !pages.isEmpty()) {
                entries.addAll(pages);
            } else {
                entries.add(file);
            }
        }
        mPagerAdapter.reload(entries);
        int position = mPagerAdapter.getPagePosition(target);
        if (position < 0) {
            // the target's file as a file, else the first entry
            position = Math.max(entries.indexOf(openedFile), 0);
        }
        mPager.setCurrentItem(position, false);
        if (!entries.isEmpty()) {
            notifyPageSelected(position);
        }
        onDataSetChanged();
    }

    @Override
    public void onFilesCreated(List<BinderFile> created) {
        files.addAll(created);
        showFiles(getCurrentPage());
    }

    @Override
    public void onFilesUpdated(List<BinderFile> updated) {
        for (BinderFile file : updated) {
            notifyFileUpdated(file);
        }
    }

    /**
     * A deleted file that is on screen first asks showFileDeleteDialog; when that shows its alert
     * the alert ends the viewer. Otherwise the file's entries go, and an empty pager ends it.
     */
    @Override
    public void onFilesDeleted(List<BinderFile> deleted) {
        files.removeAll(deleted);
        EntityBase current = getCurrentPage();
        if (mPager == null || !mPager.isAutoReloadEnabled()) {
            return;
        }
        if (deleted.contains(fileOf(current)) && showFileDeleteDialog()) {
            return;
        }
        showFiles(deleted.contains(fileOf(current)) ? null : current);
        if (mPagerAdapter.getCount() == 0) {
            notifyPagerEmpty();
        }
    }

    public EntityBase getCurrentPage() {
        if (mPagerAdapter == null || mPager == null) {
            return null;
        }
        return mPagerAdapter.getPage(mPager.getCurrentItem());
    }

    public EntityBase getOpenedPage() {
        return mOpenedPage;
    }

    public PageFragment getPrimaryFragment() {
        if (mPagerAdapter == null || !(mPagerAdapter.getPrimaryItem() instanceof PageFragment)) {
            return null;
        }
        return (PageFragment) mPagerAdapter.getPrimaryItem();
    }

    public boolean hasWritePermission() {
        return mBinder != null && mBinder.canWrite();
    }

    public boolean isEditingMode() {
        return editingMode;
    }

    /** While editing, swiping does not leave the page. */
    public void onEditMode(boolean editing) {
        editingMode = editing;
        if (mPager != null) {
            mPager.setPagingEnabled(!editing);
        }
    }

    public void hideSelectContextMenu() {
        if (elementMenu != null) {
            elementMenu.dismiss();
            elementMenu = null;
        }
    }

    /** The menu of a sign field placed while fields are assigned: Delete removes it from the page. */
    @Override
    public void showSelectContextMenu(final RectF bounds, int menuType, boolean forGroup) {
        final PageFragment page = getPrimaryFragment();
        hideSelectContextMenu();
        if (menuType != SvgElement.MENU_SIGN_FIELD || page == null || page.getView() == null
                || AnnotationDataMgr.getInstance().getSignStage() != 1) {
            return;
        }
        elementMenu = new PopupMenu(getContext(), page.getView());
        elementMenu.getMenu().add(R.string.Delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                page.deleteElementAt(bounds.centerX(), bounds.centerY());
                return true;
            }
        });
        elementMenu.show();
    }

    @Override
    public void showBubblePlayIndicator(boolean show, RectF bounds) {
    }

    @Override
    public void showBubbleText(String text, float centerX, float centerY, int textColor, float fontSize,
                               int fillColor, float strokeWidth, Typeface typeface) {
    }

    /** The signature and initials are made on the signing screen, before the fields are filled. */
    @Override
    public void editSignature() {
    }

    @Override
    public void editInitials() {
    }

    @Override
    public String formatDate(Date date) {
        return DateFormat.getDateInstance().format(date);
    }

    public void setCurrentItem(int position) {
        if (mPager != null) {
            mPager.setCurrentItem(position);
        }
    }

    public int getCurrentItem() {
        return mPager == null ? 0 : mPager.getCurrentItem();
    }

    public int getPagePosition(EntityBase page) {
        return mPagerAdapter == null ? -1 : mPagerAdapter.getPagePosition(page);
    }

    /**
     * As if the pager had selected the position (it does not when the position stays); once the
     * pager shows that entry, when it does not yet.
     */
    public void notifyPageSelected(final int position) {
        PageFragment primary = getPrimaryFragment();
        EntityBase entry = mPagerAdapter.getPage(position);
        if (entry == null || primary != null && entry.equals(primary.getPage())) {
            onPageSelected(position);
        } else {
            mPagerAdapter.runOnNextPrimaryItem(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        onPageSelected(position);
                    }
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /** The undo history belongs to one page. */
    @Override
    public void onPageSelected(int position) {
        UndoRedoManager.getInstance().clear();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onUndoRedoStateChanged(boolean canUndo, boolean canRedo) {
        setUndoEnabled(canUndo);
        setRedoEnabled(canRedo);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
    }

    /** A sign field of that type (60 signature ... 100 checkbox, 0 all) is free to drag again. */
    public void notifyFieldStateChange(int state) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.invalidateSvgLayer();
        }
    }

    public void onLongTapConfirmed(MotionEvent event) {
    }

    public void onSingleTapConfirmed(MotionEvent event) {
    }

    /** Asks the system for an image to put on the page. */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    // What the pages and their layers ask of the viewer.

    public abstract void addPositionComment(float x, float y);

    public abstract void showPositionComment(BinderPositionComment comment);

    public abstract void checkSigneeHasElement(BinderPageElement element);

    public abstract void getSelectElement(AnnotationElement element);

    public abstract String getSignaturePath();

    public abstract String getInitialsPath();

    public abstract int getBrandingColor();

    public abstract boolean isAllElementSigned(String signerName);

    public abstract void hideActionPanel();

    public abstract void showActionPanel();

    public abstract void notifyFileUpdated(BinderFile binderFile);

    public abstract void notifyPagerEmpty();

    public abstract void onEnterPassword(BinderFile file);

    public abstract void onDownloadRequested(String url, String fileName, String mimeType, long contentLength,
                                             String contentDisposition, String userAgent);

    public abstract void onPlayAudio(String url);

    public abstract void onPlayVideo(String url, String fileName);

    public abstract void onWebPageEditStarted(BinderPage page);

    public abstract void setUndoEnabled(boolean enable);

    public abstract void setRedoEnabled(boolean enable);

    public abstract void setShapeDrawTool(ShapeDrawStyle style);

    public abstract void showActionBarRightButton(boolean show);

    /** True when an alert about the deleted file is shown (it ends the viewer). */
    public abstract boolean showFileDeleteDialog();
}
