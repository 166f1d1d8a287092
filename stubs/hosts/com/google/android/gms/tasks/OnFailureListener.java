/*
 * Stand-in for Play services' OnFailureListener (com.google.android.gms.tasks). The real library is
 * served, but it needs play-services-basement at run time, so a small copy of the called part is
 * kept here: told why a Task failed.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
