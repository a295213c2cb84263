/*
 * Runs the submit and submit-sync services against the per-test server from ServerTestBase. It
 * then checks both the local database and the rows the server stored. Setup gives every test an
 * account token and a local trip card holding one record. Each test first submits a protocol item,
 * a field sheet, an incidental or a seabird count, with the record's id. The sync service then
 * runs its steps, and assertSynced checks the exact sequence of result codes they report.
 */
package com.ralrodex.common.protocol;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.ServerTestBase;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsSubmitService;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsSubmitSyncService;
import com.ralrodex.common.protocol.atlasseabirds.CountFollowers;
import com.ralrodex.common.protocol.atlasseabirds.CountType;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetSubmitService;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetSubmitSyncService;
import com.ralrodex.common.protocol.fieldsheet.Incidental;
import com.ralrodex.common.protocol.fieldsheet.IncidentalSubmitService;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubmitServicesTest extends ServerTestBase {
    private String token;
    private TripCard card;
    private Record record;

    @Before
    public void tripCardWithARecord() {
        // The token from creating the account is the one every service call here carries.
        token = server.account(EMAIL, "pw");
        card = new TripCard(true, new Date());
        card.name = "Pentad walk";
        card.email = EMAIL;
        TripCard.addOrUpdateTripCard(context, card);
        // The record sits at -34.2, 18.45 on the trip card and has a fixed id, so server rows can
        // be looked up by it.
        record = new Record("5a1e0c0f0000000000001009", EMAIL, card.id, true, -34.2, 18.45);
        Record.addRecord(context, record);
    }

    private JsonObject onServer(String type, String id) {
        // Scans every row of the given type for this user and returns the one whose _id matches,
        // or null if none does.
        for (JsonObject row : server.rows(EMAIL, type)) if (row.get("_id").getAsString().equals(id)) return row;
        return null;
    }

    /** The submit-sync services' steps: trip card, sheet or card, records; each must succeed. */
    private void assertSynced(Integer... expected) {
        // Codes must match in number and order. A shorter run fails here, so the loop below never
        // reads past the end.
        assertEquals(Arrays.asList(expected), codes);
        // Only the middle three results, indexes 1 to 3, must report success; the first and last
        // are not checked.
        for (int i = 1; i < 4; i++) assertTrue(codes.get(i) + " failed", results.get(i).getBoolean("success"));
        assertNotNull(onServer("tripCard", card.id));
        assertNotNull(onServer("record", record.id));
    }

    @Test
    public void fieldSheetSubmitThenSync() {
        Calendar day = Calendar.getInstance();
        // Truncates today to local midnight, the start date given to the sheet and later to the
        // sync.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        FieldSheet sheet = new FieldSheet(card.id, record.pentad, EMAIL, new Date(), day.getTime(),
                FieldSheetCalculations.getFieldSheetEndDate(day.getTime()));
        sheet.observerNumber = "12345";
        FieldSheet.addFieldSheet(context, sheet);
        run(FieldSheetSubmitService.class, new Intent().putExtra("fieldSheet", sheet).putExtra("accessToken", token)
                .putStringArrayListExtra("recordIds", new ArrayList<>(Arrays.asList(record.id))));
        assertEquals(200, lastCode());
        assertTrue(FieldSheet.getFieldSheet(context, sheet.id).submitted);
        // The server stored the sheet's recordIds as a JSON array holding the one record id.
        assertEquals("[\"" + record.id + "\"]", onServer("fieldSheet", sheet.id).get("recordIds").toString());

        run(FieldSheetSubmitSyncService.class, new Intent().putExtra("accessToken", token).putExtra("email", EMAIL)
                .putExtra("fieldSheetId", sheet.id).putExtra("tripCardId", card.id).putExtra("pentad", sheet.pentad)
                .putExtra("startDate", day.getTime()));
        assertSynced(100, 102, 105, 101, 104);
        assertTrue(onServer("fieldSheet", sheet.id).get("submitted").getAsBoolean());
    }

    @Test
    public void incidentalSubmitReachesTheServer() {
        Incidental incidental = new Incidental(record, "Kim", "12345", new RecordAdditional(record.id, EMAIL));
        run(IncidentalSubmitService.class, new Intent().putExtra("incidental", incidental).putExtra("accessToken", token));
        assertEquals(200, lastCode());
        assertEquals(record.id, onServer("incidental", incidental.id).get("recordId").getAsString());
    }

    @Test
    public void atlasSeabirdsSubmitThenSync() throws Exception {
        AtlasSeabirdsCard count = new AtlasSeabirdsCard();
        count.email = EMAIL;
        count.tripCardId = card.id;
        // The count runs from one minute before the record (60000 ms) to nine minutes after it
        // (540000 ms), so the record's time falls inside it.
        count.startTime = new Date(record.date.getTime() - 60000);
        count.endTime = new Date(record.date.getTime() + 540000);
        count.countType = CountType.SNAPSHOT;
        count.countShipFollowers = CountFollowers.getEnumFromInt(2);
        count.submitted = false;
        count.archived = false;
        count.decimalDegreeCoordinateSystem = true;
        AtlasSeabirdsCard.addOrUpdate(context, count);
        run(AtlasSeabirdsSubmitService.class, new Intent().putExtra("atlasSeabirdsCard", count).putExtra("accessToken", token)
                .putStringArrayListExtra("recordIds", new ArrayList<>(Arrays.asList(record.id))));
        assertEquals(200, lastCode());
        // A successful submit also marks the local card as submitted.
        assertTrue(DatabaseHelper.getHelper(context).getAtlasSeabirdsCardDao().queryForId(count.id).submitted);

        run(AtlasSeabirdsSubmitSyncService.class, new Intent().putExtra("accessToken", token).putExtra("email", EMAIL)
                .putExtra("atlasSeabirdsId", count.id).putExtra("tripCardId", card.id)
                .putExtra("startDate", count.startTime).putExtra("endDate", count.endTime));
        assertSynced(100, 102, 110, 101, 104);
        // Result 2, the count's step, reports that it updated the count.
        assertTrue(results.get(2).getBoolean("updated"));
        AtlasSeabirdsCard stored = DatabaseHelper.getHelper(context).getAtlasSeabirdsCardDao().queryForId(count.id);
        // Count type and ship followers come back from storage with the values that were set.
        assertEquals(CountType.SNAPSHOT, stored.countType);
        assertEquals(CountFollowers.getEnumFromInt(2), stored.countShipFollowers);
    }
}
