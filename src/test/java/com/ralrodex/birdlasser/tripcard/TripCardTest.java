/*
 * Robolectric tests cover the trip card list that the launcher opens. They create and edit cards,
 * move cards between the active, parked and hidden tabs, and export cards by email, as CSV and
 * through the eBird form. The helpers act for both the user and Android: newCard and handBack pass
 * the editor's result to the list by hand, tab steps the pager and waits for a fragment's rows,
 * popup taps menu items by id, and emailSent and read pull the shared file out of the chooser
 * intent. Several helpers poll with real sleeps as well as idling the main looper, because server
 * rows and tab rows can appear only after background work.
 */
package com.ralrodex.birdlasser.tripcard;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.export.ExportEBirdActivity;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.CountFollowers;
import com.ralrodex.common.protocol.atlasseabirds.CountType;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trip cards as the user reaches them: the list the launcher opens, its editor, the row menus and the exports. */
@RunWith(RobolectricTestRunner.class)
public class TripCardTest extends AppTestBase {
    /**
     * These are species ids for the records that the export tests add directly.
     */
    private static final String DOVE = "5a1e0c0f0000000000001003", HADEDA = "5a1e0c0f0000000000001004";
    private TripCardListActivity list;

    /**
     * The list field is set here, so openList must run before any helper that uses it.
     */
    private void openList() throws Exception {
        signedInUser();
        launch(LoadingActivity.class, new Intent());
        list = (TripCardListActivity) next();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the empty lists fade in before the user taps
    }

    /** Taps the FAB, names the card and saves it; the list gets the editor's result and opens the card. */
    private TripCard newCard(String name) throws Exception {
        list.findViewById(R.id.imageButton).performClick();
        Activity editor = next();
        ((EditText) editor.findViewById(R.id.trip_name)).setText(name);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        return handBack(editor);
    }

    /** Android hands the finished editor's result to the list; returns the card the list then opens, if any. */
    private TripCard handBack(Activity editor) {
        // The editor's own starting intent stands in as the request. If the list then starts an
        // activity, that activity's tripCard extra is returned; otherwise handBack returns null,
        // as it does after an edit.
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        return opened == null ? null : (TripCard) opened.getParcelableExtra("tripCard");
    }

