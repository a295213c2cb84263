/*
 * Exercises an atlassing trip screen, whose page 0 groups records into field sheets per pentad and
 * whose page 1 lists them as incidentals. atlasTrip stores a trip card dated seven days back, and
 * sighting adds records at a given minute offset from today's midnight. page, row, text and popup
 * find a page's list, a laid-out row, a row's text and an overflow item by id. The tests cover
 * grouping and expanding sheets, deleting and duplicating records, moving a sheet's dates,
 * submitting a sheet with its hourly totals, and submitting an incidental with an observer number.
 * The h1600dp qualifier makes the screen tall enough that the rows looked up by position are laid
 * out.
 */
package com.ralrodex.birdlasser.atlassing;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlassing.protocols.birdmap.submission.SpeciesListAdapter;
import com.ralrodex.birdlasser.common.customtimepicker.TimePicker;
import com.ralrodex.birdlasser.record.RecordActivity;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.google.gson.JsonObject;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FieldSheetTest extends AppTestBase {
    /**
     * Species ids; the list shows the second one as "Cape Robin-Chat".
     */
    static final String SPARROW = "5a1e0c0f0000000000001001", ROBIN = "5a1e0c0f0000000000001002";
    /**
     * Set by atlasTrip and read by sighting, so atlasTrip has to run first in each test.
     */
    TripCard trip;

    /** An atlassing trip card of the signed-in user. */
    void atlasTrip() {
        signedInUser();
        // The trip starts at midnight seven days ago, which is earlier than any sighting the tests
        // add, including one six days back.
        trip = new TripCard(true, day(-7).getTime());
        trip.name = "Pentad run";
        trip.email = EMAIL;
        TripCard.addOrUpdateTripCard(context, trip);
    }

    /** Today's midnight, days later (or earlier). */
    static Calendar day(int days) {
        Calendar day = Calendar.getInstance();
        // Calendar is lenient by default, so adding days past the start of a month rolls back into
        // the previous month instead of failing.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE) + days, 0, 0, 0);
        // set() leaves the milliseconds unchanged, so they are cleared here; otherwise comparisons
        // such as the moved sheet's start date would not match.
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** A sighting as the species picker stores it, at this minute after today's midnight. */
    Record sighting(String species, double lat, double lng, int minute) {
        Record r = new Record(species, EMAIL, trip.id, true, lat, lng);
        // The multiplication is done in long. minute may be negative: -6 * 1440 + 480 is 08:00 six
        // days ago.
        r.date = new Date(day(0).getTimeInMillis() + minute * 60000L);
        Record.addRecord(context, r);
        return r;
    }

    /** The list on page 0 (field sheets) or 1 (incidentals). */
    static RecyclerView page(RecordListActivity screen, int page) {
        // The two pages are child fragments of the fragment tagged "fragmentAtlassingList", with
        // field sheets first and incidentals second.
        List<Fragment> pages = screen.getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList").getChildFragmentManager().getFragments();
        idle();
        return pages.get(page).getView().findViewById(R.id.record_list);
    }

    /** The row as laid out after the next frame. */
    static View row(RecyclerView list, int row) {
        // 100 ms of main-looper time lets pending layout run, because findViewByPosition returns
        // null for rows that are not yet laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getLayoutManager().findViewByPosition(row);
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }

    /** Opens a row's overflow menu and taps the item. */
    void popup(RecyclerView list, int row, int itemId) {
        row(list, row).findViewById(R.id.overflow_menu).performClick();
        idle();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The item is matched by id rather than by position, so the order of menu items does not
        // matter; a missing id fails the test.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void fieldSheetsListRecordsPerPentad() throws Exception {
        atlasTrip();
        // The first two points fall in pentad 3355_1825. The third, at -34.05, falls in another
        // pentad, so there are two sheets, and row 1 holds the one with two species.
        sighting(SPARROW, -33.92, 18.42, 480);
        sighting(ROBIN, -33.93, 18.43, 490);
        sighting(SPARROW, -34.05, 18.42, 500);
        RecordListActivity screen = openTrip();
        RecyclerView sheets = page(screen, 0);
        assertEquals(2, sheets.getAdapter().getItemCount());
        assertEquals("3355_1825", text(sheets, 1, R.id.pentad));
        assertEquals(DateUtils.getPrettyDateOnly(context, day(0).getTime()), text(sheets, 1, R.id.start_date));
        assertEquals("2 species", text(sheets, 1, R.id.species));
        assertEquals("2 sightings", text(sheets, 1, R.id.observations));
        assertEquals("0h 00min", text(sheets, 1, R.id.time_in_pentad));
        assertEquals("Day 1 of 5", text(sheets, 1, R.id.remaining_days));
        // Both sheets expanded: the second sheet's records follow the first sheet's.
        row(sheets, 0).performClick();
        idle();
        row(sheets, 2).performClick();
        idle();
        assertEquals(5, sheets.getAdapter().getItemCount());
        assertEquals("Cape Robin-Chat", text(sheets, 4, R.id.species_name));
        // Deleting the robin leaves the second sheet with 1 sighting, and duplicating its sparrow
        // brings it back to 2. The store then holds 3 records: the other sheet's one plus two.
        popup(sheets, 4, R.id.record_item_delete);
        confirm();
        assertEquals("1 sighting", text(sheets, 2, R.id.observations));
        popup(sheets, 3, R.id.record_item_duplicate);
        assertEquals("2 sightings", text(sheets, 2, R.id.observations));
        assertEquals(3, Record.getAllRecords(context, trip.id).size());
        // Deleting the last record of a sheet deletes the sheet.
        popup(sheets, 1, R.id.record_item_delete);
        confirm();
        assertEquals(1, FieldSheet.getAllFieldSheetsForATripCard(context, trip.id, EMAIL).size());
        assertEquals("3355_1825", text(sheets, 0, R.id.pentad));
        // Row 1 is now that sheet's first record, and tapping it opens the record editor on the
        // sparrow sighting.
        row(sheets, 1).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(SPARROW, edit.<Record>getParcelableExtra("record").species.id);
    }

    /** Taps the row's date field and picks the day. */
    static void pickDate(View row, Calendar day) {
        row.findViewById(R.id.item_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void dateEditorFlagsOverlapsAndSavesStartAndEnd() throws Exception {
        atlasTrip();
        // Two sightings at the same point, six days apart, form two sheets for one pentad.
        sighting(SPARROW, -33.92, 18.42, -6 * 1440 + 480);
        sighting(ROBIN, -33.92, 18.42, 480);
        RecyclerView sheets = page(openTrip(), 0);
        assertEquals(2, sheets.getAdapter().getItemCount());
        popup(sheets, 1, R.id.field_sheet_item_edit_date);
        FragmentActivity editor = (FragmentActivity) next();
        // The editor fragment's root view is itself the list of sheet rows.
        RecyclerView rows = (RecyclerView) editor.getSupportFragmentManager().findFragmentByTag("fragmentFieldSheetDateEditor").getView();
        // The older sheet moved to three days ago would run into today's sheet.
        pickDate(row(rows, 1), day(-3));
        // The overlap is flagged on row 0.
        assertEquals("Invalid date", text(rows, 0, R.id.text3));
        pickDate(row(rows, 1), day(-5));
        assertEquals("", text(rows, 0, R.id.text3));
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        FieldSheet moved = FieldSheet.getAllFieldSheetsForATripCardAndPentad(context, trip.id, "3355_1825", true).get(0);
        // The moved sheet starts at midnight five days ago and ends one millisecond before today's
        // midnight.
        assertEquals(day(-5).getTime(), moved.startDate);
        assertEquals(day(0).getTimeInMillis() - 1, moved.endDate.getTime());
    }

    @Test
    public void submitSheetSendsTheCardAndRefusesUnidentified() throws Exception {
        atlasTrip();
        // Four species ids ending in 1 to 4, at minutes 480, 505, 530 and 555: 08:00, 08:25, 08:50
        // and 09:15. A record with a null species is added at 10:00 in the -34.05 pentad.
        for (int i = 1; i <= 4; i++) sighting("5a1e0c0f000000000000100" + i, -33.92, 18.42, 455 + 25 * i);
        sighting(null, -34.05, 18.42, 600);
        RecordListActivity screen = openTrip();
        RecyclerView sheets = page(screen, 0);
        // Row 0 is the sheet that holds the unidentified record, so submit is refused and no
        // screen starts.
        popup(sheets, 0, R.id.field_sheet_submit);
        assertEquals(context.getString(R.string.error_cannot_submit_unidentified), dialogText());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        popup(sheets, 1, R.id.field_sheet_submit);
        // The intent is peeked without being consumed, so it can be matched when the result is
        // delivered later.
        Intent submitIntent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity submit = next();
        runStartedServices();
        assertEquals("3355_1825", ((EditText) submit.findViewById(R.id.pentad)).getText().toString());
        submit.findViewById(R.id.start_time).performClick();
        // With a start of 07:55:30, hour 1 runs to 08:55:30, so it holds the 08:00, 08:25 and
        // 08:50 records, and the 09:15 record falls in hour 2.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class).setTime(7, 55, 30);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Full protocol under two hours asks first.
        submit.findViewById(R.id.protocol_full).performClick();
        assertEquals(context.getString(R.string.protocol_wanring_less_than_two_hours), dialogText());
        // Backing out of the question keeps ad hoc, and full asks again.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(((RadioButton) submit.findViewById(R.id.protocol_adhoc)).isChecked());
        submit.findViewById(R.id.protocol_full).performClick();
        assertEquals(context.getString(R.string.protocol_wanring_less_than_two_hours), dialogText());
        confirm();
        type(submit, R.id.observer_name, "Kim Birder");
        shadowOf(submit).clickMenuItem(R.id.action_field_sheet_save);
        // Saving without an observer number shows the error on the field's layout and sends
        // nothing.
        assertEquals("Enter a valid observer number", ((TextInputLayout) submit.findViewById(R.id.observer_number_text_layout)).getError());
        type(submit, R.id.observer_number, "12345");
        type(submit, R.id.observer_additional, "Sam");
        submit.findViewById(R.id.include_nights).performClick();
        submit.findViewById(R.id.all_habitats).performClick();
        type(submit, R.id.location_name, "Table Mountain");
        // The species page: the hour 2 header dragged above the last record of hour 1.
        RecyclerView hours = submit.findViewById(R.id.field_sheet_list);
        ((SpeciesListAdapter) hours.getAdapter()).onItemMove(4, 3);
        shadowOf(submit).clickMenuItem(R.id.action_field_sheet_save);
        runStartedServices();
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        JsonObject sent = server.rows(EMAIL, "fieldSheet").get(0);
        // All sent fields are compared as one formatted string, so a single failure shows every
        // mismatch at once. After the header move, hour 1 keeps two records, and the totals read 2
        // and then 4.
        assertEquals("{full protocol,12345,Kim Birder,Sam,true,true,Table Mountain,[2,4,0,0,0,0,0,0,0,0]}", String.format("{%s,%s,%s,%s,%s,%s,%s,%s}",
                sent.get("classification").getAsString(), sent.get("observerNumber").getAsString(), sent.get("observerName").getAsString(),
                sent.get("additionalObservers").getAsString(), sent.get("includesNights"), sent.get("allHabitatsCovered"), sent.get("locationName").getAsString(), sent.get("hourlyTotals")));
        // Only the local time part is checked, because the zone offset that follows it can vary.
        assertTrue(sent.get("startTime").getAsString().contains("T07:55:30.000"));
        // The result is delivered against the intent the screen actually started, after which the
        // sheet row reads "Submitted".
        shadowOf(screen).receiveResult(submitIntent, Activity.RESULT_OK, shadowOf(submit).getResultIntent());
        assertEquals("Submitted", text(sheets, 1, R.id.remaining_days));
    }

    @Test
    public void incidentalIsSubmittedWithObserverNumber() throws Exception {
        atlasTrip();
        sighting(SPARROW, -33.92, 18.42, 480);
        // An earlier observer number, "111", is stored, so entering "222" differs from it and
        // triggers a confirmation first.
        PreferencesHelper.getHelper(context).addPreferenceString("ralrodexUserObserverIDOld", "111");
        RecordListActivity screen = openTrip();
        RecyclerView incidentals = page(screen, 1);
        // The incidental row shows the pentad its record falls in.
        assertEquals("3355_1825", text(incidentals, 0, R.id.pentad));
        popup(incidentals, 0, R.id.record_item_submit);
        AlertDialog observer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) observer.findViewById(R.id.observer_name)).setText("Kim Birder");
        ((EditText) observer.findViewById(R.id.observer_number)).setText("222");
        observer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A changed observer number asks first.
        assertEquals(context.getString(R.string.submit_observer_number_changed_message, "222"), dialogText());
        confirm();
        runStartedServices();
        JsonObject sent = server.rows(EMAIL, "incidental").get(0);
        assertEquals("222", sent.get("observerNumber").getAsString());
        assertEquals("3355_1825", sent.get("pentad").getAsString());
        // After sending, the row's submitted marker is visible.
        assertEquals(View.VISIBLE, row(incidentals, 0).findViewById(R.id.submitted).getVisibility());
    }
}
