package com.belrazo.binder.model.entity;

/**
 * An element drawn on a page (an annotation, a signature field ...).
 */
public class BinderPageElement extends EntityBase {
}
