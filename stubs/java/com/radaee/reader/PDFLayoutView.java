/*
 * Stand-in for the Radaee PDF renderer's view (com.radaee.reader.PDFLayoutView, a vendor
 * library with a native part, not to be had here). It shows the open document's pages as blank
 * white sheets one under the other, and tells the listener of each page it rendered; the
 * listener's other events (taps, zoom, links) never come from this stand-in.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {
    public interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);

        void OnPDFBlankTapped();

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFLongPressed(PDFLayout layout, float x, float y);

        void onPDFPageRendered(int pageno);

        void onPDFCacheRendered(int pageno);

        void onPDFSearchFinished(boolean found);

        void onPDFPageDisplayed(Canvas canvas, VPage vpage);
    }

    private static final int GAP = 8;

    private final Paint paper = new Paint();
    private Document document;
    private PDFLayoutListener listener;
    private boolean readOnly;

    public PDFLayoutView(Context context) {
        this(context, null);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paper.setColor(Color.WHITE);
        setBackgroundColor(Color.GRAY);
    }

    public void PDFOpen(Document document, PDFLayoutListener listener) {
        this.document = document;
        this.listener = listener;
        invalidate();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void PDFClose() {
        document = null;
        listener = null;
        invalidate();
    }

    int pageCount() {
        return document == null ? 0 : document.GetPageCount();
    }

    /** Pages of A4 proportions, the view's width wide. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        int width = getWidth() - 2 * GAP;
        int height = width * 297 / 210;
        for (int i = 0, top = GAP; i < count && top < getHeight(); i++, top += height + GAP) {
            canvas.drawRect(GAP, top, GAP + width, top + height, paper);
            if (listener != null) {
                listener.onPDFPageRendered(i);
            }
        }
    }
}
