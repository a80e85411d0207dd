package com.belrazo.sdk.common.model;

import com.belrazo.sdk.common.ApiCallback;

/**
 * A user of the collaboration service.
 */
public interface User {
    /**
     * Fetches the user's avatar and hands over its local path.
     */
    void fetchAvatar(ApiCallback<String> callback);
}
