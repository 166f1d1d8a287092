/*
 * Stand-in for Play services' CancellationToken (com.google.android.gms.tasks). The real library
 * is served, but it needs play-services-basement at run time, so a small copy of the called part is
 * kept here: lets the caller of a Task-returning call ask for it to be cancelled.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public abstract class CancellationToken {

    public abstract boolean isCancellationRequested();

    @NonNull
    public abstract CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener listener);
}
