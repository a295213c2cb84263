/*
 * Checks the play screen against the fake server. Opened from the drawer, it lists the server's
 * play with its title and end date. The play's map button opens a location picker, and the area
 * ticked there is stored locally as a play area. runStartedServices() follows each step that
 * fetches data, because the lists fill only after those services run.
 */
package com.ralrodex.birdlasser.play;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.play.PlayArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppTestBase {

    @Test
    public void playsListedAndAreasPickedAreStored() throws Exception {
        signedInUser();
        launch(LoadingActivity.class, new Intent());
        Activity trips = next();
        drawerItem(trips, R.id.navigation_item_play);
        PlayActivity play = (PlayActivity) next();
        // The play list comes from a service, so it is empty until the started services run.
        runStartedServices();
        RecyclerView list = play.findViewById(R.id.play_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Western Cape Big Year", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Ends 2030-12-31 23:59 UTC: 2030 or 2031 in the local zone.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.end_date)).getText().toString().contains("203"));

        // The map button lists the play's areas; the one ticked is stored as a play area.
        list.getChildAt(0).findViewById(R.id.map_image_view).performClick();
        idle();
        runStartedServices();
        RecyclerView areas = play.getSupportFragmentManager().findFragmentByTag("locationPicker").getView().findViewById(R.id.recycler_view);
        assertEquals(1, areas.getChildCount());
        areas.getChildAt(0).performClick();
        // The row tap alone stores the area; no confirmation step follows.
        assertTrue(PlayArea.hasId(context, "zawesterncape"));
    }
}
