/*
 * Each getter reads one property of the feed through EntityBase. Getters that name other objects
 * turn the stored id or id list into new entities bound to the same binder (object id), through
 * the private entity and members helpers. Type, actor and comment have local fields that win over
 * the properties whenever they are set, while created and updated time use their fields only while
 * the feed is offline. Convert status and upload progress live only in fields filled by setters.
 * Apart from a stored actor or comment, entity getters build new objects on each call.
 */
package com.belrazo.binder.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a binder's activity (a message, a file, a to-do, a signature, a transaction ...);
 * its object id is the binder. The objects a feed is about are named by id in its properties.
 * A feed built locally before the server has it (offline) keeps its type, actor, times and
 * comment here; the upload state of its file is kept here too.
 */
public class BinderFeed extends EntityBase {
    private boolean offline;
    /**
     * Null until setType is called. From then on it overrides the type property, whether or not
     * the feed is offline.
     */
    private Integer type;
    /**
     * When set, getActor returns it in place of the actor property, offline or not.
     */
    private BinderMember actor;
    private long createdTime;
    private long updatedTime;
    /**
     * When set, getBinderComment returns it in place of the comment property, offline or not.
     */
    private BinderComment comment;
    /**
     * Stays 0 until setConvertStatus is called, and 0 is none of 10, 30 or 40.
     */
    private int convertStatus;
    /**
     * Held only in memory and set from outside; no property of the feed feeds it.
     */
    private float fileUploadProgress;

    public BinderFeed() {
    }

    public BinderFeed(boolean offline) {
        this.offline = offline;
    }

    /**
     * Takes the feed id first and the binder id second. BinderFlow.getBaseObject and
     * BinderObject.getLastFeed pass them in this order.
     */
    public static BinderFeed newInstance(String id, String objectId) {
        BinderFeed feed = new BinderFeed();
        feed.setId(id);
        feed.setObjectId(objectId);
        return feed;
    }

    /**
     * Fills the fresh entity passed in with this feed's binder as object id and the id stored
     * under idProperty. For example, "actor" holding "u7" gives a BinderMember of this binder with
     * id "u7". A null or empty property gives null instead.
     */
    private <T extends EntityBase> T entity(T entity, String idProperty) {
        String id = getProperty(idProperty);
        if (id == null || id.isEmpty()) {
            return null;
        }
        entity.setObjectId(mObjectId);
        entity.setId(id);
        return entity;
    }

