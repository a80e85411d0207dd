/*
 * Records one layer change and replays it on its Undoable target. undo hands the target the before
 * state and redo the after state, each with the stored action type. Only one form is filled per
 * action: the single-element constructor leaves both lists null, and the list constructor leaves
 * both single elements null.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import java.util.List;

import drawing.annotation.model.AnnotationElement;

/**
 * One change on a layer: undone with the element as it was before, redone with it as it is
 * after. A change of several elements keeps them as lists.
 */
public class UndoableAction {
    private final Undoable target;
    private final int actionType;
    private final AnnotationElement before;
    private final AnnotationElement after;
    private final List<AnnotationElement> beforeList;
    private final List<AnnotationElement> afterList;

    public UndoableAction(Undoable target, int actionType, AnnotationElement before, AnnotationElement after) {
        this.target = target;
        this.actionType = actionType;
        this.before = before;
        this.after = after;
        this.beforeList = null;
        this.afterList = null;
    }

    public UndoableAction(Undoable target, int actionType, List<AnnotationElement> before, List<AnnotationElement> after) {
        this.target = target;
        this.actionType = actionType;
        this.before = null;
        this.after = null;
        this.beforeList = before;
        this.afterList = after;
    }

    public void undo() {
        // The list form is chosen whenever its list is set, so a list action never passes its null
        // single element.
        if (beforeList != null) {
            target.undo(actionType, beforeList);
        } else {
            target.undo(actionType, before);
        }
    }

    public void redo() {
        if (afterList != null) {
            target.redo(actionType, afterList);
        } else {
            target.redo(actionType, after);
        }
    }

    /** Renames the element oldId to newId in this action. */
    void idMap(String oldId, String newId) {
        // Checks both single elements and every element of both lists. The element objects are
        // renamed in place, so any other holder of the same object also sees the new id.
        for (AnnotationElement element : new AnnotationElement[]{before, after}) {
            rename(element, oldId, newId);
        }
        for (List<AnnotationElement> list : java.util.Arrays.asList(beforeList, afterList)) {
            if (list != null) {
                for (AnnotationElement element : list) {
                    rename(element, oldId, newId);
                }
            }
        }
    }

    /**
     * Only an exact match changes an id; null elements and a null oldId are skipped, and an
     * element whose id is null never matches because equals is called on oldId.
     */
    private static void rename(AnnotationElement element, String oldId, String newId) {
        if (element != null && oldId != null && oldId.equals(element.getId())) {
            element.setId(newId);
        }
    }
}
