/*
 * Makes an autocomplete field that can show its suggestion list without any typed text. When
 * showAlways is set, enoughToFilter reports true, and attaching to a window or changing focus
 * opens the drop-down while the view is focused and visible.
 */
package com.ralrodex.birdlasser.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;

public class InstantAutoCompleteTextView extends AppCompatAutoCompleteTextView {
  private boolean showAlways;

  public InstantAutoCompleteTextView(Context context) {
    super(context);
  }

  public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Runs on both focus gain and focus loss, so the isFocused check keeps the list from opening
   * when focus leaves the view.
   */
  private void maybeShowDropDown() {
    if (enoughToFilter() && (isFocused() && getWindowVisibility() == View.VISIBLE)) {
      showDropDown();
    }
  }

  @Override
  public boolean enoughToFilter() {
    // With showAlways set, even an empty field counts as enough text to filter, so the full
    // suggestion list is shown.
    return showAlways || super.enoughToFilter();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    maybeShowDropDown();
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    maybeShowDropDown();
  }

  /**
   * Takes effect on the next attach or focus change, or when the superclass next asks
   * enoughToFilter; it does not open the list by itself.
   */
  public void setShowAlways(boolean value) {
    showAlways = value;
  }
}
