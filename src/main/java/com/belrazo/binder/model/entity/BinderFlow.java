/*
 * Answers the AbsTodo questions for a flow from its own properties (comment_count, due_date,
 * is_deleted, flow_references), taking the binder id from the object id. References and the base
 * feed are built as new entities of the same binder.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow of a binder: a thread of work about one object (its base object, e.g. a feed).
 */
public class BinderFlow extends AbsTodo {
    @Override
    public String getBinderId() {
        // The object id of a flow is its binder, so no property is read.
        return mObjectId;
    }

    @Override
    public int getCommentCount() {
        return getPropertyIntValue("comment_count");
    }

    public int getTotalCommentCount() {
        return getPropertyIntValue("total_comment_count");
    }

    @Override
    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    @Override
    public long getDueDate() {
        return getPropertyLongValue("due_date");
    }

    @Override
    public List<BinderReference> getReferences() {
        // Each id under flow_references becomes a new reference of this binder; a missing list
        // gives an empty list.
        List<BinderReference> references = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("flow_references");
        if (ids != null) {
            for (String id : ids) {
                BinderReference reference = new BinderReference();
                reference.setObjectId(mObjectId);
                reference.setId(id);
                references.add(reference);
            }
        }
        return references;
    }

    @Override
    public boolean hasReferences() {
        // Checks the id list without building references, and both null and empty give false.
        List<String> ids = getPropertyStringArrayValue("flow_references");
        return ids != null && !ids.isEmpty();
    }

    @Override
    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    /**
     * The feed the flow is about.
     */
    public EntityBase getBaseObject() {
        String id = getProperty("base_object");
        // newInstance takes the feed id first and the binder id second; an empty or missing
        // base_object gives null.
        return id == null || id.isEmpty() ? null : BinderFeed.newInstance(id, mObjectId);
    }
}
