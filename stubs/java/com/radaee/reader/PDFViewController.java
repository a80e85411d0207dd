/*
 * Stand-in for the Radaee PDF renderer's viewer controls (com.radaee.reader.PDFViewController,
 * a vendor library, not to be had here): a bar at the bottom of the layout with the open
 * document's page count, taken away again by onDestroy.
 */
package com.radaee.reader;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class PDFViewController {
    private final RelativeLayout layout;
    private final TextView bar;

    public PDFViewController(RelativeLayout layout, PDFLayoutView view) {
        this.layout = layout;
        bar = new TextView(layout.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bar, params);
        bar.setText(String.valueOf(view.pageCount()));
    }

    public void onDestroy() {
        layout.removeView(bar);
    }
}
