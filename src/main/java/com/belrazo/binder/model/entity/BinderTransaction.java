/*
 * Models a transaction made of ordered steps, each with an assignee and action logs, all read as
 * properties under the same object id. getSteps fetches step ids with a RETRIEVE_LIST request and
 * sorts them by order number. isAssignedToMe walks those steps to decide whether the current user
 * holds the active step, using a different rule depending on whether a card is set.
 * Step.getSubmittedAction matches a step's last action log against its JSON actions array to find
 * the chosen action.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import lib.common.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderTransaction extends EntityBase {
    private BinderMember creator;

    /**
     * Orders steps by ascending order number. Collections.sort is stable, so steps that share an
     * order number keep the order in which they were added.
     */
    private Comparator<Step> stepComparator = new Comparator<Step>() {
        @Override
        public int compare(Step o1, Step o2) {
            int order1 = o1.getOrderNumber();
            int order2 = o2.getOrderNumber();
            if (order1 < order2) {
                return -1;
            } else if (order1 > order2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public String getCallbackUrl() {
        return super.getProperty("callback_url");
    }

    public String getCard() {
        return super.getProperty("card");
    }

    public String getContent() {
        return super.getProperty("content");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public BinderMember getCreator() {
        // The cached member is reused while the creator id stays the same, rebuilt on a new id,
        // and cleared when the property is empty.
        String userId = super.getProperty("creator");
        if (!TextUtil.isEmpty(userId)) {
            if (creator == null || !TextUtil.equals(creator.getId(), userId)) {
                creator = new BinderMember();
                creator.setId(userId);
                creator.setObjectId(mObjectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * An empty JSONObject is returned rather than null when display_status is empty or fails to
     * parse, so callers can read from the result directly.
     */
    public JSONObject getDisplayStatus() {
        String status = super.getProperty("display_status");
        try {
            if (!TextUtil.isEmpty(status)) {
                return new JSONObject(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public long getExpiryDate() {
        return super.getPropertyLongValue("expiration_date");
    }

    public List<BinderReference> getReferences() {
        List<BinderReference> references = new ArrayList<>();
        ArrayList<String> refList = super.getPropertyStringArrayValue("transaction_references");
        if (refList != null) {
            for (String id : refList) {
                BinderReference reference = new BinderReference();
                reference.setId(id);
                reference.setObjectId(mObjectId);
                List<EntityBase> fileList = reference.getFiles();
                if (!reference.isOriginalFileDeleted() && fileList != null && !fileList.isEmpty()) {
                    references.add(reference);
                }
            }
        }

        return references;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public long getStepTimeout() {
        // The value is read as an int and widened to long.
        return super.getPropertyIntValue("step_timeout");
    }

    public List<Step> getSteps() {
        // The listener appends steps to this list, which is then sorted and returned.
        final List<Step> steps = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(requestId);
        jsonRequest.setItemId(mId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("property", "steps");
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMessage) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> list = datas.datasWithKey("steps");
                    if (list != null) {
                        for (JsonResponseData data : list) {
                            String id = data.stringValueWithKey("id");
                            Step step = new Step();
                            step.setId(id);
                            step.setObjectId(mObjectId);
                            steps.add(step);
                        }
                    }
                }
            }
        });

        // Sorts whatever the list holds at this point by ascending order number.
        Collections.sort(steps, stepComparator);

        return steps;
    }

    public String getSubtitle() {
        return super.getProperty("sub_title");
    }

    public String getTitle() {
        return super.getProperty("title");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public boolean isAssignedToMe() {
        String card = getCard();
        List<Step> steps = getSteps();

        int txnStatus = getStatus();
        // Only a transaction status of 10 can make the result true, whatever the steps hold.
        boolean isInProgress = txnStatus == 10;
        // Without a card, the current step is the first step that has an assignee but no action
        // logs, and the user is assigned only when one of their steps has that same order number.
        // With steps 1 (answered), 2 (open, another user) and 3 (open, mine), the current step is
        // 2 and the result is false; an open step of mine also numbered 2 would give true.
        if (TextUtils.isEmpty(card)) {
            if (steps != null) {
                int currStep = Integer.MIN_VALUE;
                for (Step step : steps) {
                    UserObject assignee = step.getAssignee();
                    if (assignee != null) {
                        boolean mine = assignee.isMyself();

                        List<ActionLog> actionLogList = step.getActionLogs();
                        ActionLog actionLog = null;
                        if (actionLogList != null && actionLogList.size() > 0) {
                            actionLog = actionLogList.get(0); // the first log marks the step as answered
                        }
                        final boolean isAssigned;
                        int order = step.getOrderNumber();
                        if (actionLog == null) { // action is not done
                            if (currStep == Integer.MIN_VALUE) { // the first un-replied step is treated as the current step
                                currStep = order;
                            }
                            isAssigned = mine && isInProgress && currStep == order;
                        } else {  // step already answered
                            isAssigned = false;
                        }
                        if (isAssigned) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // With a card, currStep is the order number of the first step whose status is 0 or 10,
            // and myCurrStep is the order number of the first step assigned to the user. The
            // result is true only when the two match while the transaction is in progress, and the
            // check runs each time one of the user's steps is visited. For example, a step
            // numbered 1 with status 10 assigned to me sets both values to 1 and returns true.
            if (steps != null) {
                int currStep = Integer.MIN_VALUE;
                int myCurrStep = Integer.MIN_VALUE;
                for (Step step : steps) {
                    int status = step.getStatus();
                    if (status == 0 || status == 10) {
                        // Once currStep is set, this branch only reassigns the same value, so
                        // later steps with other order numbers never move it.
                        if (currStep == Integer.MIN_VALUE || currStep == step.getOrderNumber()) {
                            currStep = step.getOrderNumber();
                        }
                    }
                    UserObject assignee = step.getAssignee();
                    if (assignee != null) {
                        boolean mine = assignee.isMyself();
                        if (mine && myCurrStep == Integer.MIN_VALUE) {
                            myCurrStep = step.getOrderNumber();
                        }
                        if (mine && isInProgress && currStep == myCurrStep) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Action log entry that records which button was clicked and when, read from properties.
     */
    public static class ActionLog extends EntityBase {
        public String getClickBtnId() {
            return super.getProperty("click_btn_id");
        }

        public long getClickBtnTime() {
            return super.getPropertyLongValue("click_btn_timestamp");
        }
    }

    /**
     * A transaction step whose assignee and parsed actions are cached in fields.
     */
    public static class Step extends EntityBase {
        private BinderMember assignee;
        private JSONArray actionArray;

        /**
         * Returns null rather than an empty list when there are no action_logs ids; otherwise it
         * returns one ActionLog per id, in the stored order.
         */
        public List<ActionLog> getActionLogs() {
            List<String> actionIdList = super.getPropertyStringArrayValue("action_logs");
            if (actionIdList != null && actionIdList.size() > 0) {
                List<ActionLog> logs = new ArrayList<>();
                for (String id : actionIdList) {
                    ActionLog log = new ActionLog();
                    log.setId(id);
                    log.setObjectId(mObjectId);
                    logs.add(log);
                }
                return logs;
            }
            return null;
        }

        public String getActionStyle() {
            return super.getProperty("action_style");
        }

        /**
         * The actions JSON is parsed once and the result is kept, and a parsed array is never
         * refreshed afterwards. When the property is empty or malformed, the field stays null and
         * parsing is tried again on the next call.
         */
        public JSONArray getActions() {
            if (actionArray == null) {
                String actionStr = super.getProperty("actions");
                if (!TextUtil.isEmpty(actionStr)) {
                    try {
                        actionArray = new JSONArray(actionStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return actionArray;
        }

        /**
         * The cached member is rebuilt when the assignee id changes. When the property is empty,
         * no member is built and the earlier cached one, or null, is returned.
         */
        public BinderMember getAssignee() {
            String userId = super.getProperty("assignee");
            if (!TextUtil.isEmpty(userId)) {
                if (assignee == null || !TextUtil.equals(assignee.getId(), userId)) {
                    assignee = new BinderMember();
                    assignee.setId(userId);
                    assignee.setObjectId(mObjectId);
                }

            }
            return assignee;
        }

        public int getOrderNumber() {
            return super.getPropertyIntValue("order_number");
        }

        public int getStatus() {
            return super.getPropertyIntValue("status");
        }

        public JSONObject getSubmittedAction() {
            ActionLog log = null;
            List<ActionLog> logList = getActionLogs();
            if (logList != null && logList.size() > 0) {
                log = logList.get(logList.size() - 1); // get the last one as the final status
            }

            if (log != null) {
                JSONArray actionArray = getActions();
                if (actionArray != null) {
                    try {
                        // Returns the first action whose id equals the click_btn_id of the last
                        // log. The result is null when there are no logs, no actions, no match, or
                        // a JSON error.
                        for (int i = 0; i < actionArray.length(); i++) {
                            JSONObject obj = actionArray.getJSONObject(i);
                            if (obj != null && TextUtil.equals(log.getClickBtnId(), obj.optString("id"))) {
                                return obj;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }
}
