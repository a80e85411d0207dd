/*
 * Binds one transaction item of a flow into a row view: the constructor looks up the child views
 * once, and onBindViewHolder fills them from mBaseObject on each bind. Whether the transaction
 * carries card JSON picks between two paths. A card is rendered through CardsFactory and its steps
 * are read by status in reloadSteps; plain content is shown as rich text and its steps go through
 * reloadPlainSteps, which treats a step with action logs as done. Both paths draw a progress ring,
 * rebuild the step list, and show action buttons only when the pending step group matches the
 * order number of the current user's first step. A button click sets the shared isButtonClicked
 * flag, runs animateButtonSwap into a processing spinner, and sends a TransactionData either to
 * the TransactionButtonActions given at construction or to the chat controller's listener.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.TransactionButton;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.TransactionUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.cards.CardsFactory;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.MethodWrapper;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row holder for a BinderTransaction; the code casts mBaseObject to BinderTransaction before it
 * reads steps, references or the transaction status.
 */
public class TransactionViewHolder extends BaseFlowDetailsViewHolder<BinderTransaction> {

    protected ViewGroup mTransactionAttachmentLayout;

    protected TextView mTransactionAttachmentCountTv;

    protected TextView mExpiryDateTv;

    /**
     * Shows the plain rich-text body; it is hidden whenever the transaction carries card JSON.
     */
    private final FlexibleRichTextView mContentView;

    protected TextView mTitleTv;

    protected TextView mSubtitleTv;

    protected TransactionStatusView2 mStatusView2;

    protected TextView mProgressCountTv;

    protected TransactionProgressView mTransactionProgressView;

    protected LinearLayout mButtonsLayout;

    protected TransactionButton mTransactionButton1;

    protected TransactionButton mTransactionButton2;

    /**
     * Shared by both action buttons: once true, further clicks are ignored until reloadSteps or
     * reloadPlainSteps clears it on a fresh bind; the card path also sets it true on bind when my
     * step is already at status 10.
     */
    protected boolean isButtonClicked = false;

    /**
     * Receives clicks only for transactions with a non-empty callback URL; when it is null such
     * clicks send nothing, though the button animation still runs.
     */
    private TransactionButtonActions buttonActions;

    /**
     * Fetched again on each bind from ActionListenerManager by object id; it can be null, and the
     * click handlers check for that.
     */
    protected ChatControllerImpl mChatController;

    /**
     * Holds the view built from the card JSON; it is emptied before each new card is added.
     */
    private LinearLayout mCardContainer;

    /**
     * Rebuilt from scratch by both step loaders; the layout may lack it, so every use is
     * null-checked.
     */
    private LinearLayout mStepContainer;

    /**
     * Spinner that takes the buttons' place after a click, or on bind when my step is already at
     * status 10.
     */
    protected ProcessingView mProcessingView;

    public TransactionViewHolder(Context context, View itemView,
            BaseFlowDetailsViewHolder.OnItemClickListener listener,
            TransactionButtonActions actions) {
        super(context, itemView, listener);
        buttonActions = actions;
        // The attachment strip sends its clicks to this holder's onClick, which passes them on to
        // the action listener.
        mTransactionAttachmentLayout = itemView
                .findViewById(R.id.layout_transaction_attachment);
        mTransactionAttachmentLayout.setOnClickListener(this);
        mTransactionAttachmentCountTv = itemView
                .findViewById(R.id.tv_transaction_attachment_count);
        mExpiryDateTv = itemView.findViewById(R.id.tv_expiry_date);
        mContentView = itemView.findViewById(R.id.tv_transaction_content);
        mContentView.setImgClickable(true);
        mContentView.setTextColor(
                ApplicationDelegate.getColor(R.color.flow_text_color_1));
        mContentView.setLinkTextColor(
                ApplicationDelegate.getColor(R.color.mxColorPrimary));
        mContentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
        // Only long clicks are handled: they are passed to the row itself, so a long press on the
        // body behaves like one on the rest of the item; every other callback does nothing here.
        mContentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onRootViewClick(View ulView) {

            }

            @Override
            public boolean onRootViewLongClick(View ulView) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }

            @Override
            public void onAttClick(Attachment att) {

            }

            @Override
            public void onImgClick(ImageView view) {

            }

