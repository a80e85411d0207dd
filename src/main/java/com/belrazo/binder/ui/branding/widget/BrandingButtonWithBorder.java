/*
 * Draws a bordered button in the branding colours. The constructor and every setEnabled call build
 * a new drawable, so the border and text colour follow the enabled state. applyBranding is
 * package-private so that TransactionButton can override it and paint over this result.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;

/**
 * A button with a border and text in the org's branding colour (the disabled colour when
 * disabled) over a clear background.
 */
public class BrandingButtonWithBorder extends AppCompatButton {
    public BrandingButtonWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyBranding();
    }

    void applyBranding() {
        OrgBranding branding = OrgBranding.getInstance();
        int color = isEnabled() ? branding.getBrandingColor() : branding.getDisabledColor();
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        // The 1dp stroke and 4dp corner radius are converted to pixels for the screen density. The
        // fill stays transparent, so whatever lies behind the button shows through.
        border.setStroke(UIDevice.dip2px(getContext(), 1), color);
        border.setCornerRadius(UIDevice.dip2px(getContext(), 4));
        setBackground(border);
        setTextColor(color);
    }
}
