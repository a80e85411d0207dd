/*
 * Drives the video layer under Robolectric with fake cameras and a fake H.264 encoder, and
 * observes the engine only through the trace messages collected in engine. setUp installs two
 * cameras, a back one with id 0 and a front one with id 1, and one hardware encoder whose first
 * output holds both parameter sets and whose later outputs are IDR frames. tearDown stops
 * streaming and clears these static registries, so each test starts from the same shared state.
 * The tests cover the camera-to-engine send path and the camera switch, surface and aspect-ratio
 * up-calls, bitrate bands and Size arithmetic, codec choice, decoder state callbacks and
 * device-dependent send sizes.
 */
package com.prisavik.portablesoftphonepackage.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;
import android.graphics.SurfaceTexture;

import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.DeviceDependentSettings;
import com.prisavik.portablesoftphonepackage.util.LogHandler;
import com.prisavik.ucang.Page;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Camera frames encoded and sent to the engine, and the engine's video up-calls. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Every trace message in arrival order; copy-on-write so the encoder's background work can
     * append while sent() or containsAll reads it.
     */
    private final List<String> engine = new CopyOnWriteArrayList<>();
    /**
     * Filled only by the listener in decoderChannelsDriveTheVideoState, one entry per callback.
     */
    private final List<String> states = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextExecutor.getMainExecutor().setContext(app);
        // After this the engine's calls reach the trace handler below, which is how every test
        // sees what the engine was told.
        NativeInitializer.initialize("state", "product", "1");
        LogHandler.setTraceOutputHandler((level, tag, msg) -> engine.add(new String(msg)));
        // Clears the camera list first so only the two cameras added here exist;
        // getAvailableVideoInputsJNI later reports exactly two inputs.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // a hardware H.264 encoder taking NV12: its first output holds SPS and PPS, then IDR frames
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hw.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480)).setColorFormats(new int[] {21}).build())
                .build());
        // A one-element array so the encoder lambda can count its calls; only the first call
        // produces the parameter sets.
        int[] outputs = {0};
        ShadowMediaCodec.addEncoder("OMX.hw.avc.encoder", new ShadowMediaCodec.CodecConfig(400_000, 1000, (in, out) -> {
            if (outputs[0]++ == 0) {
                // Two start-code-prefixed units of four bytes each, the header byte plus three,
                // which matches the two "4 bytes" sends expected later.
                out.put(new byte[] {0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4, 5, 6});
            } else {
                // The header byte plus 60 zeros after the start code gives the "61 bytes" that the
                // first IDR send is expected to carry.
                out.put(new byte[] {0, 0, 0, 1, 0x65}).put(new byte[60]);
            }
        }));
    }

    @After
    public void tearDown() {
        // Streaming is stopped before the GUI handler is released and the engine pointer is reset
        // to 0, so no test inherits a running stream or an earlier pointer.
        VideoEngineHandler.stopStreamingJNI();
        VideoGuiHandler.release();
        VideoEngineHandler.setVideoEnginePointerJNI(0);
        // Removes the encoder and codec entries registered in setUp;
        // bitrateBandsSizesAndEncoderChoice replaces the codec list with its own.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        LogHandler.setTraceOutputHandler(null);
        ContextExecutor.releaseMainExecutor();
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** Lets the camera's background work and its answers on the main thread run. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Waits at most ten seconds and returns even if done never holds, so the assertion that
        // follows reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Between 20 ms sleeps for the background threads, runs main-looper tasks that fall
            // due within 50 ms, because the camera's answers are posted to the main thread.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Keeps only the sendVideo lines, in the order the engine traced them.
     */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (String line : engine) {
            if (line.startsWith("sendVideo")) sent.add(line);
        }
        return sent;
    }

    @Test
    public void cameraFramesAreEncodedAndReachTheEngine() throws Exception {
        List<String> sizes = new ArrayList<>();
        // Each size the encoder view reports is recorded as "WxH"; the test only needs at least
        // one.
        VideoGuiHandler.getInstance().setEncoderView((w, h) -> sizes.add(w + "x" + h), new SurfaceView(app));
        // The second argument is the send bitrate in kbps; 384 decides the frame size checked
        // below.
        VideoEngineHandler.setEncoderPropertiesJNI(0, 384);
        VideoEngineHandler.startStreamingJNI();
        // The opened camera sits in the private static field sCamera, so the test reads it by
        // reflection to wait until preview is running.
        java.lang.reflect.Field open = CameraHandler.class.getDeclaredField("sCamera");
        open.setAccessible(true);
        settle(() -> {
            try {
                Camera camera = (Camera) open.get(null);
                return camera != null && shadowOf(camera).isPreviewing();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        Camera camera = (Camera) open.get(null);
        // the front camera (the default one) at the encoder size for 384 kbps, portrait
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // flip swaps width and height, as the 1280x720 case below shows, so the encoder frame size
        // for 384 kbps is 352x288.
        assertEquals(new Size(288, 352), VideoStateHelper.getInstance().getEncoderFrameSize().copy().flip());
        // Any buffer the camera handler queued for preview serves as frame content; the fake
        // encoder ignores the input bytes.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // the first frame gives the parameter sets, which are kept back until the first IDR frame
        shadowOf(camera).invokePreviewCallback(frame);
        // The pause lets the first frame come out of the encoder before the second goes in, so the
        // parameter sets precede the IDR frame.
        Thread.sleep(100);
        shadowOf(camera).invokePreviewCallback(frame);
        settle(() -> sent().size() >= 3);
        // The single first output buffer yields two sends, one per parameter set, and both reach
        // the engine before the IDR frame.
        assertEquals(List.of("sendVideo(NAL 7, 4 bytes)", "sendVideo(NAL 8, 4 bytes)", "sendVideo(NAL 5, 61 bytes)"), sent().subList(0, 3));
        assertTrue(sizes.toString(), !sizes.isEmpty());

        // the engine switches to the back camera
        assertEquals(2, VideoEngineHandler.setCurrentVideoInputJNI(2));
        settle(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, VideoEngineHandler.getCurrentVideoInputJNI());

        // Under Robolectric, Thread.interrupt on a thread waiting in its looper quits that looper
        // from inside the looper shadow, which EncoderThread.interrupt's own quit then deadlocks
        // with; so its loop is ended first, as interrupt() ends it, and the thread joined.
        java.lang.reflect.Field handler = EncoderThread.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((android.os.Handler) handler.get(null)).getLooper().quit();
        // Joins every EncoderThread for up to five seconds so none outlives this test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof EncoderThread) thread.join(5000);
        }
    }

    @Test
    public void engineLinksRenderSurfacesAndLearnsTheCameras() {
        // A Surface over a SurfaceTexture stands in for a view where remote video is rendered.
        Surface remote = new Surface(new SurfaceTexture(1));
        // Set before any engine pointer exists, yet the trace must still show setSurface(3,
        // surface) once the pointer is set.
        VideoEngineHandler.setNativeSurface(3, remote);
        VideoEngineHandler.setVideoEnginePointerJNI(77L);
        // A null surface is traced as "none".
        VideoEngineHandler.setNativeSurface(4, null);
        // Two inputs for the two cameras from setUp; input 2 is the back camera, as the streaming
        // test shows.
        assertEquals("2,1", VideoEngineHandler.getAvailableVideoInputsJNI());
        // 768 is also the top receive band reached by bitrateBandsSizesAndEncoderChoice.
        assertEquals("768", VideoEngineHandler.getReceivingBandwidthForVideoJNI());
        // 0.75 is 3/4, the portrait ratio under the default qualifiers.
        assertTrue(engine.toString(), engine.containsAll(List.of("updateAspectRatio(0.75)", "setSurface(3, surface)", "setSurface(4, none)")));
    }

    @Test
    public void screenOrientationGivesTheAspectRatioTheEngineGets() {
        VideoEngineHandler.setVideoEnginePointerJNI(77L);
        for (String orientation : new String[] {"land", "port"}) {
            // Landscape comes first and portrait last, so DisplayUtil ends in portrait, which the
            // assertions after the loop check.
            RuntimeEnvironment.setQualifiers(orientation);
            DisplayUtil.updateParametersUsingActivity(Robolectric.buildActivity(Activity.class).setup().get());
            // Called with 0 after each orientation change so the engine gets the ratio that
            // DisplayUtil now holds.
            VideoEngineHandler.updateAspectRatio(0);
        }
        assertFalse(DisplayUtil.isLandscape());
        assertEquals(0, DisplayUtil.getDisplayRotation());
        // 1.33 is 4/3 for landscape and 0.75 is 3/4 for portrait, both traced to two decimals.
        assertTrue(engine.toString(), engine.containsAll(List.of("updateAspectRatio(1.33)", "updateAspectRatio(0.75)")));
    }

    @Test
    public void bitrateBandsSizesAndEncoderChoice() {
        VideoProperties.loadMaxBitratePrefs(app);
        // Each row is a receive bitrate, the band's bitrate and the band's width: 100 falls to 128
        // at 176 wide, 300 stays 300 at 352, and both 0 and 5000 give the top band of 768 at 640.
        int[][] bands = {{100, 128, 176}, {300, 300, 352}, {0, 768, 640}, {5000, 768, 640}};
        for (int[] band : bands) {
            VideoProperties rx = VideoProperties.getVideoPropertiesForRxBitrate(band[0]);
            assertEquals(band[1], rx.bitrate);
            assertEquals(band[2], rx.width);
        }
        Size hd = new Size(1280, 720);
        assertTrue(hd.compareTo(new Size(640, 480)) < 0);
        assertEquals("16:9", hd.getAspectRatioString());
        assertEquals(new Size(720, 1280), hd.copy().flip());
        // A zero width gives a ratio of 0.0.
        assertEquals(0.0, new Size(0, 5).getAspectRatio(), 0.0);

        // a hardware encoder is taken before a software one; I420 when it lacks semi-planar
        ShadowMediaCodecList.reset();
        // The software codec is added first, so list order alone would not select the vendor
        // codec; the vendor one offers 19 and 7 but not 21.
        for (String name : new String[] {"OMX.google.h264.encoder", "c2.vendor.avc.encoder"}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                            .setColorFormats(name.contains("google") ? new int[] {21} : new int[] {19, 7}).build())
                    .build());
        }
        // Drops any CodecHandler built earlier so getInstance scans the list set up just above.
        CodecHandler.release();
        assertEquals(19, CodecHandler.getInstance().getEncoderColorFormat());
        assertTrue(CodecHandler.getInstance().printSelectedCodecs(), CodecHandler.getInstance().printSelectedCodecs().contains("c2.vendor.avc.encoder"));
        // Released again so later tests do not inherit this codec choice.
        CodecHandler.release();
    }

    @Test
    public void decoderChannelsDriveTheVideoState() {
        // Records each callback as a short string so the whole sequence can be compared at once.
        VideoStateHelper.VideoStateListener listener = new VideoStateHelper.VideoStateListener() {
            @Override public void onDecoderAdded(int id) { states.add("added " + id); }
            @Override public void onDecoderRemoved(int id) { states.add("removed " + id); }
            @Override public void onDecoderSizeChanged(int id, int width, int height) { states.add(id + " " + width + "x" + height); }
            @Override public void onDecoderViewReady(int id, boolean ready, Size frameSize) { states.add("ready " + id); }
            @Override public void onEncoderBitrateChanged(int bitrate, Size frameSize) { states.add(bitrate + " " + frameSize); }
            @Override public void onEncoderEngineStarted(boolean didStart) { states.add("encoding " + didStart); }
            @Override public void onVideoError(int errorType) { states.add("error " + errorType); }
            @Override public void onVideoStateChanged(EVideoState state) { states.add(state.name()); }
        };
        VideoStateHelper.registerVideoStateListener(listener);
        try {
            VideoEngineHandler.notifyChannelCreatedJNI(5);
            VideoEngineHandler.notifyResolutionChangeJNI(5, 640, 360);
            // The same size a second time adds no entry, since only one "5 640x360" is expected.
            VideoEngineHandler.notifyResolutionChangeJNI(5, 640, 360);
            VideoEngineHandler.notifyFirstKeyframeDisplayReadyJNI(5);
            // A send bitrate of 600 is reported with the frame size "640 x 480".
            VideoEngineHandler.setEncoderPropertiesJNI(5, 600);
            VideoEngineHandler.notifyChannelDeletedJNI(5);
        } finally {
            // Unregistered in finally because the registry is static and a failing call would
            // otherwise leave the listener in later tests.
            VideoStateHelper.unregisterVideoStateListener(listener);
        }
        assertEquals(List.of("added 5", "eVIDEO_STATE_RECEIVE_ONLY_WAITING", "5 640x360",
                             "eVIDEO_STATE_RECEIVE_ONLY", "600 640 x 480", "removed 5", "eVIDEO_STATE_DISABLED"), states);
    }

    @Test
    public void theDeviceMinimaOfTheSettingsHoldFromTheStart() {
        // Settings are released so Page.start sets them up again from scratch.
        DeviceDependentSettings.release();
        Page.start();
        VideoProperties tx = VideoProperties.getVideoPropertiesForTxBitrate(128);
        // A 128 kbps send still gets 320x240, while the receive band for 100 kbps is 128 kbps at
        // width 176.
        assertEquals("320x240", tx.width + "x" + tx.height);
    }
}
