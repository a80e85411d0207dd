package com.belrazo.binder.ui.drawable;

/**
 * A user's initials on a grey disc, until the picture is there.
 */
public class CirclePlaceholder extends SignerCirclePlaceholder {
    private static final int DISC_COLOR = 0xFFBDBDBD;

    public CirclePlaceholder(String initials) {
        super(initials, 0, DISC_COLOR, 0, DISC_COLOR);
    }
}
