/*
 * Draws SvgLine's segment plus two head strokes from the end point, and grows the bounds so the
 * head fits.
 */
package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * An arrow (type 10): a line with a head at (x2, y2), whose sides are 30 degrees off the line.
 */
public class SvgArrow extends SvgLine {

    @Override
    public int getElementType() {
        return 10;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Arrow;
    }

    private float headLength() {
        // The head is at least 12 long; a strokeWidth of 5 gives 20.
        return Math.max(12, strokeWidth * 4);
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
        // A negative inset grows the box by the head length on every side.
        bounds.inset(-headLength(), -headLength());
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = strokePaint();
        canvas.drawLine(x1, y1, x2, y2, paint);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // Each stroke goes back from (x2, y2) along the line's direction turned by ±30°; for a
        // rightward line of head length 12, the stroke ends sit near (x2−10.39, y2∓6).
        for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
            canvas.drawLine(x2, y2, (float) (x2 - headLength() * Math.cos(angle + side)),
                    (float) (y2 - headLength() * Math.sin(angle + side)), paint);
        }
    }
}
