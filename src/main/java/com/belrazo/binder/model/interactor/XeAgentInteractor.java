package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.XeAgent;

import java.util.List;

/**
 * The user's desktop agents and the files they offer.
 */
public interface XeAgentInteractor extends Interactor {
    interface OnXeAgentCallback {
        void onAgentsUpdated(List<XeAgent> agents);
    }

    void init(Me me, OnXeAgentCallback callback);

    /**
     * Copies an agent's entry into a binder.
     */
    void importEntryTo(XeAgent agent, Entry entry, String binderId, Callback<Void> callback);

    void cleanup();
}
