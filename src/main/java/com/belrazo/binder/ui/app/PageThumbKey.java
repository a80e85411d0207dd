/*
 * Glide cache key for a page thumbnail, built from the page's object id, id and thumbnail sequence
 * joined by slashes. A page with object id "x", id 7 and sequence 3 gets "x/7/3", so a new
 * sequence number yields a new key and does not reuse the old cached image.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.belrazo.binder.model.entity.BinderPage;

import java.security.MessageDigest;

public class PageThumbKey implements Key {

    private final String key;

    private PageThumbKey(BinderPage page) {
        key = String.format("%s/%s/%s",
                page.getObjectId(), page.getId(), page.getThumbnailSequence());
    }

    public static PageThumbKey obtain(BinderPage page) {
        return new PageThumbKey(page);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both rest on the string alone, keeping them consistent for Glide's
        // memory cache.
        return obj instanceof PageThumbKey && key.equals(((PageThumbKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key.getBytes());
    }
}
