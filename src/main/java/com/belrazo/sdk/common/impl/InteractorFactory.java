/*
 * Hands out the model's interactors through one eagerly built factory. makeMyProfileInteractor
 * returns whatever MyProfileInteractorImpl.getInstance yields.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

/**
 * Hands out the model's interactors to the SDK's API.
 */
public class InteractorFactory {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final InteractorFactory sInstance = new InteractorFactory();

    public static InteractorFactory getInstance() {
        return sInstance;
    }

    public MyProfileInteractor makeMyProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }
}
