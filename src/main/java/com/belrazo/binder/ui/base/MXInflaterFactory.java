/*
 * Creates each inflated view through the activity's AppCompat delegate. For any TextView, it then
 * treats the text and hint as keys and replaces them with OrgBranding's string for that key.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.branding.OrgBranding;

public class MXInflaterFactory implements LayoutInflater.Factory2 {
    private AppCompatActivity activity;

    public MXInflaterFactory(AppCompatActivity act) {
        activity = act;
    }

    private View applyBranding(View v) {
        if (v instanceof TextView) {
            TextView by = (TextView) v;
            // Empty text or hint is left alone, so it is not looked up.
            if (!TextUtils.isEmpty(by.getText())) {
                String key = by.getText().toString();
                by.setText(OrgBranding.getInstance().getBrandingString(key));
            }
            if (!TextUtils.isEmpty(by.getHint())) {
                String hint = by.getHint().toString();
                by.setHint(OrgBranding.getInstance().getBrandingString(hint));
            }
        }

        return v;
    }

    @Override
    public View onCreateView(
            View parent, String name, Context context, AttributeSet attrs) {
        // If the delegate returns null, applyBranding passes the null through and the
        // LayoutInflater creates the view itself, without branding.
        View v = activity.getDelegate().createView(parent, name, context, attrs);
        return applyBranding(v);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
