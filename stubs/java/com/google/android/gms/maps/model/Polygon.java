// Stand-in for Google Maps' com.google.android.gms.maps.model.Polygon: kept in its map's list.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Polygon {
    private final PolygonOptions options;
    private final List<Polygon> owner;

    /** Made by GoogleMap.addPolygon, which passes its polygon list. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    /** The plain map takes no taps on shapes. */
    public void setClickable(boolean clickable) {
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

    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (options.isVisible()) {
            paint.setColor(options.getStrokeColor());
            projection.drawPath(canvas, options.getPoints(), options.getStrokeWidth(), true, paint);
        }
    }
}
