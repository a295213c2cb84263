/*
 * Drives a seabird-count trip through its screens under Robolectric. seabirdTrip builds a trip
 * card with the seabird protocol switched on and returns the trip screen that opens after saving
 * it. sighting stores records at chosen times on that trip, and row and pick reach a laid-out list
 * row and an item of its overflow popup. The tests check three behaviours: count cards gather only
 * the sightings inside their time window and expand to list them, an ended card is synced and then
 * submitted once it has a valid observer number, and parking and unparking end one count and start
 * the next with rising transect numbers. Each test builds its own trip through seabirdTrip.
 */
package com.ralrodex.birdlasser.atlasseabirds;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlassing.protocols.atlasseabirds.submission.SubmitAtlasSeabirdsActivity;
import com.ralrodex.birdlasser.record.RecordActivity;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.birdlasser.species.SpeciesActivity;
import com.ralrodex.birdlasser.tripcard.TripCardActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.record.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeabirdCountTest extends AppTestBase {
    /**
     * Species id used for every sighting here; the record rows display it as "Hadeda Ibis".
     */
    private static final String HADEDA = "5a1e0c0f0000000000001004";

    /** Launcher → trip cards → a new trip card with the seabird protocol on → its trip screen. */
    private RecordListActivity seabirdTrip(String observer) throws Exception {
        signedInUser();
        launch(LoadingActivity.class, new Intent());
        TripCardListActivity list = (TripCardListActivity) next();
        // The image button on the trip card list opens the card editor, which next() returns.
        list.findViewById(R.id.imageButton).performClick();
        TripCardActivity editor = (TripCardActivity) next();
        type(editor, R.id.trip_name, "Pelagic");
        editor.findViewById(R.id.trip_atlas_seabirds).performClick();
        type(editor, R.id.atlas_seabirds_observer_1, observer);
        type(editor, R.id.atlas_seabirds_cruise_name, "77");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Robolectric does not carry an activity result back to the caller, so the editor's result
        // intent is handed to the list by hand; the list then opens the trip screen that next()
        // returns.
        shadowOf(list).receiveResult(new Intent(list, TripCardActivity.class), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return (RecordListActivity) next();
    }

    /** A sighting logged on the trip at the given time, as the species picker stores it. */
    private Record sighting(RecordListActivity trip, Date at) {
        // Every sighting is placed at -34.2, 18.4, the same point the submit test expects as the
        // count's start location.
        Record r = new Record(HADEDA, EMAIL, trip.getTripCard().id, true, -34.2, 18.4);
        // The date decides which count card takes the record, because a card only counts sightings
        // inside its own time span.
        r.date = at;
        Record.addRecord(app, r);
        return r;
    }

    private static View row(RecordListActivity trip, int position) {
        RecyclerView list = trip.findViewById(R.id.record_list);
        // Pending adapter changes are laid out first, because findViewByPosition returns null for
        // a position that has no laid-out view.
        idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Opens the row's overflow menu and picks the item at this position. */
    private void pick(View row, int position) {
        row.findViewById(R.id.overflow_menu).performClick();
        // The overflow menu opens as a popup window whose content is a ListView, and the item is
        // chosen by its position. For a card, 0 is submit. For a record, 0 opens the record, 1
        // duplicates it, 2 submits it as an incidental and 3 deletes it.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void cardsCollectTheirRecordsByTimeAndExpand() throws Exception {
        RecordListActivity trip = seabirdTrip("1234");
        // Position 0 holds the count card that was created together with the trip, and it starts
        // out empty.
        View card = row(trip, 0);
        assertEquals("0 sightings", text(card, R.id.observations));

        // Logged through the species picker: one sighting in the count's ten minutes, one before.
        trip.findViewById(R.id.log_record).performClick();
        Date start = trip.getCards().get(0).startTime;
        ArrayList<Record> logged = new ArrayList<>();
        // Sixty seconds after the start falls inside the count (a start of 10:00 gives 10:01).
        // Sixty seconds before it (9:59) falls outside, so the card shows "1 sighting" rather than
        // two.
        logged.add(sighting(trip, new Date(start.getTime() + 60_000)));
        logged.add(sighting(trip, new Date(start.getTime() - 60_000)));
        // The picker's result returns the logged records under the "recordList" extra.
        shadowOf(trip).receiveResult(new Intent(trip, SpeciesActivity.class), Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("recordList", logged));
        card = row(trip, 0);
        assertEquals("1 sighting", text(card, R.id.observations));

        assertEquals("1 species", text(card, R.id.species));
        assertEquals("", text(card, R.id.location));
        // Index 2 of getCompoundDrawables is the right-hand drawable, so the location field shows
        // an icon but no text.
        assertNotNull(((TextView) card.findViewById(R.id.location)).getCompoundDrawables()[2]);
        // Submitting is refused while the card is still running.
        pick(card, 0);
        assertEquals("Cannot submit AS@S an active card", dialogText());

        // Expanding the card places its one record at position 1.
        card.performClick();
        assertEquals("Hadeda Ibis", text(row(trip, 1), R.id.species_name));
        // Duplicating the record raises the card's count to 2; deleting it after confirmation
        // brings the count back to 1.
        pick(row(trip, 1), 1);
        assertEquals("2 sightings", text(row(trip, 0), R.id.observations));
        pick(row(trip, 1), 3);
        confirm();
        assertEquals("1 sighting", text(row(trip, 0), R.id.observations));

        // The incidental submit asks for an observer number in a dialog. Running the started
        // services sends the record, so the server holds one "incidental" row.
        pick(row(trip, 1), 2);
        AlertDialog observer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) observer.findViewById(R.id.observer_number)).setText("1234");
        observer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedServices();
        assertEquals(1, server.rows(EMAIL, "incidental").size());
        pick(row(trip, 1), 0);
        assertEquals(RecordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void submitSyncsAndSendsTheEndedCard() throws Exception {
        // A location fix at the sightings' coordinates is set before the trip starts.
        fix(-34.2, 18.4, 5f); // at sea
        // The observer is left empty so that the submit screen has to ask for one.
        RecordListActivity trip = seabirdTrip("");
        sighting(trip, new Date());
        // Parking ends the running count. Idling one second lets any delayed work finish before
        // the card is used.
        shadowOf(trip).clickMenuItem(R.id.action_toggle_parked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the card has ended, the same menu item starts the submit screen instead of
        // refusing.
        pick(row(trip, 0), 0);
        SubmitAtlasSeabirdsActivity submit = (SubmitAtlasSeabirdsActivity) next();
        // The services the submit screen starts push the trip card and the record to the server
        // before the card itself is sent.
        runStartedServices();
        assertEquals(1, server.rows(EMAIL, "tripCard").size());
        assertEquals(1, server.rows(EMAIL, "record").size());
        assertEquals("Transect", text(submit.getWindow().getDecorView(), R.id.atlas_seabirds_protocol_type));
        assertEquals("77", text(submit.getWindow().getDecorView(), R.id.atlas_seabirds_cruise_name));
        assertEquals("Hadeda Ibis", text(submit.getWindow().getDecorView(), R.id.species_name));
        assertEquals("-34.2, 18.4", text(submit.getWindow().getDecorView(), R.id.atlas_seabirds_start_location));

        // No observer: nothing is sent.
        shadowOf(submit).clickMenuItem(R.id.action_atlas_seabirds_save);
        // With no observer set, saving starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it is not taken as an
        // observer number. The value typed next, 1234, is the one sent.
        type(submit, R.id.atlas_seabirds_observer_1, "99999999999"); // past an int: not taken
        type(submit, R.id.atlas_seabirds_observer_1, "1234");
        shadowOf(submit).clickMenuItem(R.id.action_atlas_seabirds_save);
        runStartedServices();
        assertTrue(submit.isFinishing());
        // The submit screen's result is forwarded by hand so that the card row updates to
        // "Submitted".
        shadowOf(trip).receiveResult(new Intent(trip, SubmitAtlasSeabirdsActivity.class), Activity.RESULT_OK, shadowOf(submit).getResultIntent());
        assertEquals("Submitted", text(row(trip, 0), R.id.submitted));
        assertTrue(server.rows(EMAIL, "atlasSeabirdsCard").get(0).get("submitted").getAsBoolean());
        // The observer travels as a number (1234), not as the text typed.
        assertEquals(1234, server.rows(EMAIL, "atlasSeabirdsCard").get(0).get("observer1Id").getAsInt());
    }

    @Test
    public void parkingEndsTheCountAndUnparkingStartsTheNext() throws Exception {
        RecordListActivity trip = seabirdTrip("1234");
        // Parked from the map: the count ends there too.
        shadowOf(trip).clickMenuItem(R.id.action_map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(trip).clickMenuItem(R.id.action_toggle_parked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The stored card has an end time; after switching back to the list, the card shown there
        // has one too.
        assertNotNull(AtlasSeabirdsCard.findLastByTripCardId(app, trip.getTripCard().id).endTime);
        shadowOf(trip).clickMenuItem(R.id.action_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(trip.getCards().get(0).endTime);

        // Unparking adds a new running card at position 0, and the ended card moves to position 1.
        shadowOf(trip).clickMenuItem(R.id.action_toggle_parked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ((RecyclerView) trip.findViewById(R.id.record_list)).getAdapter().getItemCount());
        assertNull(trip.getCards().get(0).endTime);
        assertNotNull(trip.getCards().get(1).endTime);

        // One more park and unpark gives three cards. Their transect numbers are sorted before
        // checking, because the list order is not what is being tested.
        shadowOf(trip).clickMenuItem(R.id.action_toggle_parked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(trip).clickMenuItem(R.id.action_toggle_parked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Integer> numbers = new ArrayList<>();
        for (AtlasSeabirdsCard card : trip.getCards()) numbers.add(card.transectNumber);
        Collections.sort(numbers);
        assertEquals(Arrays.asList(1, 2, 3), numbers);

        // The counts made 13 minutes earlier, the last left running: its ten minutes ended 3 minutes ago, where the next one starts.
        for (AtlasSeabirdsCard card : trip.getCards()) {
            // For example, a count that started at 12:00 now starts at 11:47. Its ten minutes then
            // end at 11:57, three minutes before the real time.
            card.startTime = new Date(card.startTime.getTime() - 13 * 60_000);
            if (card.endTime != null) card.endTime = new Date(card.endTime.getTime() - 13 * 60_000);
            // Each shifted card is saved, so the relaunched screen reads the new times from
            // storage.
            AtlasSeabirdsCard.addOrUpdate(app, card);
        }
        // The running card is kept so that its shifted start can be compared after the relaunch.
        AtlasSeabirdsCard running = trip.getCards().get(0);
        // Relaunching with the same intent makes the screen close the overdue count and open the
        // next one.
        trip = launch(RecordListActivity.class, trip.getIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, trip.getCards().size());
        // The new card starts exactly 600,000 ms (ten minutes) after the overdue card's start.
        assertEquals(running.startTime.getTime() + 600_000, trip.getCards().get(0).startTime.getTime());
    }
}
