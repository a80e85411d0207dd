/*
 * Owns the single Android camera used for video: it opens the camera on a worker thread, sets the
 * preview size, frame-rate range and YV12 format, and passes preview frames to a listener through
 * reusable callback buffers. One instance is kept in a static field and obtained through
 * getInstance. The camera object, facing direction, rotation values and the
 * requested-versus-chosen size pair are static, so they outlive any instance. The first instance
 * in the process preloads: it opens the camera, runs a preview briefly, releases it and opens it
 * again normally. Parameters requested before the camera opens are stored and applied once opening
 * finishes. A preview requested early starts when parameters are set, and two locks keep camera
 * access apart from the instance lifecycle.
 */
package com.prisavik.portablesoftphonepackage.media.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.prisavik.portablesoftphonepackage.util.CallbackRunnable;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the camera's error callback once the camera is open, so onError can restart
 * the camera after a media server death.
 */
public final class CameraHandler implements Camera.ErrorCallback {

    /**
     * Receives frames through the inherited onPreviewFrame. onCameraInitialized gets the chosen
     * preview size after a non-preload configuration, and onCameraError reports open,
     * configuration or camera failures.
     */
    protected interface CameraListener extends Camera.PreviewCallback {
        void onCameraError();
        void onCameraInitialized(Camera.Size previewSize);
    }

    private static final String LOG_TAG = "Video-CameraHandler";
    /**
     * Evaluated once when the class loads, by querying the cameras: front-facing if any exists,
     * otherwise back-facing. resetCamera restores sCameraDirection to this value.
     */
    private static final int DEFAULT_CAMERA_DIRECTION =
            hasFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Shared by every instance. It is volatile because the worker thread assigns it and the main
     * thread reads it. Null means no camera is held.
     */
    private static volatile Camera sCamera = null;
    private static CameraHandler sInstance;
    /**
     * True from the start of initCamera or preloadCamera until their completion callback runs;
     * release checks it to defer the real release to that callback.
     */
    private static boolean sIsInitializing = false;

    private static int sCameraDirection = DEFAULT_CAMERA_DIRECTION;
    /**
     * Rotation applied to frames. Its parity decides whether width and height are swapped when a
     * preview size is picked and when the view is sized; being static, it carries over to the next
     * instance.
     */
    private static int mRotationCorrection = 0;
    /**
     * Angle passed to setDisplayOrientation; it is written only as a side effect of
     * calculateRotationCorrection.
     */
    private static int mRotationPreview = 0;
    /**
     * Holds the requested size and the size the camera actually delivers when the two differ, or
     * two nulls when the request was met exactly.
     */
    private static final Camera.Size[] sUnsupportedEncodeSize = new Camera.Size[2];
    /**
     * Only the first instance created in the process preloads; the constructor clears this flag
     * before calling preloadCamera.
     */
    private static boolean sPreloadRequired = true;

    /**
     * Serializes opening and configuring the camera, so setCameraParams cannot run while
     * openCamera is still working on the worker thread.
     */
    private static final Object CAMERA_SYNC = new Object();
    /**
     * Guards sInstance and its surface holder across getInstance, release and the completion
     * callbacks of initCamera and preloadCamera.
     */
    private static final Object INIT_SYNC = new Object();

    /**
     * Last parameters applied outside preload; initCamera applies them again after a reopen, for
     * example after switchCamera or a media server death.
     */
    private CameraParams mCurrentParams;
    private Camera.Size mPreviewResolution;
    private int[] mPreviewFpsRange;
    /**
     * Set once the camera is open and its preview surface attached; setCameraParams only stores
     * requests until it is true.
     */
    private boolean mIsAvailable = false;
    /**
     * Set only by a non-preload setCameraParams; startRecording and stopRecording touch the camera
     * only when it is true.
     */
    private boolean mIsReady = false;
    /**
     * Set by startRecording even when the camera is not ready, and cleared by stopRecording and
     * therefore by releaseCamera. setCameraParams starts the preview when it is set.
     */
    private boolean mIsPreviewing = false;

    /**
     * Request made while the camera was unavailable. It takes precedence over mCurrentParams when
     * the camera opens and is cleared once applied outside preload.
     */
    private CameraParams mParamsWaiting;
    private CameraListener mCameraListener;
    /**
     * Set to null by release while opening is in progress; the completion callbacks and
     * getInstance read null as marked for release.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * May be null, in which case updatePreviewViewSize does nothing.
     */
    private IVideoView mVideoFragment;

