/*
 * Draws a filled circle centred in its bounds with the initials centred on it; null initials draw
 * only the circle.
 */
package com.belrazo.binder.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * What an avatar shows until its picture is there: the user's initials on a disc of a colour.
 */
public class AvatarPlaceholder extends Drawable {
    private final String initials;
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarPlaceholder(String initials, int color, int textColor) {
        this.initials = initials == null ? "" : initials;
        disc.setColor(color);
        text.setColor(textColor);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For bounds of 100 by 80 the radius is 40, which makes the text size 32.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, disc);
        text.setTextSize(radius * 0.8f);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // enough to centre the glyphs vertically.
        canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
    }

    @Override
    public void setAlpha(int alpha) {
        disc.setAlpha(alpha);
        text.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter is set on the disc paint only, so the initials keep their colour.
        disc.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the corners outside the circle stay clear.
        return PixelFormat.TRANSLUCENT;
    }
}
