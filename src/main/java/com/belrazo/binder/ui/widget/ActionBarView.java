package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.sdk.R;

/**
 * The action bar of the SDK screens: a title between a left and a right text button, in the
 * org's navigation colours. The screen shown sets it up through its SimpleBarConfiguration, and
 * button clicks go to the click listener set on the bar.
 */
public class ActionBarView extends LinearLayout {
    private final TextView title;
    private final Button leftButton;
    private final Button rightButton;

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.action_bar_view, this);
        title = findViewById(R.id.tv_title);
        leftButton = findViewById(R.id.btn_left_text);
        rightButton = findViewById(R.id.btn_right_text);
        setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        title.setTextColor(OrgBranding.getInstance().getNavFgColor());
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
    }

    /** Resets the bar, then lets the configuration set it up. */
    public void setActionBarConfiguration(SimpleBarConfiguration configuration) {
        title.setText(null);
        leftButton.setVisibility(GONE);
        rightButton.setVisibility(GONE);
        configuration.configure(this);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void showLeftButtonAsNormal(int resId) {
        leftButton.setText(resId);
        leftButton.setVisibility(VISIBLE);
    }

    public void showRightButtonAsNormal(int resId) {
        rightButton.setText(resId);
        rightButton.setVisibility(VISIBLE);
    }
}
