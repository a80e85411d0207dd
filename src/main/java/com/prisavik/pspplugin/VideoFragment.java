/*
 * Shows a video call: a black full-size FrameLayout centers one SurfaceView for each remote
 * decoder and overlays a small camera preview with a white border for the local encoder.
 * VideoStateHelper callbacks can arrive on any thread. State changes go through a Handler bound to
 * the looper of the thread that built the fragment, where they set the container's visibility, add
 * or remove the preview, and forward the state as a JSON event to the plugin. Decoder add, remove
 * and resize callbacks are posted to the container, so the decoder map is only changed on the UI
 * thread. Surfaces are handed to VideoEngineHandler or VideoGuiHandler when created and cleared
 * when destroyed, with onStart replaying existing decoders and onStop releasing them.
 */
package com.prisavik.pspplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.prisavik.portablesoftphonepackage.media.video.CameraHandler;
import com.prisavik.portablesoftphonepackage.media.video.DisplayUtil;
import com.prisavik.portablesoftphonepackage.media.video.IVideoView;
import com.prisavik.portablesoftphonepackage.media.video.Size;
import com.prisavik.portablesoftphonepackage.media.video.VideoEngineHandler;
import com.prisavik.portablesoftphonepackage.media.video.VideoGuiHandler;
import com.prisavik.portablesoftphonepackage.media.video.VideoStateHelper;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * Android re-creates fragments through the no-argument constructor, so the two-argument
 * constructor is flagged by lint; a re-created instance has a null plugin and listener, and the
 * code checks for both.
 */
@SuppressLint("ValidFragment")
public class VideoFragment extends Fragment implements SurfaceHolder.Callback, VideoStateHelper.VideoStateListener, IVideoView, Handler.Callback {
    /**
     * Receives video state events; null after the no-argument constructor, so sendEvent is
     * guarded.
     */
    private final PspPlugin plugin;
    /**
     * Set on every decoder surface when non-null, so taps on remote video reach the caller.
     */
    private final View.OnClickListener clickListener;

    /**
     * Exists only between onCreateView and onDestroyView; every callback checks it for null
     * because listener callbacks can come outside that window.
     */
    private ContainerLayout containerLayout;
    /**
     * Non-null exactly while the camera preview is attached; addCameraView, removeCameraView and
     * onLayout use it as that marker.
     */
    private SurfaceView encoderView;
    /**
     * Frame drawn around the preview, always added and removed together with encoderView.
     */
    private View cameraBorder;

    // Encoder/decoder state.
    private boolean videoReady;
    /**
     * Set by the encoder's surfaceCreated and cleared on its destruction, so onStart can hand a
     * surface that is still alive back to VideoGuiHandler.
     */
    private boolean encoderSurfaceReady = false;
    /**
     * Maps decoder id to DecoderView; 3 is only the initial capacity.
     */
    private final SparseArray decoders = new SparseArray<DecoderView>(3);

    /**
     * Used only as the aspect ratio of the camera overlay; defaulted to 320x480 in onCreateView
     * and changed only by positive values in setViewSize.
     */
    private int previewWidth, previewHeight;
    /**
     * Crop insets are fractions of the child area; -1 means unset, and setCropInsets turns any
     * value at or below -1 into -1.
     */
    private double cropTop = -1;
    private double cropRight = -1;
    private double cropBottom = -1;
    private double cropLeft = -1;

    /**
     * Carries state and layout requests to this fragment's handleMessage, so view work runs on the
     * handler's looper whatever thread made the call.
     */
    private final Handler handler;

    /**
     * Used when the system re-creates the fragment; no plugin events or click handling then.
     */
    public VideoFragment() {
        this.plugin = null;
        this.clickListener = null;
        this.handler=new Handler(this);
    }

    public VideoFragment(PspPlugin plugin, View.OnClickListener clickListener) {
        this.plugin = plugin;
        this.clickListener = clickListener;
        this.handler=new Handler(this);
    }

    /**
     * Runs only when the container's bounds really change; the size is only logged, and
     * refreshSurfaces then fixes each surface buffer to its current view size.
     */
    private void containerSizeChanged(int width, int height) {
        LogHandler.d("VideoFragment", "containerSizeChanged("+width+","+height+")");
        containerLayout.refreshSurfaces();
    }

