package com.ralrodex.birdlasser.common;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter used to manage selected items in a list. Any {@link RecyclerView.Adapter} extending
 * this class is able to mark items as selected and return a list of all selected items. The
 * adapter is responsible for managing the state of which views are selected.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<VH> {

    // selected positions; subclasses are responsible for creating this instance
    protected SparseBooleanArray selectedItems;

    /**
     * Clear all selections and notify every previously selected position as changed.
     */
    public void clearSelections() {
        // Positions are captured before clearing, because only then can each one still be
        // notified.
        List<Integer>  list = getSelectedPositions();
        selectedItems.clear();
        for (Integer integer : list) {
            notifyItemChanged(integer);
        }
    }

    /**
     * @return The number of selected items.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * @return All of the currently selected positions.
     */
    public List<Integer> getSelectedPositions() {
        // Only selected positions are stored, since toggling off deletes the key. The list comes
        // out in ascending key order.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * @return True if the item is currently selected, otherwise false.
     */
    protected boolean isSelected(int pos) {
        // Builds a full copy on every call, so the check is linear in the number of selected
        // items.
        List<Integer> items = getSelectedPositions();
        return items.contains(pos);
    }

    /**
     * Changes the selection state of the specified position. If the item was currently not selected
     * following this call it will be selected. If the item was selected it will now not be
     * selected.
     *
     * @param pos The position of the item in the list to toggle the selection state for.
     */
    protected void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            // Deleting rather than storing false keeps size() equal to the selected count.
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }
}
