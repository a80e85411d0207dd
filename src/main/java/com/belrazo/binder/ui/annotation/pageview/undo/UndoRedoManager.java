package com.belrazo.binder.ui.annotation.pageview.undo;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo and redo history of the annotations on the page being edited. A new change clears
 * the redo history. While an undo or redo is replayed, mIsUndoRedoAction is set, so the layer
 * records no new change for it. The listener hears whenever undo or redo becomes possible or not.
 */
public class UndoRedoManager {
    public interface OnUndoRedoStateListener {
        void onUndoRedoStateChanged(boolean canUndo, boolean canRedo);
    }

    private static final UndoRedoManager sInstance = new UndoRedoManager();

    public boolean mIsUndoRedoAction;
    private final Deque<UndoableAction> undoStack = new ArrayDeque<>();
    private final Deque<UndoableAction> redoStack = new ArrayDeque<>();
    private OnUndoRedoStateListener listener;

    public static UndoRedoManager getInstance() {
        return sInstance;
    }

    public void setOnUndoRedoStateListener(OnUndoRedoStateListener listener) {
        this.listener = listener;
        notifyState();
    }

    public void pushUndo(UndoableAction action) {
        undoStack.push(action);
        redoStack.clear();
        notifyState();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        UndoableAction action = undoStack.pop();
        mIsUndoRedoAction = true;
        try {
            action.undo();
        } finally {
            mIsUndoRedoAction = false;
        }
        redoStack.push(action);
        notifyState();
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        UndoableAction action = redoStack.pop();
        mIsUndoRedoAction = true;
        try {
            action.redo();
        } finally {
            mIsUndoRedoAction = false;
        }
        undoStack.push(action);
        notifyState();
    }

    /** An element got a new id from the server: the history follows it. */
    public void idMap(String oldId, String newId) {
        for (UndoableAction action : undoStack) {
            action.idMap(oldId, newId);
        }
        for (UndoableAction action : redoStack) {
            action.idMap(oldId, newId);
        }
    }

    /** Forgets the history, as when another page is edited. */
    public void clear() {
        undoStack.clear();
        redoStack.clear();
        notifyState();
    }

    private void notifyState() {
        if (listener != null) {
            listener.onUndoRedoStateChanged(canUndo(), canRedo());
        }
    }
}