    /**
     * Entry for a real configuration, which marks the camera ready, notifies the listener and may
     * start the preview.
     */
    protected void setCameraParams(int width, int height, int frameRate) {
        setCameraParams(width, height, frameRate, false);
    }

    /**
     * With preloadingCamera true the parameters reach the camera but mIsReady stays false,
     * mCurrentParams and the listener are untouched, and the unsupported size pair is left as it
     * was.
     */
    private synchronized void setCameraParams(int width, int height, int frameRate, boolean preloadingCamera) {
        synchronized (CAMERA_SYNC) {
            LogHandler.d(LOG_TAG, "setCameraParams(" + width + ", " + height + ", " + frameRate + ", " + preloadingCamera + ")");
            // Before the camera is open the request is only stored in mParamsWaiting, and the init
            // completion applies it later.
            if (isAvailable()) {
                Camera.Parameters parameters = sCamera.getParameters();

                // The target is swapped for a 90 or 270 degree correction before it is matched
                // against the supported sizes.
                mPreviewResolution = getPreferredPreviewSize(width, height, true, preloadingCamera);
                LogHandler.w(LOG_TAG, "setPreviewSize - w=" + mPreviewResolution.width + ", h=" + mPreviewResolution.height);
                parameters.setPreviewSize(mPreviewResolution.width, mPreviewResolution.height);

                // The returned range is in frames per second times 1000, the unit
                // setPreviewFpsRange expects.
                mPreviewFpsRange = getPreferredPreviewFpsRange(frameRate);
                parameters.setPreviewFpsRange(mPreviewFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        mPreviewFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

                parameters.setPreviewFormat(ImageFormat.YV12);

                printCameraConfiguration();
                try {
                    // setParameters throws RuntimeException when the device rejects the
                    // combination. The catch then sets only a preview size and YV12 on freshly
                    // read parameters, without the chosen fps range.
                    sCamera.setParameters(parameters);

                    if (!preloadingCamera) {
                        mIsReady = true;
                    }
                } catch (RuntimeException e) {
                    LogHandler.i(LOG_TAG, "Requested camera preview not compatibe. Trying another one. " +
                            "preload=" + preloadingCamera);
                    mIsReady = false;

                    Camera.Size previewSize = getPreferredPreviewSize(width, height, true, preloadingCamera);
                    mPreviewResolution = previewSize;

                    // If the fallback also throws, the camera is released and the listener told,
                    // and the method returns before notifying initialization or starting the
                    // preview.
                    if (previewSize != null) {
                        parameters = sCamera.getParameters();
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                        parameters.setPreviewFormat(ImageFormat.YV12);
                        try {
                            sCamera.setParameters(parameters);
                            mIsReady = !preloadingCamera;
                        } catch (Exception f) {
                            LogHandler.e(LOG_TAG, "setCameraParams() exception while attempting to use the fallback:",
                                    f);
                            releaseCamera();
                            mCameraListener.onCameraError();
                            return;
                        }
                    }
                }

                // Only a real configuration is recorded and reported. The listener receives the
                // size actually chosen, which can differ from width by height.
                if (!preloadingCamera) {
                    mCurrentParams = new CameraParams(width, height, frameRate);
                    mParamsWaiting = null;
                    mCameraListener.onCameraInitialized(mPreviewResolution);
                }
                // Runs for preload too, so the view is sized from mPreviewResolution before the
                // real configuration.
                updatePreviewViewSize();

                // A preview requested while the camera was not ready starts here. startRecording
                // checks isReady, so nothing starts if no setParameters call succeeded.
                if (mIsPreviewing && !preloadingCamera) {
                    startRecording();
                }
            } else {
                LogHandler.w(LOG_TAG, "setCameraParams() camera not available");
                // Replaces any earlier waiting request, so only the latest one is applied.
                mParamsWaiting = new CameraParams(width, height, frameRate);
            }
        }
    }

    /**
     * Throws NullPointerException when the surface holder or listener is null; the video view may
     * be null. Any camera still held, including one opened for an earlier instance, is released
     * first. Opening then continues on a worker thread, so the constructor returns before the
     * camera is available.
     */
    private CameraHandler(IVideoView videoFragment, SurfaceHolder surfaceHolder, CameraListener previewCallback) {
        if (surfaceHolder == null || previewCallback == null) {
            throw new NullPointerException("The CameraHandler parameters are not allowed to be null!" +
                    "\nsurfaceHolder=" + surfaceHolder +
                    ", previewCallback=" + previewCallback);
        }
        mVideoFragment = videoFragment;
        mSurfaceHolder = surfaceHolder;
        mCameraListener = previewCallback;

        mDisplayRotation = DisplayUtil.getDisplayRotation();
        if (sCamera != null) {
            releaseCamera();
        }

        if (sPreloadRequired) {
            sPreloadRequired = false;
            preloadCamera();
        } else {
            initCamera();
        }
    }

    /**
     * Sensor orientation of the open camera, taken from CameraInfo by openCamera.
     */
    private int mCameraRotation = 0;
    private int mDisplayRotation = 0;

    /**
     * Calculates the rotation correction from the camera orientation and the current display rotation.
     * Also updates the preview rotation.
     */
    private int calculateRotationCorrection() {
        // The display rotation is read again on every call, so updateRotation picks up a turned
        // device. This runs on the worker thread inside openCamera as well as from updateRotation.
        mDisplayRotation = DisplayUtil.getDisplayRotation();
        int rotationCorrection;
        if (sCameraDirection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Used for the front-facing camera. Example: camera orientation 90,
            // display 0 gives (360 - 90) % 360 = 270. Camera 270 with display 90 gives 0.
            rotationCorrection = (360 - (mCameraRotation + mDisplayRotation) % 360) % 360;
            mRotationPreview = rotationCorrection;
        } else {
            // Used for the back-facing camera. Example: camera 90, display 0 gives 90 for the
            // preview. The returned correction then becomes 270, so preview and correction differ
            // by 180 whenever the result is 90 or 270.
            rotationCorrection = (mCameraRotation - mDisplayRotation + 360) % 360;
            mRotationPreview = rotationCorrection;
            if (rotationCorrection % 180 == 90) {
                // add a 180 degree offset
                rotationCorrection = (rotationCorrection + 180) % 360;
            }
        }
        LogHandler.d(LOG_TAG, "camera orientation=" + mCameraRotation + ", display rotation=" + mDisplayRotation +
                ", rotation correction=" + rotationCorrection + ", preview rotation=" + mRotationPreview);
        return rotationCorrection;
    }

    /**
     * Static, so it reports the facing the next openCamera will use even when no instance exists.
     */
    protected static int getCurrentCameraDirection() {
        return sCameraDirection;
    }

    /**
     * Maps known format constants to names for logging; any other value is returned as its decimal
     * number.
     */
    private String getImageFormatString(int formatId) {
        String formatString = String.valueOf(formatId);
        switch (formatId) {
            case ImageFormat.UNKNOWN:
                formatString = "Unknown";
                break;
            case ImageFormat.RGB_565:
                formatString = "RGB_565";
                break;
            case ImageFormat.YUY2:
                formatString = "YUY2";
                break;
            case ImageFormat.JPEG:
                formatString = "JPEG";
                break;
            case ImageFormat.NV21:
                formatString = "NV21*";
                break;
            case ImageFormat.YV12:
                formatString = "YV12**";
                break;
            case 16:
                formatString = "NV16";
                break;
        }

        return formatString;
    }

    /**
     * Creates the instance on the first call. If release ran during opening, it only cleared the
     * surface holder; such an instance is revived here with the new view, holder and listener, so
     * the pending completion keeps the camera instead of dropping it. Otherwise the existing
     * instance is returned unchanged and the arguments are ignored.
     */
    protected static synchronized CameraHandler getInstance(IVideoView videoFragment, SurfaceHolder surfaceHolder,
            CameraListener previewCallback) {
        synchronized (INIT_SYNC) {
            if (sInstance == null) {
                sInstance = new CameraHandler(videoFragment, surfaceHolder, previewCallback);
            } else if (sInstance.mSurfaceHolder == null) {
                LogHandler.i(LOG_TAG, "getInstance() existing instance has been marked for release - updating");

                sInstance.mVideoFragment = videoFragment;
                sInstance.mSurfaceHolder = surfaceHolder;
                sInstance.mCameraListener = previewCallback;
            }
        }
        return sInstance;
    }

    /**
     * Picks a range whose minimum is below the target and whose maximum reaches it, scanning from
     * the end of the list. Example: target 30 with ranges [15000,15000], [15000,30000] and
     * [30000,30000] skips the last, since 30000 is not below 30000, and returns [15000,30000].
     */
    private int[] getPreferredPreviewFpsRange(int targetFpsRate) {
        Camera.Parameters parameters = sCamera.getParameters();
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();

        // check if there is only a single supported FPS range
        int[] fpsRange = null;
        if (supportedFpsRanges.size() == 1) {
            fpsRange = supportedFpsRanges.get(0);
        } else {
            // search for the matching FPS range
            for (int i = supportedFpsRanges.size() - 1; i >= 0; i--) {
                if (supportedFpsRanges.get(i)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] < targetFpsRate * 1000
                        && supportedFpsRanges.get(i)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= targetFpsRate * 1000) {
                    // found the range
                    fpsRange = supportedFpsRanges.get(i);
                    break;
                }
            }
        }
        // With no matching range the last listed one is used.
        if (fpsRange == null) {
            fpsRange = supportedFpsRanges.get(supportedFpsRanges.size() - 1);
        }
        LogHandler.d(LOG_TAG, "selected fps range: " + fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000 +
                " - " + fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000 + " fps");

        return fpsRange;
    }

