/*
 * Group member that adds an order number, a sequence and a pending status read from properties,
 * plus a checked flag held in memory.
 */
package com.belrazo.binder.model.entity;

public class BizGroupMember extends UserObject {
    /**
     * This flag is kept only in memory and is changed only by setChecked.
     */
    private boolean checked;

    public float getOrderNumber() {
        // Passes Float.MAX_VALUE as the default value for the order_number lookup.
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isPending() {
        // A member counts as pending only when the status property equals exactly 30.
        return super.getPropertyIntValue("status") == 30;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
