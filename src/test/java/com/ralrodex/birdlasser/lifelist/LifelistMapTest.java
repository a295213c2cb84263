/*
 * Checks that the lifelist's observation map puts a marker at every stored sighting of a species,
 * and that tapping an info window opens the sighting's trip. AsyncTasks are routed to a paused
 * executor, so the test decides when background work runs. settle alternates between running that
 * work and idling the main looper until nothing is queued, because completed tasks post UI work
 * that can queue further tasks.
 */
package com.ralrodex.birdlasser.lifelist;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifelistMapTest extends AppTestBase {
    /** The app's AsyncTasks run on this background thread when the test lets them. */
    private final PausedExecutorService tasks = new PausedExecutorService();

    private void settle() {
        // The loop runs at least once, because idling can queue new tasks even when none were
        // waiting at the start.
        do {
            tasks.runAll();
            idle();
        } while (tasks.hasQueuedTasks());
    }

    private void tapRow(Activity a, int list) {
        // Settling before the tap lets the list load; settling after it lets the work the tap
        // started finish.
        settle();
        ((RecyclerView) a.findViewById(list)).getChildAt(0).performClick();
        settle();
    }

    @Test
    public void observationMapShowsSightingsAndOpensTheirTrip() throws Exception {
        signedInUser();
        // The executor is swapped in before any screen starts, so every task those screens launch
        // waits in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        TripCard trip = new TripCard(false, new Date());
        trip.name = "Cape trip";
        trip.email = EMAIL;
        TripCard.addOrUpdateTripCard(context, trip);
        // The two records differ only in longitude, so they need two distinct markers.
        for (double longitude : new double[]{18.4, 18.5}) {
            Record.addRecord(context, new Record("5a1e0c0f0000000000001001", EMAIL, trip.id, true, -33.9, longitude));
        }

        // Launcher, the drawer's Lifelist, the "All" area, the species, the map action.
        launch(LoadingActivity.class, new Intent());
        Activity trips = next();
        drawerItem(trips, R.id.navigation_item_lifelist);
        LifelistActivity lifelist = (LifelistActivity) next();
        tapRow(lifelist, R.id.lifelist_region_list);
        tapRow(lifelist, R.id.lifelist_species_list);
        ((Toolbar) lifelist.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_map, 0);
        settle();
        GoogleMap[] map = new GoogleMap[1];
        ((LifelistObservationsMapFragment) lifelist.getSupportFragmentManager().findFragmentByTag("fragmentLifelistObservationsMap")).getMapAsync(m -> map[0] = m);
        settle();

        Set<LatLng> shown = new HashSet<>();
        for (Marker marker : map[0].getMarkers()) shown.add(marker.getPosition());
        // The positions are compared as sets, so the order of the markers does not matter.
        assertEquals(new HashSet<>(java.util.Arrays.asList(new LatLng(-33.9, 18.4), new LatLng(-33.9, 18.5))), shown);

        // The info window opens the sighting's trip card.
        map[0].clickInfoWindow(map[0].getMarkers().get(0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TripCardListActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the trip also records its id on the application object.
        assertEquals(trip.id, app.getTripId());
    }
}
