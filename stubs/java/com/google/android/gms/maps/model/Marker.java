// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker kept in its map's
// list, drawn by the map's plain view.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes its marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void setTitle(String title) {
        options.title(title);
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setSnippet(String snippet) {
        options.snippet(snippet);
    }

    public void setVisible(boolean visible) {
        options.visible(visible);
    }

    /** Markers are drawn in the order they were added. */
    public void setZIndex(float zIndex) {
    }

    /** One info window is open at a time. */
    public void showInfoWindow() {
        for (Marker marker : owner) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    /** The icon's image (null without one), for tests. */
    public android.graphics.Bitmap getIconBitmap() {
        return options.getIcon() == null ? null : options.getIcon().bitmap;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
    }

    /** Draws the icon (a red dot without one) at the anchor, and the open info window's title. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (!options.isVisible()) {
            return;
        }
        Point point = projection.toScreenLocation(options.getPosition());
        BitmapDescriptor icon = options.getIcon();
        if (icon != null && icon.bitmap != null) {
            canvas.drawBitmap(icon.bitmap, point.x - options.getAnchorU() * icon.bitmap.getWidth(),
                    point.y - options.getAnchorV() * icon.bitmap.getHeight(), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(point.x, point.y, 12, paint);
        }
        if (infoWindowShown && options.getTitle() != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(32);
            canvas.drawText(options.getTitle(), point.x, point.y - 60, paint);
        }
    }
}
