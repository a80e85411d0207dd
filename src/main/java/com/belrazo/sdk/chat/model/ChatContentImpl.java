/*
 * Holds the mutable state behind ChatContent. The SDK sets the type, the updating flag and the old
 * custom info through the setters, while a listener given the interface sees only the getters.
 */
package com.belrazo.sdk.chat.model;

public class ChatContentImpl implements ChatContent, Cloneable {
    private ChatContentType type;
    private String oldCustomInfo;
    private boolean updating;

    @Override
    public ChatContentType getType() {
        return type;
    }

    public void setType(ChatContentType type) {
        this.type = type;
    }

    @Override
    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public String getOldCustomInfo() {
        return oldCustomInfo;
    }

    public void setOldCustomInfo(String oldCustomInfo) {
        this.oldCustomInfo = oldCustomInfo;
    }

    /**
     * Object.clone copies the three fields shallowly, so a copy shares the same enum constant and
     * immutable String, and later setter calls on one object leave the other as it was; the class
     * is Cloneable, so the exception does not arise here.
     */
    @Override
    public ChatContent clone() throws CloneNotSupportedException {
        return (ChatContent) super.clone();
    }
}
