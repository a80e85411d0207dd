package com.belrazo.binder.ui.base;

/**
 * Base of the presenters: the view while it exists, and the data the presenter was given.
 */
public abstract class MvpPresenterBase<V extends MvpView, D> {
    protected V mView;

    public void initialize(D data) {
    }

    public void onViewCreate(V view) {
        mView = view;
    }

    public void onViewDestroy() {
        mView = null;
    }

    public void cleanup() {
    }
}
