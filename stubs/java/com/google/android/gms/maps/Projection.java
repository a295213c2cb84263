// Stand-in for Google Maps' com.google.android.gms.maps.Projection: Web Mercator between the
// camera and the map view's pixels (a 256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        worldSize = 256 * density * Math.pow(2, camera.zoom);
    }

    /** World x in [0, 1) from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y in [0, 1] from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /**
     * Tilt and bearing are ignored here, unlike Google Maps, which projects through the tilted and
     * rotated camera.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.rint(dx);
        double dy = y(location.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * worldSize), (int) Math.round(height / 2.0 + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    /** When the view is wider than the world, the bounds take every longitude. */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (width >= worldSize) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Strokes the points as a line, or as a closed outline. */
    public void drawPath(Canvas canvas, List<LatLng> points, float strokeWidth, boolean closed, Paint paint) {
        // drawPath is not part of Google Maps' Projection.
        Path path = new Path();
        for (LatLng point : points) {
            Point screen = toScreenLocation(point);
            if (path.isEmpty()) {
                path.moveTo(screen.x, screen.y);
            } else {
                path.lineTo(screen.x, screen.y);
            }
        }
        if (closed) {
            path.close();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, paint);
    }
}
