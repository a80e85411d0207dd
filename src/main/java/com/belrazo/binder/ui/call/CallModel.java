package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A call of the SDK.
 */
public class CallModel {
    /** How a call is placed: the binder it was placed from. */
    public static class CallConfig {
        public UserBinder originalBinder;
    }
}
