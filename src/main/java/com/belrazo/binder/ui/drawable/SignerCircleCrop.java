/*
 * Glide bitmap transformation that center-crops a picture to a square as wide as the smaller
 * requested side, then paints three circles on it: a full disc of the outer colour, a smaller disc
 * of the inner colour, then the picture. equals, hashCode and the disk cache key all use the same
 * four fields, so Glide keeps crops with different rings apart in its memory and disk caches.
 */
package com.belrazo.binder.ui.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops a signer's picture to a circle inside an outer ring of the signer's colour and an inner
 * ring (widths in px), as SignerCirclePlaceholder draws it.
 */
public class SignerCircleCrop extends BitmapTransformation {
    private final int outerWidth;
    private final int outerColor;
    private final int innerWidth;
    private final int innerColor;

    public SignerCircleCrop(int outerWidth, int outerColor, int innerWidth, int innerColor) {
        this.outerWidth = outerWidth;
        this.outerColor = outerColor;
        this.innerWidth = innerWidth;
        this.innerColor = innerColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The output is always square. A 120×80 request gives size 80, and the picture is
        // center-cropped to 80×80 before drawing.
        int size = Math.min(outWidth, outHeight);
        Bitmap square = TransformationUtils.centerCrop(pool, toTransform, size, size);
        // get (not getDirty) hands back a cleared bitmap, so the corners outside the outer circle
        // stay transparent.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each circle covers the middle of the one before it. With size 100, outer 4 and inner 2,
        // the radii are 50, 46 and 44, which leaves rings 4 px and 2 px wide.
        float c = size / 2f;
        paint.setColor(outerColor);
        canvas.drawCircle(c, c, c, paint);
        paint.setColor(innerColor);
        canvas.drawCircle(c, c, c - outerWidth, paint);
        paint.setColor(0xFFFFFFFF);
        // The shader starts at the origin and the square is the same size as the result, so the
        // picture lines up with the circle. The opaque colour keeps the shaded picture fully
        // opaque.
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(c, c, c - outerWidth - innerWidth, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignerCircleCrop)) {
            return false;
        }
        SignerCircleCrop other = (SignerCircleCrop) o;
        return outerWidth == other.outerWidth && outerColor == other.outerColor
                && innerWidth == other.innerWidth && innerColor == other.innerColor;
    }

    @Override
    public int hashCode() {
        return ((outerWidth * 31 + outerColor) * 31 + innerWidth) * 31 + innerColor;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("SignerCircleCrop" + outerWidth + "," + outerColor + "," + innerWidth + ","
                + innerColor).getBytes(StandardCharsets.UTF_8));
    }
}
