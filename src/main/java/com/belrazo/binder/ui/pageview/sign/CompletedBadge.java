/*
 * Draws a filled circle in the given colour with an icon centred on it, both sized from the
 * drawable's bounds.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * The badge of a signer who has fields: a disc of the signer's colour with the icon on it.
 */
public class CompletedBadge extends Drawable {
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable icon;

    public CompletedBadge(int color, int iconResId) {
        disc.setColor(color);
        // mutate() stops the alpha set here from changing other drawables loaded from the same
        // resource.
        icon = ApplicationDelegate.getContext().getResources().getDrawable(iconResId, null).mutate();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, disc);
        // The radius is half the shorter side and the icon inset is a quarter of it; e.g. 60x40
        // bounds give radius 20 and an icon box of 40x20.
        int inset = Math.min(bounds.width(), bounds.height()) / 4;
        icon.setBounds(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        icon.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        disc.setAlpha(alpha);
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter tints only the disc; the icon keeps its own colours.
        disc.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
