/*
 * Tells DiffUtil how two media lists differ: items are matched by their numeric id, and a matched
 * pair is rebound only when equals reports a change.
 */
package com.ralrodex.birdlasser.record;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.ralrodex.common.record.MediaItem;

import java.util.List;

public class MediaItemDiffCallback extends DiffUtil.Callback
{
    /**
     * Both lists are held by reference, not copied, so they must not change while
     * DiffUtil.calculateDiff runs.
     */
    private final List<MediaItem> oldItems;
    private final List<MediaItem> newItems;

    MediaItemDiffCallback(List<MediaItem> oldItems, List<MediaItem> newItems)
    {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        MediaItem oldItem = oldItems.get(oldItemPosition);
        MediaItem newItem = newItems.get(newItemPosition);

        return oldItem.equals(newItem);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        long oldId = oldItems.get(oldItemPosition).id;
        long newId = newItems.get(newItemPosition).id;

        return oldId == newId;
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition)
    {
        // The default payload is null, so any changed item is rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public int getNewListSize()
    {
        return newItems.size();
    }

    @Override
    public int getOldListSize()
    {
        return oldItems.size();
    }
}
