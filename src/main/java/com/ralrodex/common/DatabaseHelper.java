/*
 * Opens the app's one SQLite database through ORMLite and keeps a single shared helper for the
 * process. On first construction, a prebuilt database file is copied from the assets into the
 * app's database folder if no file is there yet. When the opened file reports schema version 0,
 * onCreate builds every model table. onUpgrade moves the stored schema forward one version per
 * recursive call, using ALTER TABLE statements, table rebuilds that copy rows through temp tables
 * or in-memory lists, bulk value remaps and SQL scripts from the assets. The DAO getters create
 * each ORMLite DAO on first request and reuse it afterwards, and the upgrade steps go through
 * those same getters.
 */
package com.ralrodex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralrodex.common.cause.ProfileCause;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.play.PlayArea;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetTimer;
import com.ralrodex.common.protocol.fieldsheet.Incidental;
import com.ralrodex.common.record.Colouration;
import com.ralrodex.common.record.Habitat;
import com.ralrodex.common.record.MediaItem;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.species.SpeciesName;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.user.Language;
import com.ralrodex.common.user.SyncDate;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class is the central place where Database is managed
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Logging tag taken from the class's simple name. It is an instance field, so only instance
     * methods and the anonymous batch callbacks can use it.
     */
    private final String TAG = DatabaseHelper.class.getSimpleName();

    // name of the database file for our application
    private final String mName;
    // Asset file path
    private final String mAssetPath;
    // used to open or create database in app's data folder
    private final Context mContext;
    // App data dir
    private final String mDatabasePath;

    /**
     * Cached DAOs, one per model, each left null until its getter first runs. The key type in each
     * declaration must match the model's id field type, so the lifelist item and media item DAOs
     * use Integer while the rest use String.
     */
    private Dao<Record, String> recordDao;
    private Dao<RecordAdditional, String> recordAdditionalDao;
    private Dao<Species, String> speciesDao;
    private Dao<TripCard, String> tripCardDao;
    private Dao<SpeciesName, String> speciesNameDao;
    private Dao<Language, String> userLanguageDao;
    private Dao<SyncDate, String> userSyncDao;
    private Dao<Region, String> regionDao;
    private Dao<ProfileCause, String> profileCauseDao;
    private Dao<PlayArea, String> playAreaDao;
    private Dao<FieldSheet, String> fieldSheetDao;
    private Dao<FieldSheetTimer, String> fieldSheetTimerDao;
    private Dao<Incidental, String> incidentalDao;
    private Dao<LifelistItem, Integer> lifelistItemDao;
    private Dao<LifelistArea, String> lifelistAreaDao;
    private Dao<AtlasSeabirdsCard, String> atlasSeabirdsCardDao;
    private Dao<MediaItem, Integer> mediaItemDao;

    /**
     * Cached like the DAOs above. The view holder class is also in onCreate's table list, so it is
     * mapped as a table of its own.
     */
    private Dao<SpeciesViewHolder, String> speciesViewHolderDao;

    /**
     * Lazy getter: the first call asks ORMLite for the DAO and stores it through the assignment
     * inside the conditional, and later calls return the stored one. There is no locking, so two
     * threads on the first call may each fetch a DAO and the field keeps whichever was written
     * last. Every getter below follows this pattern.
     */
    public Dao<SpeciesViewHolder, String> getSpeciesViewHolderDao() throws SQLException {
        return speciesViewHolderDao == null ? speciesViewHolderDao = getDao(SpeciesViewHolder.class) : speciesViewHolderDao;
    }

    public Dao<FieldSheetTimer, String> getFieldSheetTimerDao() throws SQLException {
        return fieldSheetTimerDao == null ? fieldSheetTimerDao = getDao(FieldSheetTimer.class) : fieldSheetTimerDao;
    }

    public Dao<LifelistArea, String> getLifelistAreaDao() throws SQLException {
        return lifelistAreaDao == null ? lifelistAreaDao = getDao(LifelistArea.class) : lifelistAreaDao;
    }

    public Dao<AtlasSeabirdsCard, String> getAtlasSeabirdsCardDao() throws SQLException {
        return atlasSeabirdsCardDao == null ? atlasSeabirdsCardDao = getDao(AtlasSeabirdsCard.class) : atlasSeabirdsCardDao;
    }

    public Dao<MediaItem, Integer> getMediaItemDao() throws SQLException {
        return mediaItemDao == null ? mediaItemDao = getDao(MediaItem.class) : mediaItemDao;
    }

    public Dao<FieldSheet, String> getFieldSheetDao() throws SQLException {
        return fieldSheetDao == null ? fieldSheetDao = getDao(FieldSheet.class) : fieldSheetDao;
    }

    public Dao<PlayArea, String> getPlayAreaDao() throws SQLException {
        return playAreaDao == null ? playAreaDao = getDao(PlayArea.class) : playAreaDao;
    }

    public Dao<ProfileCause, String> getProfileCauseDao() throws SQLException {
        return profileCauseDao == null ? profileCauseDao = getDao(ProfileCause.class) : profileCauseDao;
    }

    public Dao<Region, String> getRegionDao() throws SQLException {
        return regionDao == null ? regionDao = getDao(Region.class) : regionDao;
    }

    public Dao<SyncDate, String> getUserSyncDao() throws SQLException {
        return userSyncDao == null ? userSyncDao = getDao(SyncDate.class) : userSyncDao;
    }

    public Dao<Language, String> getUserLanguageDao() throws SQLException {
        return userLanguageDao == null ? userLanguageDao = getDao(Language.class) : userLanguageDao;
    }

    public Dao<Record, String> getRecordDao() throws SQLException {
        return recordDao == null ? recordDao = getDao(Record.class) : recordDao;
    }

    public Dao<RecordAdditional, String> getRecordAdditionalDao() throws SQLException {
        return recordAdditionalDao == null ? recordAdditionalDao = getDao(RecordAdditional.class) : recordAdditionalDao;
    }


    public Dao<Species, String> getSpeciesDao() throws SQLException {
        return speciesDao == null ? speciesDao = getDao(Species.class) : speciesDao;
    }

    public Dao<SpeciesName, String> getSpeciesNameDao() throws SQLException {
        return speciesNameDao == null ? speciesNameDao = getDao(SpeciesName.class) : speciesNameDao;
    }

    public Dao<TripCard, String> getTripCardDao() throws SQLException {
        return tripCardDao == null ? tripCardDao = getDao(TripCard.class) : tripCardDao;
    }

    public Dao<Incidental, String> getIncidentalDao() throws SQLException {
        return incidentalDao == null ? incidentalDao = getDao(Incidental.class) : incidentalDao;
    }

    /**
     * Integer-keyed, unlike most DAOs here. Upgrade step 32 uses it to add the record and location
     * index on the lifelist item table.
     */
    public Dao<LifelistItem, Integer> getLifelistItemDao() throws SQLException {
        return lifelistItemDao == null ? lifelistItemDao = getDao(LifelistItem.class) : lifelistItemDao;
    }

    /**
     * Synchronized so that concurrent first calls construct only one helper. The helper is given
     * the application context rather than the caller's, so a helper created from an activity does
     * not hold that activity. The constructor, and with it the asset copy check, runs at most once
     * per process, on the first call.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Static holder for the singleton. The lint suppression covers the Context the helper keeps,
     * which is the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelper instance;


    /**
     * Private, so callers go through getHelper. The parent constructor does not open the database.
     * Because the copy check below runs before anything opens it, a copied file is what
     * SQLiteOpenHelper later opens and checks against DATABASE_VERSION.
     */
    private DatabaseHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
        this.mContext = context.getApplicationContext();

        // name of the database file for our application
        this.mName = Constants.DATABASE_NAME;
        // Folder Android uses for this database name, taken as the parent of the full file path.
        // The copy and the existence check add the file name back onto it with a slash.
        this.mDatabasePath = context.getDatabasePath(Constants.DATABASE_NAME).getParent();

        // Asset file path
        this.mAssetPath = "databases/ralrodex.db";


        // Only a missing file triggers the copy. An existing database from an earlier install is
        // kept and goes through the version check and onUpgrade instead.
        if (!databaseExists()) {
            // Database does not exist, so copy it from assets
            copyDatabaseFromAssets(context);
        }
    }

    /**
     * Copies the bundled database asset into the database folder byte for byte. Every failure is
     * logged and swallowed. If the asset is missing, nothing is written. If a write fails part
     * way, the partly written file stays and later existence checks count it as present.
     */
    private void copyDatabaseFromAssets(Context context) {
        String assetPath = mAssetPath;
        String dbPath = mDatabasePath + "/" + mName;
        InputStream is;

        // Check for input stream from application resources
        try {
            is = context.getAssets().open(assetPath);
        } catch (IOException e) {
            // Returning here leaves no file. The platform then creates an empty database on first
            // open, and onCreate builds the tables.
            Logger.e(TAG, "Missing " + assetPath + " file in assets, or target folder not writable");
            return;
        }
        try {
            // mkdir creates only the last folder, so the app data folder above it must already
            // exist. A false result is logged, but the copy is still attempted, and the stream
            // constructor below reports the real error.
            File file = new File(mDatabasePath + "/");
            if(!file.exists()){
                if(!file.mkdir()){
                    Logger.e(TAG,"Unable to write " + dbPath + " to data directory");
                }
            }
            // Opening the stream creates the target file, or truncates it if it exists.
            FileOutputStream outputStream = new FileOutputStream(dbPath);
            try {
                // writeExtractedFileToDisk closes both streams itself, so this finally and the one
                // below close them a second time. Closing an already closed stream has no effect.
                writeExtractedFileToDisk(is, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            // Catches failures from creating the output file and from the copy itself. The asset
            // stream is still closed by the finally below.
            Logger.e(TAG,"Unable to write " + dbPath + " to data directory");
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Existence is the only test here. Size, contents and schema version are not checked.
     */
    private boolean databaseExists() {
        String dbPath = mDatabasePath + "/" + mName;
        File dbPathFile = new File(dbPath);

        return dbPathFile.exists();
    }


  /*
   *
   * Runs the SQL statements read from the script, one statement per ';'-terminated line
   *
   */


    private void executeSQLScript(SQLiteDatabase db, BufferedReader scriptStream) throws IOException {
        // Lines are joined with newlines until one ends in a semicolon, and then the whole buffer
        // runs as one statement. For example, the lines "CREATE TABLE t (" and "id INTEGER);"
        // become a single call holding both lines. A semicolon followed by trailing spaces or a
        // comment does not end the statement, and text after the last terminating line is not run.
        StringBuilder statement = new StringBuilder();

        String line;

        // readLine strips the line terminator, which is why a newline is added back when
        // appending.
        while ((line = scriptStream.readLine()) != null) {

            // Write the current line to the statement
            statement.append(line).append("\n");

            // See if it is the end of the statement yet
            if (line.endsWith(";")) {
                // End of statement reached
                db.execSQL(statement.toString());
                // A fresh builder starts the next statement. execSQL errors are not caught here,
                // so a failing statement stops the script and its exception reaches the caller.
                statement = new StringBuilder();
            }
        }

    }


    /*
     *
     * Reads the create.sql/upgrade sql script from assets and runs the SQL
     *
     */


    private  void readAndExecuteSQLScript(SQLiteDatabase db, Context context, String assetPath ) {

        // Opens the asset at the given path and feeds it to executeSQLScript. Only IOExceptions
        // are caught and logged. A missing script therefore lets the calling upgrade step carry
        // on, while a failing statement throws the platform's unchecked SQLException out to
        // onUpgrade.
        final AssetManager assetManager;
                // Check for input stream from application resources
                BufferedReader reader = null;

                InputStream is;
                try {
                    // A null or empty path is logged at debug level and skipped without touching
                    // the database.
                    if (TextUtils.isEmpty(assetPath)) {
                        Logger.d(TAG, "SQL script file name is empty");
                        return;
                    }


                    // Logged before the asset is opened, so it appears even when the open below
                    // fails.
                    Logger.d(TAG, "Script found. Executing...");



                    assetManager = context.getAssets();
                    is = assetManager.open(assetPath);

                    // Decodes the script with the platform default charset.
                    reader = new BufferedReader(new InputStreamReader(is));
                    executeSQLScript(db, reader);



                } catch (IOException e) {
                    ContextLogger.getInstance(context).e(TAG, "IOException update script: " + e.getMessage(), e);
                } finally {
                    // Closing the reader also closes the asset stream beneath it. If the open
                    // failed, the reader is still null and there is nothing to close.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        ContextLogger.getInstance(context).e(TAG, "IOException update script: " + e.getMessage(), e);
                    }
                }



    }


    /**
     * A new install without the prebuilt file copied in the constructor gets the tables of the
     * current version here, one per model.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Every model class this helper maps. A model added later needs an entry here and an
        // upgrade step in onUpgrade; otherwise fresh installs and upgraded ones end up with
        // different tables.
        Class<?>[] tables = {Record.class, RecordAdditional.class, MediaItem.class, Species.class,
                SpeciesName.class, SpeciesViewHolder.class, TripCard.class, Language.class,
                SyncDate.class, Region.class, ProfileCause.class, PlayArea.class, FieldSheet.class,
                FieldSheetTimer.class, Incidental.class, LifelistItem.class, LifelistArea.class,
                AtlasSeabirdsCard.class};
        // The try wraps the whole loop. The first failure is logged, the tables after it in the
        // array are not created, and nothing is thrown to the caller.
        try {
            for (Class<?> table : tables) {
                // createTableIfNotExists leaves existing tables alone. This lets the pre-7 upgrade
                // path call onCreate to rebuild only the tables it dropped.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(mContext).e(TAG, "Failed to create tables " + e.getMessage(), e);
        }
    }


    /**
     * Set by upgrade step 13 after it rebuilds the record table from the current Record model.
     * Steps 14, 16 and 19 read it to skip their record column additions and record index. It lives
     * on the singleton and is never cleared in this class.
     */
    private boolean mSkipRecordQueries = false;


    /**
     * Rebuilds the trip card table from the current TripCard model while keeping its rows. It
     * renames the old table, creates the new one, copies each row through a cursor, then drops the
     * old copy. Upgrade steps 31, 35 and 36 each call it, against whatever table the earlier step
     * left.
     */
    private void migrateTripCards(SQLiteDatabase db) throws Exception {

        // Rename table for a temporary table
        String oldTable = "tripcard";
        String newTable = "tripcard" + "Tmp";

        // SQLite keeps rows and indexes with the renamed table. The old data stays readable under
        // the temp name while the new table takes the original name.
        db.execSQL("ALTER TABLE " + oldTable + " RENAME TO " + newTable);

        // The index moved with the rename, and index names are shared across the whole schema, so
        // it is dropped to free the name. Without IF EXISTS this statement throws when the index
        // is absent, and onUpgrade then fails the upgrade.
        db.execSQL("DROP INDEX tripcard_emailarchived_idx");

        // Create the new table
        try {
            // A failure here is only logged, so the copy below still runs against whatever table
            // now holds the name, if any.
            TableUtils.createTable(connectionSource, TripCard.class);
        } catch (SQLException e) {
            ContextLogger.getInstance(mContext).e(TAG, "Failed to create table TripCard " + e.getMessage());
        }

        // Fetched after the new table exists. ORMLite builds its SQL from the table name, so
        // inserts go into the new table, not the renamed one.
        Dao<TripCard, String> dao = getTripCardDao();
        // Copy temp table values
        final Cursor tripCursor = db.rawQuery("SELECT * FROM " + newTable, null);
        if (tripCursor != null) {
            try {

                // callBatchTasks groups all inserts into one batch call rather than writing row by
                // row.
                dao.callBatchTasks(new Callable<Object>() {
                    public Object call() throws SQLException {
                        if (tripCursor.moveToFirst()) {
                            do {

                                TripCard card = new TripCard();

                                // The id, name and email columns are required. If any is missing,
                                // return ends the whole batch on the first row, because column
                                // positions are the same for every row, so no card is copied. The
                                // temp table is still dropped afterwards.
                                if (tripCursor.getColumnIndex("id") == -1) {
                                    return null;
                                }
                                card.id = tripCursor.getString(tripCursor.getColumnIndex("id"));
                                if (tripCursor.getColumnIndex("name") == -1) {
                                    return null;
                                }
                                card.name = tripCursor.getString(tripCursor.getColumnIndex("name"));
                                if (tripCursor.getColumnIndex("email") == -1) {
                                    return null;
                                }
                                card.email = tripCursor.getString(tripCursor.getColumnIndex("email"));
                                // Optional columns fall back rather than abort: a missing date
                                // becomes the time of migration. Values that are read are treated
                                // as milliseconds since the epoch, so a stored 0 becomes the epoch
                                // itself, not the fallback.
                                card.lastUpdated = tripCursor.getColumnIndex("lastUpdated") != -1 ?
                                        new Date(tripCursor.getLong(tripCursor.getColumnIndex("lastUpdated"))) : new Date();
                                card.startDate = tripCursor.getColumnIndex("startDate") != -1 ?
                                        new Date(tripCursor.getLong(tripCursor.getColumnIndex("startDate"))) : new Date();
                                // endDate has no fallback, so a card without that column keeps
                                // whatever the TripCard constructor sets.
                                if (tripCursor.getColumnIndex("endDate") != -1) {
                                    card.endDate = new Date(tripCursor.getLong(tripCursor.getColumnIndex("endDate")));
                                }
                                // Flags are read as integers: any non-zero value is true, and a
                                // missing column gives false. For example, archived stored as 1
                                // gives true, while 0 or an absent column gives false.
                                card.archived = tripCursor.getColumnIndex("archived") != -1 && tripCursor.getInt(tripCursor.getColumnIndex("archived")) != 0;
                                card.isAtlassing = tripCursor.getColumnIndex("isAtlassing") != -1 &&
                                        tripCursor.getInt(tripCursor.getColumnIndex("isAtlassing")) != 0;
                                card.hasEnded = tripCursor.getColumnIndex("hasEnded") != -1 && tripCursor.getInt(tripCursor.getColumnIndex("hasEnded")) != 0;
                                card.hidden = tripCursor.getColumnIndex("hidden") != -1 && tripCursor.getInt(tripCursor.getColumnIndex("hidden")) != 0;
                                card.isAtlasSeabirds = tripCursor.getColumnIndex("isAtlasSeabirds") != -1 && tripCursor.getInt(tripCursor.getColumnIndex("isAtlasSeabirds")) != 0;
                                // createIfNotExists skips a card whose id is already in the new
                                // table. If ids repeat in the old table, only the first row read
                                // is kept.
                                dao.createIfNotExists(card);

                            } while (tripCursor.moveToNext());
                        }
                        return null;
                    }
                });
            } finally {
                // Closed in finally, so an exception from the batch does not leave the cursor
                // open.
                tripCursor.close();
            }
        }


        // Runs whether the batch copied every row or returned early. An exception from the batch
        // skips this line and propagates to onUpgrade.
        db.execSQL("DROP TABLE " + newTable);

    }





    /**
     * Upgrades the database one version step at a time, recursing until newVersion is reached.
     *
     * @param sqLiteDatabase
     * @param connectionSource
     * @param oldVersion
     * @param newVersion
     */

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, final int oldVersion, final int newVersion) {

            // Each block handles exactly one oldVersion and moves on by calling onUpgrade again
            // with the next version, so going from 20 to 38 runs the 20 step, then the 21 step,
            // and so on up the chain. Any exception from any step is logged and thrown on, so
            // SQLiteOpenHelper rolls the upgrade back and keeps the old version, and the next open
            // tries it again.
            try {
                // Databases below version 7 are not migrated. The three core tables are dropped
                // along with their data, and onCreate rebuilds them from the current models. This
                // block makes no recursive call; onCreate creates every mapped table at once
                // instead.
                if(oldVersion < 7) {
                    TableUtils.dropTable(connectionSource, TripCard.class, true);
                    TableUtils.dropTable(connectionSource, Species.class, true);
                    TableUtils.dropTable(connectionSource, Record.class, true);

                    onCreate(sqLiteDatabase, connectionSource);
                }

                // Step 7 adds the FieldSheet table and two record columns, then back-fills every
                // existing record.
                if (oldVersion == 7) {
                    // version 8 added fieldsheet
                    TableUtils.createTable(connectionSource, FieldSheet.class);
                    final Dao<Record, String> recordDao = getRecordDao();

                    recordDao.executeRaw("ALTER TABLE record ADD COLUMN accuracy FLOAT;");
                    recordDao.executeRaw("ALTER TABLE record ADD COLUMN pentad STRING;");

                    // Records are loaded only after the columns exist, so each object can be given
                    // the new fields before it is written back.
                    final List<Record> recordList = recordDao.queryForAll();

                    recordDao.callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {

                            for (Record record : recordList) {
                                // Pentad is derived from each record's stored coordinates, and
                                // every old record gets the same accuracy of 12.
                                record.pentad =  PentadUtils.getPentadFromLatitudeLongitude(record.locationLatitude,
                                        record.locationLongitude);
                                record.accuracy = 12f;
                                // createOrUpdate matches on the id, so each record is updated in
                                // place.
                                recordDao.createOrUpdate(record);

                            }
                            return null;
                        }
                    });



                    // Recursion moves to the next version. After the nested call returns, the
                    // blocks below compare this call's unchanged oldVersion of 7, so none of them
                    // runs again. With a newVersion of 8, the chain stops here.
                    if(newVersion > 8) {
                        onUpgrade(sqLiteDatabase, connectionSource, 8, newVersion);
                    }

                }
                // Step 8 adds a species total column to field sheets. Existing rows get NULL
                // there, since no default is given.
                if (oldVersion == 8) {
                    Dao<FieldSheet, String> fieldSheetDao = getFieldSheetDao();

                    // added column - totalSpecies
                    fieldSheetDao.executeRaw("ALTER TABLE fieldSheet ADD COLUMN totalSpecies INTEGER;");

                    if(newVersion > 9) {
                        onUpgrade(sqLiteDatabase, connectionSource, 9, newVersion);
                    }

                }
                // Step 9 rebuilds the trip card table from the current TripCard model. It holds
                // every row in memory, drops and recreates the table, then inserts the rows again.
                // Old columns that the model does not map are lost with the old table.
                if (oldVersion == 9) {
                    final Dao<TripCard, String> tripCardDao = getTripCardDao();
                    final List<TripCard> tripCards = tripCardDao.queryForAll();
                    TableUtils.dropTable(connectionSource, TripCard.class, true);
                    TableUtils.createTable(connectionSource, TripCard.class);

                    tripCardDao.callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {

                            for (TripCard card : tripCards) {
                                tripCardDao.createOrUpdate(card);
                            }
                        return null;
                        }


                    });





                    if(newVersion > 10) {
                        onUpgrade(sqLiteDatabase, connectionSource, 10, newVersion);
                    }
                }

                // The DEFAULT 0 is required: SQLite will not add a NOT NULL column without a
                // non-null default to an existing table.
                if (oldVersion == 10) {
                    Dao<FieldSheet,String> fieldSheetDao = getFieldSheetDao();

                    // added column - timeEnteredPentad
                    fieldSheetDao.executeRaw("ALTER TABLE fieldSheet ADD COLUMN timeEnteredPentad LONG NOT NULL DEFAULT 0;");

                    if(newVersion > 11) {
                        onUpgrade(sqLiteDatabase, connectionSource, 11, newVersion);
                    }

                }

                // Step 11 creates the timer table, rebuilds the field sheet table the same way
                // step 9 rebuilds trip cards, and adds a record name column.
                if (oldVersion == 11) {

                    TableUtils.createTable(connectionSource, FieldSheetTimer.class);

                    final Dao<FieldSheet, String> fieldSheetDao = getFieldSheetDao();
                    final List<FieldSheet> fieldSheets = fieldSheetDao.queryForAll();

                    // The field sheets were read before this drop, so the batch below re-inserts
                    // them into the recreated table.
                    TableUtils.dropTable(connectionSource, FieldSheet.class, true);
                    TableUtils.createTable(connectionSource, FieldSheet.class);

                    // loop through the list and update
                    fieldSheetDao.callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {

                            for (FieldSheet fieldSheet : fieldSheets) fieldSheetDao.createOrUpdate(fieldSheet);
                            return null;
                        }


                    });

                    // Record recordName
                    Dao<Record, String> recordDao = getRecordDao();
                    recordDao.executeRaw("ALTER TABLE record ADD COLUMN recordName STRING;");

                    if(newVersion > 12) {
                        onUpgrade(sqLiteDatabase, connectionSource, 12, newVersion);
                    }

                }

                // Step 12: adding a column that already exists makes SQLite throw. That exception
                // is logged and ignored rather than failing the upgrade, and the later wrapped
                // column additions use the same pattern.
                if (oldVersion == 12) {
                    Dao<TripCard, String> tripCardDao = getTripCardDao();

                    try {
                        tripCardDao.executeRaw("ALTER TABLE tripCard ADD COLUMN hidden BOOlEAN NOT NULL DEFAULT 0;");
                    }catch (SQLException e){
                        Logger.d(TAG, "Column exists", e);
                    }

                    if(newVersion > 13) {
                        onUpgrade(sqLiteDatabase, connectionSource, 13, newVersion);
                    }

                }

                // Step 13 adds a species column, rebuilds the record table through a temp copy,
                // and creates the record additional table. It then sets mSkipRecordQueries and
                // continues at 15, so step 14 does not run on this path.
                if (oldVersion == 13) {
                    final Dao<Record, String> recordDao = getRecordDao();
                    final Dao<Species, String> speciesDao = getSpeciesDao();
                    speciesDao.executeRaw("ALTER TABLE species ADD COLUMN causeFlags LONG;");

                    String oldTable = "record";
                    String newTable = "record" + "Tmp";

                    // After the rename, the old rows stay readable as recordTmp while createTable
                    // builds a fresh record table with the current model's columns.
                    sqLiteDatabase.execSQL("ALTER TABLE " + oldTable + " RENAME TO " + newTable);
                    // Create the new table
                    // add new columns
                    TableUtils.createTable(connectionSource, Record.class);


                    // Copy temp table values
                    final Cursor recordCursor = sqLiteDatabase.rawQuery("SELECT * FROM " + newTable, null);
                    if (recordCursor != null) {

                            recordDao.callBatchTasks(new Callable<Object>() {
                                public Object call() throws SQLException {
                                    if (recordCursor.moveToFirst()) {
                                        do {



                                            // Unlike the trip card copy, every column here is read
                                            // without a presence check, so the old record table
                                            // must have each of them.
                                            Record record = new Record(recordCursor.getString(recordCursor.getColumnIndex("id")));
                                            record.archived = recordCursor.getInt(recordCursor.getColumnIndex("archived")) != 0;

                                            record.count = recordCursor.getInt(recordCursor.getColumnIndex("count"));
                                            record.seen = recordCursor.getInt(recordCursor.getColumnIndex("seen")) != 0;
                                            // The species is fetched by id for each row, so the
                                            // new record refers to a Species object. An id with no
                                            // species row gives null.
                                            record.species = speciesDao.queryForId(recordCursor.getString(recordCursor.getColumnIndex("species_id")));
                                            record.tripCardId = recordCursor.getString(recordCursor.getColumnIndex("tripCardId"));
                                            // Dates are stored as long milliseconds and rebuilt
                                            // into Date objects.
                                            record.date = new Date(recordCursor.getLong(recordCursor.getColumnIndex("date")));
                                            record.lastUpdated = new Date(recordCursor.getLong(recordCursor.getColumnIndex("lastUpdated")));
                                            record.locationLatitude = recordCursor.getDouble(recordCursor.getColumnIndex("locationLatitude"));
                                            record.locationLongitude = recordCursor.getDouble(recordCursor.getColumnIndex("locationLongitude"));
                                            record.comment = recordCursor.getString(recordCursor.getColumnIndex("comment"));
                                            record.email = recordCursor.getString(recordCursor.getColumnIndex("email"));
                                            record.accuracy = recordCursor.getFloat(recordCursor.getColumnIndex("accuracy"));
                                            record.pentad = recordCursor.getString(recordCursor.getColumnIndex("pentad"));
                                            recordDao.createIfNotExists(record);

                                        } while (recordCursor.moveToNext());
                                    }
                                    return null;
                                }
                            });
                        // Closed before the temp table is dropped below.
                        recordCursor.close();
                    }


                    sqLiteDatabase.execSQL("DROP TABLE " + newTable);







                    // The record additional table first appears here. Step 16 indexes it, and
                    // later steps add columns and remap its values.
                    TableUtils.createTable(connectionSource, RecordAdditional.class);


                    // Marks that the record table was just rebuilt from the current model, so
                    // steps 16 and 19 skip their record statements later in this same run.
                    mSkipRecordQueries = true;

                    // Jumps straight to 15, skipping 14. Because the guard is newVersion > 15, a
                    // target of 14 or 15 stops here with no further step.
                    if(newVersion > 15) {
                        onUpgrade(sqLiteDatabase, connectionSource, 15, newVersion);
                    }


                }


                // Step 14 runs only when it is the first step of the run, because step 13 jumps
                // past it.
                if (oldVersion == 14) {
                    Dao<Record, String> recordDao = getRecordDao();

                    if (!mSkipRecordQueries) {
                        recordDao.executeRaw("ALTER TABLE record ADD COLUMN hasNotification BOOlEAN NOT NULL DEFAULT 0;");
                    }

                    if(newVersion > 15) {
                        onUpgrade(sqLiteDatabase, connectionSource, 15, newVersion);
                    }


                }

                // Step 15 adds total hours to field sheets and tolerates a column that already
                // exists.
                if (oldVersion == 15) {
                    Dao<FieldSheet, String> fieldSheetDao = getFieldSheetDao();

                    try {
                        fieldSheetDao.executeRaw("ALTER TABLE fieldSheet ADD COLUMN totalHours INTEGER;");
                    }catch (SQLException e){
                        Logger.d(TAG, "Column exists", e);
                    }

                    if(newVersion > 16) {
                        onUpgrade(sqLiteDatabase, connectionSource, 16, newVersion);
                    }

                }


                    // Step 16 only adds indexes, each with IF NOT EXISTS, so an index that is
                    // already present does not throw. The record index is left out when step 13
                    // rebuilt the record table in this run.
                    if (oldVersion == 16) {

                        Dao<TripCard, String> tripCardDao = getTripCardDao();
                        Dao<FieldSheet, String> fieldSheetDao = getFieldSheetDao();
                        Dao<Record, String> recordDao = getRecordDao();
                        Dao<RecordAdditional, String> recordAdditionalDao = getRecordAdditionalDao();
                        Dao<Species, String> speciesDao = getSpeciesDao();


// Manually create indexes
                        tripCardDao.executeRaw("CREATE INDEX IF NOT EXISTS tripcard_emailarchived_idx ON tripCard (email, archived, hidden);");
                        fieldSheetDao.executeRaw("CREATE INDEX IF NOT EXISTS fieldsheet_archiveedtripemail_idx ON fieldSheet (email, archived, tripCardId);");
                        if (!mSkipRecordQueries) {
                            recordDao.executeRaw("CREATE INDEX IF NOT EXISTS record_triparchived_idx ON record (archived, tripCardId);");
                        }

                        recordAdditionalDao.executeRaw("CREATE INDEX IF NOT EXISTS record_add_record_idx ON recordAdditional (recordId);");
                        speciesDao.executeRaw("CREATE INDEX IF NOT EXISTS species_archived_idx ON species (archived);");

                        if(newVersion > 17) {
                            onUpgrade(sqLiteDatabase, connectionSource, 17, newVersion);
                        }

                    }

                // Step 17: the default gives every existing row the text NOT_SPECIFIED, which
                // SQLite requires for a NOT NULL column added to a table.
                if  (oldVersion == 17) {
                    final Dao<RecordAdditional, String> recordAdditionalDao = getRecordAdditionalDao();
                    try {
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN feedingOn VARCHAR NOT NULL DEFAULT 'NOT_SPECIFIED';");
                    }catch (SQLException e){
                        Logger.d(TAG, "Column exists", e);
                    }

                        if(newVersion > 18) {
                            onUpgrade(sqLiteDatabase, connectionSource, 18, newVersion);
                        }

                }


                // Step 18 drops the species table and recreates it empty, so stored species rows
                // are lost here. It also creates four new tables.
                if (oldVersion == 18) {
                    TableUtils.dropTable(connectionSource, Species.class, true);
                    TableUtils.createTable(connectionSource, Species.class);
                    TableUtils.createTable(connectionSource, SpeciesName.class);
                    TableUtils.createTable(connectionSource, Language.class);
                    TableUtils.createTable(connectionSource, SyncDate.class);
                    TableUtils.createTable(connectionSource, Region.class);

                        if(newVersion > 19) {
                            onUpgrade(sqLiteDatabase, connectionSource, 19, newVersion);
                        }

                    }

                    // Step 19 adds five record columns unless step 13 rebuilt the table in this
                    // run. It then derives countType from the existing countExact and count values
                    // and renames old habitat values to current Habitat names.
                    if (oldVersion == 19) {
                    Dao<Record, String> recordDao = getRecordDao();
                        if (!mSkipRecordQueries) {
                            recordDao.executeRaw("ALTER TABLE record ADD COLUMN countType INTEGER NOT NULL DEFAULT 0;");
                        }
                        if (!mSkipRecordQueries) {
                            recordDao.executeRaw("ALTER TABLE record ADD COLUMN audioId STRING");
                        }

                        if (!mSkipRecordQueries) {
                            recordDao.executeRaw("ALTER TABLE record ADD COLUMN notLifer BOOlEAN NOT NULL DEFAULT 0;");
                    }
                        if (!mSkipRecordQueries) {
                            recordDao.executeRaw("ALTER TABLE record ADD COLUMN secret BOOlEAN NOT NULL DEFAULT 0;");
                        }

                        if (!mSkipRecordQueries) {
                            recordDao.executeRaw("ALTER TABLE record ADD COLUMN timeZoneOffset LONG NOT NULL DEFAULT 120;");
                        }

                        // Records with countExact false get countType 2. Those with count above 1
                        // and countExact not false get 1. Everything else keeps the column default
                        // of 0. For example, count 5 exact gives 1, count 1 exact gives 0, and
                        // count 3 not exact gives 2. The two WHERE clauses never match the same
                        // row, so their order does not change the result.
                        UpdateBuilder<Record, String> updateBuilder = recordDao.updateBuilder();

                        // update the value of your field(s)
                        updateBuilder.where().eq("countExact", false);
                        updateBuilder.updateColumnValue("countType", 2);
                        updateBuilder.update();
                        // reset clears both the WHERE clause and the column to set, so the second
                        // update starts from an empty builder.
                        updateBuilder.reset();

                        updateBuilder.where().gt("count", 1).and().ne("countExact", false );
                        updateBuilder.updateColumnValue("countType", 1);
                        updateBuilder.update();

                    final Dao<RecordAdditional, String> recordAdditionalDao = getRecordAdditionalDao();
                        // Each remap writes a current Habitat enum name over one or more old
                        // stored strings. Rows whose habitat is not listed keep their value.
                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                                Habitat.NOT_SPECIFIED.name()+"' WHERE habitat = 'NOT_SPECIFIED' ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                              Habitat.SAVANNA_DRY.name()+"' WHERE habitat = 'SAVANA' ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                               Habitat.GRASSLAND_HIGH_ALTITUDE_TROPICAL_SUB.name()+"' WHERE habitat = 'GRASSLAND' ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                        Habitat.INLAND_WETLAND_RIVERS_PERMANENT.name()+"' WHERE habitat = 'RIVERINE' ");

                        // Several old agricultural values collapse into one arable value, so this
                        // mapping cannot be reversed after the step.
                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                              Habitat.ARTIFICIAL_TERRESTRIAL_ARABLE.name()+"' WHERE habitat IN('AGRICULTURAL_MARGIN', " +
                                "'AGRICULTURAL_FIELDS','AGRICULTURAL_CULTIVATED','AGRICULTURAL_OVERGROWN') ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                                Habitat.ARTIFICIAL_TERRESTRIAL_URBAN.name()+"' WHERE habitat IN('SETTLEMENT_GARDEN', " +
                                "'SETTLEMENT_PARK', 'SETTLEMENT_SUBURB', 'SETTLEMENT_GOLF_COURSE', " +
                                "'SETTLEMENT_SHOPPING_CENTRE', 'SETTLEMENT_OTHER') ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                              Habitat.ARTIFICIAL_TERRESTRIAL_RURAL_GARDEN.name()+"' WHERE habitat = 'SETTLEMENT_FARMYARD' ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET habitat = '"+
                             Habitat.ARTIFICIAL_TERRESTRIAL_PLANTATION.name()+"' WHERE habitat = 'AGRICULTURAL_TIMBER' ");

                        if(newVersion > 20) {
                            onUpgrade(sqLiteDatabase, connectionSource, 20, newVersion);
                        }

                    }

                    // Step 20 folds three colour values into OTHER and leaves other colours
                    // untouched.
                    if (oldVersion == 20) {
                        Dao<RecordAdditional, String> recordAdditionalDao = getRecordAdditionalDao();
                        // colours no longer offered are mapped to OTHER
                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET colouration = '"+
                                Colouration.OTHER.name()+"' WHERE colouration = 'WHITE' ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET colouration = '"+
                                Colouration.OTHER.name()+"' WHERE colouration = 'BLUE' ");

                        recordAdditionalDao.executeRaw("UPDATE recordAdditional SET colouration = '"+
                                Colouration.OTHER.name()+"' WHERE colouration = 'YELLOW' ");

                        if(newVersion > 21) {
                            onUpgrade(sqLiteDatabase, connectionSource, 21, newVersion);
                        }

                    }

                    // Step 21: location accuracy defaults to 0 for existing rows, and a column
                    // that already exists is logged and ignored.
                    if (oldVersion == 21) {
                        Dao<RecordAdditional, String> recordAdditionalDao = getRecordAdditionalDao();

                        try {
                            recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN locationAccuracy INTEGER NOT NULL DEFAULT 0;");
                        }catch (SQLException e){
                            Logger.d(TAG, "Column exists", e);
                        }

                        if(newVersion > 22) {
                            onUpgrade(sqLiteDatabase, connectionSource, 22, newVersion);
                        }

                    }

                    // Versions 22 to 24 need no schema change and all continue straight to 25. For
                    // example, a database at 23 with a target of 38 resumes at step 25.
                    if (oldVersion == 24 || oldVersion == 23 || oldVersion == 22) {

                        if(newVersion > 25) {
                            onUpgrade(sqLiteDatabase, connectionSource, 25, newVersion);
                        }

                    }

                    // Step 25 runs two SQL scripts from the assets databases folder, in order. A
                    // missing script is only logged inside readAndExecuteSQLScript, so the step
                    // still continues to 26. A failing statement throws and fails the upgrade.
                    if (oldVersion == 25) {
                        runUpgradeScript(sqLiteDatabase, "update.sql");
                        runUpgradeScript(sqLiteDatabase, "species_info_2018_11_12.sql");

                        if(newVersion > 26) {
                            onUpgrade(sqLiteDatabase, connectionSource, 26, newVersion);
                        }

                    }

                    // Step 26: createTable, unlike createTableIfNotExists, throws if the
                    // incidental table already exists, which fails the upgrade.
                    if (oldVersion == 26) {
                        TableUtils.createTable(connectionSource, Incidental.class);

                        if(newVersion > 27) {
                            onUpgrade(sqLiteDatabase, connectionSource, 27, newVersion);
                        }

                }

                if (oldVersion == 27) {

                    Dao<RecordAdditional, String> recordAdditionalDao = getRecordAdditionalDao();

                    // All six column additions share one try. If one throws, for example because
                    // atColony already exists, the ones after it are not attempted, and the step
                    // still continues.
                    try {
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN atColony INTEGER DEFAULT 0 NOT NULL;");
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN colonyDescription VARCHAR DEFAULT 'NOT_SPECIFIED' NOT NULL;");
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN colonyType INTEGER DEFAULT 0 NOT NULL;");
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN nestCount INTEGER DEFAULT 0 NOT NULL;");
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN nestCountType INTEGER DEFAULT 0 NOT NULL;");
                        recordAdditionalDao.executeRaw("ALTER TABLE recordAdditional ADD COLUMN nestSite VARCHAR DEFAULT 'NOT_SPECIFIED' NOT NULL;");
                    }catch (SQLException e){
                        Logger.d(TAG, "Columns exist", e);
                    }

                    if(newVersion > 28) {
                        onUpgrade(sqLiteDatabase, connectionSource, 28, newVersion);
                    }

                }

                // Step 28 changes nothing and only passes on to the next version.
                if (oldVersion == 28) {

                        if(newVersion > 29) {
                            onUpgrade(sqLiteDatabase, connectionSource, 29, newVersion);
                        }

                }

                if (oldVersion == 29) {

                    final Dao<PlayArea, String> playAreaDao = getPlayAreaDao();
                    // add a default name
                    try {
                        // The column is NOT NULL, so its default gives each existing play area the
                        // name Play Area.
                        playAreaDao.executeRaw("ALTER TABLE playArea ADD COLUMN name VARCHAR NOT NULL DEFAULT 'Play Area';");
                    }catch (SQLException e){
                        Logger.d(TAG, "Column exists", e);
                    }

                    if(newVersion > 30) {
                        onUpgrade(sqLiteDatabase, connectionSource, 30, newVersion);
                    }

                }

                // Step 30 creates both lifelist tables and fails the upgrade if either already
                // exists.
                if (oldVersion == 30) {
                    TableUtils.createTable(connectionSource, LifelistItem.class);
                    TableUtils.createTable(connectionSource, LifelistArea.class);

                    if(newVersion > 31) {
                        onUpgrade(sqLiteDatabase, connectionSource, 31, newVersion);
                    }

                }

                // Step 31 rebuilds trip cards through migrateTripCards and adds the seabird card
                // table if it is missing. Steps 35 and 36 repeat this exact pair, so one upgrade
                // across all three rebuilds the trip card table three times.
                if (oldVersion == 31) {
                    migrateTripCards(sqLiteDatabase);
                    TableUtils.createTableIfNotExists(connectionSource, AtlasSeabirdsCard.class);

                    if(newVersion > 32) {
                        onUpgrade(sqLiteDatabase, connectionSource, 32, newVersion);
                    }

                }

                if (oldVersion == 32) {

                    Dao<LifelistItem, Integer> lifelistItemDao = getLifelistItemDao();

                    // Composite index on recordId, then locationId. IF NOT EXISTS keeps a rerun
                    // from throwing.
                    lifelistItemDao.executeRaw("CREATE INDEX IF NOT EXISTS recordid_locationid_idx ON lifelistItem (recordId, locationId);");

                    if(newVersion > 33) {
                        onUpgrade(sqLiteDatabase, connectionSource, 33, newVersion);
                    }

                }

                // Step 33 changes nothing and only continues to 34.
                if (oldVersion == 33) {

                    if(newVersion > 34) {
                        onUpgrade(sqLiteDatabase, connectionSource, 34, newVersion);
                    }

                }

                // Step 34 uses plain createTable. Step 37 uses createTableIfNotExists for the same
                // MediaItem table, so it leaves an existing table alone and adds it where it is
                // missing.
                if (oldVersion == 34) {
                    TableUtils.createTable(connectionSource, MediaItem.class);

                    if(newVersion > 35) {
                        onUpgrade(sqLiteDatabase, connectionSource, 35, newVersion);
                    }

                }

                // Step 35 performs the same trip card rebuild and seabird table check as step 31.
                if (oldVersion == 35) {
                    migrateTripCards(sqLiteDatabase);
                    TableUtils.createTableIfNotExists(connectionSource, AtlasSeabirdsCard.class);

                    if(newVersion > 36) {
                        onUpgrade(sqLiteDatabase, connectionSource, 36, newVersion);
                    }

                }

                if (oldVersion == 36) {
                    migrateTripCards(sqLiteDatabase);
                    TableUtils.createTableIfNotExists(connectionSource, AtlasSeabirdsCard.class);

                    if(newVersion > 37) {
                        onUpgrade(sqLiteDatabase, connectionSource, 37, newVersion);
                    }

                }

                if (oldVersion == 37) {
                    TableUtils.createTableIfNotExists(connectionSource, MediaItem.class);

                    try {
                        Dao<Species, String> speciesDao = getSpeciesDao();
                        // The BLOB column is added without a default, so existing species rows
                        // hold NULL there. A column that already exists is logged and ignored.
                        speciesDao.executeRaw("ALTER TABLE species ADD COLUMN causes BLOB;");
                    }catch (SQLException e){
                        Logger.d(TAG, "Column exists", e);
                    }

                    if(newVersion > 38) {
                        onUpgrade(sqLiteDatabase, connectionSource, 38, newVersion);
                    }

                }


            }catch (Exception e){
        // Wrapping in the unchecked IllegalStateException lets ORMLite's checked exceptions leave
        // onUpgrade, whose signature declares none. Every nested call has this catch too, so a
        // failure deep in the chain is logged and wrapped once per level on the way out.
        Logger.e(TAG, "Could not upgrade the table", e);
        throw new IllegalStateException("Could not upgrade the table", e);
    }
    }


    /**
     * Resolves a bare script name under the assets databases folder, so update.sql becomes
     * databases/update.sql, and reads it with the stored application context.
     */
    private void runUpgradeScript(SQLiteDatabase db, String name ) {
            readAndExecuteSQLScript(db, mContext, "databases/" + name);
    }






    /**
     * Copies the input to the output until the end of the stream, then flushes and closes both
     * streams. Callers must not use either stream afterwards.
     */
    private static void writeExtractedFileToDisk(InputStream in, OutputStream outs) throws IOException {

        // Bytes move in 1024-byte chunks, so memory use stays fixed whatever the size of the
        // database file.
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream. With a non-empty buffer it does not return 0,
        // so this test ends the loop only at the end.
        while ((length = in.read(buffer)) > 0) {
            outs.write(buffer, 0, length);
        }

        // Flushing before closing pushes any buffered bytes to the file before the stream is
        // released.
        outs.flush();
        outs.close();
        in.close();
    }




}
