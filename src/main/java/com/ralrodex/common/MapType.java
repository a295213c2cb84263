/*
 * Integer map-type codes translated to GoogleMap constants; NONE, STREET and any unknown value all
 * become the normal map.
 */
package com.ralrodex.common;

import com.google.android.gms.maps.GoogleMap;

public class MapType {

    public static final int HYBRID = 1;
    public static final int NONE = 0;
    public static final int SATELLITE = 2;
    public static final int STREET = 3;

    public static int toGoogleMapType(final int value) {

        switch (value) {
            case SATELLITE:
                return GoogleMap.MAP_TYPE_SATELLITE;
            case HYBRID:
                return GoogleMap.MAP_TYPE_HYBRID;
            default:
                return GoogleMap.MAP_TYPE_NORMAL;
        }
    }
}
