/*
 * A compound button that shows an icon, a title and a drag indicator. It is painted as a filled
 * rounded rectangle when enabled and as a greyed outline when disabled. setTitleAndIcon stores the
 * fill and indicator colors and then applies them through setEnabled. All three constructors
 * inflate the same layout into the view.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;

public class SignFieldButton extends FrameLayout {

    private LayoutInflater inflater;
    private View contentView;
    private ImageView dragIndicator;
    private ImageView itemIcon;
    private TextView titleView;
    /**
     * Both colors stay 0 until setTitleAndIcon runs, so enabling the button earlier paints with
     * color 0.
     */
    private int indicatorColor;
    private int fillColor;

    public SignFieldButton(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        // When a root is passed, inflate attaches the layout to it and returns that root, so
        // contentView is this button and backgrounds are set on the button itself.
        contentView = inflater.inflate(R.layout.sign_filed_button_layout,this);
        dragIndicator = (ImageView) contentView.findViewById(R.id.drag_indicator);
        itemIcon = (ImageView) contentView.findViewById(R.id.filed_item_icon);
        titleView = (TextView) contentView.findViewById(R.id.sign_filed_title);
    }

    /**
     * Enabled: a new rounded GradientDrawable filled and 1px-stroked with fillColor, the indicator
     * tinted with indicatorColor, and a white icon and title. Disabled: the outline background,
     * the indicator INVISIBLE (keeping its space) and a greyed icon and title. Each view is
     * null-checked because the fields stay null until initViews assigns them.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled) {
            if(contentView != null) {
                GradientDrawable drawable=new GradientDrawable();
                drawable.setColor(fillColor);
                drawable.setCornerRadius(ApplicationDelegate.getDimen(R.dimen.dimen_3));
                drawable.setStroke(1,fillColor);
                contentView.setBackgroundDrawable(drawable);
            }
            if(dragIndicator != null) {
                dragIndicator.setVisibility(View.VISIBLE);
                dragIndicator.setColorFilter(indicatorColor);
            }
            if(itemIcon != null) {
                itemIcon.setColorFilter(ApplicationDelegate.getColor(R.color.white));
            }
            if(titleView != null) {
                titleView.setTextColor(ApplicationDelegate.getColor(R.color.white));
            }
        } else {
            if(contentView != null) {
                contentView.setBackgroundResource(R.drawable.outline);
            }
            if(dragIndicator != null) {
                dragIndicator.setVisibility(View.INVISIBLE);

            }
            if(itemIcon != null) {
                itemIcon.setColorFilter(ApplicationDelegate.getColor(R.color.transaction_step_disabled));
            }
            if(titleView != null) {
                titleView.setTextColor(ApplicationDelegate.getColor(R.color.transaction_step_disabled));
            }
        }
    }

    /**
     * Sets the colors before calling setEnabled so the state painting uses them. Calling this
     * again repaints the button with the new values.
     */
    public void setTitleAndIcon(String title,int resID,int color,int indicatorColor,boolean enabled) {
        if(titleView != null) {
            titleView.setText(title);
        }
        if(itemIcon != null) {
            itemIcon.setImageResource(resID);
        }
        this.fillColor = color;
        this.indicatorColor = indicatorColor;
        setEnabled(enabled);
    }

    public SignFieldButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SignFieldButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
