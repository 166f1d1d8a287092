/*
 * Stand-in for Play services' OnSuccessListener (com.google.android.gms.tasks). The real library is
 * served, but it needs play-services-basement at run time, so a small copy of the called part is
 * kept here: told the result of a Task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