    /**
     * An existing entry is reset, which rebuilds its surface only if the old one was released or
     * destroyed; without a container nothing is created and the id is not recorded.
     */
    private void addDecoder(int decoderId) {
        DecoderView dv = (DecoderView) decoders.get(decoderId);
        if (dv != null) {
            LogHandler.d("VideoFragment", "addDecoder("+decoderId+") - resetting an existing decoder");
            dv.reset();
        }
        else if (containerLayout != null) {
            LogHandler.d("VideoFragment", "addDecoder("+decoderId+") - creating a new decoder");
            decoders.put(decoderId, new DecoderView(decoderId, containerLayout));
        }
    }

    /**
     * Example: (0.1, -1, -5, 0.05) stores top 0.1, right -1, bottom -1, left 0.05; the layout
     * request goes through the handler so it runs on its looper.
     */
    public void setCropInsets(double top, double right, double bottom, double left) {
        cropTop = top > -1 ? top : -1;
        cropRight = right > -1 ? right : -1;
        cropBottom = bottom > -1 ? bottom : -1;
        cropLeft = left > -1 ? left : -1;
        this.handler.obtainMessage(EVENT_CONTAINER_LAYOUT_REQUESTED).sendToTarget();
    }

    /**
     * Message codes for handleMessage; the state message carries the state ordinal in arg1.
     */
    private static final int EVENT_VIDEO_STATE_CHANGED=1;
    private static final int EVENT_CONTAINER_LAYOUT_REQUESTED=2;

    /**
     * Returns true only for a state change; a layout request is acted on but reported as
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean handled=false;
        switch(message.what) {
            case EVENT_VIDEO_STATE_CHANGED:{
                // Both READY and WAITING_FOR_KEYFRAME count as ready, so the preview also shows
                // while the first keyframe is awaited.
                videoReady=message.arg1==VideoStateHelper.VideoStateListener.EVideoState.eVIDEO_STATE_ENABLED_READY.ordinal() ||
                        message.arg1==VideoStateHelper.VideoStateListener.EVideoState.eVIDEO_STATE_ENABLED_WAITING_FOR_KEYFRAME.ordinal();

                if (containerLayout != null) {
                    // Computed before the visibility changes below, so the preview is removed
                    // first while hidden and added only after the container is made visible.
                    boolean layoutIsShown = videoReady && containerLayout.isShown();
                    if (!layoutIsShown) {  // Remove the camera preview while the video isn't shown.
                        removeCameraView();
                    }
                    // Only DISABLED hides the container; any other state keeps it visible, showing
                    // black until decoders draw.
                    containerLayout.setVisibility(message.arg1 == VideoStateHelper.VideoStateListener.EVideoState.eVIDEO_STATE_DISABLED.ordinal() ? View.INVISIBLE : View.VISIBLE);
                    if (layoutIsShown) {
                        addCameraView();
                    }
                }
                if(plugin!=null){
                    // Example: state ordinal 2 gives {"channel":0,"state":2}, sent as event code
                    // 4.
                    String payload="{\"channel\":0," +
                                "\"state\":"+message.arg1+
                                "}" ;
                    plugin.sendEvent(4,payload);
                }
                handled=true;
                break;
            }
            case EVENT_CONTAINER_LAYOUT_REQUESTED:{
                if (containerLayout != null) {
                    containerLayout.requestLayout();
                }
                break;
            }
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHandler.d("VideoFragment", "onCreateView() - " + this);
        // Stays 320x480 until setViewSize gives positive values.
        previewWidth = 320;  // Default in case we never get the value set.
        previewHeight = 480;

        DisplayUtil.updateParametersUsingActivity(getActivity());

        // Container for the camera preview and the decoder views.
        android.content.Context context = getActivity();
        containerLayout = new ContainerLayout(context);
        containerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        containerLayout.setBackgroundColor(Color.BLACK);
        // Layout listeners fire on every layout pass; the comparison below filters out passes
        // where the bounds did not move.
        containerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    containerSizeChanged(right-left, bottom-top);
                }
            }
        });

        // The container is the fragment's whole view; decoder and camera surfaces are added to it
        // later.
        return containerLayout;
    }

    /**
     * May be called off the UI thread, so the add is posted to the container; requestLayout lets
     * onLayout center the new surface. With no container the add is dropped, and onStart replays
     * existing decoders later.
     */
    @Override
    public void onDecoderAdded(int decoder) {
        LogHandler.d("VideoFragment", "onDecoderAdded - " + decoder);
        final int decoderId = decoder;
        if (containerLayout != null) {
            containerLayout.post(new Runnable() {
                @Override
                public void run() {
                    addDecoder(decoderId);
                    containerLayout.requestLayout();
                }
            });
        }
    }

