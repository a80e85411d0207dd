package com.belrazo.binder.model.interactor;

/**
 * The branding tags of the signed-in user's org (colours, names of things).
 */
public interface BrandingInteractor extends Interactor {
    /**
     * The tag's value, or defaultValue when the org has no such tag.
     */
    String getTagValue(String key, String defaultValue);

    void cleanup();
}
