/*
 * Runs the transaction details screen. Call initialize first: a null transaction makes
 * onViewCreate do nothing, and the subscribe methods read it unguarded. onViewCreate loads the
 * binder named by the transaction's object id and tells the view when it is ready. Two long-lived
 * RETRIEVE_LIST subscriptions, one on "transactions" and one on the transaction's "steps", turn
 * server change batches into view notifications. Their requests are kept in fields so that
 * subscribing again, or cleanup, can unregister them. Button callbacks are posted over HTTP on a
 * worker thread and come back to the view through a main-thread handler. Page downloads go through
 * the core's resource download.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flow.BaseFlowDetailsPresenter;
import com.belrazo.binder.ui.flow.BaseFlowDetailsView;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The transaction details screen and its presenter.
 */
public interface TransactionContract {
    interface View extends BaseFlowDetailsView {
        /**
         * The steps passed here and to the two methods below hold only the binder object id and
         * the step id that subscribeStepList sets on them.
         */
        void notifyStepsCreated(List<BinderTransaction.Step> steps);

        void notifyStepsDeleted(List<BinderTransaction.Step> steps);

        void notifyStepsUpdated(List<BinderTransaction.Step> steps);

        /**
         * Carries no data. It fires at most once per change batch, and only when the batch names
         * this transaction.
         */
        void notifyTransactionUpdated();

        /** A step's action was sent; its answer is awaited. */
        void startTimer();

        /**
         * This method and the two below are reached only through onMain, on the main thread, and
         * only while a view is attached at that moment.
         */
        void onTransactionCallbackSuccess();

        void onTransactionCallbackFailed(String errorMsg);

        void onNetWorkError();
    }

    /**
     * Loads the transaction's binder, follows the transaction and its steps, and posts a step's
     * button action to the callback URL the transaction holds: the action as JSON {binder_id,
     * transaction_id, step_id, button_id, payload}. A 2xx answer is success; any other answer is a
     * failure whose message is the answer's "message" (or its status line); no answer at all is a
     * network error.
     */
    class PresenterImpl extends BaseFlowDetailsPresenter<View, BinderTransaction> implements PageElementsDataProvider {
        private static final String TAG = "TransactionPresenter";
        /**
         * Used as both the connect timeout and the read timeout, so a post can wait 30 s to
         * connect and then up to 30 s for each read.
         */
        private static final int TIMEOUT_MS = 30000;

        /**
         * One SDK instance serves the subscriptions, their unregistering and the page element
         * requests.
         */
        private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
        /**
         * Bound to the main looper, so results that post computes on the worker thread reach the
         * view on the UI thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Set by initialize. Every server request here is keyed by its object id and id.
         */
        private BinderTransaction transaction;
        private BinderInteractorImpl binderInteractor;
        /**
         * The live subscription requests, kept so that a second subscribe call or cleanup can
         * unregister them. Null when there is none.
         */
        private JsonRequest transRequest;
        private JsonRequest stepsRequest;

        @Override
        public void initialize(BinderTransaction transaction) {
            // Only stores the transaction; nothing is loaded until onViewCreate.
            this.transaction = transaction;
        }

        @Override
        public void onViewCreate(View view) {
            super.onViewCreate(view);
            if (transaction == null) {
                return;
            }
            // A new interactor is made per view creation, and cleanup releases it.
            binderInteractor = new BinderInteractorImpl();
            binderInteractor.load(transaction.getObjectId(), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (mView != null) {
                        // No data is handed over here; the view only learns that the binder has
                        // finished loading.
                        mView.onFlowDataReady(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.showError(errorMessage);
                    }
                }
            });
        }

        /** Changes of the transaction itself reach notifyTransactionUpdated. */
        public void subscribeTransList() {
            // Drops any earlier subscription first, so that repeated calls never leave two
            // listeners feeding the view.
            unsubscribe(transRequest);
            // A null item id asks for the "transactions" list of the whole binder object, not of
            // one item.
            transRequest = subscribe(null, "transactions", new OnChanges() {
                @Override
                public void onChanges(List<String[]> changes) {
                    for (String[] change : changes) {
                        // Returns at the first change whose id matches, so a batch naming the
                        // transaction twice still notifies only once.
                        if (transaction.getId().equals(change[0]) && mView != null) {
                            mView.notifyTransactionUpdated();
                            return;
                        }
                    }
                }
            });
        }

