/*
 * Models a straight segment: transform maps both endpoints, the bounds are their box widened by
 * half the stroke, and hit testing measures the distance from the point to the nearest point of
 * the segment. toArrow hands the same endpoints and style to an SvgArrow.
 */
package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import drawing.annotation.model.AnnotationElement;

import java.util.Map;

/**
 * A {@code <line>} from (x1, y1) to (x2, y2). A point hits it within half the stroke width, and at
 * least HIT_SLOP, of the segment.
 */
public class SvgLine extends SvgElement {
    protected static final float HIT_SLOP = 10;

    protected float x1;
    protected float y1;
    protected float x2;
    protected float y2;

    @Override
    public int getElementType() {
        return 0;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Line;
    }

    /** The same line with an arrow head at (x2, y2); the tag is the same, the type code 10. */
    public SvgArrow toArrow() {
        return convertTo(new SvgArrow());
    }

    @Override
    public boolean containsPoint(float x, float y) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSquared = dx * dx + dy * dy;
        // t is the projection onto the segment, clamped to [0, 1] so points beyond an end are
        // measured to that end; a zero-length line measures to (x1, y1). Example: (0,0)-(10,0) and
        // the point (15,3) give t = 1.5, clamped to 1, and a distance of about 5.83, which is a
        // hit.
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / lengthSquared));
        float distance = (float) Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
        return distance <= Math.max(HIT_SLOP, strokeWidth / 2);
    }

    @Override
    public void updateBounds() {
        bounds.set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        // A negative inset grows the box on every side: a stroke width of 4 adds 2 to each side.
        bounds.inset(-strokeWidth / 2, -strokeWidth / 2);
    }

    @Override
    protected void transform(float sx, float sy, float tx, float ty) {
        x1 = x1 * sx + tx;
        y1 = y1 * sy + ty;
        x2 = x2 * sx + tx;
        y2 = y2 * sy + ty;
    }

    protected Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps reach half the stroke width past each end, a margin the inset bounds also
        // cover along the segment's direction.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(x1, y1, x2, y2, strokePaint());
    }

    @Override
    public void copyFrom(AnnotationElement src) {
        super.copyFrom(src);
        if (src instanceof SvgLine) {
            SvgLine line = (SvgLine) src;
            x1 = line.x1;
            y1 = line.y1;
            x2 = line.x2;
            y2 = line.y2;
        }
    }

    @Override
    protected String tagName() {
        return "line";
    }

    @Override
    protected void writeAttributes(StringBuilder sb) {
        attr(sb, "x1", num(x1));
        attr(sb, "y1", num(y1));
        attr(sb, "x2", num(x2));
        attr(sb, "y2", num(y2));
    }

    @Override
    protected void readAttributes(Map<String, String> attrs) {
        // Missing or unreadable coordinates become 0.
        x1 = parseFloat(attrs.remove("x1"), 0);
        y1 = parseFloat(attrs.remove("y1"), 0);
        x2 = parseFloat(attrs.remove("x2"), 0);
        y2 = parseFloat(attrs.remove("y2"), 0);
    }
}
