package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.ui.base.MvpView;

/**
 * A flow's details screen as its presenter sees it.
 */
public interface BaseFlowDetailsView extends MvpView {
    /** The flow's data is loaded; flow is null for an object that is its own flow. */
    void onFlowDataReady(BinderFlow flow);

    void onRequestDownloadUrlSuccess(String url, String suggestedFilename);

    void onRequestDownloadUrlFailed(int errorCode, String errorMsg);
}
