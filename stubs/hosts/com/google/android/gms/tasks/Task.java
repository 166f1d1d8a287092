/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks). The real library is served, but
 * it needs play-services-basement at run time, so a small copy of the called part is kept here: the
 * result of an asynchronous call, completed once through its TaskCompletionSource; each listener
 * is told on the main thread, also when it is added after completion.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> mSuccessListeners = new ArrayList<>();
    private final List<OnFailureListener> mFailureListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    @NonNull
    public synchronized Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener) {
        mSuccessListeners.add(listener);
        if (mComplete) {
            deliver();
        }
        return this;
    }

    @NonNull
    public synchronized Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
        mFailureListeners.add(listener);
        if (mComplete) {
            deliver();
        }
        return this;
    }

    synchronized boolean complete(TResult result, Exception exception) {
        if (mComplete) {
            return false;
        }
        mComplete = true;
        mResult = result;
        mException = exception;
        deliver();
        return true;
    }

    /** Tells, on the main thread, the listeners added so far; each is told once. */
    private void deliver() {
        final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>(mSuccessListeners);
        final List<OnFailureListener> failureListeners = new ArrayList<>(mFailureListeners);
        mSuccessListeners.clear();
        mFailureListeners.clear();
        final TResult result = mResult;
        final Exception exception = mException;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exception == null) {
                    for (OnSuccessListener<? super TResult> listener : successListeners) {
                        listener.onSuccess(result);
                    }
                } else {
                    for (OnFailureListener listener : failureListeners) {
                        listener.onFailure(exception);
                    }
                }
            }
        });
    }
}
