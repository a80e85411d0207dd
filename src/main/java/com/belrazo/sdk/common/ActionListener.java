package com.belrazo.sdk.common;

import android.view.View;

/**
 * A host's handler of a user action on an SDK screen.
 */
public interface ActionListener<T> {
    void onAction(View view, T param);
}