    /**
     * Searches for the preferred camera resolution according to the set rotation correction.
     *
     * @param targetWidth  the target width to search for in px
     * @param targetHeight the target height to search for in px
     * @param approximate whether a supported size within 50 px may be used instead of an exact match
     * @param preloadingCamera whether the camera is only being preloaded
     * @return the matching supported size, an approximated one, or the last supported size
     */
    private Camera.Size getPreferredPreviewSize(final int targetWidth, final int targetHeight, boolean approximate,
            boolean preloadingCamera) {
        // width and height are swapped when the rotation correction is 90 or 270 degrees
        int previewWidth = (mRotationCorrection % 180 == 0) ? targetWidth : targetHeight;
        int previewHeight = (mRotationCorrection % 180 == 0) ? targetHeight : targetWidth;

        LogHandler.d(LOG_TAG, "getPreferredPreviewSize(w=" + targetWidth + ", h=" + targetHeight + ") " +
                "- corrected: w=" + previewWidth + ", h=" + previewHeight);

        // Example of the swap: with a correction of 90, a 480 x 640 target is searched as 640 x
        // 480.
        Camera.Size size = null;
        Camera.Parameters parameters = sCamera.getParameters();

        // 1. Go through the list of allowed (supported) camera sizes. If
        // both height and width match, choose the first one that fits.
        for (Camera.Size currentSize : parameters.getSupportedPreviewSizes()) {
            if (currentSize.width == previewWidth && currentSize.height == previewHeight) {
                size = currentSize;
                break;
            }
        }

        // 2. If the size is still NULL, then our target size isn't allowed
        // by the hardware. We will have to interpolate it with the closest
        // values, so that the image doesn't get stretched/compressed.
        if (size == null) {
            // Example of the 50 px window: an 800 x 480 search accepts a supported 800 x 450 but
            // not 720 x 576. The first hit in the device's list order wins, not the closest one.
            if (approximate) {
                // find a size whose width and height are within 50 px of the given values
                for (Camera.Size currentSize : sCamera.getParameters().getSupportedPreviewSizes()) {
                    if (currentSize.width <= (previewWidth + 50) && currentSize.width >= (previewWidth - 50)
                            && currentSize.height <= (previewHeight + 50) && currentSize.height >= (previewHeight - 50)) {
                        size = currentSize;
                        break;
                    }
                }

                // If it's still NULL, then fall back to the last supported size.
                if (size == null) {
                    size = sCamera.getParameters().getSupportedPreviewSizes()
                            .get(sCamera.getParameters().getSupportedPreviewSizes().size() - 1);
                }
            } else {
                // approximation is not allowed
                size = sCamera.new Size(previewWidth, previewHeight);
            }
        }

        // Outside preload, a mismatch records the requested and chosen sizes and an exact match
        // clears them. Example: 800 x 480 served by 800 x 450 stores {800x480, 800x450}.
        if (!preloadingCamera) {
            if (size.width != previewWidth || size.height != previewHeight) {
                LogHandler.d(LOG_TAG, "Adding the unsupported video size");
                setUnsupportedEncodeSize(sCamera.new Size(previewWidth, previewHeight), size);
            } else {
                setUnsupportedEncodeSize(null, null);
            }
        }

        return size;
    }

