/*
 * Holds a fixed label text and a font size and draws the text centred in a box. The font size can
 * change, so that element style scaling can scale it.
 */
package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The text an empty sign field shows in its middle, e.g. "Signature".
 */
public class SvgLabel {
    private final String text;
    private float fontSize;

    public SvgLabel(String text, float fontSize) {
        this.text = text;
        this.fontSize = fontSize;
    }

    public String getText() {
        return text;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    void draw(Canvas canvas, RectF box, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative, so this puts the glyphs' vertical middle on the box centre:
        // ascent -10 and descent 3 give a baseline at centerY + 3.5.
        canvas.drawText(text, box.centerX(), box.centerY() - (metrics.ascent + metrics.descent) / 2, paint);
    }

    /**
     * Gives each element its own label, so scaling one element's font size leaves the other's
     * unchanged.
     */
    SvgLabel copy() {
        return new SvgLabel(text, fontSize);
    }
}
