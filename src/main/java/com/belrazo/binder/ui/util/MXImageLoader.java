/*
 * Static helpers that bind images to Android views through Glide. Every request uses automatic
 * disk caching and a cross-fade built from one shared factory. The short overloads fill in default
 * drawables, AppDefs sizes and cache flags, then pass everything to the full load methods. Those
 * methods assemble the placeholder, error image, size override, a scale-type transformation and an
 * optional bitmap transformation. Page thumbnails and member avatars first have the entity
 * download a local file and only then bind it. The view's glide_image_view_tag holds a key made of
 * ids and a sequence number, so a callback that arrives after the view was rebound to another item
 * is ignored.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PageThumbKey;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.drawable.AvatarPlaceholder;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

/**
 * Holds no state beyond the two static fields, and every request goes through Glide with the
 * application context, so requests are not bound to an activity or fragment lifecycle.
 */
public class MXImageLoader {

    private static final String LOG_TAG = MXImageLoader.class.getSimpleName();
    /**
     * One cross-fade factory is shared by every request in this class; with cross-fade enabled,
     * the placeholder fades out while the loaded image fades in.
     */
    private static DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

    /**
     * Private so the class is used only through its static methods.
     */
    private MXImageLoader() {
    }

    /**
     * Uses the memory cache and applies the size override, then goes through the eight-argument
     * overload, which adds CENTER_INSIDE.
     */
    public static void load(String url, int defaultImage, int errorImage, int overrideWidth, int overrideHeight, ImageView target) {
        load(url, defaultImage, errorImage, overrideWidth, overrideHeight, target, false, true);
    }