            @Override
            public void onQuoteButtonClick(View view, boolean b) {

            }

            @Override
            public void onMxButtonClick(View view) {

            }
        });
        // A second, plain long-click listener on the view itself also forwards to the row;
        // returning true marks the event consumed.
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }
        });
        mStepContainer = itemView.findViewById(R.id.step_container);
        mTitleTv = itemView.findViewById(R.id.tv_title);
        mSubtitleTv = itemView.findViewById(R.id.tv_subtitle);
        mStatusView2 = itemView.findViewById(R.id.tran_status);
        mProgressCountTv = itemView.findViewById(R.id.progress_count);

        mTransactionProgressView = itemView
                .findViewById(R.id.transaction_progress);
        mButtonsLayout = itemView.findViewById(R.id.layout_buttons);
        mTransactionButton1 = itemView.findViewById(R.id.btn_action_1);
        mTransactionButton2 = itemView.findViewById(R.id.btn_action_2);
        mCardContainer = itemView.findViewById(R.id.layout_card);
        mProcessingView = itemView.findViewById(R.id.processingView);
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        // Nothing below runs when mBaseObject is null, so such a holder keeps whatever it last
        // showed.
        if (mBaseObject != null) {
            // The controller is fetched per object id on every bind rather than once, because a
            // recycled holder may be bound to a different object.
            mChatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(mBaseObject.getObjectId(), "ChatController");

            if (mNameAndTimeTextView != null) {
                mNameAndTimeTextView.setNameTextBold(true);
            }
            setCreatorAndTime(mBaseObject.getCreator(), mBaseObject.getCreatedTime());
            long expiryTime = mBaseObject.getExpiryDate();
            BinderTransaction transaction = (BinderTransaction) mBaseObject;
            List<BinderReference> references = transaction.getReferences();
            // The strip shows the reference count as text, e.g. 3 references show "3"; an empty
            // list hides it.
            if (references.size() > 0) {
                mTransactionAttachmentLayout.setVisibility(View.VISIBLE);
                mTransactionAttachmentCountTv.setText(
                        String.valueOf(references.size()));
            } else {
                mTransactionAttachmentLayout.setVisibility(View.GONE);
            }
            // Badge first, then steps and buttons; reloadSteps tests the same getCard value as the
            // branch below, so the steps and the body follow the same path.
            updateStatus();

            reloadSteps();    // Update the steps

            // The expiry line shows only for a positive time, as the localized label, a dash and
            // the formatted date; zero or a negative value hides it.
            if (mExpiryDateTv != null) {
                mExpiryDateTv.setVisibility(expiryTime > 0 ? View.VISIBLE : View.GONE);
            }
            if (expiryTime > 0) {
                if (mExpiryDateTv != null) {
                    mExpiryDateTv.setText(ApplicationDelegate.getString(R.string.Expiry_date)
                            + " - " + DateFormatUtil.formatDateTime(expiryTime, false));
                }
            }
            if (mTitleTv != null) {
                mTitleTv.setText(mBaseObject.getTitle());
            }

            // An empty or null subtitle hides its view, so a recycled row does not keep an old
            // subtitle.
            if (!TextUtils.isEmpty(mBaseObject.getSubtitle())) {
                if (mSubtitleTv != null) {
                    mSubtitleTv.setText(mBaseObject.getSubtitle());
                    mSubtitleTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (mSubtitleTv != null) {
                    mSubtitleTv.setVisibility(View.GONE);
                }
            }

            final String cardJson = mBaseObject.getCard();
            // Card JSON, when present, replaces the rich-text body; the branding color is handed
            // to CardsFactory before the view is built, and the flag passed is true only while the
            // object's status is 10.
            if (!TextUtils.isEmpty(cardJson)) {
                mContentView.setVisibility(View.GONE);
                CardsFactory.setBrandingColor(OrgBranding.getInstance().getBrandingColor());
                View cardsInjected = CardsFactory.createDetailView(mContext, cardJson,
                        mBaseObject.getStatus() == 10, null);

                // Clearing first keeps a reused row from showing the old card beside the new one.
                mCardContainer.removeAllViews();
                mCardContainer.addView(cardsInjected);
                mCardContainer.setVisibility(View.VISIBLE);
            } else {
                // Without card JSON the rich text is shown and the card container hidden, so a row
                // that last showed a card drops it.
                if (mContentView != null) {
                    mContentView.setVisibility(View.VISIBLE);
                    mContentView.setText(mBaseObject.getContent());
                }
                mCardContainer.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Attachment strip clicks go to the action listener when one is set; every other view
        // keeps the base class handling.
        if (v.getId() == R.id.layout_transaction_attachment) {
            if (mActionListener != null) {
                mActionListener.onAttachmentItemClick();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Card-path loader that reads step statuses: 0 and 10 count as pending, and any other status
     * counts as completed.
     */
    public void reloadSteps() {
        // Transactions without card JSON track progress by action logs instead, in
        // reloadPlainSteps.
        if (TextUtils.isEmpty(mBaseObject.getCard())) {
            reloadPlainSteps();
            return;
        }
        List<BinderTransaction.Step> steps = ((BinderTransaction) mBaseObject).getSteps();
        int showStepOrderNumber = 0;
        int totalStep = 0;
        boolean isCompleted = false;
        // MIN_VALUE marks "not found yet" for my order number, the pending order and the last
        // order seen; orderIndex counts order-number changes along the list, so equal order
        // numbers must be adjacent to form one group.
        int myStepOrderNumber = Integer.MIN_VALUE;
        int orderIndex = 0;
        int myStepNo = 0;
        int progressStepOrder = Integer.MIN_VALUE;
        int completedStepNo = Integer.MIN_VALUE;
        for (BinderTransaction.Step step : steps) {
            totalStep++;
            // progressStepOrder takes the order number of the first pending step; later pending
            // steps with a different order number leave it as it is.
            if (step.getStatus() == 0
                    || step.getStatus() == 10) {
                // Update the order number that need to show on the screen
                if (progressStepOrder == Integer.MIN_VALUE
                        || progressStepOrder == step.getOrderNumber()) {
                    progressStepOrder = step.getOrderNumber();
                }
            } else if (step.getStatus() == 30) {
                if (!isCompleted) {
                    isCompleted = true;
                }
            }

            // Update the step order of myself
            final UserObject assignee = step.getAssignee();
            // myStepNo records the 1-based list position of the first step assigned to me, read
            // later as steps.get(myStepNo - 1).
            if (assignee != null && assignee.isMyself()) {
                if (myStepOrderNumber == Integer.MIN_VALUE) {
                    myStepOrderNumber = step.getOrderNumber();
                    myStepNo = totalStep;
                }
            }

            // orderIndex rises each time the order number changes, giving each step group a
            // 1-based index.
            if (step.getOrderNumber() != completedStepNo) {
                orderIndex++;
                completedStepNo = step.getOrderNumber();
            }

            // showStepOrderNumber ends as the group index of the pending order: orders [1,1,2,3]
            // with statuses [30,30,0,0] give progressStepOrder 2 and showStepOrderNumber 2. With
            // nothing pending it stays 0.
            if (step.getOrderNumber() == progressStepOrder) {
                showStepOrderNumber = orderIndex;
            }
        }

        int completedStep = 0;
        // completedStep counts each step whose status is neither 0 nor 10, the opposite of the
        // pending test above.
        for (BinderTransaction.Step step : steps) {
            if (step.getStatus() != 0
                    && step.getStatus() != 10) {
                completedStep++;
            }
        }
        // The transaction status picks ring state and text color: 50 and 40 map to CANCEL, 30 to
        // DONE, and any other value to PROGRESS.
        int targetStatus = ((BinderTransaction) mBaseObject).getStatus();
        TransactionProgressView.Status progressStatus;
        if (targetStatus == 50) {
            progressStatus = TransactionProgressView.Status.CANCEL;
            mProgressCountTv.setTextColor(
                    mContext.getResources().getColor(R.color.transaction_rejected_border));
        } else if (targetStatus == 40) {
            progressStatus = TransactionProgressView.Status.CANCEL;
            mProgressCountTv.setTextColor(
                    mContext.getResources().getColor(R.color.transaction_rejected_border));
        } else if (targetStatus == 30) {
            progressStatus = TransactionProgressView.Status.DONE;
            mProgressCountTv.setTextColor(
                    mContext.getResources().getColor(R.color.transaction_approved_border));
        } else {
            progressStatus = TransactionProgressView.Status.PROGRESS;
            mProgressCountTv.setTextColor(
                    mContext.getResources().getColor(R.color.transaction_expired_border));
        }
        // The ring fills completedStep out of all steps from a -90 start angle; e.g. 2 of 4 steps
        // done fills half.
        mTransactionProgressView.setMaxNum(steps.size());
        mTransactionProgressView.setProgressNum(completedStep);
        mTransactionProgressView.setStartAngle(-90);
        mTransactionProgressView.setStatus(progressStatus);
        if (progressStatus == TransactionProgressView.Status.CANCEL) {
            mProgressCountTv.setText(mContext.getString(R.string.Canceled));
        } else if (progressStatus == TransactionProgressView.Status.DONE) {
            mProgressCountTv.setText(mContext.getString(R.string.Completed));
        } else {
            // While in progress the text is the out_of string with done and total counts; when no
            // step is pending both numbers are the total, e.g. 4 and 4.
            mProgressCountTv.setText(mContext.getString(
                    R.string.out_of, (progressStepOrder == Integer.MIN_VALUE) ? steps.size()
                            : completedStep, steps.size()));
        }

        mButtonsLayout.setVisibility(View.GONE);
        if (myStepOrderNumber == Integer.MIN_VALUE
                || progressStatus != TransactionProgressView.Status.PROGRESS
                || targetStatus != 10) {
            mButtonsLayout.setVisibility(View.GONE);
        } else {
            // My first step's order must equal the pending order. At status 0 the buttons are
            // bound fresh and the click flag cleared; at status 10 the spinner replaces them and
            // the flag stays set, so no second click goes out.
            if (progressStepOrder == myStepOrderNumber
                    && steps.get(myStepNo - 1).getStatus() == 0) {
                mButtonsLayout.setVisibility(View.VISIBLE);
                mProcessingView.setVisibility(View.GONE);
                isButtonClicked = false;
                mTransactionButton1.setVisibility(View.VISIBLE);
                mTransactionButton2.setVisibility(View.VISIBLE);
                bindActionButtons((BinderTransaction) mBaseObject, steps.get(myStepNo - 1),
                        (targetStatus == 10));
            } else if (progressStepOrder == myStepOrderNumber
                    && steps.get(myStepNo - 1).getStatus() == 10) {
                mButtonsLayout.setVisibility(View.VISIBLE);
                mProcessingView.setVisibility(View.VISIBLE);
                mProcessingView.startAnimator();
                isButtonClicked = true;
                mTransactionButton1.setVisibility(View.GONE);
                mTransactionButton2.setVisibility(View.GONE);
            } else {
                mButtonsLayout.setVisibility(View.GONE);
            }
        }

        // Step rows are rebuilt on each bind; totalStepNumber is the 1-based group index of each
        // step, passed with the pending order and showStepOrderNumber to BinderFlowUtil.
        if (mStepContainer != null) {
            mStepContainer.removeAllViews();

            int stepNumber = Integer.MIN_VALUE;
            int totalStepNumber = 0;
            for (BinderTransaction.Step step : steps) {
                if (step.getOrderNumber() != stepNumber) {
                    totalStepNumber++;
                    stepNumber = step.getOrderNumber();
                }
                BinderFlowUtil.addTransStepView2(mContext, mStepContainer,
                        mBaseObject, step, progressStepOrder, totalStepNumber, showStepOrderNumber, false);
            }
        }
    }

    /**
     * Status 50 shows the expired badge style whatever the display status says; otherwise the
     * badge shows only when the display status JSON has non-empty text, optString giving an empty
     * string for a missing key.
     */
    public void updateStatus() {
        if (mBaseObject != null) {
            if (((BinderTransaction) mBaseObject).getStatus() == 50) {
                mStatusView2.setVisibility(View.VISIBLE);
                mStatusView2.setExpiredStyle();
            } else {
                JSONObject status = mBaseObject.getDisplayStatus();
                if (status != null) {
                    String statusText = status.optString("text");
                    if (TextUtils.isEmpty(statusText)) {
                        mStatusView2.setVisibility(View.GONE);
                    } else {
                        mStatusView2.setVisibility(View.VISIBLE);
                        mStatusView2.setStatus(status);
                    }
                } else {
                    mStatusView2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds the step's first two JSON actions to the two buttons: a step with one action hides the
     * second button, and with none both are hidden. The enabled argument sets whether they
     * respond.
     */
    private void bindActionButtons(final BinderTransaction transaction,
            final BinderTransaction.Step step, final boolean enabled) {

        JSONArray actionArray = step.getActions();
        if (mTransactionButton1 != null) {
            JSONObject action = null;
            try {
                // A malformed entry is only logged; action stays null and the button is hidden.
                if (actionArray != null && actionArray.length() > 0) {
                    action = actionArray.getJSONObject(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTransactionButton1.setVisibility(action != null ? View.VISIBLE
                    : View.GONE);
            if (action != null) {
                mTransactionButton1.setUIStyle(action
                        .optString("style"));
                mTransactionButton1.setText(action
                        .optString("text"));
            }
            // The tag carries the action JSON, or null when the button is hidden.
            mTransactionButton1.setTag(action);
            mTransactionButton1.setEnabled(enabled);

            // id and payload are read now, so a click sends the values from this bind.
            final String payload = (action != null) ? action
                    .optString("payload") : null;
            final String id = (action != null) ? action.optString("id") : null;
            mTransactionButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before the status-50 check, so after the expired dialog both
                    // buttons ignore clicks until the next bind clears it.
                    if (isButtonClicked) {
                        return;
                    }
                    isButtonClicked = true;
                    if (transaction.getStatus() == 50) {
                        BinderFlowUtil.showExpiredDialog(mContext);
                        return;
                    }
                    // The animation starts before the action is sent and ends with the spinner
                    // showing; the buttons return only through a new bind.
                    animateButtonSwap(mTransactionButton1);
                    // A non-empty callback URL sends the data to the TransactionButtonActions
                    // handler; otherwise it goes to the chat controller's transaction-button
                    // listener, and with neither present nothing is sent.
                    if (transaction.getCallbackUrl() != null && !TextUtils
                            .isEmpty(transaction.getCallbackUrl())) {
                        if (buttonActions != null) {
                            buttonActions.onAction(view, step,
                                    MethodWrapper.getTransactionData(transaction, step, id, payload));
                        }
                    } else {
                        if (mChatController != null
                                && mChatController.getOnTransactionButtonClickedListener() != null) {
                            mChatController.getOnTransactionButtonClickedListener()
                                    .onAction(view,
                                            MethodWrapper.getTransactionData(transaction, step, id,
                                                    payload));
                        }
                    }

                }
            });
        }
        if (mTransactionButton2 != null) {
            JSONObject action = null;
            try {
                if (actionArray != null && actionArray.length() > 1) {
                    action = actionArray.getJSONObject(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTransactionButton2.setVisibility(action != null ? View.VISIBLE
                    : View.GONE);
            if (action != null) {
                mTransactionButton2.setUIStyle(action
                        .optString("style"));
                mTransactionButton2.setText(action
                        .optString("text"));
            }

            mTransactionButton2.setTag(action);
            mTransactionButton2.setEnabled(enabled);

            final String payload = (action != null) ? action
                    .optString("payload") : null;
            final String id = (action != null) ? action.optString("id") : null;
            mTransactionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same handling as the first button, sharing one isButtonClicked flag, so a
                    // click on either blocks both.
                    if (isButtonClicked) {
                        return;
                    }
                    isButtonClicked = true;
                    if (transaction.getStatus() == 50) {
                        BinderFlowUtil.showExpiredDialog(mContext);
                        return;
                    }
                    animateButtonSwap(mTransactionButton2);
                    if (transaction.getCallbackUrl() != null && !TextUtils
                            .isEmpty(transaction.getCallbackUrl())) {
                        if (buttonActions != null) {
                            buttonActions.onAction(view, step,
                                    MethodWrapper.getTransactionData(transaction, step, id, payload));
                        }
                    } else {
                        if (mChatController != null
                                && mChatController.getOnTransactionButtonClickedListener() != null) {
                            mChatController.getOnTransactionButtonClickedListener()
                                    .onAction(view,
                                            MethodWrapper.getTransactionData(transaction, step, id,
                                                    payload));
                        }
                    }

                }
            });
        }
    }

    /**
     * Plain-content loader: steps are sorted first, and a step counts as completed when it has at
     * least one action log.
     */
    private void reloadPlainSteps() {
        List<BinderTransaction.Step> steps = ((BinderTransaction) mBaseObject).getSteps();
        // The group counting below only changes index when adjacent order numbers differ, so it
        // depends on the order this sort leaves.
        TransactionUtil.sort(steps);

        int totalOrderNumber = 0;
        int totalStep = 0;
        int completedStep = 0;
        int myStepOrderNumber = Integer.MIN_VALUE;
        int myStepNo = 0;
        int progressStepOrder = Integer.MIN_VALUE;
        int completedStepNo = Integer.MIN_VALUE;
        int completedStepOrder = 0;
        Iterator<BinderTransaction.Step> stepIterator = steps.iterator();
        while (true) {
            if (!stepIterator.hasNext()) {
                break;
            }
            BinderTransaction.Step step = stepIterator.next();

            totalStep++;
            List<BinderTransaction.ActionLog> logs = step.getActionLogs();
            BinderTransaction.ActionLog log = null;
            if (logs != null && logs.size() > 0) {
                log = logs.get(logs.size() - 1);
            }

            // The first step without a log sets the pending order; completedStepOrder is first set
            // to its list position and then overwritten below, in the same pass, with its group
            // index.
            if (log != null) {
                completedStep++;
            } else {
                if (progressStepOrder == Integer.MIN_VALUE) {
                    progressStepOrder = step.getOrderNumber();
                    completedStepOrder = totalStep;
                }
            }
            // Update my step
            final UserObject assignee = step.getAssignee();
            if (assignee != null && assignee.isMyself()) {
                if (myStepOrderNumber == Integer.MIN_VALUE) {
                    myStepOrderNumber = step.getOrderNumber();
                    myStepNo = totalStep;
                }
            }

            // Count the distinct order numbers seen so far.
            if (step.getOrderNumber() != completedStepNo) {
                totalOrderNumber++;
                completedStepNo = step.getOrderNumber();
            }

            // Example: orders [1,2,2,3] with logs on the first two steps give pending order 2 and
            // completedStepOrder 2. When every step has a log it stays 0 and the pending order
            // stays MIN_VALUE.
            if (step.getOrderNumber() == progressStepOrder) {
                completedStepOrder = totalOrderNumber;
            }
        }

        mTransactionProgressView.setMaxNum(steps.size());
        mTransactionProgressView.setProgressNum(completedStep);
        mTransactionProgressView.setStartAngle(-90);
        // Status 50 shows CANCEL; otherwise the ring is DONE only when every step has a log, and
        // the text gives done and total counts, e.g. 3 and 4.
        if (mBaseObject.getStatus() == 50) {
            mTransactionProgressView.setStatus(TransactionProgressView.Status.CANCEL);
            mProgressCountTv.setText(mContext.getString(R.string.Canceled));
            mProgressCountTv.setTextColor(
                    mContext.getResources().getColor(R.color.transaction_rejected_border));
        } else {
            if (completedStep == steps.size()) {
                mTransactionProgressView.setStatus(TransactionProgressView.Status.DONE);
            } else {
                mTransactionProgressView.setStatus(TransactionProgressView.Status.PROGRESS);
            }
            mProgressCountTv.setText(
                    mContext.getString(R.string.out_of, completedStep, steps.size()));
            mProgressCountTv.setTextColor(
                    mContext.getResources().getColor(R.color.transaction_expired_border));
        }

        // Buttons need a pending step whose order number equals that of my first assigned step.
        boolean show = progressStepOrder != Integer.MIN_VALUE;
        if (show && progressStepOrder == myStepOrderNumber) {
            show = true;
        } else {
            show = false;
            mButtonsLayout.setVisibility(View.GONE);
        }

        if (show) {
            // Only transaction status 10 shows them; bindActionButtons sets each button visible
            // again when it has an action, undoing the GONE left by an earlier click animation.
            if (mBaseObject.getStatus() == 10) {
                mButtonsLayout.setVisibility(View.VISIBLE);
                // As on the card path, the buttons are bound fresh and one click can go through.
                mProcessingView.setVisibility(View.GONE);
                isButtonClicked = false;
                // myStepNo is 1-based, so this picks the first step assigned to me.
                bindActionButtons((BinderTransaction) mBaseObject,
                        steps.get(myStepNo - 1), (mBaseObject
                                .getStatus() == 10));
            } else {
                mButtonsLayout.setVisibility(View.GONE);
            }
        } else {
            mButtonsLayout.setVisibility(View.GONE);
        }
        // Same rebuild as on the card path, but passing completedStepOrder and true as the last
        // argument, where the card path passes false.
        if (mStepContainer != null) {
            mStepContainer.removeAllViews();
            int stepNumber = Integer.MIN_VALUE;
            int totalStepNumber = 0;
            for (BinderTransaction.Step step : steps) {
                if (step.getOrderNumber() != stepNumber) {
                    totalStepNumber++;
                    stepNumber = step.getOrderNumber();
                }
                BinderFlowUtil.addTransStepView2(mContext, mStepContainer, mBaseObject,
                        step, progressStepOrder, totalStepNumber, completedStepOrder, true);
            }
        }
    }

    /**
     * Handler for button clicks on transactions that have a callback URL; it gets the clicked
     * view, the step and the data built from the action's id and payload.
     */
    public interface TransactionButtonActions {
        void onAction(View view, BinderTransaction.Step step, TransactionData data);
    }

    /**
     * Grows the clicked button across the row while the other slides away, then replaces both with
     * the spinner.
     */
    private void animateButtonSwap(final View v) {
        int margin = UIDevice.dip2px(ApplicationDelegate.getContext(), 8);
        // params is the shared layout of zero width, weight 1 and 40dp height, so two visible
        // buttons split the row evenly; newParams fixes the clicked one at its current pixel width
        // so the animator can drive that width.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UIDevice.dip2px(ApplicationDelegate.getContext(), 40), 1.0f);
        params.setMargins(margin, 0, margin, 0);

        final LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(v.getWidth(), UIDevice.dip2px(ApplicationDelegate.getContext(), 40));
        newParams.setMargins(margin, 0, margin, 0);

        // translationX is the button width plus one 8dp gap; e.g. a 300px button at 3x density
        // gives 324px, and its width animates from 300 to 648.
        final int translationX = v.getWidth() + UIDevice.dip2px(ApplicationDelegate.getContext(), 8);
        final View fadeOutButton;
        if (v.getId() == R.id.btn_action_1) {
            mTransactionButton2.setLayoutParams(params);
            mTransactionButton1.setLayoutParams(newParams);
            fadeOutButton = mTransactionButton2;
        } else {
            mTransactionButton1.setLayoutParams(params);
            mTransactionButton2.setLayoutParams(newParams);
            fadeOutButton = mTransactionButton1;
        }

        // The other button moves by +translationX when button 1 was clicked and by -translationX
        // otherwise.
        final int shift = v.getId() == R.id.btn_action_1 ? translationX : -translationX;
        ValueAnimator slideAnimator = ValueAnimator.ofInt(v.getWidth(), translationX * 2);

        slideAnimator.setDuration(500);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Get the current value which is animated by ValueAnimator, then set back to width param.
                Integer value = (Integer) animation.getAnimatedValue();
                // This writes into newParams, set on v above; requestLayout applies the new width
                // each frame.
                v.getLayoutParams().width = value.intValue();
                v.requestLayout();
            }
        });

        ObjectAnimator animator = ObjectAnimator.ofFloat(fadeOutButton, "translationX", 0, shift);
        animator.setDuration(500);
        animator.start();

        slideAnimator.start();
        // Attached right after start; the end callback arrives once the 500 ms run is over.
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Moving x back by shift returns the slid button's translation to zero; both
                // buttons are then hidden and given the weighted params again so the next bind
                // starts from an even split, and the spinner starts.
                fadeOutButton.setX(fadeOutButton.getX() - shift);
                mTransactionButton2.setVisibility(View.GONE);
                mTransactionButton1.setVisibility(View.GONE);
                mTransactionButton1.setLayoutParams(params);
                mTransactionButton2.setLayoutParams(params);
                mProcessingView.setVisibility(View.VISIBLE);
                mProcessingView.startAnimator();
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

            }
        });
    }
}
