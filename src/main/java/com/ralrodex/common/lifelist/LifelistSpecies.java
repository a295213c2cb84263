/*
 * Builds a user's lifelist for one area from raw SQL over lifelistItem, speciesViewHolder and
 * record, giving one LifelistSpecies per non-subspecies species with its first record date and its
 * record count. getLifelist orders these rows by first date and gives each a lifer number.
 * getRegionLifelistSpecies finds the record ids behind one species and loads them through
 * Record.getRecords. Three comparators let callers re-sort the rows by name, count or lifer
 * number. Both queries log a SQLException and return an empty list.
 */
package com.ralrodex.common.lifelist;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.record.Record;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LifelistSpecies {

    // Tag for logging
    private static final String TAG = Record.class
            .getSimpleName();
    /**
     * Number of lifelistItem rows counted for the species under the query's filters.
     */
    private int mCount;
    private String mId;

    private String mName;

    /**
     * Earliest record date for the species, built from min(r.date) read as epoch milliseconds.
     */
    private Date mDate;
    /**
     * Rank in first-seen order, set by getLifelist after the rows are read.
     */
    private int mLiferCounter;

    private LifelistSpecies(String id, String name, Date date, int count) {
        mId = id;
        mName = name;
        mDate = date;
        mCount = count;
    }

    /**
     * Returns one row per species, ordered by first record date. seenAll drops the li.seen = 1
     * filter, and a year other than empty or "all" keeps only records whose local-time year
     * matches it.
     */
    public static List<LifelistSpecies> getLifelist(Context context, LifelistArea area,  String email,
                                                    boolean seenAll, boolean ascending, String year) {
        // A null, empty or "all" year (case ignored) means no year filter. For example, "2019"
        // adds a strftime clause and a third bound argument.
        boolean specifiedYear = !TextUtils.isEmpty(year) && !year.equalsIgnoreCase("all");
        try {
            RawRowMapper<LifelistSpecies> lifelistSpeciesRowMapper = new RawRowMapper<LifelistSpecies>() {
                @Override
                public LifelistSpecies mapRow(String[] columnNames, String[] resultColumns) {
                    // Columns follow the SELECT order: speciesId, primaryName, itemDate,
                    // itemCount. itemDate must parse as a long and itemCount as an int, or the
                    // mapper throws.
                    return new LifelistSpecies(resultColumns[0], resultColumns[1], new
                            Date(Long.parseLong(resultColumns[2])), Integer.parseInt(resultColumns[3]));
                }
            };
            // Values are bound as query arguments instead of being concatenated into the SQL
            List<String> arguments = new ArrayList<>();
            // Arguments must follow the placeholder order: locationId, then email, then the
            // optional year.
            arguments.add(String.valueOf(area.id));
            arguments.add(String.valueOf(email));
            if (specifiedYear) {
                arguments.add(year);
            }
            // r.date is divided by 1000 before 'unixepoch', so stored dates are epoch
            // milliseconds. GROUP BY speciesId collapses each species to one row.
            GenericRawResults<LifelistSpecies> lifelistInfo = DatabaseHelper.getHelper(context).getRecordDao().queryRaw
                    ("SELECT li.speciesId, svh.primaryName, min" +
                            "(r.date) as itemDate , count(speciesId) as itemCount FROM lifelistItem" +
                            " as li " + "INNER JOIN speciesViewHolder AS svh " + "ON li.speciesId = svh.id " +
                            "INNER JOIN record AS r " + "ON li.recordId = r.id " + "WHERE " +
                            (seenAll ? "" : " li.seen = 1 AND ") + "li.locationId = ? " +
                            "AND li.email = ? " + "AND svh.isSubSpecies = 0 " + (specifiedYear ? "AND " +
                            "strftime('%Y', date(r.date / 1000, 'unixepoch', 'localtime') ) = ? " : " ") +
                            "GROUP BY li.speciesId " + "ORDER BY itemDate " + (ascending ? "ASC" : "DESC") +
                            ";", lifelistSpeciesRowMapper, arguments.toArray(new String[0]));
            List<LifelistSpecies> lifelist = lifelistInfo.getResults();
            // Lifer numbers count from the earliest species. With three rows, ascending gives 1,
            // 2, 3, and descending (newest first) gives 3, 2, 1.
            for (int i = 0; i < lifelist.size(); i++) {
                if (ascending) {
                    lifelist.get(i).setLiferCounter(i + 1);
                } else {
                    lifelist.get(i).setLiferCounter(lifelist.size() - i);
                }
            }
            return lifelist;
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        // Reached only after a SQLException has been logged.
        return new ArrayList<>();
    }

    /**
     * Returns the records behind one species in one location for a user, ordered by
     * Record.getRecords. When userLifelist is true unseen items are included; otherwise only
     * li.seen = 1 items are kept.
     */
    public static List<Record> getRegionLifelistSpecies(Context context, String email, boolean userLifelist, boolean ascending, String speciesId, String locationId, String year) {
        boolean specifiedYear = !TextUtils.isEmpty(year) && !year.equalsIgnoreCase("all");
        try {
            RawRowMapper<String> mapper = new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) {
                    return resultColumns[0];
                }
            };
            // The record table is joined only when a year filter needs r.date.
            String join_string = "";
            if (specifiedYear) {
                join_string = "INNER JOIN record AS r " + "ON li.recordId = r.id ";
            }

            // Values are bound as query arguments instead of being concatenated into the SQL
            List<String> arguments = new ArrayList<>();
            // Bound in placeholder order: speciesId, email, locationId, then the optional year.
            arguments.add(String.valueOf(speciesId));
            arguments.add(String.valueOf(email));
            arguments.add(String.valueOf(locationId));
            if (specifiedYear) {
                arguments.add(year);
            }

            GenericRawResults<String> lifelistInfo = DatabaseHelper.getHelper(context).getRecordDao().queryRaw
                    ("SELECT li.recordId " + "FROM lifelistItem AS li " +
                            join_string + "WHERE li.speciesId = ? AND li." +
                            "email = ? AND li.locationId" +
                            " = ? " + (specifiedYear ? "AND " + "strftime('%Y', date(r.date" +
                            " / 1000, 'unixepoch', 'localtime') ) = ? " : " ") + (userLifelist ? "" :
                            "AND li.seen = 1"), mapper, arguments.toArray(new String[0]));
            List<String> recordIds = lifelistInfo.getResults();
            return Record.getRecords(context, recordIds, ascending);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    private void setLiferCounter(int liferCounter) {
        mLiferCounter = liferCounter;
    }

    public int getCount() {
        return mCount;
    }

    public Date getDate() {
        return mDate;
    }

    public String getId() {
        return mId;
    }

    public int getLiferCounter() {
        return mLiferCounter;
    }

    public String getName() {
        return mName;
    }

    public static class NameComparator implements Comparator<LifelistSpecies> {
        @Override
        public int compare(LifelistSpecies lhs, LifelistSpecies rhs) {
            // Names must be non-null, because compareTo is called on the left name. Ordering is
            // case-sensitive String order.
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    public static class CountComparator implements Comparator<LifelistSpecies> {
        @Override
        public int compare(LifelistSpecies lhs, LifelistSpecies rhs) {
            // Orders by ascending count; equal counts compare as 0.
            return lhs.getCount() > rhs.getCount() ? 1 :
                    lhs.getCount() < rhs.getCount() ? -1 :
                            0;
        }
    }

    public static class LiferComparator implements Comparator<LifelistSpecies> {
        @Override
        public int compare(LifelistSpecies lhs, LifelistSpecies rhs) {
            // Orders by ascending lifer number, which is first-seen order.
            return lhs.getLiferCounter() > rhs.getLiferCounter() ? 1 :
                    lhs.getLiferCounter() < rhs.getLiferCounter() ? -1 :
                            0;
        }
    }
}
