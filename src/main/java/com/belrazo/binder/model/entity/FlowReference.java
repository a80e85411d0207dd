package com.belrazo.binder.model.entity;

/**
 * A file or page a flow refers to.
 */
public class FlowReference extends EntityBase {
}
