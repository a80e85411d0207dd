/*
 * Glide module that points Glide at the app's two thumbnail sources: BinderPage and
 * TransferGetThumbnailTask models are each served as InputStreams by their own model loader
 * factory.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;
import com.belrazo.sdk.R;

import java.io.InputStream;

public class MXGlideModule implements GlideModule {
    @Override
    public void applyOptions(final Context context, final GlideBuilder builder) {
        // Glide stores its request on views under this resource id, leaving the plain view tag
        // free for other code.
        ViewTarget.setTagId(R.id.glide_tag_id);
    }

    @Override
    public void registerComponents(final Context context, final Glide glide, Registry registry) {
        registry.append(BinderPage.class, InputStream.class, new PageThumbModelLoader.Factory());
        registry.append(TransferGetThumbnailTask.class, InputStream.class, new EntryThumbModelLoader.Factory());
    }

}
