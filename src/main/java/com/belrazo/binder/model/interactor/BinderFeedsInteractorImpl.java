/*
 * Sends one binder's chat requests to the SDK and keeps the binder's feeds cached in memory. Each
 * public method builds a JsonRequest under a fresh UUID, sends it, and reports the response to a
 * per-call Interactor.Callback as onCompleted or onError. init must run first, because nearly
 * every request reads the stored binder's object id. subscribeAllFeeds and subscribePendingInvites
 * take an initial list of ids into feedsById or inviteFeedsById, then turn pushed ADD, UPDATE and
 * DELETE operations into calls on the OnBinderFeedCallback given to init. The send methods can
 * first pass content to an optional custom chat content listener, which may attach custom info or
 * cancel the send, and then they call themselves again to build the request.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.CustomChatContentHandler;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * <p>The Default implementation of {@link BinderFeedsInteractor}.</p>
 */
public class BinderFeedsInteractorImpl implements BinderFeedsInteractor {
    private static final String TAG = BinderFeedsInteractorImpl.class.getSimpleName();

    /**
     * Obtained once in the constructor and used for every request, every subscription and every
     * listener registration this instance makes.
     */
    private final MxBinderSdk sdk;

    /**
     * Long-lived listener for pushed feed changes and the too-many-feeds event, separate from the
     * per-call Interactor.Callback that each request method takes. If it is null, pushed changes
     * still update the caches but no one is told about them.
     */
    private BinderFeedsInteractor.OnBinderFeedCallback callback;
    /**
     * Set by init. Every method that reads binder.getObjectId() needs init to have run first;
     * until then the field is null and those calls throw NullPointerException.
     */
    private BinderObject binder;

    /**
     * Id of the active all-feeds subscription, or null when there is none. The same UUID is both
     * the key of the registered listener and the id of the subscribe request, and that is how
     * pushed responses reach that listener.
     */
    private String feedsSubscribeId;
    /**
     * Plays the same role for the pending-invites subscription. It is cleared to null by
     * unsubscribePendingInvites.
     */
    private String pendingInvitesSubscribeId;

    // all feeds of the binder mapped by their id.
    private Map<String, BinderFeed> feedsById;

    // pending invite (delegate) feeds mapped by their id.
    private Map<String, BinderFeed> inviteFeedsById;
    /**
     * When non-null, the text, update, forward and voice sends first hand a ChatContent to this
     * listener and wait for its handler before sending anything.
     */
    private OnCustomChatContentListener customChatContentListener;

    /**
     * Takes the SDK from SdkFactory at construction; the binder and the callback stay unset until
     * init.
     */
    public BinderFeedsInteractorImpl() {
        this.sdk = SdkFactory.getBinderSdk();

        this.feedsById = new HashMap<>();
        this.inviteFeedsById = new HashMap<>();
    }

