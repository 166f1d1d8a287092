/*
 * Stand-in for Play services' TaskCompletionSource (com.google.android.gms.tasks). The real library
 * is served, but it needs play-services-basement at run time, so a small copy of the called part is
 * kept here: the side that sets a Task's result, once.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> mTask = new Task<>();

    @NonNull
    public Task<TResult> getTask() {
        return mTask;
    }

    public boolean trySetResult(TResult result) {
        return mTask.complete(result);
    }
}
