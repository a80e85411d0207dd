package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * A checkbox field (type 100), a square frame ticked or not. The state is the extra attribute
 * "checked", so it travels in the tag and to the model. Either state counts as filled.
 */
public class SvgCheckboxField extends SvgImage {
    private static final String CHECKED = "checked";

    @Override
    public int getElementType() {
        return 100;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    protected boolean isField() {
        return true;
    }

    public boolean isChecked() {
        return "true".equals(attributes.get(CHECKED));
    }

    public void setChecked(boolean checked) {
        attributes.put(CHECKED, String.valueOf(checked));
    }

    @Override
    public void draw(Canvas canvas) {
        float side = Math.min(width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2, side / 12));
        paint.setColor(FIELD_COLOR);
        canvas.drawRect(x, y, x + side, y + side, paint);
        if (isChecked()) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(x + side * 0.2f, y + side * 0.5f, x + side * 0.42f, y + side * 0.72f, paint);
            canvas.drawLine(x + side * 0.42f, y + side * 0.72f, x + side * 0.8f, y + side * 0.28f, paint);
        }
    }
}
