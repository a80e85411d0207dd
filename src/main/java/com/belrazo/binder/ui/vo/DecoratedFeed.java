package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFeed;

/** A feed as a row of the conversation shows it. */
public class DecoratedFeed {
    private final BinderFeed originalFeed;

    public DecoratedFeed(BinderFeed originalFeed) {
        this.originalFeed = originalFeed;
    }

    public BinderFeed getOriginalFeed() {
        return originalFeed;
    }
}
