/*
 * Stand-in for Material Components' TextInputEditText: the library is on Maven Central, but its
 * resources need aapt2 (they use <macro>), which this build does not have. An AppCompat text field.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class TextInputEditText extends AppCompatEditText {
    public TextInputEditText(Context context) {
        super(context);
    }

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
