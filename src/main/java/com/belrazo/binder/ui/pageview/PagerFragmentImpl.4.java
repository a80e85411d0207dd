package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.preview.SaveClipFragment;
import com.belrazo.binder.ui.pageview.sign.SigneeListAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import it.sephiroth.android.library.widget.HListView;
import it.sephiroth.android.library.widget.a_2;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.parceler.Parcels;

public class PagerFragmentImpl extends AbsPagerFragment implements OnActionPanelListener, ActionPanelCallback, a_2.d_2, PagerView, AlertDialogFragment.ViewDelegate, SigneeListAdapter.OnItemClickListener, BelrazoClipClient.OnRecordListener, FloatingWindowService.OnFloatingWindowListener, OnRecordStatusListener, PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";
    private static final String EXTRA_IS_SIGN_STAGE = "signStage";
    private EntityBase recordingPage;
    private View commentsView;
    private PagerPresenter presenter;
    private final Handler handler = new Handler();
    private PageDetailActionPanel actionPanel;
    private BelrazoClipClient clipClient;
    private PopupWindow anonymousSignCancelPopup;
    private boolean clipEnabled = false;
    private int cameraFacingIndex = 0;
    private int cameraId;
    private boolean cameraEnabled = false;


    @Override
    public void onSignConfirm() {
        // Nothing happens without a network connection.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        // An element that is still being edited is completed before the submit confirmation. If
        // that fails, the confirmation is not shown.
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

    @Override
    public void onPageSelected(final int position) {
        Log.i(TAG, "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);
        // done creating the text comment if there is one in editing.
        doneCreatePositionComments();
        hideSelectContextMenu();

        // When the page has no file, the pagination bar falls back to "1 of 1".
        int pageCount = 1;
        int pageNum = 1;
        EntityBase page = null;
        if (mPagerAdapter != null) {
            Log.i(TAG, "onPageSelected: count={}" , mPagerAdapter.getCount());
            page = mPagerAdapter.getPage(position);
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
                mPageThumbListView.S(position, true);
                mPageThumbListView.setSelection(position);
            }
            // Sign stage 3 leaves the sign button state unchanged.
            if (AnnotationDataMgr.getInstance().getSignStage() != 3) {
                // update the Sign button
                actionPanel.showSignBtnEnabled(canSignCurrentPage());
            }
        }
        if (null != actionPanel) {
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
                    // While a sign file is active, the comment count comes from that file instead
                    // of the selected page.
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
                // The bar is marked as navigable only when the file has more than one page.
                actionPanel.updatePaginationBar(getString(R.string.page_index_of_page_number, pageNum, pageCount), pageCount != 1, 0);

            } else {
                updatePaginationBar();
            }
        }
        // This is posted to run later, so by then the fragment may be detached. That is why the
        // activity is checked first.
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

        // After a short delay, a BinderFile next to the selected position is replaced in place by
        // its pages. addAll at idx + 1 followed by remove(idx) keeps every entry before idx where
        // it was.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean needUpdate = false;
                int targetIdx = position;
                int previousIdx = position - 1;
                int nextIdx = position + 1;

                if (previousIdx >= 0 && previousIdx < mPagerAdapter.getCount()) {
                    EntityBase previous = mPagerAdapter.getPage(previousIdx);
                    if (previous instanceof BinderFile) {
                        // replace this file with all of its pages
                        List<BinderPage> filePages = ((BinderFile) previous).getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            mPagerAdapter.getPages().addAll(previousIdx + 1, filePages);
                            mPagerAdapter.getPages().remove(previousIdx);
                            needUpdate = true;
                            // Expanding the previous entry moves the current page right by size -
                            // 1. For example, at position 5, a 3-page file at 4 fills 4..6 and the
                            // current page moves to 7.
                            targetIdx = position + filePages.size() - 1;
                        }
                    }
                }
                // nextIdx is worked out from the list as it was before the previous entry was
                // expanded.
                if (nextIdx >= 0 && nextIdx < mPagerAdapter.getCount()) {
                    EntityBase next = mPagerAdapter.getPage(nextIdx);
                    if (next instanceof BinderFile) {
                        // replace this file with all of its pages
                        List<BinderPage> filePages = ((BinderFile) next).getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            // These pages go after the current item, so targetIdx stays the same.
                            mPagerAdapter.getPages().addAll(nextIdx + 1, filePages);
                            mPagerAdapter.getPages().remove(nextIdx);
                            needUpdate = true;
                        }
                    }
                }
                if (needUpdate) {
                    mPagerAdapter.notifyDataSetChanged();
                    // This jumps straight to the current page's shifted index so the user stays on
                    // it after the list changes.
                    mPager.setCurrentItemImmediately(targetIdx);

                }
            }
        }, 300);
    }

    @Override
    public void onPageRecordClick(View view) {
        if (!hasWritePermission()) {
            UIDevice.showLongToast(getActivity(),
                    ApplicationDelegate.getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, getBinderName()));
            return;
        }
        // An audio session in a live meet already in progress blocks recording.
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate
                    .getString(R.string.Concurrent_Audio_Device), null);
            return;
        }

        // Rotation stays locked for the whole recording. onRecordStopped and onRecordError unlock
        // it.
        AndroidUtils.lockScreenRotation(true, getActivity());

        // RecordService is bound only when clipEnabled is set. Capture starts either way.
        if (clipEnabled) {
            Intent service = new Intent(getContext(), RecordService.class);
            getContext().bindService(service, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }

        startClipCapture();
    }

    @Override
    public void onRecordStarted() {
        AndroidUtils.lockScreenRotation(true, getActivity());
        if (actionPanel != null) {
            actionPanel.onRecStarted();
        }
        // This is stored so the saved clip can be linked to the page where recording began.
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

    @Override
    public void onRecordError() {
        if (presenter != null) {
            // After a failed recording, local mode is turned off and rotation is unlocked again.
            presenter.setLocalMode(false);
        }
        AndroidUtils.lockScreenRotation(false, getActivity());
        Toast.makeText(getContext(), R.string.Recording_Belrazo_Clip_failed, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onRecordTimeTick(int secondsRecorded) {
        if (actionPanel != null && actionPanel.isRecStarted()) {
            long currentFileSize = clipClient.getRecordingFileSize();
            // 471859200 bytes is 450 MiB. From there on, every tick repeats the size alert against
            // the 500 MB limit.
            if (currentFileSize >= 471859200) {
                // This counts half-MiB units, and the next line rounds them up to whole MiB. For
                // example, 472383488 bytes gives 901 halves, shown as 451MB. 471859200 gives 900
                // halves, shown as 450MB.
                int currentSizeMb = (int) (currentFileSize / 1024 / 512);
                currentSizeMb = currentSizeMb / 2 + currentSizeMb % 2;
                actionPanel.showRecordAlert(ApplicationDelegate.getString(R.string.Clip_file_size_alert,
                        String.format("%dMB", currentSizeMb),
                        String.format("%dMB", 500)));
                Log.d(TAG, "current size = " + currentFileSize);
            }
            // 519045120 bytes is 495 MiB. At that size, recording is paused and handed to
            // doRecord(false).
            if (currentFileSize >= 519045120) {
                onPauseRec();
                checkButtons(getCurrentPage());
                // onRecordStopped checks this value of 1 and adds the size-limit message to the
                // save screen.
                cameraFacingIndex = 1;
                doRecord(false);
            }
        }
    }

    @Override
    public void onRecordStopped(String path, long startTime) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        // An empty path means nothing was saved. Progress is still hidden, and a clip binder still
        // finishes.
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            FileInputStream inputFD = null;
            long duration = 0;
            int videoW = 0, videoH = 0;
            // If duration or size cannot be parsed, they stay 0 and the save screen still opens.
            // Any other failure shows a toast and returns without opening it.
            try {
                inputFD = new FileInputStream(path);
                retriever.setDataSource(inputFD.getFD());
                String sduration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String swidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String sheight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                duration = Long.parseLong(sduration);
                videoW = Integer.parseInt(swidth);
                videoH = Integer.parseInt(sheight);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                Log.e(TAG, "onRecordStopped() - ", e);
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                return;
            } finally {
                if (inputFD != null) {
                    try {
                        inputFD.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                retriever.release();
            }

            Bundle bundle = new Bundle();

            bundle.putLong("startTime", startTime);
            bundle.putLong("duration", duration);
            bundle.putString("recordName", ApplicationDelegate.getString(R.string.Clip, i.a.b.b.l.a_2.a(System.currentTimeMillis(), "MM-dd-yyyy")) + ".mp4");
            bundle.putString("path", path);
            bundle.putInt("video_width", videoW);
            bundle.putInt("video_height", videoH);
            EntityVO entity = new EntityVO();
            entity.setObjectId(mBinder.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(entity));
            // If the activity is already gone, the application context is used so the save screen
            // can still open.
            Context context = getActivity();
            if(context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            // The clip is attached to the entity captured in onRecordStarted, not to the page on
            // screen now.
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

            // The share option is offered only when a presenter exists and says sharing is
            // available.
            bundle.putBoolean("Show_Share", presenter != null && presenter.hasShareOption());
            UIDevice.showAdaptiveUI(context, Navigator.getActivity(8), SaveClipFragment.class, bundle);
        }
        hideProgress();
        if(isClipBinder()) {
            getActivity().finish();
        }
    }

    @Override
    public void onPauseRec() {
        clipClient.pauseRecording();
    }


    @Override
    public void onResumeRec() {
        checkButtons(getCurrentPage());
        clipClient.resumeRecording();
    }

    @Override
    public boolean onPreResumeRec() {
        // Resuming is refused while any meet is in progress, not only while its audio is running.
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate
                    .getString(R.string.Concurrent_Audio_Device), null);
            return false;
        }
        return true;
    }

    @Override
    public void onStartCamera(CameraCapture.VideoCaptureSource id) {
        Log.i(TAG, "onStartCamera: cameraId={}", id);
        cameraId = id.getValue();
        // Both camera entry points open the fullscreen camera. Only cameraEnabled sets them apart.
        cameraEnabled = false;
        startFullscreenCamera();
    }

    @Override
    public void onStartFullScreenCamera(CameraCapture.VideoCaptureSource id) {
        Log.i(TAG, "onStartFullScreenCamera: cameraId={}", id);
        cameraId = id.getValue();
        cameraEnabled = true;
        startFullscreenCamera();
    }

    @Override
    public void onPlayAudio(String url) {
        Log.i(TAG, "onPlayAudio(), url={}", url);
        // Empty or null URLs are ignored.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The sign stage is saved so it can be restored under EXTRA_IS_SIGN_STAGE.
        outState.putInt(EXTRA_IS_SIGN_STAGE, AnnotationDataMgr.getInstance().getSignStage());
    }

    @Override
    public void onSignCancel() {
        // Anonymous binders get a bottom popup instead of the leave/stay confirmation.
        if (mBinder.isAnonymousBinder()) {
            anonymousSignCancelPopup = AndroidUtils.getAnonymousSignCancelPopupWindows(getActivity(), this);
            if (anonymousSignCancelPopup != null) {
                anonymousSignCancelPopup.showAtLocation(mRootView.findViewById(R.id.fl_page_background),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), getString(R.string.Cancel_Signature),
                    getString(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost),
                    R.string.Leave, R.string.Stay, new MXAlertDialog.OnConfirmDialogListener() {
                        @Override
                        public void onConfirmed() {
                            // Leaving discards the signed elements before the page is closed and
                            // edit mode is left.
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

    @Override
    public void onPrevSign() {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            String selectedElemId = pageFragment.getCurrentElementId();
            BinderSignatureElement prevElem = presenter.getPrevSignElement(selectedElemId);
            // At the first signature element there is nothing to move to, so the selection stays
            // as it is.
            if (prevElem == null) {
                return;
            }
            selectSignatureElement(prevElem);
        }
    }

    @Override
    public void onPrevPage() {
        // The selected element is completed before moving back. On the first page this does
        // nothing.
        if(mPager.getCurrentItem() > 0) {
            getPrimaryFragment().doneSelectedElement();
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    @Override
    public void onSignButtonPressed() {
        // The flag passed is true only when the current page already has annotations on its file.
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

    @Override
    public void onResourcePublicViewUrlRequestSuccess(BinderFile binderFile, String url, String displayName, String description) {
        // The presenter handles the share first. The shared helper is used only when the presenter
        // returns false.
        if (presenter != null && !presenter.handleShareResource(url, displayName, description)) {
            // The helper is a shared instance, so it is cleared before this share's provider,
            // activity and source are set.
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(binderFile);
            // Signature files are always shared with the annotations flag false.
            if (binderFile instanceof SignatureFile) {
                PageFeedShareHelper.getInstance().showShareOptions(true, false, url, 2);
            } else {
                PageFeedShareHelper.getInstance().showShareOptions(true, BinderFileUtil.hasAnnotations((PageElementsDataProvider) presenter, binderFile), url, 3);
            }
        }
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String errMsg) {
        if (presenter != null) {
            // The generic toast is shown only if the presenter does not handle the failure itself.
            if (!presenter.handleShareResourceFailed(code, errMsg)) {
                UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        // In sign stages 1 and 4, a tap does not touch comments or the action panel.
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

    @Override
    public void onPositionChanged(BinderPositionComment comment, float x, float y) {
        if (presenter != null) {
            // This page only carries the binder's object id and the current page's id, so the
            // presenter can locate the comment.
            BinderPage page = new BinderPage();
            page.setObjectId(mBinder.getObjectId());
            page.setId(getCurrentPage().getId());
            presenter.updatePositionComment(page, comment, x, y);
        }
    }
}
