// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: keeps the markers, circles,
// polylines, polygons, camera and map type in memory and draws them on a plain view. A tap on the
// view taps the open info window if there is one, else the map at the camera target; a long press
// long-presses the map at the camera target. Marker taps and drags, the location button and shape
// taps do not happen on the plain view; tests play them through clickMarker, dragMarker,
// clickInfoWindow, clickMap and longClickMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /**
     * Only these three types exist here, with Google Maps' values; MAP_TYPE_NONE and
     * MAP_TYPE_TERRAIN are missing, and drawMap paints any other type like the normal one.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    final View view;
    final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }
        };
        // Google Maps reports the LatLng under the finger, but here a tap and a long press always
        // report the camera target.
        view.setOnClickListener(v -> tap());
        view.setOnLongClickListener(v -> {
            if (mapLongClickListener != null) {
                mapLongClickListener.onMapLongClick(camera.target);
            }
            return true;
        });
    }

    private void tap() {
        for (Marker marker : new ArrayList<>(markers)) {
            if (marker.isInfoWindowShown()) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(camera.target);
        }
    }

    /** Land, satellite and hybrid get their own background colour. */
    private void drawMap(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xff2e4a2e : mapType == MAP_TYPE_HYBRID ? 0xff4d6b3c : 0xfff2efe9);
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Polygon polygon : polygons) {
            polygon.draw(canvas, projection, paint);
        }
        for (Polyline polyline : polylines) {
            polyline.draw(canvas, projection, paint);
        }
        for (Circle circle : circles) {
            circle.draw(canvas, projection, paint);
        }
        for (Marker marker : markers) {
            marker.draw(canvas, projection, paint);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        view.invalidate();
        return new Marker(options, markers);
    }

    public Circle addCircle(CircleOptions options) {
        view.invalidate();
        return new Circle(options, circles);
    }

    public Polyline addPolyline(PolylineOptions options) {
        view.invalidate();
        return new Polyline(options, polylines);
    }

    public Polygon addPolygon(PolygonOptions options) {
        view.invalidate();
        return new Polygon(options, polygons);
    }

    /** What the map holds, for tests. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Zoom stays within 2 to 21; the camera idle listener hears of the move on the main looper. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this, camera);
        // The 2 to 21 range is fixed here, whereas Google Maps sets its zoom limits by map type
        // and place.
        camera = new CameraPosition(next.target, Math.max(2, Math.min(21, next.zoom)), next.tilt, next.bearing);
        view.invalidate();
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    /**
     * Nothing is animated: the camera jumps at once, unlike Google Maps, which moves it over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The plain view draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Draws the view into a bitmap and hands it over on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    /** Called once the view has a size. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        // Fires once the view has a width, not after the map has finished rendering, as Google
        // Maps waits for.
        if (view.getWidth() > 0) {
            handler.post(callback::onMapLoaded);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    if (r > l) {
                        view.removeOnLayoutChangeListener(this);
                        handler.post(callback::onMapLoaded);
                    }
                }
            });
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** A tap on the marker: unless the listener takes it, the marker's info window opens. */
    public void clickMarker(Marker marker) {
        // When the listener does not consume the tap, Google Maps also moves the camera to the
        // marker; this stub only opens the info window.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void clickMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    public void longClickMap(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** Drags the marker to the point, telling the drag listener at the start, on the way and at the end. */
    public void dragMarker(Marker marker, LatLng point) {
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(point);
        view.invalidate();
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    /**
     * The setters from here down keep nothing, so shape taps, the location button and a custom
     * info window adapter never take effect.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        android.view.View getInfoWindow(Marker marker);

        android.view.View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
