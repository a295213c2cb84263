/*
 * Hooks TouchCallback calls on a holder when dragging starts and ends.
 */
package com.ralrodex.birdlasser.common.touch;

public interface TouchableHolder
{
	void onItemSelected();

	void onItemClear();
}
