/*
 * Tints the image with the branding colour filter or the disabled one. The filter is chosen again
 * in the constructor and on each setEnabled call, so the tint follows the state.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * An icon tinted with the org's branding colour while enabled, with the disabled colour
 * otherwise.
 */
public class BrandingStateImageView extends AppCompatImageView {
    public BrandingStateImageView(Context context, AttributeSet attrs) {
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
        // setColorFilter replaces the earlier filter, so toggling enabled back and forth never
        // stacks tints.
        setColorFilter(isEnabled() ? branding.getBrandingColorFilter() : branding.getDisabledColorFilter());
    }
}
