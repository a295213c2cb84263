// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: the camera a move ends at.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map, CameraPosition current);
}
