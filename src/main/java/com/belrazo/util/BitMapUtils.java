/*
 * Renders circular avatar-style bitmaps and scales icons for display. getBitmap has three paths: a
 * bundled default icon for a missing avatar, an image file, or text centred in a grey disc. Each
 * path draws an outer border disc and then a filled inner disc. The border colour and layering
 * depend on AnnotationDataMgr's declined flag. The two other helpers scale a checkbox image by
 * width and a resource icon by height.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

public class BitMapUtils {

    /**
     * These paints are rebuilt on every getBitmap call and are only used within that call. They
     * keep the paints of the most recent render on the shared instance.
     */
    private Paint mStrokePaint;
    private Paint textPaint;
    private Paint backgroundPaint;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static BitMapUtils instance = new BitMapUtils();

    private BitMapUtils() {
    }

    public static BitMapUtils getInstance() {
        return instance;
    }

    /**
     * Create a circle image for trackable image.
     *
     * @param text           text drawn inside the circle, or the image file path when isFile is set
     * @param diameter       the size of the circle image
     * @param backgroundSize scale factor for the text size
     * @return the circle image bitmap
     */
    public Bitmap getBitmap(final String text, final float diameter, float backgroundSize, boolean isFile, boolean isNullAvatar) {
        // Any exception on any path makes the method return null instead of throwing. For example,
        // BitmapFactory.decodeFile returns null for an unreadable path, and the following getWidth
        // call then fails.
        try {
            if (isNullAvatar) {
                Bitmap b = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(),
                        com.belrazo.core.R.drawable.email_user_icon);
                // Each axis is scaled on its own, so the icon is stretched to diameter by diameter
                // without keeping its aspect ratio. For example, a 100x50 icon with diameter 40
                // gets factors 0.4 and 0.8.
                float scaleWidth = diameter / b.getWidth();
                float scaleHeight = diameter / b.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap bmpTmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                // Both values are truncated. For example, diameter 41.7 gives size 41 and radius
                // 20, because 20.5 is cut down to 20.
                final int size = (int) diameter;
                final int radius = (int) (size / 2f);
                final Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(target);
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The scaled image is the same size as the target and both start at (0,0), so the
                // shader lays the picture exactly under the circle drawn with this paint.
                paint.setShader(new BitmapShader(bmpTmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                // This full-radius disc becomes the visible border once the smaller inner discs
                // are drawn over it.
                canvas.drawCircle(radius, radius, radius, mStrokePaint);
                // When declined, three layers are drawn: a grey disc, a white ring 3 px in, and
                // the image 6 px in. With diameter 40 their radii are 20, 17 and 14. Otherwise a
                // white disc is drawn with the image 3 px in.
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.WHITE);
                    paint2.setAntiAlias(true);
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 3), paint2);
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 6), paint);
                } else {
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 3), paint);
                }
                return target;
            } else if (isFile) {
                // On this path, text holds an image file path rather than text to draw.
                Bitmap b = BitmapFactory.decodeFile(text);
                float scaleWidth = diameter / b.getWidth();
                float scaleHeight = diameter / b.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap bmpTmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                final int size = (int) diameter;
                final int radius = (int) (size / 2f);
                final Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(target);
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(new BitmapShader(bmpTmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                canvas.drawCircle(radius, radius, radius, mStrokePaint);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.WHITE);
                    paint2.setAntiAlias(true);
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 3), paint2);
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 6), paint);
                } else {
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 3), paint);
                }
                return target;
            } else {
                // On this path no image is decoded, and text is drawn as a label over a light grey
                // disc.
                final int size = (int) diameter;
                final int radius = (int) (size / 2f);
                Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(target);
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                canvas.drawCircle(radius, radius, radius, mStrokePaint);
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.parseColor("white"));
                textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                // For example, a backgroundSize of 2 gives a text size of 18.
                textPaint.setTextSize(9 * backgroundSize);
                backgroundPaint = new Paint();
                backgroundPaint.setAntiAlias(true);
                backgroundPaint.setStyle(Paint.Style.FILL);
                backgroundPaint.setColor(Color.LTGRAY);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.WHITE);
                    paint2.setAntiAlias(true);
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 3), paint2);
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 6), backgroundPaint);
                } else {
                    canvas.drawCircle(radius, radius, (int) (diameter / 2f - 3), backgroundPaint);
                }
                // The text is centred horizontally by its measured width. For the vertical
                // position, the baseline is offset by the mean of ascent (which is negative) and
                // descent. For example, size 40, ascent -14 and descent 4 give a baseline of 20 -
                // (-10)/2 = 25. size / 2 is integer division.
                final float textWidth = textPaint.measureText(text);
                canvas.drawText(text, (size - textWidth) / 2f, size / 2 - (textPaint.ascent() + textPaint.descent()) / 2f,
                        textPaint);
                return target;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scales the decoded image by the same factor on both axes so its width becomes 28 *
     * backgroundSize. For example, a 56 px wide source with backgroundSize 1.5 uses factor 0.75
     * and comes out 42 px wide. This method has no catch, so a failed decode throws to the caller.
     */
    public Bitmap getCheckBoxBitMap(String backgroundImage, float backgroundSize) {
        Bitmap sourceBitmap = BitmapFactory.decodeFile(backgroundImage);
        float scaleChecked = 28 / (float) sourceBitmap.getWidth();
        scaleChecked = scaleChecked * backgroundSize;
        Matrix scaleCheckedMatix = new Matrix();
        scaleCheckedMatix.postScale(scaleChecked, scaleChecked);
        Bitmap glv = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                scaleCheckedMatix, true);
        return glv;
    }

    /**
     * Scales uniformly so the height equals limitSize, keeping the aspect ratio. It returns null
     * if decoding or scaling throws, for example on an unknown resource id.
     */
    public Bitmap getItemBitMap(int imageId, float limitSize) {
        try {
            Bitmap b = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), imageId);
            float scaleHeight = limitSize / b.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleHeight, scaleHeight);
            Bitmap itemIcon = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            return itemIcon;
        } catch (Exception e) {
            return null;
        }
    }
}
