/*
 * Tests the lifelist screen under Robolectric. Each test stores sightings on the device and on the
 * fake server through sighting(), opens the screen from the launcher and the drawer, then reads
 * the region, species and observation lists as rows of texts joined by "|". setUp sends the app's
 * AsyncTasks to a paused executor, so loading the screen starts only runs when settle() drains it.
 * Any step that loads must be followed by settle() before its rows are read. Steps that reach the
 * server, such as the area picker and refresh, also need runStartedServices() before their counts
 * change.
 */
package com.ralrodex.birdlasser.lifelist;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.location.LocationPickerDialog;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifelistTest extends AppTestBase {
    /**
     * Species ids for the sightings. The list assertions expect SPARROW, ROBIN and DOVE under the
     * names Cape Sparrow, Cape Robin-Chat and Cape Turtle Dove.
     */
    private static final String SPARROW = "5a1e0c0f0000000000001001", ROBIN = "5a1e0c0f0000000000001002", DOVE = "5a1e0c0f0000000000001003", WAGTAIL = "5a1e0c0f0000000000001005";
    /** The app's AsyncTasks run on this background thread when the test lets them. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * The shared trip, stored again by setUp before each test; most sightings hang off it.
     */
    private final TripCard trip = new TripCard("trip1", "Cape trip", EMAIL, new Date(), new Date(), null, false, false, false, false, false);

    @Before
    public void setUp() {
        // Sightings and server data are stored under EMAIL, so the user is signed in before
        // anything is added.
        signedInUser();
        // Location is allowed before any screen opens, so no permission request stands between the
        // steps.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // From here on, AsyncTasks wait in tasks until runAll() is called, which happens only in
        // settle().
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        TripCard.addTripCard(context, trip);
    }

    /** A sighting on the trip, on the device and (as after a sync) on the server; yearsAgo moves its date back. */
    private Record sighting(TripCard trip, String species, double lat, double lng, int yearsAgo) {
        Record r = new Record(species, EMAIL, trip.id, true, lat, lng);
        Calendar c = Calendar.getInstance();
        // yearsAgo 1 puts the sighting on today's date last year; the year spinner and the lifer
        // order both go by this date.
        c.add(Calendar.YEAR, -yearsAgo);
        r.date = c.getTime();
        Record.addRecord(context, r);
        // The server copy uses the local record's id, so the area downloads count the same
        // sighting that the "All" region counts locally.
        server.put(EMAIL, "record", "{\"_id\":\"" + r.id + "\",\"speciesId\":\"" + species + "\",\"tripCardId\":\"" + trip.id
                + "\",\"location\":[" + lat + "," + lng + "],\"seen\":true,\"archived\":false,\"notLifer\":false}");
        return r;
    }

    /**
     * Runs the queued tasks and then idles the main looper, repeating while that work queued more
     * tasks. For example, a load whose result starts a second task needs two passes.
     */
    private void settle() {
        do {
            tasks.runAll();
            idle();
        } while (tasks.hasQueuedTasks());
    }

    /** Launcher → trip cards → the drawer's Lifelist item. */
    private LifelistActivity openLifelist() throws Exception {
        // Launcher first, then the trip-card screen, then the drawer item; settle() finishes the
        // first load before the screen is returned.
        launch(LoadingActivity.class, new Intent());
        Activity trips = next();
        drawerItem(trips, R.id.navigation_item_lifelist);
        LifelistActivity lifelist = (LifelistActivity) next();
        settle();
        return lifelist;
    }

    /** Each shown row of a list as its texts joined by "|", in order. */
    private static List<String> rows(Activity a, int list, int... texts) {
        // Only rows attached to the RecyclerView are read, so idle() first lets pending layout
        // happen. Every row must hold each given text view. For example, a title "All" and counts
        // "3" make "All|3".
        idle();
        RecyclerView grid = a.findViewById(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            // The separator goes only before the second text and later ones.
            for (int text : texts) row.append(row.length() == 0 ? "" : "|").append(((TextView) grid.getChildAt(i).findViewById(text)).getText());
            shown.add(row.toString());
        }
        return shown;
    }

    private static String regions(Activity a) {
        // Rendered as a list string, for example "[All|3, Western Cape|2]".
        return rows(a, R.id.lifelist_region_list, R.id.title, R.id.counts).toString();
    }

    private static String species(Activity a) {
        // Name, unique counter and observations per row, for example "Cape Sparrow|2|2 sightings".
        return rows(a, R.id.lifelist_species_list, R.id.species_name, R.id.unique_counter, R.id.observations).toString();
    }

    private static String names(Activity a) {
        return rows(a, R.id.lifelist_species_list, R.id.species_name).toString();
    }

    /**
     * Position 0 is the setting under which every year counts; regionsCountAddRemoveAndRefresh
     * resets to it after narrowing.
     */
    private static void year(Activity a, int position) {
        idle();
        ((Spinner) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.year_spinner).getActionView()).setSelection(position);
        idle();
    }

    private static void tap(Activity a, int menuItem) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem, 0);
        idle();
    }

    /** The FAB's picker (areas from the server), then a tap on one area's row. */
    private LocationPickerDialog pickArea(LifelistActivity a, int row) throws Exception {
        a.findViewById(R.id.imageButton).performClick();
        idle();
        runStartedServices();
        LocationPickerDialog picker = (LocationPickerDialog) a.getSupportFragmentManager().findFragmentByTag("locationPicker");
        idle();
        ((RecyclerView) picker.getView().findViewById(R.id.recycler_view)).getChildAt(row).performClick();
        runStartedServices();
        settle();
        return picker;
    }

    @Test
    public void regionsCountAddRemoveAndRefresh() throws Exception {
        sighting(trip, SPARROW, -33.9, 18.4, 0);
        sighting(trip, ROBIN, -33.9, 18.5, 1);
        sighting(trip, DOVE, -25.7, 28.2, 0);
        LifelistActivity a = openLifelist();
        // Three species across all sightings, whatever their place or year.
        assertEquals("[All|3]", regions(a));

        // The year spinner narrows the counts, and the area's species list, to that year.
        year(a, 2);
        // At position 2, only the robin dated a year back counts.
        assertEquals("[All|1]", regions(a));
        ((RecyclerView) a.findViewById(R.id.lifelist_region_list)).getChildAt(0).performClick();
        idle();
        assertEquals("[Cape Robin-Chat]", names(a));
        a.onBackPressed();
        year(a, 0);

        // The FAB's picker lists the server's areas; ticking one downloads its items.
        LocationPickerDialog picker = pickArea(a, 0);
        // Western Cape counts the two sightings near -33.9 and leaves out the dove at -25.7.
        assertEquals("[All|3, Western Cape|2]", regions(a));
        picker.getView().findViewById(R.id.done_button).performClick();

        // Refresh rebuilds "All" and downloads every other area again.
        sighting(trip, WAGTAIL, -34.0, 18.6, 0);
        tap(a, R.id.action_refresh);
        confirm();
        // settle() rebuilds "All" locally; runStartedServices() downloads the ticked area again.
        settle();
        runStartedServices();
        assertEquals("[All|4, Western Cape|3]", regions(a));

        // Unticking an area removes it; "All" stays.
        pickArea(a, 0);
        assertEquals("[All|4]", regions(a));
    }

    @Test
    public void speciesSortSearchAndExport() throws Exception {
        // Robin two years back, sparrow one year back, then a second sparrow and the dove today;
        // this sets lifer numbers 1, 2 and 3.
        Record robin = sighting(trip, ROBIN, -33.9, 18.5, 2), sparrow = sighting(trip, SPARROW, -33.9, 18.4, 1);
        sighting(trip, SPARROW, -25.7, 28.2, 0);
        Record dove = sighting(trip, DOVE, -25.7, 28.2, 0);
        LifelistActivity a = openLifelist();
        ((RecyclerView) a.findViewById(R.id.lifelist_region_list)).getChildAt(0).performClick();
        idle();
        // The default order puts the newest lifer first. The counter is the lifer number, and the
        // sparrow's two sightings show in its observations.
        assertEquals("[Cape Turtle Dove|3|1 sighting, Cape Sparrow|2|2 sightings, Cape Robin-Chat|1|1 sighting]", species(a));

        // Each sort; the same sort again reverses it.
        tap(a, R.id.action_toggle_alpha_sort);
        assertEquals("[Cape Robin-Chat, Cape Sparrow, Cape Turtle Dove]", names(a));
        tap(a, R.id.action_toggle_alpha_sort);
        assertEquals("[Cape Turtle Dove, Cape Sparrow, Cape Robin-Chat]", names(a));
        tap(a, R.id.action_toggle_count_sort);
        // Only the first row is checked: the count sort puts the sparrow, with 2 sightings, first,
        // and the other two tie at 1.
        assertTrue(names(a).startsWith("[Cape Sparrow"));
        tap(a, R.id.action_toggle_lifer_sort);
        tap(a, R.id.action_toggle_lifer_sort);
        // After two taps the list is back in first-seen order: 1, 2, 3.
        assertEquals("[Cape Robin-Chat, Cape Sparrow, Cape Turtle Dove]", names(a));

        // Search narrows the list (the filter publishes from its own thread).
        ((SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("sparrow", false);
        // Polls for up to 2 s (200 × 10 ms). names() idles the main looper on each pass, so the
        // filter's posted result gets applied.
        for (int i = 0; i < 200 && !names(a).equals("[Cape Sparrow]"); i++) Thread.sleep(10);
        assertEquals("[Cape Sparrow]", names(a));

        // CSV export: a mail to the user with the whole list attached; the screen closes.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addDataType("message/rfc822");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers an activity that answers ACTION_SEND with message/rfc822, so the export's mail
        // intent resolves.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mailer, mail);
        tap(a, R.id.action_export_lifelist);
        // The export starts a chooser; the mail itself is its EXTRA_INTENT.
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(EMAIL, sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("All export from BirdRalrodex", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // One line per species in name order, with the first sighting's date, the sighting count
        // and the lifer number. The whole list is exported even though the search narrowed the
        // screen. The "\A" delimiter makes Scanner read the stream in one piece.
        assertEquals("Species,Date,Count,Lifer\n\"Cape Robin-Chat\"," + DateUtils.getLocalDateOnly(robin.date) + ",1,1\n\"Cape Sparrow\","
                        + DateUtils.getLocalDateOnly(sparrow.date) + ",2,2\n\"Cape Turtle Dove\"," + DateUtils.getLocalDateOnly(dove.date) + ",1,3\n",
                new Scanner(context.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))).useDelimiter("\\A").next());
        assertTrue(a.isFinishing());
    }

    @Test
    public void observationsSortAndOpenTheirTrip() throws Exception {
        // A second trip, so the sparrow's two observations belong to different trips.
        TripCard pretoria = new TripCard("trip2", "Pretoria trip", EMAIL, new Date(), new Date(), null, false, false, false, false, false);
        TripCard.addTripCard(context, pretoria);
        sighting(trip, SPARROW, -33.9, 18.4, 1);
        sighting(pretoria, SPARROW, -25.7, 28.2, 0);
        LifelistActivity a = openLifelist();
        ((RecyclerView) a.findViewById(R.id.lifelist_region_list)).getChildAt(0).performClick();
        idle();
        ((RecyclerView) a.findViewById(R.id.lifelist_species_list)).getChildAt(0).performClick();
        idle();
        // Newest observation first: Pretoria, from today, before Cape, from a year back.
        assertEquals("[Pretoria trip, Cape trip]", rows(a, R.id.lifelist_observation_list, R.id.title).toString());
        tap(a, R.id.action_toggle_lifer_sort);
        assertEquals("[Cape trip, Pretoria trip]", rows(a, R.id.lifelist_observation_list, R.id.title).toString());

        ((RecyclerView) a.findViewById(R.id.lifelist_observation_list)).getChildAt(0).performClick();
        Activity trips = next();
        assertTrue(trips instanceof TripCardListActivity);
        // The trip cards restart as a new, cleared task before the record list opens on the tapped
        // observation's trip.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, trips.getIntent().getFlags());
        assertEquals(RecordListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(trip.id, app.getTripId());
    }

    @Test
    public void newSightingUpdatesTheLifelistAndFlagsALifer() throws Exception {
        sighting(trip, SPARROW, -33.9, 18.4, 1);
        LifelistActivity a = openLifelist();
        // Ticks Western Cape; one sparrow gives both regions a count of 1.
        pickArea(a, 0);
        assertEquals("[All|1, Western Cape|1]", regions(a));
        // The check reads this preference through app.isLiferShowNotification(); without it no
        // broadcast would be asserted.
        PreferencesHelper.getHelper(context).addPreferenceBoolean(Constants.USER_LIFER_NOTIFICATION, true);

        // Logged as the species picker saves it: a first robin is a lifer everywhere, a second one is not.
        for (int i = 0; i < 2; i++) {
            Record robin = new Record(ROBIN, EMAIL, trip.id, true, -33.9, 18.5);
            Record.addRecord(context, robin);
            LifelistItem.checkForNewLifelistItem(context, Collections.singletonList(robin), app.isLifelistIncludeHeard(), EMAIL, app.isLiferShowNotification());
        }
        List<Intent> lifers = shadowOf(app).getBroadcastIntents();
        assertEquals(1, lifers.size());
        assertEquals("BirdRalrodexNotificationLifelist", lifers.get(0).getAction());
        assertEquals("Cape Robin-Chat", lifers.get(0).getStringExtra("speciesName"));
        // The robin becomes species 2 both in "All" and in Western Cape.
        assertEquals("[2, 2]", lifers.get(0).getIntegerArrayListExtra("lifelistCounts").toString());

        ((RecyclerView) a.findViewById(R.id.lifelist_region_list)).getChildAt(1).performClick();
        idle();
        assertEquals("[Cape Robin-Chat|2|2 sightings, Cape Sparrow|1|1 sighting]", species(a));
    }
}
