/*
 * Makes the shell's media calls through Page as a page would, then checks the scripts sent back
 * and the views, files and platform requests the calls leave behind. Image fetches go to a
 * LocalServer on another thread, so those results are awaited by polling. Downloads, plug-in
 * views, native video, photo results and the file chooser are checked through Robolectric shadows.
 * Each test starts its own Page and calls page.sent() before an action, so the next read holds
 * only that action's scripts.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prisavik.pspplugin.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import helpers.VideoView2;

/** Images, downloads, plug-in views, native video, photos and file choosing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MediaJobsTest {

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes; PNG is lossless, so the quality
     * of 100 has no effect.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imageDataGoesToThePage() throws Exception {
        Page page = Page.start();
        byte[] image = png(2, 2);
        try (LocalServer server = new LocalServer(200, "image/png", image)) {
            // Asks for id 7 from the server URL with a bearer token and false, so no viewer opens;
            // the fetch runs off the main thread, so the reply is awaited rather than read at
            // once.
            page.call("TouMetis", "getImageData", 7, server.url("/a.png"), "Bearer x", false, "", "", "");
            String sent = page.await("onImageData(7,");
            // The sent script escapes each slash as \/, so those are undone before comparing with
            // the data URI built from the same bytes.
            assertTrue(sent.replace("\\/", "/").contains("tmts.onImageData(7,true,\"data:image/png;base64,"
                    + android.util.Base64.encodeToString(image, android.util.Base64.NO_WRAP) + "\");"));
            // The token given to the call must reach the server as the Authorization header.
            assertEquals("Bearer x", server.requests.get(0).headers.get("Authorization").get(0));
        }
        try (LocalServer server = new LocalServer(404, "text/plain", new byte[0])) {
            page.call("TouMetis", "getImageData", 8, server.url("/b.png"), "", false, "", "", "");
            assertTrue(page.await("onImageData(8,").contains("tmts.onImageData(8,false,\"\");"));
        }
    }

    @Test
    public void imageViewerShowsTheImageAndReportsSwipes() throws Exception {
        Page page = Page.start();
        try (LocalServer server = new LocalServer(200, "image/png", png(40, 20))) {
            // With true, a viewer is added as the container's second child, holding a layout whose
            // first child is the ImageView.
            page.call("TouMetis", "getImageData", 9, server.url("/c.png"), "", true, "", "", "");
            VideoView2 viewer = (VideoView2) page.activity.activeContainer.container.getChildAt(1);
            ViewGroup layout = (ViewGroup) viewer.getChildAt(0);
            ImageView image = (ImageView) layout.getChildAt(0);
            // Waits up to 10 s of real time for the background fetch, and advances the main looper
            // 20 ms each pass so the posted work that sets the drawable can run.
            for (long end = System.currentTimeMillis() + 10000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                Page.advance(20);
            }
            assertNotNull(image.getDrawable());
            page.sent();
            long t = SystemClock.uptimeMillis();
            // The finger moves 200 px left (300 to 100) and only 10 px down, which the viewer must
            // report as swipeleft.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 205, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 210, 0));
            assertEquals("if (window.tmts && tmts.onNativeGesture) tmts.onNativeGesture('swipeleft');\n", page.sent());
            // An empty URL with the viewer flag closes the viewer, leaving only the container's
            // first child.
            page.call("TouMetis", "getImageData", 9, "", "", true, "", "", "");
            assertEquals(1, page.activity.activeContainer.container.getChildCount());
        }
    }

    @Test
    public void downloadsSaveFiles() throws Exception {
        Page page = Page.start();
        page.sent();
        // A data URI with folder notes and name hi.txt is written at once, so completion with true
        // is sent during this same call.
        page.call("TouMetis", "download", 4, "data:text/plain;base64,aGk=", "notes", "hi.txt", true, false, "ucang", false);
        String sent = page.sent();
        assertTrue(sent, sent.startsWith("if (window.tmts && tmts.onDownloadComplete) tmts.onDownloadComplete(4,true,"));
        // The file lands in the public Downloads folder, inside the subfolder the call named, and
        // must hold hi.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "notes/hi.txt");
        assertEquals("hi", new String(Files.readAllBytes(saved.toPath())));

        // An https URL goes to DownloadManager instead, so completion waits for the platform's
        // broadcast.
        page.call("TouMetis", "download", 5, "https://files.test/a.pdf", "", "a.pdf", true, true, "ucang", true);
        DownloadManager manager = page.activity.downloadManager;
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The shadow's request id is not known in advance, so the loop scans up from 0 to the one
        // queued request.
        long id = 0;
        while (shadowOf(manager).getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals("https://files.test/a.pdf", shadowOf(request).getUri().toString());
        // With these flags the destination is in the Pictures folder, keeping the given name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Pictures/a.pdf"));
        // Marks the request done and sends the completion broadcast with its id, as the platform
        // would; this is what produces the callback for id 5.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertTrue(page.sent().startsWith("if (window.tmts && tmts.onDownloadComplete) tmts.onDownloadComplete(5,true,"));
    }

    @Test
    public void aDownloadKeepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        Page page = Page.start();
        File kept = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "kept.txt");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "old".getBytes());
        page.sent();
        // Same data URI as before, but the first boolean is false where downloadsSaveFiles passed
        // true; the call must report false and leave the old content.
        page.call("TouMetis", "download", 6, "data:text/plain;base64,aGk=", "", "kept.txt", false, false, "ucang", false);
        assertTrue(page.sent().startsWith("if (window.tmts && tmts.onDownloadComplete) tmts.onDownloadComplete(6,false,"));
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void pluginViewsAreAddedMovedHiddenAndRemoved() {
        Page page = Page.start();
        ViewGroup container = page.activity.activeContainer.container;
        // Command 0 adds view v1 of pspPlugin as a holder in the container's second slot, hosting
        // a VideoFragment tagged with the plugin name, a colon and the view id, placed with a y
        // ratio of 0.5.
        page.call("TouMetis", "pluginUiControl", 0, "pspPlugin", "v1", 0.0, 0.5, 1.0, 0.5, -1);
        FrameLayout holder = (FrameLayout) container.getChildAt(1);
        assertTrue(page.activity.getSupportFragmentManager().findFragmentByTag("pspPlugin:v1") instanceof VideoFragment);
        assertEquals(0.5, ((WebViewContainer.RatioLayoutParams) holder.getLayoutParams()).yRatio, 0);
        page.call("TouMetis", "pluginUiControl", 2, "pspPlugin", "v1", 0.0, 0.25, 1.0, 0.5, -1);
        assertEquals(0.25, ((WebViewContainer.RatioLayoutParams) holder.getLayoutParams()).yRatio, 0);
        // Command 3 hides the holder but keeps it; command 2 before it changed the same holder's
        // ratio in place, and command 1 after it removes the fragment and the holder.
        page.call("TouMetis", "pluginUiControl", 3, "pspPlugin", "v1", 0.0, 0.0, 0.0, 0.0, -1);
        assertEquals(View.GONE, holder.getVisibility());
        page.call("TouMetis", "pluginUiControl", 1, "pspPlugin", "v1", 0.0, 0.0, 0.0, 0.0, -1);
        assertNull(page.activity.getSupportFragmentManager().findFragmentByTag("pspPlugin:v1"));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void nativeVideo() {
        Page page = Page.start();
        // Opens a DefaultVideo player for id 3 with JSON settings; it becomes the container's
        // second child and wraps a VideoView.
        page.call("TouMetis", "showNativeVideo", 3, "DefaultVideo", "{\"url\":\"file:///sdcard/a.mp4\"}");
        ViewGroup container = page.activity.activeContainer.container;
        VideoView2 video = (VideoView2) container.getChildAt(1);
        assertTrue(video.getChildAt(0) instanceof VideoView);
        page.sent();
        // Fires the VideoView's error listener with what 1 and extra -1004; both values reach the
        // page as an array, after false and code 1.
        shadowOf((VideoView) video.getChildAt(0)).getOnErrorListener().onError(new MediaPlayer(), 1, -1004);
        assertEquals("if (window.tmts && tmts.onNativeVideo) tmts.onNativeVideo(3,false,1,[1,-1004]);\n", page.sent());
        page.call("TouMetis", "videoProgress", "50%", "");
        assertEquals("50%", ((TextView) video.getChildAt(1)).getText().toString());
        // A height of 100 dp is stored as a ratio of the container: dpToPx(100) divided by the
        // container's height in pixels.
        page.call("TouMetis", "sizeVideoView", 3, 100, 10, -1, -1);
        assertEquals(page.activity.dpToPx(100) / (double) container.getHeight(),
                ((WebViewContainer.RatioLayoutParams) video.getLayoutParams()).heightRatio, 1e-9);
        page.sent();
        // Settings with no url fail with code 1 and the message Can't set url.
        page.call("TouMetis", "showNativeVideo", 3, "DefaultVideo", "{}");
        assertEquals("if (window.tmts && tmts.onNativeVideo) tmts.onNativeVideo(3,false,1,[\"Can't set url\"]);\n", page.sent());
        // An empty kind and empty settings close the player, leaving one child in a visible
        // container.
        page.call("TouMetis", "showNativeVideo", 3, "", "");
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void photosFromThePickerAndTheCamera() throws Exception {
        Page page = Page.start();
        // A 1000 by 500 PNG in the app's files folder serves as the picked image.
        File picked = new File(page.activity.getFilesDir(), "p.png");
        Files.write(picked.toPath(), png(1000, 500));
        // Source p opens the picker; the started intent is taken from the shadow so the result can
        // be delivered against it.
        page.call("TouMetis", "takePhoto", "p", 100, false);
        ShadowActivity activity = shadowOf(page.activity);
        Intent pick = activity.getNextStartedActivityForResult().intent;
        page.sent();
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String sent = page.sent();
        // The callback gets true, the file's path with each slash escaped as \/, and then a data
        // URI.
        assertTrue(sent, sent.startsWith("if (window.tmts && tmts.photoCallback) tmts.photoCallback(true, \""
                + picked.getPath().replace("/", "\\/") + "\", \"data:"));

        page.call("TouMetis", "takePhoto", "c", 100, false);
        Intent camera = activity.getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // Source c starts the camera; an image is written to the helper's temp path before the
        // result arrives, so the result finds an image there.
        try (FileOutputStream out = new FileOutputStream(PhotoHelper.getTempPath())) {
            out.write(png(300, 200));
        }
        activity.receiveResult(camera, Activity.RESULT_OK, new Intent());
        sent = page.sent();
        assertTrue(sent, sent.startsWith("if (window.tmts && tmts.photoCallback) tmts.photoCallback(true, \""));
        // The reported path is the temp file ucang_temp.jpg, even though the data URI is labelled
        // image/png.
        assertTrue(sent, sent.contains("ucang_temp.jpg\", \"data:image\\/png;base64,"));
        page.call("TouMetis", "takePhoto", "c", 100, false);
        // A cancelled camera result reports false, an empty path and null data.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("if (window.tmts && tmts.photoCallback) tmts.photoCallback(false, \"\", null);\n", page.sent());
    }

    @Test
    public void fileInputOfThePageOpensAChooser() {
        Page page = Page.start();
        java.util.List<Uri[]> given = new java.util.ArrayList<>();
        // Fixed parameters for opening one image; createIntent supplies the GET_CONTENT intent the
        // container is expected to start.
        android.webkit.WebChromeClient.FileChooserParams params = new android.webkit.WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebViewContainer container = page.activity.activeContainer;
        assertTrue(container.onShowFileChooser(page.activity.mainWebView, given::add, params));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        // A second chooser before the first answered gives the first nothing.
        container.onShowFileChooser(page.activity.mainWebView, uris -> { }, params);
        assertEquals(1, given.size());
        assertNull(given.get(0));
    }
}
