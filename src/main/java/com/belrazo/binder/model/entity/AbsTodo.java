package com.belrazo.binder.model.entity;

import java.util.List;

/**
 * A to-do or flow of a binder: something assigned to a member, with a due date, comments and
 * references to files.
 */
public abstract class AbsTodo extends EntityBase {
    /**
     * The feed the item was created from, kept while its id stays the same.
     */
    protected BinderFeed mOriginalFeed;

    public abstract String getBinderId();

    public abstract int getCommentCount();

    public abstract long getCreatedTime();

    public abstract long getDueDate();

    public abstract List<BinderReference> getReferences();

    public abstract boolean hasReferences();

    public abstract boolean isDeleted();

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getName() {
        return getProperty("name");
    }

    public BinderMember getAssignee() {
        String assignee = getProperty("assignee");
        return assignee == null || assignee.isEmpty() ? null : new BinderMember(mObjectId, assignee);
    }
}
