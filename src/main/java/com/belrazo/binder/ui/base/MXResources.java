/*
 * Builds on another Resources' assets, metrics and configuration, and passes strings from getText
 * and getString through OrgBranding's getBrandingString.
 */
package com.belrazo.binder.ui.base;

import android.content.res.Resources;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * The resources of an SDK screen: strings come with the org's wording filled in.
 */
public class MXResources extends Resources {
    public MXResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        CharSequence text = super.getText(id);
        // Styled text that is not a plain String comes back unchanged, keeping its spans.
        return text instanceof String ? OrgBranding.getInstance().getBrandingString((String) text) : text;
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return OrgBranding.getInstance().getBrandingString(super.getString(id));
    }
}
