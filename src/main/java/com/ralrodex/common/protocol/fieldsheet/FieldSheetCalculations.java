/*
 * Groups a trip card's records into five-day field sheets per pentad and derives counts and hourly
 * species totals from them. getFieldSheetsWithRecords first loads the stored sheets pentad by
 * pentad through splitRecordsIntoFieldSheets. That step archives overlapping sheets and drops
 * empty ones, deleting both from storage, and attaches the remaining records and counts. Records
 * left off every sheet then seed new sheets that start at midnight of the record's day; a new
 * sheet is stored only if it gathered records. calculateHourlyTotals separately walks a record
 * list to build cumulative distinct-species counts across up to ten hour buckets.
 */
package com.ralrodex.common.protocol.fieldsheet;

import android.content.Context;

import com.ralrodex.common.Dashboard;
import com.ralrodex.common.Logger;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.species.SpeciesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class FieldSheetCalculations {

    private static final String TAG = FieldSheetCalculations.class.getSimpleName();
    /**
     * A gap between consecutive records longer than 30 minutes counts as dead time. It neither
     * fills the current hour nor adds to totalTime.
     */
    private static final int DEAD_TIME_ALLOWED_IN_SECONDS = 30 * 60;
    private static final int ONE_HOUR_IN_SECONDS = 60 * 60;

    /**
     * Holds ten hour buckets initialised to 0 and a running total in seconds. The total starts at
     * 1 rather than 0.
     */
    public static class AtlassingTimerInfo {
        public ArrayList<Integer> hourlyTotals;
        public Long totalTime;

        public AtlassingTimerInfo() {
            hourlyTotals = new ArrayList<>(Collections.nCopies(10, 0));
            totalTime = 1L;
        }
    }

    /**
     * For each record, adds its species to a cumulative list, then measures the gap in seconds to
     * the previous record. The gap advances an hour clock, and each bucket holds the
     * distinct-species count seen by the last record in that hour. Example with records at 10:00,
     * 10:20, 10:50 and 11:05: the gaps are 0, 1200, 1800 and 900 seconds. The clock goes 1, 1,
     * 1201, 3001, and then 3901 would exceed 3600. The clock therefore becomes 301 and counting
     * moves to bucket 1. Buckets never reached stay 0.
     */
    public static AtlassingTimerInfo calculateHourlyTotals(List<Record> records) {
        AtlassingTimerInfo timerInfo = new AtlassingTimerInfo();
        List<String> speciesCodes = new ArrayList<>();
        long hourProgress = 1;
        long segmentDuration;
        int index = 0;
        int speciesCount;
        Date previousDate = null;
        ArrayList<Integer> hourlyTotals = new ArrayList<>(Collections.nCopies(10, 0));
        for (Record r : records) {
            speciesCodes = addUniqueSighting(speciesCodes, r);
            segmentDuration = differenceInSeconds(previousDate, r.date);
            previousDate = r.date;
            // There are three cases. A gap of at most 30 minutes that still fits in the hour just
            // advances the clock. A longer gap advances it by only one second. A short gap that
            // overflows the hour starts the next bucket.
            if (segmentDuration <= DEAD_TIME_ALLOWED_IN_SECONDS && ((hourProgress + segmentDuration) <= ONE_HOUR_IN_SECONDS)) {
                hourProgress += segmentDuration;
            } else if (segmentDuration > DEAD_TIME_ALLOWED_IN_SECONDS) {
                hourProgress += 1;
            } else {
                // Carries the overflow into the new hour. A clock at 3001 plus a 900-second gap
                // gives 3901, and |3600 - 3901| = 301 seconds into the next bucket.
                hourProgress = Math.abs(ONE_HOUR_IN_SECONDS - (hourProgress + segmentDuration));
                index++;
            }
            // Clamps the index to the last bucket, so after ten hours every later record keeps
            // overwriting bucket 9.
            if (index > 9) {
                index = 9;
            }
            speciesCount = speciesCodes.size();
            // Stores the cumulative count of distinct species so far, not only the species new in
            // this hour.
            hourlyTotals.set(index, speciesCount);
            // Only gaps of at most 30 minutes add to the total time; dead gaps are left out.
            if (segmentDuration <= DEAD_TIME_ALLOWED_IN_SECONDS) {
                timerInfo.totalTime += segmentDuration;
            }
        }
        timerInfo.hourlyTotals = hourlyTotals;
        return timerInfo;
    }

    /**
     * Both bounds are inclusive, so a record exactly at the start or at the end of the range is
     * inside it.
     */
    private static boolean dateWithFieldSheetRange(Date sightingDate, Date startDate, Date endDate) {
        return sightingDate.compareTo(endDate) <= 0 &&
                sightingDate.compareTo(startDate) >= 0;
    }

    /**
     * A null first date gives 0, so the first record in a walk has no gap. Milliseconds are
     * cleared and the long division by 1000 yields whole seconds. The absolute value makes the
     * argument order irrelevant: 10:00:05 and 10:00:00 give 5 either way.
     */
    private static long differenceInSeconds(Date date1, Date date2) {
        if (date1 == null) {
            return 0;
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.MILLISECOND, 0);

        return (long) Math.ceil( Math.abs( (cal2.getTimeInMillis() - cal1.getTimeInMillis()) /1000 ) );
    }

    /**
     * Keeps the first record of each species, as judged by SpeciesUtils.isUniqueSpecies, and
     * preserves input order. Callers use the size of the result as the sheet's total species.
     */
    public static List<Record> filterOutDuplicates(List<Record> recordsList) {
        List<Record> uniqueRecords = new ArrayList<>();
        List<String> seenSpecies = new ArrayList<>();
        for (Record r : recordsList) {
            Species s = r.species;
            String sCode = s.id;
            if (SpeciesUtils.isUniqueSpecies(seenSpecies, s)) {
                uniqueRecords.add(r);
                seenSpecies.add(sCode);
            }
        }
        return uniqueRecords;
    }

    /**
     * Returns the last millisecond of the same calendar day in the default time zone.
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Pass in the field sheet start date, get the field sheet end date plus 4 days.
     * The sheets start at 00:00:00.000 an last 5 days.
     * @param startDate (Date) date of first day of the field sheet
     * @return fieldSheetDate (Date) date of last day of the field sheet
     */
    public static Date getFieldSheetEndDate(Date startDate) {
        // Adding four days and then taking the end of that day spans five inclusive days. A sheet
        // starting at midnight on day 10 of a month ends at 23:59:59.999 on day 14, and
        // Calendar.add rolls over month and year ends.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, 4);
        return getEndOfDay(calendar.getTime());
    }

    /**
     * Pass in a date, get a field sheet start date. The sheets start atFieldSheet 00:00:00.000
     * and last 5 days.
     * @param recordDate (Date) any date that returns a valid field sheet start date
     * @return fsStartDate (Date) valid field sheet start date
     */
    static Date getFieldSheetStartDate(Date recordDate) {
        // Any time on a given day maps to that day's midnight, so all records from one day produce
        // the same start date.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(recordDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Has storage side effects. It deletes archived and empty stored sheets, inserts new non-empty
     * sheets built from orphaned records, and may start a timer for one of them.
     */
    public static List<FieldSheet> getFieldSheetsWithRecords(Context context, String tripCardId, String email) {
        List<FieldSheet> sheetList = splitRecordsIntoFieldSheets(context, tripCardId);
        List<String> sheetRecords = new ArrayList<>();

        // Collects the ids of every record already on a loaded sheet, so that findOrphanedRecords
        // can return only the records left off every sheet.
        for (int i = 0; i < sheetList.size(); i++) {
            for (int j = 0; j < sheetList.get(i).records.size(); j++) {
                sheetRecords.add(sheetList.get(i).records.get(j).id);
            }
        }
        List<Record> orphanedRecords = Record.findOrphanedRecords(context, tripCardId, sheetRecords);

        // Each pass takes the first remaining orphan. If its day falls inside an existing
        // non-incidental sheet for the same pentad, the orphan is logged and dropped. Otherwise a
        // new sheet is built around it, and every orphan that sheet gathers is removed from the
        // list.
        while (orphanedRecords.size()>0) {
            Record currRecord = orphanedRecords.get(0);
            // Midnight of the record's day serves both as the probe for overlap and as the date
            // values of any new sheet.
            Date recordDate = getFieldSheetStartDate(currRecord.date);
            String pentad = currRecord.pentad;
            boolean check = checkDateNotInExistingFieldSheet(recordDate, pentad, sheetList);
            if (!check) {
                Logger.e(TAG, "Record with id: %s cannot be added to field sheet", currRecord.id);
                orphanedRecords.remove(currRecord);
            } else {
                FieldSheet orphanFieldSheet = new FieldSheet(tripCardId, pentad, email, currRecord.date, recordDate, recordDate);
                orphanFieldSheet = getRecordsForFieldSheet(orphanFieldSheet, orphanedRecords);
                orphanFieldSheet.recordCount = orphanFieldSheet.records.size();
                // totalSpecies counts distinct species, while recordCount counts every record.
                orphanFieldSheet.totalSpecies = filterOutDuplicates(orphanFieldSheet.records).size();
                orphanedRecords.removeAll(orphanFieldSheet.records);

                Date nowDate = new Date();
                // A timer is added only when a Dashboard instance exists, its pentad equals the
                // sheet's pentad, and the current time lies strictly between the sheet start and
                // its fifth-day end. The timer starts from the dashboard's time entered pentad.
                if (Dashboard.getInstance() != null && Dashboard.getInstance().getPentad().equals(orphanFieldSheet.pentad)) {
                    if (orphanFieldSheet.startDate.before(nowDate) && nowDate.before(getFieldSheetEndDate(orphanFieldSheet.startDate))) {
                        FieldSheetTimer.addFieldSheetTimer(context, orphanFieldSheet.id, 0, Dashboard.getInstance().getTimeEnteredPentad());
                    }
                }
                // The new sheet is always added to the returned list, but it is stored only when
                // it gathered at least one record.
                sheetList.add(orphanFieldSheet);

                if (orphanFieldSheet.records.size() != 0)
                    FieldSheet.addFieldSheet(context, orphanFieldSheet);
            }
        }
        // Sorts using FieldSheet's natural ordering.
        Collections.sort(sheetList);
        return sheetList;
    }

    /**
     * Returns the current moment minus five days and keeps the time of day.
     */
    static Date getFiveDaysAgo() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.DATE, -5);
        return calendar.getTime();
    }

    /**
     * Mutates the given list in place and returns that same list.
     */
    private static List<String> addUniqueSighting(List<String> seenSpeciesList, Record r) {
        if (SpeciesUtils.isUniqueSpecies(seenSpeciesList, r.species)) {
            seenSpeciesList.add(r.species.id);
        }
        return seenSpeciesList;
    }

    /**
     * Replaces fs.records with the orphans from the same pentad whose dates fall inside the
     * sheet's window. For an "incidental" sheet the window collapses to the single instant
     * startTime, so only records with exactly that timestamp match. For other sheets the window
     * runs from startDate to the end of the fourth following day.
     */
    private static FieldSheet getRecordsForFieldSheet(FieldSheet fs, List<Record> orphanedRecords) {
        fs.records = new ArrayList<>();
        for (int i = 0; i < orphanedRecords.size(); i++) {
            if (orphanedRecords.get(i).pentad.equals(fs.pentad)) {
                Date startDate = fs.classification.equals("incidental") ? fs.startTime : fs.startDate;
                Date endDate = fs.classification.equals("incidental") ? fs.startTime : getFieldSheetEndDate(fs.startDate);
                if (dateWithFieldSheetRange(orphanedRecords.get(i).date, startDate, endDate)) {
                    fs.records.add(orphanedRecords.get(i));
                }
            }
        }
        return fs;
    }

    /**
     * Returns false when the date falls inside the five-day window of an existing non-incidental
     * sheet for the same pentad. Incidental sheets never block, and both window bounds are
     * inclusive.
     */
    private static boolean checkDateNotInExistingFieldSheet(Date sightingDate, String locality, List<FieldSheet> sheetsInRange) {
        Date fsStartDate;
        for (FieldSheet fs: sheetsInRange) {
            fsStartDate = fs.classification.equals("incidental") ? fs.startTime : fs.startDate;
            if (locality.equals(fs.pentad) && sightingDate.compareTo(fsStartDate) >= 0 && sightingDate.compareTo(getFieldSheetEndDate(fsStartDate)) <= 0 && !fs.classification.equals("incidental")){
                return false;
            }
        }
        return true;
    }

    /**
     * Removes each archived sheet from storage and from the list. It removes through the iterator
     * so the loop does not hit a ConcurrentModificationException.
     */
    private static List<FieldSheet> removeArchivedFieldSheets(Context context, List<FieldSheet> sheetList) {
        for (Iterator<FieldSheet> iterator = sheetList.iterator(); iterator.hasNext(); ) {
            FieldSheet fs = iterator.next();
            if (fs.archived) {
                FieldSheet.deleteFieldSheet(context, fs.id);
                iterator.remove();
            }
        }
        return sheetList;
    }

    /**
     * Removes sheets whose recordCount is 0 or less, from both storage and the list, using the
     * same iterator pattern.
     */
    private static List<FieldSheet> removeEmptyFieldSheets(Context context, List<FieldSheet> sheetList) {
        for (Iterator<FieldSheet> iterator = sheetList.iterator(); iterator.hasNext(); ) {
            FieldSheet fs = iterator.next();
            if (fs.recordCount < 1) {
                FieldSheet.deleteFieldSheet(context, fs.id);
                iterator.remove();
            }
        }
        return sheetList;
    }

    /**
     * Loads the sheets pentad by pentad, filtering each pentad's overlaps separately, so sheets
     * from different pentads never archive one another.
     */
    private static List<FieldSheet> splitRecordsIntoFieldSheets(Context context, String tripCardId) {
        List<FieldSheet> fieldSheetList = new ArrayList<>();
        List<String> pentads = FieldSheet.getPentadsForTripCard(context, tripCardId);
        for (String pentad : pentads) {
            List<FieldSheet> sheetsForPentad = FieldSheet.getAllFieldSheetsForATripCardAndPentad(context, tripCardId, pentad, false);
            List<FieldSheet> filteredSheets = validateDates(context, sheetsForPentad);
            fieldSheetList.addAll(filteredSheets);
        }
        boolean hasEmpty = false;
        for (int i=0; i < fieldSheetList.size(); i++) {
            // Replaces each entry with a copy that carries its records, then sets the record and
            // distinct-species counts from that copy.
            FieldSheet fsRecords = FieldSheet.getFieldSheetWithRecords(context, fieldSheetList.get(i));
            fsRecords.recordCount = fsRecords.records.size();
            fsRecords.totalSpecies = filterOutDuplicates(fsRecords.records).size();
            if(fsRecords.recordCount < 1)
                hasEmpty = true;
            fieldSheetList.set(i, fsRecords);
        }
        //remove any empty field sheets in fsList
        if (hasEmpty) {
            fieldSheetList = removeEmptyFieldSheets(context, fieldSheetList);
        }

        Collections.sort(fieldSheetList);
        return fieldSheetList;
    }

    /**
     * Walks adjacent pairs from the end of the list back. When the five-day window of the sheet at
     * i ends after the start of the sheet at i-1, one of them is archived. The sheet at i-1 is
     * archived if it is unsubmitted; otherwise the sheet at i is archived if it is unsubmitted; if
     * both are submitted, both stay. Lists with fewer than two sheets skip the loop.
     */
    private static List<FieldSheet> validateDates(Context context, List<FieldSheet> sheets) {
        int max =  sheets.size()-1;
        for (int i = max; i > 0; i-- )  {
            Date fsEndDate = getFieldSheetEndDate(sheets.get(i).startDate);
            Date lastStartDate = sheets.get(i-1).startDate;
            if (fsEndDate.after(lastStartDate)) {
                if (sheets.get(i-1).submitted) {
                    if(sheets.get(i).submitted) {
                        // nothing to be done
                    } else {
                        sheets.get(i).archived = true;
                    }
                } else {
                    sheets.get(i-1).archived = true;
                }

            }
        }
        // Archived sheets are deleted from storage here, not only left out of the returned list.
        sheets = removeArchivedFieldSheets(context, sheets);
        return sheets;
    }
}
