/*
 * Builds JSON requests that add files of many kinds to the binder given to init, sends them
 * through the shared SDK, and reports each result to an Interactor.Callback. Every public create
 * or upload method follows one path: check that init ran and the input is present, optionally let
 * a custom chat content listener attach custom info, then fill a JsonRequest and pass it to
 * sendRequest, whose response listener hands the reply to handleCreateFileResponse2. When a
 * listener is set and no ChatContent is given, the method does not send anything itself; it gives
 * the listener a fresh File-type content and re-enters itself with a clone if the handler answers
 * true, or reports error 403 if it answers false. Uploads first ask the server for an upload feed
 * id and file id through generateUploadFileFeed, and send only when both are present. The binder
 * object and the listener are instance state, so init must come before any request, and a listener
 * setting applies to every later call.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.CustomChatContentHandler;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import shared.base.text.util.StringChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance targets one binder object at a time. Retries waiting on a listener's handler read
 * the binderObject field when they run, so a later init call also changes where those retries
 * send.
 */
public class FileImportInteractorImpl implements FileImportInteractor {
    private static final String logTag = "FileImportInteractorImpl";
    /**
     * Taken from SdkFactory when the instance is built; every request in this class goes through
     * it, and its response listeners deliver the replies.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Null until init is called; each public create and upload method throws IllegalStateException
     * while it is null. generateUploadFileFeed and handleCreateFileResponse2 read its object id
     * without that check, so they also depend on init having run.
     */
    private BinderObject binderObject;
    /**
     * When non-null and a caller passes no ChatContent, each create and upload method defers to
     * this listener before sending anything.
     */
    private OnCustomChatContentListener chatContentListener;

