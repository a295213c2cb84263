/*
 * Adds spacing around grid items in a RecyclerView so that outer edges and inner gutters all get
 * the same width. Each item's column decides how the spacing is split between its left and right
 * sides.
 */
package com.ralrodex.birdlasser.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
  private final int spacing;
  /**
   * Not final because setSpanCount can change it when the grid layout changes; it must stay
   * positive, since it is used as a divisor.
   */
  private int spanCount;

  public GridSpacingItemDecoration(int spacing, int spanCount) {
    this.spacing = spacing;
    this.spanCount = spanCount;
  }

  public void setSpanCount(int spans) {
    this.spanCount = spans;
  }

  @Override
  public void getItemOffsets(
      Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Items being removed or not yet bound have no adapter position, so they keep whatever offsets
    // outRect already holds.
    int position = parent.getChildAdapterPosition(view); // item position
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    int column = position % spanCount; // item column

    // The left and right shares of neighbouring columns add up to one full spacing. With spacing
    // 30 and 3 columns: column 0 gets 30/10, column 1 gets 20/20, and column 2 gets 10/30, so
    // every gap and both outer edges are 30.
    outRect.left = spacing - column * spacing / spanCount;
    outRect.right = (column + 1) * spacing / spanCount;

    if (position < spanCount) { // top edge
      outRect.top = spacing;
    }
    outRect.bottom = spacing; // item bottom
  }
}
