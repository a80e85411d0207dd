package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * A button of a transaction's action: the "primary" style is filled with the branding colour,
 * any other style is bordered.
 */
public class TransactionButton extends BrandingButtonWithBorder {
    private String uiStyle;

    public TransactionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUIStyle(String style) {
        uiStyle = style;
        applyBranding();
    }

    @Override
    void applyBranding() {
        super.applyBranding();
        if ("primary".equalsIgnoreCase(uiStyle)) {
            OrgBranding branding = OrgBranding.getInstance();
            setBackgroundColor(isEnabled() ? branding.getBrandingColor() : branding.getDisabledColor());
            setTextColor(branding.getBrandingForegroundColor());
        }
    }
}
