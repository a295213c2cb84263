package com.ralrodex.birdlasser.common.sections;

/**
 * Represents the header of a {@link Section}
 */
public abstract class SectionHeader<T> extends Section
{
	/**
	 * SpacingDecoration subtracts this, plus one, from an item's position to find its column.
	 */
	public abstract int getSize();
}
