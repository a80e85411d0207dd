/*
 * Drawable that paints a signer's placeholder avatar centred in its bounds: a circle of the outer
 * colour, a smaller circle of the inner colour, then a disc of the outer colour again with the
 * initials in white. The four paints are set up once in the constructor. draw only sizes the text
 * to the current bounds, and setAlpha fades all four paints together.
 */
package com.belrazo.binder.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A signer's avatar until its picture is there: the initials on a disc of the signer's colour,
 * inside an outer ring of that colour and an inner ring (widths in px).
 */
public class SignerCirclePlaceholder extends Drawable {
    private final String initials;
    private final int outerWidth;
    private final int innerWidth;
    private final Paint outer = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignerCirclePlaceholder(String initials, int outerWidth, int outerColor, int innerWidth, int innerColor) {
        // Null initials become an empty string, so drawText gets a string and draws no text.
        this.initials = initials == null ? "" : initials;
        this.outerWidth = outerWidth;
        this.innerWidth = innerWidth;
        outer.setColor(outerColor);
        inner.setColor(innerColor);
        disc.setColor(outerColor);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
        // The circles fit the smaller side. Bounds of 96×64 give a radius of 32, centred in the
        // 96-wide box.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, outer);
        canvas.drawCircle(cx, cy, radius - outerWidth, inner);
        float discRadius = radius - outerWidth - innerWidth;
        canvas.drawCircle(cx, cy, discRadius, disc);
        // The text height follows the disc at 80% of its radius. Subtracting half of descent plus
        // ascent (ascent is negative) puts the middle of the glyphs on cy. For example, ascent -30
        // and descent 8 move the baseline 11 px below the centre.
        text.setTextSize(discRadius * 0.8f);
        canvas.drawText(initials, cx, cy - (text.descent() + text.ascent()) / 2, text);
    }

    @Override
    public void setAlpha(int alpha) {
        outer.setAlpha(alpha);
        inner.setAlpha(alpha);
        disc.setAlpha(alpha);
        text.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        disc.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the circle is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
