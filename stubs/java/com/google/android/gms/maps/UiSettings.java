// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings. The plain map view has neither
// a map toolbar nor a compass, so the switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
