package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * A tag group, named by its id's prefix: "audioBubble" (a voice clip in a bubble), "audioTag" (a
 * voice clip without bubble) or "textTag" (text alone). A bubble is drawn on a rounded background
 * in its fill colour.
 */
public class SvgBubble extends SvgGroup {
    private static final float PADDING = 8;

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.AudioBubble;
    }

    public BubbleTagData getTagData() {
        String name = getName() != null ? getName() : "";
        SvgText text = findChild(SvgText.class);
        return new BubbleTagData(name.startsWith("audioBubble"), name.startsWith("audio"),
                text != null ? text.typeface : null);
    }

    @Override
    public void draw(Canvas canvas) {
        if (getTagData().mIsBubble) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(fillColor != 0 ? fillColor : 0xFFFFF59D);
            RectF background = new RectF(bounds);
            background.inset(-PADDING, -PADDING);
            canvas.drawRoundRect(background, PADDING * 2, PADDING * 2, paint);
        }
        super.draw(canvas);
    }
}
