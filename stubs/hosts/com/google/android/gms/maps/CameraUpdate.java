/*
 * Stand-in for Google Play services maps' CameraUpdate (com.google.android.gms.maps), which only
 * runs with the Play services app that no machine here has: a move of the camera, made by
 * CameraUpdateFactory and applied by GoogleMap.animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition from(CameraPosition current, int width, int height);
    }

    final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }
}