        /** Steps added, changed or removed reach notifySteps{Created,Updated,Deleted}. */
        @Override
        public void subscribeStepList() {
            // Replaces any earlier steps subscription, as subscribeTransList does.
            unsubscribe(stepsRequest);
            stepsRequest = subscribe(transaction.getId(), "steps", new OnChanges() {
                @Override
                public void onChanges(List<String[]> changes) {
                    List<BinderTransaction.Step> created = new ArrayList<>();
                    List<BinderTransaction.Step> updated = new ArrayList<>();
                    List<BinderTransaction.Step> deleted = new ArrayList<>();
                    for (String[] change : changes) {
                        BinderTransaction.Step step = new BinderTransaction.Step();
                        step.setObjectId(transaction.getObjectId());
                        step.setId(change[0]);
                        // Any operation other than "ADD" or "DELETE", null included, counts as an
                        // update. For example, {s1,ADD}, {s2,UPDATE}, {s3,null} give created [s1],
                        // updated [s2, s3] and deleted [].
                        if ("ADD".equals(change[1])) {
                            created.add(step);
                        } else if ("DELETE".equals(change[1])) {
                            deleted.add(step);
                        } else {
                            updated.add(step);
                        }
                    }
                    // The lists are built even when no view is attached; they are then discarded.
                    if (mView == null) {
                        return;
                    }
                    // Each non-empty list is delivered once, in the order created, updated,
                    // deleted. Empty kinds are skipped.
                    if (!created.isEmpty()) {
                        mView.notifyStepsCreated(created);
                    }
                    if (!updated.isEmpty()) {
                        mView.notifyStepsUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        mView.notifyStepsDeleted(deleted);
                    }
                }
            });
        }

        private interface OnChanges {
            /** Each change is {item id, operation}. */
            void onChanges(List<String[]> changes);
        }

