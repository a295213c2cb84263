package com.ralrodex.birdlasser.common.sections;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter used for grouping entries into sections.
 */
public abstract class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Retrieve the section at the given position.
	 */
	public abstract Section getSection(int position);
}
