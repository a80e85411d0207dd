/*
 * Builds transaction-step rows and message text for binder feed items in the flow view.
 * addTransStepView2 inflates one assignee row and fills in its number, avatar and name. It then
 * picks a status text and colors from the step's status, the whole transaction's status and the
 * row's position, and appends the row to the given group. getOperationInfo and getTransFeedContent
 * map a feed's numeric type to a localized message, inserting the actor's full name where the
 * string takes one, and showExpiredDialog shows a fixed alert for an expired transaction. Every
 * method is static and keeps no state between calls.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.sdk.R;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

import org.json.JSONObject;

public class BinderFlowUtil {
    /**
     * index is shown as the row's number and is compared with completedNumber to find the next
     * step, while currentOrderNumber is compared with the step's own order number. isAllCompleted
     * chooses between two branches: when true, the row's state comes from whether the step has
     * action logs and from the transaction status; when false, it comes from the step's own status
     * first.
     */
    public static void addTransStepView2(Context context, ViewGroup groupView, BinderTransaction transObj, BinderTransaction.Step assigneeObj, int currentOrderNumber, int index, int completedNumber, boolean isAllCompleted) {
        LayoutInflater lif = LayoutInflater.from(context);
        // Inflating with a null parent gives a detached view, which is attached at the end only
        // when groupView is not null.
        View view = lif.inflate(R.layout.layout_transaction_assignee_item_2, null, false);
        MXAvatarImageView ivAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
        ImageView ivStatus = (ImageView) view.findViewById(R.id.iv_status);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        TextView tvNumber = (TextView) view.findViewById(R.id.tv_order_num);
        TextView tvName = (TextView) view.findViewById(R.id.tv_assign_name);
        tvNumber.setText(String.valueOf(index));
        BinderMember assignee = assigneeObj.getAssignee();
        // Without an assignee, the avatar and name keep the layout's defaults.
        if (assignee != null) {
            ivAvatar.setAvatarPicture(assignee.getPicture(), UserNameUtil.getInitials(assignee));
            ivAvatar.setEnabled(true);
            tvName.setText(UserNameUtil.getActorFullName(assignee));
        }

        if (isAllCompleted) {
            ivStatus.setVisibility(View.GONE);
            List<BinderTransaction.ActionLog> actionLogs = assigneeObj.getActionLogs();
            // Any action log marks the step as completed and greys the row out; the status icon
            // stays hidden throughout this branch.
            if (actionLogs != null && !actionLogs.isEmpty()) {
                tvStatus.setText(context.getString(R.string.Completed));
                ivAvatar.setEnabled(false);
                tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else {
                // A step with no logs shows the expired text for transaction status 50 and the
                // canceled text for 40, both greyed out. Any other transaction status shows
                // Waiting_ and keeps the layout's colors.
                if (transObj.getStatus() == 50) {
                    tvStatus.setText(context.getString(R.string.Transaction_expired_));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (transObj.getStatus() == 40) {
                    tvStatus.setText(context.getString(R.string.Transaction_canceled));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else {
                    tvStatus.setText(context.getString(R.string.Waiting_));
                }
            }

        } else {
            // Here the step's own status wins over the transaction's: 20 shows the done icon with
            // Completed, and 30 shows the cancel icon with Declined, both greyed out.
            int status = assigneeObj.getStatus();

            if (status == 20) {
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(R.drawable.ic_progress_done);
                tvStatus.setText(context.getString(R.string.Completed));
                ivAvatar.setEnabled(false);
                tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (status == 30) {
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(R.drawable.ic_progress_cancel);
                tvStatus.setText(context.getString(R.string.Declined));
                ivAvatar.setEnabled(false);
                tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else {
                // For any other step status, the transaction status is checked in the order 30,
                // 50, 40, each match greying the row; only when none match does the row's position
                // decide the text.
                tvStatus.setVisibility(View.VISIBLE);
                if (transObj.getStatus() == 30) {
                    tvStatus.setText(context.getString(R.string.No_action_required));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else
                if (transObj.getStatus() == 50) {
                    tvStatus.setText(context.getString(R.string.Transaction_expired_));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else
                if (transObj.getStatus() == 40) {
                    tvStatus.setText(context.getString(R.string.Transaction_canceled));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvNumber.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                 } else
                if (currentOrderNumber == assigneeObj.getOrderNumber()) {
                    tvStatus.setText(context.getString(R.string.In_progress_));
                } else if (completedNumber == index - 1) {
                    tvStatus.setText(context.getString(R.string.Up_Next));
                } else {
                    tvStatus.setText(context.getString(R.string.Waiting_));
                }
            }
        }

        if (groupView != null) {
            groupView.addView(view);
        }
    }

    /**
     * Maps a feed type to a one-line message, most of them formatted with the actor's full name
     * from the feed. Types not listed, and some signature cases under 1200, fall through to the
     * final null, so callers get null rather than an empty string.
     */
    public static String getOperationInfo(BinderFeed feed) {
        String nameStr = UserNameUtil.getActorFullNameFromFeed(feed);
        switch(feed.getType()) {
                case 230:
                    return ApplicationDelegate.getString(R.string.added_an_annotation,
                            nameStr);
                case 240:
                    return ApplicationDelegate.getString(R.string.updated_the_note,
                            nameStr);
                case 270:
                    return ApplicationDelegate.getString(R.string.Msg_Flow_Rename_File,
                            nameStr);
                case 104:
                case 262:
                case 638:
                    return ApplicationDelegate.getString(R.string.deleted_a_message_,
                            nameStr);
                case 602:
                    return ApplicationDelegate.getString(R.string.Feed_Todo_Updated,
                            nameStr);
                case 604:
                    // Shows the removed-assignee text when there is no effected user or when StringUtils.isEmpty
                    // returns true for its name.
                    final UserObject effectedUser = feed.getEffectedUser();
                    // effectedName is read before the check but is used only in the last branch,
                    // where another user was assigned.
                    String effectedName = UserNameUtil.getEffectedActorFullNameFromFeed(feed);
                    if (effectedUser == null || StringUtils.isEmpty(effectedUser.getName())) {
                        return ApplicationDelegate.getString(R.string.x_removed_the_assignee,
                                nameStr);
                    } else if (effectedUser.isMyself()){
                        return ApplicationDelegate.getString(R.string.Msg_Assigned_To_You,
                                nameStr);
                    } else {
                        return ApplicationDelegate.getString(R.string.Msg_Assigned_To_Someone,
                                nameStr, effectedName);
                    }
                case 606:
                    String todoName = BinderReferenceUtil.getFileName(feed.getTodoReference());
                    return ApplicationDelegate.getString(R.string.Msg_Delete_Attachment,
                            nameStr, todoName);
                case 607:
                case 622: {
                    final long dueTime;
                    if (feed.getType() == 622) {
                        dueTime = feed.getActivityFlow().getDueDate();
                    } else {
                        final BinderTodo feedActivityTodo = feed.getActivityTodo();
                        dueTime = feedActivityTodo != null ? feedActivityTodo.getDueDate():0;
                    }
                    if (dueTime == 0) {
                        return ApplicationDelegate.getString(R.string.removed_the_due_date, nameStr);
                    } else {
                        return ApplicationDelegate.getString(
                                R.string.set_a_due_date_x, nameStr, AndroidUtils.formatDueDate(dueTime));
                    }
                }
                case 608:
                case 625:
                    return ApplicationDelegate.getString(R.string.Msg_Completed_Todo, nameStr);
                case 609:
                case 626:
                    return ApplicationDelegate.getString(R.string.Msg_Reopened_Todo, nameStr);
                // The due-today text takes no actor name.
                case 610:
                case 623:
                    return ApplicationDelegate.getString(R.string.flow_activity_due_today);
                case 624:
                    //Assignee changed
                    BinderMember assignedMember = feed.getActivityFlow().getAssignee();
                    // Same three outcomes as 604, but decided by the activity flow's assignee:
                    // null means removed, the current user gives the assigned-to-you text, and
                    // anyone else is named with getActorFullName.
                    if (assignedMember == null)
                        return ApplicationDelegate.getString(R.string.x_removed_the_assignee,
                                nameStr);
                    else if (assignedMember.isMyself())
                        return ApplicationDelegate.getString(R.string.Msg_Assigned_To_You,
                                nameStr);
                    else
                        return ApplicationDelegate.getString(R.string.Msg_Assigned_To_Someone,
                                nameStr, UserNameUtil.getActorFullName(assignedMember));
                case 640:
                case 641:
                case 642:
                case 645:
                case 646:
                case 647:
                    String flowName = FlowReferenceUtil.getFileName(feed.getFlowReference());
                    return ApplicationDelegate.getString(R.string.Msg_Delete_Attachment,
                            nameStr, flowName);

                // The checklist and clip groups below each map five feed types to one string: the
                // 650s say added, the 670s removed, the 660s updated and the 720s recorded a clip.
                case 650:
                case 651:
                case 652:
                case 656:
                case 657:
                    return ApplicationDelegate.getString(R.string.added_a_checklist, nameStr);
                case 670:
                case 671:
                case 672:
                case 676:
                case 677:
                    return ApplicationDelegate.getString(R.string.removed_the_checklist, nameStr);
                case 660:
                case 661:
                case 662:
                case 666:
                case 667:
                    return ApplicationDelegate.getString(R.string.updated_a_checklist, nameStr);
                case 720:
                case 721:
                case 722:
                case 724:
                case 726:
                    return ApplicationDelegate.getString(R.string.recorded_a_clip, nameStr);
                case 627:
                    return ApplicationDelegate.getString(R.string.Msg_Enable_Todo_Option, nameStr);
                case 628:
                    return ApplicationDelegate.getString(R.string.Msg_Disable_Todo_Option, nameStr);
                case 781:
                    return ApplicationDelegate.getString(R.string.updated_todo_description, nameStr);
                case 780:
                    return ApplicationDelegate.getString(R.string.edited_todo_title, nameStr);
                case 802:
                    return ApplicationDelegate.getString(R.string.started_the_meet, nameStr);
                case 803:
                    return ApplicationDelegate.getString(R.string.ended_the_meet, nameStr);
                case 805:
                    return ApplicationDelegate.getString(R.string.canceled_the_meet, nameStr);
                case 806:
                    return ApplicationDelegate.getString(R.string.Msg_Rename_Meet, nameStr);
                case 801:
                    return ApplicationDelegate.getString(R.string.Msg_Reschedule_in_Flow, nameStr);
                // The recording-ready text takes no actor name.
                case 804:
                    return ApplicationDelegate.getString(R.string.Msg_Recording_Ready_in_Flow);
                case 1200:
                    {
                        com.belrazo.binder.model.entity.SignatureFile sf = feed.getSignatureFile();
                        // Decided by the signature file's sign status: 0 says signed only when the
                        // feed's signee has completed, 20 gives the created text without a name,
                        // and 40 gives the decline text. Status 30 gives the signed text for a
                        // self-signed feed and the completion text otherwise. A status 0 with an
                        // unfinished signee, or any other status, breaks out of both switches and
                        // returns null.
                        switch(sf.getSignStatus()) {
                            case 0:
                                if (feed.getSignee().isCompleted())
                                    return ApplicationDelegate.getString(R.string.signed_a_file, nameStr);
                                break;
                            case 20:
                                return ApplicationDelegate.getString(R.string.Created_a_document_to_sign);
                            case 40:
                                return ApplicationDelegate.getString(R.string.decline_to_sign, nameStr);
                            case 30:
                                return feed.isSelfSigned() ? ApplicationDelegate.getString(R.string.signed_a_file, nameStr)
                                        : ApplicationDelegate.getString(R.string.Signature_of_this_document_completed);
                            default:
                                break;
                        }
                    }
                    break;
                case 1201:
                    // 1201 names the deleted signature file using SignUtils.getSignatureFileName.
                    String fileName = SignUtils.getSignatureFileName(feed);
                    return ApplicationDelegate.getString(R.string.deleted, nameStr, fileName);
                case 1202:
                    return ApplicationDelegate.getString(R.string.Msg_Flow_Rename_File, nameStr);

            }
        return null;
    }

    /**
     * Returns text for the transaction feed types 1222, 1225 and 1227, and "" for every other
     * type.
     */
    public static String getTransFeedContent(BinderFeed feed) {
        switch (feed.getType()) {
            case 1222: {
                if (feed.getTransaction() != null) {
                    List<BinderTransaction.Step> mAssigneeObjs =feed.getSteps();
                    // A feed that only updated the transaction status and carries a step list
                    // shows nothing. Otherwise, the display status's "text" field is put into the
                    // Transaction_Updated string; optString gives "" when that field is missing,
                    // and a null status or a missing transaction gives "".
                    if (feed.isOnlyTransactionStatusUpdated() && mAssigneeObjs != null){
                        return "";
                    }else {
                        JSONObject status = feed.getTransactionDisplayStatus();
                        if (status != null) {
                            String statusText = status.optString("text");
                            return ApplicationDelegate.getString(R.string.Transaction_Updated, statusText);
                        }
                    }

                }
                return "";
            }

            case 1225: {
                // 1225 returns whatever BinderFeedUtil.getSubmittedFeedMsg gives, unchanged.
                return BinderFeedUtil.getSubmittedFeedMsg(feed);
            }
            case 1227: {
                return ApplicationDelegate.getString(R.string.Transaction_expired);
            }
            default:
                break;
        }
        return "";
    }

    /**
     * Shows the transaction-expired title and the no-action message with a Dismiss button; the
     * listener's onCancelled is empty, so cancelling runs no follow-up.
     */
    public static void showExpiredDialog(Context context) {
        MXAlertDialog.showAlert(context, context.getString(R.string.The_transaction_has_expired)
                , context.getString(R.string.No_action_can_be_performed), R.string.Dismiss, new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {

                    }
                });
    }
}
