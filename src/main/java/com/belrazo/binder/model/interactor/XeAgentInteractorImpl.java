/*
 * With a user and a callback, init follows the user's agents list. It registers a subscribe
 * listener under the id of a RETRIEVE_LIST request for the "agents" property, then sends that
 * request as a long request. onExecute reports the list from its reply, onResponse reads the list
 * again with a one-shot request, and both report through the same callback. cleanup unregisters
 * the long request. importEntryTo is independent and sends one import request.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

/**
 * The default implementation of {@link XeAgentInteractor}. With a callback, the user's agents
 * are followed and reported on each change.
 */
public class XeAgentInteractorImpl implements XeAgentInteractor {
    private static final String TAG = "XeAgentInteractorImpl";

    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * The long request, kept so cleanup can unregister it; null when nothing is followed.
     */
    private JsonRequest agentsRequest;

    @Override
    public void init(final Me me, final OnXeAgentCallback callback) {
        // Without either, nothing is followed and cleanup then has nothing to undo.
        if (me == null || callback == null) {
            return;
        }
        agentsRequest = Requests.create("RETRIEVE_LIST", me.getObjectId());
        agentsRequest.setItemId(me.getId());
        agentsRequest.addDataItem("property", "agents");
        // Makes blank agents; Requests.entities fills in each one's object id (the user's) and its
        // id from the reply.
        final Requests.Factory<XeAgent> agents = new Requests.Factory<XeAgent>() {
            @Override
            public XeAgent create() {
                return new XeAgent();
            }
        };
        // The listener is registered under the request's id before the request goes out.
        sdk.registerSubscribeListener(agentsRequest.getRequestId(), new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // Failed replies are dropped; the callback is not told.
                if (response.isRequestSuccess()) {
                    callback.onAgentsUpdated(Requests.entities(response.getDatas(), "agents", me.getObjectId(), agents));
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // a change of the list: read it again
                JsonRequest list = Requests.create("RETRIEVE_LIST", me.getObjectId());
                // This request gets its own fresh id and is sent once, not as a long request; its
                // reply is read like the first.
                list.setItemId(me.getId());
                list.addDataItem("property", "agents");
                sdk.sendRequest(list, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse reply, String id) {
                        if (reply.isRequestSuccess()) {
                            callback.onAgentsUpdated(Requests.entities(reply.getDatas(), "agents", me.getObjectId(), agents));
                        }
                    }
                });
            }
        });
        sdk.sendLongRequest(agentsRequest);
    }

    @Override
    public void importEntryTo(XeAgent agent, Entry entry, String binderId, Callback<Void> callback) {
        // Addressed by the agent's object id and its own id; the entry and the target binder go as
        // data.
        JsonRequest request = Requests.create("XE_AGENT_IMPORT_ENTRY", agent.getObjectId());
        request.setItemId(agent.getId());
        request.addDataItem("entry_id", entry.getId());
        request.addDataItem("to_board_id", binderId);
        Log.d(TAG, "importEntryTo(), req={}", request);
        sdk.sendRequest(request, Requests.toVoid(callback));
    }

    @Override
    public void cleanup() {
        // Unregisters once and clears the field, so a second call does nothing and init may
        // follow.
        if (agentsRequest != null) {
            sdk.unregisterLongRequest(agentsRequest);
            agentsRequest = null;
        }
    }
}
