package com.belrazo.binder.ui.common;

import android.app.Activity;

/**
 * Which activity hosts each kind of SDK screen: here every kind opens in MXStackActivity, which
 * hosts the screen's fragment.
 */
public final class Navigator {
    /** The host's handler of a tap on a meet, to show the meet its own way. */
    public interface OnViewMeetListener {
        void onViewMeet(String meetId);
    }

    private Navigator() {
    }

    public static Class<? extends Activity> getActivity(int type) {
        return MXStackActivity.class;
    }
}
