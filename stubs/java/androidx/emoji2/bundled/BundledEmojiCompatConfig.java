/*
 * Stand-in for AndroidX's emoji2-bundled (BundledEmojiCompatConfig), which Maven Central does not
 * serve: an EmojiCompat config whose emoji font comes from the app's assets, under the name the
 * library gives it. Without that font in the assets, EmojiCompat reports that loading failed.
 */
package androidx.emoji2.bundled;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    private static final String FONT_NAME = "NotoColorEmojiCompat.ttf";

    public BundledEmojiCompatConfig(@NonNull Context context) {
        super(new AssetLoader(context.getApplicationContext()));
    }

    private static final class AssetLoader implements EmojiCompat.MetadataRepoLoader {
        private final Context context;

        AssetLoader(Context context) {
            this.context = context;
        }

        @Override
        public void load(@NonNull EmojiCompat.MetadataRepoLoaderCallback callback) {
            try {
                callback.onLoaded(MetadataRepo.create(context.getAssets(), FONT_NAME));
            } catch (Throwable t) {
                callback.onFailed(t);
            }
        }
    }
}
