/*
 * Hosts the record screen fragment and keeps the record that fragment last reported as edited,
 * returning it from getRecord. Back presses and permission results go to that fragment first.
 */
package com.ralrodex.birdlasser.record;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.record.Record;

public class RecordActivity extends MainActivity implements RecordFragment.RecordFragmentCallback {

    private Record record;

    @Override
    public void onBackPressed() {
        // The fragment is looked up on each press. If it has unsaved changes, it is asked to
        // confirm discarding them and the back press goes no further.
        final RecordFragment fragment = (RecordFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (fragment != null && fragment.hasUnsavedChanges()) {
            fragment.confirmDiscardChanges();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);
        setToolbarNavIcon(R.drawable.ic_close_white);
    }

    @Override
    public void onRecordEdited(Record record) {
        this.record = record;
    }

    @Override
    public void onRecordUpdated(Record record, boolean saved, int position) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission requests made through the activity report here, so the result is forwarded to
        // the hosted fragment before the default handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void closeRecordScreen() {
    }

    @Override
    public Record getRecord() {
        return this.record;
    }
}
