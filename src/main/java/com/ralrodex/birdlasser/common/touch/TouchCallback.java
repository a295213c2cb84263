/*
 * Lets users reorder RecyclerView items by long-pressing and dragging in any direction. Each move
 * goes to a MoveListener as a pair of adapter positions. Holders that implement TouchableHolder
 * are told when a drag starts and when it ends, and at the end the listener's onDragEnd also runs.
 */
package com.ralrodex.birdlasser.common.touch;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Enables support for drag and drop.
 */
public class TouchCallback extends ItemTouchHelper.Callback
{
	private final MoveListener listener;

	public TouchCallback(MoveListener listener)
	{
		this.listener = listener;
	}

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);
	    // onDragEnd runs after the helper has reset the view and before the holder's onItemClear.
	    listener.onDragEnd();
	    if (viewHolder instanceof TouchableHolder)
	    {
		    ((TouchableHolder) viewHolder).onItemClear();
	    }
    }

    @Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
				ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		// With no swipe directions, the helper never swipes an item, so onSwiped is not reached.
		final int swipeFlags = 0;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
	{
		// The listener's result becomes the helper's move result, where true means the item was
		// moved.
		return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
	{

	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

    @Override
	public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
	                        float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
		super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
	{
		// Only the start of a drag is reported here; the end reaches the holder through clearView.
		if (ItemTouchHelper.ACTION_STATE_IDLE != actionState
				&& viewHolder instanceof TouchableHolder)
		{
			((TouchableHolder) viewHolder).onItemSelected();
		}
		super.onSelectedChanged(viewHolder, actionState);
	}
}