    /**
     * @param frameWidth
     * @param frameHeight
     * @return the buffer size needed for a camera preview callback buffer in either orientation.
     */
    protected static int getRequiredBufferSize(int frameWidth, int frameHeight) {
        // The buffer is sized for the larger of both orientations, so it fits frames whether or
        // not width and height are swapped.
        return Math.max(YUVHelper.getBufferSize(frameWidth, frameHeight), YUVHelper.getBufferSize(frameHeight, frameWidth));
    }

    /**
     * Returns the shared array itself, so later calls to setUnsupportedEncodeSize show through it.
     */
    protected static Camera.Size[] getUnsupportedEncoderSize() {
        return sUnsupportedEncodeSize;
    }

    public static boolean hasBackFacingCamera() {
        LogHandler.d(LOG_TAG, "hasBackFacingCamera()");

        final int numCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Scans camera indices from highest to lowest and stops at the first back-facing camera;
        // with no cameras it returns false.
        for (int i = numCameras - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFrontFacingCamera() {
        LogHandler.d(LOG_TAG, "hasFrontFacingCamera()");

        final int numCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Same scan as hasBackFacingCamera, for the front-facing direction.
        for (int i = numCameras - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the camera on a new worker thread and finishes in the completion callback. sCamera
     * must be null beforehand; otherwise the worker opens nothing and the completion only logs a
     * failure.
     */
    private void initCamera() {
        LogHandler.i(LOG_TAG, "initCamera");
        sIsInitializing = true;
        Runnable camInit = new CallbackRunnable() {
            @Override
            protected boolean doInBackground() {
                if (sCamera == null) {
                    sCamera = openCamera();
                    return sCamera != null;
                }
                return false;
            }

            @Override
            protected void postOnUiThread(boolean result) {
                sIsInitializing = false;
                synchronized (INIT_SYNC) {
                    // Success needs a camera opened by this run, a surface holder not cleared by
                    // release, and a camera still present.
                    if (result && mSurfaceHolder != null && sCamera != null) {
                        sCamera.setErrorCallback(CameraHandler.this);

                        try {
                            // A failure to attach the surface is only logged, and the camera is
                            // still marked available.
                            sCamera.setPreviewDisplay(mSurfaceHolder);
                        } catch (IOException e) {
                            LogHandler.e(LOG_TAG, "Exception while trying to set the preview surface:", e);
                        }

                        // This must come before the parameters are applied again, since
                        // setCameraParams only stores them while the camera is unavailable.
                        mIsAvailable = true;

                        // re-set the params
                        if (mParamsWaiting != null) {
                            setCameraParams(mParamsWaiting.width, mParamsWaiting.height, mParamsWaiting.fps);
                        } else if (mCurrentParams != null) {
                            setCameraParams(mCurrentParams.width, mCurrentParams.height, mCurrentParams.fps);
                        }
                        LogHandler.i(LOG_TAG, "initCamera - finished");
                    } else if (mSurfaceHolder == null) {
                        releaseCamera();
                        sInstance = null;
                    } else {
                        LogHandler.e(LOG_TAG, "failed to open the camera!");
                        // The listener hears of the failure only when no camera is held; a false
                        // result caused by an already held camera is only logged.
                        if (sCamera == null) {
                            mCameraListener.onCameraError();
                        }
                    }
                }
            }
        };

        new Thread(camInit, "CameraHandler-init").start();
    }

    /**
     * Static check that needs no instance. It is true once a preview was requested on the current
     * instance, even before the camera is ready.
     */
    protected static boolean isCameraActive() {
        return sInstance != null && sInstance.mIsPreviewing;
    }

    /**
     * Runs on the worker thread under CAMERA_SYNC. It opens the highest-indexed camera facing
     * sCameraDirection, derives the rotation from its sensor orientation and applies the preview
     * rotation. A failed open is retried once after 300 ms; if that also fails, the scan continues
     * with lower indices of the same facing. Returns null when nothing matches or every attempt
     * fails.
     */
    private Camera openCamera() {
        synchronized (CAMERA_SYNC) {
            LogHandler.d(LOG_TAG, "openCamera()");
            int numCameras = Camera.getNumberOfCameras();

            Camera returnedCamera;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = numCameras - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == sCameraDirection) {
                    LogHandler.d(LOG_TAG, "claiming camera");
                    try {
                        returnedCamera = Camera.open(i);
                        LogHandler.d(LOG_TAG, "openCamera() camera opened");
                        mCameraRotation = info.orientation;
                        mRotationCorrection = calculateRotationCorrection();
                        if (returnedCamera != null) {
                            returnedCamera.setDisplayOrientation(mRotationPreview);
                        }
                        return returnedCamera;
                    } catch (Exception e) {
                        // opening may fail while the camera is still in use -
                        // try to open it again after a short while
                        LogHandler.e(LOG_TAG, "error opening the camera - retrying (" + this + ")", e);
                        // The pause gives a camera still held elsewhere time to be freed; an
                        // interrupt only cuts it short.
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e1) {
                            // ignored
                        }
                        try {
                            returnedCamera = Camera.open(i);
                            LogHandler.d(LOG_TAG, "openCamera() camera opened");
                            mCameraRotation = info.orientation;
                            mRotationCorrection = calculateRotationCorrection();
                            if (returnedCamera != null) {
                                returnedCamera.setDisplayOrientation(mRotationPreview);
                            }
                            return returnedCamera;
                        } catch (Exception e1) {
                            LogHandler.e(LOG_TAG, "error opening the camera", e);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Warm-up run for the first instance. It opens the camera on a worker thread, applies
     * parameters in preload mode and starts a preview. After 30 ms it stops the preview on the
     * main looper, releases the camera and calls initCamera to open it for real. Parameters come
     * from a waiting request, the current ones, or the encoder frame size at 30 fps.
     */
    private void preloadCamera() {
        LogHandler.i(LOG_TAG, "preloadCamera()");
        sIsInitializing = true;
        Runnable camInit = new CallbackRunnable() {
            @Override
            protected boolean doInBackground() {
                if (sCamera == null) {
                    sCamera = openCamera();
                    return sCamera != null;
                }
                return false;
            }

            @Override
            protected void postOnUiThread(boolean result) {
                sIsInitializing = false;
                synchronized (INIT_SYNC) {
                    if (result && mSurfaceHolder != null && sCamera != null) {
                        LogHandler.d(LOG_TAG, "preloadCamera() - camera opened successfully - trying to start the " +
                                "preview.");
                        try {
                            sCamera.setErrorCallback(CameraHandler.this);

                            try {
                                sCamera.setPreviewDisplay(mSurfaceHolder);
                            } catch (IOException e) {
                                LogHandler.e(LOG_TAG, "Exception while trying to set the preview surface:", e);
                            }

                            printCameraParameters();

                            mIsAvailable = true;

                            // init the necessary values
                            if (mParamsWaiting != null) {
                                setCameraParams(mParamsWaiting.width, mParamsWaiting.height, mParamsWaiting.fps, true);
                            } else if (mCurrentParams != null) {
                                setCameraParams(mCurrentParams.width, mCurrentParams.height, mCurrentParams.fps, true);
                            } else {
                                // no parameters known yet - use the encoder frame size
                                VideoStateHelper stateHelper = VideoStateHelper.getInstance();
                                Size size = stateHelper.getEncoderFrameSize();
                                int width, height;
                                // In landscape the encoder size is used as it is; in portrait its
                                // width and height are swapped.
                                if (DisplayUtil.isLandscape()) {
                                    width = size.width;
                                    height = size.height;

                                } else {
                                    width = size.height;
                                    height = size.width;
                                }
                                setCameraParams(width, height, 30, true);
                            }

                            // start the preview to force the preparation of the camera
                            sCamera.lock();
                            sCamera.startPreview();


                            // The stop is posted with a delay rather than run inline, so the
                            // preview runs briefly before the camera is released.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // stop the preview
                                    try {
                                        sCamera.stopPreview();
                                        // The camera is marked unavailable before release, and
                                        // sCamera is then nulled, which initCamera's worker needs
                                        // in order to open the camera again.
                                        mIsAvailable = false;
                                        sCamera.release();
                                        sCamera = null;

                                        Thread.yield();

                                        LogHandler.i(LOG_TAG, "preloadCamera() - finished - initiating camera " +
                                                "normally.");

                                        initCamera();
                                    } catch (Exception e) {
                                        LogHandler.e(LOG_TAG, "preloadCamera() - failed to stop the preview " +
                                                "and release the camera:", e);
                                    }
                                }
                            }, 30);

                        } catch (Exception e) {
                            // Any failure during the warm-up falls back to releasing the camera
                            // and opening it normally.
                            LogHandler.e(LOG_TAG, "preloadCamera() - failure during execution.", e);
                            releaseCamera();
                            initCamera();
                        }
                    } else if (mSurfaceHolder == null) {
                        releaseCamera();
                        sInstance = null;
                    } else {
                        LogHandler.e(LOG_TAG, "failed to preload the camera");
                        if (sCamera == null) {
                            mCameraListener.onCameraError();
                        }
                    }
                }
            }
        };

        new Thread(camInit, "CameraHandler-preload").start();
    }

    /**
     * Builds a summary of rotation, fps range, preview size and format. It reads mPreviewFpsRange
     * and mPreviewResolution, so both must be set first.
     */
    private String printCameraConfiguration() {
        return "camera parameters:" + '\n' +
                "     rotation: " + mRotationCorrection + '\n' +
                "     fps-range: " + mPreviewFpsRange[0] / 1000 + " - " + mPreviewFpsRange[1] / 1000 + " fps" + '\n' +
                "     preview resolution: " + mPreviewResolution.width + " x " + mPreviewResolution.height + '\n' +
                "     image format: " + getImageFormatString(ImageFormat.YV12);
    }

    /**
     * Logs what the device offers: the preferred video preview size, every preview size, front
     * camera orientations, formats and fps ranges in frames per second.
     */
    private void printCameraParameters() {
        if (sCamera != null) {
            Camera.Parameters parameters = sCamera.getParameters();
            Camera.Size previewSize = parameters.getPreferredPreviewSizeForVideo();
            List<Integer> supportedFormats = parameters.getSupportedPreviewFormats();
            List<int[]> supportedFpsRange = parameters.getSupportedPreviewFpsRange();

            if (previewSize == null) {
                LogHandler.d(LOG_TAG, "getSupportedVideoSizes() & getPreferredPreviewSizeForVideo() return null!");
            } else {
                LogHandler.d(LOG_TAG, "preferred preview size = " + previewSize.width + " x " + previewSize.height +
                        " px");
            }
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                LogHandler.d(LOG_TAG, "supported preview size: " + size.width + " x " + size.height);
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    LogHandler.d(LOG_TAG, "camera orientation = " + info.orientation);
                }
            }

            for (Integer format : supportedFormats) {
                LogHandler.d(LOG_TAG, "supported color format: " + getImageFormatString(format));
            }

            for (int[] range : supportedFpsRange) {
                LogHandler.d(LOG_TAG, "supported fps range: " + range[0] / 1000.0 + " - " + range[1] / 1000.0 +
                        " fps");
            }
        }
    }

    /**
     * Static and guarded by INIT_SYNC. While opening is in progress it only clears the surface
     * holder, and the pending completion then releases the camera and drops the instance.
     * Otherwise both happen at once; with no instance it does nothing.
     */
    protected static synchronized void release() {
        if (sInstance != null) {
            LogHandler.i(LOG_TAG, "release");
            synchronized (INIT_SYNC) {
                // while initializing, the camera is not released here
                if (sIsInitializing) {
                    // let the initializer know that the surface has been destroyed and disposed
                    sInstance.mSurfaceHolder = null;
                } else {
                    sInstance.releaseCamera();
                    sInstance = null;
                }
            }
        }
    }

    /**
     * Stops the preview first, then clears both flags and releases the camera. If stopping or
     * releasing throws, the exception is logged and sCamera stays set.
     */
    private void releaseCamera() {
        if (sCamera != null) {
            LogHandler.d(LOG_TAG, "releaseCamera");
            try {
                stopRecording();
                mIsReady = false;
                mIsAvailable = false;
                sCamera.release();
                sCamera = null;
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "exception while releasing the camera!", e);
            }
        }
    }

    /**
     * Only the direction is reset; an open camera keeps its facing until it is reopened.
     */
    public static void resetCamera() {
        sCameraDirection = DEFAULT_CAMERA_DIRECTION;
    }

    /**
     * Writes both slots of the shared array; two nulls mark the request as exactly supported.
     */
    protected static void setUnsupportedEncodeSize(Camera.Size cameraSize, Camera.Size encodeSize) {
        sUnsupportedEncodeSize[0] = cameraSize;
        sUnsupportedEncodeSize[1] = encodeSize;
    }

    /**
     * For a 90 or 270 degree correction the view gets height by width, so a 640 x 480 preview with
     * correction 270 sizes the view 480 x 640. mPreviewResolution must be set.
     */
    private void updatePreviewViewSize() {
        if(mVideoFragment!=null){
            if (mRotationCorrection % 180 == 0) {
                mVideoFragment.setViewSize(mPreviewResolution.width, mPreviewResolution.height);
            } else {
                mVideoFragment.setViewSize(mPreviewResolution.height, mPreviewResolution.width);
            }
        }
    }

    /**
     * Returns the stored frame rotation without recalculating it; updateRotation refreshes it.
     */
    protected int getRotation() {
        return mRotationCorrection;
    }

    /**
     * Both are checked because sCamera is static and can be released through another instance,
     * whose own flags are the ones cleared.
     */
    protected boolean isAvailable() {
        return mIsAvailable && sCamera != null;
    }

    protected boolean isReady() {
        return mIsReady && sCamera != null;
    }

    protected boolean isRecording() {
        return mIsPreviewing;
    }

    /**
     * A media server death triggers a full release and reopen, which applies mCurrentParams again
     * but leaves the preview stopped, since releaseCamera clears mIsPreviewing. Any other code is
     * passed to the listener.
     */
    @Override
    public void onError(int code, Camera camera) {
        LogHandler.e(LOG_TAG, "onError() - " + code);
        if (code == Camera.CAMERA_ERROR_SERVER_DIED) {
            // restart the camera
            releaseCamera();
            initCamera();
        } else {
            mCameraListener.onCameraError();
        }
    }

    /**
     * Serializes startRecording and stopRecording on this instance.
     */
    private final Object mRecSync = new Object();

    /**
     * When the camera is not ready it only records the request, and setCameraParams starts the
     * preview later; it returns true in either case.
     */
    protected boolean startRecording() {
        synchronized (mRecSync) {
            if (isReady()) {
                LogHandler.d(LOG_TAG, "startRecording");
                // Set up 3 temporary image buffers on the system
                int bufferSize = getRequiredBufferSize(mPreviewResolution.width, mPreviewResolution.height);
                for (int i = 0; i < 3; i++) {
                    byte[] buffer = new byte[bufferSize];
                    sCamera.addCallbackBuffer(buffer);
                }
                // With buffers registered, frames are delivered into the queued buffers, and a
                // frame is dropped when none is queued.
                sCamera.setPreviewCallbackWithBuffer(mCameraListener);
                sCamera.lock();
                sCamera.startPreview();
            }
            mIsPreviewing = true;
        }
        return true;
    }

    /**
     * The preview is stopped only when the camera is ready, but the request flag is cleared in
     * every case.
     */
    protected void stopRecording() {
        synchronized (mRecSync) {
            if (isReady()) {
                LogHandler.d(LOG_TAG, "stopRecording");
                sCamera.stopPreview();
                sCamera.setPreviewCallback(null);
            }
            mIsPreviewing = false;
        }
    }

    /**
     * Works only after a non-preload configuration, and returns false when no camera with the
     * other facing exists. The new direction is static, so it holds for later instances until
     * resetCamera. The reopen applies mCurrentParams again but leaves the preview stopped.
     */
    protected boolean switchCamera() {
        if (mIsReady) {
            if (sCameraDirection == Camera.CameraInfo.CAMERA_FACING_BACK && hasFrontFacingCamera()) {
                sCameraDirection = Camera.CameraInfo.CAMERA_FACING_FRONT;
                releaseCamera();
                initCamera();
                return true;
            }else if(sCameraDirection == Camera.CameraInfo.CAMERA_FACING_FRONT && hasBackFacingCamera()) {
                sCameraDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
                releaseCamera();
                initCamera();
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the rotation and applies the new preview orientation, stopping and restarting a
     * running preview around the change. The preview size is not picked again, so only the view
     * size follows the new parity. Any failure restarts the camera; the new frame rotation is
     * returned.
     */
    protected int updateRotation() {
        int oldRot = mRotationCorrection;
        mRotationCorrection = calculateRotationCorrection();
        LogHandler.i(LOG_TAG, "updateRotation - old=" + oldRot + ", new=" + mRotationCorrection);
        if (isAvailable()) {
            try {
                if (mIsPreviewing) {
                    sCamera.stopPreview();
                    sCamera.setDisplayOrientation(mRotationPreview);
                    sCamera.startPreview();
                } else {
                    sCamera.setDisplayOrientation(mRotationPreview);
                }
                updatePreviewViewSize();
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "Exception occurred: ", e);
                releaseCamera();
                initCamera();
            }
        }
        return mRotationCorrection;
    }

    /**
     * Immutable width, height and frame rate of one setCameraParams request.
     */
    private class CameraParams {
        private final int width;
        private final int height;
        private final int fps;

        private CameraParams(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }
}
