/*
 * A test double for an undo target: each single-element undo or redo appends "undo N " or "redo N
 * " to the shared log, so a test can read the replay order from one string, while the list
 * overloads leave the log untouched.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

import java.util.List;

import drawing.annotation.model.AnnotationElement;

/** A layer that writes what is replayed on it. */
class RecordingLayer implements Undoable {
    /**
     * Owned by the test, so several layers can write into one log and their entries interleave in
     * call order.
     */
    private final StringBuilder log;

    RecordingLayer(StringBuilder log) {
        this.log = log;
    }

    public void undo(int actionType, AnnotationElement element) {
        log.append("undo ").append(actionType).append(' ');
    }

    public void undo(int actionType, List<AnnotationElement> elements) {
    }

    public void redo(int actionType, AnnotationElement element) {
        log.append("redo ").append(actionType).append(' ');
    }

    public void redo(int actionType, List<AnnotationElement> elements) {
    }
}
