/*
 * Tests the causes screen reached from the drawer of the first screen after launch. It covers
 * joining and withdrawing, the capture switches, picking map areas, and changing region, checking
 * both the locally stored ProfileCause and the server's answer. openCauses runs the services the
 * screen starts so that the list is filled before it returns. list idles before every lookup
 * because rows are rebound after each change. acceptedOnServer runs ProfileCauseService with the
 * access token and reads the flag of the first cause it returns.
 */
package com.ralrodex.birdlasser.cause;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.cause.ProfileCause;
import com.ralrodex.common.cause.ProfileCauseService;
import com.ralrodex.common.play.PlayArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CauseTest extends AppTestBase {
    /**
     * Id of the cause listed first as "Gardens"; it is used to read that cause's stored row.
     */
    private static final String GARDENS = "5a1e0c0f0000000000002001";

    private CauseActivity openCauses() throws Exception {
        launch(LoadingActivity.class, new Intent());
        Activity trips = next();
        drawerItem(trips, R.id.navigation_item_cause);
        CauseActivity causes = (CauseActivity) next();
        runStartedServices();
        return causes;
    }

    private RecyclerView list(Activity activity) {
        idle();
        return activity.findViewById(R.id.cause_list);
    }

    private ProfileCause stored() throws Exception {
        // Read again from the database on each call, so every assertion sees the latest saved
        // state.
        return DatabaseHelper.getHelper(context).getProfileCauseDao().queryForId(GARDENS);
    }

    /** Whether the server has the user sharing with the first cause. */
    private boolean acceptedOnServer(String token) {
        // Only the first returned cause is read, so this relies on Gardens coming first in the
        // server's list.
        ProfileCause cause = run(ProfileCauseService.class, new Intent().putExtra("accessToken", token))
                .<ProfileCause>getParcelableArrayList("cause").get(0);
        return cause.userAccepted;
    }

    @Test
    public void causesJoinedToggledAndMapped() throws Exception {
        String token = signedInUser();
        CauseActivity activity = openCauses();
        RecyclerView list = list(activity);
        // With no region picked, both causes are listed.
        assertEquals(2, list.getChildCount());
        assertEquals("Gardens", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Accept the terms: the join reaches the server. Withdraw: no question asked.
        list.getChildAt(0).findViewById(R.id.all_share).performClick();
        confirm();
        runStartedServices();
        assertTrue(stored().userAccepted);
        assertTrue(acceptedOnServer(token));
        // The list is looked up again because the row may have been rebound after the previous
        // change.
        list(activity).getChildAt(0).findViewById(R.id.all_share).performClick();
        runStartedServices();
        assertFalse(stored().userAccepted);
        assertFalse(acceptedOnServer(token));

        list(activity).getChildAt(0).findViewById(R.id.quick_capture).performClick();
        list(activity).getChildAt(0).findViewById(R.id.advanced_capture).performClick();
        assertTrue(stored().enableQuick);
        assertTrue(stored().enableAssessor);

        // The map button picks the cause's areas, stored as play areas; "remove locations" clears them.
        list(activity).getChildAt(0).findViewById(R.id.map_image_view).performClick();
        idle();
        runStartedServices();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("locationPicker");
        ((RecyclerView) picker.getView().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        assertTrue(PlayArea.hasId(context, "zapretoria50km"));
        picker.dismiss();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_remove_locations);
        confirm();
        // Removing locations, after confirmation, empties the play area table.
        assertEquals(0, DatabaseHelper.getHelper(context).getPlayAreaDao().countOf());

        // Change region: the list is fetched again for the region picked.
        activity.findViewById(R.id.change_region_text).performClick();
        idle();
        DialogFragment regions = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("regionPicker");
        ((RecyclerView) regions.getView().findViewById(R.id.recycler_view)).getChildAt(2).performClick();
        idle();
        assertTrue(shadowOf(app).peekNextStartedService().hasExtra("causeRegion"));
        runStartedServices();
        assertEquals("southernOceansAndAntarctica", app.getRegionAlias());
        assertEquals("Region: Southern Oceans and Antarctica", ((TextView) activity.findViewById(R.id.change_region_text)).getText().toString());
        assertEquals(1, list(activity).getChildCount());
        assertEquals("Seabirds", ((TextView) list(activity).getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Back to all regions: every cause is listed again.
        activity.findViewById(R.id.change_region_text).performClick();
        idle();
        regions = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("regionPicker");
        ((RecyclerView) regions.getView().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        idle();
        runStartedServices();
        assertEquals(2, list(activity).getChildCount());
    }

    @Test
    public void userWithoutRegionOpensTheCauses() throws Exception {
        signedInUser();
        // "all" is stored as the user's region before the screen opens, and the label shows it as
        // it is.
        app.setUserRegion("all"); // as a user upgraded from a version without regions
        CauseActivity activity = openCauses();
        assertEquals("Region: all", ((TextView) activity.findViewById(R.id.change_region_text)).getText().toString());
    }

    @Test
    public void unverifiedUserIsAskedToVerify() throws Exception {
        signedInUser();
        // A sign-up not yet confirmed by PIN holds the server's placeholder token, which the server refuses (403).
        app.setAccessToken("VERIFY_PIN");
        openCauses();
        assertEquals(context.getString(R.string.cause_verification_required_message), dialogText());
    }
}
