package com.belrazo.binder.model.entity;

/**
 * An element drawn on a page (an annotation, a signature field ...).
 */
public class BinderPageElement extends EntityBase {
    /** The element's type code (60 signature, 70 initials, 80 date, 90 text, 100 checkbox field ...). */
    public int getType() {
        return super.getPropertyIntValue("type");
    }

    /** The element's SVG tag. */
    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }
}
