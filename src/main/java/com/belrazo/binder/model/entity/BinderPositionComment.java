package com.belrazo.binder.model.entity;

/**
 * A comment placed at a position of a page.
 */
public class BinderPositionComment extends EntityBase {
}
