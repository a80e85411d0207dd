/*
 * Stand-in for the Radaee PDF renderer's set-up (com.radaee.pdf.Global, a vendor library with a
 * native part, not to be had here): Init loads nothing and reports the renderer ready; the
 * renderer's temporary files go to radaee_tmp in the app's cache folder.
 */
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
    private static boolean sInitialized;
    private static File sTmpFolder;

    public static boolean Init(Context context) {
        sTmpFolder = new File(context.getCacheDir(), "radaee_tmp");
        sInitialized = true;
        return sInitialized;
    }

    /** Deletes the renderer's temporary files. */
    public static void RemoveTmp() {
        File[] files = sTmpFolder == null ? null : sTmpFolder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
