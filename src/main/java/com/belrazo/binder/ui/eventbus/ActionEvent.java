package com.belrazo.binder.ui.eventbus;

import android.os.Bundle;

/**
 * An app-wide event on the bus: its type code, and optionally what it is about (source), a tag
 * and arguments.
 */
public class ActionEvent {
    private final int type;
    private Object source;
    private Object tag;
    private Bundle arguments;

    public ActionEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }
}
