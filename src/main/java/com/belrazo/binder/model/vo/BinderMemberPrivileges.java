package com.belrazo.binder.model.vo;

/**
 * What the signed-in member may do in a binder.
 */
public class BinderMemberPrivileges {
    private final boolean canAnnotate;

    public BinderMemberPrivileges(boolean canAnnotate) {
        this.canAnnotate = canAnnotate;
    }

    public boolean canAnnotate() {
        return canAnnotate;
    }
}
