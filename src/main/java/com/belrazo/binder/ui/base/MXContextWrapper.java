/*
 * Wraps an activity's base context so that resources come from an MXResources built over the base
 * resources, and layout inflaters carry an MXInflaterFactory tied to the activity. Configuration
 * contexts derived from it are wrapped again, so both carry over.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

public class MXContextWrapper extends ContextWrapper {
    private Resources resources;
    private AppCompatActivity activity;

    public MXContextWrapper(Context base, AppCompatActivity act) {
        super(base);
        // Called for every wrapper, including those made by createConfigurationContext.
        WebViewResourceHelper.addChromeResourceIfNeeded(base);
        activity = act;
    }

    public static MXContextWrapper wrap(Context context, AppCompatActivity activity) {
        return new MXContextWrapper(context, activity);
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return wrap(super.createConfigurationContext(overrideConfiguration), activity);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            // Built lazily and then reused for the life of this wrapper.
            resources = new MXResources(super.getResources());
        }
        return resources;
    }

    @Override
    public Object getSystemService(String name) {
        if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            // An inflater already holding MXInflaterFactory is returned as is. One holding another
            // Factory2 is cloned against this wrapper and the factory is set on the clone. One
            // holding none gets the factory directly, so later calls take the early return.
            if (inflater.getFactory2() != null) {
                if (!(inflater.getFactory2() instanceof MXInflaterFactory)) {
                    inflater = inflater.cloneInContext(this);
                } else {
                    return inflater;
                }
            }
            LayoutInflaterCompat.setFactory2(
                    inflater, new MXInflaterFactory(activity));
            return inflater;
        }
        return super.getSystemService(name);
    }
}
