/*
 * Tells DiffUtil how two record lists differ, matching records by string id and treating a matched
 * record as changed when the record itself or its count in the paired maps differs. Counts are
 * looked up by record id in the old and new maps.
 */
package com.ralrodex.birdlasser.record;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.ralrodex.common.record.Record;

import java.util.List;
import java.util.Map;

public class RecordDiffCallback extends DiffUtil.Callback
{
    private final List<Record> oldRecords;
    private final List<Record> newRecords;
    private final Map<String, Integer> oldCountMap;
    private final Map<String, Integer> newCountMap;

    public RecordDiffCallback(List<Record> oldRecords, List<Record> newRecords,
                              Map<String, Integer> oldCountMap, Map<String, Integer> newCountMap)
    {
        this.oldRecords = oldRecords;
        this.newRecords = newRecords;
        this.oldCountMap = oldCountMap;
        this.newCountMap = newCountMap;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        Record oldRecord = oldRecords.get(oldItemPosition);
        Record newRecord = newRecords.get(newItemPosition);
        Integer oldCount = oldCountMap.get(oldRecord.id);
        Integer newCount = newCountMap.get(newRecord.id);

        // A record absent from both maps compares on equals alone; if it appears in only one map
        // the pair counts as changed, e.g. old count 2 and no new entry gives false and a rebind,
        // as do counts 2 and 3.
        if (oldCount == null && newCount == null)
        {
            return oldRecord.equals(newRecord);
        }
        else
        {
            return oldRecord.equals(newRecord) && (oldCount != null) && (newCount != null) &&
                    oldCount.equals(newCount);
        }
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        String oldId = oldRecords.get(oldItemPosition).id;
        String newId = newRecords.get(newItemPosition).id;

        // Ids are compared with equals called on the old id, so each old record needs a non-null
        // id.
        return oldId.equals(newId);
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition)
    {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public int getNewListSize()
    {
        return newRecords.size();
    }

    @Override
    public int getOldListSize()
    {
        return oldRecords.size();
    }
}
