/*
 * Builds a one-line label from a name and a time, rebuilding the whole text whenever the bold flag
 * or the pair changes, so the two setters may be called in either order.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line "name · time" under an item, the name bold if asked.
 */
public class NameAndTimeTextView extends TextView {
    private boolean nameBold;
    private String name;
    private String time;

    public NameAndTimeTextView(Context context) {
        super(context);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNameTextBold(boolean bold) {
        nameBold = bold;
        update();
    }

    public void setNameAndTime(String name, String time) {
        this.name = name;
        this.time = time;
        update();
    }

    private void update() {
        // A null name starts the text empty; the bold span is set before the time is appended, so
        // it covers only the name.
        SpannableStringBuilder text = new SpannableStringBuilder(name == null ? "" : name);
        if (nameBold) {
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(time)) {
            // The separator is added only after a name, so an empty name gives just the time; for
            // example, "Ann" and "9:00" give "Ann · 9:00", while "" and "9:00" give "9:00".
            text.append(text.length() > 0 ? " \u00b7 " : "").append(time);
        }
        setText(text);
    }
}
