/*
 * Compares an old and a new list of trip cards for DiffUtil. Two entries are the same item when
 * their id fields are equal. A matched pair counts as unchanged only if equals holds and the
 * species and record counts also agree. The adapter's updateItems builds one from the on-screen
 * items and the new list before swapping them in.
 */
package com.ralrodex.birdlasser.tripcard;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.ralrodex.common.tripcard.TripCard;

import java.util.List;

/**
 * Represents a class that calculates the difference between two lists of trip cards
 */
public class TripCardDiffCallback extends DiffUtil.Callback{
    private List<TripCard> oldList;

    private List<TripCard> newList;

    TripCardDiffCallback(List<TripCard> oldList, List<TripCard> newList){
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldListPosition, int newListPosition){
        TripCard oldItem = oldList.get(oldListPosition);
        TripCard newItem = newList.get(newListPosition);
        // The counts are compared besides equals, so a card whose counts changed is rebound even
        // when equals reports the two as equal.
        return oldItem.equals(newItem) && oldItem.speciesCount == newItem.speciesCount && oldItem.recordCount == newItem.recordCount;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition){
        return oldList.get(oldItemPosition).id.equals(newList.get(newItemPosition).id);
    }

    @Override
    @Nullable
    public Object getChangePayload(int oldItemPosition, int newItemPosition){
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public int getNewListSize(){
        return newList.size();
    }

    @Override
    public int getOldListSize(){
        return oldList.size();
    }
}
