/*
 * Declares the operations that add content to a binder, each placing it in a given BinderFolder.
 * Uploads come from a file path or a content Uri, and created files are whiteboards, video,
 * location, audio, clips, web pages, PDFs, URLs and images. Each of these methods takes a
 * supressFeed flag and a ChatContent, and reports the resulting BinderFile through its Callback.
 * Some also return a JsonResponse directly. init names the BinderObject the later calls work on.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Map;

/**
 * Adds files of every kind to a binder, or to a folder of it.
 */
public interface FileImportInteractor extends Interactor {
    /**
     * The feed and file ids an upload will use, reserved ahead.
     */
    class UploadFileFeed {
        /**
         * Feed id reserved for the upload.
         */
        public String mFeedId;
        /**
         * File id reserved for the upload.
         */
        public String mFileId;
    }

    void init(BinderObject binderObject);

    /**
     * The listener is set separately from init.
     */
    void setCustomChatContentListener(OnCustomChatContentListener listener);

    JsonResponse uploadResourceFile(BinderFolder folder, String path, String fileName, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Same as the path form, but the content is read from a Uri.
     */
    JsonResponse uploadResourceFile(BinderFolder folder, Uri fileUri, String fileName, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    void generateUploadFileFeed(UploadFileFeed feed);

    void createWhiteboardFile(BinderFolder folder, int width, int height, String name, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Takes the same parameters as createAudioFile and createClipFile.
     */
    @Deprecated
    JsonResponse createVideoFile(BinderFolder folder, String path, String name, long width, long height, String backgroundPath, String thumbnailPath, long mediaLength, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Takes a map of String tags and no background path, unlike the media creators.
     */
    JsonResponse createLocationFile(BinderFolder folder, String path, String name, long width, long height, String thumbnailPath, Map<String, String> tags, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    void createAudioFile(BinderFolder folder, String path, String name, long width, long height, String backgroundPath, String thumbnailPath, long mediaLength, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    void createClipFile(BinderFolder folder, String path, String name, long width, long height, String backgroundPath, String thumbnailPath, long mediaLength, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Width and height are int here, where the other creators take long.
     */
    void createWebFile(BinderFolder folder, String path, String name, int width, int height, String backgroundPath, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    void createPdfFile(BinderFolder folder, String path, String name, long width, long height, String backgroundPath, String thumbnailPath, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Takes a URL and a name but no size or images.
     */
    JsonResponse createUrlFile(BinderFolder folder, String url, String name, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Takes an original path beside the thumbnail path.
     */
    JsonResponse createImageFile(BinderFolder folder, String path, String name, long width, long height, String thumbnailPath, String originalPath, boolean supressFeed, ChatContent chatContent, Callback<BinderFile> callback);
}
