package com.belrazo.binder.ui.vo;

/**
 * The two ids that name an entity of the core: the object it belongs to and its own id in it.
 * Subclasses add copyFrom/to* for their entity type.
 */
public class EntityVO {
    private String objectId;
    private String itemId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
