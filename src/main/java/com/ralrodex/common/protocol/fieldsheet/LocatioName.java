/*
 * Looks up a saved location name for a pentad by running a raw SQL query against the fieldSheet
 * table.
 */
package com.ralrodex.common.protocol.fieldsheet;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;

import java.sql.SQLException;

public class LocatioName {
    private static final String TAG = LocatioName.class.getSimpleName();

    public static String getNameFromPentad(Context context, String pentad) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {

            // Rows with a null or empty name are filtered out so the first non-blank name is
            // taken. The pentad is bound as a query parameter.
            String query = "SELECT locationName from fieldSheet WHERE pentad = ?"
                    + " AND locationName IS NOT NULL AND locationName != ''";
            RawRowMapper<String> rawRowMapper = new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) {
                    return resultColumns[0];
                }
            };

            GenericRawResults<String> rawResults = helper.getFieldSheetDao().queryRaw(query, rawRowMapper, pentad);

            return rawResults.getFirstResult();

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        // Reached only when the query throws, so a logged failure yields an empty string.
        return "";
    }
}
