/*
 * Adds spacing to items of a sectioned grid. Rows of view type 0 get top spacing, other rows get
 * left and right insets from their column, and every row gets bottom spacing. spanCount must not
 * be zero.
 */
package com.ralrodex.birdlasser.common.sections;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration<T extends SectionAdapter> extends RecyclerView.ItemDecoration
{
	private final int spacing;
	private int spanCount;

	public SpacingDecoration(int spacing, int spanCount)
	{
		this.spacing = spacing;
		this.spanCount = spanCount;
	}

	public void setSpanCount(int spanCount)
	{
		this.spanCount = spanCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		T adapter = (T) parent.getAdapter();
		int position = parent.getChildAdapterPosition(view);
		if (position >= 0)
		{
			int type = adapter.getItemViewType(position);
			if (type == 0)
			{
				outRect.top = spacing;
			}
			else
			{
				// Assumes getSection returns a SectionHeader for every view type other than 0.
				SectionHeader section = (SectionHeader) adapter.getSection(position);
				// Column of the item within its section
				int childPosition = (position - section.getSize() - 1) % spanCount;
				// With spacing 16 and spanCount 3, column 0 gets 16 left and 5 right, column 1
				// gets 11 and 10, and column 2 gets 6 and 16. Neighbouring gaps therefore always
				// add up to 16.
				outRect.left = spacing - childPosition * spacing / spanCount;
				outRect.right = (childPosition + 1) * spacing / spanCount;
			}
			outRect.bottom = spacing;
		}
	}
}
