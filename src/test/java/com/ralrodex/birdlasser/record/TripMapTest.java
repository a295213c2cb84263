/*
 * Tests the map on the trip screen and the map in the sighting editor. trip() stores a trip card
 * with records one minute apart, openTrip() opens its screen, and openMap() switches to the map
 * and captures the GoogleMap once main-looper time has passed. The tests read the markers,
 * polygons, circles and polylines, simulate clicks, long presses, info-window taps and drags, and
 * check what is stored afterwards. grantAsked() answers the permission request that a share
 * starts.
 */
package com.ralrodex.birdlasser.record;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.play.PlayArea;
import com.ralrodex.common.play.PlayService;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripMapTest extends AppTestBase {
    /**
     * Species ids shared by the sightings; the pin titles expect SPARROW as Cape Sparrow.
     */
    static final String SPARROW = "5a1e0c0f0000000000001001";
    static final String ROBIN = "5a1e0c0f0000000000001002";
    TripCard trip;
    /**
     * Records in the order added; its size sets each new record's time offset.
     */
    final List<Record> records = new ArrayList<>();

    /** The signed-in user's trip card with a record a minute for each species and point. */
    void trip(boolean atlassing, Object[]... sightings) {
        // The trip starts an hour ago; the flag picks an atlassing trip, which maps pentads.
        trip = new TripCard(atlassing, new Date(System.currentTimeMillis() - 3600000));
        trip.name = "Cape trip";
        trip.email = EMAIL;
        TripCard.addOrUpdateTripCard(context, trip);
        for (Object[] s : sightings) {
            Record record = new Record((String) s[0], EMAIL, trip.id, true, (double) s[1], (double) s[2]);
            // The first record falls at the trip's start, the second a minute later, and so on.
            record.date = new Date(trip.startDate.getTime() + records.size() * 60000);
            Record.addRecord(context, record);
            records.add(record);
        }
    }

    /**
     * Runs main-looper work posted with delays of up to one second.
     */
    static void waitASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The trip screen's map action; the map as drawn. */
    static GoogleMap openMap(RecordListActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_map);
        waitASecond();
        GoogleMap[] map = new GoogleMap[1];
        mapFragment(screen).getMapAsync(m -> map[0] = m);
        waitASecond();
        return map[0];
    }

    /** The user allows what the permission dialog asks. */
    void grantAsked(Activity screen) {
        // The permission request is the next activity started on the app.
        Intent asked = shadowOf(app).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        // Each name is granted in the app and answered with a 0, PERMISSION_GRANTED, at its index.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
    }

    static RecordListMapFragment mapFragment(RecordListActivity screen) {
        return (RecordListMapFragment) screen.getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList");
    }

    /**
     * Matches by exact LatLng equality; returns null if no marker is there.
     */
    static Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) return marker;
        }
        return null;
    }

    @Test
    public void tripMapShowsPinsAreasAndChallenges() throws Exception {
        String token = signedInUser();
        // Set-up: the play areas and lifelist areas the play and lifelist screens store, a challenge circle from the settings.
        Bundle plays = run(PlayService.class, new Intent().putExtra("accessToken", token)
                .putStringArrayListExtra("playMaps", new ArrayList<>(Arrays.asList("zawesterncape", "zapretoria50km"))));
        for (PlayArea area : plays.<PlayArea>getParcelableArrayList("playMaps")) PlayArea.addArea(context, area);
        // Without playMaps the service returns lifelist areas under the same key.
        Bundle lifelistAreas = run(PlayService.class, new Intent().putExtra("accessToken", token));
        for (LifelistArea area : lifelistAreas.<LifelistArea>getParcelableArrayList("playMaps")) LifelistArea.addArea(context, area);
        PreferencesHelper prefs = PreferencesHelper.getHelper(context);
        prefs.addPreferenceBoolean("ralrodexChallengeEnabled", true);
        prefs.addPreferenceString("ralrodexChallengePoint", "-33.9, 18.5");
        prefs.addPreferenceString("ralrodexChallengeRadius", "5");
        prefs.addPreferenceBoolean("ralrodexChallengeEnabledAlt", true);
        prefs.addPreferenceString("ralrodexChallengePointAlt", "-34, 19");
        // "far" is no number, so this second challenge is invalid; the map switches it off.
        prefs.addPreferenceString("ralrodexChallengeRadiusAlt", "far");
        // A sparrow first seen at Pretoria (out of view), then in the Western Cape (regional lifer);
        // a robin seen for the first time ever just off the Western Cape (lifer), and again.
        trip(false, new Object[]{SPARROW, -25.7, 28.2}, new Object[]{SPARROW, -34.93, 20.0},
                new Object[]{ROBIN, -34.955, 20.0}, new Object[]{ROBIN, -34.945, 20.005});
        // Marks the first sightings as lifers in record order, heard ones excluded and no
        // notification, so the pins can tell lifers apart.
        LifelistItem.checkForNewLifelistItem(context, records, false, EMAIL, false);

        RecordListActivity screen = openTrip();
        GoogleMap map = openMap(screen);

        // Three pins, one per sighting in view, each with its own icon: regional lifer, lifer and
        // repeat.
        assertEquals(3, map.getMarkers().size());
        assertEquals(3, new HashSet<>(Arrays.asList(markerAt(map, -34.93, 20.0).getIconBitmap(),
                markerAt(map, -34.955, 20.0).getIconBitmap(), markerAt(map, -34.945, 20.005).getIconBitmap())).size());
        assertEquals(1, map.getPolygons().size());
        assertEquals(new LatLng(-31.0, 17.8), map.getPolygons().get(0).getPoints().get(0));
        // Two circles: the 50 km Pretoria play area, with its radius in metres, and the valid 5 km
        // challenge; the invalid one draws none.
        assertEquals(2, map.getCircles().size());
        Circle pretoria = map.getCircles().get(0);
        assertEquals(new LatLng(-25.75, 28.19), pretoria.getCenter());
        assertEquals(50000, pretoria.getRadius(), 0);
        assertEquals(new LatLng(-33.9, 18.5), map.getCircles().get(1).getCenter());
        assertFalse(prefs.getPreferenceBoolean("ralrodexChallengeEnabledAlt")); // an invalid challenge is switched off

        // Map type: satellite is stored.
        ((ViewGroup) mapFragment(screen).getView().getParent()).getChildAt(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_style_satellite));
        assertEquals(2, app.getMapViewType());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Share: the image is written and the chooser opens.
        shadowOf(screen).clickMenuItem(R.id.action_share);
        grantAsked(screen);
        waitASecond();
        // The share image is named after the trip.
        assertTrue(new File(new File(context.getCacheDir(), "images"), "Cape trip.png").length() > 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        // Back to the list.
        shadowOf(screen).clickMenuItem(R.id.action_list);
        waitASecond();
        assertFalse(app.isMapView());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("fragmentRecordList"));

        // A centre without a comma is invalid too.
        prefs.addPreferenceBoolean("ralrodexChallengeEnabledAlt", true);
        // With no comma the centre cannot be split into two coordinates, so opening the map
        // switches the challenge off again.
        prefs.addPreferenceString("ralrodexChallengePointAlt", "-34");
        openMap(screen);
        assertFalse(prefs.getPreferenceBoolean("ralrodexChallengeEnabledAlt"));
    }

    @Test
    public void tripMapPinsOpenAndCreateSightings() throws Exception {
        signedInUser();
        trip(false, new Object[]{SPARROW, -33.92, 18.42});
        RecordListActivity screen = openTrip();
        GoogleMap map = openMap(screen);

        // Tapping the pin shows the species and its number; its info window opens the sighting.
        Marker pin = map.getMarkers().get(0);
        map.clickMarker(pin);
        // The title holds the species and its count, here 1.
        assertEquals(context.getString(R.string.map_sighting_title_unique, "Cape Sparrow", 1), pin.getTitle());
        map.clickInfoWindow(pin);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(records.get(0).id, opened.<Record>getParcelableExtra("record").id);

        // A long press drops the "create sighting" pin; its info window makes an Unidentified record there.
        map.longClickMap(new LatLng(-33.95, 18.45));
        Marker create = markerAt(map, -33.95, 18.45);
        assertEquals(context.getString(R.string.record_create_sighting), create.getTitle());
        map.clickInfoWindow(create);
        Record made = shadowOf(app).getNextStartedActivity().getParcelableExtra("record");
        Record stored = Record.getRecord(context, made.id);
        assertEquals("52cea8b5cc00ce0000000a64", stored.species.id);
        assertEquals(-33.95, stored.locationLatitude, 1e-9);
        assertEquals(trip.id, stored.tripCardId);
    }

    /** The sighting screen's map, once drawn. */
    static GoogleMap sightingMap(RecordActivity sighting) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) sighting.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitASecond();
        return map[0];
    }

    @Test
    public void sightingMapMovesTheSighting() throws Exception {
        signedInUser();
        trip(false, new Object[]{SPARROW, -33.92, 18.42});
        GoogleMap tripMap = openMap(openTrip());
        tripMap.clickInfoWindow(tripMap.getMarkers().get(0));
        RecordActivity sighting = (RecordActivity) next();
        GoogleMap map = sightingMap(sighting);

        // Dragging the marker moves the sighting, to the exact point also after the screen paused and resumed.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(sighting);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(sighting);
        idle();
        map.dragMarker(map.getMarkers().get(0), new LatLng(-31.95123, 115.86456));
        assertTrue(((EditText) sighting.findViewById(R.id.record_location)).getText().toString().startsWith("-31.95"));
        assertEquals(-31.95123, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // A long press drops a pin; its info window moves the sighting there (Mauritius, UTC+4).
        map.longClickMap(new LatLng(-20.16, 57.5));
        map.clickInfoWindow(markerAt(map, -20.16, 57.5));
        shadowOf(sighting).clickMenuItem(R.id.menu_save);

        Record saved = Record.getRecord(context, records.get(0).id);
        assertEquals(-20.16, saved.locationLatitude, 1e-9);
        assertEquals(57.5, saved.locationLongitude, 1e-9);
        // The offset is in minutes: 4 × 60 = 240.
        assertEquals(240, (long) saved.timeZoneOffset);
    }

    @Test
    public void atlassingMapsShowPentads() throws Exception {
        signedInUser();
        trip(true, new Object[]{SPARROW, -33.92, 18.42});
        GoogleMap tripMap = openMap(openTrip());

        // A tap drops the pentad pin.
        tripMap.clickMap(new LatLng(-33.93, 18.44));
        assertEquals(PentadUtils.getPentadFromLatitudeLongitude(-33.93, 18.44), markerAt(tripMap, -33.93, 18.44).getTitle());

        // The sighting's map draws the pentad grid.
        tripMap.clickInfoWindow(markerAt(tripMap, -33.92, 18.42));
        GoogleMap map = sightingMap((RecordActivity) next());
        // The grid is drawn as polylines, so at least one exists.
        assertFalse(map.getPolylines().isEmpty());
    }
}
