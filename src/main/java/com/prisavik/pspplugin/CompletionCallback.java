/*
 * Turns a worker's pending future into a finished one, either cancelled or with a success result.
 * Both paths first empty PushWorker's shared static listener slot, then complete the future, then
 * release the worker's wake lock.
 */
package com.prisavik.pspplugin;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.cloudlink.push.FileLogger;

class CompletionCallback implements PushWorker.StopListener {

    final CallbackToFutureAdapter.Completer completer;
    final PushWorker outer;

    CompletionCallback(PushWorker worker, CallbackToFutureAdapter.Completer completer) {
        outer = worker;
        this.completer = completer;
    }

    public void onCancel2() {
        FileLogger.debug("PspManager::PushWorker", "onCancel()");
        // Emptying the slot before completing makes later PushWorker.execCommand2 calls treat the
        // worker as inactive and ignore their commands.
        PushWorker.pendingStopListener = null;
        completer.setCancelled();
        outer.releaseWakeLock();
    }

    public void onSuccess2() {
        FileLogger.debug("PspManager::PushWorker", "onSuccess()");
        PushWorker.pendingStopListener = null;
        completer.set(ListenableWorker.Result.success());
        outer.releaseWakeLock();
    }
};
