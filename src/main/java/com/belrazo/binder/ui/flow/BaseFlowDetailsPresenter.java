package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MvpPresenterBase;

/**
 * Presenter of a flow's details screen: it loads the flow of its object and follows the flow's
 * steps once the screen asks for them.
 */
public abstract class BaseFlowDetailsPresenter<V extends BaseFlowDetailsView, T extends EntityBase>
        extends MvpPresenterBase<V, T> {
    public abstract void subscribeStepList();
}
