/*
 * Builds a row in code with a spinner view and a text line, both centred. The spinner's background
 * is a dashed oval stroke in the branding colour, read once when the view is built. The spinner
 * stays hidden until startAnimator shows it and starts an endless rotation. The rotation is
 * cancelled when the view leaves its window.
 */
package com.belrazo.binder.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;

/**
 * What a step shows while its action is processed: a turning ring in the branding colour and a
 * line of text.
 */
public class ProcessingView extends LinearLayout {
    private final View spinner;
    private final TextView text;
    private final ObjectAnimator rotation;

    public ProcessingView(Context context) {
        this(context, null);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The ring is 24dp square with a 3dp stroke, drawn as 12dp dashes and 4dp gaps, so its
        // turning can be seen.
        int size = UIDevice.dip2px(context, 24);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(UIDevice.dip2px(context, 3), OrgBranding.getInstance().getBrandingColor(),
                UIDevice.dip2px(context, 12), UIDevice.dip2px(context, 4));
        spinner = new View(context);
        spinner.setBackground(ring);
        spinner.setVisibility(GONE);
        text = new TextView(context);
        addView(spinner, new LayoutParams(size, size));
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The animator drives the View "rotation" property by name; with linear timing, each 1000
        // ms turn joins the next without easing at the ends.
        rotation = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
    }

    /** Starts the ring turning; the text is cleared until set again. */
    public void startAnimator() {
        text.setText(null);
        spinner.setVisibility(VISIBLE);
        rotation.start();
    }

    /**
     * Sets the inner line only; the spinner's visibility and rotation are left as they are.
     */
    public void setText(String message) {
        text.setText(message);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The repeat count is infinite, so without this cancel the animator would keep running
        // after the view is gone.
        rotation.cancel();
        super.onDetachedFromWindow();
    }
}
