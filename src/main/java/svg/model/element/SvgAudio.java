package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * An {@code <audio>}: a voice clip placed like an image, whose resource is the clip. It is drawn as
 * a play sign and is part of a voice bubble, so no tool makes it on its own.
 */
public class SvgAudio extends SvgImage {

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return null;
    }

    /** The clip's local file, once loaded. */
    public String getAudioPath() {
        return getImagePath();
    }

    @Override
    public void draw(Canvas canvas) {
        float side = Math.min(width, height);
        if (side <= 0) {
            return;
        }
        float left = x + (width - side) / 2;
        float top = y + (height - side) / 2;
        Path play = new Path();
        play.moveTo(left + side * 0.25f, top + side * 0.2f);
        play.lineTo(left + side * 0.8f, top + side * 0.5f);
        play.lineTo(left + side * 0.25f, top + side * 0.8f);
        play.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(strokeColor != 0 ? strokeColor : 0xFF000000);
        canvas.drawPath(play, paint);
    }

    @Override
    protected String tagName() {
        return "audio";
    }
}
