/*
 * A segmented tab button that can show a centered icon in place of its label, tinted with the
 * organization's branding color filter while checked. setDrawableRes loads the icon and clears the
 * text, setChecked picks the filter, and onDraw draws the icon with that filter on top of the base
 * drawing.
 */
package at.bookworm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.sdk.R;

import segmented.LineCompoundButton;

public class TabControlButton extends LineCompoundButton {

    private Drawable drawable;

    private ColorFilter colorFilter;

    private int drawableRes = 0;

    public TabControlButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.tabControlButtonStyle);
    }

    @Override
    public void init(AttributeSet attrs, int defStyleAttr) {
        super.init(attrs, defStyleAttr);

        setLineColor(OrgBranding.getInstance().getBrandingColor());
        setTextColor(ContextCompat.getColor(getContext(), R.color.tab_control_text));
        // A transparent button drawable hides the default compound-button indicator.
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawable != null) {

            // center the drawable inside the button
            int h = drawable.getIntrinsicHeight();
            // For example, a height of 48 with a 24-pixel icon gives dy = 12; integer division
            // rounds odd gaps down.
            int dy = (getHeight() - h) / 2;

            int w = drawable.getIntrinsicWidth();
            int dx = (getWidth() - w) / 2;

            drawable.setBounds(dx, dy, w + dx, h + dy);
            drawable.setColorFilter(colorFilter);
            drawable.draw(canvas);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // The filter changes only once an icon resource is set; otherwise colorFilter keeps its
        // earlier value.
        if (drawableRes != 0) {
            colorFilter = checked ? OrgBranding.getInstance().getBrandingColorFilter() : null;
        }
        invalidate();
    }

    public void setDrawableRes(int res) {
        drawableRes = res;
        // Passing 0 leaves any earlier drawable and text in place.
        if (drawableRes != 0) {
            drawable = ContextCompat.getDrawable(getContext(), drawableRes);
            setText("");
        }
        invalidate();
    }
}
