package com.belrazo.binder.ui.annotation.model;

import android.graphics.Typeface;

/**
 * How a tag group shows: as a bubble or not, with a voice clip or not, and the typeface of its text.
 */
public class BubbleTagData {
    public boolean mIsBubble;
    public boolean mIsVoice;
    private final Typeface typeface;

    public BubbleTagData(boolean isBubble, boolean isVoice, Typeface typeface) {
        mIsBubble = isBubble;
        mIsVoice = isVoice;
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
