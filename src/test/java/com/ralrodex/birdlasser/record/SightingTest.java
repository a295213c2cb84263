/*
 * Drives the sighting editor, RecordActivity. openSighting() makes a trip named Garden with a
 * location fix, logs one Cape Sparrow through the species picker, and taps its row to open the
 * editor. The tests cover validation and saving, reporting, discarding and deleting, sharing as an
 * image, and the media section that depends on purchases held in BillingClient.owned. unpaid()
 * empties those purchases after each test, so one test's purchase never reaches the next.
 */
package com.ralrodex.birdlasser.record;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.customtimepicker.TimePicker;
import com.ralrodex.birdlasser.species.SpeciesActivity;
import com.ralrodex.common.record.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SightingTest extends RecordTestBase {

    @After
    public void unpaid() {
        // owned is static, so without this a purchase added in one test would stay for the
        // following ones.
        BillingClient.owned.clear();
    }

    /**
     * The trip screen from openSighting(); reopen() and the later assertions find the sparrow's
     * row and records through it.
     */
    private RecordListActivity trip;

    /** A trip with one Cape Sparrow, opened in the sighting editor by a tap on its row. */
    private RecordActivity openSighting() throws Exception {
        trip = openNewTrip("Garden");
        // The fix is set before logging, so the sparrow is saved at -33.98765;
        // reportDiscardAndDelete checks that this latitude survives a discard.
        fix(-33.98765, 18.43210, 8f);
        log(trip, "Cape Sparrow");
        return reopen();
    }

    private RecordActivity reopen() throws Exception {
        row(trip.findViewById(R.id.record_list), "Cape Sparrow").performClick();
        return (RecordActivity) next();
    }

    @Test
    public void editAndSave() throws Exception {
        RecordActivity sighting = openSighting();
        EditText location = sighting.findViewById(R.id.record_location);
        // Free text gets an error; "lat, lng" clears it, and the save below stores -25.74.
        location.setText("near the pond");
        assertNotNull(location.getError());
        location.setText("-25.74, 28.19");
        assertNull(location.getError());

        sighting.findViewById(R.id.record_species_name).performClick();
        SpeciesActivity picker = (SpeciesActivity) next();
        ((SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("hadeda", false);
        RecyclerView list = picker.findViewById(R.id.species_list);
        // Waits until the search leaves exactly one species.
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        back(picker, sighting);

        sighting.findViewById(R.id.item_time).performClick();
        TimePicker time = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
        ((NumberPicker) time.getChildAt(2)).setValue(42);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        sighting.findViewById(R.id.record_count).performClick();

        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        shadowOf(sighting).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(sighting).getResultCode());
        // The species chosen by the "hadeda" search replaces the sparrow.
        Record saved = Record.getAllRecords(sighting, app.getTripId()).get(0);
        assertEquals("5a1e0c0f0000000000001004", saved.species.id);
        assertEquals(-25.74, saved.locationLatitude, 1e-9);
        assertEquals(7, (int) saved.count);
        Calendar c = Calendar.getInstance();
        c.setTime(saved.date);
        assertEquals(42, c.get(Calendar.SECOND));
    }

    @Test
    public void reportDiscardAndDelete() throws Exception {
        RecordActivity sighting = openSighting();
        shadowOf(sighting).clickMenuItem(R.id.menu_report_rarity);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(sighting).getNextStartedActivity().getAction());

        ((EditText) sighting.findViewById(R.id.record_location)).setText("-25.74, 28.19");
        // An unsaved change makes back ask instead of closing. Confirming discards it, so the
        // stored latitude is still the fix.
        sighting.onBackPressed();
        assertFalse(sighting.isFinishing());
        confirm(); // discard
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sighting).getResultCode());
        assertEquals(-33.98765, Record.getAllRecords(trip, app.getTripId()).get(0).locationLatitude, 1e-9);

        sighting = reopen();
        shadowOf(sighting).clickMenuItem(R.id.menu_delete);
        confirm();
        // The editor's result goes back to the trip screen, so its adapter drops the deleted row.
        back(sighting, trip);
        assertTrue(Record.getAllRecords(trip, app.getTripId()).isEmpty());
        assertEquals(0, ((RecyclerView) trip.findViewById(R.id.record_list)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone: the share section must fit its screen
    public void shareAsImage() throws Exception {
        RecordActivity sighting = openSighting();
        shadowOf(sighting).clickMenuItem(R.id.menu_share);
        // Sharing asks for a permission first. The answer new int[1] holds one 0, which is
        // PERMISSION_GRANTED.
        Intent asked = shadowOf(app).getNextStartedActivity(); // the permission request, allowed
        shadowOf(sighting).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[1]));
        // The image is written and the chooser started within one second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // Exactly one file in the cache's images folder, and the shared uri names that file.
        File[] written = new File(context.getCacheDir(), "images").listFiles();
        assertEquals(1, written.length);
        assertEquals(written[0].getName(), image.getLastPathSegment());
        assertTrue(written[0].length() > 0);
    }

    @Test
    public void mediaStaysShutWithoutTheSubscription() throws Exception {
        View sighting = openSighting().getWindow().getDecorView();
        assertEquals(View.VISIBLE, sighting.findViewById(R.id.media_purchase_container).getVisibility());
        // Without a purchase the buy button changes nothing visible: the purchase container stays
        // and attach stays hidden.
        sighting.findViewById(R.id.media_purchase_button).performClick();
        idle();
        assertEquals(View.VISIBLE, sighting.findViewById(R.id.media_purchase_container).getVisibility());
        assertEquals(View.GONE, sighting.findViewById(R.id.attach_button).getVisibility());
    }

    @Test
    public void subscriberGetsTheMediaSection() throws Exception {
        // The media subscription owned before opening makes the editor ask for storage with
        // request code 503; answering it granted swaps the purchase container for attach.
        BillingClient.owned.add(new Purchase("{\"productId\":\"com.birdlasser.observation.media.subscription\"}", ""));
        RecordActivity sighting = openSighting();
        assertEquals(503, shadowOf(sighting).getLastRequestedPermission().requestCode);
        sighting.onRequestPermissionsResult(503, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(View.GONE, sighting.findViewById(R.id.media_purchase_container).getVisibility());
        assertEquals(View.VISIBLE, sighting.findViewById(R.id.attach_button).getVisibility());
    }
}
