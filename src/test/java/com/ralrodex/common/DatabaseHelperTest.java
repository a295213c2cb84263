/*
 * Checks the schema and stored data of DatabaseHelper on Robolectric's SQLite. The helper is
 * fetched through getHelper each time, and its database persists across calls within a test. One
 * test lists the tables of a fresh install. Another checks that the upgrade path from version 33
 * rebuilds a dropped table, and that a second run fails. The last writes a trip card, a record
 * with extra details and a field sheet, then reads them back through the models' own static
 * queries.
 */
package com.ralrodex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.LocatioName;
import com.ralrodex.common.record.Habitat;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.tripcard.TripCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallHoldsEveryTable() {
        // Names are lowered in SQL, so the check does not depend on the case the tables were
        // created with.
        Cursor cursor = DatabaseHelper.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT lower(name) FROM sqlite_master WHERE type = 'table'", null);
        Set<String> tables = new HashSet<>();
        while (cursor.moveToNext()) tables.add(cursor.getString(0));
        cursor.close();
        // The failure message is the set of tables found, so a failing run shows which ones are
        // missing.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("record", "recordadditional",
                "mediaitem", "species", "speciesname", "speciesviewholder", "tripcard", "language",
                "syncdate", "region", "profilecause", "playarea", "fieldsheet", "fieldsheettimer",
                "incidental", "lifelistitem", "lifelistarea", "atlasseabirdscard")));
    }

    @Test
    public void upgradeFromVersion33RunsTheLaterSteps() {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Dropping mediaitem first means the table found afterwards can only have come from the
        // upgrade.
        db.execSQL("DROP TABLE mediaitem");
        // Runs the steps from 33 up to 38 on an existing connection, calling onUpgrade directly
        // rather than reopening the database.
        helper.onUpgrade(db, helper.getConnectionSource(), 33, 38);
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = 'mediaitem'", null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        // Again: step 34's table stands, and its failure is thrown, so SQLiteOpenHelper keeps the old version.
        try {
            helper.onUpgrade(db, helper.getConnectionSource(), 33, 38);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void tripCardRecordAndFieldSheetReadBack() {
        Date now = new Date();
        TripCard card = new TripCard(true, now);
        card.name = "Kirstenbosch";
        card.email = "a@b.example";
        card.lastUpdated = now;
        TripCard.addTripCard(context, card);
        // The record sits at -33.93, 18.42. Its pentad is checked below as 3355_1825, the same
        // value PlacesTest expects for these coordinates.
        Record record = new Record("sp1", card.email, card.id, true, -33.93, 18.42);
        record.additionalInformation = new RecordAdditional(record.id, card.email);
        record.additionalInformation.habitat = Habitat.FOREST_BOREAL;
        Record.addRecord(context, record);
        // The sheet is given the record's pentad and the location name Garden; the name is read
        // back below by pentad alone.
        FieldSheet.addFieldSheet(context, new FieldSheet("fs1", card.id, FieldSheet.Classification.AD_HOC,
                record.pentad, card.email, false, now, false, null, false, false, now, now, null, false,
                "Garden", "1234", "Observer", "", 1));

        assertEquals("Kirstenbosch", TripCard.getTripCard(context, card.id).name);
        // One record on the card counts as one species.
        assertEquals(1, TripCard.getSpeciesCount(context, card.id, true));
        Record read = Record.getRecord(context, record.id);
        assertEquals("3355_1825", read.pentad);
        // Stored offset for these coordinates, in minutes: 120.
        assertEquals(Long.valueOf(120), read.timeZoneOffset);
        assertEquals(Habitat.FOREST_BOREAL, read.additionalInformation.habitat);
        assertEquals(Arrays.asList("sp1"), Record.getSpeciesIds(context, card.id));
        assertEquals("Garden", LocatioName.getNameFromPentad(context, "3355_1825"));
        assertEquals(Arrays.asList("3355_1825"), FieldSheet.getPentadsForTripCard(context, card.id));
    }
}
