// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline: kept in its map's list.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> owner;

    /** Made by GoogleMap.addPolyline, which passes its polyline list. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public void setClickable(boolean clickable) {
        options.clickable(clickable);
    }

    public void setVisible(boolean visible) {
        options.visible(visible);
    }

    public void setZIndex(float zIndex) {
        options.zIndex(zIndex);
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * Only an open stroke is drawn, and the stored zIndex and geodesic flag, which the real map
     * honours, play no part.
     */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (options.isVisible()) {
            paint.setColor(options.getColor());
            projection.drawPath(canvas, options.getPoints(), options.getWidth(), false, paint);
        }
    }
}
