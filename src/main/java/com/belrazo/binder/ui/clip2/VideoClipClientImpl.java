/*
 * Records the whole screen when the bound RecordService holds a screen-capture grant, and
 * otherwise falls back to the base class's recording. With a grant, the screen is mirrored into
 * the recorder's input surface through a virtual display, so the base frame drawing is skipped.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import com.belrazo.binder.ui.clip.BelrazoClipClientImplForL;

/**
 * Full-screen clips: the whole screen, mirrored through the record service's screen capture onto
 * the recorder. Without a granted capture it records the recorded view instead.
 */
public class VideoClipClientImpl extends BelrazoClipClientImplForL {
    private final int densityDpi;
    private RecordService recordService;
    private VirtualDisplay virtualDisplay;

    public VideoClipClientImpl(Context context, int densityDpi) {
        super(context);
        this.densityDpi = densityDpi;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    /**
     * Null when no record service is set or it holds no grant, so each override checks it again.
     */
    private MediaProjection projection() {
        return recordService == null ? null : recordService.getMediaProjection();
    }

    @Override
    protected int[] videoSize() {
        if (projection() == null) {
            return super.videoSize();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Clearing the low bit rounds each side down to an even number; for example, 1081 x 2341
        // px becomes 1080 x 2340.
        return new int[]{metrics.widthPixels & ~1, metrics.heightPixels & ~1};
    }

    @Override
    protected void onRecorderStarted() {
        MediaProjection projection = projection();
        if (projection != null) {
            int[] size = videoSize();
            // The display takes the same size that videoSize reports, so the mirrored screen
            // matches the recorder's frame size.
            virtualDisplay = projection.createVirtualDisplay("clip", size[0], size[1], densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        }
    }

    @Override
    protected void drawFrame() {
        if (virtualDisplay == null) {
            super.drawFrame();
        }
    }

    @Override
    protected void release() {
        // The virtual display is released before the base release runs.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        super.release();
    }
}
