/*
 * Glide model loader for BinderPage models. For each request it pairs a PageThumbKey, which names
 * the cached thumbnail, with a PageThumbFetcher, which downloads and opens it. The requested
 * width, height and options affect neither the key nor the fetch.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.belrazo.binder.model.entity.BinderPage;

import java.io.InputStream;

public class PageThumbModelLoader implements ModelLoader<BinderPage, InputStream> {

    private PageThumbModelLoader() {
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull BinderPage binderPage, int width, int height,
                                               @NonNull Options options) {
        // The page's own key, so pages of one size don't share one cached thumbnail.
        return new LoadData<>(PageThumbKey.obtain(binderPage), new PageThumbFetcher(binderPage));
    }

    /**
     * Accepts every page, including one whose thumbnail cannot be fetched; such failures surface
     * later through the fetcher's callback.
     */
    @Override
    public boolean handles(@NonNull BinderPage binderPage) {
        return true;
    }

    /**
     * Creates {@link PageThumbModelLoader} instances.
     */
    public static class Factory implements ModelLoaderFactory<BinderPage, InputStream> {

        @NonNull
        @Override
        public ModelLoader<BinderPage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The loader holds no state, so building a fresh one per call costs nothing.
            return new PageThumbModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
