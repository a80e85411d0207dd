/*
 * Shows a status banner driven by a JSON object. Each constructor inflates
 * layout_transaction_status into this view and binds its title and status text views. setStatus
 * then picks a border and fill for the view's background and a matching text color from the
 * object's style, and shows the object's text.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrazo.sdk.R;

import org.json.JSONObject;

public class TransactionStatusView extends ConstraintLayout {

    private TextView statusText;
    private TextView titleText;

    public TransactionStatusView(Context context) {
        super(context);
        inflateAndBind(context);
    }

    public TransactionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateAndBind(context);
    }

    public TransactionStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateAndBind(context);
    }

    private void inflateAndBind(Context context) {
        // With attachToRoot true, the inflated views become children of this ConstraintLayout.
        LayoutInflater.from(context).inflate(R.layout.layout_transaction_status, this, true);
        statusText = super.findViewById(R.id.tv_status);
        titleText = super.findViewById(R.id.tv_title);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setStatus(JSONObject statusObj) {
        if (statusObj != null) {
            int strokeColor =
                    ContextCompat.getColor(getContext(), R.color.transaction_neutral_border);
            super.setVisibility(View.VISIBLE);
            // The cast expects this view's background to be a GradientDrawable; it is changed in
            // place, so the new stroke and fill stay until the next call.
            GradientDrawable background = (GradientDrawable) super.getBackground();
            // A missing style means info; a style matching none of the four branches, such as
            // expired, leaves the background as it was while both texts get the neutral border
            // color.
            String style = statusObj.optString("style", "info");
            if ("success".equalsIgnoreCase(style)) {
                strokeColor =
                        ContextCompat.getColor(
                                getContext(), R.color.transaction_approved_border);
                // The stroke width is 2 pixels, not dp.
                background.setStroke(2, strokeColor);
                background.setColor(
                        ContextCompat.getColor(getContext(), R.color.transaction_approved_fill));
            } else if ("danger".equalsIgnoreCase(style)) {
                strokeColor =
                        ContextCompat.getColor(
                                getContext(), R.color.transaction_rejected_border);
                background.setStroke(2, strokeColor);
                background.setColor(
                        ContextCompat.getColor(getContext(), R.color.transaction_rejected_fill));
            } else if ("info".equalsIgnoreCase(style)) {
                strokeColor =
                        ContextCompat.getColor(
                                getContext(), R.color.transaction_neutral_border);
                background.setStroke(2, strokeColor);
                background.setColor(
                        ContextCompat.getColor(getContext(), R.color.transaction_neutral_fill));
            } else if ("warning".equalsIgnoreCase(style)) {
                strokeColor =
                        ContextCompat.getColor(
                                getContext(), R.color.transaction_pending_border);
                background.setStroke(2, strokeColor);
                background.setColor(
                        ContextCompat.getColor(getContext(), R.color.transaction_pending_fill));
            }
            // Title and status share the stroke color, so the text matches the banner's border.
            titleText.setTextColor(strokeColor);
            statusText.setTextColor(strokeColor);
            // optString returns an empty string when text is absent, which clears the label.
            statusText.setText(statusObj.optString("text"));

        } else {
            // GONE removes the banner from the layout so it takes no space.
            super.setVisibility(View.GONE);
        }
    }
}
