/*
 * Checks where the launcher sends a user: to sign-in when no account is stored, and to the trip
 * card list once signedInUser has stored a token, settings and an initial sync.
 */
package com.ralrodex.birdlasser;

import android.content.Intent;

import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.birdlasser.user.LogonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    @Test
    public void userWithoutAccountGoesToLogOn() throws Exception {
        launch(LoadingActivity.class, new Intent());
        // next() returns null when nothing was started, which also fails this check.
        assertTrue(next() instanceof LogonActivity);
    }

    @Test
    public void loggedOnUserGoesToTripCards() throws Exception {
        signedInUser();
        launch(LoadingActivity.class, new Intent());
        assertTrue(next() instanceof TripCardListActivity);
    }
}
