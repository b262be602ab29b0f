// Stand-in for the Play services tasks API's Task. It completes once, through setResult or
// setException (the TaskCompletionSource side, used by the other stand-ins and the host).
// Listeners run on the main looper: at once when added to a finished task on the main thread,
// otherwise posted there.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Finished without an exception. */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** The result; throws when unfinished or failed. */
    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // Play services throws RuntimeExecutionException here, a subclass of RuntimeException,
            // so catch blocks for that class do not catch this plain wrapper.
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** The failure, or null. */
    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        boolean runNow;
        synchronized (this) {
            runNow = complete;
            if (!runNow) {
                listeners.add(listener);
            }
        }
        if (runNow) {
            deliver(listener);
        }
        return this;
    }

    /** Host side: completes the task successfully. */
    public void setResult(TResult value) {
        complete(value, null);
    }

    /** Host side: completes the task with a failure. */
    public void setException(Exception e) {
        complete(null, e);
    }

    private void complete(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> pending;
        synchronized (this) {
            checkNotComplete();
            result = value;
            exception = e;
            complete = true;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : pending) {
            deliver(listener);
        }
    }

    private void checkNotComplete() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    private void deliver(OnCompleteListener<TResult> listener) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            listener.onComplete(this);
        } else {
            new Handler(mainLooper).post(() -> listener.onComplete(this));
        }
    }
}
