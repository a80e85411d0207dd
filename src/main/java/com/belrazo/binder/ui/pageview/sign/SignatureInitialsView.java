package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.base.MvpView;

/**
 * The "Sign Document" screen (initials and signature) as its presenter sees it.
 */
public interface SignatureInitialsView extends MvpView {
    void showInitials(String text);

    void showSignature(String path);

    void gotoSign();

    void showFileWasDeletedError(String name);

    void showSomeError();

    void clearSignatureResult(boolean isCleared);
}
