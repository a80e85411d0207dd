/*
 * Adds nothing to EntityVO; only the inherited object and item ids.
 */
package com.belrazo.binder.ui.vo;

public class BinderTodoVO extends EntityVO {
}
