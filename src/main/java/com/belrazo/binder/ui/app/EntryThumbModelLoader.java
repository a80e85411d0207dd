/*
 * Glide model loader that turns a TransferGetThumbnailTask into an InputStream load. Glide asks
 * the Factory for a loader, then calls buildLoadData for each request, which pairs a cache key
 * made from the task with an EntryThumbFetcher that produces the stream. The requested width,
 * height and options play no part in either.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;

import java.io.InputStream;

public class EntryThumbModelLoader implements ModelLoader<TransferGetThumbnailTask, InputStream> {

    private EntryThumbModelLoader() {
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull TransferGetThumbnailTask transferTask, int width, int height,
                                               @NonNull Options options) {
        // The task's own key, so entries of one size don't share one cached thumbnail.
        return new LoadData<>(new ObjectKey(transferTask), new EntryThumbFetcher(transferTask));
    }

    /**
     * Accepts every task, so Glide keeps this loader for every TransferGetThumbnailTask model it
     * loads.
     */
    @Override
    public boolean handles(@NonNull TransferGetThumbnailTask transferTask) {
        return true;
    }

    /**
     * Creates {@link EntryThumbModelLoader} instances.
     */
    public static class Factory implements ModelLoaderFactory<TransferGetThumbnailTask, InputStream> {

        /**
         * Returns a new, stateless loader on each call; the private constructor leaves this
         * factory as the only way to make one.
         */
        @NonNull
        @Override
        public ModelLoader<TransferGetThumbnailTask, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new EntryThumbModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
