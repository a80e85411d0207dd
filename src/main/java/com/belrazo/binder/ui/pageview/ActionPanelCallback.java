package com.belrazo.binder.ui.pageview;

/**
 * What the action panel asks the page viewer before it shows a button or a camera.
 */
public interface ActionPanelCallback {
    boolean canRotatePage();

    boolean canDeletePage();

    boolean canCreateToDo();

    boolean canAddPage();

    boolean canForwardPage();

    boolean isWebNote();

    boolean isUrlPage();

    boolean isPaginationEnabled();

    boolean isFloatingCameraOpened();

    /** -1 when no floating camera is there. */
    int getFloatingCameraFacing();

    int getRecordingBarHeight();
}