    @Override
    public void init(BinderObject binder, OnBinderFeedCallback callback) {
        // Only stores the two references. No request is sent, and subscriptions made before this
        // call stay registered.
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void cleanup() {
        // Unregisters the feed and pending-invite subscriptions and drops the listener, so later
        // sends go straight to the server.
        unsubscribeAllFeeds();
        unsubscribePendingInvites();

        // feedsById and inviteFeedsById keep their entries, so feeds cached before cleanup are
        // still reused by later calls on this instance.
        this.customChatContentListener = null;
    }

    @Override
    public void sendTextMessage(String text, String richText, List<String> mentionedUserIds, Interactor.Callback<Void> callback) {
        // Convenience overload with no original entity and no preset content, so the custom
        // content listener, if one is set, is consulted.
        sendTextMessage(text, richText, mentionedUserIds, null, null, callback);
    }

    /**
     * Send text message to the binder. If original is not null, it is sent as the original
     * comment, signature, file, session or transaction of the message.
     *
     * @param text     The text message content.
     * @param richText The rich text body.
     * @param content  The custom chat content.
     */
    @Override
    public void sendTextMessage(final String text, final String richText, final List<String> mentionedUserIds, final EntityBase original, ChatContent content, final Interactor.Callback<Void> callback) {
        // At least one of text or richText must be non-empty. The check runs before the listener
        // step, so a bad call throws synchronously and never reaches the listener.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // The listener branch runs only on the first pass. The handler calls this method again
        // with non-null content, which skips the branch. Content supplied by a caller also skips
        // it, even when a listener is set.
        if (this.customChatContentListener != null && content == null) {
            ChatContentImpl chatContent = new ChatContentImpl();
            chatContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                // The listener receives chatContent, but the clone is what gets sent. Changes the
                // listener makes to its argument are therefore not carried into the request; only
                // the customInfo string given to handle is.
                final ChatContent clonedContent = chatContent.clone();
                customChatContentListener.onCreateCustomChatContent(chatContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "sendTextMessage(), result={}, customInfo={}", result, customInfo);
                        // Example: handle(true, "x") sets the clone's old custom info to x and
                        // marks it updating, so the repeated call adds custom_info x to the
                        // request. handle(false, anything) reports 403 "user cancelled" and sends
                        // nothing.
                        if (result) {
                            ((ChatContentImpl) clonedContent).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) clonedContent).setUpdating(true);
                            sendTextMessage(text, richText, mentionedUserIds, original, clonedContent, callback);
                        } else if (callback != null) {
                            callback.onError(403, "user cancelled");
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                // If cloning throws, the stack trace is printed and the return below ends the
                // call: no request is sent and the callback is never invoked.
                e.printStackTrace();
            }
            return;
        }
        // Reached on the second pass, or on the only pass when no listener is set or the caller
        // supplied content.
        JsonRequest request = new JsonRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // The silent flag follows the SDK's notification setting for this binder's object id,
        // looked up on every send.
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }
        if (StringUtils.isNotEmpty(text)) {
            // Text and rich text are both sent when present, each with surrounding whitespace
            // trimmed.
            request.addDataItem("text", text.trim());
        }
        if (StringUtils.isNotEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            // Mentions are added only for a non-null, non-empty list, so null and an empty list
            // produce the same request.
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        // custom_info is sent only when the content is marked updating and carries non-empty info.
        // An empty customInfo from the listener therefore sends the message without that key.
        if (content != null && content.isUpdating() && !TextUtils.isEmpty(content.getOldCustomInfo())) {
            request.addDataItem("custom_info", content.getOldCustomInfo());
        }
        // The types are checked in this order and the first match wins, so an entity matching
        // several types is sent under the earliest key. Null or any other type adds nothing. For a
        // UserBinder the binder id is sent instead of the entity id.
        if (original instanceof BinderComment) {
            request.addDataItem("original_comment", original.getId());
        } else if (original instanceof SignatureFile) {
            request.addDataItem("original_signature", original.getId());
        } else if (original instanceof BinderFile) {
            request.addDataItem("original_file", original.getId());
        } else if (original instanceof UserBinder) {
            request.addDataItem("original_session", ((UserBinder) original).getBinderId());
        } else if (original instanceof BinderTransaction) {
            request.addDataItem("original_transaction", original.getId());
        }

        Log.d(TAG, "sendTextMessage(), req={}", request);
        // The response handling is the same as in the other send methods: the callback is
        // optional, and completion passes null because the result type is Void.
        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateTextMessage(final BinderFeed feed, final String text, final String richText, final List<String> mentionedUserIds, ChatContent content, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // The comment is read before the listener step because its current custom info seeds the
        // content the listener sees. A feed without a comment is still sent, but without
        // comment_id.
        final BinderComment comment = feed.getBinderComment();

        if (this.customChatContentListener != null && content == null) {
            ChatContentImpl chatContent = new ChatContentImpl();
            chatContent.setType(ChatContent.ChatContentType.TextMessage);
            if (comment != null) {
                // Unlike sendTextMessage, the listener is shown the existing custom info with the
                // updating flag already set, so it can revise the value instead of starting from
                // nothing.
                chatContent.setOldCustomInfo(comment.getCustomInfo());
            }
            chatContent.setUpdating(true);
            try {
                final ChatContent clonedContent = chatContent.clone();
                customChatContentListener.onCreateCustomChatContent(chatContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "updateTextMessage(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) clonedContent).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) clonedContent).setUpdating(true);
                            // The repeated call carries the clone, whose old custom info now holds
                            // the listener's result instead of the comment's original value, and
                            // it skips the listener branch.
                            updateTextMessage(feed, text, richText, mentionedUserIds, clonedContent, callback);
                        } else if (callback != null) {
                            callback.onError(403, "user cancelled");
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        // Follows the same silent and custom_info rules as sendTextMessage. No original entity is
        // ever attached to an update.
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }
        if (content != null && content.isUpdating() && !TextUtils.isEmpty(content.getOldCustomInfo())) {
            request.addDataItem("custom_info", content.getOldCustomInfo());
        }
        if (comment != null) {
            request.addDataItem("comment_id", comment.getId());
        }
        if (StringUtils.isNotEmpty(text)) {
            request.addDataItem("text", text.trim());
        }
        if (StringUtils.isNotEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        request.addDataItem("is_modified", Boolean.TRUE);
        Log.d(TAG, "updateTextMessage(), req={}", request);
        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public BinderFeed createVoiceMessageFeed(String filePath) {
        // One timestamp is used for the created and updated times of both the feed and its
        // comment, so the placeholder shows a single time.
        final long currentTime = System.currentTimeMillis();

        // A separate FileImportInteractor bound to the same binder supplies the feed id and the
        // file id for the local placeholder.
        FileImportInteractor importInteractor = new FileImportInteractorImpl();
        importInteractor.init(binder);
        FileImportInteractor.UploadFileFeed uploadFileFeed = new FileImportInteractor.UploadFileFeed();
        importInteractor.generateUploadFileFeed(uploadFileFeed);
        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath, uploadFileFeed.mFeedId, uploadFileFeed.mFileId);

        // Type 102 matches the case in deleteFeed that deletes through the attached comment, so
        // this placeholder is deleted through its comment.
        BinderFeed feed = new BinderFeed(true);
        feed.setId(uploadFileFeed.mFeedId);
        feed.setObjectId(binder.getObjectId());
        feed.setType(102);
        feed.setActor(binder.getMyselfInTeam());
        feed.setCreatedTime(currentTime);
        feed.setUpdatedTime(currentTime);

        BinderComment comment = new BinderComment(true);
        comment.setHasMedia(true);
        // The comment takes the generated file id and the feed takes the generated feed id. The
        // local recording path becomes the comment's resource path.
        comment.setId(uploadFileFeed.mFileId);
        comment.setObjectId(binder.getObjectId());
        comment.setCreatedTime(currentTime);
        comment.setUpdatedTime(currentTime);
        comment.setResourcePath(filePath);
        feed.setBinderComment(comment);

        // Caching under the generated id lets a later ADD push for the same id reuse this instance
        // and clear its offline flags in handleFeedsUpdated. It also lets deleteFeed find the
        // instance in feedsById.
        feedsById.put(feed.getId(), feed);
        return feed;
    }

    @Override
    public void sendVoiceMessage(BinderFeed feed, String filePath, long duration, String text, final Interactor.Callback<Void> callback) {
        // Convenience overload with no original entity and no preset content, so the custom
        // content listener, if one is set, is consulted.
        sendVoiceMessage(feed, filePath, duration, text, null, null, callback);
    }

    /**
     * Send voice message. If original is not null, it is sent as the original comment,
     * signature, file, session or transaction of the message.
     *
     * @param feed     The uploading voice feed.
     * @param filePath The voice recorded file.
     * @param duration The voice recorded duration.
     * @param text     The comment.
     * @param content  The custom chat content.
     */
    @Override
    public void sendVoiceMessage(BinderFeed feed, final String filePath, final long duration, final String text, final EntityBase original, ChatContent content, final Interactor.Callback<Void> callback) {
        // Only the file path is checked, and text may be empty. feed must also be non-null, since
        // its id is sent as upload_id; passing the placeholder from createVoiceMessageFeed ties
        // this request to that cached feed.
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        // Uses the same listener round trip as sendTextMessage, with VoiceMessage as the content
        // type. The same recursion rules apply: content from the handler or from the caller skips
        // this branch.
        if (this.customChatContentListener != null && content == null) {
            ChatContentImpl chatContent = new ChatContentImpl();
            chatContent.setType(ChatContent.ChatContentType.VoiceMessage);
            try {
                final ChatContent clonedContent = chatContent.clone();
                customChatContentListener.onCreateCustomChatContent(chatContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "sendVoiceMessage(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) clonedContent).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) clonedContent).setUpdating(true);
                            sendVoiceMessage(feed, filePath, duration, text, original, clonedContent, callback);
                        } else if (callback != null) {
                            callback.onError(403, "user cancelled");
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        // Unlike the text sends, this request does not check the notification setting, and it
        // sends text untrimmed.
        JsonRequest request = new JsonRequest("UPLOAD_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (!StringUtils.isEmpty(text)) {
            request.addDataItem("text", text);
        }
        if (content != null && content.isUpdating() && !TextUtils.isEmpty(content.getOldCustomInfo())) {
            request.addDataItem("custom_info", content.getOldCustomInfo());
        }
        // path, duration and upload_id are always present. duration is sent as given, with no
        // range check.
        request.addDataItem("path", filePath);
        request.addDataItem("duration", duration);
        request.addDataItem("upload_id", feed.getId());
        if (original instanceof BinderComment) {
            request.addDataItem("original_comment", original.getId());
        } else if (original instanceof SignatureFile) {
            request.addDataItem("original_signature", original.getId());
        } else if (original instanceof BinderFile) {
            request.addDataItem("original_file", original.getId());
        } else if (original instanceof UserBinder) {
            request.addDataItem("original_session", ((UserBinder) original).getBinderId());
        } else if (original instanceof BinderTransaction) {
            request.addDataItem("original_transaction", original.getId());
        }

        Log.d(TAG, "sendVoiceMessage(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cancelUploadingFeed(BinderFeed feed, Interactor.Callback<Void> callback) {
        // A null feed only logs a warning; the callback is not invoked.
        if (feed == null) {
            Log.w(TAG, "cancelUploadingFeed(), <feed> must not be null!");
            return;
        }

        // Only feeds with a file are cancelled. For a feed without a file nothing is sent and the
        // callback is never called.
        BinderFile file = feed.getFile();
        if (file != null) {
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            // A throwaway BinderFileFolderInteractor, initialised with only the binder, carries
            // out the cancel and reports to this callback.
            interactor.init(binder, null, null);
            interactor.cancelUploadingFile(file, callback);
        }
    }

    @Override
    public void retrieveFeeds(Long startFeedId, Integer prev, Integer next, Interactor.Callback<Collection<BinderFeed>> callback) {
        JsonRequest request = new JsonRequest("GET_FEEDS_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // Each null paging argument is left out of the request, so any combination of start,
        // previous count and next count can be sent.
        if (startFeedId != null) {
            request.addDataItem("start_feed", startFeedId);
        }
        if (prev != null) {
            request.addDataItem("prev_count", prev);
        }
        if (next != null) {
            request.addDataItem("next_count", next);
        }

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // callback is used without a null check here, so this method requires one.
                    // Parsed feeds are merged into feedsById, so pages that overlap return the
                    // same cached instances.
                    callback.onCompleted(parseFeedList(response, binder.getObjectId()));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void forwardTextMessage(final String text, String richText, ChatContent content, final Interactor.Callback<Void> callback) {
        // Same non-empty precondition as sendTextMessage, checked before the listener step.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        if (this.customChatContentListener != null && content == null) {
            ChatContentImpl chatContent = new ChatContentImpl();
            chatContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                final ChatContent clonedContent = chatContent.clone();
                customChatContentListener.onCreateCustomChatContent(chatContent, new CustomChatContentHandler() {
                    @Override
                    public void handle(boolean result, String customInfo) {
                        Log.i("Geotagging", "forwardTextMessage(), result={}, customInfo={}", result, customInfo);
                        if (result) {
                            ((ChatContentImpl) clonedContent).setOldCustomInfo(customInfo);
                            ((ChatContentImpl) clonedContent).setUpdating(true);
                            forwardTextMessage(text, richText, clonedContent, callback);
                        } else if (callback != null) {
                            callback.onError(403, "user cancelled");
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        // The target board goes in the to_board_id data item instead of the request's object id.
        JsonRequest request = new JsonRequest("CREATE_INSTANT_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("to_board_id", binder.getObjectId());
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }
        // Text wins: rich text is sent only when text is empty, whereas sendTextMessage sends
        // both. Example: text "hi" with rich text "<b>hi</b>" sends only text "hi".
        if (StringUtils.isNotEmpty(text)) {
            request.addDataItem("text", text.trim());
        } else if (StringUtils.isNotEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }
        if (content != null && content.isUpdating() && !TextUtils.isEmpty(content.getOldCustomInfo())) {
            request.addDataItem("custom_info", content.getOldCustomInfo());
        }

        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteFeed(BinderFeed feed, boolean anyway, Interactor.Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "deleteFeed(), <feed> cannot be null!");
            return;
        }

        // An offline feed that is still cached is dropped locally and announced through
        // onBinderFeedsDeleted, with no server request and no call to the per-call callback. If it
        // was not cached, or no OnBinderFeedCallback is set, the method goes on to the server
        // paths below.
        if (feed.isOffline()) {
            BinderFeed removed = feedsById.remove(feed.getId());
            if (removed != null && this.callback != null) {
                this.callback.onBinderFeedsDeleted(Arrays.asList(removed));
                return;
            }
        }

        // anyway skips the type switch and deletes whatever resource the feed refers to, by feed
        // id.
        if (anyway) {
            deleteFeedResource(feed, callback);
            return;
        }

        // Each listed feed type is deleted through the entity that holds its data. Any other type
        // sends nothing and leaves the callback uncalled.
        int feedType = feed.getType();
        switch (feedType) {
            // feeds that carry a file
            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300: {
                // Only the attached file is deleted, through a one-off BinderFileFolderInteractor.
                // A feed of these types without a file sends nothing.
                BinderFile file = feed.getFile();
                if (file != null) {
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.init(binder, null, null);
                    interactor.deleteFiles(Arrays.asList(file), callback);
                }
            }
            break;
            // voice message comment
            case 102: {
                // Voice message feeds, including the placeholder built by createVoiceMessageFeed,
                // are deleted through their comment. Nothing happens if the feed has no comment.
                BinderComment comment = feed.getBinderComment();
                if (comment != null) {
                    deleteComment(comment, callback);
                }
            }
            break;
            // todo feeds
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610: {
                BinderTodo todo = feed.getTodo();
                if (todo != null) {
                    TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
                    interactor.init(todo, null);
                    interactor.deleteTodo(callback);
                }
            }
            default:
                break;
        }
    }

    @Override
    public void setCustomChatContentListener(OnCustomChatContentListener listener) {
        // Affects only later sends. Passing null turns off the listener step for every send
        // method.
        this.customChatContentListener = listener;
    }

    @Override
    public void setFavorite(BinderFeed feed, boolean favorite, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        // One request type for each direction. It is addressed by the feed's own object id and id,
        // not by the binder given to init.
        String method = favorite ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE";
        JsonRequest request = new JsonRequest(method);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());

        Log.d(TAG, "setFavorite(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createWebAppToken(BinderFeed feed, final Interactor.Callback<String> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        JsonRequest request = new JsonRequest("BOARD_CREATE_WEBAPP_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        // Like setFavorite, this targets the feed's own binder, and the feed id goes in as the
        // item id.
        request.setItemId(feed.getId());

        Log.d(TAG, "createWebappToken(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // The token is read from account_link_token and passed to the callback
                    // unchanged.
                    String token = data.stringValueWithKey("account_link_token");
                    if (callback != null) {
                        callback.onCompleted(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setFeedStatus(BinderFeed feed, int status, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "setFeedStatus(), <feed> must not be null!");
            return;
        }

        JsonRequest request = new JsonRequest("FEED_SET_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        // status is sent exactly as given. A null feed above only logs a warning and never calls
        // the callback.
        request.addDataItem("status", status);

        Log.d(TAG, "setFeedStatus(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void copyFeedResource(BinderFeed feed, String newBoardName, final Interactor.Callback<Void> callback) {
        // A null feed or an empty board name only logs and returns, without calling the callback.
        if ((feed == null) || (StringUtils.isEmpty(newBoardName))) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        // Copies into a newly named board; the other two overloads name an existing board by
        // to_board_id instead.
        request.addDataItem("to_new_board_name", newBoardName);

        Log.d(TAG, "copyFeedResource(), req={}", request);

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createTodo(String name, String note, List<String> invitees, final Interactor.Callback<BinderTodo> callback) {
        // Only name is required. note is optional, and the invitees are sent under
        // mentioned_user_ids when the list is non-empty.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest request = new JsonRequest("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        request.addDataItem("name", name);
        if (!StringUtils.isEmpty(note)) {
            request.addDataItem("note", note);
        }
        if (invitees != null && !invitees.isEmpty()) {
            request.addDataItem("mentioned_user_ids", invitees);
        }

        Log.d(TAG, "createTodo(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo todo = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String todoId = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(todoId);
                        todo.setObjectId(binder.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(todo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void subscribePendingInvites(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Any earlier pending-invites listener is unregistered first, so at most one such listener
        // per instance stays registered.
        unsubscribePendingInvites();

        // The new UUID is both the listener key and the request id below, and that is how replies
        // reach this listener. Registering before sending means the listener already exists when
        // the first reply comes back.
        this.pendingInvitesSubscribeId = UUID.randomUUID().toString();
        //register the subscriber
        sdk.registerSubscribeListener(pendingInvitesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            // onExecute builds the full invite list for the per-call callback. onResponse applies
            // pushed operations and reports them to the OnBinderFeedCallback.
            @Override
            public void onExecute(JsonResponse response, String resourcePath) {
                handleSubscribedPendingInvites(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                handlePendingInvitesUpdated(response);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(pendingInvitesSubscribeId);
        request.setSubscribe(true);
        request.setObjectId(binder.getObjectId());
        // Requests the delegate_feeds property with the subscribe flag set, so further responses
        // arrive under the same request id.
        request.addDataItem("property", "delegate_feeds");
        Log.d(TAG, "subscribePendingInvites(), request={}", request);

        sdk.sendLongRequest(request);
    }

    @Override
    public void subscribeAllFeeds(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Any earlier all-feeds listener is unregistered first, so at most one all-feeds listener
        // per instance stays registered.
        unsubscribeAllFeeds();

        this.feedsSubscribeId = UUID.randomUUID().toString();
        //register the subscriber
        sdk.registerSubscribeListener(feedsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String resourcePath) {
                handleSubscribedFeeds(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                handleFeedsUpdated(response);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        request.setRequestId(feedsSubscribeId);
        request.setSubscribe(true);
        request.setObjectId(binder.getObjectId());
        Log.d(TAG, "subscribeAllFeeds(), request={}", request);

        sdk.sendLongRequest(request);
    }

    private void unsubscribeAllFeeds() {
        // Only the local listener is unregistered. The id is then cleared, so repeated calls do
        // nothing.
        if (StringUtils.isNotEmpty(feedsSubscribeId)) {
            sdk.unregisterSubscribeListener(feedsSubscribeId);
            feedsSubscribeId = null;
        }
    }

    private void unsubscribePendingInvites() {
        // Same as above for the invites subscription.
        if (StringUtils.isNotEmpty(pendingInvitesSubscribeId)) {
            sdk.unregisterSubscribeListener(pendingInvitesSubscribeId);
            pendingInvitesSubscribeId = null;
        }
    }

    private void deleteFeedResource(BinderFeed feed, Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_DELETE_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // Called only from deleteFeed when anyway is true. The resource is addressed by feed id
        // within the binder set by init.
        request.addDataItem("feed_id", feed.getId());

        Log.d(TAG, "deleteFeedResource(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // comment must be non-null, because its id is read while the request is built.
        request.addDataItem("comment_id", comment.getId());

        Log.d(TAG, "deleteComment(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    private void handlePendingInvitesUpdated(JsonResponse response) {
        // Unsuccessful responses and responses without data are ignored, and nothing is reported.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<BinderFeed> updates = null;
                List<BinderFeed> creates = null;
                List<BinderFeed> deletes = null;

                List<JsonResponseData> feeds = data.datasWithKey("delegate_feeds");
                if (feeds != null) {
                    String id = null;
                    String operation = null;

                    for (JsonResponseData item : feeds) {
                        id = item.stringValueWithKey("id");
                        operation = item.stringValueWithKey("operation");

                        // ADD reuses a cached invite or creates and caches a new one, and reports
                        // it as created either way. Two ADDs for the same id in one response add
                        // the same instance twice.
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = inviteFeedsById.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binder.getObjectId());
                                inviteFeedsById.put(id, feed);
                            }
                            if (creates == null) {
                                creates = new ArrayList<>();
                            }

                            creates.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE and DELETE act only on invites already in the cache; unknown
                            // ids are skipped.
                            BinderFeed feed = inviteFeedsById.get(id);
                            if (feed != null) {
                                if (updates == null) {
                                    updates = new ArrayList<>();
                                }

                                updates.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed feed = inviteFeedsById.remove(id);
                            if (feed != null) {
                                if (deletes == null) {
                                    deletes = new ArrayList<>();
                                }

                                deletes.add(feed);
                            }
                        }
                    }
                }

                // Notifications go out as updates, then creates, then deletes, each only when
                // non-empty. Example: ADD a, DELETE b (cached) and UPDATE c (unknown) give
                // onBinderFeedsCreated([a]) and then onBinderFeedsDeleted([b]). Any other
                // operation is ignored.
                if (callback != null) {
                    if (updates != null && !updates.isEmpty()) {
                        callback.onBinderFeedsUpdated(updates);
                    }

                    if (creates != null && !creates.isEmpty()) {
                        callback.onBinderFeedsCreated(creates);
                    }

                    if (deletes != null && !deletes.isEmpty()) {
                        callback.onBinderFeedsDeleted(deletes);
                    }
                }
            }
        }
    }

    private void handleFeedsUpdated(JsonResponse response) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Events are scanned first. A BOARD_TOO_MANY_FEEDS event triggers
                // onBinderTooManyFeeds and returns, so feed operations in the same response are
                // not applied to feedsById or reported.
                List<JsonResponseData> events = data.datasWithKey("event");
                if (events != null) {
                    String eventName = null;
                    for (JsonResponseData event : events) {
                        eventName = event.stringValueWithKey("name");
                        if (TextUtils.equals(eventName, "BOARD_TOO_MANY_FEEDS")) {
                            if (callback != null) {
                                callback.onBinderTooManyFeeds();
                            }
                            return;
                        }
                    }
                }

                List<BinderFeed> updates = null;
                List<BinderFeed> creates = null;
                List<BinderFeed> deletes = null;

                List<JsonResponseData> feeds = data.datasWithKey("feeds");
                if (feeds != null) {
                    String id = null;
                    String operation = null;
                    JsonResponseData uploadFileEvent = null;
                    for (JsonResponseData item : feeds) {
                        id = item.stringValueWithKey("id");
                        // Read again for every item, so it is null for items without an event and
                        // never carries over from an earlier item.
                        uploadFileEvent = item.dataWithKey("event");
                        operation = item.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            // An existing entry, such as the placeholder from
                            // createVoiceMessageFeed, is reused, and the offline flags of the feed
                            // and its comment are cleared. The local instance thus becomes the
                            // server-backed one without being replaced.
                            BinderFeed feed = feedsById.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binder.getObjectId());
                                feedsById.put(id, feed);
                            } else {
                                BinderComment comment = feed.getBinderComment();
                                if (comment != null) {
                                    comment.setIsOffline(false);
                                }
                                feed.setIsOffline(false);
                            }
                            if (creates == null) {
                                creates = new ArrayList<>();
                            }

                            // Special feeds are cached but left out of the created list. The
                            // creates list may then be empty, and the isEmpty check below covers
                            // that case.
                            if (!isSpecialFeed(feed)) {
                                creates.add(feed);
                            }
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = feedsById.get(id);
                            // An UPDATE for an unknown id still produces an instance to report,
                            // but that instance is not put into feedsById, so the next push for
                            // that id creates another one.
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binder.getObjectId());
                            }
                            if (updates == null) {
                                updates = new ArrayList<>();
                            }

                            updates.add(feed);

                            // Upload progress arrives on UPDATE items that carry a FILE_UPLOAD
                            // event. UPLOADING sets convert status 10 plus the progress narrowed
                            // to float, DONE sets 30 and ERROR sets 40. Any other status leaves
                            // the feed unchanged.
                            if (uploadFileEvent != null) {
                                String eventName = uploadFileEvent.stringValueWithKey("name");
                                if ("FILE_UPLOAD".equals(eventName)) {
                                    String status = uploadFileEvent.stringValueWithKey("upload_status");
                                    if ("UPLOADING".equals(status)) {
                                        float progress = (float) uploadFileEvent.doubleValueWithKey("progress");
                                        feed.setConvertStatus(10);
                                        feed.setFileUploadProgress(progress);
                                    } else if ("DONE".equals(status)) {
                                        feed.setConvertStatus(30);
                                    } else if ("ERROR".equals(status)) {
                                        feed.setConvertStatus(40);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the feed from the cache and reports only feeds that
                            // were cached.
                            BinderFeed feed = feedsById.remove(id);
                            if (feed != null) {
                                if (deletes == null) {
                                    deletes = new ArrayList<>();
                                }

                                deletes.add(feed);
                            }
                        }
                    }
                }

                // Same order as for invites: updates, then creates, then deletes. Only the ADD
                // path filters out special feeds; the update and delete lists do not.
                if (callback != null) {
                    if (updates != null && !updates.isEmpty()) {
                        callback.onBinderFeedsUpdated(updates);
                    }

                    if (creates != null && !creates.isEmpty()) {
                        callback.onBinderFeedsCreated(creates);
                    }

                    if (deletes != null && !deletes.isEmpty()) {
                        callback.onBinderFeedsDeleted(deletes);
                    }
                }
            }
        }
    }

    /**
     * Builds the full invite list in the order the server gives, reusing cached instances so that
     * later pushes change the same objects the caller holds.
     */
    private void handleSubscribedPendingInvites(JsonResponse response, final Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> items = data.datasWithKey("delegate_feeds");
                if (items != null) {
                    String id = null;
                    for (JsonResponseData item : items) {
                        id = item.stringValueWithKey("id");
                        BinderFeed feed = inviteFeedsById.get(id);
                        if (feed == null) {
                            feed = BinderFeed.newInstance(id, binder.getObjectId());
                            inviteFeedsById.put(id, feed);
                        }
                        feeds.add(feed);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(feeds);
                }
            } else {
                // A successful response without data is still reported as an error, with the
                // response's error code and description.
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleSubscribedFeeds(JsonResponse response, final Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            // Ids come as a string array read directly from the response under data, unlike the
            // other handlers, which go through getDatas.
            String[] items = response.stringArrayValueWithKey("data");
            if (items != null) {
                BinderFeed feed = null;
                for (String id : items) {
                    feed = feedsById.get(id);
                    if (feed == null) {
                        // New entries are made with the no-argument constructor and given only an
                        // id and an object id. The push handlers use BinderFeed.newInstance
                        // instead.
                        feed = new BinderFeed();
                        feed.setId(id);
                        feed.setObjectId(binder.getObjectId());
                        feedsById.put(id, feed);
                    }

                    // Special feeds stay cached but are not handed to the caller.
                    if (!isSpecialFeed(feed)) {
                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private List<BinderFeed> parseFeedList(JsonResponse response, String objectId) {
        // Stays empty when the response has no data or no feeds array, so callers always receive a
        // list, never null.
        List<BinderFeed> result = new ArrayList<>(0);
        JsonResponseData data = response.getDatas();
        if (data != null) {
            List<String> json = data.stringArrayValueWithKey("feeds");
            if (json != null) {
                result = new ArrayList<>(json.size());
                for (String string : json) {
                    try {
                        // Each element is a JSON string, and only its id is read; the cached
                        // instance for that id is returned, or a new one is cached.
                        String fid = new JSONObject(string).getString("id");

                        BinderFeed feed = feedsById.get(fid);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(fid);
                            feed.setObjectId(binder.getObjectId());
                            feedsById.put(fid, feed);
                        }

                        if (!isSpecialFeed(feed)) {
                            result.add(feed);
                        }
                    } catch (Exception e) {
                        // A malformed element is skipped after printing the stack trace, and the
                        // loop goes on. Example: elements {"id":"a"} and not-json give a list
                        // containing only feed a.
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private static boolean isSpecialFeed(BinderFeed feed) {
        // Feeds of type 810 are kept in feedsById but left out of the lists from
        // handleSubscribedFeeds, parseFeedList and the ADD path of handleFeedsUpdated.
        return feed.getType() == 810;
    }

    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder toBinder, final Interactor.Callback<Void> callback) {
        if ((feed == null) || (toBinder == null)) {
            // A null feed or a null target binder only logs and returns, without calling the
            // callback.
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        // The target binder is named by its binder id, the same value sendTextMessage sends for an
        // original session.
        request.addDataItem("to_board_id", toBinder.getBinderId());

        Log.d(TAG, "copyFeedResource(), req={}", request);

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder toBinder, BinderFolder folder, final Interactor.Callback<Void> callback) {
        if ((feed == null) || (toBinder == null)) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        request.addDataItem("to_board_id", toBinder.getBinderId());
        // folder is optional; without it the request is the same one the two-argument UserBinder
        // overload sends.
        if (folder != null) {
            request.addDataItem("to_folder_id", folder.getId());
        }

        Log.d(TAG, "copyFeedResource(), req={}", request);

        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String resourcePath) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}
