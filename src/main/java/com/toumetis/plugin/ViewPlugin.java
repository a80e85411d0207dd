package com.toumetis.plugin;

import android.view.View;

/**
 * A view that a view plug-in factory made for the shell's video view: the shell shows its view and
 * closes it when the page closes the video view or opens another one.
 */
public interface ViewPlugin {

    /** Stops whatever the view runs (playback, downloads). */
    void close();

    /** @return the view to show */
    View getView();

    /** @return true if the view wants the host's gestures */
    boolean wantGestures();
}
