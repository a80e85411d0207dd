/*
 * Implements BinderInteractor on the binder SDK by turning each call into a named JsonRequest from
 * Requests.create and routing the response back to a callback. The binder field is null until
 * load, and every load swaps in a fresh BinderObject holding only the id. The one live member
 * subscription is kept in membersRequest, and subscribeMembers, load of another id and cleanup
 * unregister it. subscribeMembers, fetchOwnerCap, inviteMembers and updateSignatureFile read the
 * id from the binder field, so load must run first. fetchEntityBySequence takes its id as an
 * argument, and fetchFlow sends no request.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The default implementation of {@link BinderInteractor}. load names the binder; the members
 * subscription reports the first list to its callback and later changes to the OnBinderCallback
 * (load subscribes them so, when its caller has not).
 */
public class BinderInteractorImpl implements BinderInteractor {
    private static final String TAG = "BinderInteractorImpl";

    /**
     * Fetched once from SdkFactory when the instance is built; every request goes through it.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Set by init and cleared by cleanup; every use checks it for null, so events are dropped
     * while it is null.
     */
    private OnBinderCallback callback;
    /**
     * Null until the first load; getUserBinder and canWrite then read this fresh object, not any
     * earlier one.
     */
    private BinderObject binder;
    /**
     * The running members long request, or null when none; load checks it to avoid starting a
     * second subscription.
     */
    private JsonRequest membersRequest;

    @Override
    public void init(OnBinderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cleanup() {
        // The subscription is stopped before the callback is dropped, so no late member change
        // reaches a cleared interactor.
        unsubscribeMembers();
        callback = null;
    }

    private void unsubscribeMembers() {
        // The null check makes repeated calls harmless, and resetting the field lets the next
        // successful load subscribe again.
        if (membersRequest != null) {
            sdk.unregisterLongRequest(membersRequest);
            membersRequest = null;
        }
    }

    @Override
    public void load(UserBinder userBinder, Callback<Void> loadCallback) {
        // userBinder must not be null; only its binder id is used.
        load(userBinder.getBinderId(), loadCallback);
    }

    @Override
    public void load(String binderId, final Callback<Void> loadCallback) {
        // The subscription survives a reload of the same id. Example: with binder A loaded and
        // subscribed, load("A") keeps membersRequest, so the success branch does not subscribe
        // again; load("B") or load(null) unregisters it, and a successful load of B then
        // subscribes for B.
        if (binder != null && (binderId == null || !binderId.equals(binder.getObjectId()))) {
            unsubscribeMembers();
        }
        // The binder is replaced before the reply arrives, so getBinder already returns the new
        // object while the load is pending or after it fails.
        binder = new BinderObject();
        binder.setObjectId(binderId);
        JsonRequest request = Requests.create("LOAD_BOARD", binderId);
        Log.d(TAG, "load(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // On success the OnBinderCallback hears first, as not from cache and up to date,
                // and the per-call callback hears after it.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onBinderLoadSuccess(false);
                        callback.onBinderUpToDate();
                    }
                    if (loadCallback != null) {
                        loadCallback.onCompleted(null);
                    }
                    // a caller that does not subscribe the members itself hears their changes too
                    if (callback != null && membersRequest == null) {
                        // Passing null means the initial member list is discarded, and only later
                        // changes reach the onBinderMembers methods.
                        subscribeMembers(null);
                    }
                } else {
                    // A failed load starts no subscription; the binder field still holds the new
                    // object with only the id.
                    if (callback != null) {
                        callback.onBinderLoadFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                    if (loadCallback != null) {
                        loadCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public BinderObject getBinder() {
        return binder;
    }

    @Override
    public UserBinder getUserBinder() {
        return binder == null ? null : binder.getUserBinder();
    }

    @Override
    public boolean canWrite() {
        return binder != null && binder.canWrite();
    }

    @Override
    public void subscribeMembers(final Callback<List<BinderMember>> membersCallback) {
        // Drops any earlier subscription first, so at most one members listener is ever
        // registered.
        unsubscribeMembers();
        // The id is captured once, so members built later carry the id of the binder at subscribe
        // time even after binder is replaced; binder must not be null here.
        final String binderId = binder.getObjectId();
        membersRequest = Requests.create("RETRIEVE_LIST", binderId);
        membersRequest.addDataItem("property", "members");
        // The listener is registered under the request's id before the long request is sent.
        sdk.registerSubscribeListener(membersRequest.getRequestId(), new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // With no callback, as when load subscribes, the first result is ignored.
                if (membersCallback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    membersCallback.onCompleted(members(response.getDatas(), binderId));
                } else {
                    membersCallback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Every later push for this subscription is turned into member events for the
                // OnBinderCallback.
                handleMembersUpdated(response, binderId);
            }
        });
        sdk.sendLongRequest(membersRequest);
    }

    private static List<BinderMember> members(JsonResponseData data, String binderId) {
        // The factory gives Requests.entities an empty BinderMember to fill for each entry under
        // "members".
        return Requests.entities(data, "members", binderId, new Requests.Factory<BinderMember>() {
            @Override
            public BinderMember create() {
                return new BinderMember();
            }
        });
    }

    /**
     * Each change is reported by its operation: ADD as created, UPDATE as updated, DELETE as
     * deleted.
     */
    private void handleMembersUpdated(JsonResponse response, String binderId) {
        JsonResponseData data = response.getDatas();
        // A response with no data is treated like one with no member list.
        List<JsonResponseData> items = data == null ? null : data.datasWithKey("members");
        // Failures, a missing list and a cleared callback all end here silently, with no event and
        // no error.
        if (!response.isRequestSuccess() || items == null || callback == null) {
            return;
        }
        List<BinderMember> created = new ArrayList<>();
        List<BinderMember> updated = new ArrayList<>();
        List<BinderMember> deleted = new ArrayList<>();
        for (JsonResponseData item : items) {
            // Each member is built from the binder id and the item's "id" only; no other field of
            // the item is read.
            BinderMember member = new BinderMember(binderId, item.stringValueWithKey("id"));
            String operation = item.stringValueWithKey("operation");
            // An item with a missing or unknown operation falls through every branch and is
            // ignored.
            if ("ADD".equals(operation)) {
                created.add(member);
            } else if ("UPDATE".equals(operation)) {
                updated.add(member);
            } else if ("DELETE".equals(operation)) {
                deleted.add(member);
            }
        }
        // Empty groups are not reported, and the groups go out in the order created, updated,
        // deleted. Example: items ADD a, DELETE b, ADD c give onBinderMembersCreated([a, c]) then
        // onBinderMembersDeleted([b]), and onBinderMembersUpdated is not called.
        if (!created.isEmpty()) {
            callback.onBinderMembersCreated(created);
        }
        if (!updated.isEmpty()) {
            callback.onBinderMembersUpdated(updated);
        }
        if (!deleted.isEmpty()) {
            callback.onBinderMembersDeleted(deleted);
        }
    }

    /**
     * The object of the binder with that sequence, as the entity of its kind (FEED, FLOW, TODO,
     * PAGE, FILE); null when the binder has none.
     */
    @Override
    public void fetchEntityBySequence(final String objectId, long sequence, final Callback<EntityBase> entityCallback) {
        // Uses the given objectId rather than the binder field, so this works before any load.
        JsonRequest request = Requests.create("RETRIEVE_ENTITY_BY_SEQUENCE", objectId);
        request.addDataItem("sequence", sequence);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    entityCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                JsonResponseData data = response.getDatas();
                // A missing or empty id is not an error: onCompleted is called with null.
                String id = data == null ? null : data.stringValueWithKey("id");
                EntityBase entity = null;
                if (id != null && !id.isEmpty()) {
                    String type = data.stringValueWithKey("type");
                    if ("FEED".equals(type)) {
                        entity = new BinderFeed();
                    } else if ("FLOW".equals(type)) {
                        entity = new BinderFlow();
                    } else if ("TODO".equals(type)) {
                        entity = new BinderTodo();
                    } else if ("PAGE".equals(type)) {
                        entity = new BinderPage();
                    } else if ("FILE".equals(type)) {
                        entity = new BinderFile();
                    } else {
                        // Any other or missing type still yields a base EntityBase.
                        entity = new EntityBase();
                    }
                    // Only the object id passed in and the id from the response are set; the
                    // entity carries nothing else from the response.
                    entity.setObjectId(objectId);
                    entity.setId(id);
                }
                entityCallback.onCompleted(entity);
            }
        });
    }

