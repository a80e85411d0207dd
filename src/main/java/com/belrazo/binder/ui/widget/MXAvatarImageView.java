package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrazo.binder.ui.branding.OrgBranding;

import java.io.File;

/**
 * A user's avatar: the picture at a local path, or, without one, the user's initials on a disc of
 * the branding colour.
 */
public class MXAvatarImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials;

    public MXAvatarImageView(Context context) {
        super(context);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the picture at path when that file can be read, else the initials. */
    public void setAvatarPicture(String path, String initials) {
        this.initials = initials;
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            setImageDrawable(null);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null || TextUtils.isEmpty(initials)) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(OrgBranding.getInstance().getBrandingColor());
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(cx, cy) * 0.8f);
        canvas.drawText(initials, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
