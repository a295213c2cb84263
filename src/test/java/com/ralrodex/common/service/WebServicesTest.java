/*
 * Runs four web-facing services against the test server from ServerTestBase. Each test checks the
 * result codes left in codes or lastCode(), and also what the service returns or stores. Every
 * test first creates an account with server.account and passes the returned string as the
 * accessToken extra. Services start through run, and the Bundle it returns is read for lists such
 * as "cause", "playMaps", "profilePlay" and "locationNames". The cause test depends on call order:
 * it fetches causes, joins one through SettingsService, fetches again to see the acceptance, and
 * only then changes the stored copy.
 */
package com.ralrodex.common.service;

import android.content.Intent;
import android.os.Bundle;

import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.ServerTestBase;
import com.ralrodex.common.cause.ProfileCause;
import com.ralrodex.common.cause.ProfileCauseService;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.play.PlayArea;
import com.ralrodex.common.play.PlayService;
import com.ralrodex.common.play.ProfilePlay;
import com.ralrodex.common.play.ProfilePlayService;
import com.ralrodex.common.protocol.cornell.HotSpot;
import com.ralrodex.common.record.RecordField;
import com.ralrodex.common.settings.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest extends ServerTestBase {
    /**
     * The test joins this cause. Afterwards the region's single cause reads as accepted, and a
     * quick-capture query for this id finds it, so the two are expected to be the same cause.
     */
    private static final String SEABIRD_CAUSE = "5a1e0c0f0000000000002002";

    /**
     * Builds a record JSON that is seen, not archived, and has a fixed species and trip card. The
     * location is [lat, lng], so capeTown gives "location":[-33.93,18.42].
     */
    private String record(String id, double lat, double lng) {
        return "{\"_id\":\"" + id + "\",\"archived\":false,\"notLifer\":false,\"seen\":true,\"speciesId\":\"5a1e0c0f0000000000001001\","
                + "\"tripCardId\":\"t1\",\"location\":[" + lat + "," + lng + "]}";
    }

    @Test
    public void lifelistServiceStoresTheItemsInsideTheArea() throws Exception {
        String token = server.account(EMAIL, "pw");
        // Only the Cape Town point lies in the Western Cape, which is why exactly one stored
        // lifelist item, with recordId capeTown, is expected after the run.
        server.put(EMAIL, "record", record("capeTown", -33.93, 18.42));
        server.put(EMAIL, "record", record("pretoria", -25.75, 28.19));
        LifelistArea area = new LifelistArea();
        area.id = "zawesterncape";
        run(LifelistService.class, new Intent().putExtra("accessToken", token).putExtra("email", EMAIL).putExtra("location", area));
        assertEquals(Arrays.asList(100, 304, 104), codes);
        List<LifelistItem> items = DatabaseHelper.getHelper(context).getLifelistItemDao().queryForAll();
        assertEquals(1, items.size());
        assertEquals("capeTown", items.get(0).recordId);
    }

    @Test
    public void causesOfARegionAndJoiningOne() {
        Intent fetch = new Intent().putExtra("accessToken", server.account(EMAIL, "pw")).putExtra("causeRegion", "southernOceansAndAntarctica");
        // Each run gets its own copy of fetch, so the extras added for the join (update, cause,
        // causeId, allow) never reach the later fetches.
        ArrayList<ProfileCause> causes = run(ProfileCauseService.class, new Intent(fetch)).getParcelableArrayList("cause");
        assertEquals(1, causes.size());
        assertEquals(Arrays.asList(RecordField.COUNT, RecordField.FLIGHT_DIRECTION), causes.get(0).quickFields);
        assertEquals(false, causes.get(0).userAccepted);

        Bundle joined = run(SettingsService.class, new Intent(fetch).putExtra("update", true).putExtra("cause", SEABIRD_CAUSE)
                .putExtra("causeId", "").putExtra("allow", true));
        assertEquals(Arrays.asList(100, 301, 200), codes);
        assertTrue(joined.getString("result").contains(SEABIRD_CAUSE));
        causes = run(ProfileCauseService.class, new Intent(fetch)).getParcelableArrayList("cause");
        assertEquals(true, causes.get(0).userAccepted);

        // Advanced capture on this cause asks its questions for its own species only.
        causes.get(0).enableAssessor = true;
        // Setting enableAssessor changes only the parcelled copy; updateProfileCause writes it
        // back so the queries below see it.
        ProfileCause.updateProfileCause(context, causes.get(0));
        assertEquals(1, ProfileCause.getQuickCaptureCauses(context, new ArrayList<>(Arrays.asList(SEABIRD_CAUSE))).size());
        assertTrue(ProfileCause.getQuickCaptureCauses(context, new ArrayList<>(Arrays.asList("anotherCause"))).isEmpty());
    }

    @Test
    public void playAreasAndPlays() {
        String token = server.account(EMAIL, "pw");
        ArrayList<PlayArea> maps = run(PlayService.class, new Intent().putExtra("accessToken", token)
                .putStringArrayListExtra("playMaps", new ArrayList<>(Arrays.asList("zawesterncape")))).getParcelableArrayList("playMaps");
        assertEquals(104, lastCode());
        assertEquals("Western Cape", maps.get(0).name);
        // Without the playMaps extra, the same result key is expected to hold LifelistArea
        // objects. getParcelableArrayList takes its element type only from the assignment, so a
        // mismatch would surface as a cast failure on use.
        ArrayList<LifelistArea> areas = run(PlayService.class, new Intent().putExtra("accessToken", token)).getParcelableArrayList("playMaps");
        // radius is a Double, so the expected value is boxed and both sides compare as objects,
        // with no delta needed.
        assertEquals(Double.valueOf(50), areas.get(1).radius);

        ArrayList<ProfilePlay> plays = run(ProfilePlayService.class, new Intent().putExtra("accessToken", token)).getParcelableArrayList("profilePlay");
        assertEquals(104, lastCode());
        assertEquals("Western Cape Big Year", plays.get(0).name);
        // An access token the server never issued must be refused with 403; the returned Bundle is
        // not read.
        run(ProfilePlayService.class, new Intent().putExtra("accessToken", "unknown"));
        assertEquals(403, lastCode());
    }

    @Test
    public void hotSpotServiceListsTheNearbyHotspots() {
        // The location goes as a two-element array in the same latitude-then-longitude order as
        // record().
        ArrayList<HotSpot> spots = run(HotSpotService.class, new Intent().putExtra("accessToken", server.account(EMAIL, "pw"))
                .putExtra("location", new double[]{-34.0, 18.4})).getParcelableArrayList("locationNames");
        assertEquals(104, lastCode());
        assertEquals(2, spots.size());
        assertEquals("Kirstenbosch NBG", spots.get(0).getLocationName());
    }
}
