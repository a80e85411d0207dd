/*
 * Deletes one to-do and tells a listener, set with init, when that deletion succeeds.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTodo;

/**
 * One to-do of a binder.
 */
public interface TodoProfileInteractor extends Interactor {
    interface OnTodoProfileCallback {
        void onTodoDeleted(BinderTodo todo);
    }

    void init(BinderTodo todo, OnTodoProfileCallback callback);

    void deleteTodo(Callback<Void> callback);
}
