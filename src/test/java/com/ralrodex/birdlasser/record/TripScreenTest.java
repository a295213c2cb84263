/*
 * Robolectric tests drive the trip screen as a user would, and every test first feeds a location
 * fix. They then tap through the species picker, the count dialog, the row menus, the search box
 * and the log button. Results are read back from the views on screen, from the local Record and
 * RecordAdditional tables, and from the rows the test server holds for the test email. Steps that
 * start background work are followed by idle(), await(...) or runStartedServices(), because the
 * assertions after them hold only once the main looper or the started services have run. popupItem
 * picks menu items by position, so it depends on the order of the menu's items.
 */
package com.ralrodex.birdlasser.record;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.cause.CauseActivity;
import com.ralrodex.birdlasser.species.SpeciesActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.record.AliveDead;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.record.SightingDirection;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripScreenTest extends RecordTestBase {

    /** Opens a row's overflow menu and taps its item at the given place. */
    private static void popupItem(View row, int index) {
        row.findViewById(R.id.overflow_menu).performClick();
        idle();
        // The popup's content view can wrap its list in other view groups, so the loop below
        // descends through first children until it reaches the ListView. The index is a position
        // in that list, not a menu id.
        View items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(items instanceof ListView)) items = ((ViewGroup) items).getChildAt(0);
        ((ListView) items).performItemClick(null, index, 0);
        idle();
    }

    @Test
    public void dashboardShowsTheFix() throws Exception {
        RecordListActivity trip = openNewTrip("Kirstenbosch");
        // Latitude -33.98765 and longitude 18.43210 are expected back with five decimals, and the
        // 8 m accuracy as a whole number.
        fix(-33.98765, 18.43210, 8f);
        View screen = trip.getWindow().getDecorView();
        assertEquals("Accuracy 8 m", text(screen, R.id.dashboard_accuracy));
        assertEquals("-33.98765, 18.43210", text(screen, R.id.dashboard_location));
        // Sun times change with the day of the run, so only their shape is checked: an hour,
        // two-digit minutes and any suffix.
        assertTrue(text(screen, R.id.dashboard_sun).matches("Sunrise \\d+:\\d\\d.*, sunset \\d+:\\d\\d.*"));
    }

    @Test
    public void pickedSpeciesBecomeRecordsOnTheServer() throws Exception {
        RecordListActivity trip = openNewTrip("Garden");
        fix(-33.98765, 18.43210, 8f);
        SpeciesActivity species = openPicker(trip);
        SearchView search = (SearchView) shadowOf(species).getOptionsMenu().findItem(R.id.action_search).getActionView();
        RecyclerView list = species.findViewById(R.id.species_list);
        search.setQuery("zzqx", false); // nothing matches: the list empties
        // Emptying the list first means the later count of 2 can only come from the second query,
        // not from a list that was never filtered.
        await(() -> list.getAdapter().getItemCount() == 0);
        search.setQuery("turtle laughing", false);
        await(() -> list.getAdapter().getItemCount() == 2);
        // The two rows are marked by different gestures: a long press on one and the check2 box on
        // the other. The add button then adds both.
        row(list, "Cape Turtle Dove").performLongClick();
        row(list, "Laughing Dove").findViewById(R.id.check2).performClick();
        species.findViewById(R.id.action_add_species).performClick();
        back(species, trip);
        row(trip.findViewById(R.id.record_list), "Laughing Dove");
        // Records reach the server in the background, so the test polls until both rows are there
        // before it reads their fields.
        await(() -> server.rows(EMAIL, "record").size() == 2);
        for (JsonObject r : server.rows(EMAIL, "record")) {
            assertEquals(app.getTripId(), r.get("tripCardId").getAsString());
            // Every record must carry the trip id and the latitude of the fix. The record whose
            // species id ends in 1003 must come back seen, and the other must not.
            assertEquals(-33.98765, r.getAsJsonArray("location").get(0).getAsDouble(), 1e-9);
            // the checked row is "heard"
            assertEquals(r.get("speciesId").getAsString().endsWith("1003"), r.get("seen").getAsBoolean());
        }
    }

    @Test
    public void countModeAsksTheCountFirst() throws Exception {
        RecordListActivity trip = openNewTrip("Garden");
        // Count mode is switched on after the trip opens but before the picker, so tapping a
        // species is expected to open a dialog that asks for the count.
        PreferencesHelper.getHelper(context).addPreferenceBoolean(Constants.ENABLE_COUNT_MODE, true);
        fix(-33.98765, 18.43210, 8f);
        SpeciesActivity species = openPicker(trip);
        search(species, "Cape Sparrow").getChildAt(0).performClick();
        idle();
        Dialog quick = ShadowDialog.getLatestDialog();
        ((NumberPicker) quick.findViewById(R.id.record_count)).setValue(12);
        // After the count is set to 12, imageButton and then record_count_estimate are tapped; the
        // saved record must then hold count 12 and countType 2.
        quick.findViewById(R.id.imageButton).performClick();
        quick.findViewById(R.id.record_count_estimate).performClick();
        back(species, trip);
        Record record = Record.getAllRecords(trip, app.getTripId()).get(0);
        assertEquals(12, (int) record.count);
        assertEquals(2, (int) record.countType);
    }

    @Test
    public void causeSpeciesAskTheCauseQuestions() throws Exception {
        signedInUser();
        TripCardListActivity trips = tripCards();
        // Drawer → Causes: share with the seabird survey, with its advanced capture on.
        drawerItem(trips, R.id.navigation_item_cause);
        CauseActivity causes = (CauseActivity) next();
        // Started services are run after the list opens and again after the share is confirmed.
        // Each later tap looks the Seabirds row up afresh instead of reusing an earlier view.
        runStartedServices();
        row(causes.findViewById(R.id.cause_list), "Seabirds").findViewById(R.id.all_share).performClick();
        confirm();
        runStartedServices();
        row(causes.findViewById(R.id.cause_list), "Seabirds").findViewById(R.id.advanced_capture).performClick();
        causes.onBackPressed();

        RecordListActivity trip = newTrip(trips, "Boat");
        fix(-34.2, 18.45, 8f);
        SpeciesActivity species = openPicker(trip);
        search(species, "White-chinned Petrel").getChildAt(0).performClick();
        idle();
        Dialog quick = ShadowDialog.getLatestDialog();
        ((NumberPicker) quick.findViewById(R.id.record_count)).setValue(30);
        quick.findViewById(R.id.imageButton).performClick();
        quick.findViewById(R.id.record_count_estimate).performClick();
        ((RecyclerView) quick.findViewById(R.id.alive_dead_list)).getChildAt(1).performClick();
        ((RecyclerView) quick.findViewById(R.id.flight_direction_list)).getChildAt(2).performClick();
        // With the cause's advanced capture on, the dialog also offers alive/dead, flight
        // direction and colony choices. The second and third list entries must map to
        // AliveDead.values()[1] and SightingDirection.values()[2], so reordering those enums
        // changes what is stored.
        quick.findViewById(R.id.record_at_colony_no).performClick();
        back(species, trip);

        Record record = Record.getAllRecords(trip, app.getTripId()).get(0);
        assertEquals(30, (int) record.count);
        assertEquals(AliveDead.values()[1], record.aliveDead);
        // Flight direction and the colony answer are stored apart from the record and are looked
        // up by the record's id and the user's email.
        RecordAdditional details = RecordAdditional.getAdditionInformation(trip, record.id, EMAIL);
        assertEquals(SightingDirection.values()[2], details.flightDirection);
        assertEquals(RecordAdditional.AT_COLONY_NO, (int) details.atColony);
    }

    @Test
    public void listNumbersFiltersDuplicatesAndDeletes() throws Exception {
        RecordListActivity trip = openNewTrip("Garden");
        fix(-33.98765, 18.43210, 8f);
        // Each log call is expected to add one record, and unique_counter numbers them in order:
        // the first species shows 1 and the second shows 2.
        log(trip, "Cape Sparrow");
        log(trip, "Hadeda Ibis");
        RecyclerView list = trip.findViewById(R.id.record_list);
        assertEquals("1", text(row(list, "Cape Sparrow"), R.id.unique_counter));
        assertEquals("2", text(row(list, "Hadeda Ibis"), R.id.unique_counter));

        popupItem(row(list, "Cape Sparrow"), 1); // duplicate
        // The duplicate makes a third record, and the adapter must count it at once, with no pause
        // or resume.
        assertEquals(3, Record.getAllRecords(trip, app.getTripId()).size());
        assertEquals(3, list.getAdapter().getItemCount());

        popupItem(row(list, "Hadeda Ibis"), 2); // delete, confirmed
        confirm();
        assertEquals(2, Record.getAllRecords(trip, app.getTripId()).size());
        assertEquals(2, list.getAdapter().getItemCount());

        SearchView search = (SearchView) shadowOf(trip).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("hadeda", false);
        // Hadeda was deleted, so its query matches nothing; sparrow matches both the original
        // record and its duplicate.
        await(() -> list.getAdapter().getItemCount() == 0);
        search.setQuery("sparrow", false);
        await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void longPressRecordsAudioNoteAndTogglesParkAndAtlassing() throws Exception {
        RecordListActivity trip = openNewTrip("Garden");
        fix(-33.98765, 18.43210, 8f);
        View logButton = trip.findViewById(R.id.log_record);
        logButton.performLongClick();
        assertEquals(trip.getString(R.string.common_recording), text(trip.getWindow().getDecorView(), R.id.log_record_text));
        // Releasing the button ends the recording. The note becomes a record with a fixed species
        // id and an audio id.
        logButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        Record note = Record.getAllRecords(trip, app.getTripId()).get(0);
        assertEquals("52cea8b5cc00ce0000000a64", note.species.id);
        assertNotNull(note.audioId);

        // Parking marks the trip as ended and hides the log button. Toggling atlassing then sets
        // its flag and adds the fragment tagged fragmentAtlassingList.
        shadowOf(trip).clickMenuItem(R.id.action_toggle_parked);
        assertTrue(TripCard.getTripCard(trip, app.getTripId()).hasEnded);
        assertEquals(View.GONE, logButton.getVisibility());
        shadowOf(trip).clickMenuItem(R.id.action_toggle_atlassing);
        idle();
        assertTrue(TripCard.getTripCard(trip, app.getTripId()).isAtlassing);
        assertNotNull(trip.getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList"));
    }

    @Test
    public void periodicSyncSendsNewRecordsAndBringsDownOthers() throws Exception {
        RecordListActivity trip = openNewTrip("Garden");
        fix(-33.98765, 18.43210, 8f);
        View logButton = trip.findViewById(R.id.log_record);
        logButton.performLongClick();
        logButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String note = Record.getAllRecords(trip, app.getTripId()).get(0).id;
        // A record of another species is put straight onto the server, so the sync has something
        // to bring down.
        server.put(EMAIL, "record", "{\"_id\":\"6b242e946f0d1c602ce9d2cc\",\"archived\":false,\"count\":1,\"seen\":true,"
                + "\"speciesId\":\"5a1e0c0f0000000000001004\",\"tripCardId\":\"" + app.getTripId() + "\",\"location\":[-33.9,18.4],"
                + "\"date\":\"2026-12-17T08:00:00.000+0000\",\"lastUpdated\":\"2026-12-17T08:00:00.000+0000\"}");
        // Six seconds of main-looper time let the periodic sync fire, and the services it started
        // are then run by hand. After that the note must be on the server and both records must be
        // stored locally.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runStartedServices();
        assertTrue(server.rows(EMAIL, "record").stream().anyMatch(r -> r.get("_id").getAsString().equals(note)));
        assertEquals(2, Record.getAllRecords(trip, app.getTripId()).size());
        // the user leaves the screen and comes back: the list shows the record from the server too
        RecyclerView list = trip.findViewById(R.id.record_list);
        // The adapter still counts 1 here, so the sync alone does not refresh the visible list.
        assertEquals(1, list.getAdapter().getItemCount());
        tripScreen.pause().resume();
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
