/*
 * Declares the chat feed operations on one binder: init takes the binder and the callback that
 * hears feed changes, and cleanup is its counterpart. Each operation reports through a Callback
 * typed by its result, such as Void, String, BinderTodo or a collection of feeds.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Collection;
import java.util.List;

/**
 * The chat feed of one binder: sending, editing and deleting messages, paging through the
 * history, and following the feeds as they change.
 */
public interface BinderFeedsInteractor extends Interactor {
    /**
     * Changes of the followed feeds.
     */
    interface OnBinderFeedCallback {
        void onBinderFeedsUpdated(List<BinderFeed> feeds);

        void onBinderFeedsCreated(List<BinderFeed> feeds);

        void onBinderFeedsDeleted(List<BinderFeed> feeds);

        /**
         * Takes no feeds, unlike the three list events above it.
         */
        void onBinderTooManyFeeds();
    }

    void init(BinderObject binder, OnBinderFeedCallback callback);

    void cleanup();

    void sendTextMessage(String text, String richText, List<String> mentionedUserIds, Callback<Void> callback);

    /**
     * The longer overload also carries an original entity and a ChatContent along with the text.
     */
    void sendTextMessage(String text, String richText, List<String> mentionedUserIds, EntityBase original, ChatContent content, Callback<Void> callback);

    void updateTextMessage(BinderFeed feed, String text, String richText, List<String> mentionedUserIds, ChatContent content, Callback<Void> callback);

    /**
     * Returns a BinderFeed, the type sendVoiceMessage takes as its first argument, made from the
     * recorded file's path.
     */
    BinderFeed createVoiceMessageFeed(String filePath);

    void sendVoiceMessage(BinderFeed feed, String filePath, long duration, String text, Callback<Void> callback);

    void sendVoiceMessage(BinderFeed feed, String filePath, long duration, String text, EntityBase original, ChatContent content, Callback<Void> callback);

    void cancelUploadingFeed(BinderFeed feed, Callback<Void> callback);

    /**
     * The paging arguments are boxed, so each of them may be passed as null.
     */
    void retrieveFeeds(Long startFeedId, Integer prev, Integer next, Callback<Collection<BinderFeed>> callback);

    void forwardTextMessage(String text, String richText, ChatContent content, Callback<Void> callback);

    void deleteFeed(BinderFeed feed, boolean anyway, Callback<Void> callback);

    void setCustomChatContentListener(OnCustomChatContentListener listener);

    void setFavorite(BinderFeed feed, boolean favorite, Callback<Void> callback);

    /**
     * Completes with a String token made for the given feed.
     */
    void createWebAppToken(BinderFeed feed, Callback<String> callback);

    void setFeedStatus(BinderFeed feed, int status, Callback<Void> callback);

    /**
     * Three overloads name the copy's target: a new board by name, another user binder, or a
     * folder inside one.
     */
    void copyFeedResource(BinderFeed feed, String newBoardName, Callback<Void> callback);

    void copyFeedResource(BinderFeed feed, UserBinder toBinder, Callback<Void> callback);

    void copyFeedResource(BinderFeed feed, UserBinder toBinder, BinderFolder folder, Callback<Void> callback);

    void createTodo(String name, String note, List<String> invitees, Callback<BinderTodo> callback);

    /**
     * Both subscriptions complete with a collection of feeds rather than a list.
     */
    void subscribePendingInvites(Callback<Collection<BinderFeed>> callback);

    void subscribeAllFeeds(Callback<Collection<BinderFeed>> callback);

    void deleteComment(BinderComment comment, Callback<Void> callback);
}
