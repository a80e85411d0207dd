package com.belrazo.binder.model.entity;

/**
 * The signed-in user, seen as itself.
 */
public class Me extends UserObject {
    public Me(String userId) {
        super(userId, userId);
    }
}
