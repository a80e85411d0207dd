/*
 * Declares the contract for working on one binder at a time: loading it by id, reading the loaded
 * binder and its write permission, following its member list, and fetching entities, owner
 * capabilities and flows, plus invitations and signature-file edits. One-off results go to the
 * Callback passed with each call. Ongoing events such as the load outcome and member changes go to
 * the OnBinderCallback given to init, so init comes before load for those events to be heard.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * One binder: loading it, its members and what its owner allows.
 */
public interface BinderInteractor extends Interactor {
    /**
     * A member who read the binder up to a time.
     */
    class ReadStatus {
        public final BinderMember member;
        public final long time;

        public ReadStatus(BinderMember member, long time) {
            this.member = member;
            this.time = time;
        }
    }

    /**
     * BinderInteractorImpl calls only onBinderLoadSuccess, onBinderUpToDate, onBinderLoadFailed
     * and the three member-change methods; the others are never called there.
     */
    interface OnBinderCallback {
        /**
         * BinderInteractorImpl always passes false.
         */
        void onBinderLoadSuccess(boolean fromCache);

        void onBinderLoadFailed(int errorCode, String message);

        void onBinderLoadError(int errorCode, String message);

        void onBinderUpToDate();

        void onBinderUpToDateFailed(int errorCode, String message);

        void onBinderUpdated();

        void onBinderThumbnailUpdated();

        void onBinderDeleted();

        void onUserEnterBinder(ReadStatus readStatus);

        void onBinderMemberTyping(BinderMember member, long time);

        /**
         * In BinderInteractorImpl each member in these lists carries only the binder id and the
         * member id.
         */
        void onBinderMembersCreated(List<BinderMember> members);

        void onBinderMembersUpdated(List<BinderMember> members);

        void onBinderMembersDeleted(List<BinderMember> members);
    }

    void init(OnBinderCallback callback);

    /**
     * Stops any member subscription and drops the OnBinderCallback, so no further events arrive.
     */
    void cleanup();

    void load(UserBinder userBinder, Callback<Void> callback);

    /**
     * Replaces whatever binder was loaded before, even when the id is the same.
     */
    void load(String binderId, Callback<Void> callback);

    BinderObject getBinder();

    UserBinder getUserBinder();

    /**
     * False until a binder has been loaded.
     */
    boolean canWrite();

    /**
     * Needs a loaded binder. The first list goes to the callback, and later changes go to the
     * OnBinderCallback.
     */
    void subscribeMembers(Callback<List<BinderMember>> callback);

    void fetchEntityBySequence(String objectId, long sequence, Callback<EntityBase> callback);

    void fetchOwnerCap(Callback<Map<String, Object>> callback);

    void fetchFlow(BinderTodo todo, Callback<BinderFlow> callback);

    /**
     * Invites users and e-mail addresses with an access type (100 viewer, 200 editor), an
     * optional message, and whether to notify them.
     */
    void inviteMembers(InviteesVO invitees, int accessType, String message, boolean notify, Callback<Void> callback);

    void updateSignatureFile(SignatureFile file, String name, long orderNumber, boolean signByOrder, Callback<Void> callback);
}
