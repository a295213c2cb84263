/*
 * Runs the app's data synchronisation on an IntentService worker thread, choosing a one-time
 * initial download or a periodic sync from the intent extras. Both paths walk the same fixed order
 * of object kinds, languages, regions, species names and species first, then the user's own trip
 * cards, field sheets, records, record additionals, seabird atlas cards and incidentals, by
 * building a GenericOneWaySync or GenericTwoWaySync per kind. The record update date is read
 * before any fetch and later drives the lifelist download. Progress and the final outcome go to an
 * optional ResultReceiver as SyncStatus codes with "updated" and "success" booleans in a Bundle.
 */
package com.ralrodex.common.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.Incidental;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.species.SpeciesName;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.user.Language;
import com.ralrodex.common.user.SyncDate;
import com.ralrodex.common.utils.DateUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SyncService extends IntentService {

    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Redelivery makes Android hand the last intent back if the process dies before onHandleIntent
     * returns, so an interrupted sync is run again rather than lost.
     */
    public SyncService() {
        super(SyncService.class.getSimpleName());
        setIntentRedelivery(true);
    }

    /**
     * Returns the milliseconds between now and a fixed calendar date set in the code. Calendar.set
     * leaves the current time of day in place, so the result shifts by the time of day, not only
     * by whole days. The periodic sync uses it for the shared reference kinds when the caller
     * passes -1.
     */
    private long getNonUserObjectSyncOffset() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2018, Calendar.NOVEMBER, 1);
        Date date = calendar.getTime();
        return (new Date()).getTime() - date.getTime();
    }

    /**
     * Downloads every kind once with an offset of 0 and sends no per-step messages, only a final
     * DONE. Its "success" flag is true only when all ten fetches succeed. An unauthorised reply
     * does not stop later steps here.
     */
    private void initialSync(ResultReceiver receiver, String email, String accessToken) {
        SyncResult result;
        Bundle bundle;

        // Read before the record fetch further down changes it, so the lifelist request asks for
        // items since the previous record update. On a first sync for this email the key is
        // absent, the value is null and the lifelist step is skipped.
        SyncDate lastRecordUpdate = SyncDate.hasDate(getApplicationContext(), "lastRecordUpdate", email) ?
                SyncDate.getDate(getApplicationContext(), "lastRecordUpdate", email) : null;

        // Species language
        result = (new GenericOneWaySync<>("speciesLanguage", "lastUserLanguageUpdate", Language.class))
                .fetchUpdated(getApplicationContext(), null, accessToken, 0);
        boolean itemsUserLanguageDone = result.success;

        // Auxiliary objects: Region
        result = (new GenericOneWaySync<>("region", "lastRegionUpdate", Region.class))
                .fetchUpdated(getApplicationContext(), null, accessToken, 0);
        boolean itemsRegionDone = result.success;

        // Species name
        SyncDate lastSpeciesNameUpdate = SyncDate.getDate(getApplicationContext(), "lastSpeciesNameUpdate", "");
        // The species name date was read just above, before this fetch, so the view holder rebuild
        // below receives the date from before this sync.
        result = (new GenericOneWaySync<>("speciesName", "lastSpeciesNameUpdate", SpeciesName.class))
                .fetchUpdated(getApplicationContext(), null, accessToken, 0);
        boolean itemsNameDone = result.success;

        // Species
        SyncDate lastSpeciesUpdate = SyncDate.getDate(getApplicationContext(), "lastSpeciesUpdate", "");
        result = (new GenericOneWaySync<>("species", "lastSpeciesUpdate", Species.class))
                .fetchUpdated(getApplicationContext(), null, accessToken, 0);
        boolean itemsSpeciesDone = result.success;
        // Called after both species names and species are fetched, with the dates read before
        // those fetches; its boolean result is ignored in this path.
        Species.recreateSpeciesViewHolder(getApplicationContext(), lastSpeciesUpdate.date, lastSpeciesNameUpdate.date);

        // Trip cards
        result = (new GenericOneWaySync<>("tripCard", "lastTripCardUpdate", TripCard.class))
                .fetchUpdated(getApplicationContext(), email, accessToken, 0);
        boolean tripCardsDone = result.success;
        // Ensure we have a lastTripCardPost entry
        if (!SyncDate.hasDate(getApplicationContext(), "lastTripCardPost", email))
            SyncDate.updateDate(getApplicationContext(), new SyncDate("lastTripCardPost", email, new Date()));

        // Field sheets
        result = (new GenericOneWaySync<>("fieldSheet", "lastFieldSheetUpdate", FieldSheet.class))
                .fetchUpdated(getApplicationContext(), email, accessToken, 0);
        boolean fieldSheetsDone = result.success;
        // Ensure we have a lastFieldSheetPost entry
        if (!SyncDate.hasDate(getApplicationContext(), "lastFieldSheetPost", email))
            SyncDate.updateDate(getApplicationContext(), new SyncDate("lastFieldSheetPost", email, new Date()));

        // Records
        result = (new GenericOneWaySync<>("record", "lastRecordUpdate", Record.class))
                .fetchUpdated(getApplicationContext(), email, accessToken, 0);
        boolean recordsDone = result.success;
        // Ensure we have a lastRecordPost entry
        if (!SyncDate.hasDate(getApplicationContext(), "lastRecordPost", email))
            SyncDate.updateDate(getApplicationContext(), new SyncDate("lastRecordPost", email, new Date()));

        // RecordAdditional
        result = (new GenericOneWaySync<>("recordAdditional", "lastRecordAddUpdate", RecordAdditional.class))
                .fetchUpdated(getApplicationContext(), email, accessToken, 0);
        boolean recordAddsDone = result.success;
        // Ensure we have a lastRecordAddPost entry
        if (!SyncDate.hasDate(getApplicationContext(), "lastRecordAddPost", email))
            SyncDate.updateDate(getApplicationContext(), new SyncDate("lastRecordAddPost", email, new Date()));

        // AtlasSeabirdsCard
        result = (new GenericOneWaySync<>("atlasSeabirdsCard", "lastAtlasSeabirdsPost", AtlasSeabirdsCard.class))
                .fetchUpdated(getApplicationContext(), email, accessToken, 0);
        boolean atlasSeabirdsCardsDone = result.success;
        // Ensure we have a lastAtlasSeabirdsPost entry
        if (!SyncDate.hasDate(getApplicationContext(), "lastAtlasSeabirdsPost", email))
            SyncDate.updateDate(getApplicationContext(), new SyncDate("lastAtlasSeabirdsPost", email, new Date()));

        // Incidentals
        result = (new GenericOneWaySync<>("incidental", "lastIncidentalUpdate", Incidental.class))
                .fetchUpdated(getApplicationContext(), email, accessToken, 0);
        boolean incidentalsDone = result.success;

        // LifeListItems
        updateLifelistItems(lastRecordUpdate, email, accessToken);

        // One flag stands for the whole run: a single failed kind, for example regions, makes
        // "success" false even though all the other kinds were stored.
        bundle = new Bundle();
        bundle.putBoolean("success",
                itemsUserLanguageDone
                        && itemsRegionDone
                        && itemsNameDone
                        && itemsSpeciesDone
                        && tripCardsDone
                        && fieldSheetsDone
                        && recordsDone
                        && recordAddsDone
                        && atlasSeabirdsCardsDone
                        && incidentalsDone);
        if (receiver != null) receiver.send(SyncStatus.DONE, bundle);
    }

    /**
     * Syncs each kind in order and reports after every step. An offset of -1 makes the four
     * reference kinds use getNonUserObjectSyncOffset, while the user kinds get the offset
     * unchanged; for example an offset of 0 goes to every kind as 0. Once a step reports
     * UNAUTHORISED every later fetch is skipped, but cleanup and the lifelist update still run and
     * the final message becomes UNAUTHORISED instead of DONE.
     */
    private void periodicSync(ResultReceiver receiver, String email, String accessToken, long offset) {
        SyncResult result;
        Bundle bundle;
        boolean unauthorised;

        SyncDate lastRecordUpdate = SyncDate.hasDate(getApplicationContext(), "lastRecordUpdate", email) ?
                SyncDate.getDate(getApplicationContext(), "lastRecordUpdate", email) : null;

        // STARTED carries a null bundle, so receivers must not expect extras on this code.
        if (receiver != null) receiver.send(SyncStatus.STARTED, null);

        // Species language
        result = (new GenericOneWaySync<>("speciesLanguage", "lastUserLanguageUpdate", Language.class))
                .fetchUpdated(getApplicationContext(), null, accessToken, offset == -1 ? getNonUserObjectSyncOffset() : offset);
        bundle = new Bundle();
        bundle.putBoolean("updated", result.updated);
        bundle.putBoolean("success", result.success);
        // Each step overwrites this flag, but a step only runs while it is false, so after the
        // first unauthorised reply it stays true until the end.
        unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
        if (receiver != null) receiver.send(SyncStatus.USER_LANGUAGE_DONE, bundle);

        // Auxiliary items: Region
        if (!unauthorised) {
            // Each block after the first runs only while no earlier step came back unauthorised,
            // and sends its own status code with a fresh bundle.
            result = (new GenericOneWaySync<>("region", "lastRegionUpdate", Region.class))
                    .fetchUpdated(getApplicationContext(), null, accessToken, offset == -1 ? getNonUserObjectSyncOffset() : offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.REGION_DONE, bundle);
        }

        // Species names
        SyncDate lastSpeciesNameUpdate = SyncDate.getDate(getApplicationContext(), "lastSpeciesNameUpdate", "");
        if (!unauthorised) {
            result = (new GenericOneWaySync<>("speciesName", "lastSpeciesNameUpdate", SpeciesName.class))
                    .fetchUpdated(getApplicationContext(), null, accessToken, offset == -1 ? getNonUserObjectSyncOffset() : offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.SPECIES_NAME_DONE, bundle);
        }

        // Species
        SyncDate lastSpeciesUpdate = SyncDate.getDate(getApplicationContext(), "lastSpeciesUpdate", "");
        // The species date above is read before this block even when it is skipped, because the
        // rebuild inside needs the date from before the fetch.
        if (!unauthorised) {
            result = (new GenericOneWaySync<>("species", "lastSpeciesUpdate", Species.class))
                    .fetchUpdated(getApplicationContext(), null, accessToken, offset == -1 ? getNonUserObjectSyncOffset() : offset);
            // The rebuild runs whatever the fetch returned, as long as the chain is still
            // authorised.
            boolean recreatedSpeciesViewHolder = Species.recreateSpeciesViewHolder(getApplicationContext(), lastSpeciesUpdate.date, lastSpeciesNameUpdate.date);
            bundle = new Bundle();
            // Reported as updated only when the fetch brought changes and the rebuild returned
            // true; a fetch with changes but a false rebuild reports false.
            bundle.putBoolean("updated", result.updated && recreatedSpeciesViewHolder);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.SPECIES_DONE, bundle);
        }

        // Trip cards
        if (!unauthorised) {
            // User-owned kinds switch to two-way sync, which takes the post date key as well as
            // the update date key and the email to scope them to this user.
            result = (new GenericTwoWaySync<>("tripCard", "lastTripCardPost", "lastTripCardUpdate", TripCard.class))
                    .sync(getApplicationContext(), email, accessToken, offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.TRIP_CARDS_DONE, bundle);
        }

        // Field sheets
        if (!unauthorised) {
            result = (new GenericTwoWaySync<>("fieldSheet", "lastFieldSheetPost", "lastFieldSheetUpdate", FieldSheet.class))
                    .sync(getApplicationContext(), email, accessToken, offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.FIELD_SHEETS_DONE, bundle);
        }

        // Records
        if (!unauthorised) {
            result = (new GenericTwoWaySync<>("record", "lastRecordPost", "lastRecordUpdate", Record.class))
                    .sync(getApplicationContext(), email, accessToken, offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.RECORDS_DONE, bundle);
        }

        // RecordAdditionals
        if (!unauthorised) {
            result = (new GenericTwoWaySync<>("recordAdditional", "lastRecordAddPost", "lastRecordAddUpdate", RecordAdditional.class))
                    .sync(getApplicationContext(), email, accessToken, offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.RECORD_ADDS_DONE, bundle);
        }

        // AtlasSeabirdsCard
        if (!unauthorised) {
            // The same key is passed as both the post key and the update key for this kind.
            result = (new GenericTwoWaySync<>("atlasSeabirdsCard", "lastAtlasSeabirdsPost", "lastAtlasSeabirdsPost", AtlasSeabirdsCard.class))
                    .sync(getApplicationContext(), email, accessToken, offset);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.ATLAS_SEABIRDS_DONE, bundle);
        }

        // Incidental one way sync
        if (!unauthorised) {
            // Incidentals stay one-way and always use an offset of 0 here, whatever offset the
            // caller supplied.
            result = (new GenericOneWaySync<>("incidental", "lastIncidentalUpdate", Incidental.class))
                    .fetchUpdated(getApplicationContext(), email, accessToken, 0);
            bundle = new Bundle();
            bundle.putBoolean("updated", result.updated);
            bundle.putBoolean("success", result.success);
            unauthorised = result.resultCode == SyncStatus.UNAUTHORISED;
            if (receiver != null) receiver.send(SyncStatus.INCIDENTALS_DONE, bundle);
        }

        // Remove records and field sheets remaining with an empty trip card id
        removeInvalidObjects(getApplicationContext());

        // LifeListItems
        updateLifelistItems(lastRecordUpdate, email, accessToken);

        // DONE and UNAUTHORISED are sent with a null bundle, unlike the initial sync, which sends
        // a success flag with DONE.
        if (unauthorised) {
            if (receiver != null) receiver.send(SyncStatus.UNAUTHORISED, null);
        } else {
            if (receiver != null) receiver.send(SyncStatus.DONE, null);
        }
    }

    /**
     * Deletes every stored record and field sheet whose trip card id is the empty string. A
     * SQLException stops the remaining deletions and is logged, not rethrown, so the sync goes on
     * to the lifelist step.
     */
    private void removeInvalidObjects(Context context) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
            List<Record> records = databaseHelper.getRecordDao().queryForEq("tripCardId", "");
            for (Record record : records) databaseHelper.getRecordDao().delete(record);
            List<FieldSheet> fieldSheets = databaseHelper.getFieldSheetDao().queryForEq("tripCardId", "");
            for (FieldSheet fieldSheet : fieldSheets) databaseHelper.getFieldSheetDao().delete(fieldSheet);
        } catch (SQLException e) {
            ContextLogger.getInstance(getApplicationContext()).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * For each lifelist area, requests the items since the given date and adds them to the local
     * store. A null date, as on a first sync for this user, skips the step entirely.
     */
    private void updateLifelistItems(SyncDate lastRecordUpdate, String email, String accessToken) {
        if (lastRecordUpdate != null) {
            List<LifelistArea> lifelistAreas = LifelistArea.findAll(getApplicationContext());
            ServiceResponse<LifelistItem> response;
            for (LifelistArea lifelistArea : lifelistAreas) {
                response = new ServiceResponse<>();
                // The date text is placed in a query string, where a literal '+' from a time zone
                // offset would be read as a space, so it is percent-encoded by hand.
                String url = String.format("/lifelist/%s?startDate=%s",
                        lifelistArea.id,
                        DateUtils.getFullDate(lastRecordUpdate.date).replace("+", "%2B"));
                response.getServiceGetResponse("https://www.sync-service.example/api", url, accessToken, LifelistItem.class, email);
                // Items are added per area as each response arrives; there is no success check
                // before adding the results.
                LifelistItem.addAll(getApplicationContext(), response.resultObjects);
            }
        }
    }

    /**
     * Checks the intent and its extras, then branches to the initial or the periodic sync.
     * IntentService runs these calls one at a time, so two syncs never overlap inside this
     * service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.e(TAG, "Intent is null");
            return;
        }

        if (intent.getExtras() == null) {
            logger.e(TAG, "getExtras is null");
            return;
        }

        boolean initialSync = intent.getExtras().getBoolean("initialSync", false);
        String accessToken = intent.getExtras().getString("accessToken");
        String email = intent.getExtras().getString("email");
        // An absent offset reads as 0, not as -1, so the reference kinds only use the computed
        // offset when the caller passes -1 explicitly.
        long syncOffset = intent.getExtras().getLong("syncOffset");
        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        // A missing token or email ends the run with DONE and no bundle, so a waiting receiver is
        // released without any sync work having been done.
        if (TextUtils.isEmpty(accessToken)) {
            logger.w(TAG, "Access token is empty");
            if (receiver != null) receiver.send(SyncStatus.DONE, null);
            return;
        }

        if (TextUtils.isEmpty(email)) {
            logger.w(TAG, "Email is empty");
            if (receiver != null) receiver.send(SyncStatus.DONE, null);
            return;
        }

        // A null receiver is only logged; every send in both sync paths is guarded, so the sync
        // still runs without anyone listening.
        if (receiver == null) logger.w(TAG, "ResultReceiver is null");

        if (initialSync) {
            initialSync(receiver, email, accessToken);
        } else {
            periodicSync(receiver, email, accessToken, syncOffset);
        }
    }
}
