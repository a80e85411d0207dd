package com.belrazo.binder.ui.base;

/**
 * A screen as its presenter sees it.
 */
public interface MvpView {
    void showError(String message);

    void showProgress();

    void hideProgress();
}
