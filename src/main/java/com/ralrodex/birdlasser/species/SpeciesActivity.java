/*
 * Hosts the species list screen and relays events from the quick-capture dialog and the species
 * fragment to that fragment, which it finds under the tag "fragmentSpecies". A finished quick
 * capture is handed to the fragment to be saved. A cancelled capture makes the fragment drop its
 * single selection. On creation it sets the layout and toolbar and hides the action bar title.
 */
package com.ralrodex.birdlasser.species;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.record.quickcapture.QuickRecordDialog;
import com.ralrodex.common.record.Record;

import java.util.List;

public class SpeciesActivity extends MainActivity implements QuickRecordDialog.RecordQuickCaptureCallback, SpeciesFragment.SpeciesFragmentCallback {

    @Override
    public void onCloseRequested() {
    }

    /**
     * The record built in the quick-capture dialog is passed to the fragment, which saves, syncs
     * and returns it like a directly recorded species.
     */
    @Override
    public void onRecordComplete(Record record) {
        ((SpeciesFragment)getSupportFragmentManager().findFragmentByTag("fragmentSpecies")).addRecord(record);
    }

    /**
     * When hosted here, the fragment returns records through the activity result rather than this
     * callback, so there is nothing to handle.
     */
    @Override
    public void onRecordsSelected(List<Record> records) {
        return;
    }

    /**
     * Cancelling the dialog leaves the tapped species selected, so the fragment clears that lone
     * selection and the next tap starts fresh.
     */
    @Override
    public void cancel() {
        ((SpeciesFragment)getSupportFragmentManager().findFragmentByTag("fragmentSpecies")).selectFirstSpecies();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_species);

        // toolbar
        initToolbar();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void onPause() {
        super.onPause();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
