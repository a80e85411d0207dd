package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * The conversation screen's handler for what other screens of the binder ask of it.
 */
public interface ConversationModelDelegate {
    /** Files were copied to that binder; it is opened. */
    void openTargetBinderAfterCopied(UserBinder binder);
}
