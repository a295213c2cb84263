/*
 * Compares an old and a new list of sections for DiffUtil, so a RecyclerView redraws only the rows
 * that changed. Rows match by the id of the record or field sheet they hold, and only when both
 * rows have the same class; any other section type never matches. Record rows count as unchanged
 * only when the records are equal and their values in the two id maps agree, so a change in a
 * record's mapped value alone forces a rebind.
 */
package com.ralrodex.birdlasser.fieldsheet.expandable;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.ralrodex.birdlasser.atlas.items.RecordListItem;
import com.ralrodex.birdlasser.common.sections.Section;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.record.Record;

import java.util.List;
import java.util.Map;

public class FieldSheetDiffCallback extends DiffUtil.Callback {

  /**
   * Both lists and both maps are stored as given, not copied.
   */
  private final List<Section> oldList;
  private final List<Section> newList;
  /**
   * Keyed by record id and read only for record rows in areContentsTheSame.
   */
  private final Map<String, Integer> oldIdMap;
  private final Map<String, Integer> newIdMap;

  public FieldSheetDiffCallback(List<Section> oldList, List<Section> newList,
                                Map<String, Integer> oldIdMap, Map<String, Integer> newIdMap) {
    this.oldList = oldList;
    this.newList = newList;
    this.oldIdMap = oldIdMap;
    this.newIdMap = newIdMap;
  }

  @Override
  public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
    Section oldData = oldList.get(oldItemPosition);
    Section newData = newList.get(newItemPosition);
    if (oldData instanceof RecordListItem && newData instanceof RecordListItem) {
      Record oldRecord = ((RecordListItem)oldData).getRecord();
      Record newRecord = ((RecordListItem)newData).getRecord();
      Integer oldIndex = oldIdMap.get(oldRecord.id);
      Integer newIndex = newIdMap.get(newRecord.id);
      // When neither map holds the record's id, plain equality decides. Otherwise both maps must
      // hold a value and the values must match: old 3 and new 3 with equal records gives true,
      // while old 3 and new absent gives false.
      if (oldIndex == null && newIndex == null) {
        return oldRecord.equals(newRecord);
      } else {
        return !(!oldRecord.equals(newRecord)
            || oldIndex == null
            || newIndex == null
            || !oldIndex.equals(newIndex));
      }

    } else if (oldData instanceof FieldSheetItem && newData instanceof FieldSheetItem) {
      FieldSheet oldSheet = ((FieldSheetItem) oldData).getSheet();

      // Total species and record count are compared on top of equals, so a change in either counts
      // as a content change whatever equals decides.
      return   oldSheet.equals(((FieldSheetItem) newData).getSheet())
         && ((FieldSheetItem) oldData).getSheet().totalSpecies == ((FieldSheetItem) newData).getSheet().totalSpecies
         && ((FieldSheetItem) oldData).getSheet().recordCount == ((FieldSheetItem) newData).getSheet().recordCount;
    } else return false;
  }

  @Override
  public boolean areItemsTheSame(int oldPosition, int newPosition) {
    Section oldData = oldList.get(oldPosition);
    Section newData = newList.get(newPosition);
    // Comparing exact classes keeps a record row and a sheet row from matching, even if they share
    // an id.
    if (oldData.getClass().equals(newData.getClass())) {
      String oldId;
      String newId;
      if (oldData instanceof RecordListItem && newData instanceof RecordListItem) {
        oldId = ((RecordListItem)oldData).getRecord().id;
        newId = ((RecordListItem)newData).getRecord().id;
      } else if (oldData instanceof FieldSheetItem && newData instanceof FieldSheetItem) {
        oldId = ((FieldSheetItem)oldData).getSheet().id;
        newId = ((FieldSheetItem)newData).getSheet().id;
      } else return false;

      return oldId.equals(newId);

    } else return false;
  }

  @Nullable
  @Override
  public Object getChangePayload(int oldItemPosition, int newItemPosition) {
    return super.getChangePayload(oldItemPosition, newItemPosition);
  }

  @Override
  public int getNewListSize() {
    return newList.size();
  }

  @Override
  public int getOldListSize() {
    return oldList.size();
  }
}
