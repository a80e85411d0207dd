package segmented;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A tab of a segmented control: checkable like a radio button, and while checked it draws a line
 * in its line colour along its bottom edge. Subclasses set themselves up in init.
 */
public class LineCompoundButton extends CompoundButton {

    private final Paint linePaint = new Paint();
    private float lineHeight;

    public LineCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /** Called once by the constructor. */
    public void init(AttributeSet attrs, int defStyleAttr) {
        lineHeight = 3 * getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.FILL);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    /** A checked tab stays checked when tapped again, as in a radio group. */
    @Override
    public void toggle() {
        if (!isChecked()) {
            super.toggle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), linePaint);
        }
    }
}
