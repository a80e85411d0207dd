package com.belrazo.binder.ui.customization;

import java.util.HashMap;
import java.util.Map;

/**
 * The branding tags of the orgs that own the binders seen so far, by org id; dropped on sign-out.
 */
public class Branding {
    private static final Branding sInstance = new Branding();

    private final Map<String, Map<String, String>> orgTags = new HashMap<>();

    public static Branding getInstance() {
        return sInstance;
    }

    public synchronized Map<String, String> getOrgTags(String orgId) {
        return orgTags.get(orgId);
    }

    public synchronized void setOrgTags(String orgId, Map<String, String> tags) {
        orgTags.put(orgId, tags);
    }

    public synchronized void cleanup() {
        orgTags.clear();
    }
}
