/*
 * Sends DELETE_TODO for the to-do given to init, addressed by its object id and its own id, so
 * init must run first. A success tells the profile callback, then the caller.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

/**
 * The default implementation of {@link TodoProfileInteractor}.
 */
public class TodoProfileInteractorImpl implements TodoProfileInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderTodo todo;
    private OnTodoProfileCallback callback;

    @Override
    public void init(BinderTodo todo, OnTodoProfileCallback callback) {
        this.todo = todo;
        this.callback = callback;
    }

    @Override
    public void deleteTodo(final Callback<Void> deleteCallback) {
        JsonRequest request = Requests.create("DELETE_TODO", todo.getObjectId());
        request.setItemId(todo.getId());
        // The caller's outcome is handled by the shared listener; the wrapper below only adds the
        // profile notification.
        final MxBinderSdk.OnResponseListener result = Requests.toVoid(deleteCallback);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // The profile callback is told only on success, and before the caller, so its
                // listeners react before the caller's completion.
                if (response.isRequestSuccess() && callback != null) {
                    callback.onTodoDeleted(todo);
                }
                // Runs on success and on failure; a null caller callback is ignored inside toVoid.
                result.onResponse(response, requestId);
            }
        });
    }
}
