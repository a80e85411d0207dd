package com.belrazo.binder.ui.annotation.pageview.undo;

import java.util.List;

import drawing.annotation.model.AnnotationElement;

/**
 * A layer whose element changes can be undone and redone. Action types: 0 add, 1 remove,
 * 2 update, 3 hide, 4 unhide.
 */
public interface Undoable {
    void undo(int actionType, AnnotationElement element);

    void undo(int actionType, List<AnnotationElement> elements);

    void redo(int actionType, AnnotationElement element);

    void redo(int actionType, List<AnnotationElement> elements);
}
