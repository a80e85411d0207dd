/*
 * Holds a meet's id and topic, set once in the constructor; sessions match events and the live
 * meet by the id string.
 */
package com.belrazo.sdk.meet.model;

/**
 * A meet: its id and topic.
 */
public class Meet {
    private final String id;
    private final String topic;

    public Meet(String id, String topic) {
        this.id = id;
        this.topic = topic;
    }

    public String getID() {
        return id;
    }

    public String getTopic() {
        return topic;
    }
}
