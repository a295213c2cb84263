/*
 * Compares two flattened section lists for DiffUtil; a list may hold RecordListItem rows and
 * CardSection rows. Two items match when they have the same class and carry the same record or
 * card id. Matching items count as unchanged only when their data is equal. For records, two maps
 * from record id to an index also take part, so a record whose index differs between the lists is
 * rebound even when its data is equal.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.ralrodex.birdlasser.atlas.items.RecordListItem;
import com.ralrodex.birdlasser.common.sections.Section;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.record.Record;

import java.util.List;
import java.util.Map;

public class RecordDiffCallback extends DiffUtil.Callback {

    private final List<Section> oldItems, newItems;
    private final Map<String, Integer> oldIdIndex, newIdIndex;

    RecordDiffCallback(List<Section> oldItems, List<Section> newItems, Map<String, Integer> oldIdIndex, Map<String, Integer> newIdIndex) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.oldIdIndex = oldIdIndex;
        this.newIdIndex = newIdIndex;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Section oldItem = oldItems.get(oldItemPosition);
        Section newItem = newItems.get(newItemPosition);

        // Two record rows count as unchanged only if both ids map to the same index and the
        // records are equal. With old index 3 and new index 4, the result is false and the row is
        // rebound even when the records are equal.
        if (oldItem instanceof RecordListItem && newItem instanceof RecordListItem) {
            final Record oldRecord = ((RecordListItem) oldItem).getRecord();
            final Record newRecord = ((RecordListItem) newItem).getRecord();

            // A missing id gives null rather than an error, and the checks below rely on that.
            final Integer oldPos = oldIdIndex.get(oldRecord.id);
            final Integer newPos = newIdIndex.get(newRecord.id);

            // neither record has an index entry
            if (oldPos == null && newPos == null) {
                return oldRecord.equals(newRecord);
            }

            // only one record has an index entry
            if (oldPos == null || newPos == null) {
                return false;
            }

            // check positions and then records
            return oldPos.equals(newPos) && oldRecord.equals(newRecord);

        } else if (oldItem instanceof CardSection && newItem instanceof CardSection) {
            AtlasSeabirdsCard oldCard = ((CardSection) oldItem).getCard();
            AtlasSeabirdsCard newCard = ((CardSection) newItem).getCard();

            // The card counters are compared on top of equals, so a card whose species total or
            // record count changed is rebound.
            return oldCard.equals(newCard) && (oldCard.totalSpecies == newCard.totalSpecies) && (oldCard.recordCount == newCard.recordCount);
        }

        // Pairs of mixed or any other section types are reported as changed.
        return false;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Section oldItem = oldItems.get(oldItemPosition);
        Section newItem = newItems.get(newItemPosition);

        // Different section classes never match, so a record row is never mapped onto a card.
        if (!oldItem.getClass().equals(newItem.getClass())) {
            return false;
        }

        String oldId, newId;

        if (oldItem instanceof RecordListItem && newItem instanceof RecordListItem) {
            oldId = ((RecordListItem) oldItem).getRecord().id;
            newId = ((RecordListItem) newItem).getRecord().id;
        } else if (oldItem instanceof CardSection && newItem instanceof CardSection) {
            oldId = ((CardSection) oldItem).getCard().id;
            newId = ((CardSection) newItem).getCard().id;
        } else {
            return false;
        }

        return oldId.equals(newId);
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Delegates to DiffUtil's default, which returns no payload, so changed rows are rebound
        // in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

}