    /** Swipes to the tab of this list type (1 active, 2 parked, 3 hidden) and waits for its rows. */
    private RecyclerView tab(int type, int rows) throws InterruptedException {
        ViewPager pager = list.findViewById(R.id.pager);
        // From index 0 to type 3 (index 2) the loop steps 0 to 1, then 1 to 2; signum gives the
        // direction, so the loop can also step backwards.
        while (pager.getCurrentItem() != type - 1) {  // a swipe moves one tab
            pager.setCurrentItem(pager.getCurrentItem() + Integer.signum(type - 1 - pager.getCurrentItem()), false);
            idle();
        }
        RecyclerView view = null;
        // There are up to 100 tries, each advancing the main looper 20 ms and sleeping 50 ms in
        // real time. The fragment is matched by its tripListType argument because several list
        // fragments can be attached at once.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));  // lets a frame lay the rows out
            for (Fragment f : list.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("tripListType") == type) view = f.getView().findViewById(R.id.trip_list);
            }
            if (view.getAdapter().getItemCount() == rows) break;
            Thread.sleep(50);
        }
        assertEquals(rows, view.getAdapter().getItemCount());
        return view;
    }

    /** Opens a row's overflow menu and taps the item. */
    private void popup(RecyclerView rows, int row, int itemId) {
        // The row is found by adapter position, so it must already be laid out; callers pass the
        // view that tab returned once it reached its row count.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.overflow_menu).performClick();
        idle();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Items are matched by menu id rather than by position, and an id that is not in the menu
        // fails the test.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private String serverName() throws InterruptedException {
        // The method waits up to 100 × 50 ms for the server to hold a trip card; if none arrives,
        // get(0) throws. Only the first row's name is read.
        for (int i = 0; i < 100 && server.rows(EMAIL, "tripCard").isEmpty(); i++) Thread.sleep(50);
        return server.rows(EMAIL, "tripCard").get(0).get("name").getAsString();
    }

    /** An email app the user has installed. */
    private void installEmailApp() throws Exception {
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        // The filter takes ACTION_SEND of type message/rfc822 in the default category, so an email
        // send intent resolves to the registered activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The email intent the app handed to the chooser. */
    private Intent emailSent() {
        // Permission-request intents started along the way are skipped until the chooser appears;
        // the tests read the intent inside its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        while (chooser.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The exported file behind the provider's content URI (bl_provider_paths: exports, internal_exports). */
    private String read(Uri uri) throws Exception {
        // A URI whose first segment is exports maps to the external files dir, and any other maps
        // to internal files. For example, /exports/trip.csv is read as trip.csv from the external
        // dir.
        File dir = uri.getPathSegments().get(0).equals("exports") ? app.getExternalFilesDir(null) : app.getFilesDir();
        return new String(Files.readAllBytes(new File(dir, uri.getLastPathSegment()).toPath()));
    }

    private void record(TripCard card, String species, boolean seen, int minutes, double lat, double lng) {
        Record record = new Record(species, EMAIL, card.id, seen, lat, lng);
        // minutes shifts the record from its own creation time, so 3 gives 180000 ms later. The
        // long literal keeps the multiplication in long arithmetic.
        record.date = new Date(record.date.getTime() + minutes * 60000L);
        Record.addRecord(app, record);
    }

    @Test
    public void newSeabirdCardIsSavedPushedAndEdited() throws Exception {
        openList();
        list.findViewById(R.id.imageButton).performClick();
        Activity editor = next();
        assertTrue(editor instanceof TripCardActivity);

        // Saving with no name must put the required-name error on the name field's layout.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(editor.getString(R.string.error_trip_name_required),
                ((TextInputLayout) editor.findViewById(R.id.trip_name_input_layout)).getError().toString());

        ((EditText) editor.findViewById(R.id.trip_name)).setText("Cape Point pelagic");
        ((CompoundButton) editor.findViewById(R.id.trip_atlas_seabirds)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.atlas_seabirds_snapshot_protocol)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.atlas_seabirds_position)).setSelection(0);
        ((Spinner) editor.findViewById(R.id.atlas_seabirds_arc)).setSelection(1);
        ((Spinner) editor.findViewById(R.id.atlas_seabirds_distance)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.atlas_seabirds_count_followers)).setSelection(2);
        ((EditText) editor.findViewById(R.id.atlas_seabirds_observer_1)).setText("99999999999"); // past an int: not taken
        ((EditText) editor.findViewById(R.id.atlas_seabirds_observer_1)).setText("11");
        ((EditText) editor.findViewById(R.id.atlas_seabirds_observer_2)).setText("12");
        ((EditText) editor.findViewById(R.id.atlas_seabirds_cruise_name)).setText("7");
        // idle runs the main-looper work queued by the form changes before save reads the form.
        idle();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TripCard card = handBack(editor);
        assertEquals("Cape Point pelagic", card.name);
        assertTrue(card.isAtlasSeabirds);

        AtlasSeabirdsCard seabirds = AtlasSeabirdsCard.findLastByTripCardId(app, card.id);
        // Spinner positions map into the card: position 0 is expected as Bridge, positions 1 and 2
        // as entries of the arc and distance lists, and position 2 of the followers spinner as
        // INCLUDED_THIS_VESSEL.
        assertEquals(CountType.SNAPSHOT, seabirds.countType);
        assertEquals("Bridge", seabirds.positionOnVessel);
        assertEquals(AtlasSeabirdsCard.arcFromBowValues.get(1), seabirds.arcFromBow);
        assertEquals(AtlasSeabirdsCard.countDistanceValues.get(2), seabirds.countDistance);
        assertEquals(CountFollowers.INCLUDED_THIS_VESSEL, seabirds.countShipFollowers);
        assertEquals(Integer.valueOf(11), seabirds.observer1Id);
        assertEquals(Integer.valueOf(12), seabirds.observer2Id);
        assertEquals(Integer.valueOf(7), seabirds.cruiseId);
        // serverName polls because the card reaches the server only after the local save.
        assertEquals("Cape Point pelagic", serverName());
        assertTrue(server.rows(EMAIL, "tripCard").get(0).get("isAtlassingSeabirds").getAsBoolean());

        // Edit from the active tab: rename it and park it.
        popup(tab(1, 1), 0, R.id.trip_item_edit);
        editor = next();
        ((EditText) editor.findViewById(R.id.trip_name)).setText("Cape Point return");
        ((RadioButton) editor.findViewById(R.id.trip_parked)).setChecked(true);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // An edit starts no card, so handBack gives null, and the parked radio button moves the
        // card to tab 2.
        assertNull(handBack(editor));
        TextView name = tab(2, 1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.trip_name);
        assertEquals("Cape Point return", name.getText().toString());
        assertEquals(1, TripCard.getParkedTripCards(app, EMAIL).size());
        // The rename reaches the server after the earlier name, so the test polls until the new
        // name shows.
        for (int i = 0; i < 100 && !serverName().equals("Cape Point return"); i++) Thread.sleep(50);
        assertEquals("Cape Point return", serverName());
    }

    @Test
    public void parkHideAndDeleteMoveTheCardBetweenTabs() throws Exception {
        openList();
        TripCard card = newCard("Kirstenbosch");
        // The search box filters the active tab: owl leaves no rows, and kirsten brings the card
        // back.
        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("owl", false);
        tab(1, 0);
        search.setQuery("kirsten", false);
        tab(1, 1);

        popup(tab(1, 1), 0, R.id.trip_item_park);
        assertTrue(TripCard.getTripCard(app, card.id).hasEnded);
        // The snackbar's action after parking must undo it and return the card to the active tab.
        list.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(1, TripCard.getActiveTripCards(app, EMAIL).size());

        popup(tab(1, 1), 0, R.id.trip_item_park);
        popup(tab(2, 1), 0, R.id.trip_item_unpark);
        popup(tab(1, 1), 0, R.id.trip_item_hide);
        assertEquals(1, TripCard.getHiddenTripCards(app, EMAIL).size());
        popup(tab(3, 1), 0, R.id.trip_item_unhide);
        assertEquals(1, TripCard.getParkedTripCards(app, EMAIL).size());  // hiding ended the trip

        popup(tab(2, 1), 0, R.id.trip_item_delete);
        confirm();
        // Delete asks for confirmation. Afterwards the parked tab is empty, and the card is still
        // stored but flagged archived.
        tab(2, 0);
        assertTrue(TripCard.getTripCard(app, card.id).archived);
    }

    @Test
    public void emailAndCsvCarryTheSummaryAndRecords() throws Exception {
        openList();
        TripCard card = newCard("Garden birds");
        // Four records are added at minutes 0 to 3: a Dove seen, two Doves heard and a Hadeda
        // heard. The summary and the CSV below are checked against them.
        record(card, DOVE, true, 0, -33.98, 18.43);
        record(card, DOVE, false, 1, -33.98, 18.43);
        record(card, DOVE, false, 2, -33.98, 18.43);
        record(card, HADEDA, false, 3, -33.98, 18.43);
        installEmailApp();

        popup(tab(1, 1), 0, R.id.trip_item_email);
        String text = emailSent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Sightings: 4\nSpecies: 1\nSpecies heard only: 2"));
        assertTrue(text, text.contains("Cape Turtle Dove"));

        popup(tab(1, 1), 0, R.id.trip_item_export);
        // The export first asks for storage permission. Granting it and passing the result back
        // lets the export go on to the chooser.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(16, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The CSV holds a header plus one line per record, so four records give five lines; the
        // last line is the heard Hadeda record from minute 3.
        String[] csv = read((Uri) emailSent().getParcelableExtra(Intent.EXTRA_STREAM)).split("\n");
        assertEquals(app.getString(R.string.email_record_line_headers), csv[0]);
        assertEquals(5, csv.length);
        assertTrue(csv[4], csv[4].startsWith("Hadeda Ibis,Bostrychia hagedash,") && csv[4].contains(",heard,-33.98,18.43,"));
    }

    @Test
    public void eBirdExportUsesHotspotsAndTheForm() throws Exception {
        openList();
        TripCard card = newCard("Boulders");
        // These are three records at one spot, 10 minutes apart; the export page's location name
        // comes from the work its started services do.
        record(card, DOVE, true, 0, -34.197, 18.451);
        record(card, HADEDA, true, 10, -34.197, 18.451);
        record(card, DOVE, true, 20, -34.197, 18.451);
        installEmailApp();

        popup(tab(1, 1), 0, R.id.trip_item_export_ebird);
        Activity export = next();
        assertTrue(export instanceof ExportEBirdActivity);
        runStartedServices();
        TextView location = export.findViewById(R.id.location_name);
        assertEquals("Kirstenbosch NBG", location.getText().toString());

        EditText comment = export.findViewById(R.id.export_comments);
        // A 4001-character comment must be rejected with the length error; the short comment after
        // it is accepted and finishes the page.
        comment.setText(new String(new char[4001]).replace('\0', 'x'));
        shadowOf(export).clickMenuItem(R.id.action_export_ebird);
        assertEquals(export.getString(R.string.error_ebird_comment_to_long),
                ((TextInputLayout) export.findViewById(R.id.export_comments_input_layout)).getError().toString());

        comment.setText("Windy");
        shadowOf(export).clickMenuItem(R.id.action_export_ebird);
        assertTrue(export.isFinishing());
        String csv = read((Uri) emailSent().getParcelableExtra(Intent.EXTRA_STREAM));
        // Merged by species; a count of unknown type is an X; a hotspot's name stands for its position.
        assertTrue(csv, csv.contains("\"Ring-necked Dove\",,,X,\"\",\"Kirstenbosch NBG\",,,"));
        // The 20 matches the span from the first record to the last, 20 minutes, and the user's
        // comment closes the line.
        assertTrue(csv, csv.contains(",,,traveling,1,20,N,,,\"Windy\""));
        // There are two lines, one for each species the three records merge into.
        assertEquals(2, csv.split("\n").length);
    }
}
