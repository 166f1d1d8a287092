/*
 * Stand-in for Play services' OnTokenCanceledListener (com.google.android.gms.tasks). The real
 * library is served, but it needs play-services-basement at run time, so a small copy of the called
 * part is kept here: told when a CancellationToken is cancelled.
 */
package com.google.android.gms.tasks;

public interface OnTokenCanceledListener {
    void onCanceled();
}
