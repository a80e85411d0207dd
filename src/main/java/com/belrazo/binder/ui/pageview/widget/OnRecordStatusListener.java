package com.belrazo.binder.ui.pageview.widget;

import android.view.View;

/**
 * The clip controls of the action panel: pause, resume (which the listener may refuse) and stop.
 */
public interface OnRecordStatusListener {
    void onPauseRec();

    void onResumeRec();

    /** False keeps the recording paused. */
    boolean onPreResumeRec();

    void onStopRec(View v);

    void showRecIndicator(boolean show);
}
