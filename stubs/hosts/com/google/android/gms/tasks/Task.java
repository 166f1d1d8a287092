/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks). The real library is served, but
 * it needs play-services-basement at run time, so a small copy of the called part is kept here: the
 * result of an asynchronous call, set once through its TaskCompletionSource; each success listener
 * is told on the main thread, also when it is added after the result. The stand-in's calls do not
 * fail, so failure listeners are kept but never told.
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
        return this;
    }

    synchronized boolean complete(TResult result) {
        if (mComplete) {
            return false;
        }
        mComplete = true;
        mResult = result;
        deliver();
        return true;
    }

    /** Tells, on the main thread, the success listeners added so far; each is told once. */
    private void deliver() {
        final List<OnSuccessListener<? super TResult>> listeners = new ArrayList<>(mSuccessListeners);
        mSuccessListeners.clear();
        final TResult result = mResult;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnSuccessListener<? super TResult> listener : listeners) {
                    listener.onSuccess(result);
                }
            }
        });
    }
}
