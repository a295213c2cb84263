/*
 * Builds the text and an optional CSV attachment for e-mailing a trip card's sightings, and wraps
 * them in an ACTION_SEND intent. createEmailIntent loads the trip's records and counts and writes
 * a summary. For atlassing trips it then walks each field sheet, adding a header and either CSV
 * rows or a numbered text list. For other trips it writes all records the same two ways. Field
 * sheets append to one shared temp CSV file, and only the first writes the header line. The static
 * logger is assigned in createEmailIntent before any file work, and the file helpers log through
 * it. buildTripCardSummary and buildRecordBody are separate public text builders that reuse the
 * same string resources.
 */
package com.ralrodex.birdlasser.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripCardEmail {

    private static final String TAG = "d";
    /**
     * Assigned only in createEmailIntent. The CSV writers and closeQuietly log through it, so they
     * depend on that assignment having run first.
     */
    private static ContextLogger logger;

    /**
     * Produces one numbered list line from a format resource with the count, species name and full
     * date. The date uses the record's own time-zone offset. String.format is called without a
     * locale here, so the default locale applies.
     */
    private static String buildBasicLine(Record record, int count, Context context) {
        String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);
        String readableDate = DateUtils.getFullReadableLocalDate(record.date, record.timeZoneOffset);
        String format = context.getString(R.string.email_record_basic_line_content);
        return String.format(format, count, speciesName, readableDate);
    }

    /**
     * Turns a missing optional count into 0 so every numeric CSV column gets a number: null gives
     * 0 and 5 gives 5.
     */
    private static int toIntOrZero(Integer amount) {
        if (amount == null) {
            return 0;
        } else {
            return amount;
        }
    }

    /**
     * Joins five lines with '\n' between them and no trailing newline: trip name, start and end
     * dates, record count, species count, heard-species count. Callers add their own separators.
     * The dates are shown date-only with no time-zone offset applied.
     */
    private static String buildTripSummaryText(String name,
                                               Date start,
                                               Date end,
                                               long recordCount,
                                               long speciesCount,
                                               long speciesHeardCount,
                                               Context context) {
        String startDate = DateUtils.getLocalDateOnly(start);
        String endDate = DateUtils.getLocalDateOnly(end);

        StringBuilder builder = new StringBuilder();
        String tripFormat = context.getString(R.string.email_trip_card_body_trip);
        builder.append(String.format(Locale.getDefault(), tripFormat, name));
        builder.append('\n');
        String dateFormat = context.getString(R.string.email_trip_card_body_date);
        builder.append(String.format(Locale.getDefault(), dateFormat, startDate, endDate));
        builder.append('\n');

        String recordFormat = context.getString(R.string.email_trip_card_body_sightings);
        builder.append(String.format(Locale.getDefault(), recordFormat, recordCount));
        builder.append('\n');

        String speciesFormat = context.getString(R.string.email_trip_card_body_species);
        builder.append(String.format(Locale.getDefault(), speciesFormat, speciesCount));
        builder.append('\n');

        String speciesHeardFormat = context.getString(R.string.email_trip_card_body_species_heard);
        builder.append(String.format(Locale.getDefault(), speciesHeardFormat, speciesHeardCount));

        return builder.toString();
    }

    private static String buildFieldSheetHeader(FieldSheet fieldSheet, Context context) {
        String startDate = DateUtils.getLocalDateOnly(fieldSheet.startDate);
        String endDate = DateUtils.getLocalDateOnly(fieldSheet.endDate);
        // Records dated after the field sheet's end date move the shown end date to the
        // end of that record's day.
        if (fieldSheet.records != null) {
            for (Record record : fieldSheet.records) {
                // Each record is compared with the sheet's original endDate, not with the widened
                // one. With several late records, the last one in list order sets the shown end
                // date, which is not necessarily the latest.
                if (record.date.compareTo(fieldSheet.endDate) > 0) {
                    endDate = DateUtils.getLocalDateOnly(FieldSheetCalculations.getEndOfDay(record.date));
                }
            }
        }
        String fieldSheetTitleFormat = context.getString(R.string.email_field_sheet_title);
        int speciesCount = fieldSheet.totalSpecies;
        int recordCount = fieldSheet.recordCount;
        // The header starts with its own newline. Combined with the two newlines createEmailIntent
        // appends before it, this leaves two blank lines between a field sheet and the text above.
        return '\n' + String.format(Locale.getDefault(), fieldSheetTitleFormat,
                fieldSheet.pentad, startDate, endDate, speciesCount, recordCount);
    }

    /**
     * Builds the same summary text as the e-mail body without creating an intent. The shown start
     * date is the trip card's own startDate.
     */
    public static String buildTripCardSummary(Context context, TripCard tripCard) {
        List<Record> records = Record.getAllRecordsReversed(context, tripCard.id);
        long recordCount = TripCard.getRecordCount(context, tripCard.id);
        long speciesCount = TripCard.getSpeciesCount(context, tripCard.id, tripCard.isAtlassing);
        long speciesHeardCount = TripCard.getSpeciesHeardCount(context, tripCard.id);

        Date start = new Date();
        Date end = start;
        // With no records the end date is the current time. Otherwise it is the date of the last
        // element in the list returned by getAllRecordsReversed.
        if (records.size() > 0) {
            end = records.get(records.size() - 1).date;
        }

        return buildTripSummaryText(tripCard.name, tripCard.startDate, end,
                recordCount, speciesCount, speciesHeardCount, context);
    }

    /**
     * Builds the body for e-mailing a single record. Lines are species with seen/heard, trip, an
     * optional pentad, date, latitude and longitude, notes, a blank line, then the sent-via text.
     * The pentad string is always formatted but only appended when showPentad is true.
     */
    public static String buildRecordBody(Context context, String tripName,
                                         boolean showPentad, Record record) {
        String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);
        String date = DateUtils.getLocalDateOnly(record.date, record.timeZoneOffset);
        int seenHeardStringId = record.seen ? R.string.common_seen : R.string.common_heard;
        String seenHeardWord = context.getString(seenHeardStringId);
        String speciesFormat = context.getString(R.string.email_record_body_species);
        String speciesMessage = String.format(Locale.getDefault(), speciesFormat,
                speciesName, seenHeardWord);
        String tripFormat = context.getString(R.string.email_record_body_trip);
        String tripMessage = String.format(Locale.getDefault(), tripFormat, tripName);

        String pentadFormat = context.getString(R.string.email_record_body_pentad);
        String pentadMessage = String.format(Locale.getDefault(), pentadFormat, record.pentad);
        String dateFormat = context.getString(R.string.email_record_body_date);
        String dateMessage = String.format(Locale.getDefault(), dateFormat, date);
        String locationFormat = context.getString(R.string.email_record_body_location);
        String locationMessage = String.format(Locale.getDefault(), locationFormat,
                StringUtils.locationToString(record.locationLatitude),
                StringUtils.locationToString(record.locationLongitude));
        String notesFormat = context.getString(R.string.email_record_body_notes);
        // A null or empty comment becomes an empty notes value, so the formatted line never shows
        // "null".
        String commentString = "";
        if (!TextUtils.isEmpty(record.comment)) {
            commentString = record.comment;
        }
        String notesMessage = String.format(Locale.getDefault(), notesFormat, commentString);

        String sentViaMessage = context.getString(R.string.email_sent_via);

        // build the content of the email record
        StringBuilder builder = new StringBuilder();
        // Both branches emit species and trip; the only difference is the extra pentad line. Every
        // later part is shared.
        if (showPentad) {
            builder.append(speciesMessage);
            builder.append('\n');
            builder.append(tripMessage);
            builder.append('\n');
            builder.append(pentadMessage);
        } else {
            builder.append(speciesMessage);
            builder.append('\n');
            builder.append(tripMessage);
        }
        builder.append('\n');
        builder.append(dateMessage);
        builder.append('\n');
        builder.append(locationMessage);
        builder.append('\n');
        builder.append(notesMessage);
        builder.append('\n');
        builder.append('\n');
        builder.append(sentViaMessage);
        return builder.toString();
    }

    /**
     * FileWriter opens without append, so this replaces any earlier content of the file. It writes
     * the header line from the resource, then one line per record in list order.
     */
    private static void writeRecordsCsv(File csvFile, List<Record> records, String observerName,
                                        Context context) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(csvFile);
            String lineHeader = context.getString(R.string.email_record_line_headers);
            fileWriter.append(lineHeader);
            fileWriter.append('\n');
            for (Record record : records) {
                // Called on each record before its line is built, as in every other per-record
                // loop here, since the line builders read record.species.
                record.getSpecies(context);
                String line = buildRecordLine(record, observerName, context);
                fileWriter.append(line);
                fileWriter.append('\n');
            }
            fileWriter.close();
        } catch (IOException e) {
            logger.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileWriter);
        }
    }

    /**
     * Closes the writer and logs any close failure instead of throwing. The null check covers a
     * FileWriter constructor that threw before the variable was assigned.
     */
    private static void closeQuietly(FileWriter fileWriter) {
        if (fileWriter == null) {
            return;
        }
        try {
            fileWriter.close();
        } catch (IOException e) {
            logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the shared CSV in append mode so each field sheet's rows follow the previous sheet's.
     * The header line is written only when includeHeaders is true, which createEmailIntent passes
     * for the first sheet alone. fieldSheet.records must be non-null here.
     */
    private static void appendFieldSheetCsv(boolean includeHeaders, File csvFile,
                                            FieldSheet fieldSheet, String observerName,
                                            Context context) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(csvFile, true);
            if (includeHeaders) {
                String lineHeader = context.getString(R.string.email_field_sheet_line_headers);
                fileWriter.append(lineHeader);
                fileWriter.append('\n');
            }
            for (Record record : fieldSheet.records) {
                record.getSpecies(context);
                String line = buildFieldSheetLine(record, fieldSheet, observerName, context);
                fileWriter.append(line);
                fileWriter.append('\n');
            }
            fileWriter.close();
        } catch (IOException e) {
            logger.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileWriter);
        }
    }

    /**
     * Builds one field-sheet CSV row by passing 35 values to the format resource. Their order must
     * match that resource's placeholders exactly: reordering either side shifts every column after
     * the change.
     */
    private static String buildFieldSheetLine(Record record, FieldSheet fieldSheet,
                                              String observerName, Context context) {
        String format = context.getString(R.string.email_field_sheet_line_content);
        SpeciesViewHolder holder = SpeciesViewHolder.getSpeciesViewHolder(context,
                record.species.id);
        // A species with no view holder throws a NullPointerException. This is not an IOException,
        // so it escapes the catch in the CSV writers and reaches the caller of createEmailIntent.
        if (holder == null) {
            throw new NullPointerException("SpeciesViewHolder is null");
        }
        String commonName = holder.primaryName;
        String scientificName = holder.secondaryName;
        int sab2 = record.species.sabap2;
        String date = DateUtils.getLocalDateOnly(record.date, record.timeZoneOffset);
        String time = DateUtils.getLocalTime(record.date, record.timeZoneOffset);

        int seenHeardStringId = record.seen ? R.string.common_seen : R.string.common_heard;
        String seenHeard = context.getString(seenHeardStringId);
        String latitude = StringUtils.locationToPreciseString(record.locationLatitude);
        String longitude = StringUtils.locationToPreciseString(record.locationLongitude);
        // Only free-text fields such as notes, ring number and location name go through
        // toCSVString. Labels and numbers are inserted as they are.
        String notes = StringUtils.toCSVString(record.comment);
        // The value is the text "true" only when countType equals COUNT_EXACT; any other count
        // type gives "false".
        String singleCount = String.valueOf(record.countType == Record.COUNT_EXACT);
        String aliveDead = record.aliveDead.getLabel(context);
        // A null altitude leaves an empty column rather than the text "null".
        String altitude = "";
        if (record.getAltitude() != null) {
            altitude = String.valueOf(record.getAltitude());
        }
        String ringNumber = StringUtils.toCSVString(record.ringNumber);
        int genderMaleCount = toIntOrZero(record.genderMaleCount);
        int genderFemaleCount = toIntOrZero(record.genderFemaleCount);
        int ageAdultCount = toIntOrZero(record.ageAdultCount);
        int ageSubAdultCount = toIntOrZero(record.ageSubAdultCount);
        int ageImmatureCount = toIntOrZero(record.ageImmatureCount);
        int ageJuvenileCount = toIntOrZero(record.ageJuvenileCount);
        int ageChickCount = toIntOrZero(record.ageChickCount);
        // Additional information is looked up for each record by record id and observer name and
        // stored back on the record, replacing whatever the record held before.
        record.additionalInformation = RecordAdditional.getAdditionInformation(context,
                record.id, observerName);
        String breedingStatus = record.additionalInformation.breedingStatus.getLabel(context);
        String colouration = record.additionalInformation.colouration.getLabel(context);
        String fedBy = record.additionalInformation.fedBy.getLabel(context);
        String feeding = record.additionalInformation.feeding.getLabel(context);
        String flightDirection = record.additionalInformation.flightDirection.getLabel(context);
        String habitat = record.additionalInformation.habitat.getLabel(context);
        String roostingSite = record.additionalInformation.roostingSite.getLabel(context);
        String sightingDirection = record.additionalInformation.sightingDirection.getLabel(context);
        // A null sighting distance gives an empty column.
        String sightingDistance = "";
        if (record.additionalInformation.sightingDistance != null) {
            sightingDistance = String.valueOf(record.additionalInformation.sightingDistance);
        }
        String speciesActivity = record.additionalInformation.speciesActivity.getLabel(context);
        String feedingOn = record.additionalInformation.feedingOn.getLabel(context);
        // The ID joins the pentad and the sheet's start date with an underscore, for example
        // pentad P and start S give "P_S". All rows of one sheet share it, and so do sheets with
        // the same pentad and start date.
        String fieldSheetId = fieldSheet.pentad + "_" +
                DateUtils.getLocalDateOnly(fieldSheet.startDate);
        String gpsLocationName = StringUtils.toCSVString(fieldSheet.locationName);
        // The timestamp is formatted from the raw date without the record's time-zone offset,
        // unlike the date and time columns above.
        String timestamp = DateUtils.getFullDate(record.date);

        return String.format(format, commonName, scientificName, sab2, date, time, seenHeard,
                latitude, longitude, notes, record.count, singleCount, aliveDead, altitude,
                ringNumber, ageAdultCount, ageSubAdultCount, ageImmatureCount, ageJuvenileCount,
                ageChickCount, genderMaleCount, genderFemaleCount, breedingStatus, colouration,
                fedBy, feeding, flightDirection, habitat, roostingSite, sightingDirection,
                sightingDistance, speciesActivity, feedingOn, fieldSheetId, gpsLocationName,
                timestamp);
    }

    /**
     * Builds one trip-record CSV row with 39 format arguments. The first 32 columns match
     * buildFieldSheetLine. The field-sheet ID and location name are replaced by nest and colony
     * columns before the timestamp, and the order must match the resource's placeholders.
     */
    private static String buildRecordLine(Record record, String observerName, Context context) {
        String format = context.getString(R.string.email_record_line_content);
        SpeciesViewHolder holder = SpeciesViewHolder.getSpeciesViewHolder(context,
                record.species.id);
        if (holder == null) {
            throw new NullPointerException("SpeciesViewHolder is null");
        }
        String commonName = holder.primaryName;
        String scientificName = holder.secondaryName;
        int sab2 = record.species.sabap2;
        String date = DateUtils.getLocalDateOnly(record.date, record.timeZoneOffset);
        String time = DateUtils.getLocalTime(record.date, record.timeZoneOffset);

        int seenHeardStringId = record.seen ? R.string.common_seen : R.string.common_heard;
        String seenHeard = context.getString(seenHeardStringId);
        String latitude = StringUtils.locationToPreciseString(record.locationLatitude);
        String longitude = StringUtils.locationToPreciseString(record.locationLongitude);
        String notes = StringUtils.toCSVString(record.comment);
        String singleCount = String.valueOf(record.countType == Record.COUNT_EXACT);
        String aliveDead = record.aliveDead.getLabel(context);
        String altitude = "";
        if (record.getAltitude() != null) {
            altitude = String.valueOf(record.getAltitude());
        }
        String ringNumber = StringUtils.toCSVString(record.ringNumber);
        int genderMaleCount = toIntOrZero(record.genderMaleCount);
        int genderFemaleCount = toIntOrZero(record.genderFemaleCount);
        int ageAdultCount = toIntOrZero(record.ageAdultCount);
        int ageSubAdultCount = toIntOrZero(record.ageSubAdultCount);
        int ageImmatureCount = toIntOrZero(record.ageImmatureCount);
        int ageJuvenileCount = toIntOrZero(record.ageJuvenileCount);
        int ageChickCount = toIntOrZero(record.ageChickCount);
        record.additionalInformation = RecordAdditional.getAdditionInformation(context,
                record.id, observerName);
        String breedingStatus = record.additionalInformation.breedingStatus.getLabel(context);
        String colouration = record.additionalInformation.colouration.getLabel(context);
        String fedBy = record.additionalInformation.fedBy.getLabel(context);
        String feeding = record.additionalInformation.feeding.getLabel(context);
        String flightDirection = record.additionalInformation.flightDirection.getLabel(context);
        String habitat = record.additionalInformation.habitat.getLabel(context);
        String roostingSite = record.additionalInformation.roostingSite.getLabel(context);
        String sightingDirection = record.additionalInformation.sightingDirection.getLabel(context);
        String sightingDistance = "";
        if (record.additionalInformation.sightingDistance != null) {
            sightingDistance = String.valueOf(record.additionalInformation.sightingDistance);
        }
        String speciesActivity = record.additionalInformation.speciesActivity.getLabel(context);
        String feedingOn = record.additionalInformation.feedingOn.getLabel(context);
        String nestCount = String.valueOf(record.additionalInformation.nestCount);
        String nestCountType;
        // Nest count type 0 maps to "not specified" and 1 to "exact". Every other value, including
        // negative ones, is shown as an estimate.
        if (record.additionalInformation.nestCountType == 0) {
            nestCountType = context.getString(R.string.record_count_not_specified);
        } else if (record.additionalInformation.nestCountType == 1) {
            nestCountType = context.getString(R.string.record_count_exact);
        } else {
            nestCountType = context.getString(R.string.record_count_estimate);
        }
        String nestSite = record.additionalInformation.nestSite.getLabel(context);
        String atColony;
        // Any value other than the not-specified and yes constants is shown as "no".
        if (record.additionalInformation.atColony == RecordAdditional.AT_COLONY_NOT_SPECIFIED) {
            atColony = context.getString(R.string.record_at_colony_not_specified);
        } else if (record.additionalInformation.atColony == RecordAdditional.AT_COLONY_YES) {
            atColony = context.getString(R.string.record_at_colony_yes);
        } else {
            atColony = context.getString(R.string.record_at_colony_no);
        }
        String colonyType;
        // Any value other than the not-specified and discrete constants is shown as "mixed".
        if (record.additionalInformation.colonyType == RecordAdditional.COLONY_TYPE_NOT_SPECIFIED) {
            colonyType = context.getString(R.string.record_colony_type_not_specified);
        } else if (record.additionalInformation.colonyType == RecordAdditional.COLONY_TYPE_DISCRETE) {
            colonyType = context.getString(R.string.record_colony_type_discrete);
        } else {
            colonyType = context.getString(R.string.record_colony_type_mixed);
        }
        String colonyDescription = record.additionalInformation.colonyDescription.getLabel(context);
        String timestamp = DateUtils.getFullDate(record.date);

        return String.format(format, commonName, scientificName, sab2, date, time, seenHeard,
                latitude, longitude, notes, record.count, singleCount, aliveDead, altitude,
                ringNumber, ageAdultCount, ageSubAdultCount, ageImmatureCount, ageJuvenileCount,
                ageChickCount, genderMaleCount, genderFemaleCount, breedingStatus, colouration,
                fedBy, feeding, flightDirection, habitat, roostingSite, sightingDirection,
                sightingDistance, speciesActivity, feedingOn, nestCount, nestCountType, nestSite,
                atColony, colonyType, colonyDescription, timestamp);
    }

    /**
     * Numbering starts at 1 for every field sheet, so each sheet's list restarts its count. Every
     * line, including the last, ends with a newline.
     */
    private static String buildFieldSheetBasicList(FieldSheet fieldSheet, Context context) {
        StringBuilder builder = new StringBuilder();
        int count = 1;
        for (Record record : fieldSheet.records) {
            record.getSpecies(context);
            builder.append(buildBasicLine(record, count, context));
            builder.append('\n');
            count++;
        }

        return builder.toString();
    }

    /**
     * Numbers all trip records from 1 in list order, one newline-terminated line each.
     */
    private static String buildBasicRecordList(List<Record> records, Context context) {
        StringBuilder builder = new StringBuilder();
        int count = 1;
        for (Record record : records) {
            record.getSpecies(context);
            builder.append(buildBasicLine(record, count, context));
            builder.append('\n');
            count++;
        }

        return builder.toString();
    }

    private static void ensureCameraDirectory() {
        // Creates DCIM/Camera on external storage if it does not exist yet.
        File imagePath = Environment.getExternalStorageDirectory();
        if (imagePath == null) {
            return;
        }
        File dcim = new File(imagePath, "DCIM");
        File cameraDirectory = new File(dcim, "Camera");
        if (!cameraDirectory.exists()) {
            // mkdir creates only the Camera folder itself, so nothing is created when DCIM does
            // not exist. Its boolean result is ignored.
            cameraDirectory.mkdir();
        }
    }

    /**
     * Returns the necessary intent object to send an email message. When requested, a CSV file
     * attachment with the trip card's records is created.
     *
     * @param context        A valid context.
     * @param tripCard       The trip card object.
     * @param tripAuthorName The name used to look up the records' additional information.
     * @param includeRecords Indicates if the records are written to a CSV file attached to the intent.
     * @return The email intent, or null if the trip card has no records or creating it failed.
     */
    public static Intent createEmailIntent(Context context, TripCard tripCard,
                                           String tripAuthorName, boolean includeRecords) {
        ensureCameraDirectory();
        // The logger must be set before the temp-file and CSV helpers run, since they log through
        // the static field.
        logger = ContextLogger.getInstance(context);
        List<Record> records = Record.getAllRecordsReversed(context, tripCard.id);
        long recordCount = TripCard.getRecordCount(context, tripCard.id);
        long speciesCount = TripCard.getSpeciesCount(context, tripCard.id, tripCard.isAtlassing);
        long speciesHeardCount = TripCard.getSpeciesHeardCount(context, tripCard.id);

        // no intent is created for a trip card without records
        if (records.size() <= 0) {
            return null;
        }
        // The body's start and end dates are the first and last elements of the list as returned.
        // Unlike buildTripCardSummary, it does not use tripCard.startDate.
        Date start = records.get(0).date;
        Date end = records.get(records.size() - 1).date;
        // The subject is formatted with the default locale and the trip name as its only argument.
        String subject = String.format(context.getString(R.string.email_trip_card_subject), tripCard.name);
        String tripSummaryText = buildTripSummaryText(tripCard.name, start, end,
                recordCount, speciesCount, speciesHeardCount, context);
        StringBuilder builder = new StringBuilder(tripSummaryText);

        // create a temp file for the CSV of a trip or field sheet to be in
        File directory;
        File csvTempFile = null;
        if (includeRecords) {
            // The temp file goes in the app's external files directory when external storage is
            // mounted, otherwise in internal app storage.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                directory = context.getExternalFilesDir(null);
            } else {
                directory = context.getFilesDir();
            }
            try {
                // createTempFile inserts generated characters between the sanitised prefix and
                // ".csv", so repeated sends do not overwrite each other. If creation fails, the
                // whole intent is abandoned with null.
                csvTempFile = File.createTempFile(StringUtils.toValidFileName("BirdRalrodex_" + tripCard.name), ".csv", directory);
            } catch (IOException e) {
                logger.e(TAG, e.getMessage(), e);
                return null;
            }
        }

        // add records or field sheets to the message body
        if (tripCard.isAtlassing) {
            // Atlassing trips are reported per field sheet. A null list aborts with null, while an
            // empty list leaves a body with only the summary and the sent-via text.
            List<FieldSheet> fieldSheets =
                    FieldSheetCalculations.getFieldSheetsWithRecords(context, tripCard.id,
                            tripAuthorName);
            // return null if there are no field sheets available
            if (fieldSheets == null) {
                return null;
            }
            // Only the first sheet writes the CSV header, so the file has one header line at its
            // top no matter how many sheets follow.
            boolean firstSheet = true;
            for (FieldSheet fieldSheet : fieldSheets) {
                builder.append('\n');
                builder.append('\n');
                builder.append(buildFieldSheetHeader(fieldSheet, context));
                // csvTempFile is non-null only when includeRecords is true, and && stops before
                // exists() otherwise. If the file has disappeared, the sheet falls back to a
                // numbered list in the body.
                if (includeRecords && csvTempFile.exists()) {
                    appendFieldSheetCsv(firstSheet, csvTempFile, fieldSheet, tripAuthorName, context);
                } else {
                    builder.append('\n');
                    builder.append(buildFieldSheetBasicList(fieldSheet, context));
                }
                firstSheet = false;
            }
        } else {
            // Same guard as for field sheets. Without includeRecords, or if the temp file is
            // missing, the records go into the body as a numbered list after a blank line.
            if (includeRecords && csvTempFile.exists()) {
                writeRecordsCsv(csvTempFile, records, tripAuthorName, context);
            } else {
                builder.append('\n');
                builder.append('\n');
                builder.append(buildBasicRecordList(records, context));
            }
        }
        // Every body ends with a blank line followed by the sent-via text, whichever path filled
        // it.
        String sentViaMessage = context.getString(R.string.email_sent_via);
        builder.append('\n');
        builder.append('\n');
        builder.append(sentViaMessage);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = null;
        // The attachment is added only when the CSV file exists. Otherwise the intent carries the
        // body text alone.
        if (includeRecords && csvTempFile.exists()) {
            // Below API 21 a plain file URI is attached. From API 21 on, a FileProvider content
            // URI is built with the package name plus ".bl.provider" as authority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                uri = Uri.fromFile(csvTempFile);
            } else {
                // NOTE: for this to work you must also add the provider to the manifest
                String packageName = context.getApplicationContext().getPackageName();
                String authority = packageName + ".bl.provider";
                uri = FileProvider.getUriForFile(context, authority, csvTempFile);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // The recipient comes from the application singleton and is sent as a one-element address
        // array.
        String recipientEmail = RalrodexApplication.getInstance().getEmail();
        String[] to = {recipientEmail};
        // The MIME type message/rfc822 is commonly used so that only mail apps offer to handle the
        // send intent.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        return emailIntent;
    }
}