    /**
     * What the binder's owner allows: "has_board_owner_delegate" (Boolean) and the owner's
     * "tags" (a map of String values).
     */
    @Override
    public void fetchOwnerCap(final Callback<Map<String, Object>> capCallback) {
        // Needs a loaded binder. The reply's data is turned into a map by Requests.toMap.
        JsonRequest request = Requests.create("RETRIEVE_BOARD_OWNER_CAP", binder.getObjectId());
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    capCallback.onCompleted(Requests.toMap(response.getDatas()));
                } else {
                    capCallback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * The flow the to-do belongs to; error 404 when it has none.
     */
    @Override
    public void fetchFlow(BinderTodo todo, Callback<BinderFlow> flowCallback) {
        // No request is sent: the to-do's "flow" property is read from the SDK, and the callback
        // is called before this method returns.
        String flowId = sdk.getPropertyStringValue(todo.getObjectId(), todo.getId(), "flow");
        if (flowId == null || flowId.isEmpty()) {
            // The 404 is made locally, not returned by a server.
            flowCallback.onError(404, "no flow");
            return;
        }
        BinderFlow flow = new BinderFlow();
        flow.setObjectId(todo.getObjectId());
        flow.setId(flowId);
        flowCallback.onCompleted(flow);
    }

    @Override
    public void inviteMembers(InviteesVO invitees, int accessType, String message, boolean notify, Callback<Void> inviteCallback) {
        JsonRequest request = Requests.create("INVITE_BOARD_MEMBERS", binder.getObjectId());
        // User ids, e-mails and message are sent only when non-null; access_type and notify are
        // always sent.
        if (invitees.getUserIds() != null) {
            request.addDataItem("user_ids", invitees.getUserIds());
        }
        if (invitees.getEmails() != null) {
            request.addDataItem("emails", invitees.getEmails());
        }
        request.addDataItem("access_type", accessType);
        if (message != null) {
            request.addDataItem("message", message);
        }
        request.addDataItem("notify", notify);
        Log.d(TAG, "inviteMembers(), req={}", request);
        // Requests.toVoid adapts the raw response to inviteCallback.
        sdk.sendRequest(request, Requests.toVoid(inviteCallback));
    }

    @Override
    public void updateSignatureFile(SignatureFile file, String name, long orderNumber, boolean signByOrder, Callback<Void> updateCallback) {
        JsonRequest request = Requests.create("UPDATE_SIGNATURE_FILE", binder.getObjectId());
        // The file is named by its id as the request's item; name, order_number and is_order_sign
        // are always sent, even when name is null.
        request.setItemId(file.getId());
        request.addDataItem("name", name);
        request.addDataItem("order_number", orderNumber);
        request.addDataItem("is_order_sign", signByOrder);
        sdk.sendRequest(request, Requests.toVoid(updateCallback));
    }
}
