/*
 * Runs the sync services against the ServerTestBase test server and checks what they store locally
 * and what reaches the server. One test fetches regions and languages. Another sets the four
 * language preferences and then runs the initial sync, because the species names read afterwards
 * depend on those preferences. The third seeds a local trip card and record plus a server-side
 * trip card, then checks that one periodic sync moves data both ways. serverIds reads back the _id
 * of each row the server holds for EMAIL under a type.
 */
package com.ralrodex.common.sync;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.ralrodex.common.Constants;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServerTestBase;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.species.SpeciesName;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.user.Language;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest extends ServerTestBase {
    /**
     * Serves as the species of the local record and as the key for every name lookup after the
     * initial sync.
     */
    private static final String DOVE = "5a1e0c0f0000000000001003";

    private List<String> serverIds(String type) {
        List<String> ids = new ArrayList<>();
        for (JsonObject row : server.rows(EMAIL, type)) ids.add(row.get("_id").getAsString());
        return ids;
    }

    @Test
    public void regionLanguageSyncStoresRegionsAndLanguages() {
        assertTrue(run(RegionLanguageSyncService.class, new Intent().putExtra("accessToken", server.account(EMAIL, "pw"))).getBoolean("success"));
        assertEquals(104, lastCode());
        assertEquals("5a1e0c0f0000000000000004", Language.getLanguageFromKey(context, "afrikaans"));
        assertEquals("Southern Africa", Region.getRegionByKey(context, "southernAfrica").name);
    }

    @Test
    public void initialSyncStoresReferenceDataAndSpeciesRows() throws Exception {
        PreferencesHelper prefs = PreferencesHelper.getHelper(context);
        // The later checks expect the primary name "Cape Turtle Dove" and the tertiary name
        // "Gewone Tortelduif", which depend on these settings.
        prefs.addPreferenceString(Constants.LANGUAGE_TAXONOMY, "ioc");
        prefs.addPreferenceString(Constants.LANGUAGE_PRIMARY, "englishSouthAfrica");
        prefs.addPreferenceString(Constants.LANGUAGE_SECONDARY, "scientificIoc");
        prefs.addPreferenceString(Constants.LANGUAGE_TERTIARY, "afrikaans");
        // Pages smaller than the server's reference rows, which all share one update date.
        Constants.PAGE_SIZE = 4;
        // PAGE_SIZE is a shared static, so the finally block restores 1000 even when the sync or
        // assertion fails; otherwise later tests in the same run would page by 4.
        try {
            assertTrue(run(SyncService.class, new Intent().putExtra("accessToken", server.account(EMAIL, "pw"))
                    .putExtra("email", EMAIL).putExtra("initialSync", true)).getBoolean("success"));
        } finally {
            Constants.PAGE_SIZE = 1000;
        }
        // With pages of 4, the 11 species arrive in three pages (4, 4, 3) that share one update
        // date, so none may be dropped or repeated at a page boundary.
        assertEquals(11, DatabaseHelper.getHelper(context).getSpeciesDao().countOf());
        assertEquals(Arrays.asList(104), codes);
        assertEquals(11, Region.getRegionSpeciesByKey(context, "southernAfrica").size());
        assertEquals(Integer.valueOf(316), Species.getSpeciesById(context, DOVE).sabap2);
        // The Clements name differs from the preference-driven name read next, so the two lookups
        // are told apart.
        assertEquals("Ring-necked Dove", SpeciesName.getSpeciesName(context, DOVE, Constants.CLEMENTS_LANGUAGE_ID));
        assertEquals("Cape Turtle Dove", SpeciesViewHolder.getSpeciesName(context, DOVE));
        assertEquals("Gewone Tortelduif", SpeciesViewHolder.getSpeciesViewHolder(context, DOVE).tertiaryName);
    }

    @Test
    public void periodicSyncSendsLocalRowsAndReceivesServerRows() {
        String token = server.account(EMAIL, "pw");
        // The record takes card.id, so the card is built and stored before the record.
        TripCard card = new TripCard(false, new Date());
        card.name = "Garden";
        card.email = EMAIL;
        TripCard.addOrUpdateTripCard(context, card);
        Record record = new Record(DOVE, EMAIL, card.id, true, -33.93, 18.42);
        Record.addRecord(context, record);
        String now = DateUtils.getFullDate(new Date());
        server.put(EMAIL, "tripCard", "{\"_id\":\"web1\",\"name\":\"From the web\",\"lastUpdated\":\"" + now + "\",\"startDate\":\""
                + now + "\",\"endDate\":null,\"archived\":false,\"isAtlassingOn\":false,\"hidden\":false,\"isAtlassingSeabirds\":false}");

        run(SyncService.class, new Intent().putExtra("accessToken", token).putExtra("email", EMAIL));
        assertEquals(Arrays.asList(100, 108, 109, 107, 103, 102, 105, 101, 106, 110, 111, 104), codes);
        // Skips the first and last codes and checks success on every result in between. The index
        // i is shared by codes and results, so the two lists are expected to line up entry for
        // entry.
        for (int i = 1; i < codes.size() - 1; i++) assertTrue(codes.get(i) + " failed", results.get(i).getBoolean("success"));
        assertTrue(serverIds("tripCard").contains(card.id));
        // Exactly the one local record is expected on the server, not merely included.
        assertEquals(Arrays.asList(record.id), serverIds("record"));
        assertEquals("From the web", TripCard.getTripCard(context, "web1").name);
    }
}
