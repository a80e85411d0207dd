package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The one-line input of a position comment: a text field that offers people to mention, as
 * AutoMentionedTextView, and takes emoji as typed.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {
    public EmojiconAutoMentionedTextView(Context context) {
        super(context);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
