/*
 * Shows a trip card's records as pins on a Google Map, keeping a pin only for records that lie
 * inside the visible region and match the optional species search. The host activity supplies
 * records, lifer flags, species counts and the trip card through RecordListMapFragmentCallback.
 * onCreateView asks the host to load field sheets and requests the map; onMapReady then places the
 * camera, installs the listeners and draws play areas. Each camera move compares the camera hash
 * with lastCameraHash and posts a delayed refresh, which redraws the pentad grid when atlassing
 * and reconciles markersByRecordId with the records. Taps show a short-lived pentad pin, long
 * presses place a pin whose info window creates a record, and the share action composes the
 * toolbar, map and a footer into a cached PNG and offers it with a trip summary.
 */
package com.ralrodex.birdlasser.record;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.MapContainerLayout;
import com.ralrodex.birdlasser.common.TripCardEmail;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.MapType;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.play.PlayArea;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetTimer;
import com.ralrodex.common.protocol.fieldsheet.LocatioName;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own map-ready callback and search-text listener, so getMapAsync(this) and
 * setOnQueryTextListener(this) both deliver back to this instance.
 */
public class RecordListMapFragment extends com.google.android.gms.maps.SupportMapFragment implements com.google.android.gms.maps.OnMapReadyCallback, SearchView.OnQueryTextListener {

    private static final String TAG = RecordListMapFragment.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; the camera is
     * restored in onMapReady and the hash keeps the first-record centring from running again after
     * recreation.
     */
    private static final String STATE_CAMERA = "mCameraPosition";
    private static final String STATE_HASH = "mapHash";

    /**
     * Set to true only by the my-location button listener, and nothing here sets it back; while it
     * is true, centreOnLocation moves the camera to each location it is given.
     */
    public boolean followLocation = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; scheduleRefresh posts
     * refreshMapRunnable on it, so refreshes run on that thread after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Camera position mirrored by the idle listener and setupMapListeners; onMapReady uses it in
     * preference to the last device location, and it may still be null when the state is saved
     * before the map arrives.
     */
    private CameraPosition cameraPosition;
    private com.google.android.gms.maps.GoogleMap map;

    /**
     * Hash of the camera position last seen by updateCameraIfChanged. Zero means no camera has
     * been recorded yet, which turns on centring on the first record and makes the idle listener
     * ignore events.
     */
    private int lastCameraHash = 0;

    /**
     * One marker per visible, unfiltered record, keyed by record id; refreshMarkers adds and
     * removes entries so the map and this map stay in step, and the click listeners find a record
     * by scanning its values.
     */
    private HashMap<String, com.google.android.gms.maps.model.Marker> markersByRecordId = new HashMap<>();
    /**
     * Only one long-press pin exists at a time: a new long press removes the old one, and tapping
     * its info window removes it after the record is created.
     */
    private com.google.android.gms.maps.model.Marker sightingMarker;
    /**
     * Only one pentad pin exists at a time; it is removed by PentadMarkerTimeoutTask two seconds
     * after it is placed, or straight away when the map is tapped again.
     */
    private com.google.android.gms.maps.model.Marker pentadMarker;
    /**
     * Each map tap makes a fresh Timer and task; both are kept so the next tap can cancel them
     * before the old task could remove the new pin.
     */
    private Timer pinTimer;
    private TimerTask pinTimerTask;

    /**
     * Overlays drawn by drawPlayAreas, kept so the next call can take them off the map before
     * drawing the current set again.
     */
    private List<com.google.android.gms.maps.model.Circle> circles = new ArrayList<>();
    private List<com.google.maps.android.data.geojson.GeoJsonLayer> playAreaLayers = new ArrayList<>();

    /**
     * Draws the pentad grid on refresh; the static PentadUtils methods used for map taps do not
     * touch this instance.
     */
    private final PentadUtils pentadUtils = new PentadUtils();
    /**
     * Null means no search filter and every record may be shown; a non-null list, even an empty
     * one, limits the pins to the ids it holds, so an empty list hides every pin.
     */
    private List<String> filteredRecordIds = null;

    /**
     * Marker bitmaps decoded once by their getters on first use and reused for every later pin.
     */
    private Bitmap birdlasserLiferIcon = null;
    private Bitmap regionalLiferIcon = null;
    private Bitmap defaultIcon = null;
    private Bitmap pentadIcon = null;
    private Bitmap createSightingIcon = null;

    // Record whose info window is shown
    private String selectedRecordId;

    /**
     * The map view built by the superclass; getView returns it, while onCreateView hands the
     * wrapping mapContainer back to the framework.
     */
    private View contentView;
    private RecordListMapFragmentCallback callback;
    /**
     * Wraps the map view and the map-type button; it is also the anchor for snackbars and the
     * source of the map area in the shared image.
     */
    private MapContainerLayout mapContainer;

    /**
     * Created in shareMapImage right after the snapshot is requested and dismissed from the
     * snapshot callback when the image has been built.
     */
    private ProgressDialog progressDialog;


    /**
     * Must be implemented by the host activity, as onAttach enforces. getRecords must return a
     * mutable list, because a record created from the map is inserted at index 0 of it; index 0 is
     * also the record used for camera centring.
     */
    public interface RecordListMapFragmentCallback {
        TripCard getTripCard();
        List<Record> getRecords();
        HashMap<String, LIFER_FLAG> getLifeFlags();
        Map<String, Integer> getSeenSpeciesCounts();
        Map<String, Integer> getSpeciesCounts();
        void showRecordList();
        void saveRecord(Record record, int position);
        void loadFieldSheets();
        Location getLastLocation(boolean useFullLocation);
    }


    /**
     * Runs on the Timer's own thread once, two seconds after a pentad pin is added. Markers must
     * be changed on the UI thread, so the removal is posted there.
     */
    private class PentadMarkerTimeoutTask extends TimerTask {
        private final Timer timer;

        PentadMarkerTimeoutTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            // Cancelling its own timer ends the timer thread, since the task runs only once.
            timer.cancel();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the posted block runs the fragment may have been detached,
                        // or a new tap may already have removed the pin, so both are checked.
                        if (isAdded() && (pentadMarker != null)) {
                            pentadMarker.remove();
                            pentadMarker = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs 200 ms after scheduleRefresh. It does nothing once the fragment is no longer added, so
     * a refresh posted just before detaching does not touch the map.
     */
    private Runnable refreshMapRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                // The pentad grid is drawn only for atlassing trips, and drawPentadGrid skips it
                // while the map is still null.
                if (getCallback().getTripCard().isAtlassing) {
                    drawPentadGrid();
                }
                refreshMarkers();
            }
        }
    };

    /**
     * Chooses the starting camera in this order: the saved camera position, then the host's last
     * location at zoom 12, then latitude 0 and longitude 0 at zoom 12 when no location is known.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        // The map is stored before anything else because setupMapListeners, drawPlayAreas and the
        // refresh path all return early while it is null.
        RecordListMapFragment.this.map = map;
        map.setMapType(MapType.toGoogleMapType(RalrodexApplication.getInstance().getMapViewType()));

        // Move the camera to a suitable starting point
        com.google.android.gms.maps.CameraUpdate cameraUpdate;
        if (getCameraPosition() != null) {
            cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(getCameraPosition());

        } else {
            // These defaults are kept when getLastLocation returns null, which puts the camera at
            // 0,0.
            double latitude = 0.0;
            double longitude = 0.0;

            final Location location = getCallback().getLastLocation(RalrodexApplication.getInstance().isUseFullLocation());
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12.0F);
        }

        // moveCamera jumps without animation, so the camera read back at the end of
        // setupMapListeners is already this one.
        map.moveCamera(cameraUpdate);

        // This ends by calling updateCameraIfChanged; with lastCameraHash still zero, that centres
        // on the first record and schedules the first marker refresh.
        setupMapListeners();

        // Draw all existing areas
        drawPlayAreas();
    }

    /**
     * Dropping the marker makes the next refresh build it again from the record's current data. A
     * refresh is scheduled even when the id had no marker.
     */
    public void removeRecordMarker(String recordId) {
        if (markersByRecordId.containsKey(recordId)) {
            markersByRecordId.get(recordId).remove();
            markersByRecordId.remove(recordId);
        }

        scheduleRefresh();
    }

    /**
     * Builds the pin for one record. The title is left empty and is filled in later by
     * refreshMarkers or the click listener once the species name and count are known; the snippet
     * holds the record's date and time.
     */
    private MarkerOptions createPinOptions(Record record) {
        final LatLng recordLocation = new LatLng(record.locationLatitude, record.locationLongitude);

        // Set the info bubble content
        final long dateTimeZone = record.timeZoneOffset;
        final long currentTimeZone = TimeZoneUtils.getMinuteOffset(record.date);
        final Context context = requireContext();

        final String markerTitle;
        // The stored offset is compared with the offset TimeZoneUtils gives for the record's date.
        // For example, a stored 120 against a current 60 takes the first branch, which adds the
        // record's own zone to the text; equal offsets show the plain local date and time.
        if (dateTimeZone != currentTimeZone) {
            markerTitle = DateUtils.getPrettyDateAndTimeWithTimeZone(context, record.date, record.timeZoneOffset);
        } else {
            markerTitle = DateUtils.getPrettyDateAndTime(context, record.date);
        }

        MarkerOptions markerOptions;
        // Records with no lifer flag entry, and flags other than the two lifer kinds, get the
        // default icon; the three flag branches differ only in the bitmap they use.
        if (getCallback().getLifeFlags().containsKey(record.id)) {
            final LIFER_FLAG liferFlag = getCallback().getLifeFlags().get(record.id);
            switch (liferFlag) {
                case BIRDLASSER_LIFER: {
                    markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    markerOptions.snippet(markerTitle);
                    markerOptions.position(recordLocation);
                    markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getBirdlasserLiferIcon()));
                    break;
                }
                case REGIONAL_LIFER: {
                    markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    markerOptions.snippet(markerTitle);
                    markerOptions.position(recordLocation);
                    markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getRegionalLiferIcon()));
                    break;
                }
                default: {
                    markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    markerOptions.snippet(markerTitle);
                    markerOptions.position(recordLocation);
                    markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getDefaultIcon()));
                }
            }

        } else {
            markerOptions = new MarkerOptions();
            markerOptions.title("");
            markerOptions.snippet(markerTitle);
            markerOptions.position(recordLocation);
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getDefaultIcon()));
        }

        return markerOptions;
    }

    /**
     * Returns the inner map view rather than the mapContainer that onCreateView returned, so code
     * that calls getView gets the map view itself.
     */
    @Override
    public View getView() {
        return contentView;
    }

    /**
     * Requires at least one record, because get(0) throws on an empty list. The camera target
     * moves and the zoom is kept. The info window opens only if the next refresh creates this
     * record's marker, since refreshMarkers shows it only when a marker is new.
     */
    public void focusOnFirstRecord() {
        Record firstRecord = getCallback().getRecords().get(0);
        selectedRecordId = firstRecord.id;

        if (map != null) {
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(firstRecord.locationLatitude, firstRecord.locationLongitude)));
        } else {
            // With no map yet, the selection is still stored, so the first refresh after the map
            // arrives opens this record's info window.
            ContextLogger.getInstance(getActivity()).w(TAG, "Google maps is null in addRecords");
        }

        scheduleRefresh();
    }

    /**
     * Each call posts its own run of refreshMapRunnable 200 ms later; nothing here removes runs
     * that are still pending.
     */
    public void scheduleRefresh() {
        handler.postDelayed(refreshMapRunnable, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {

            // Only RESULT_OK results are acted on; OK results with other request codes are
            // ignored, and any other result code goes to the superclass.
            if (requestCode == Constants.RESULT_LOG_SPECIES) {
                // Centre on the first record
                focusOnFirstRecord();

            } else if (requestCode == Constants.RESULT_RECORD_EDIT) {
                // Needs data with a "record" extra; the edited record's marker is dropped so the
                // refresh rebuilds it with the new date, flag and icon.
                final Record result = data.getParcelableExtra("record");
                removeRecordMarker(result.id);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity is cast directly; a host that does not implement the interface
            // fails here, with a message naming its class.
            callback = (RecordListMapFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement RecordListMapFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates; all setup happens in onCreateView, which also enables the options menu.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search view receives queries only when the search service is available; without it,
        // typing in the view does not filter pins.
        inflater.inflate(R.menu.menu_record_list_map, menu);

        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =  (SearchView) menu.findItem(R.id.action_search).getActionView();

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is wrapped rather than returned, so the map-type button can float
        // inside the same container.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        mapContainer = new MapContainerLayout(requireContext());
        mapContainer.addView(contentView);

        // Inflating with the container as parent but without attaching lets the layout params from
        // XML be built for MapContainerLayout; they are then passed explicitly to addView.
        final View mvButton = inflater.inflate(R.layout.map_button, mapContainer, false);
        mapContainer.addView(mvButton, mvButton.getLayoutParams());

        mvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PopupMenu popup = new PopupMenu(requireContext(), v);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each style first saves the choice in the application, so the next
                        // onMapReady uses it, then applies it to the map. Choosing the style that
                        // is already checked changes nothing and still counts as handled.
                        switch (menuItem.getItemId()) {
                            case R.id.menu_style_hybrid: {
                                if (!menuItem.isChecked()) {
                                    RalrodexApplication.getInstance().setMapViewType(MapType.HYBRID);
                                    map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
                                    menuItem.setChecked(true);
                                }
                                return true;
                            }
                            case R.id.menu_style_satellite: {
                                if (!menuItem.isChecked()) {
                                    RalrodexApplication.getInstance().setMapViewType(MapType.SATELLITE);
                                    map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
                                    menuItem.setChecked(true);
                                }
                                return true;
                            }
                            case R.id.menu_style_street: {
                                if (!menuItem.isChecked()) {
                                    RalrodexApplication.getInstance().setMapViewType(MapType.STREET);
                                    map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                                    menuItem.setChecked(true);
                                }
                                return true;
                            }
                            default: {
                                return false;
                            }
                        }
                    }
                });

                popup.inflate(R.menu.map_type);

                Menu menu = popup.getMenu();
                // Ticks the stored style before the popup opens; a stored value other than the
                // three cases leaves every item unticked.
                switch (RalrodexApplication.getInstance().getMapViewType()) {

                    case MapType.HYBRID: {
                        menu.findItem(R.id.menu_style_hybrid).setChecked(true);
                        break;
                    }
                    case MapType.SATELLITE: {
                        menu.findItem(R.id.menu_style_satellite).setChecked(true);
                        break;
                    }
                    case MapType.STREET: {
                        menu.findItem(R.id.menu_style_street).setChecked(true);
                        break;
                    }
                }

                popup.show();
            }
        });

        // A bundle without STATE_HASH yields zero, which means the camera is treated as not yet
        // positioned.
        if (savedInstanceState != null) {
            lastCameraHash = savedInstanceState.getInt(STATE_HASH, 0);
            setCameraPosition((CameraPosition) savedInstanceState.getParcelable(STATE_CAMERA));
        } else {
            lastCameraHash = 0;
        }

        // Refresh all records on the map initially
        getCallback().loadFieldSheets();

        // Request the map; it is delivered to this fragment's callback
        getMapAsync(this);

        return mapContainer;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The list action also clears the application's map-view flag, so the list is the view
        // that is remembered.
        switch (item.getItemId()) {

            case R.id.action_list: {
                RecordListMapFragment.this.getCallback().showRecordList();
                RalrodexApplication.getInstance().setMapView(false);
                return true;
            }
            case R.id.action_share: {
                requestStoragePermissionAndShare();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String searchQuery) {
        // Filtering runs on every keystroke, and clearing the text removes the filter; returning
        // true marks the change as handled.
        return filterRecords(searchQuery);
    }

    @Override
    public boolean onQueryTextSubmit(String searchQuery) {
        // Hide the keyboard
        final Activity activity = requireActivity();
        // The soft keyboard is hidden only when a view has focus and the input service exists, and
        // the query is filtered either way.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((activity.getCurrentFocus() != null) && (inputManager != null)) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }

        // Search and filter results
        return filterRecords(searchQuery);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request code is handled here; grantResults holds the single entry for
        // WRITE_EXTERNAL_STORAGE, the only permission these requests ask for.
        if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareMapImage();

            } else {
                Snackbar.make(mapContainer, R.string.error_permission_write_external, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
        // The superclass is called for every request code, including the one already handled
        // above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records are reloaded only when the application flag says they changed, and the flag is
        // cleared so the next resume does not reload again.
        if (RalrodexApplication.getInstance().isRecordsChanged()) {
            // Update all records on the map
            getCallback().loadFieldSheets();
            RalrodexApplication.getInstance().setRecordsChanged(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The camera may still be null if the map never became ready; the hash is saved so a
        // recreated fragment skips re-centring on the first record.
        bundle.putParcelable(STATE_CAMERA, getCameraPosition());
        bundle.putInt(STATE_HASH, lastCameraHash);
        super.onSaveInstanceState(bundle);
    }

    private void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * The radius is taken as kilometres and CircleOptions expects metres, so 5 becomes a 5000 m
     * circle. The map must be non-null, which drawPlayAreas checks before calling this.
     */
    private void drawRadiusCircle(LatLng latLng, final double radius) {
        // Draw the ralrodex circle
        final CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(radius * 1000);
        circleOptions.strokeColor(ContextCompat.getColor(requireContext(), R.color.accent));
        circleOptions.strokeWidth(2.0F);

        com.google.android.gms.maps.model.Circle circle = map.addCircle(circleOptions);
        circles.add(circle);
    }

    /**
     * An empty query sets the filter to null and shows every record. Otherwise the match is a
     * case-insensitive substring test on the species name, in the default locale: "hawk" becomes
     * "HAWK" and matches "BLACK SPARROWHAWK". Records without a species name never match. The
     * result is applied at once through refreshMarkers.
     */
    private boolean filterRecords(String searchQuery) {
        filteredRecordIds = new ArrayList<>();

        if (TextUtils.isEmpty(searchQuery)) {
            filteredRecordIds = null;
        } else if (getCallback().getRecords() != null) {
            for (Record record : getCallback().getRecords()) {
                String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
                if (!TextUtils.isEmpty(speciesName) && speciesName.toUpperCase().contains(searchQuery.toUpperCase())) {
                    filteredRecordIds.add(record.id);
                }
            }
        }

        refreshMarkers();

        return true;
    }

    /**
     * Reconciles pins with the records: a record gets a marker only if it passes the filter and
     * lies in the visible bounds, and any other record's marker is removed. It does nothing until
     * both the map and the record list exist.
     */
    private void refreshMarkers() {
        if (map != null) {
            if (getCallback().getRecords() != null) {
                // The bounds come from the current projection, so pins are culled to what is on
                // screen, and panning brings them back through the idle listener and
                // scheduleRefresh.
                final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

                int recordIndex = 0;
                for (Record record : getCallback().getRecords()) {
                    boolean showRecord = true;
                    if (filteredRecordIds != null) {
                        showRecord = filteredRecordIds.contains(record.id);
                    }

                    if ((showRecord) && bounds.contains(new LatLng(record.locationLatitude, record.locationLongitude))) {
                        // Existing markers are left as they are, so changed record data shows only
                        // after removeRecordMarker drops the old marker.
                        if (!markersByRecordId.containsKey(record.id)) {
                            // Create the pin on the map
                            com.google.android.gms.maps.model.Marker marker = map.addMarker(createPinOptions(record));

                            // recordIndex counts every record, shown or not, so this branch runs
                            // only for the record at list index 0, and only when its marker is
                            // being created in view.
                            if (recordIndex == 0) {
                                // Set the possible default record to focus on
                                if (selectedRecordId == null) {
                                    selectedRecordId = record.id;
                                }

                                // Centre the map on the first record
                                if (lastCameraHash == 0) {
                                    // Only the target changes; zoom, bearing and tilt are copied
                                    // from the current camera, so the user's zoom is kept.
                                    CameraPosition cameraPosition = map.getCameraPosition();

                                    CameraPosition.Builder builder = new CameraPosition.Builder();
                                    builder.target(new LatLng(record.locationLatitude, record.locationLongitude));
                                    builder.zoom(cameraPosition.zoom);
                                    builder.bearing(cameraPosition.bearing);
                                    builder.tilt(cameraPosition.tilt);

                                    cameraPosition = builder.build();
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                                }
                            }

                            // Add the marker and set the record if matching the current unique id
                            markersByRecordId.put(record.id, marker);
                            // The selected record's title is built here because createPinOptions
                            // leaves it empty, and its info window is opened; this happens only
                            // when the marker is new.
                            if (selectedRecordId != null && selectedRecordId.equals(record.id)) {
                                final String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
                                if (!TextUtils.isEmpty(speciesName)) {
                                    // Atlassing trips use the host's species counts and other
                                    // trips use the seen-species counts; both maps are keyed by
                                    // record id here.
                                    final Map<String, Integer> speciesCountMap = getCallback().getTripCard().isAtlassing ? getCallback().getSpeciesCounts() : getCallback().getSeenSpeciesCounts();
                                    final Integer speciesCount = speciesCountMap.get(record.id);
                                    // A missing count or a count of zero gives the plain title; a
                                    // count such as 3 uses the unique-title string with that
                                    // number.
                                    if ((speciesCount == null) || (speciesCount == 0)) {
                                        marker.setTitle(requireContext().getString(R.string.map_sighting_title, speciesName));
                                    } else {
                                        marker.setTitle(requireContext().getString(R.string.map_sighting_title_unique, speciesName, speciesCount));
                                    }
                                }
                                marker.showInfoWindow();
                            }
                        }
                    } else {
                        // Filtered-out or off-screen records lose their marker, so the map holds
                        // only pins that are currently relevant.
                        if (markersByRecordId.containsKey(record.id)) {
                            markersByRecordId.get(record.id).remove();
                            markersByRecordId.remove(record.id);
                        }
                    }

                    recordIndex++;
                }

                // Update the info windows when a pin is selected
                map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                        // Find the corresponding record for the marker
                        Record record = null;
                        String refId = null;
                        // Reverse lookup by marker equality; the pentad and sighting pins are not
                        // in the map, so refId stays null for them.
                        for (Map.Entry<String, com.google.android.gms.maps.model.Marker> entry : markersByRecordId.entrySet()) {
                            if (entry.getValue().equals(marker)) {
                                refId = entry.getKey();
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(refId)) {
                            // Lookup the current record list
                            if (getCallback().getRecords() != null) {
                                // Walks the whole list with no break, so if ids repeat, the last
                                // matching record wins.
                                for (int i = 0; i < getCallback().getRecords().size(); i++) {
                                    if (getCallback().getRecords().get(i).id.equals(refId)) {
                                        record = getCallback().getRecords().get(i);
                                    }
                                }
                            }
                        }

                        if (record != null) {
                            final String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
                            if (!TextUtils.isEmpty(speciesName)) {
                                final Map<String, Integer> speciesCountMap = getCallback().getTripCard().isAtlassing ? getCallback().getSpeciesCounts() : getCallback().getSeenSpeciesCounts();
                                final Integer speciesCount = speciesCountMap.get(record.id);
                                if ((speciesCount == null) || (speciesCount == 0)) {
                                    marker.setTitle(requireContext().getString(R.string.map_sighting_title, speciesName));
                                } else {
                                    marker.setTitle(requireContext().getString(R.string.map_sighting_title_unique, speciesName, speciesCount));
                                }
                            }
                            marker.showInfoWindow();

                            selectedRecordId = record.id;
                            // Returning true consumes the tap and stops the map's default
                            // handling; false, for pins that are not records, lets the map handle
                            // the tap itself.
                            return true;
                        }

                        return false;
                    }
                });

            }
        }
    }

    /**
     * Animates to the location while keeping zoom, bearing and tilt, and does nothing unless
     * following is on and a location is given; the map must already exist.
     */
    protected void centreOnLocation(Location location) {
        if ((followLocation) && (location != null)) {
            CameraPosition cameraPosition = map.getCameraPosition();

            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(location.getLatitude(), location.getLongitude()));
            builder.zoom(cameraPosition.zoom);
            builder.bearing(cameraPosition.bearing);
            builder.tilt(cameraPosition.tilt);

            cameraPosition = builder.build();
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void setupMapListeners() {
        if (map != null) {
            // The my-location layer is enabled only when fine or coarse location has been granted,
            // as the map rejects it without either.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Show the my location layer
                map.setMyLocationEnabled(true);
            }

            map.getUiSettings().setMapToolbarEnabled(false);

            // Update the camera based on if it was rotated, zoomed, or the map dragged
            map.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // Events are ignored while the hash is zero; setupMapListeners sets the hash
                    // on its last line, and a restored bundle can supply it earlier.
                    if (lastCameraHash != 0) {
                        setCameraPosition(map.getCameraPosition());
                        updateCameraIfChanged();
                    }
                }
            });

            map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Map taps do something only on atlassing trips; for other trips they are
                    // ignored.
                    if (getCallback().getTripCard().isAtlassing) {
                        if (pentadMarker != null) {
                            // The pending timeout is cancelled before the old pin is removed;
                            // otherwise it could later remove the new pentad pin that replaces it.
                            pinTimer.cancel();
                            pinTimerTask.cancel();

                            pentadMarker.remove();
                            pentadMarker = null;
                        }

                        final String pentadName = PentadUtils.getPentadFromLatitudeLongitude(latLng.latitude, latLng.longitude);
                        final String locationName = LocatioName.getNameFromPentad(requireContext(), pentadName);
                        final String email = RalrodexApplication.getInstance().getEmail();
                        // The first lookup only tells whether the pentad has a field sheet on this
                        // trip for this email; the second reloads it with its records so the
                        // species and record totals are filled in.
                        FieldSheet fieldSheet = FieldSheet.getFieldSheetForPentad(requireContext(),
                                getCallback().getTripCard().id, email, pentadName);

                        long timeInPentad = 0;
                        if (fieldSheet != null) {
                            // Get the complete field sheet details
                            fieldSheet = FieldSheet.getFieldSheetWithRecords(requireContext(),
                                    fieldSheet.id, getCallback().getTripCard().id, email);

                            if (fieldSheet != null) {
                                // Ensure time has been saved and set
                                final FieldSheetTimer fieldSheetTimer = FieldSheetTimer.getFieldSheetTimer(requireContext(), fieldSheet.id);
                                if (fieldSheetTimer != null) {
                                    // A zero entry time means the pentad is not being timed now,
                                    // so only the stored total counts. Otherwise the current stint
                                    // is added; for example, 600000 ms stored plus an entry 120000
                                    // ms ago gives 720000 ms.
                                    if (fieldSheetTimer.timeEnteredPentad == 0) {
                                        timeInPentad = fieldSheetTimer.timeInPentad;
                                    } else {
                                        timeInPentad = System.currentTimeMillis() - fieldSheetTimer.timeEnteredPentad + fieldSheetTimer.timeInPentad;
                                    }
                                }
                            }
                        }

                        final MarkerOptions pentadOptions = new MarkerOptions();
                        pentadOptions.position(latLng);
                        // The resolved location name is used when it exists and names are enabled;
                        // otherwise the pentad code is the title.
                        pentadOptions.title(!TextUtils.isEmpty(locationName) && RalrodexApplication.getInstance().isEnableLocationName() ? locationName : pentadName);
                        // Without a field sheet the snippet is empty; otherwise it holds time
                        // spent, species total and record count.
                        pentadOptions.snippet(fieldSheet == null ? "" : String.format(Locale.getDefault(), getString(R.string.pentad_pin_info),
                                DateUtils.getPrettyTimeSpent(timeInPentad, getString(R.string.common_pentad_time)),
                                fieldSheet.totalSpecies, fieldSheet.recordCount));
                        pentadOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getPentadIcon()));
                        pentadMarker = map.addMarker(pentadOptions);

                        pinTimer = new Timer();
                        pinTimerTask = new PentadMarkerTimeoutTask(pinTimer);
                        // One-shot, two-second timeout; the task cancels its own timer when it
                        // runs.
                        pinTimer.schedule(pinTimerTask, 2000);

                        // Opening the window right away shows the title and snippet without a
                        // second tap.
                        pentadMarker.showInfoWindow();
                    }
                }
            });

            map.setOnMapLongClickListener(new com.google.android.gms.maps.GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // Any earlier long-press pin is removed first, so at most one create-sighting
                    // pin is on the map.
                    if (sightingMarker != null) {
                        sightingMarker.remove();
                        sightingMarker = null;
                    }

                    final MarkerOptions sightingOptions = new MarkerOptions();
                    sightingOptions.position(latLng);
                    sightingOptions.title(getString(R.string.record_create_sighting));
                    sightingOptions.snippet(getString(R.string.record_create_sighting_snippet));
                    sightingOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getCreateSightingIcon()));
                    sightingMarker = map.addMarker(sightingOptions);

                    sightingMarker.showInfoWindow();
                }
            });

            map.setOnMyLocationButtonClickListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // Turns on following from the button press; returning false keeps the map's
                    // own move to the device location.
                    followLocation = true;
                    return false;
                }
            });

            map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                    // Record pins open the stored record through saveRecord with position -1. The
                    // long-press pin creates a record at its position. Pentad pins are in neither
                    // group, so the lookup finds nothing and the tap does nothing.
                    if (!marker.equals(sightingMarker)) {
                        // Select the record of the tapped marker
                        String recordId = "";
                        for (Map.Entry<String, com.google.android.gms.maps.model.Marker> entry : markersByRecordId.entrySet()) {
                            if (entry.getValue().equals(marker)) {
                                recordId = entry.getKey();
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(recordId)) {
                            // The record is read back from storage by id, so the host gets the
                            // saved data rather than the marker's state.
                            Record record = Record.getRecord(requireContext(), recordId);
                            getCallback().saveRecord(record, -1);
                        }
                    } else {
                        final String email = RalrodexApplication.getInstance().getEmail();
                        Record record = null;
                        try {
                            // Try and create the record
                            record = new Record(null,
                                    email,
                                    getCallback().getTripCard().id,
                                    true,
                                    marker.getPosition().latitude,
                                    marker.getPosition().longitude);
                        } catch (Exception e) {
                            ContextLogger.getInstance(requireContext()).e(TAG, "Error creating record from map: " + e.getMessage());
                        }

                        // Select the newly created record
                        if (record != null) {
                            // The record is stored first, then put at the front of the host's list
                            // so it becomes index 0, then read back by id before being handed on.
                            Record.addRecord(requireContext(), record);

                            String recordId = record.id;
                            if (!TextUtils.isEmpty(recordId)) {
                                getCallback().getRecords().add(0, record);
                                getCallback().saveRecord(Record.getRecord(requireContext(), recordId), -1);
                            }

                        }

                        // Removed whether or not creation succeeded, so the next long press starts
                        // from a clean map.
                        sightingMarker.remove();
                        sightingMarker = null;
                    }
                }
            });

            // Seeds the camera state; updateCameraIfChanged then centres on the first record and
            // triggers the first refresh.
            setCameraPosition(map.getCameraPosition());
            updateCameraIfChanged();
        }
    }

    /**
     * The snapshot arrives after this method returns, so the progress dialog set up below already
     * exists when the callback dismisses it. The callback briefly hides toolbar controls, captures
     * the views, draws the composite, saves and shares it, then puts the views back.
     */
    private void shareMapImage() {
        final com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback mapSnapshotCallback = new com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap mapScreen) {
                final int standardMargin = (int) getResources().getDimension(R.dimen.activity_margin);
                final Activity activity = requireActivity();
                final View toolbar = activity.findViewById(R.id.toolbar);
                final int toolbarHeight = toolbar.getHeight();

                // Only build the image while the map container exists
                if (mapContainer != null) {
                    // The container's bottom edge gives the map height used both for the canvas
                    // size and for placing the footer.
                    final int mapHeight = mapContainer.getBottom();
                    final Bitmap footerImage = BitmapFactory.decodeResource(getResources(), R.drawable.share_footer);
                    requireActivity().closeOptionsMenu();

                    // First hide the toolbar buttons
                    final ArrayList<View> touchables = toolbar.getTouchables();
                    if (touchables != null) {
                        // Starts at index 1, so the first touchable in the toolbar stays visible
                        // in the capture while the others are hidden.
                        for (int i = 1; i < touchables.size(); i++) {
                            touchables.get(i).setVisibility(View.INVISIBLE);
                        }
                    }

                    // Remove the title and home icon
                    final ActionBar toolbarActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                    if (toolbarActionBar != null) {
                        toolbarActionBar.setDisplayHomeAsUpEnabled(false);
                    }

                    // Create the required images
                    mapContainer.setDrawingCacheEnabled(true);
                    toolbar.setDrawingCacheEnabled(true);
                    final Bitmap mapImage = mapContainer.getDrawingCache();
                    final Bitmap toolbarImage = toolbar.getDrawingCache();

                    // Canvas height is footer plus map plus toolbar plus one margin: for example
                    // 200 + 1500 + 168 + 48 = 1916 pixels, at the map image's width.
                    final Bitmap mergedImage = Bitmap.createBitmap(mapImage.getWidth(), footerImage.getHeight() + mapHeight + toolbarHeight + standardMargin, mapImage.getConfig());
                    final Canvas canvas = new Canvas(mergedImage);
                    // The accent fill shows in the margin around the footer and in any area the
                    // images do not cover.
                    canvas.drawColor(ContextCompat.getColor(requireContext(), R.color.accent));

                    // Append the toolbar
                    canvas.drawBitmap(toolbarImage, 0, 0, null);

                    // Append the map image and grid lines
                    canvas.drawBitmap(mapImage, 0, toolbarHeight, null);
                    // The snapshot is drawn after the container cache, at the same offset, so
                    // where both cover an area the snapshot is what appears.
                    canvas.drawBitmap(mapScreen, 0, toolbarHeight, null);

                    // Append a footer
                    canvas.drawBitmap(footerImage, 0 + standardMargin, mapHeight + standardMargin / 2 + toolbarHeight, null);

                    // The file must be written before shareTripCard, which shares it from the same
                    // cache path and reports an error if it is not there.
                    saveShareImage(mergedImage, getCallback().getTripCard());
                    shareTripCard(getCallback().getTripCard());

                    // Reset the views and context
                    mapContainer.setDrawingCacheEnabled(false);
                    toolbar.setDrawingCacheEnabled(false);
                    if (touchables != null) {
                        for (int i = 1; i < touchables.size(); i++) {
                            touchables.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                    if (toolbarActionBar != null) {
                        toolbarActionBar.setDisplayHomeAsUpEnabled(true);

                    }
                    // All four bitmaps are recycled after saving, so none of them can be drawn
                    // again.
                    toolbarImage.recycle();
                    footerImage.recycle();
                    mapImage.recycle();
                    mergedImage.recycle();

                    progressDialog.dismiss();
                }
            }
        };

        // The snapshot is requested before the dialog is built, but its callback runs only after
        // this method has finished.
        map.snapshot(mapSnapshotCallback);

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.common_build_share));
        progressDialog.show();
    }

    /**
     * From Android M the permission is always requested, and sharing then goes through
     * onRequestPermissionsResult; a rationale snackbar delays the request until OK is tapped.
     * Older versions grant at install time, so sharing starts at once.
     */
    private void requestStoragePermissionAndShare() {
        // Check if the user needs to grant permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(mapContainer, R.string.permission_write_external, Snackbar.LENGTH_LONG)
                        .setAction(R.string.common_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(requireActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        })
                        .show();

            } else {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

        } else {
            // Permission has already been granted, so create and share the image
            shareMapImage();
        }
    }

    /**
     * Each icon getter decodes its drawable on the first call and then returns the cached bitmap;
     * the first call needs the fragment to be attached.
     */
    private Bitmap getCreateSightingIcon() {
        if (createSightingIcon == null) {
            createSightingIcon = LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_create);
        }
        return createSightingIcon;
    }

    private Bitmap getBirdlasserLiferIcon() {
        if (birdlasserLiferIcon == null) {
            birdlasserLiferIcon = LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_birdlasser_lifer);
        }
        return birdlasserLiferIcon;
    }

    private Bitmap getPentadIcon() {
        if (pentadIcon == null) {
            pentadIcon = LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_pentad);
        }
        return pentadIcon;
    }

    private RecordListMapFragmentCallback getCallback() {
        // Set in onAttach and used throughout; it is null before the fragment is attached.
        return callback;
    }

    private Bitmap getDefaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_default);
        }
        return defaultIcon;
    }

    private Bitmap getRegionalLiferIcon() {
        if (regionalLiferIcon == null) {
            regionalLiferIcon = LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_regional_lifer);
        }
        return regionalLiferIcon;
    }

    private void drawPentadGrid() {
        if (map != null) {
            // A twelfth of a degree, about 0.0833, which is 5 arc-minutes per grid cell.
            final double interval = 1.00 / 12.00;
            pentadUtils.drawPentadGrid(map, interval, ContextCompat.getColor(requireContext(), R.color.accent));
        }
    }

    /**
     * Redraws every play area from scratch: old circles and GeoJSON layers are removed, then each
     * stored area and the two preference-based circles are drawn again.
     */
    private void drawPlayAreas() {
        if (map != null) {
            final List<PlayArea> playAreas = PlayArea.findAll(requireContext());

            // Remove the existing circles
            for (com.google.android.gms.maps.model.Circle circle : circles) {
                circle.remove();
            }
            circles.clear();

            // Remove the existing layers
            for (com.google.maps.android.data.geojson.GeoJsonLayer layer : playAreaLayers) {
                if (layer.isLayerOnMap()) {
                    layer.removeLayerFromMap();
                }
            }
            playAreaLayers.clear();

            // Create the play area layers
            GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
            polygonStyle.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.accent));
            polygonStyle.setStrokeWidth(2.0F);

            for (PlayArea playArea : playAreas) {
                // Each area is parsed on its own, so bad JSON is logged and only that area is
                // skipped.
                try {
                    final JSONObject area = new JSONObject(playArea.geoJson);
                    // Areas without a radius are drawn as GeoJSON layers. Areas with a radius
                    // become circles around the GeoJSON point, whose "coordinates" are [lng, lat].
                    if (playArea.radius == null) {
                        final com.google.maps.android.data.geojson.GeoJsonLayer layer = new com.google.maps.android.data.geojson.GeoJsonLayer(map, area);

                        // Add the play area feature edges
                        for (com.google.maps.android.data.geojson.GeoJsonFeature feature : layer.getFeatures()) {
                            feature.setPolygonStyle(polygonStyle);
                        }

                        layer.addLayerToMap();
                        playAreaLayers.add(layer);
                    } else {
                        // Needs a top-level "coordinates" array with at least two numbers;
                        // otherwise JSONException skips the area.
                        final JSONArray coordinates = area.getJSONArray("coordinates");
                        LatLng latLng = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));

                        drawRadiusCircle(latLng, playArea.radius);
                    }

                } catch (JSONException e) {
                    ContextLogger.getInstance(requireContext()).e(TAG, "Error drawing play area; " + e.getMessage());
                }
            }

            PreferencesHelper helper = PreferencesHelper.getHelper(requireContext());

            // Draw the custom playArea
            try {
                // The point is stored as "lat,lng" and spaces are stripped, so "-33.9, 18.4" gives
                // latitude -33.9 and longitude 18.4. The radius is a base-10 kilometre string, and
                // zero draws nothing. A malformed point, a missing second value or a radius that
                // is absent or not a number throws, and the catch turns the setting off so later
                // redraws skip it.
                if (helper.getPreferenceBoolean("ralrodexChallengeEnabled")) {
                    LatLng latLng;
                    Double centreLatitude;
                    Double centreLongitude;
                    Long radius;

                    String pointString = helper.getPreferenceString("ralrodexChallengePoint");
                    if (!TextUtils.isEmpty(pointString)) {
                        pointString = pointString.replace(" ", "");
                        final String[] pointSplit = pointString.split(",");
                        centreLatitude = Double.parseDouble(pointSplit[0]);
                        centreLongitude = Double.parseDouble(pointSplit[1]);

                        radius = Long.valueOf(helper.getPreferenceString("ralrodexChallengeRadius"),10);
                        if (radius != 0) {
                            latLng = new LatLng(centreLatitude, centreLongitude);
                            // The Long radius is unboxed and widened to double for
                            // drawRadiusCircle, which treats it as kilometres.
                            drawRadiusCircle(latLng, radius);
                        }
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e1) {
                ContextLogger.getInstance(requireContext()).w(TAG, "Invalid custom area");
                helper.addPreferenceBoolean("ralrodexChallengeEnabled", false);
            }

            // Draw the alternative area
            try {
                // Same parsing and fallback as the custom area, using the alternate preference
                // keys and its own enable flag.
                if (helper.getPreferenceBoolean("ralrodexChallengeEnabledAlt")) {
                    LatLng latLng;
                    Double centreLatitude;
                    Double centreLongitude;
                    Long radius;

                    String pointString = helper.getPreferenceString("ralrodexChallengePointAlt");
                    if (!TextUtils.isEmpty(pointString)) {
                        pointString = pointString.replace(" ", "");
                        final String[] pointSplit = pointString.split(",");
                        centreLatitude = Double.parseDouble(pointSplit[0]);
                        centreLongitude = Double.parseDouble(pointSplit[1]);

                        radius = Long.valueOf(helper.getPreferenceString("ralrodexChallengeRadiusAlt"),10);
                        if (radius != 0) {
                            latLng = new LatLng(centreLatitude, centreLongitude);
                            drawRadiusCircle(latLng, radius);
                        }
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e2) {
                ContextLogger.getInstance(requireContext()).w(TAG, "Invalid custom area");
                helper.addPreferenceBoolean("ralrodexChallengeEnabledAlt", false);
            }
        }
    }

    /**
     * On the first pass, when the hash is zero, the camera jumps to the first record with zoom,
     * bearing and tilt kept. It then compares the camera's hash with the stored one: a pan, zoom,
     * rotation or tilt gives a new hash and schedules a refresh, while an idle event with no
     * movement does not.
     */
    private void updateCameraIfChanged() {
        if (map != null) {
            if (lastCameraHash == 0) {
                if (getCallback().getRecords() != null) {
                    if (getCallback().getRecords().size() > 0) {
                        Record record = getCallback().getRecords().get(0);

                        // Set the position for the first record
                        CameraPosition cameraPosition = map.getCameraPosition();

                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(new LatLng(record.locationLatitude, record.locationLongitude));
                        builder.zoom(cameraPosition.zoom);
                        builder.bearing(cameraPosition.bearing);
                        builder.tilt(cameraPosition.tilt);

                        cameraPosition = builder.build();
                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            }

            int newCameraHash = map.getCameraPosition().hashCode();

            // Check if records should be refreshed
            if (newCameraHash != lastCameraHash) {
                scheduleRefresh();
            }

            // Stored after the comparison, so a non-zero hash also turns off first-record centring
            // and lets the idle listener run.
            lastCameraHash = newCameraHash;
        }
    }

    private void saveShareImage(Bitmap image, TripCard card) {
        try {
            // Writes the image into an "images" folder under the app cache, creating the folder if
            // needed.
            File cachePath = new File(requireContext().getCacheDir(), "images");
            cachePath.mkdirs(); // Don't forget to make the directory
            // The name begins with "/", so adding it to the folder path gives cache/images/<trip
            // name>.png; a trip called Kruger overwrites cache/images/Kruger.png on each share.
            FileOutputStream stream = new FileOutputStream(cachePath + getShareImageName(card)); // Overwrites this image every time
            // PNG is lossless, so the quality value 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
            // On a write error the file for this trip name is deleted, so shareTripCard finds no
            // file and shows the error snackbar.
            new File(new File(requireContext().getCacheDir(), "images"), getShareImageName(card)).delete();
        }
    }

    private String getShareImageName(TripCard card) {
        // Built from the trip card name alone, so two trips with the same name share one cached
        // image.
        return "/" + card.name + ".png";
    }

    private void shareTripCard(TripCard card) {

        // Creates DCIM/Camera on external storage when it does not exist; the share below does not
        // read from that folder.
        ensureCameraFolder();

        String subject = String.format(getString(R.string.email_trip_card_subject), card.name);
        String summary = TripCardEmail.buildTripCardSummary(requireContext(), card);

        File imageFile = new File(new File(requireContext().getCacheDir(), "images"), getShareImageName(card));
        // The authority is the package name plus ".cache.provider", and the file is addressed as
        // cache/images/<name>.png, the same file saveShareImage wrote.
        Uri screenImageUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".cache.provider", imageFile);
        // The chooser opens only when the URI exists and the file is on disk; otherwise the
        // failure is logged and shown in a snackbar.
        if (screenImageUri != null && imageFile.exists()) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenImageUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.common_intent_share_action)));
        } else {
            ContextLogger.getInstance(requireContext()).e(TAG, "Error sharing screen imageUrl is null for Map List");

            Snackbar.make(mapContainer, R.string.error_sharing_image, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Does nothing when external storage returns null; the result of mkdir is not checked.
     */
    private static void ensureCameraFolder() {
        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage != null) {
            File dcimFolder = new File(externalStorage, "DCIM");
            File cameraFolder = new File(dcimFolder, "Camera");
            if (!cameraFolder.exists()) {
                cameraFolder.mkdir();
            }
        }
    }

    private CameraPosition getCameraPosition() {
        // May be null until onMapReady or a restored bundle sets it.
        return cameraPosition;
    }

}
