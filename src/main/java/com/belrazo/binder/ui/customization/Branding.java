package com.belrazo.binder.ui.customization;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;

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

    /** The tags of the signed-in user's org, as read from the binders it owns; empty if unknown. */
    private Map<String, String> myOrgTags() {
        String userId = SdkFactory.getBinderSdk().getUserId();
        Map<String, String> tags = userId == null ? null : getOrgTags(new Me(userId).getOrgId());
        return tags == null ? new HashMap<String, String>() : tags;
    }

    /** Clips get a watermark when the org's tag Clip_Watermark says so. */
    public boolean hasClipWatermark() {
        return Boolean.parseBoolean(myOrgTags().get("Clip_Watermark"));
    }

    /** The org's own watermark image (tag Clip_Watermark_Image), in place of the default logo. */
    public boolean hasClipWatermarkImage() {
        String path = getClipWatermarkImagePath();
        return path != null && !path.isEmpty();
    }

    public String getClipWatermarkImagePath() {
        return myOrgTags().get("Clip_Watermark_Image");
    }
}
