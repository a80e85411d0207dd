/*
 * Stand-in for the Radaee PDF renderer's set-up (com.radaee.pdf.Global, a vendor library with a
 * native part, not to be had here): Init loads nothing and reports the renderer ready.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    private static boolean sInitialized;

    public static boolean Init(Context context) {
        sInitialized = true;
        return sInitialized;
    }
}
