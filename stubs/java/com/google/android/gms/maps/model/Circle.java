// Stand-in for Google Maps' com.google.android.gms.maps.model.Circle: kept in its map's list.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;

    /** Made by GoogleMap.addCircle, which passes its circle list. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }

    /** The radius on screen is the distance to the point that many metres north (111320 m a degree). */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        LatLng center = options.getCenter();
        Point middle = projection.toScreenLocation(center);
        Point north = projection.toScreenLocation(new LatLng(center.latitude + options.getRadius() / 111320, center.longitude));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.getStrokeColor());
        paint.setStrokeWidth(options.getStrokeWidth());
        canvas.drawCircle(middle.x, middle.y, middle.y - north.y, paint);
    }
}
