/*
 * Shows a live camera preview in a small overlay window at the top right of the screen for as long
 * as the service stays bound. onBind reads the facing and a status bar offset from the intent and
 * builds the window once; later binds only switch the facing. The client reaches the service
 * through FloatingWindowBinder and registers a listener, and the maximize button hands that
 * listener the tapped view and the current facing. onDestroy stops the camera before taking the
 * window off the screen.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.sdk.R;
import com.google.android.cameraview.CameraView;

/**
 * The camera preview in a small window over other apps, while a clip records. Bound with the
 * extras "cameraId" (the facing to open) and "statusBarHeight"; its maximize button asks the
 * listener to take the camera back into the page viewer.
 */
public class FloatingWindowService extends Service {
    public interface OnFloatingWindowListener {
        void onFloatingWindowMaximized(View view, int facing);
    }

    public class FloatingWindowBinder extends Binder {
        public FloatingWindowService getFloatingWindowService() {
            return FloatingWindowService.this;
        }
    }

    private final FloatingWindowBinder binder = new FloatingWindowBinder();
    private OnFloatingWindowListener listener;
    private View window;
    private CameraView cameraView;

    @Override
    public IBinder onBind(Intent intent) {
        // A missing cameraId extra opens the front camera, and a missing statusBarHeight leaves
        // the window at the very top.
        int facing = intent.getIntExtra("cameraId", CameraView.FACING_FRONT);
        int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);
        showWindow(facing, statusBarHeight);
        return binder;
    }

    private void showWindow(int facing, int statusBarHeight) {
        // The window is built only once per service; on a repeat call only the facing changes, and
        // the new statusBarHeight is not applied.
        if (window != null) {
            setFacing(facing);
            return;
        }
        window = LayoutInflater.from(this).inflate(R.layout.floating_camera_window, null);
        cameraView = window.findViewById(R.id.floating_camera_view);
        cameraView.setFacing(facing);
        cameraView.start();
        window.findViewById(R.id.btn_floating_maximize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before a listener is set does nothing. The facing is read at click time,
                // so a switch made through setFacing is passed on.
                if (listener != null) {
                    listener.onFloatingWindowMaximized(v, getCameraFacing());
                }
            }
        });
        // An application overlay window, which Android shows only when the app holds the
        // draw-over-other-apps permission; FLAG_NOT_FOCUSABLE leaves key input and focus with the
        // app beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        // With TOP gravity, y counts down from the top edge, so a 72 px bar puts the window 72 px
        // down, just below it.
        params.y = statusBarHeight;
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(window, params);
    }

    public void setOnFloatingWindowListener(OnFloatingWindowListener listener) {
        this.listener = listener;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public boolean isCameraOpened() {
        return cameraView != null && cameraView.isCameraOpened();
    }

    /** -1 without a camera. */
    public int getCameraFacing() {
        return cameraView == null ? -1 : cameraView.getFacing();
    }

    public void setFacing(int facing) {
        if (cameraView != null) {
            cameraView.setFacing(facing);
        }
    }

    public void stopCamera() {
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public void onDestroy() {
        stopCamera();
        // The camera is already stopped here, and the view is removed only if showWindow added it.
        if (window != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(window);
            window = null;
        }
        super.onDestroy();
    }
}
