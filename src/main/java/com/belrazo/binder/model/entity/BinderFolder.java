package com.belrazo.binder.model.entity;

/**
 * A folder of a binder's files. Type 10 is the folder of e-mails.
 */
public class BinderFolder extends EntityBase {
    public String getName() {
        return getProperty("name");
    }

    public int getType() {
        return getPropertyIntValue("type");
    }

    public boolean isSignFolder() {
        return getPropertyBoolValue("is_sign_folder");
    }
}
