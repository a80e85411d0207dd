package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * A button filled with the org's branding colour, its text in the branding foreground colour;
 * disabled, it is filled with the disabled colour.
 */
public class BrandingBgButton extends AppCompatButton {
    public BrandingBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyBranding();
    }

    private void applyBranding() {
        OrgBranding branding = OrgBranding.getInstance();
        setBackgroundColor(isEnabled() ? branding.getBrandingColor() : branding.getDisabledColor());
        setTextColor(branding.getBrandingForegroundColor());
    }
}
