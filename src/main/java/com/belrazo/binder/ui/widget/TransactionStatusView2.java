/*
 * A status label whose background is a colored shape drawable. The constructors inflate
 * layout_transaction_status_2, install bg_expired_text as the background and center the content
 * horizontally. setStatus maps a JSON style to a fill color and shows the object's text, while
 * setCanceledStyle and setExpiredStyle apply fixed colors and string resources without changing
 * visibility.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrazo.sdk.R;

import org.json.JSONObject;

public class TransactionStatusView2 extends LinearLayout {

    private TextView statusText;

    public TransactionStatusView2(Context context) {
        super(context);
        inflateAndStyle(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateAndStyle(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateAndStyle(context);
    }

    private void inflateAndStyle(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_transaction_status_2, this, true);
        statusText = super.findViewById(R.id.tv_status);

        setBackgroundResource(R.drawable.bg_expired_text);
        // mutate gives this view its own copy of the drawable's state, so the color changes below
        // do not alter other views that load the same resource; the later casts to
        // GradientDrawable rely on this resource being one.
        getBackground().mutate();
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The fill is the rejected border color and the text is white; this and the other setters
     * overwrite the same background and text, so the last call wins.
     */
    public void setCanceledStyle() {
        GradientDrawable background = (GradientDrawable) getBackground();
        background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_rejected_border));
        statusText.setTextColor(getResources().getColor(R.color.white));
        statusText.setText(getResources().getString(R.string.CANCELED));
    }

    public void setExpiredStyle() {
        GradientDrawable background = (GradientDrawable) getBackground();
        background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_expired_border));
        statusText.setTextColor(getResources().getColor(R.color.white));
        statusText.setText(getResources().getString(R.string.Expired));
    }

    public void setStatus(JSONObject statusObj) {
        if (statusObj != null) {
            super.setVisibility(View.VISIBLE);
            // White is set first as the default text color; only the info branch replaces it with
            // grey.
            statusText.setTextColor(getResources().getColor(R.color.white));
            GradientDrawable background = (GradientDrawable) getBackground();
            // Style defaults to info; an unmatched style keeps the previous fill but still resets
            // the text color to white and sets the text.
            String style = statusObj.optString("style", "info");
            if ("success".equalsIgnoreCase(style)) {
                background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_approved_border));
            } else if ("danger".equalsIgnoreCase(style)) {
                background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_rejected_border));
            } else if ("info".equalsIgnoreCase(style)) {
                background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_info_border));
                statusText.setTextColor(getResources().getColor(R.color.mxGrey60));
            } else if ("warning".equalsIgnoreCase(style)) {
                background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_pending_border));
            } else if ("expired".equalsIgnoreCase(style)) {
                background.setColor(ContextCompat.getColor(getContext(), R.color.transaction_expired_border));
            }
            statusText.setText(statusObj.optString("text"));
        } else {
            // A null object hides the label without keeping its space.
            super.setVisibility(View.GONE);
        }
    }
}
