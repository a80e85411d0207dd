package com.prisavik.portablesoftphonepackage.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Objects;

/**
 * A class that runs {@link ContextOperation}s by providing a {@link Context}.
 * 
 * <p>
 * It allows to queue the operations to be executed later when the Context becomes available.<br>
 * An operation will be executed right away if the Context is available when it is requested, otherwise
 * it will be stored in a queue that will be processed when the Context is later provided.<br>
 * Once the Context has been provided, any requested operations are
 * executed by passing them the stored Application context.
 * </p>
 */
public class ContextExecutor {

    private static final String LOG_TAG = "ContextExecutor";

    public interface ContextOperation {
        void run(Context context);
    }

    private static ContextExecutor sInstance;

    /**
     * Get the shared instance of the {@link ContextExecutor} that is used to queue operations
     * for execution, creating it if needed.
     * 
     * @return the instance
     */
    public synchronized static ContextExecutor getMainExecutor() {
        if (sInstance == null) {
            LogHandler.d(LOG_TAG, "getMainExecutor() creating a new primary executor instance");
            sInstance = new ContextExecutor();
        }
        return sInstance;
    }

    /**
     * Release the static instance of the {@link ContextExecutor}.
     *
     * <p>
     * Removes the context and clears the queue of pending {@link ContextOperation}s,
     * then clears the static instance set for the ContextExecutor.
     * </p>
     */
    public synchronized static void releaseMainExecutor() {
        if (sInstance != null) {
            // Taking the instance lock makes this wait for any execute() or setContext() already
            // running before the context and queue are cleared.
            synchronized (sInstance) {
                LogHandler.d(LOG_TAG, "releaseMainExecutor() releasing the primary executor instance");
                sInstance.removeContext();
                sInstance.mQueue.clear();
            }
            // The next getMainExecutor() call creates a fresh instance. Code still holding the old
            // reference then has an executor with no context, so anything it passes to execute()
            // is only queued.
            sInstance = null;
        }
    }

    private static void logSystemStats(Context ctx) {
        // A separate thread is used because the package lookup and the external process can block.
        // The thread keeps the passed context, not the application context, until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String versionName = ctx.getPackageManager().getPackageInfo("com.google.android.webview", 0).versionName;
                    LogHandler.i(LOG_TAG, "logSystemStats() WebView version: " + versionName);
                } catch (Exception e) {
                    LogHandler.e(LOG_TAG, "logSystemStats() Exception trying to obtain the WebView version: " + e);
                }

                BufferedReader br = null;
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec("uptime");
                    br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // Only the first line of the uptime output is logged.
                    String output = br.readLine();
                    LogHandler.i(LOG_TAG, "logSystemStats() uptime: " + output);
                } catch (Exception e) {
                    LogHandler.e(LOG_TAG, "logSystemStats() uptime exception:", e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                            LogHandler.e(LOG_TAG, "logSystemStats() exception trying to close the reader:", e);
                        }
                    }
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        }, "ContextExecutorlogSystemStats").start();
    }

    /**
     * Operations are only added while mContext is null, and they are drained in FIFO order when a
     * context first arrives.
     */
    private final LinkedList<ContextOperation> mQueue = new LinkedList<>();
    private Context mContext;

    /**
     * Execute a {@link ContextOperation} that requires a {@link Context}.
     * 
     * <p>
     * The execution of the operation will be processed by passing the Context.<br>
     * If no Context has been provided by calling {@link #setContext(Context)} to
     * this {@link ContextExecutor}, the operation is enqueued and its execution will
     * be processed later as soon as the Context becomes available.
     * </p>
     *
     * @param operation the operation to be executed
     * @return true if the operation was executed, false otherwise (because the Context is not yet available)
     */
    public synchronized boolean execute(ContextOperation operation) {
        // A failing operation is logged and still reported as executed, so it is never queued
        // again.
        if (mContext != null) {
            try {
                operation.run(mContext);
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "execute() - run - error during the execution of the operation:", e);
            }
            return true;
        }
        mQueue.add(operation);
        return false;
    }

    /**
     * Get the number of operations currently enqueued awaiting for the Context
     * to be executed.
     *
     * @return the number of pending operations
     */
    public int getNrPending() {
        // This is not synchronized, so a caller on another thread may see a stale count.
        return mQueue.size();
    }

    /**
     * @return true if the {@link #mContext} is not null
     */
    public boolean hasContext() {
        return mContext != null;
    }

    /**
     * Set the {@link Context} associated with this {@link ContextExecutor}.
     *
     * <p>
     * The application context of the given context is stored.<br>
     * If a Context was not already set when this method is called, the pending operations are executed
     * by passing them the stored Context.<br>
     * System stats are logged in the background each time a non-null Context is set.
     * </p>
     *
     * @param pContext the context for executing the operations
     */
    public synchronized void setContext(Context pContext) {
        if (pContext != null) {
            // The queue is drained only when there was no context before. If a context is replaced
            // with another one, the queue stays as it is, and it can only be non-empty while no
            // context is set.
            boolean mustProcessQueue = (mContext == null);
            // The application context is kept instead of the caller's context, so no shorter-lived
            // context is held.
            mContext = pContext.getApplicationContext();
            if (mustProcessQueue) {
                LogHandler.i(LOG_TAG, "setContext() starting execution - operations pending: " + mQueue.size());
                // context has become available - proceed with the execution of the pending operations
                while (!mQueue.isEmpty()) {
                    // The try is inside the loop, so one failing operation does not stop the
                    // others.
                    try {
                        ContextOperation operation = mQueue.poll();
                        Objects.requireNonNull(operation).run(mContext);
                    } catch (Exception e) {
                        LogHandler.e(LOG_TAG, "setContext() - run - error during the execution of a operation:", e);
                    }
                }
            }

            // log stats about the system
            logSystemStats(pContext);
        }
    }

    /**
     * Remove a previously set {@link Context} from this {@link ContextExecutor}.
     *
     * <p>
     * The {@link #mContext} is set to null so that any new {@link ContextOperation}
     * will be enqueued to the {@link #mQueue} for later execution when the Context is available.
     * </p>
     */
    public synchronized void removeContext() {
        // Pending operations are kept, and from now on execute() queues new ones until
        // setContext() is called again.
        this.mContext = null;
    }
}
