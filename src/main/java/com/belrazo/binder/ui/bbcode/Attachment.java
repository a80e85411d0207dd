package com.belrazo.binder.ui.bbcode;

/**
 * A file attached in rich text ([att]name[/att]), handed to the click listener.
 */
public class Attachment {
    private final String name;

    public Attachment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
