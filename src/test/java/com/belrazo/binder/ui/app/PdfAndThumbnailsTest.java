/*
 * Tests two features with the SDK initialized and a user signed in: the PDF viewer and page
 * thumbnails. PDF tests write text to a temporary file and open PdfViewFragment through the SDK's
 * routing into MXStackActivity, then check the title, page count, closing and rejected files.
 * Thumbnail tests store a PNG of known width as a page's thumbnail on the in-process server. They
 * load it into a laid-out ImageView, either through MXImageLoader or through Glide directly, and
 * compare the bitmap widths. Setup matches the shared screen base class but signs in with a binder
 * that has only one member.
 */
package com.belrazo.binder.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The PDF viewer over the renderer's stand-in, and page thumbnails loaded through Glide from
 * the stand-in core, with the SDK set up and Ann signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAndThumbnailsTest {
    /**
     * Gives each test its own folder for PDF and thumbnail files, deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Server server;
    private Application app;
    private String binderId;

    @Before
    public void setUp() {
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        String ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        binderId = server.addBinder("Plans", ann);
        app = RuntimeEnvironment.getApplication();
        ChatClient.initialize(app, "https://localhost", "ucang");
        idle();
        ChatClient.linkWithAccount("ann@example.org", "pw-ann", new ApiCallback<Void>() {
            public void onCompleted(Void result) {
            }

            public void onError(int errorCode, String errorMsg) {
                // A failed sign-in stops setup with the server's message.
                throw new AssertionError(errorMsg);
            }
        });
        idle();
    }

    @After
    public void tearDown() {
        ApplicationDelegate.getInstance().cleanup(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MXStackActivity openPdf(String content) throws IOException {
        File pdf = tmp.newFile();
        // ISO-8859-1 writes each character as one byte, so the text becomes the file's raw bytes.
        Files.write(pdf.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        Bundle args = new Bundle();
        args.putString(PdfViewFragment.ARG_PDF_PATH, pdf.getPath());
        args.putString(PdfViewFragment.ARG_PDF_NAME, "Contract.pdf");
        // Under Robolectric the start is only recorded; the intent is taken and the activity built
        // from it.
        UIDevice.showAdaptiveUI(app, MXStackActivity.class, PdfViewFragment.class, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void aPdfOpensInTheViewerAndAFileThatIsNoPdfClosesIt() throws IOException {
        // Two page objects, written with and without a space after /Type, count as two pages; the
        // /Pages object is not counted.
        MXStackActivity activity = openPdf("%PDF-1.4\n<< /Type /Page >>\n<< /Type/Page >>\n<< /Type /Pages >>\n%%EOF");
        assertEquals("Contract.pdf", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.pdf_view).getParent();
        // the controller's bar shows the document's two pages
        assertEquals("2", ((TextView) root.getChildAt(1)).getText().toString());
        // The right text button closes the viewer.
        activity.findViewById(R.id.btn_right_text).performClick();
        assertTrue(activity.isFinishing());

        // A file that is not a PDF shows the invalid-format toast and closes the viewer, while a
        // file carrying an /Encrypt marker stays open.
        activity = openPdf("plain text");
        assertEquals(app.getString(R.string.failed_invalid_format), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        activity = openPdf("%PDF-1.7\n/Encrypt 5 0 R");
        assertFalse(activity.isFinishing());
    }

    /** A page whose thumbnail on the server is a width x 10 image. */
    private BinderPage page(int width) throws IOException {
        File image = tmp.newFile("thumb" + width + ".png");
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", image);
        // The page record holds the file path and sequence 1; the BinderPage carries the binder
        // and page ids used to fetch it.
        String id = server.store.create("page", binderId).set("thumbnail_path", image.getPath())
                .set("thumbnail_sequence", 1).id;
        BinderPage page = new BinderPage();
        page.setObjectId(binderId);
        page.setId(id);
        return page;
    }

    private static ImageView view() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        // Laying out at 100 by 100 gives Glide a target size, so it does not wait for a layout
        // pass.
        view.layout(0, 0, 100, 100);
        return view;
    }

    /** The bitmap's width once Glide has set it, through a cross-fade or not. */
    private static int loadedWidth(ImageView view) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart, idling the looper each time. A cross-fade shows a
        // LayerDrawable whose layer 1 is the new image.
        for (int i = 0; i < 200; i++) {
            idle();
            Drawable drawable = view.getDrawable();
            if (drawable instanceof LayerDrawable) {
                drawable = ((LayerDrawable) drawable).getDrawable(1);
            }
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap().getWidth();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no thumbnail");
    }

    @Test
    public void eachPageShowsItsOwnThumbnail() throws Exception {
        BinderPage narrow = page(20);
        BinderPage wide = page(40);
        ImageView first = view();
        ImageView second = view();
        MXImageLoader.loadPageThumbnail(narrow, first);
        MXImageLoader.loadPageThumbnail(wide, second);
        // Loading two pages into two views must not reuse one result.
        assertNotEquals(loadedWidth(first), loadedWidth(second));
        // pages as Glide models, through the loader MXGlideModule registers: one cache entry each
        BinderPage other = page(30);
        ImageView third = view();
        ImageView fourth = view();
        // SIZE_ORIGINAL keeps the decoded width equal to the PNG's, so 20 and 30 identify which
        // page was loaded.
        Glide.with(app).load(narrow).override(Target.SIZE_ORIGINAL).into(third);
        assertEquals(20, loadedWidth(third));
        Glide.with(app).load(other).override(Target.SIZE_ORIGINAL).into(fourth);
        assertEquals(30, loadedWidth(fourth));
        // the thumbnail key follows the page and its thumbnail sequence
        assertEquals(PageThumbKey.obtain(narrow), PageThumbKey.obtain(narrow));
        assertNotEquals(PageThumbKey.obtain(narrow), PageThumbKey.obtain(wide));
    }
}
