/*
 * Checks the pixel sizes of the bitmaps that BitMapUtils builds from initials, from an image file
 * and as a placeholder, and of its checkbox and item bitmaps. The png helper writes a blank image
 * of a given size into a temporary folder, so the file-based calls get a real path to read.
 * AnnotationDataMgr is a shared singleton: its Resources must be set before BitMapUtils draws
 * anything, and its declined flag is set only around the first call.
 */
package com.belrazo.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Round avatars and scaled icons for the signing screen. */
@RunWith(RobolectricTestRunner.class)
public class BitMapUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes an empty ARGB_8888 PNG at quality 100; TemporaryFolder deletes the file after the
     * test.
     */
    private File png(int width, int height) throws Exception {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void avatarsOfInitialsFilePlaceholderAndScaledIcons() throws Exception {
        AnnotationDataMgr.getInstance().setResources(RuntimeEnvironment.getApplication().getResources());
        BitMapUtils utils = BitMapUtils.getInstance();
        AnnotationDataMgr.getInstance().setDeclined(true);
        Bitmap initials = utils.getBitmap("AL", 40, 2, false, false);
        // Cleared again at once, so only the initials avatar is drawn with the flag set and the
        // later calls run with it off.
        AnnotationDataMgr.getInstance().setDeclined(false);
        // The 200x100 source still comes back as the 50x50 square checked below.
        Bitmap fromFile = utils.getBitmap(png(200, 100).getPath(), 50, 1, true, false);
        Bitmap placeholder = utils.getBitmap(null, 30, 1, false, true);

        assertEquals("40x40 50x50 30x30", initials.getWidth() + "x" + initials.getHeight() + " "
                + fromFile.getWidth() + "x" + fromFile.getHeight() + " " + placeholder.getWidth() + "x" + placeholder.getHeight());

        Bitmap checkbox = utils.getCheckBoxBitMap(png(56, 28).getPath(), 2);
        assertEquals("56x28", checkbox.getWidth() + "x" + checkbox.getHeight());
        Bitmap item = utils.getItemBitMap(com.belrazo.core.R.drawable.email_user_icon, 25);
        assertEquals(25, item.getHeight());
    }
}
