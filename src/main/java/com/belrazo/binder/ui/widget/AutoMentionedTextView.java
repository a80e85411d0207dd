package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * A text field that offers people to mention while the user types "@" and the start of a name.
 */
public class AutoMentionedTextView extends MultiAutoCompleteTextView {
    public interface OnAutoMentionedListener {
        /** The text typed after "@", before the adapter filters by it. */
        void onPerformFiltering(CharSequence text);
    }

    private OnAutoMentionedListener listener;

    public AutoMentionedTextView(Context context) {
        this(context, null);
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(1);
        setTokenizer(new AtTokenizer());
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        CharSequence token = text.subSequence(start, end);
        if (token.length() == 0 || token.charAt(0) != '@') {
            return;
        }
        token = token.subSequence(1, token.length());
        if (listener != null) {
            listener.onPerformFiltering(token);
        }
        getFilter().filter(token, this);
    }

    /** A token starts at the last "@" before the cursor and ends at the cursor. */
    static class AtTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int at = cursor;
            while (at > 0 && text.charAt(at - 1) != '@') {
                at--;
            }
            return at > 0 ? at - 1 : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            return text.length();
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }
}
