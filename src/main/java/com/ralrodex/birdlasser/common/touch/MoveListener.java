package com.ralrodex.birdlasser.common.touch;

/**
 * Receives drag events from TouchCallback while items are reordered.
 */
public interface MoveListener
{
	/**
	 * Called when an item is dragged over another one.
	 * @param start start position
	 * @param finish target position
	 * @return whether the item was moved
	 */
	boolean onItemMove(int start, int finish);
	/// Called when touch is released.
	void onDragEnd();
}
