package com.ralrodex.birdlasser.record;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.species.SpeciesActivity;
import com.ralrodex.birdlasser.tripcard.TripCardActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps on the trip screen shared by the record tests. */
public abstract class RecordTestBase extends AppTestBase {
    /** The trip screen's lifecycle, as Android drives it. */
    protected ActivityController<RecordListActivity> tripScreen;

    /** Launcher → trip cards → "new trip" → name → save: the new trip's screen opens. */
    protected RecordListActivity openNewTrip(String name) throws Exception {
        signedInUser();
        return newTrip(tripCards(), name);
    }

    /** The launcher opens the trip cards (location, audio and storage allowed before). */
    protected TripCardListActivity tripCards() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(LoadingActivity.class, new Intent());
        return (TripCardListActivity) next();
    }

    protected RecordListActivity newTrip(TripCardListActivity list, String name) throws Exception {
        list.findViewById(R.id.imageButton).performClick();
        TripCardActivity edit = (TripCardActivity) next();
        ((EditText) edit.findViewById(R.id.trip_name)).setText(name);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        back(edit, list);
        tripScreen = Robolectric.buildActivity(RecordListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return tripScreen.get();
    }

    /** Taps "log": the species picker opens. */
    protected SpeciesActivity openPicker(RecordListActivity trip) throws Exception {
        trip.findViewById(R.id.log_record).performClick();
        return (SpeciesActivity) next();
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    protected static void back(Activity from, Activity to) {
        idle();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Types a name in a species picker's search and returns the list once that species leads it. */
    protected static RecyclerView search(SpeciesActivity picker, String species) throws InterruptedException {
        ((SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(species, false);
        RecyclerView list = picker.findViewById(R.id.species_list);
        await(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.text1).equals(species));
        return list;
    }

    /** Logs one species: "log", search, tap. */
    protected void log(RecordListActivity trip, String species) throws Exception {
        SpeciesActivity picker = openPicker(trip);
        search(picker, species).getChildAt(0).performClick();
        back(picker, trip);
    }

    /** The row of a list holding a view whose text equals the given text. */
    protected static View row(RecyclerView list, String text) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) if (((TextView) v).getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }
}