        /**
         * Builds a RETRIEVE_LIST request on the transaction's binder object for one property,
         * under a random request id. The listener is registered under that id before the long
         * request is sent, so responses carrying the id have a listener to reach. The request is
         * returned so the caller can unregister it later.
         */
        private JsonRequest subscribe(String itemId, final String property, final OnChanges listener) {
            JsonRequest request = new JsonRequest("RETRIEVE_LIST");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(transaction.getObjectId());
            request.setItemId(itemId);
            request.addDataItem("property", property);
            sdk.registerSubscribeListener(request.getRequestId(), new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse response, String requestId) {
                }

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> items = data == null ? null : data.datasWithKey(property);
                    // A failed response, or one without a list under the property name, produces
                    // no callback at all.
                    if (!response.isRequestSuccess() || items == null) {
                        return;
                    }
                    List<String[]> changes = new ArrayList<>();
                    for (JsonResponseData item : items) {
                        // Each change becomes {id, operation}; either value may be null when its
                        // key is missing.
                        changes.add(new String[]{item.stringValueWithKey("id"), item.stringValueWithKey("operation")});
                    }
                    listener.onChanges(changes);
                }
            });
            sdk.sendLongRequest(request);
            return request;
        }

        private void unsubscribe(JsonRequest request) {
            // A null request is accepted, which lets the first subscribe call and cleanup run
            // without checks. Both the long request and its listener are removed.
            if (request != null) {
                sdk.unregisterLongRequest(request);
                sdk.unregisterSubscribeListener(request.getRequestId());
            }
        }

        /** Posts the action to its callback URL on a worker thread; the answer comes back here. */
        public void onTransactionsButtonsCallback(final TransactionData data) {
            if (mView != null) {
                // Runs on the calling thread before the worker starts, so the view starts its
                // timer before any answer can arrive.
                mView.startTimer();
            }
            // Android does not allow network access on the main thread, so the post runs on its
            // own named thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    post(data);
                }
            }, "transaction-callback").start();
        }

        private void post(TransactionData data) {
            final int code;
            final String body;
            HttpURLConnection connection = null;
            try {
                JSONObject json = new JSONObject();
                json.put("binder_id", data.getBinderId());
                json.put("transaction_id", data.getTransactionId());
                json.put("step_id", data.getStepId());
                json.put("button_id", data.getButtonId());
                json.put("payload", data.getPayload());
                // A malformed URL fails here with an IOException. A URL whose connection is not an
                // HttpURLConnection fails the cast with a RuntimeException. Both end in
                // onNetWorkError.
                connection = (HttpURLConnection) new URL(data.getCallbackUrl()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // try-with-resources closes the request body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                // Codes below 400 read the input stream and the rest read the error stream. That
                // stream may be null, which gives an empty body.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? "" : read(in);
                // Any code of 300 or above is a failure. For example, a 404 whose body is
                // {"message":"Unknown step"} reports "Unknown step"; a 404 with an HTML body
                // reports the status line's message.
                if (code >= 300) {
                    String message = connection.getResponseMessage();
                    try {
                        // optString keeps the status-line message when the JSON has no "message"
                        // key.
                        message = new JSONObject(body).optString("message", message);
                    } catch (JSONException ignored) {
                        // not JSON: the status line tells
                    }
                    // A final copy, so the anonymous Runnable can capture it.
                    final String failure = message;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            mView.onTransactionCallbackFailed(failure);
                        }
                    });
                } else {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            mView.onTransactionCallbackSuccess();
                        }
                    });
                }
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "post to {} failed: {}", data.getCallbackUrl(), e.toString());
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        mView.onNetWorkError();
                    }
                });
            } finally {
                // Runs on every path, success and failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads until the stream ends, closes it and decodes the bytes as UTF-8. An empty stream
         * gives "".
         */
        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        /** Runs on the main thread while a view is there. */
        private void onMain(final Runnable task) {
            // The check on mView runs on the main thread when the task runs, not when it is
            // posted. A view detached in between never sees the result.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mView != null) {
                        task.run();
                    }
                }
            });
        }

        /** The file of the pages holds their content; it is downloaded as a whole. */
        public void requestDownloadUrl(String savePath, List<BinderPage> pages, boolean isShare) {
            // Only the first page's file is used, and its original resource is downloaded whole.
            // Null or empty pages, or a missing file or resource, report 404 "no content".
            BinderFile file = pages == null || pages.isEmpty() ? null : pages.get(0).getFile();
            BinderResource resource = file == null ? null : file.getOriginalResource();
            if (resource == null) {
                if (mView != null) {
                    mView.onRequestDownloadUrlFailed(404, "no content");
                }
                return;
            }
            requestDownloadUrl(savePath, resource);
        }

        /** The resource is fetched into the core's cache; the view gets its file URL and name. */
        public void requestDownloadUrl(String savePath, final BinderResource resource) {
            // Progress updates are ignored; only completion and errors reach the view.
            resource.download(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
                }

                @Override
                public void onComplete(String requestId, String localPath) {
                    if (mView != null) {
                        mView.onRequestDownloadUrlSuccess(Uri.fromFile(new File(localPath)).toString(), resource.getName());
                    }
                }

                @Override
                public void onError(String requestId, int errorCode, String message) {
                    if (mView != null) {
                        mView.onRequestDownloadUrlFailed(errorCode, message);
                    }
                }
            });
        }

        @Override
        public List<BinderPageElement> getPageElements(BinderPage page) {
            final List<BinderPageElement> elements = new ArrayList<>();
            // A one-shot RETRIEVE_LIST of the page's "elements", keyed by the page's object id and
            // id.
            JsonRequest request = new JsonRequest("RETRIEVE_LIST");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(page.getObjectId());
            request.setItemId(page.getId());
            request.addDataItem("property", "elements");
            sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    List<JsonResponseData> items = response.getDatas() == null ? null
                            : response.getDatas().datasWithKey("elements");
                    // The success and null checks sit in the loop condition, so a failed response
                    // or a missing list adds nothing. Each element keeps only the page's object id
                    // and its own id.
                    for (int i = 0; response.isRequestSuccess() && items != null && i < items.size(); i++) {
                        BinderPageElement element = new BinderPageElement();
                        element.setObjectId(page.getObjectId());
                        element.setId(items.get(i).stringValueWithKey("id"));
                        elements.add(element);
                    }
                }
            });
            // The list is filled inside the response listener; whether it holds the elements when
            // returned depends on when sendRequest calls back.
            return elements;
        }

        @Override
        public void cleanup() {
            // Both subscriptions are unregistered and cleared, so a later subscribe call starts
            // afresh.
            unsubscribe(transRequest);
            unsubscribe(stepsRequest);
            transRequest = null;
            stepsRequest = null;
            if (binderInteractor != null) {
                // The interactor is released and nulled; the next onViewCreate makes a new one.
                binderInteractor.cleanup();
                binderInteractor = null;
            }
        }
    }
}
