/*
 * Declares the callbacks the page viewer's action panel makes when the user acts on it; the
 * interface keeps no state, and each View parameter is the control that was touched or the anchor
 * it passes.
 */
package com.belrazo.binder.ui.pageview;

import android.view.View;

import com.belrazo.meetsdk.CameraCapture;

/**
 * What the user does on the page viewer's action panel: page navigation, the page's menus,
 * annotation tools, the sign bar, clips and the camera.
 */
public interface OnActionPanelListener {
    void onAnnotationStarted(int tool);

    void onAnnotationStopped();

    void onAnnotationToolSelected(int tool);

    void onAnnotationToolsShow(boolean expand);

    void onAssignFieldCancel();

    void onAssignFieldDone();

    void onBeforeSignClose();

    void onBeforeSignConfirm();

    void onBookmark(boolean bookmark);

    void onCameraMinimized(View v, int facing);

    void onClipClick();

    void onClipFileSelectorClick();

    void onColorPicked(int color);

    void onLaserPointerClick(View view, boolean highlight);

    void onMoreToolsClick(View v);

    void onNextPage();

    void onPrevPage();

    void onNextSign();

    void onPrevSign();

    void onPageCloseClick(View v);

    void onPageCommentsClick(View v);

    void onPageGroupOpen();

    void onPageMoreClick(View anchor);

    void onPageRecordClick(View view);

    void onPageAnnotationClick();

    void onPageSnapClick(View view);

    void onPageDeleteClick(View view);

    void onPageTodoClick(View view);

    void onPageSelectedColorClick(View view);

    void onPageSelectedToolClick(View view);

    void onPageDoneClick(View view);

    void onSignButtonPressed();

    void onSignCancel();

    void onSignConfirm();

    void onStartCamera(CameraCapture.VideoCaptureSource id);

    void onStartFullScreenCamera(CameraCapture.VideoCaptureSource id);

    void onStopCamera();

    void onSwitchCamera(CameraCapture.VideoCaptureSource source);

    void onStrokeSizeChanged(int width, int progress);

    void onStrokeSizeWindowClosed();

    void onTitleBarClick(View titleBar);

    /**
     * Takes no page, unlike the abstract onWebPageEditStarted(BinderPage) of AbsPagerFragment, so
     * a class implementing both has two overloads.
     */
    void onWebPageEditStarted();

    /**
     * AbsPagerFragment sets the undo and redo state from UndoRedoManager, whose history it clears
     * on each page selection.
     */
    void undo(View v);

    void redo(View v);
}
