package com.belrazo.binder.model.entity;

/**
 * A comment placed at a position of a page.
 */
public class BinderPositionComment extends EntityBase {
    public String getText() {
        return getProperty("text");
    }

    /** The position on the page, in the page image's pixels. */
    public float getX() {
        return getPropertyLongValue("x");
    }

    public float getY() {
        return getPropertyLongValue("y");
    }
}
