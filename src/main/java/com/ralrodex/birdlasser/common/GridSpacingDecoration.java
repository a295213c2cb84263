/*
 * Adds pixel gaps around the items of a grid whose adapter must be a SectionedAdapter. Header rows
 * are padded by the full spacing on both sides. Child columns share the horizontal spacing so that
 * the gaps between neighbouring cells are equal. Every item gets bottom spacing.
 */
package com.ralrodex.birdlasser.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

  private int spanCount;
  private final int spacing; // in pixels
  private boolean includeEdge;

  public GridSpacingDecoration(int spacing, int spanCount, boolean includeEdge) {
    this.spacing = spacing;
    this.spanCount = spanCount;
    this.includeEdge = includeEdge;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    SectionedAdapter adapter = (SectionedAdapter) parent.getAdapter();
    int position = parent.getChildAdapterPosition(view); // item position
    // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view with no adapter
    // position, and such a view gets no offsets.
    if (position >= 0) {
      SectionedAdapter.SectionItem sectionItem = adapter.getItem(position);

      if (sectionItem.isHeader()) {
        outRect.left = spacing; // pad on the left
        outRect.right = spacing; // pad on the right
      } else {
        // The column restarts at 0 in each section because it comes from the child's position
        // within its section, not from the adapter position.
        int column = sectionItem.getPositionInSection() % spanCount; // item column
        // Integer maths, multiply before divide. With spacing 12 and spanCount 3, column 0 gets
        // left 12 and right 4, column 1 gets 8 and 8, and column 2 gets 4 and 12. Each inner gap
        // is 4+8 = 12.
        outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
        outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
      }

      if (!includeEdge) {
        // Top spacing is only ever set here, on the first section's header, and only when
        // includeEdge is false.
        if (sectionItem.isHeader() && sectionItem.getSection() == 0) {
          outRect.top = spacing; // item top
        }
      }
      outRect.bottom = spacing; // item bottom
    }
  }
}
