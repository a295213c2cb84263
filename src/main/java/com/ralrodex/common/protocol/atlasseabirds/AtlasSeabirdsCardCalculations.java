/*
 * Works out per-count figures for the seabird atlas protocol, where each count covers a fixed
 * ten-minute window from its start time. getAtlasSeabirdsCardsWithRecords loads a trip card's
 * counts and fills each one with the records inside its window, a record count and a species
 * total. getTransactDelayTime uses the same window to say how long the last count of the active
 * trip card still has to run.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.content.Context;

import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AtlasSeabirdsCardCalculations {

    private static final String TAG = AtlasSeabirdsCardCalculations.class.getSimpleName();

    /**
     * The window for each card comes from getEndDate, so a card started at 09:00 gets the records
     * Record.getRecords returns for 09:00 to 09:10. totalSpecies is the size of the list after
     * FieldSheetCalculations.filterOutDuplicates, while recordCount is the unfiltered size.
     */
    public static List<AtlasSeabirdsCard> getAtlasSeabirdsCardsWithRecords(Context context, String tripCardId) {
        List<AtlasSeabirdsCard> atlasSeabirdsCards = AtlasSeabirdsCard.findByTripCardId(context, tripCardId);
        for (int i = 0; i < atlasSeabirdsCards.size(); i++) {
            atlasSeabirdsCards.get(i).records = Record.getRecords(context, tripCardId, atlasSeabirdsCards.get(i).startTime, getEndDate(atlasSeabirdsCards.get(i).startTime), false);
            atlasSeabirdsCards.get(i).recordCount = atlasSeabirdsCards.get(i).records.size();
            atlasSeabirdsCards.get(i).totalSpecies = FieldSheetCalculations.filterOutDuplicates(atlasSeabirdsCards.get(i).records).size();
        }
        return atlasSeabirdsCards;
    }

    /**
     * Adds ten minutes on a calendar in the default time zone, so 12:55 becomes 13:05; a new Date
     * is returned and the argument is left as it was.
     */
    public static Date getEndDate(Date startTime) {
        Calendar endCal = GregorianCalendar.getInstance();
        endCal.setTime(startTime);
        endCal.add(Calendar.MINUTE, 10);
        return endCal.getTime();
    }

    /**
     * Returns -1 when the email has no active trip card or that card has no counts, 0 when the
     * last count has an end time or falls outside its window, and otherwise the milliseconds left.
     */
    public static long getTransactDelayTime(Context context, String email) {

        TripCard activeAtlasSeabirdsTripCard = TripCard.getActiveAtlasSeabirdsTripCard(context, email);

        if (activeAtlasSeabirdsTripCard == null) return -1;

        AtlasSeabirdsCard activeAtlasSeabirdsCard = AtlasSeabirdsCard.findLastByTripCardId(context, activeAtlasSeabirdsTripCard.id);


        if (activeAtlasSeabirdsCard == null) return -1;

        // If the count is finished there is no delay
        if (activeAtlasSeabirdsCard.endTime != null) return 0;

        // We haven't finished the count yet
        Date countEndTime = getEndDate(activeAtlasSeabirdsCard.startTime);
        Date now = new Date();
        long msUntilCountEnd = countEndTime.getTime() - now.getTime();

        // A count started four minutes ago leaves 360000 ms and that is returned; a window already
        // past, or a start time more than ten minutes ahead of now, gives 0.
        if (msUntilCountEnd <= 0 || msUntilCountEnd > (10*60*1000)) return 0;

        return msUntilCountEnd;
    }
}
