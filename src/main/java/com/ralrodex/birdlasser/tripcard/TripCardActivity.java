/*
 * Hosts the trip card screen and shows a close icon in the toolbar. It sets the title from the
 * "tripCardEdit" intent extra. When a trip card is saved and a network is available, it queues a
 * sync task with the app's access token on a fire-and-forget executor. Without a network the save
 * triggers no sync.
 */
package com.ralrodex.birdlasser.tripcard;

import android.os.Bundle;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.sync.SyncFireAndForgetExecutor;
import com.ralrodex.common.tripcard.TripCard;

public class TripCardActivity extends MainActivity implements
        TripCardFragment.TripCardDoneListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_card);
        setToolbarNavIcon(R.drawable.ic_close_white);
        // The title is only set when extras exist. A missing flag defaults to false, which selects
        // the plain trip card title.
        if (getIntent().getExtras() != null)
            setActionBarTitle(getString(getIntent().getExtras().getBoolean("tripCardEdit", false)
                    ? R.string.edit_trip_card : R.string.title_activity_trip_card));
    }

    /**
     * Does nothing.
     */
    @Override
    public void onCloseRequested() {
    }

    @Override
    public void onTripCardSaved(TripCard tripCard) {
        // The result of the sync task is never observed, so a failure here does not reach the
        // user.
        if (isNetworkAvailable()) {

            // Trigger TripCard sync with fire-and-forget executor
            String accessToken = RalrodexApplication.getInstance().getAccessToken();
            SyncFireAndForgetExecutor.exec(new TripCardFragment.TripCardSyncTask(tripCard,
                    accessToken));
        }
    }

    @Override
    public void onTripCardSavedWithEdit(TripCard tripCard, boolean newEdit) {
    }
}