    /**
     * The AvatarPlaceholder drawable is shown until the path loads, and dontTransform() leaves the
     * decoded image unscaled by Glide so the AvatarView does its own drawing.
     */
    public static void loadAvatar(AvatarView target, AvatarPlaceholder avatarPlaceholder, String path) {
        Glide.with(ApplicationDelegate.getContext())
                .load(path)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(avatarPlaceholder)
                        .dontTransform()
                )
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }

    /**
     * Same as loadAvatar2x with skipMemoryCache false, so a cached bitmap in memory may be reused.
     */
    public static void loadAvatar2x(ImageView target, String path) {
        loadAvatar2x(target, path, false);
    }

    /**
     * Reads the memory cache; see the four-argument overload for the drawable choice.
     */
    public static void loadBigBinderCover(ImageView target, String path, boolean isTeam) {
        loadBigBinderCover(target, path, isTeam, false);
    }

    /**
     * Downloads the member's 2x picture to a local file and hands the path and the member's
     * initials to the avatar view, unless the view is already bound to the same picture.
     */
    public static void loadBinderMemberAvatar(final DecoratedFeed decoratedFeed,
                                              final BinderMember member,
                                              final MXAvatarImageView avatarView) {
        // Returns before touching the view, so its tag and picture keep whatever they held.
        if (decoratedFeed == null || member == null) {
            return;
        }
        // For example feed object id "b1", feed id "42" and picture sequence 3 give "b1/42/3"; a
        // new picture sequence changes the key and forces a new download.
        final String key = String.format("%s/%s/%s", decoratedFeed.getOriginalFeed().getObjectId(), decoratedFeed.getOriginalFeed().getId(), member.getPictureSequence());
        String oldKey = (String) avatarView.getTag(R.id.glide_image_view_tag);
        // A matching key means this view already shows or is waiting for this picture, so a
        // repeated bind of the same row starts no second download.
        if (TextUtils.isEmpty(oldKey) || TextUtils.isEmpty(key) || !TextUtils.equals(oldKey, key)) {
            // The tag is set before the download so the callback can compare against it, even if
            // the download completes at once.
            avatarView.setTag(R.id.glide_image_view_tag, key);
            member.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String eid, long downloaded, long total) {

                }

                @Override
                public void onComplete(String eid, String local_path) {
                    // If the view was rebound while downloading, its tag now holds another key and
                    // this result is dropped, so a recycled view never shows the wrong member.
                    if (avatarView != null && TextUtils.equals(key, (String) avatarView.getTag(R.id.glide_image_view_tag))) {
                        // The initials are passed along with the path, presumably for the view to
                        // draw when the picture cannot be shown.
                        avatarView.setAvatarPicture(local_path, UserNameUtil.getInitials(member));
                    }
                }

                // Failures leave the view and its tag unchanged.
                @Override
                public void onError(String eid, int error_code, String error_message) {

                }
            });
        }
    }

    /**
     * Shows a whiteboard placeholder at once, downloads the page thumbnail to a local path, then
     * lets Glide load that file over the placeholder; repeated binds with the same key do nothing.
     */
    public static void loadPageThumbnail(final BinderPage page, final ImageView target, final int overrideWidth, final int overrideHeight) {
        if (page == null || target == null) {
            return;
        }
        // For example object id "b1", page id "p7" and thumbnail sequence 2 give "b1/p7/2", so a
        // new thumbnail sequence counts as a different image.
        final String key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnailSequence());
        String oldKey = (String) target.getTag(R.id.glide_image_view_tag);
        // Nothing is reset when the key matches, so a view already bound to this thumbnail keeps
        // its current drawable.
        if (TextUtils.isEmpty(oldKey) || TextUtils.isEmpty(key) || !TextUtils.equals(oldKey, key)) {
            target.setTag(R.id.glide_image_view_tag, key);
            // Final because both callbacks use it: it is the Glide placeholder and may be
            // recolored.
            final Drawable holder;
            // Either size negative, as with the -1, -1 from loadPageThumbnail(page, target), sizes
            // the holder from the page itself; otherwise the given width and height are used.
            if (overrideWidth < 0 || overrideHeight < 0) {
                holder = BinderPageUtil.createWhiteboardHolder(page);
            } else {
                holder = BinderPageUtil.createWhiteboardHolder(overrideWidth, overrideHeight);
            }
            // Set before the download starts so the view does not keep showing a previous page
            // while the file is fetched.
            target.setImageDrawable(holder);
            // On API 29 and later in dark mode, this opts the view out of the system's force-dark,
            // which could otherwise recolor the thumbnail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                target.setForceDarkAllowed(false);
            }
            page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String eid, long downloaded, long total) {

                }

                @Override
                public void onComplete(String eid, String local_path) {
                    // No thumbnail path: paint the placeholder white
                    if (TextUtils.isEmpty(local_path) && TextUtils.isEmpty(local_path)) {
                        if (holder != null) {
                            ShapeDrawable drawable = (ShapeDrawable) holder;
                            // Recolors the same holder object that is passed to Glide as the
                            // placeholder below, so the white shows wherever the placeholder is
                            // drawn.
                            drawable.getPaint().setColor(Color.WHITE);
                        }
                    }
                    // Only binds if the view's tag still equals this page's key; a view rebound
                    // during the download is left alone.
                    if (target != null && TextUtils.equals(key, (String) target.getTag(R.id.glide_image_view_tag))) {
                        // No override is set, so Glide sizes the decode from the view, and
                        // centerInside keeps the whole page visible inside it.
                        Glide.with(ApplicationDelegate.getContext())
                                .asDrawable()
                                .load(local_path)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                                        .signature(PageThumbKey.obtain(page))
                                        .placeholder(holder)
                                        .centerInside()
                                )
                                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                                .into(target);
                    }
                }

                @Override
                public void onError(String eid, int error_code, String error_message) {
                    // The whiteboard holder set earlier stays as the view's drawable when the
                    // download fails.
                    Log.e(LOG_TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", error_code, error_message);
                }
            });
        }
    }

    /**
     * The -1 sizes fail the greater-than-zero check in the five-argument overload, so no size
     * override is applied.
     */
    public static void loadPageThumbnailForSmallIcon(final BinderPage page, final ImageView target, final int placeholder) {
        loadPageThumbnailForSmallIcon(page, target, -1, -1, placeholder);
    }

    /**
     * Reads the memory cache, with no placeholder.
     */
    public static void loadResource(ImageView target, int resId) {
        loadResource(target, resId, false);
    }

    /**
     * The same drawable serves as placeholder and error image, and the AppDefs avatar sizes are
     * the override.
     */
    public static void loadRosterAvatar(ImageView target, String path) {
        load(path,
                R.drawable.livemeet_default_avatar,
                R.drawable.livemeet_default_avatar,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0],
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[1],
                target,
                false,
                true);
    }

    /**
     * Reads the memory cache; see the four-argument overload for the drawable choice.
     */
    public static void loadSmallBinderCover(ImageView target, String path, boolean isTeam) {
        loadSmallBinderCover(target, path, isTeam, false);
    }

    /**
     * CENTER_INSIDE becomes Glide's centerInside() in the full load.
     */
    public static void load(String url, int defaultImage, int errorImage, int overrideWidth, int overrideHeight, ImageView target,
                            boolean skipMemoryCache, boolean isOverride) {
        load(url, defaultImage, errorImage, overrideWidth, overrideHeight, target, skipMemoryCache, isOverride,
                ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * The default user avatar is both placeholder and error image, sized by
     * AppDefs.MAX_IMG_SIZE_USER_AVATAR.
     */
    public static void loadAvatar2x(ImageView target, String path, boolean skipMemoryCache) {
        load(path,
                R.drawable.user_default_avatar,
                R.drawable.user_default_avatar,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0],
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[1],
                target,
                skipMemoryCache,
                true);
    }

    /**
     * For a team, default_team_cover is both placeholder and error; otherwise
     * home_default_thumb_image is. The small cover uses home_team_thumb_image for teams instead.
     */
    public static void loadBigBinderCover(ImageView target, String path, boolean isTeam, boolean skipMemoryCache) {
        load(path,
                isTeam ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                isTeam ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[0],
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[1],
                target,
                skipMemoryCache,
                true);
    }

    /**
     * Unlike loadPageThumbnail, it does not compare with the old key, so each call resets the
     * image to the placeholder and starts a new download.
     */
    public static void loadPageThumbnailForSmallIcon(final BinderPage page, final ImageView target, final int overrideWidth, final int overrideHeight, final int placeholder) {
        if (page == null || target == null) {
            return;
        }
        target.setImageResource(placeholder);
        // Built before the download and captured by the callback, so the sizes and placeholder
        // decided now apply when the file arrives.
        final RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC);
        // Both sizes must be positive. The -1, -1 from the three-argument overload leaves Glide to
        // size from the view.
        if (overrideWidth > 0 && overrideHeight > 0) {
            options.override(overrideWidth,overrideHeight);
        }
        // A placeholder of zero or less is not set on the options.
        if (placeholder > 0) {
            options.placeholder(placeholder);
        }
        // The page's key as signature, so a new thumbnail sequence is not served from the cache.
        options.signature(PageThumbKey.obtain(page)).centerInside();
        // The tag holds this page's key, as in loadPageThumbnail, so a late result can tell whether
        // the view has since been bound to another page.
        final String key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnailSequence());
        target.setTag(R.id.glide_image_view_tag, key);
        page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String eid, long downloaded, long total) {

            }

            @Override
            public void onComplete(String eid, String local_path) {

                // A result arriving after the view was tagged with another page's key is dropped.
                if (target != null && TextUtils.equals(key, (String) target.getTag(R.id.glide_image_view_tag))) {
                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable()
                            .load(local_path)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .into(target);
                }
            }

            @Override
            public void onError(String eid, int error_code, String error_message) {
                // Logs the same message text as loadPageThumbnail, so the two look alike in the
                // log; the placeholder stays in the view.
                Log.e(LOG_TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", error_code, error_message);
            }
        });
    }

    /**
     * Passes 0, so no placeholder is set on the resource request.
     */
    public static void loadResource(ImageView target, int resId, boolean skipMemoryCache) {
        loadResource(target, resId, 0, skipMemoryCache);
    }

    /**
     * The caller's resource is both placeholder and error image; the memory cache is used and the
     * avatar size override is applied.
     */
    public static void loadRosterAvatar(ImageView target, int resId, String path) {
        load(path,
                resId,
                resId,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0],
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[1],
                target,
                false,
                true);
    }

    /**
     * For a team, home_team_thumb_image is both placeholder and error; otherwise
     * home_default_thumb_image is.
     */
    public static void loadSmallBinderCover(ImageView target, String path, boolean isTeam, boolean skipMemoryCache) {
        load(path,
                isTeam ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                isTeam ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[0],
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[1],
                target,
                skipMemoryCache,
                true);
    }

    /**
     * Passes no transformation, so only the scale type, if any, transforms the image.
     */
    public static void load(String url, int defaultImage, int errorImage, int overrideWidth,
                            int overrideHeight, ImageView target, boolean skipMemoryCache,
                            boolean isOverride, ImageView.ScaleType scaleType) {
        load(url, defaultImage, errorImage, overrideWidth, overrideHeight, target, skipMemoryCache, isOverride, null, scaleType);
    }

    /**
     * The errorImage argument is applied as the placeholder drawable, not as an error drawable.
     * dontTransform() keeps Glide from scaling the resource.
     */
    public static void loadResource(ImageView target, int resId, int errorImage, boolean skipMemoryCache) {
        Glide.with(ApplicationDelegate.getContext())
                .load(resId)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                        .dontTransform()
                        .placeholder(errorImage)
                        .skipMemoryCache(skipMemoryCache)
                )
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }

    /**
     * The full String overload: every shorter String overload that takes resource ids ends here.
     */
    public static void load(String url, int defaultImage, int errorImage, int overrideWidth, int overrideHeight, ImageView target,
                            boolean skipMemoryCache, boolean isOverride, Transformation<Bitmap> bitmapTransformation, ImageView.ScaleType scaleType) {
        // A null target is logged and nothing is requested.
        if (target == null) {
            Log.e(LOG_TAG, "target is null");
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // Automatic disk caching, and with skipMemoryCache true this request neither reads nor
        // fills the memory cache.
        options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(skipMemoryCache);
        // Ids of zero or less mean no placeholder or no error drawable.
        if (defaultImage > 0) {
            options.placeholder(defaultImage);
        }
        if (errorImage > 0) {
            options.error(errorImage);
        }
        // When isOverride is false, overrideWidth and overrideHeight are ignored and Glide sizes
        // from the view.
        if (isOverride) {
            options.override(overrideWidth, overrideHeight);
        }

        // Only three scale types map to a transformation. FIT_XY becomes fitCenter, which keeps
        // the aspect ratio. Any other type, or null, sets none here.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }
        // The given transformation, else the scale type's; dontTransform() only when neither is set.
        if (bitmapTransformation != null) {
            options.transform(bitmapTransformation);
        } else if (!options.isTransformationSet()) {
            options.dontTransform();
        }
        // The request is built on the application context, so its lifetime is not tied to the
        // screen hosting the view.
        Glide.with(ApplicationDelegate.getContext())
                .load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }

    /**
     * Same request as the AvatarPlaceholder path overload, but the placeholder is a drawable
     * resource id.
     */
    public static void loadAvatar(AvatarView target, int avatarPlaceholder, String path) {
        Glide.with(ApplicationDelegate.getContext()).load(path).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .placeholder(avatarPlaceholder)
                .dontTransform())
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }

    /**
     * The -1 sizes make loadPageThumbnail size its whiteboard holder from the page.
     */
    public static void loadPageThumbnail(final BinderPage page, final ImageView target) {
        loadPageThumbnail(page, target, -1, -1);
    }

    /**
     * A null transformation selects the dontTransform() branch.
     */
    public static void loadAvatar(AvatarView target, AvatarPlaceholder avatarPlaceholder, int resId) {
        loadAvatar(target, avatarPlaceholder, resId, null);
    }

    /**
     * With a transformation, it is applied instead of dontTransform(). Without one, the request matches
     * loadAvatar(AvatarView, AvatarPlaceholder, String) but takes a resource instead of a path.
     */
    public static void loadAvatar(final AvatarView target, final AvatarPlaceholder avatarPlaceholder, final int resId, Transformation<Bitmap> transformation) {
        // Glide's transform() and dontTransform() are exclusive here: only one branch sets either.
        if (transformation != null) {
            Glide.with(ApplicationDelegate.getContext())
                    .load(resId)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                            .transform(transformation)
                            .placeholder(avatarPlaceholder))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .into(target);
        } else {
            Glide.with(ApplicationDelegate.getContext())
                    .load(resId)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(avatarPlaceholder)
                            .dontTransform())
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .into(target);
        }
    }

    /**
     * Uri counterpart of the nine-argument String overload, forwarding a null transformation.
     */
    public static void load(Uri uri, int defaultImage, int errorImage, int overrideWidth, int overrideHeight, ImageView target,
                            boolean skipMemoryCache, boolean isOverride, ImageView.ScaleType scaleType) {
        load(uri, defaultImage, errorImage, overrideWidth, overrideHeight, target, skipMemoryCache, isOverride, null, scaleType);
    }

    /**
     * Builds the options exactly as the ten-argument String overload does, but passes a Uri to
     * Glide as the model.
     */
    public static void load(Uri uri, int defaultImage, int errorImage, int overrideWidth, int overrideHeight, ImageView target,
                            boolean skipMemoryCache, boolean isOverride, Transformation<Bitmap> bitmapTransformation, ImageView.ScaleType scaleType) {
        if (target == null) {
            Log.e(LOG_TAG, "target is null");
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(skipMemoryCache);
        if (defaultImage > 0) {
            options.placeholder(defaultImage);
        }
        if (errorImage > 0) {
            options.error(errorImage);
        }
        // Without isOverride, the given width and height are not used.
        if (isOverride) {
            options.override(overrideWidth, overrideHeight);
        }

        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }
        // A given transformation is applied after the scale-type step; dontTransform() is set only
        // when neither one set a transformation.
        if (bitmapTransformation != null) {
            options.transform(bitmapTransformation);
        } else if (!options.isTransformationSet()) {
            options.dontTransform();
        }
        Glide.with(ApplicationDelegate.getContext())
                .load(uri)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }

    /**
     * Reads the memory cache.
     */
    public static void loadAvatar(ImageView target, String path) {
        loadAvatar(target, path, false);
    }

    /**
     * Same request as loadAvatar2x(target, path, skipMemoryCache): default user avatar, AppDefs
     * avatar size and override.
     */
    public static void loadAvatar(ImageView target, String path, boolean skipMemoryCache) {
        load(path,
                R.drawable.user_default_avatar,
                R.drawable.user_default_avatar,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0],
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[1],
                target,
                skipMemoryCache,
                true);
    }

    /**
     * Drawable variant of the Uri load: a null placeholder or error drawable means none is set,
     * instead of an id of zero or less.
     */
    public static void load(Uri uri, Drawable defaultImage, Drawable errorImage, int overrideWidth, int overrideHeight, ImageView target,
                            boolean skipMemoryCache, boolean isOverride, Transformation<Bitmap> bitmapTransformation, ImageView.ScaleType scaleType) {
        if (target == null) {
            Log.e(LOG_TAG, "target is null");
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(skipMemoryCache);
        if (defaultImage != null) {
            options.placeholder(defaultImage);
        }
        if (errorImage != null) {
            options.error(errorImage);
        }
        if (isOverride) {
            options.override(overrideWidth, overrideHeight);
        }

        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }
        if (bitmapTransformation != null) {
            options.transform(bitmapTransformation);
        } else if (!options.isTransformationSet()) {
            options.dontTransform();
        }
        Glide.with(ApplicationDelegate.getContext())
                .load(uri)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }

    /**
     * Takes no size arguments and never calls override(), so Glide always sizes from the view.
     */
    public static void load(String url, Drawable defaultImage, Drawable errorImage, ImageView target,
                            boolean skipMemoryCache, Transformation<Bitmap> bitmapTransformation, ImageView.ScaleType scaleType) {
        if (target == null) {
            Log.e(LOG_TAG, "target is null");
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(skipMemoryCache);
        if (defaultImage != null) {
            options.placeholder(defaultImage);
        }
        if (errorImage != null) {
            options.error(errorImage);
        }

        // The scale-type mapping matches the other full overloads, FIT_XY again giving fitCenter.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }
        // As in the other full overloads, dontTransform() is set only when neither the given
        // transformation nor the scale type set one.
        if (bitmapTransformation != null) {
            options.transform(bitmapTransformation);
        } else if (!options.isTransformationSet()) {
            options.dontTransform();
        }
        Glide.with(ApplicationDelegate.getContext())
                .load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }
}