    /**
     * An id of -1 releases every decoder view, each removing its surface and clearing its native
     * surface, before the map is emptied.
     */
    @Override
    public void onDecoderRemoved(final int decoder) {
        LogHandler.d("VideoFragment", "onDecoderRemoved - " + decoder);
        if (containerLayout != null) {
            containerLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (decoder == -1) {  // Remove all
                        for (int i = 0; i < decoders.size(); ++i) {
                            ((DecoderView) decoders.valueAt(i)).release();
                        }
                        decoders.clear();
                    }
                    else {
                        DecoderView dv = (DecoderView) decoders.get(decoder);
                        if (dv != null) {
                            dv.release();
                            decoders.remove(decoder);
                        }
                    }
                }
            });
        }
    }

    /**
     * The resize is posted and applied only if the decoder is in the map when the runnable runs.
     */
    @Override
    public void onDecoderSizeChanged(final int decoder, final int width, final int height) {
        LogHandler.d("VideoFragment", "onDecoderSizeChanged - " + decoder);
        if (containerLayout != null) {
            containerLayout.post(new Runnable() {
                @Override
                public void run() {
                    DecoderView dv = (DecoderView) decoders.get(decoder);
                    if (dv != null) {
                        dv.resize(width, height);
                    }
                }
            });
        }
    }

    /**
     * Only a ready view with a positive width and height starts a resize; other reports are
     * ignored.
     */
    @Override
    public void onDecoderViewReady(int decoder, boolean ready, Size size) {
        if (ready && size != null && size.width > 0 && size.height > 0) {
            onDecoderSizeChanged(decoder, size.width, size.height);
        }
    }

    /**
     * Unregistering first stops state callbacks for a fragment with no views; clearing
     * encoderSurfaceReady keeps onStart from passing a dead surface to VideoGuiHandler.
     */
    @Override
    public void onDestroyView() {
        LogHandler.d("VideoFragment", "onDestroyView() - " + this);
        VideoStateHelper.unregisterVideoStateListener(this);
        containerLayout = null;
        encoderView = null;
        cameraBorder = null;
        CameraHandler.resetCamera();
        encoderSurfaceReady = false;

        super.onDestroyView();
    }

    @Override
    public void onEncoderBitrateChanged(int currentBitrate, Size currentResolution) { }

    @Override
    public void onEncoderEngineStarted(boolean started) { }

    @Override
    public void onPause() {
        LogHandler.i("VideoFragment", "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogHandler.i("VideoFragment", "onResume()");
        super.onResume();
    }

    /**
     * Existing decoders are replayed before the listener is registered; each replay is posted to
     * the container.
     */
    @Override
    public void onStart() {
        super.onStart();
        LogHandler.i("VideoFragment", "onStart()");

        // Add views for the decoders that already exist.
        SparseArray allDecoders = VideoStateHelper.getInstance().getAllDecoderStates();
        for (int i = 0; i < allDecoders.size(); i++) {
            onDecoderAdded(allDecoders.keyAt(i));
        }

        VideoStateHelper.registerVideoStateListener(this);

        if (encoderSurfaceReady) {  // If we already have a surface created, tell VideoGuiHandler about it.
            VideoGuiHandler.getInstance().setEncoderView(this, encoderView);
        }
        // Replays READY so the preview and visibility are set even if no state callback comes
        // after registration.
        if(VideoStateHelper.getInstance().isVideoActive()){// In case no onVideoStateChanged message arrives.
            onVideoStateChanged(VideoStateHelper.VideoStateListener.EVideoState.eVIDEO_STATE_ENABLED_READY);
        }
    }

    /**
     * Releases all decoder views through a posted runnable and releases VideoGuiHandler; the state
     * listener stays registered until onDestroyView.
     */
    @Override
    public void onStop() {
        LogHandler.i("VideoFragment", "onStop() - active decoders: " + decoders.size());
        onDecoderRemoved(-1);
        VideoGuiHandler.release();
        super.onStop();
    }

    @Override
    public void onVideoError(int errorCount) {

    }

    /**
     * Only the ordinal crosses threads, as arg1; handleMessage compares it with the enum ordinals.
     */
    @Override
    public void onVideoStateChanged(VideoStateHelper.VideoStateListener.EVideoState state) {
        int stateValue=state.ordinal();
        LogHandler.d("VideoFragment", "onVideoStateChanged: " + state + " (" + stateValue + ")");

        this.handler.obtainMessage(EVENT_VIDEO_STATE_CHANGED, stateValue,0).sendToTarget();
    }

    /**
     * Non-positive sizes keep the old preview size, but a layout pass is still requested.
     */
    @Override
    public void setViewSize(int width, int height) {
        LogHandler.i("VideoFragment", "setPreviewSize() - " + encoderView);

        if (width > 0 && height > 0) {
            this.previewWidth = width;
            this.previewHeight = height;
        }
        this.handler.obtainMessage(EVENT_CONTAINER_LAYOUT_REQUESTED).sendToTarget();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The fragment is registered as callback only on the encoder's holder, and DecoderView handles
     * its own, so the else branch only logs.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (encoderView.getHolder() == holder) {
            LogHandler.d("VideoFragment", "Encoder surfaceCreated() - holder=" + holder.toString());

            encoderSurfaceReady = true;
            VideoGuiHandler.getInstance().setEncoderView(this, encoderView);
        }
        else {
            LogHandler.d("VideoFragment", "Decoder surfaceCreated() - holder=" + holder.toString());
        }
    }

    /**
     * Marks the encoder surface gone and releases VideoGuiHandler so it stops using the surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogHandler.d("VideoFragment", "Encoder surfaceDestroyed() - holder=" + holder);
        encoderSurfaceReady = false;
        VideoGuiHandler.release();
    }

    /**
     * Runs only while encoderView is null, so repeated calls add one preview. The layout params
     * give a 104x136 border and a 96x128 preview at the bottom right, but ContainerLayout.onLayout
     * sets their real bounds. Media-overlay Z order puts the preview surface above the decoder
     * surfaces, and the holder callback makes surfaceCreated report to this fragment.
     */
    public void addCameraView() {
        if (encoderView == null) {
            LogHandler.d("VideoFragment", "Creating camera view");

            android.content.Context context = getActivity();

            cameraBorder = new View(context);
            cameraBorder.setLayoutParams(new FrameLayout.LayoutParams(104, 136, Gravity.BOTTOM | Gravity.RIGHT));
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(6, Color.WHITE, 0, 0);
            cameraBorder.setBackground(gd);

            encoderView = new SurfaceView(context);
            encoderView.setZOrderMediaOverlay(true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(96, 128, Gravity.BOTTOM | Gravity.RIGHT);
            layoutParams.setMargins(0, 0, 8, 8);
            encoderView.setLayoutParams(layoutParams);

            containerLayout.addView(encoderView);
            containerLayout.addView(cameraBorder);

            SurfaceHolder holder = encoderView.getHolder();
            holder.addCallback(this);
        }
    }

    /**
     * Clears the encoder view in VideoGuiHandler after removing both views; encoderSurfaceReady is
     * reset by surfaceDestroyed.
     */
    protected void removeCameraView() {
        if (encoderView != null) {
            LogHandler.d("VideoFragment", "Removing camera view");
            containerLayout.removeView(encoderView);
            containerLayout.removeView(cameraBorder);
            encoderView = null;
            cameraBorder = null;
            VideoGuiHandler.getInstance().setEncoderView(VideoFragment.this, null);  // Clear the encoder view in VideoGuiHandler.
        }
    }

    /**
     * Lays out each decoder surface as the largest box of its layout-param aspect ratio centered
     * in the padded area, then places the camera preview and its border at a quarter of that size
     * or at the crop insets.
     */
    private class ContainerLayout extends FrameLayout {
        /**
         * Size of the largest decoder box from the last layout; reused when no decoder is present
         * and as the starting size of new decoder surfaces.
         */
        public int lastWidth = 0;
        public int lastHeight = 0;

        public ContainerLayout(Context context) {
            super(context);
        }

        /**
         * Letterbox width: full width when the video is relatively wider than the area, otherwise
         * scaled from the height. Example: area 1000x600, video 640x480: 640*600=384000 is not
         * greater than 480*1000=480000, so width is 640*600/480=800.
         */
        private int fitWidth(int w, int h, int videoWidth, int videoHeight) {
            int width = w;
            if (videoWidth * h > videoHeight * w) {
                width = w;
            }
            else {
                width = (videoWidth * h) / videoHeight;
            }

            return width;
        }

        /**
         * Letterbox height; a zero videoWidth falls back to a 3:4 ratio. Example: area 1000x600,
         * video 1280x720: 1280*600=768000 is greater than 720*1000=720000, so height is
         * 720*1000/1280=562.
         */
        private int fitHeight(int w, int h, int videoWidth, int videoHeight) {
            int height = h;
            if (videoWidth == 0) {
                videoWidth = 3;
                videoHeight = 4;
            }
            if (videoWidth * h > videoHeight * w) {
                height = (videoHeight * w) / videoWidth;
            }
            else {
                height = h;
            }

            return height;
        }

        public void refreshSurfaces() {
            // The SurfaceHolder may not be ready to access, so setting its size is guarded.
            int count = getChildCount();
            // The try sits inside the loop, so a failure on one surface does not skip the others.
            for (int i = 0; i < count; ++i) {
                View v = getChildAt(i);
                if (v instanceof SurfaceView) {
                    SurfaceView sv = (SurfaceView) v;
                    int width = v.getWidth();
                    int height = v.getHeight();

                    try {
                        SurfaceHolder holder = sv.getHolder();
                        holder.setFixedSize(width, height);
                    }
                    catch (Exception ex) {
                        LogHandler.e("VideoFragment", "Exception when trying to set size of SurfaceHolder: ", ex);
                    }
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            try {
                int count = getChildCount();
                int paddingLeft = getPaddingLeft();
                int paddingTop = getPaddingTop();
                int childLeft;
                int childTop;
                int maxWidth = 0;
                int maxHeight = 0;
                int childAreaWidth = getMeasuredWidth() - getPaddingRight() - paddingLeft;
                int childAreaHeight = getMeasuredHeight() - getPaddingBottom() - paddingTop;
                int widthSpec = MeasureSpec.makeMeasureSpec(childAreaWidth, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(childAreaHeight, MeasureSpec.AT_MOST);

                // Each decoder child is measured at most the child area, but its bounds come from
                // fitting its layout-param size into that area.
                for (int i = 0; i < count; i += 1) {
                    View child = getChildAt(i);
                    if (child == cameraBorder || child == encoderView) {  // The camera preview is laid out separately below.
                        continue;
                    }

                    child.measure(widthSpec, heightSpec);

                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    // MATCH_PARENT counts as the whole area, so a new surface fills it. Example:
                    // area 1000x600 and a decoder resized to 640x480 gives an 800x600 box at left
                    // 100, top 0.
                    int childWidth = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? childAreaWidth : lp.width;
                    int childHeight = lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? childAreaHeight : lp.height;
                    int mWidth = fitWidth(childAreaWidth, childAreaHeight, childWidth, childHeight);
                    int mHeight = fitHeight(childAreaWidth, childAreaHeight, childWidth, childHeight);

                    // Center the child within the parent.
                    childLeft = paddingLeft + (childAreaWidth - mWidth) / 2;
                    childTop = paddingTop + (childAreaHeight - mHeight) / 2;

                    child.layout(childLeft, childTop, childLeft + mWidth, childTop + mHeight);

                    maxWidth = Math.max(maxWidth, mWidth);
                    maxHeight = Math.max(maxHeight, mHeight);
                }

                // With no decoder boxes the last size is reused; failing that, a 2:3 box is
                // fitted, e.g. 400x600 for a 1000x600 area.
                if (maxWidth == 0) {
                    maxWidth = lastWidth;
                    if (maxWidth == 0) {  // Still zero.
                        maxWidth = fitWidth(childAreaWidth, childAreaHeight, 2, 3);
                    }
                }
                if (maxHeight == 0) {
                    maxHeight = lastHeight;
                    if (maxHeight == 0) {  // Still zero.
                        maxHeight = fitHeight(childAreaWidth, childAreaHeight, 2, 3);
                    }
                }

                lastWidth = maxWidth;
                lastHeight = maxHeight;

                // Place the camera preview over the decoder area.
                if (encoderView != null) {
                    int scaledWidth = (int)(maxWidth * 0.25);
                    int scaledHeight = (int)(maxHeight * 0.25);

                    int scaledFitWidth = fitWidth(scaledWidth, scaledHeight, previewWidth, previewHeight);
                    int scaledFitHeight = fitHeight(scaledWidth, scaledHeight, previewWidth, previewHeight);
                    // With both side insets set, the width spans the gap and the height follows
                    // the preview ratio. Example: area 1000, left 0.7, right 0.1 give width 200
                    // and height 200*480/320=300.
                    if (cropLeft > -1 && cropRight > -1) {
                        scaledFitWidth = (int)(childAreaWidth * (1 - cropLeft - cropRight));
                        scaledFitHeight = (int)(scaledFitWidth * previewHeight / previewWidth);
                    }
                    // With both vertical insets set, the height spans that gap whatever the
                    // preview ratio.
                    if (cropTop > -1 && cropBottom > -1) {
                        scaledFitHeight = (int)(childAreaHeight * (1 - cropTop - cropBottom));
                    }

                    // A left inset places the left edge, otherwise a right inset anchors the right
                    // edge, otherwise the preview keeps to the decoder box's right side; the
                    // vertical choice below works the same way.
                    if (cropLeft > -1) {
                        childLeft = (int) (childAreaWidth * cropLeft);
                    }
                    else if (cropRight > -1) {
                        childLeft = (int) (childAreaWidth - cropRight * childAreaWidth) - scaledFitWidth;
                    }
                    else {
                        childLeft = (childAreaWidth - maxWidth) / 2 + maxWidth - scaledFitWidth;
                    }
                    if (cropTop > -1) {
                        childTop = (int) (childAreaHeight * cropTop);
                    }
                    else if (cropBottom > -1) {
                        childTop = (int) (childAreaHeight - cropBottom * childAreaHeight) - scaledFitHeight;
                    }
                    else {
                        childTop = (childAreaHeight - maxHeight) / 2 + maxHeight - scaledFitHeight;
                    }
                    // The border gets the whole box; the preview is inset 3 pixels at left and top
                    // and 6 at right and bottom, e.g. a 100x150 box gives a 91x141 surface.
                    cameraBorder.layout(childLeft, childTop, childLeft + scaledFitWidth, childTop + scaledFitHeight);
                    encoderView.layout(childLeft + 3, childTop + 3, childLeft + scaledFitWidth - 6, childTop + scaledFitHeight - 6);
                }
            }
            catch (Exception ex) {
                // Any exception ends this layout pass after logging; children laid out before it
                // keep their new bounds.
                LogHandler.e("VideoFragment", "ContainerLayout.onLayout() - Exception occurred: ", ex);
            }
        }

        /**
         * Also runs when an ancestor's visibility changes, so the preview exists only while the
         * container is shown and video is ready.
         */
        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (isShown() && videoReady) {
                VideoFragment.this.addCameraView();
            }
            else {
                VideoFragment.this.removeCameraView();
            }
        }
    }

    /**
     * Owns the SurfaceView of one remote decoder and passes its surface to VideoEngineHandler when
     * created, clearing it when destroyed, with VideoStateHelper's ready flag kept in step.
     */
    private class DecoderView implements SurfaceHolder.Callback {
        private SurfaceView surfaceView;
        private SurfaceHolder holder;
        private final ViewGroup parent;
        private final int decoderId;
        private boolean surfaceValid;
        /**
         * True from createSurface until release or surface destruction; resize acts only when it
         * is true, reset only when it is false.
         */
        private boolean surfaceReady;

        private DecoderView(int id, ViewGroup vg) {
            LogHandler.d("VideoFragment", "DecoderView.ctor()");
            decoderId = id;
            parent = vg;
            createSurface();
        }

        /**
         * The first surface uses MATCH_PARENT when no layout has run yet; later ones start at the
         * last decoder box size until resize gives the real frame size.
         */
        private void createSurface() {
            surfaceView = new SurfaceView(parent.getContext());
            holder = surfaceView.getHolder();
            holder.addCallback(this);
            surfaceView.setBackgroundColor(Color.TRANSPARENT);
            int mWidth = containerLayout.lastWidth == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : containerLayout.lastWidth;
            int mHeight = containerLayout.lastHeight == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : containerLayout.lastHeight;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.CENTER);
            surfaceView.setLayoutParams(layoutParams);

            parent.addView(surfaceView);
            if (clickListener != null) {
                surfaceView.setOnClickListener(clickListener);
            }

            // Set as soon as the view is added, before surfaceCreated delivers the real surface.
            surfaceReady = true;
        }

        /**
         * Safe to call twice, since the second call finds surfaceView null and only clears the
         * flags.
         */
        private void release() {
            LogHandler.d("VideoFragment", "DecoderView.release() - " + decoderId);
            surfaceValid = false;
            surfaceReady = false;
            if (surfaceView != null) {
                holder.removeCallback(this);
                parent.removeView(surfaceView);
                surfaceView = null;
                holder = null;
                // The ready flag and the native surface are cleared only when a view was present.
                VideoStateHelper.getInstance().setDecoderViewReady(decoderId, false);
                VideoEngineHandler.setNativeSurface(decoderId, null);
            }
        }

        /**
         * Does nothing while the surface is ready; otherwise removes the stale view and builds a
         * new one 10 ms later through the parent's queue.
         */
        private void reset() {
            if (!surfaceReady) {
                LogHandler.d("VideoFragment", "DecoderView.reset()");
                surfaceValid = false;
                if (surfaceView != null) {
                    parent.removeView(surfaceView);
                }
                parent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createSurface();
                    }
                }, 10);
            }
        }

        /**
         * The size becomes layout params, which onLayout uses as an aspect ratio inside the
         * container, not as exact pixels; the layout pass is requested through the handler.
         */
        private void resize(int width, int height) {
            if (surfaceReady) {
                ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                lp.width = width;
                lp.height = height;
                surfaceView.setLayoutParams(lp);
                surfaceView.setVisibility(View.VISIBLE);
                handler.obtainMessage(EVENT_CONTAINER_LAYOUT_REQUESTED).sendToTarget();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Ignores callbacks from a holder this view no longer owns.
            if (this.holder == holder) {
                LogHandler.d("VideoFragment", "DecoderView.surfaceCreated() - " + decoderId);
                surfaceValid = true;

                // The native surface is set before the view is reported ready.
                VideoEngineHandler.setNativeSurface(decoderId, holder.getSurface());
                VideoStateHelper.getInstance().setDecoderViewReady(decoderId, true);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing surfaceReady here lets a later addDecoder for the same id rebuild the view
            // through reset.
            if (this.holder == holder) {
                LogHandler.d("VideoFragment", "DecoderView.surfaceDestroyed() - " + decoderId);
                surfaceValid = false;
                surfaceReady = false;
                holder.removeCallback(this);

                VideoStateHelper.getInstance().setDecoderViewReady(decoderId, false);
                VideoEngineHandler.setNativeSurface(decoderId, null);
            }
        }
    }
}