    /**
     * Only stores the reference and sends nothing; calling it again replaces the target of all
     * following requests.
     */
    @Override
    public void init(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    /**
     * Passing null turns off the listener step, so later calls build and send their request at
     * once.
     */
    @Override
    public void setCustomChatContentListener(final OnCustomChatContentListener listener) {
        this.chatContentListener = listener;
    }

    /**
     * Uploads a local file by path. Returns the response object from sendRequest, or null when the
     * upload ids were not obtained or when the listener's handler had not run by the time the
     * method returned. The created file reaches the caller only through the callback, by way of
     * handleCreateFileResponse2; a false answer from the listener's handler gives error 403
     * instead.
     */
    @Override
    public JsonResponse uploadResourceFile(final BinderFolder folder, final String path, final String fileName, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        // Both argument checks throw rather than calling the callback, so misuse is reported to
        // the caller directly and on the calling thread.
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // A non-null chatContent means the custom info step is already done or was supplied by the
        // caller, so this branch is skipped. That is also why the retry below goes only one level
        // deep.
        if (chatContentListener != null && chatContent == null) {
            // A fresh File-type content is the template the listener fills in; it starts with no
            // custom info.
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);
            // Holds a response only when the listener answers synchronously.
            final AtomicReference<JsonResponse> reference = new AtomicReference<JsonResponse>(null);

            try {
                // The clone is taken before the listener sees the original. The retry uses only
                // this clone and the json string passed to handle, and the original object is
                // never read again.
                final ChatContent cloneTrace = chatContentImpl.clone();
                // Nothing is sent at this point; the request goes out only if and when the handler
                // is called with true.
                chatContentListener.onCreateCustomChatContent(chatContentImpl,
                        new CustomChatContentHandler() {
                            @Override
                            public void handle(boolean result, String json) {
                                Log.i("Geotagging", "uploadResourceFile(), result={}, customInfo={}", result, json);
                                // True means accept. The json becomes the clone's old custom info
                                // and the updating flag is set, which is exactly the pair the
                                // custom_info check in the send path looks for.
                                if (result) {
                                    ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                                    ((ChatContentImpl)cloneTrace).setUpdating(true);

                                    // Re-enters this overload with the clone as chatContent.
                                    // Because the clone is non-null, the listener branch is
                                    // skipped and the request is built and sent.
                                    JsonResponse res = uploadResourceFile(folder, path, fileName, supressFeed, cloneTrace, callback);
                                    reference.set(res);
                                } else {
                                    // A false result sends no request; error 403 with the text
                                    // "user cancelled" is the only report the caller receives.
                                    if(callback != null) {
                                        callback.onError(403, "user cancelled");
                                    }
                                }
                            }
                        });

            } catch (CloneNotSupportedException e) {
                // If cloning throws, the listener is never called and neither is the callback, and
                // the method returns null.
                e.printStackTrace();
            }
            // Example: a listener that calls handle(true, json) before onCreateCustomChatContent
            // returns makes this return the retry's sendRequest response; a listener that answers
            // later makes it return null.
            return reference.get();
        }
        Log.d(logTag, "uploadResourceFile(), path={}, fileName={}", path, fileName);
        // generateUploadFileFeed writes the two ids into this holder from its response listener,
        // and they are read right after that call returns.
        UploadFileFeed uploadFileFeed = new UploadFileFeed();
        generateUploadFileFeed(uploadFileFeed);
        Log.i(logTag, "uploadResourceFile(), uploadId={}, uploadFileId={}", uploadFileFeed.mFeedId, uploadFileFeed.mFileId);
        // Both ids must be non-empty. If the feed reply has not filled them in by this point, or
        // lacked them, no upload is sent and the method logs a warning and returns null without
        // calling the callback.
        if (!StringChecks.isEmpty(uploadFileFeed.mFeedId) && !StringChecks.isEmpty(uploadFileFeed.mFileId)) {
            JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
            // Each request id is a random UUID, so every attempt, including the retry after the
            // listener step, is a distinct request.
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderObject.getObjectId());
            // Progress reporting is turned on for both upload overloads and for the video, clip,
            // pdf and image creators, and left off for the whiteboard, location, audio, web and
            // url creators.
            req.setReportProgress(true);
            req.addDataItem("path", path);
            // A null file name is sent as the empty string rather than left out; createUrlFile is
            // the only creator that omits a missing name instead.
            req.addDataItem("name", fileName == null ? "" : fileName);
            req.addDataItem("upload_id", uploadFileFeed.mFeedId);
            req.addDataItem("upload_file_id", uploadFileFeed.mFileId);
            // custom_info is attached only when the content has updating set and non-empty old
            // info. An accepted handler that passed an empty json string therefore sends no
            // custom_info.
            if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }
            // The folder adds nothing but its id, set as the request's item id; a null folder
            // leaves the item id unset.
            if (folder != null) {
                req.setItemId(folder.getId());
            }
            // The flag is sent as a request option rather than a data item, and it is sent whether
            // it is true or false.
            req.addOptionItem("supress_feed", supressFeed);
            Log.i(logTag, "uploadResourceFile(), req={}", req);
            // Returns whatever sendRequest returns right away; the created file itself reaches the
            // caller only through the callback.
            return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String message) {
                    // Every creator in this class shares this handler, so success and error
                    // replies are decoded the same way for all file types.
                    handleCreateFileResponse2(resp, callback);
                }
            });
        }
        // Reached only when an upload id is missing; the callback is not called on this path.
        Log.w(logTag, "uploadResourceFile(), generate upload id failed.");
        return null;
    }

    /**
     * Same flow as the path overload, but for a content Uri; the request differs only in sending
     * the Uri string as path and in adding the use_file_descriptor option. The Uri is checked for
     * null only, while the path overload also rejects an empty path.
     */
    @Override
    public JsonResponse uploadResourceFile(final BinderFolder folder, final Uri fileUri, final String fileName, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (fileUri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }
        Log.d(logTag, "uploadResourceFile: uri={}, fileName={}", fileUri, fileName);

        // This listener branch mirrors the one in the path overload, but its retry re-enters the
        // Uri overload.
        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> reference = new AtomicReference<JsonResponse>(null);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "uploadResourceFile(), result={}, customInfo={}", result, json);
                        if (result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // fileUri is captured unchanged, so the retry uploads the same Uri the
                            // caller passed.
                            JsonResponse res = uploadResourceFile(folder, fileUri, fileName, supressFeed, cloneTrace, callback);
                            reference.set(res);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });


            } catch (CloneNotSupportedException e) {
                // A clone failure leaves the request unsent; null is returned and the callback is
                // never reached.
                e.printStackTrace();
            }

            return reference.get();
        }

        UploadFileFeed uploadFileFeed = new UploadFileFeed();
        generateUploadFileFeed(uploadFileFeed);
        Log.i(logTag, "uploadResourceFile(), uploadId={}, uploadFileId={}", uploadFileFeed.mFeedId, uploadFileFeed.mFileId);
        // Same rule as the path overload: both ids from the feed request must be present before
        // the upload is sent.
        if (!TextUtils.isEmpty(uploadFileFeed.mFeedId) && !TextUtils.isEmpty(uploadFileFeed.mFileId)) {
            JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderObject.getObjectId());
            req.setReportProgress(true);
            // The Uri goes in the same path field the path overload uses; use_file_descriptor
            // below is the only other difference in the request.
            req.addDataItem("path", fileUri.toString());
            req.addDataItem("name", fileName == null ? "" : fileName);
            req.addDataItem("upload_id", uploadFileFeed.mFeedId);
            req.addDataItem("upload_file_id", uploadFileFeed.mFileId);
            if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }
            if (folder != null) {
                req.setItemId(folder.getId());
            }
            req.addOptionItem("supress_feed", supressFeed);
            req.addOptionItem("use_file_descriptor", Boolean.TRUE);
            Log.i(logTag, "uploadResourceFile(), req={}", req);
            return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String message) {
                    handleCreateFileResponse2(resp, callback);
                }
            });
        } else {
            // Without both ids no request is made; null is returned and the callback is not
            // called.
            Log.w(logTag, "uploadResourceFile(), generate upload id failed.");
            return null;
        }
    }

    /**
     * Turns a create or upload reply into a BinderFile that carries only the new id and the
     * binder's object id. On SUCCESS, the id comes from the item_id of the first element of the
     * file_id list when such a list exists, and otherwise from a plain file_id string. Reply codes
     * other than SUCCESS and ERROR are ignored, so the callback may never run for them.
     */
    private void handleCreateFileResponse2(JsonResponse resp, Interactor.Callback<BinderFile> callback) {
        Log.d(logTag, "handleCreateFileResponse(), response={}", resp);
        final JsonResponse.ResponseCodeType code = resp.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            // Stays null when the reply has no data or no usable id.
            BinderFile file = null;
            if (datas != null) {
                List<JsonResponseData> objects = datas.datasWithKey("file_id");
                String id;
                // When datasWithKey returns a non-empty list, only its first element is read.
                // Example: a list of two entries with item ids A and B yields id A, and B is
                // ignored.
                if (objects != null && !objects.isEmpty()) {
                    JsonResponseData obj = objects.get(0);
                    // A null first element gives a null id, so no file is built.
                    if (obj != null) {
                        id = obj.stringValueWithKey("item_id");
                    } else {
                        id = null;
                    }
                } else {
                    id = datas.stringValueWithKey("file_id");
                }

                Log.d(logTag, "handleCreateFileResponse(), id={}", id);
                // An empty id is treated the same as a missing one.
                if (!StringChecks.isEmpty(id)) {
                    file = new BinderFile();
                    file.setId(id);
                    file.setObjectId(binderObject.getObjectId());
                }
            }

            // onCompleted is called on every SUCCESS, even when file is null, so callbacks must
            // handle a null BinderFile.
            if (callback != null) {
                callback.onCompleted(file);
            }

        } else if (code == JsonResponse.ResponseCodeType.ERROR) {
            // On ERROR the server's code and description are passed on unchanged.
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Asks the server for an upload feed id and an upload file id for the current binder. On a
     * successful reply it writes them into the caller's holder. Nothing is returned; the holder is
     * touched only inside the response listener, and a failed reply or missing data leaves it as
     * it was.
     */
    @Override
    public void generateUploadFileFeed(final UploadFileFeed feed) {
        // A null holder is logged and ignored, whereas the upload methods throw on bad arguments.
        if (feed == null) {
            Log.w(logTag, "<feed> cannot be null!");
            return;
        }
        // The GET_UPLOAD_FEED_ID request carries only its own random id and the binder's object
        // id, with no file data.
        JsonRequest req = new JsonRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        Log.i(logTag, "generateUploadFileFeed(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                JsonResponse.ResponseCodeType code = resp.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        // Both ids are taken from the same reply, so a successful call leaves the
                        // holder with a matching pair.
                        feed.mFeedId = datas.stringValueWithKey("upload_feed_id");
                        feed.mFileId = datas.stringValueWithKey("upload_file_id");
                    }
                }
            }
        });
    }

    /**
     * Creates an empty whiteboard page of the given size. There is no path, so there is no path
     * check. The method returns nothing, so the outcome reaches the caller only through the
     * callback.
     */
    @Override
    public void createWhiteboardFile(final BinderFolder folder, final int width, final int height, final String name, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // Same deferral to the listener as in the upload methods, but because this method is void
        // it keeps no AtomicReference for the retry's result.
        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createWhiteboardFile(), result={}, customInfo={}", result, json);
                        if (result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // The retry passes the original width and height, so the zero defaults
                            // below are applied during the retry.
                            createWhiteboardFile(folder, width, height, name, supressFeed, cloneTrace, callback);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            // Control returns to the caller before any request is sent; the retry sends it later,
            // if the handler accepts.
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // When notifications are off for this binder, the request is marked silent. The upload
        // methods do not make this check.
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "whiteboard");
        // Zero means use the default: a width of 0 becomes 768 and a height of 0 becomes 1024, so
        // (0, 600) is sent as 768 by 600. Negative values pass through unchanged.
        req.addDataItem("width", width == 0 ? 768 : width);
        req.addDataItem("height", height == 0 ? 1024 : height);
        req.addDataItem("name", name == null ? "" : name);
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);

        Log.i(logTag, "createWhiteboardFile(), req={}", req);

        // The return value of sendRequest is dropped here; only the callback reports the result.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates a video entry from a local path with its size, its media length and optional
     * thumbnail and background paths. Returns the sendRequest response, or, on the listener path,
     * the retry's response if the handler answered before the method returned.
     */
    @Override
    @Deprecated
    public JsonResponse createVideoFile(final BinderFolder folder, final String path, final String name, final long width, final long height, final String backgroundPath, final String thumbnailPath, final long mediaLength, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> reference = new AtomicReference<JsonResponse>(null);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createVideoFile(), result={}, customInfo={}", result, json);
                        if (result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // All eleven arguments are replayed unchanged, with the clone taking
                            // the place of the null chatContent.
                            JsonResponse res = createVideoFile(folder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, supressFeed, cloneTrace, callback);
                            reference.set(res);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return reference.get();
        }
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        req.addDataItem("type", "video");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        // The optional paths are sent only when non-empty, so an empty string has the same effect
        // as null.
        if (StringChecks.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringChecks.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        // Width, height and media length are sent as given, with no defaults; a zero is sent as
        // zero.
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLength);
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createVideoFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates a geo_location entry from a path with its size, an optional thumbnail and a tag map.
     * Like the video creator, it returns the sendRequest response or, on the listener path, the
     * retry's response if the handler already ran.
     */
    @Override
    public JsonResponse createLocationFile(final BinderFolder folder, final String path, final String name, final long width, final long height, final String thumbnailPath, final Map<String, String> tags, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> reference = new AtomicReference<JsonResponse>(null);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createAudioFile(), result={}, customInfo={}", result, json);
                        if (result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // The tag map is passed to the retry by reference, so the map's
                            // contents when the handler answers are what gets sent.
                            JsonResponse res = createLocationFile(folder, path, name, width, height, thumbnailPath, tags, supressFeed, cloneTrace, callback);
                            reference.set(res);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return reference.get();
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if(this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "geo_location");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null?"":name);
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        if (StringChecks.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        // Each map entry becomes one JSON object with name and string_value. Example: {"k":"v"}
        // becomes [{"name":"k","string_value":"v"}]. An empty map still sends an empty tags list,
        // while a null map sends no tags item.
        if(tags != null) {
            List<Object> tagArray = new ArrayList<>();
            final Set<String> tagNames = tags.keySet();
            try {
                // Entries follow the iteration order of the map's key set, and each value is
                // looked up again with get.
                for (String name2 : tagNames) {
                    JSONObject e = new JSONObject();
                    e.put("name", name2);
                    e.put("string_value", tags.get(name2));
                    tagArray.add(e);
                }
            } catch (JSONException e) {
                // On a JSONException the objects built so far are still added below, so the tags
                // list can be shorter than the map.
                e.printStackTrace();
            }
            req.addDataItem("tags", tagArray);
        }

        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if(folder != null) {
            req.setItemId(folder.getId());
        }

        // As in every creator, the feed flag is added last as an option, after all data items.
        req.addOptionItem("supress_feed", supressFeed);

        Log.i(logTag, "createLocationFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates an audio entry. It builds the same request fields as the video creator except for
     * the type, but it returns void and does not turn on progress reporting.
     */
    @Override
    public void createAudioFile(final BinderFolder folder, final String path, final String name, final long width, final long height, final String backgroundPath, final String thumbnailPath, final long mediaLength, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createAudioFile(), result={}, customInfo={}", result, json);
                        if (result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // This void retry reports its outcome to the caller only through the
                            // callback.
                            createAudioFile(folder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, supressFeed, cloneTrace, callback);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // Silent marking follows the binder's notification setting, as in the other CREATE_FILE
        // requests.
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "audio");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if (StringChecks.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringChecks.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        // The media length is sent even when zero; there is no default for it.
        req.addDataItem("media_length", mediaLength);
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createAudioFile(), req={}", req);
        // The response object from sendRequest is discarded; the callback alone reports the
        // outcome.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates a clip from a path. It takes the same size, media length and optional path fields as
     * the audio creator, but sends the type "note" and turns on progress reporting.
     */
    @Override
    public void createClipFile(final BinderFolder folder, final String path, final String name, final long width, final long height, final String backgroundPath, final String thumbnailPath, final long mediaLength, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createClipFile(), result={}, customInfo={}", result, json);
                        if (result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // The retry replays every argument, with the clone as chatContent, so
                            // no second listener call happens.
                            createClipFile(folder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, supressFeed, cloneTrace, callback);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        req.addDataItem("type", "note");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if (StringChecks.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        // A background path is sent only when non-empty.
        if(StringChecks.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLength);
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createClipFile(), req={}", req);
        // The outcome reaches the caller only through handleCreateFileResponse2 and the callback.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates a web-type entry from a path. The request carries only type, path and name, plus the
     * shared custom info, folder and feed fields, without progress reporting, and the method
     * returns nothing.
     */
    @Override
    public void createWebFile(final BinderFolder folder, final String path, final String name, final int width, final int height, final String backgroundPath, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createWebFile(), result={}, customInfo={}", result, json);
                        if(result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);
                            // The retry re-enters with the same arguments and the clone, and then
                            // takes the send path directly.
                            createWebFile(folder, path, name, width, height, backgroundPath, supressFeed, cloneTrace, callback);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        // A new CREATE_FILE request with its own random id is built for each call that reaches the
        // send path.
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "web");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createWebFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates a pdf entry from a path with progress reporting. The request carries type, path and
     * name, plus the shared custom info, folder and feed fields, and the method returns nothing.
     */
    @Override
    public void createPdfFile(final BinderFolder folder, final String path, final String name, final long width, final long height, final String backgroundPath, final String thumbnailPath, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createPdfFile(), result={}, customInfo={}", result, json);
                        if(result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // The retry re-enters with the clone, so its request gets custom_info
                            // when the handler passed non-empty json.
                            createPdfFile(folder, path, name, width, height, backgroundPath, thumbnailPath, supressFeed, cloneTrace, callback);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }


        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Progress reporting is on for pdf files, as it is for uploads, video, clip and image
        // files.
        req.setReportProgress(true);
        req.addDataItem("type", "pdf");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createPdfFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates a url-type entry from a link rather than from a local path. Returns the sendRequest
     * response, or, on the listener path, the retry's response if the handler already ran.
     */
    @Override
    public JsonResponse createUrlFile(final BinderFolder folder, final String url, final String name, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // The url takes the place of the path in the emptiness check.
        if (StringChecks.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> reference = new AtomicReference<JsonResponse>(null);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createUrlFile(), result={}, customInfo={}", result, json);
                        if(result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // The retry's response is stored only for the outer return, which sees
                            // it only if handle ran before the listener returned.
                            JsonResponse res = createUrlFile(folder, url, name, supressFeed, cloneTrace, callback);
                            reference.set(res);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return reference.get();
        }


        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "url");
        req.addDataItem("url", url);
        // This is the only creator that leaves an empty or null name out entirely instead of
        // sending the empty string.
        if (!StringChecks.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createUrlFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }

    /**
     * Creates an image entry from a path with its size, an optional thumbnail and an optional
     * original_path, with progress reporting. Returns the sendRequest response, or, on the
     * listener path, the retry's response if the handler already ran.
     */
    @Override
    public JsonResponse createImageFile(final BinderFolder folder, final String path, final String name, final long width, final long height, final String thumbnailPath, final String originalPath, boolean supressFeed, final ChatContent chatContent, final Interactor.Callback<BinderFile> callback) {
        if (binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringChecks.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (chatContentListener != null && chatContent == null) {
            final ChatContentImpl chatContentImpl = new ChatContentImpl();
            chatContentImpl.setType(ChatContent.ChatContentType.File);
            final AtomicReference<JsonResponse> reference = new AtomicReference<JsonResponse>(null);

            try {
                final ChatContent cloneTrace = chatContentImpl.clone();
                chatContentListener.onCreateCustomChatContent(chatContentImpl, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String json) {
                        Log.i("Geotagging", "createImageFile(), result={}, customInfo={}", result, json);
                        if(result) {
                            ((ChatContentImpl)cloneTrace).setOldCustomInfo(json);
                            ((ChatContentImpl)cloneTrace).setUpdating(true);

                            // All ten arguments are replayed, with the clone in place of
                            // chatContent, so the send path runs on the retry.
                            JsonResponse res = createImageFile(folder, path, name, width, height, thumbnailPath, originalPath, supressFeed, cloneTrace, callback);
                            reference.set(res);
                        } else {
                            if(callback != null) {
                                callback.onError(403, "user cancelled");
                            }
                        }
                    }
                });

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return reference.get();
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (this.binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        req.addDataItem("type", "image");
        // Image width and height are sent as given; unlike the whiteboard creator, zero gets no
        // default.
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if (!StringChecks.isEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if(chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        // Like the thumbnail, original_path is optional and skipped when empty; originalPath ""
        // sends no original_path item.
        if (!StringChecks.isEmpty(originalPath)) {
            req.addDataItem("original_path", originalPath);
        }
        req.addOptionItem("supress_feed", supressFeed);
        Log.i(logTag, "createImageFile(), req={}", req);
        // As in the other creators that return a value, the caller gets the immediate sendRequest
        // response, while the BinderFile arrives through the callback.
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                handleCreateFileResponse2(resp, callback);
            }
        });
    }
}
