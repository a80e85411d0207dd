/*
 * Pins down edge-case rules the shell's parts depend on: colour parsing and blending, device data,
 * photo scaling, the tab and nav bars, the image viewer, the progress dialog, the uploader and the
 * seedable random. The colour, device-data, photo, uploader and random checks call those classes
 * directly. The other tests start a Page, call bridge methods by name, and read views and fields
 * of wrapper.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import helpers.VideoView2;

/** The rules that the shell's jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellRulesTest {

    @Test
    public void barColours() {
        // Six hex digits without # get full alpha; a leading # and a non-hex digit both give the
        // same other colour, 0xff7f93ad.
        assertEquals(0xff336699, ColorBarLayout.parseHexColor("336699"));
        assertEquals(0xff7f93ad, ColorBarLayout.parseHexColor("#336699"));
        assertEquals(0xff7f93ad, ColorBarLayout.parseHexColor("33669z"));
        // Red 100 lightened by 0.35 gives 154, which matches moving 35% of the way to 255: 100 +
        // 155 × 0.35 = 154.25.
        assertEquals(154, Color.red(ColorBarLayout.lighten(Color.rgb(100, 0, 0), 0.35)));
        // Ratio 0 gives the first colour and ratio 1 the second, and in both cases the chosen
        // colour's alpha of 00 comes out as ff.
        assertEquals(0xff102030, ColorBarLayout.blendColor(0x00102030, 0xffffffff, 0));
        assertEquals(0xffffffff, ColorBarLayout.blendColor(0x00102030, 0x00ffffff, 1));
        try {
            // A ratio above 1 is rejected.
            ColorBarLayout.blendColor(0, 0, 1.5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void platformDataRules() throws Exception {
        Page page = Page.start();
        // A sticky battery broadcast of 45 out of 100 is what the battery level is read from,
        // giving BP 45.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The version text has letters after its numbers, yet collectInfo must still give 14 for
        // OJ and 0 for ON, and leave out OX.
        ShadowBuild.setVersionRelease("14.0rc1.x5");
        TelephonyManager telephony = page.activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Op");
        // The operator code 310260 splits into a three-digit country code, 310, and the rest, 260,
        // as the carrier JSON shows.
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setNetworkCountryIso("us");
        JSONObject data = new JSONObject(DeviceInfo.collectInfo(page.activity));
        assertEquals(45, data.getInt("BP"));
        assertEquals(14, data.getInt("OJ"));
        assertEquals(0, data.getInt("ON"));
        assertFalse(data.has("OX"));
        assertEquals("{\"carrierName\":\"Op\",\"countryCode\":\"310\",\"networkCode\":\"260\",\"countryISO\":\"us\"}",
                data.getJSONObject("carrier").toString());
        // With only two digits, no carrier object is reported at all.
        shadowOf(telephony).setNetworkOperator("31");
        assertFalse(new JSONObject(DeviceInfo.collectInfo(page.activity)).has("carrier"));
        // A scale of 0 gives a level of -1.0.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 0));
        assertEquals(-1.0, DeviceInfo.getBatteryLevel(page.activity), 0);
        assertEquals(DeviceInfo.getUuid(page.activity), DeviceInfo.getUuid(page.activity));
    }

    @Test
    public void photosAreSquaredAndScaledAndSvgIsText() throws Exception {
        Page.start();
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With a 640 pixel limit, the 1500 by 1000 photo comes back as 640 by 640, so it is
        // squared as well as scaled.
        PhotoHelper.setMaxSize(640);
        String data = PhotoHelper.getDataUri(photo.getPath(), Uri.fromFile(photo),
                RuntimeEnvironment.getApplication().getContentResolver());
        byte[] png = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap result = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(640, result.getWidth());
        assertEquals(640, result.getHeight());
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // A bitmap already under the limit is returned as the same object.
        assertTrue(PhotoHelper.scaleBitmap(small) == small);

        File svg = File.createTempFile("icon", ".svg");
        // SVG is not base64-encoded: its text follows an SVG-STRING marker, with the newline
        // dropped and single quotes turned into double quotes.
        Files.write(svg.toPath(), "<svg\n width='1'/>".getBytes());
        assertTrue(PhotoHelper.getDataUri(svg.getPath(), Uri.fromFile(svg),
                RuntimeEnvironment.getApplication().getContentResolver()).endsWith(";base64,SVG-STRING<svg width=\"1\"/>"));
    }

    @Test
    public void tabBarRules() {
        Page page = Page.start();
        page.call("TmToolbar", "beginUpdate");
        // One item has an unknown icon name and one has none; neither gets a drawable, as the
        // later checks show.
        page.call("TmToolbar", "addItem", "A", "nosuchicon", 0);
        page.call("TmToolbar", "addItem", "B", "", 0);
        page.call("TmToolbar", "endUpdate", "", 1);
        TabBar bar = page.activity.tabBar;
        RoboMenu menu = new RoboMenu(page.activity);
        page.call("TmToolbar", "setMenu", true);
        // Menu mode alone is not enough: populateMenu returns false until showBars, and after it
        // the bar is hidden and its items go into the menu.
        assertFalse("not shown", bar.populateMenu(menu));
        page.call("TouMetis", "showBars", "l");
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(bar.populateMenu(menu));
        assertNull(menu.findItem(1000).getIcon());
        // Leaving menu mode shows the bar again and keeps its items out of the menu.
        page.call("TmToolbar", "setMenu", false);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse("the bar is in use", bar.populateMenu(menu));
        // The first item's view and its menu entry both use id 1000.
        assertNull(((ImageView) page.activity.findViewById(1000)).getDrawable());
        // The message ties selection to mode 2; this bar was ended with 1, so index 0 stays
        // selected.
        page.call("TmToolbar", "setSelected", 1);
        assertEquals("selection only in mode 2", 0, bar.selectedIndex);
    }

    @Test
    public void navBarRules() {
        Page page = Page.start();
        NavBar bar = page.activity.navBar;
        // Right text Done followed by 1 shows the right button with that text; an empty left text
        // leaves the left button invisible.
        page.call("TouMetis", "updateNavBar", "336699", "", "Title", "Done", 1, 0, "", "", "", "");
        assertEquals(View.VISIBLE, bar.rightButton.getVisibility());
        assertEquals("Done", bar.rightButton.getText().toString());
        assertEquals("no left text hides the button", View.INVISIBLE, bar.leftButton.getVisibility());
        // With 2, the right text is split on | into segments, so a single part makes none and
        // A|B|C later makes three.
        page.call("TouMetis", "updateNavBar", "336699", "", "Title", "One", 2, 0, "", "", "", "");
        assertNull("one part makes no segments", bar.segmentViews);
        // Passing logo adds a logo view and hides the title.
        page.call("TouMetis", "updateNavBar", "336699", "", "Title", "A|B|C", 2, 1, "", "", "logo", "");
        assertEquals(3, bar.segmentViews.length);
        assertEquals(View.INVISIBLE, bar.titleView.getVisibility());
        assertNotNull(bar.logoView);
        page.sent();
        bar.segmentViews[1].performClick();
        bar.leftButton.performClick();
        // Clicking a segment and the left button sends nothing to the page here.
        assertEquals("", page.sent());
        try {
            // Page.call wraps exceptions thrown by the bridge method itself in
            // IllegalStateException, so a NumberFormatException from the last argument x must come
            // from main-thread work run while idling.
            page.call("TouMetis", "updateNavBar", "336699", "", "Title", "", 0, 0, "", "", "", "x");
            Page.idle();
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void imageViewerRules() throws Exception {
        Page page = Page.start();
        page.sent();
        // A null seventh argument makes the viewer report failure through the native-video
        // callback, with code 2 and Can't set parameters.
        page.call("TouMetis", "getImageData", 4, "http://127.0.0.1:9/none", "", true, null, "", "");
        assertEquals("if (window.tmts && tmts.onNativeVideo) tmts.onNativeVideo(4,false,2,[\"Can't set parameters\"]);\n",
                page.sent());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // This time the seventh argument is a data URI of an 8 by 6 JPEG, and the image is
        // expected to show at once.
        page.call("TouMetis", "getImageData", 5, "http://127.0.0.1:9/none", "", true,
                "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "", "");
        Page.advance(100);
        VideoView2 viewer = (VideoView2) page.activity.activeContainer.container.getChildAt(1);
        ViewGroup layout = (ViewGroup) viewer.getChildAt(0);
        layout.draw(new android.graphics.Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertNotNull("the first image shows at once", ((ImageView) layout.getChildAt(0)).getDrawable());
        page.sent();
        long t = SystemClock.uptimeMillis();
        // x moves only 20 px while y moves 200 px, so the gesture must send no swipe.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 190, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, 300, 0));
        assertEquals("a vertical fling is no swipe", "", page.sent());
    }

    @Test
    public void anImageViewerWithBadSettingsStillTakesTouches() {
        Page page = Page.start();
        // The bad settings still add the viewer, and its layout must consume a touch-down.
        page.call("TouMetis", "getImageData", 4, "http://127.0.0.1:9/none", "", true, null, "", "");
        ViewGroup layout = (ViewGroup) ((VideoView2) page.activity.activeContainer.container.getChildAt(1)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        assertTrue(layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0)));
    }

    @Test
    public void progressDialogRules() {
        Page page = Page.start();
        // A bar with a max of 10 and the cancel command loadapp:x.
        page.call("TmProgress", "show", "Bar", 10, "loadapp:x");
        CancellableProgressDialog bar = page.activity.progressDialog;
        page.call("TmProgress", "update", "", 4, 0);
        assertEquals(10, bar.getMax());
        // Negative values change neither value: the progress stays 4 and the max stays 10.
        page.call("TmProgress", "update", "", -1, -5);
        assertEquals(10, bar.getMax());
        assertEquals(4, bar.getProgress());
        // A back press runs the cancel command, which sets appMode to the part after loadapp:,
        // here x.
        bar.onBackPressed();
        assertEquals("x", page.activity.appMode);
        page.call("TmProgress", "dismiss");
        page.call("TmProgress", "show", "Spinner", 0, "");
        CancellableProgressDialog spinner = page.activity.progressDialog;
        // A spinner shown with max 0 is indeterminate, and updates leave its progress at 0.
        assertTrue(spinner.isIndeterminate());
        page.call("TmProgress", "update", "", 5, 0);
        assertEquals(0, spinner.getProgress());
        View cancel = spinner.getButton(android.app.ProgressDialog.BUTTON_NEGATIVE);
        assertTrue("no cancel command, no Cancel", cancel == null || cancel.getVisibility() != View.VISIBLE);
    }

    @Test
    public void uploaderRules() {
        Page page = Page.start();
        MultipartUploader uploader = new MultipartUploader(page.activity, "http://127.0.0.1:9/");
        // Closing the streams before anything is added must not throw.
        uploader.closeStreams();
        try {
            // A null header name must throw NullPointerException, and an empty asset path
            // StringIndexOutOfBoundsException.
            uploader.addHeader(null, "v");
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            uploader.addAsset("f", "");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void seedableRandomRepeatsItsStream() {
        wrapper.SeedableRandom a = new wrapper.SeedableRandom();
        wrapper.SeedableRandom b = new wrapper.SeedableRandom();
        // The same seed on two instances must give the same 40 bytes.
        a.setSeed("salt".getBytes());
        b.setSeed("salt".getBytes());
        byte[] x = new byte[40];
        byte[] y = new byte[40];
        a.nextBytes(x);
        b.nextBytes(y);
        assertTrue(java.util.Arrays.equals(x, y));
        // Reseeding with other bytes must change the stream; y is compared with a's first 40
        // bytes.
        b.setSeed("other".getBytes());
        b.nextBytes(y);
        assertFalse(java.util.Arrays.equals(x, y));
    }
}
