package com.belrazo.binder.ui.pageview;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingButtonWithBorder;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileInfoFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import it.sephiroth.android.library.widget.a_2;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback,
        a_2.d_2, PagerView, AlertDialogFragment.ViewDelegate,
        SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener,
        FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener,
        PositionCommentLayer.PositionCommentDragListener {

    /**
     * Used to defer UI work to a later turn of this fragment's message queue.
     */
    private final Handler handler = new Handler();
    private PagerPresenter presenter;
    private PageDetailActionPanel actionPanel;
    private ConstraintLayout bottomLayout;
    private TextView itemsToFillText;
    private TextView pageSubtitleView;
    private ProgressBar signProgressBar;
    private BrandingButtonWithBorder brandingButton;
    private FloatingWindowService floatingWindowService;
    private boolean clipEnabled = false;
    private boolean cameraEnabled = false;
    private int cameraId;
    private ServiceConnection floatingServiceConnection;
    private ChatConfig chatConfig;

    @Override
    public void updateViewsAfterRoleChange() {
        checkButtons(getCurrentPage());
        updatePositionCommentState();
        if (actionPanel != null) {
            // While a sign file is present, the right button is enabled regardless of write
            // permission.
            if (presenter.getCurrentSignFile() != null) {
                actionPanel.showActionBarRightButton(true, true);
            } else
                actionPanel.showActionBarRightButton(true, canWrite());
        }
    }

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
            // A null or empty title still overwrites the panel title with an empty string, so a
            // previous title never lingers.
            if (!TextUtils.isEmpty(title)) {
                actionPanel.setPageTitle(title);
            } else
                actionPanel.setPageTitle("");
        }
    }

    private void shareEntity(EntityBase entity) {
        if (presenter != null) {
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                // A page attached to a file shares the whole file; only pages without a file are
                // shared alone.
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


    private boolean isMyTurnToSign() {
        SignatureFile signatureFile = presenter.getCurrentSignFile();
        if (signatureFile != null) {
            EntityBase currentSignee = signatureFile.getCurrentSignee();
            BinderSignee me = signatureFile.mySignee();
            // It is my turn only when the current signee is me and that signee's status is 2.
            if (currentSignee != null && me != null && currentSignee.equals(me)
                    && signatureFile.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }

        return false;
    }

    private boolean isClipBinder() {
        Bundle bundle = getArguments();
        // Missing arguments or a missing key both mean false.
        return bundle != null && bundle.getBoolean("binder-clip", false);
    }

    private boolean canSignCurrentPage() {
        boolean signSupport = presenter.isSignSupported(getCurrentPage());
        // The config can only narrow what the presenter allows; with no config, the presenter's
        // answer stands.
        if (chatConfig != null) {
            signSupport = signSupport && chatConfig.isESignEnabled();
        }

        return signSupport;
    }

    private boolean canAddPositionComment() {
        // Write access and the feature flag are checked before the config. With no config, the
        // result is true.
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

    private void showSubmitSignConfirm() {
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_save_and_submit),
                R.string.Submit, R.string.Cancel, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // While offline nothing is submitted. The network check runs again from
                        // the handler queue, and its result is not used.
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
                            // The primary fragment's page decides the file. A page submits its
                            // file; other entity types submit nothing.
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

    private void openCurrentFileInfo() {
        EntityBase page;
        // At sign stage 3, info is shown for the current sign file instead of the pager's page.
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
                // The sign flag is set only when the entity itself is a SignatureFile.
                binderFileVO.setSignFile(page instanceof SignatureFile);
                binderFileVO.copyFrom(binderFile);
                bundle.putParcelable("vo", Parcels.wrap(binderFileVO));
                UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FileInfoFragment.class, bundle);
            }
        } else {
            // Only a null entity is logged. An entity without a file shows nothing and logs
            // nothing.
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    private void openFlowIfRequested() {
        Bundle args = getArguments();
        // The key is removed once read, so a later call with the same argument bundle does nothing
        // and the flow is opened at most once per bundle.
        if (args != null && args.containsKey("autoEnableComment")) {
            boolean enable = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            EntityBase openedPage = getOpenedPage();
            EntityBase currentPage = getCurrentPage();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (enable) {
                // The flow opens only when the opened page is still the current one. With no
                // opened page, it falls back to the current sign file; otherwise it only logs.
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

    private void resetSignState() {
        // The stage is written only when it differs from 0. The remaining sign fields are cleared
        // every time.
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

    private void updatePositionCommentState() {
        // Position comments are enabled per the current rules on the primary page. The drag
        // listener attaches only to image containers.
        if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
            ((PageFragment) mPagerAdapter.getPrimaryItem()).setPositionCommentEnable(canAddPositionComment());
            if (getPrimaryFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().getPageContainer()).setPositionCommentDragListener(this);
            }
        }
        //disable position comment layer
        if (!canWrite()) {
            // This runs even when there is no primary item, so losing write access always ends
            // position comment creation.
            doneCreatePositionComments();
        }
    }

    private void showOriginalImage() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.showOriginalImage();
        }
    }

    private void startSignNow2() {
        updateSigneeList(true);
        applyActionBarTopMargin();
        onEditMode(true);
        setupAnnotationData();
        // The callback can arrive after the fragment has left its activity. The activity is
        // checked before reloading the sign file, and checked again inside the posted runnable,
        // because that runs on a later turn of the handler queue.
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

    private void startFullscreenCamera() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        mPermissionHelper.checkAndRequestPermissions(activity, 20210, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");
                // The same camera id serves both modes; cameraEnabled picks full screen over the
                // floating window.
                if (cameraEnabled) {
                    startFullScreenCamera(cameraId);
                } else {
                    startFloatingCamera(cameraId);
                }
            }
        });
    }

    /**
     * MediaProjectionManager exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startClipCapture() {
        // The screen-capture prompt is used only when clips are enabled and the full-screen clip
        // flag is on. Its result returns under request code 129. Every other path records
        // directly.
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

    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context == null) return;

        // Unbinding happens once: the connection is cleared afterwards, so a repeated call skips
        // it. The service is stopped even when no connection is held.
        if (floatingServiceConnection != null) {
            floatingWindowService.stopCamera();
            context.unbindService(floatingServiceConnection);
            floatingServiceConnection = null;
        }

        context.stopService(new Intent(context, FloatingWindowService.class));
    }

    private void updateAccordingToSignStatus2() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only stages 1, 2 and 4 act. Stage 2 starts signing with false and stage 4 with
                // true; other stages do nothing.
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

    private void applyActionBarTopMargin() {
        // The pager must sit in a LinearLayout, or this cast fails.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPager.getLayoutParams();
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
    }

    private void updatePaginationBar() {
        int current = mPager.getCurrentItem();
        int total = mPagerAdapter.getCount();
        EntityBase entity = mPagerAdapter.getPage(current);
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage) entity).getFile();
            if (file != null && file.getPageCount() > 0) {
                // For a page that belongs to a file with pages, the index and total are taken from
                // the file, not the pager. Pager item 7 of 10 may read as page 3 of 4 when its
                // file holds 4 pages.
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
            // Only signing stages 2 and 1 shift the pagination bar; other stages use no margin.
            paginationBarMargin = ApplicationDelegate.getDimen(R.dimen.dimen_86);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            paginationBarMargin = ApplicationDelegate.getDimen(R.dimen.dimen_188);
        }

        // The index is 0-based, so 1 is added for display. Index 2 of 5 shows as page 3 of 5.
        String paginationTitle = getString(R.string.page_index_of_page_number,
                current + 1, total);
        // Only a total of exactly 1 counts as a single page; every other total reports multiple
        // pages.
        boolean hasMulPages = total == 1 ? false : true;
        actionPanel.updatePaginationBar(paginationTitle, hasMulPages, paginationBarMargin);
        actionPanel.updatePaginationButtons(current, total);
    }

    private void updateSigneeProgress() {
        if (presenter != null && presenter.getCurrentSignFile() != null) {
            SignatureFile signatureFile = presenter.getCurrentSignFile();
            BinderSignee mine = signatureFile.mySignee();
            if (mine != null) {
                // Only GONE is turned visible; an INVISIBLE layout stays as it is.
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

                    // The maximum is scaled by 100 per element. With nothing signed, progress is
                    // set to the element count, i.e. 1% of the bar; with 4 elements, max is 400
                    // and progress is 4. Any signed count goes through animateProgress instead.
                    signProgressBar.setMax(mine.getElementCount() * 100);
                    if (signByMeCount == 0) {
                        signProgressBar.setProgress(mine.getElementCount());
                    } else {
                        animateProgress(signProgressBar, signByMeCount);
                    }
                }
                if (brandingButton != null) {
                    // Submit appears once every one of my elements is signed. Until then the
                    // button reads Next and the right action bar button is hidden.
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

    @Override
    public void onItemClick(final BinderSignee signee, final int position, boolean isChecked) {
        if (getPrimaryFragment() != null) {
            // When an element is selected and the signee is being checked, the selection is
            // finished first and the fields are set up only on completion. On error the fields are
            // left unchanged.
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

    private EntityBase resolveSignTarget() {
        // Stage 3 targets the current sign file, or null without a presenter. Other stages use the
        // current page, falling back to the opened page. A file whose original resource has status
        // 20 and no first page yields null.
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
        // Download needs the config to allow it (or no config) and the write-storage permission
        // declared by the app.
        boolean canDownload = (chatConfig == null || chatConfig.isDownloadEnabled())
                && UIDevice.isPermissionDeclared(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean canDeleteFile = isFileNotExpired(signatureFile);
        // Statuses other than 0, 40, 30 and 20 leave only the File Info entry.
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
                    // Share and download are offered only once a converted PDF exists, and only
                    // for writers outside an anonymous binder.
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
                // Sign Activities is listed at status 20 only when there is a current signee and
                // it is someone else.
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
            popup.getMenu().add(Menu.NONE, action.a(), Menu.NONE, action.b());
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

    private void setIdleHandlerEnabled(boolean flag) {
        if (actionPanel != null) {
            actionPanel.enableIdleHandler(flag);
        }
    }

}
