package com.belrazo.sdk.chat.model;

/**
 * What the user shares: a public link to a file or folder and its title.
 */
public class ShareData {
    private final String url;
    private final String title;

    public ShareData(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
