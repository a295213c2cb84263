/*
 * Shows the selected species' records within the selected area as map markers. onCreateView loads
 * the records with the same settings as the list view and requests the map asynchronously.
 * onMapReady sets the map type, centres on the last known location and then adds the markers.
 * After the map loads, the camera fits all markers, and click listeners are attached. The markers
 * field maps each record id to its marker, so a clicked marker can be traced back to its record
 * and trip card.
 */
package com.ralrodex.birdlasser.lifelist;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.MapType;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistSpecies;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifelistObservationsMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Set in onAttach. Unlike the list callback, it also provides the last known location.
     */
    private LifelistObservationsMapFragmentCallback callback;
    /**
     * Null until onMapReady; refreshMap and addMarkers do nothing while it is null.
     */
    private GoogleMap map;
    private List<Record> records;
    /**
     * Keyed by record id and filled in addMarkers. A duplicate id overwrites the earlier marker's
     * entry.
     */
    private HashMap<String, Marker> markers = new HashMap<>();

    public interface LifelistObservationsMapFragmentCallback {
        Species getSpecies();
        LifelistArea getLifelistArea();
        Location getLastLocation(boolean getFullLocation);
    }

    /**
     * Open a Trip Card from {@link TripCardListActivity}
     * @param tripId The Trip Card ID that will be opened
     */
    private void openTripCard(String tripId) {
        // Same hand-off as the list view: the trip id goes into application state, and the trip
        // card list opens in a cleared task.
        RalrodexApplication.getInstance().setTripId(tripId);
        Intent intent = new Intent(getContext(), TripCardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        requireActivity().startActivity(intent);
    }

    /**
     * Configures the {@link MarkerOptions} from a record
     * @param record The record for setting {@link MarkerOptions}
     * @return Returns the configured {@link MarkerOptions}
     */
    private MarkerOptions createMarkerOptions(Record record) {
        // Configure marker
        LatLng latLng = new LatLng(record.locationLatitude, record.locationLongitude);

        // Set title
        String title;
        long timeZoneOffset = record.timeZoneOffset;
        // The record's stored offset is compared with TimeZoneUtils.getMinuteOffset for the
        // record's date. The time zone is added to the label only when they differ.
        long minuteOffset = TimeZoneUtils.getMinuteOffset(record.date);
        Context context = getContext();

        if (timeZoneOffset != minuteOffset) {
            title = DateUtils.getPrettyDateAndTimeWithTimeZone(context, record.date, record.timeZoneOffset);
        } else {
            title = DateUtils.getPrettyDateAndTime(context, record.date);
        }

        // Create default marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        // The title starts empty; the marker click listener fills it with the trip card name. The
        // date text goes in the snippet.
        markerOptions.title("");
        markerOptions.snippet(title);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(LayoutUtils.getBitmapFromDrawable(getContext(), R.drawable.ic_place_default)));

        return markerOptions;
    }

    /**
     * Adds Markers to the map from the list of {@link Record}
     */
    private void addMarkers() {
        // Both the map and the records are needed. The records are loaded in onCreateView, before
        // getMapAsync can call back.
        if (map != null && records != null) {
            Marker m;
            CameraUpdate cu;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Counts markers so that only the first record's info window opens.
            int i = 0;

            for (Record r : records) {
                m = map.addMarker(createMarkerOptions(r));
                // Leave the first marker open
                if (i == 0) {
                    m.showInfoWindow();
                }
                // Every marker position widens the bounds used for the final camera.
                builder.include(m.getPosition());
                // Add to the markers hashmap
                markers.put(r.id, m);
                i++;
            }

            // Setup final map view camera
            cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 128);

            // Move camera to fit all markers on load
            final CameraUpdate finalCu = cu;
            // This bounds update needs the map to have its size, so the move waits for the load
            // callback and replaces the location-centred view.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.moveCamera(finalCu);
                }
            });

            // Attach marker click listener
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    String itemId = null;
                    // Finds the record id by scanning the entries for an equal Marker, because the
                    // map is keyed by id rather than by marker.
                    for (Map.Entry<String, Marker> entry : markers.entrySet()) {
                        if (entry.getValue().equals(marker)) {
                            itemId = entry.getKey().toString();
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(itemId)) {
                        Record selectedRecord = null;
                        // There is no break, so if ids repeat, the last matching record wins.
                        for (int i = 0; i < records.size(); i++) {
                            if (records.get(i).id.equals(itemId)) {
                                selectedRecord = records.get(i);
                            }
                        }
                        if (selectedRecord != null) {
                            // The trip card is fetched on each click. Without a card or with an
                            // empty name, the title stays empty.
                            TripCard tc = TripCard.getTripCard(getContext(), selectedRecord.tripCardId);
                            if (tc != null && !TextUtils.isEmpty(tc.name)) {
                                marker.setTitle(requireContext().getString(R.string.map_sighting_title, tc.name));
                            }
                            marker.showInfoWindow();
                            // Returning true consumes the click, so the map's default handling is
                            // skipped and the info window is opened here. Unknown markers return
                            // false and get the default handling.
                            return true;
                        }
                    }
                    return false;
                }
            });

            // Open the trip card of the selected marker's record
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Starts at "" rather than null; TextUtils.isEmpty treats both as not found.
                    String itemId = "";
                    for (Map.Entry<String, Marker> entry : markers.entrySet()) {
                        if (entry.getValue().equals(marker)) {
                            itemId = entry.getKey().toString();
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(itemId)) {
                        Record selectedRecord = null;
                        for (int i = 0; i < records.size(); i++) {
                            if (records.get(i).id.equals(itemId)) {
                                selectedRecord = records.get(i);
                            }
                        }
                        if (selectedRecord != null) {
                            // Opens the trip card that holds this record, not the record id
                            // itself.
                            openTripCard(selectedRecord.tripCardId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Refreshes the map
     */
    private void refreshMap() {
        // This has been instantiated in the call back of getMapAsync()
        if (map != null) {
            // Turns off the map's own toolbar buttons before the markers are added.
            map.getUiSettings().setMapToolbarEnabled(false);
            // Each call adds one new marker per record and overwrites the entries in markers.
            addMarkers();
        }
    }

    /**
     * Updates the Toolbar for the fragment
     */
    private void updateActionBar() {
        AppCompatActivity parentActivity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            String speciesTitle = SpeciesViewHolder.getSpeciesName(getContext(), callback.getSpecies().id);
            actionBar.setTitle(speciesTitle);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map lets refreshMap and addMarkers proceed.
        map = googleMap;

        // Select the correct map view type from the settings
        map.setMapType(MapType.toGoogleMapType(RalrodexApplication.getInstance().getMapViewType()));

        // Focus on the user's location
        double latitude = 0;
        // Without a location the camera starts at latitude 0, longitude 0. Either way, the bounds
        // move after the map loads replaces this view.
        double longitude = 0;

        Location currentLocation = callback.getLastLocation(RalrodexApplication.getInstance().isUseFullLocation());
        if (currentLocation != null) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        }

        // Zoom level 12 around the user's position is only the starting view.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12);
        map.moveCamera(cameraUpdate);

        // Refresh and add all markers
        refreshMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Setup callback
        try {
            // The host is cast, and a failed cast is rethrown naming the host class.
            callback = (LifelistObservationsMapFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement LifelistObservationsMapFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the map view's menu; its items are handled by the activity.
        inflater.inflate(R.menu.menu_lifelist_observations_map, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Attach options menu
        setHasOptionsMenu(true);

        // Records are loaded here with the same settings as the list view. They are ready before
        // getMapAsync delivers onMapReady.
        String user = RalrodexApplication.getInstance().getEmail();
        boolean includeHeard = RalrodexApplication.getInstance().isLifelistIncludeHeard();
        boolean recordSort = RalrodexApplication.getInstance().isRecordSort();
        String lifelistFilter = RalrodexApplication.getInstance().getSelectedLifelistYear();
        records = LifelistSpecies.getRegionLifelistSpecies(getContext(), user, includeHeard, recordSort, callback.getSpecies().id, callback.getLifelistArea().id, lifelistFilter);

        // onMapReady is called back later, and only then are the markers added.
        getMapAsync(this);

        // Update action Bar
        updateActionBar();

        return rootView;
    }

    @Override
    public void onResume() {
        // Only defers to SupportMapFragment, whose resume also resumes the map view.
        super.onResume();
    }

}