    /**
     * Reads an id list and wraps each id as a member of this binder. A missing list gives an empty
     * list rather than null.
     */
    private List<BinderMember> members(String property) {
        List<BinderMember> members = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue(property);
        if (ids != null) {
            for (String id : ids) {
                members.add(new BinderMember(mObjectId, id));
            }
        }
        return members;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setIsOffline(boolean offline) {
        this.offline = offline;
    }

    public int getType() {
        return type != null ? type : getPropertyIntValue("type");
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public int getPinnedFeedContentType() {
        return getPropertyIntValue("pinned_feed_content_type");
    }

    public long getCreatedTime() {
        // An online feed that was given setCreatedTime(5) still returns its created_time property,
        // since the field is read only while offline.
        return offline ? createdTime : getPropertyLongValue("created_time");
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        return offline ? updatedTime : getPropertyLongValue("updated_time");
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public BinderMember getActor() {
        // A null actor field falls back to the property, so setActor(null) brings back the server
        // value.
        return actor != null ? actor : entity(new BinderMember(), "actor");
    }

    public void setActor(BinderMember actor) {
        this.actor = actor;
    }

    public BinderMember getEffectedUser() {
        return entity(new BinderMember(), "effected_user");
    }

    public List<BinderMember> getEffectedUsers() {
        return members("effected_users");
    }

    public BinderMember getDelegate() {
        return entity(new BinderMember(), "delegate");
    }

    public BinderComment getBinderComment() {
        // A null comment field falls back to the "comment" property, so setBinderComment(null)
        // restores it.
        return comment != null ? comment : entity(new BinderComment(), "comment");
    }

    public void setBinderComment(BinderComment comment) {
        this.comment = comment;
    }

    public BinderComment getFlowComment() {
        return entity(new BinderComment(), "flow_comment");
    }

    public BinderComment getPageComment() {
        return entity(new BinderComment(), "page_comment");
    }

    public BinderComment getTodoComment() {
        return entity(new BinderComment(), "todo_comment");
    }

    public BinderFile getFile() {
        return entity(new BinderFile(), "file");
    }

    public BinderResource getResource() {
        return entity(new BinderResource(), "resource");
    }

    public List<BinderPage> getPages() {
        List<BinderPage> pages = new ArrayList<>();
        // Same pattern as members: each page id becomes a new page of this binder, and a missing
        // list gives an empty list.
        List<String> ids = getPropertyStringArrayValue("pages");
        if (ids != null) {
            for (String id : ids) {
                BinderPage page = new BinderPage();
                page.setObjectId(mObjectId);
                page.setId(id);
                pages.add(page);
            }
        }
        return pages;
    }

    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        // Builds every page only to take the first; no pages gives null.
        return pages.isEmpty() ? null : pages.get(0);
    }

    public int getPageCount() {
        // Counts by building the whole page list, where BinderFile.getPageCount counts the ids
        // directly.
        return getPages().size();
    }

    public int getFileCount() {
        // Counts ids under "files", a property separate from the single "file" that getFile and
        // getFileName read.
        List<String> ids = getPropertyStringArrayValue("files");
        return ids == null ? 0 : ids.size();
    }

    public String getFileName() {
        BinderFile file = getFile();
        // Returns the name of the referenced file entity, whereas getFeedFileName reads the name
        // the feed itself stored; with no file id this gives null.
        return file == null ? null : file.getName();
    }

    public String getFeedFileName() {
        return getProperty("file_name");
    }

    public String getFolderName() {
        return getProperty("folder_name");
    }

    public String getMeetTopic() {
        return getProperty("meet_topic");
    }

    public BinderObject getBinderObject() {
        // Carries only the binder id; no entity id is set on it.
        BinderObject binder = new BinderObject();
        binder.setObjectId(mObjectId);
        return binder;
    }

    public String getBinderName() {
        return getBinderObject().getName();
    }

    public BinderTodo getTodo() {
        return entity(new BinderTodo(), "todo");
    }

    public BinderTodo getActivityTodo() {
        return getTodo();
    }

    public BinderFlow getFlow() {
        return entity(new BinderFlow(), "flow");
    }

    /**
     * The flow the feed is about, or else its to-do.
     */
    public AbsTodo getActivityFlow() {
        // A feed with neither a flow id nor a to-do id gives null, since getTodo also returns null
        // then.
        BinderFlow flow = getFlow();
        return flow != null ? flow : getTodo();
    }

    public BinderReference getTodoReference() {
        return entity(new BinderReference(), "todo_reference");
    }

    public FlowReference getFlowReference() {
        return entity(new FlowReference(), "flow_reference");
    }

    public boolean isTodoAttachmentDeleted() {
        return getPropertyBoolValue("is_todo_attachment_deleted");
    }

    public boolean isFlowAttachmentDeleted() {
        return getPropertyBoolValue("is_flow_attachment_deleted");
    }

    public SignatureFile getSignatureFile() {
        return entity(new SignatureFile(), "signature");
    }

    public BinderSignee getSignee() {
        return entity(new BinderSignee(), "signee");
    }

    public boolean isSelfSigned() {
        return getPropertyBoolValue("is_self_signed");
    }

    public BinderTransaction getTransaction() {
        return entity(new BinderTransaction(), "transaction");
    }

    public List<BinderTransaction.Step> getSteps() {
        BinderTransaction transaction = getTransaction();
        // A new empty list stands in for a missing transaction, so callers can iterate without a
        // null check.
        return transaction == null ? new ArrayList<BinderTransaction.Step>() : transaction.getSteps();
    }

    public List<BinderTransaction.ActionLog> getStepLogs() {
        List<BinderTransaction.ActionLog> logs = new ArrayList<>();
        // Step logs come from this feed's own "step_logs" list, not from the transaction, each as
        // a new log of this binder.
        List<String> ids = getPropertyStringArrayValue("step_logs");
        if (ids != null) {
            for (String id : ids) {
                BinderTransaction.ActionLog log = new BinderTransaction.ActionLog();
                log.setObjectId(mObjectId);
                log.setId(id);
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * The transaction's display status as this feed recorded it; empty when unset or not JSON.
     */
    public JSONObject getTransactionDisplayStatus() {
        // A fresh JSONObject is parsed on every call, so changes to the returned object do not
        // reach the feed.
        String status = getProperty("transaction_display_status");
        if (status != null && !status.isEmpty()) {
            try {
                return new JSONObject(status);
            } catch (JSONException e) {
                // not JSON: empty
            }
        }
        return new JSONObject();
    }

    /** The feed texts name isOnlyTransactionStatusUpdated so too: one flag. */
    public boolean isTransactionStatusUpdated() {
        return isOnlyTransactionStatusUpdated();
    }

    public boolean isOnlyTransactionStatusUpdated() {
        return getPropertyBoolValue("is_only_transaction_status_updated");
    }

    /**
     * 10 while the file uploads or converts, 30 when done, 40 on failure.
     */
    public int getConvertStatus() {
        // Unlike BinderFile.getConvertStatus, this reads only the local field and never a
        // property.
        return convertStatus;
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public float getFileUploadProgress() {
        // Stays 0 until setFileUploadProgress is called; nothing in this class updates it.
        return fileUploadProgress;
    }

    public void setFileUploadProgress(float fileUploadProgress) {
        this.fileUploadProgress = fileUploadProgress;
    }
}
