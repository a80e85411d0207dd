/*
 * Shows a transaction flow's details and guards each step button press with a two-stage timeout
 * run on a Handler. onAction records the pressed step and hands the button data to the presenter.
 * startTimer posts the first stage after half the step timeout, and the first stage posts the
 * second after another half. The second stage resets the pressed step only if it still reports
 * status 0. Success, failure and network-error callbacks all post STOP_TRANSACTION_PROCESSING,
 * which clears the step, refreshes the header and drops pending stages, while step notifications
 * reload the header and attachment downloads go through a permission check, DownloadUtils and the
 * presenter.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class TransactionDetailsFragment extends AbsFlowDetailsFragment<TransactionContract.PresenterImpl, BinderTransaction, TransactionViewHolder> implements TransactionContract.View, TransactionViewHolder.TransactionButtonActions {

    public final static String TAG = TransactionDetailsFragment.class.getSimpleName();
    /**
     * Message codes for timerHandler: the first two are the two halves of the step timeout, and
     * the third ends processing of a pressed button.
     */
    private static final int UPDATE_TRANSACTION_STEP_TIMEOUT_1 = 1;
    private static final int UPDATE_TRANSACTION_STEP_TIMEOUT_2 = 2;
    private static final int STOP_TRANSACTION_PROCESSING = 3;
    /**
     * Set only in createHeaderViewHolder and null before then, which is why most callers check it
     * before use.
     */
    private TransactionViewHolder headerViewHolder;
    /**
     * The step whose button was last pressed, set in onAction and cleared whenever processing ends
     * or is cancelled; the second timeout stage reads it to decide whether to reset.
     */
    private BinderTransaction.Step currentStep = null;
    /**
     * A Handler built without arguments binds to the looper of the thread that creates it, so
     * every message below runs on that thread in the order it was posted.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_TRANSACTION_STEP_TIMEOUT_1:
                    // On expired.
                    if (headerViewHolder != null) {
                        // First half of the timeout has passed with no answer, so the processing
                        // label is changed to a wait message.
                        headerViewHolder.mProcessingView.setText(getString(R.string.Please_wait_we_re_working_on_it));
                    }
                    // Chains the second stage after another half of the timeout; with a timeout of
                    // 10000 ms each stage waits 5000 ms, and an odd 10001 ms loses 1 ms to integer
                    // division on each half.
                    timerHandler.sendEmptyMessageDelayed(UPDATE_TRANSACTION_STEP_TIMEOUT_2, mBaseObject.getStepTimeout() / 2);
                    Log.i(TAG, "UPDATE_TRANSACTION_STEP_TIMEOUT_1");
                    break;
                case UPDATE_TRANSACTION_STEP_TIMEOUT_2:
                    // On expired.
                    if (currentStep != null && currentStep.getStatus() == 0) {
                        headerViewHolder.isButtonClicked = false;
                        currentStep = null;
                        if (headerViewHolder != null) {
                            notifyTransactionUpdated();
                            headerViewHolder.reloadSteps();
                        }
                    }
                    Log.i(TAG, "UPDATE_TRANSACTION_STEP_TIMEOUT_2");
                    break;
                // Reached from success, failure and network-error callbacks, so every outcome
                // leaves the header in its idle state.
                case STOP_TRANSACTION_PROCESSING:
                    // Processing finished.
                    headerViewHolder.isButtonClicked = false;
                    currentStep = null;
                    if (headerViewHolder != null) {
                        notifyTransactionUpdated();
                        headerViewHolder.reloadSteps();
                    }

                    // Removing both stages keeps a pending first stage from chaining a second one
                    // that would later reload the header again.
                    if (timerHandler != null) {
                        currentStep = null;
                        timerHandler.removeMessages(UPDATE_TRANSACTION_STEP_TIMEOUT_1);
                        timerHandler.removeMessages(UPDATE_TRANSACTION_STEP_TIMEOUT_2);
                    }
                    Log.i(TAG, "STOP_TRANSACTION_PROCESSING");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // do nothing
    }

    /**
     * Each step notification reloads the header's steps as a whole, so creation, deletion and
     * update all show the same refresh.
     */
    @Override
    public void notifyStepsCreated(List<BinderTransaction.Step> steps) {
        Log.e(TAG, "notifyStepsCreated");
        if (headerViewHolder != null) {
            headerViewHolder.reloadSteps();
        }
    }

    @Override
    public void notifyStepsDeleted(List<BinderTransaction.Step> steps) {
        Log.i(TAG, "notifyStepsDeleted");
        if (headerViewHolder != null) {
            headerViewHolder.reloadSteps();
        }
    }

    @Override
    public void notifyStepsUpdated(List<BinderTransaction.Step> steps) {
        Log.i(TAG, "notifyStepsUpdated");
        if (headerViewHolder != null) {
            headerViewHolder.reloadSteps();
        }
    }

    @Override
    public void notifyTransactionUpdated() {
        // Timer and stop messages can arrive after the fragment has left its activity; the refresh
        // is skipped in that case.
        if (getActivity() == null) {
            return;
        }
        Log.i(TAG, "notifyTransactionUpdated");
        if (headerViewHolder != null) {
            headerViewHolder.updateStatus();
        }
    }

    @Override
    public void startTimer() {
        Log.i(TAG, "startTimer");
        // Starts the first of the two chained stages; see the handler for how the full step
        // timeout is split.
        timerHandler.sendEmptyMessageDelayed(UPDATE_TRANSACTION_STEP_TIMEOUT_1, mBaseObject.getStepTimeout() / 2);
    }

    @Override
    protected TransactionContract.PresenterImpl getPresenter() {
        // A new presenter instance is returned on each call; the base class decides when it calls
        // this.
        return new TransactionContract.PresenterImpl();
    }

    @Override
    protected void updateTitle() {
        if (mBaseObject == null) {
            Log.w(TAG, "updateTitle: base object not initialized!");
            return;
        }
        BinderTransaction transaction = mBaseObject;
        // An empty title leaves whatever the action bar already shows rather than blanking it.
        if (mActionBarView != null && !TextUtils.isEmpty(transaction.getTitle())) {
            mActionBarView.setTitle(mBaseObject.getTitle());
        }
    }

    @Override
    protected TransactionViewHolder createHeaderViewHolder() {
        // Inflated without a parent; the holder is kept in a field because the timer and the step
        // notifications update it directly.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_transaction_details_2, null, false);
        headerViewHolder = new TransactionViewHolder(getContext(), v, this, this);
        return headerViewHolder;
    }

    @Override
    public void onAction(View button, BinderTransaction.Step step, TransactionData transaction) {
        // The step is stored before the presenter is called so that the second timeout stage can
        // check that same step.
        currentStep = step;
        if (mPresenter != null) {
            ((TransactionContract.PresenterImpl) mPresenter).onTransactionsButtonsCallback(transaction);
        }
    }

    @Override
    public void onTransactionCallbackSuccess() {
        Log.i(TAG, "onTransactionCallbackSuccess");
        // Pending stages are cancelled at once, then the stop message is posted so the header
        // refresh runs through the handler like the other outcomes.
        if (timerHandler != null) {
            currentStep = null;
            timerHandler.removeMessages(UPDATE_TRANSACTION_STEP_TIMEOUT_1);
            timerHandler.removeMessages(UPDATE_TRANSACTION_STEP_TIMEOUT_2);
        }
        timerHandler.sendEmptyMessage(STOP_TRANSACTION_PROCESSING);
    }

    @Override
    public void onTransactionCallbackFailed(String errorMsg) {
        // A failure shows the server's message and then ends processing exactly as a success does.
        showAlert(errorMsg);
        timerHandler.sendEmptyMessage(STOP_TRANSACTION_PROCESSING);
    }

    @Override
    public void onNetWorkError() {
        showAlert(getString(R.string.We_were_unable_to_process_your_response_Please_try_again));
        timerHandler.sendEmptyMessage(STOP_TRANSACTION_PROCESSING);
    }

    private void showAlert(String alertText) {
        // The alert is built on the application context and both listener methods do nothing, so
        // dismissing it has no side effect.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), alertText, R.string.OK,
                new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                    }

                    @Override
                    public void onCancelled() {
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the stages on destroy keeps delayed timeout messages from reaching this
        // fragment after it is gone.
        if (timerHandler != null) {
            currentStep = null;
            timerHandler.removeMessages(UPDATE_TRANSACTION_STEP_TIMEOUT_1);
            timerHandler.removeMessages(UPDATE_TRANSACTION_STEP_TIMEOUT_2);
        }
    }

    @Override
    public void preDownloadAttachment(final EntityBase entity) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only files and pages start a download; any other entity type is ignored.
        if (entity instanceof BinderFile) {
            // The download starts only inside onAllPermissionsGranted; if permissions are refused
            // nothing further happens here.
            mPermissionHelper.checkAndRequestPermissions(activity, 20160, new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
                    // The presenter serves as the page data source, and DownloadUtils decides
                    // whether pages or a single resource are fetched, calling back into the
                    // matching presenter request.
                    DownloadUtils.downloadByFile(getActivity(), (PageElementsDataProvider)mPresenter, (BinderFile)entity, false, new DownloadUtils.OnDownloadCallback() {
                        @Override
                        public void onDownloadPages(String savePath, List<BinderPage> pages, boolean isShare) {
                            if (mPresenter != null) {
                                ((TransactionContract.PresenterImpl)mPresenter).requestDownloadUrl(savePath, pages, isShare);
                            }
                        }

                        @Override
                        public void onDownloadResource(String savePath, BinderResource resource) {
                            if (mPresenter != null) {
                                ((TransactionContract.PresenterImpl)mPresenter).requestDownloadUrl(savePath, resource);
                            }
                        }
                    });
                }
            });
        } else if (entity instanceof BinderPage) {
            mPermissionHelper.checkAndRequestPermissions(activity, 20160, new PermissionHelper.ResultListener() {
                @Override
                public void onAllPermissionsGranted(int requestCode) {
                    // Same flow as for files, but starting from one page and passing true as the
                    // third argument instead of false.
                    DownloadUtils.downloadByPage(getActivity(), (PageElementsDataProvider)mPresenter, (BinderPage)entity, true,
                            new DownloadUtils.OnDownloadCallback() {
                                @Override
                                public void onDownloadPages(String savePath, List<BinderPage> pages, boolean isShare) {
                                    if (mPresenter != null) {
                                        ((TransactionContract.PresenterImpl)mPresenter).requestDownloadUrl(savePath, pages, isShare);
                                    }
                                }

                                @Override
                                public void onDownloadResource(String savePath, BinderResource resource) {
                                    if (mPresenter != null) {
                                        ((TransactionContract.PresenterImpl)mPresenter).requestDownloadUrl(savePath, resource);
                                    }
                                }
                            });
                }
            });
        }
    }

    @Override
    public void onRequestDownloadUrlSuccess(String savePath, String suggestedFilename) {
        // The save path from the presenter is parsed as a Uri and passed on with the suggested
        // name for the actual download.
        DownloadUtils.download(getActivity(), Uri.parse(savePath), suggestedFilename);
    }

    /**
     * A failed URL request gives no feedback to the user.
     */
    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onAttachmentItemClick() {
        // Request code 256 with the target fragment lets the attachments screen report back to
        // this one.
        TransactionAttachmentsFragment fragment = new TransactionAttachmentsFragment();
        fragment.setTargetFragment(this, 256);
        Bundle args = new Bundle();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        // The entity is copied into a value object and wrapped with Parceler so it can be passed
        // through the Bundle under the key the attachments fragment reads.
        transactionVO.copyFrom(mBaseObject);
        Parcelable parcelable = Parcels.wrap(transactionVO);
        args.putParcelable("arg_binder_transaction", parcelable);
        UIDevice.pushFragment(getActivity(), fragment, args, R.anim.zoom_in_center, R.anim.zoom_out_center, TransactionAttachmentsFragment.TAG);
    }

    @Override
    public void onFlowDataReady(BinderFlow flowObject) {
        // After the base class handles the flow data, the transaction and step subscriptions are
        // opened, which is what later drives the notify callbacks above.
        super.onFlowDataReady(flowObject);
        if (mPresenter != null) {
            ((TransactionContract.PresenterImpl)mPresenter).subscribeTransList();
            mPresenter.subscribeStepList();
        }
    }
}
