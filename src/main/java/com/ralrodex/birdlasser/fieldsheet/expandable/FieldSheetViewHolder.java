/*
 * Holds the views of one field sheet row and turns taps into calls on an ActionListener. Once
 * bindItemClick has been called, tapping the row flips a local expanded flag and then reports
 * onExpand or onCollapse with the current adapter position. The overflow button opens a popup
 * whose delete, edit-date and submit entries also report the position. The flag changes no views
 * itself; the dropdown arrow and text views are exposed through getters so the adapter can draw
 * the state.
 */
package com.ralrodex.birdlasser.fieldsheet.expandable;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;

/**
 * Provides a ViewHolder for {@link FieldSheetItem} objects
 */
public class FieldSheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  /**
   * Each callback receives the row's adapter position, read at the moment of the tap, so it
   * follows moves in the list.
   */
  public interface ActionListener {

    void onCollapse(final int position);

    void onDelete(final int position);

    void onEditDate(final int position);

    void onExpand(final int position);

    void onSubmit(final int position);

  }

  // Tracks whether the item is expanded
  private boolean expanded = false;

  /**
   * Set through setListener after construction; expand and collapse skip the call while it is
   * unset.
   */
  private ActionListener listener;

  private final TextView pentad;
  private final TextView startDate;
  private final TextView species;
  private final TextView timeInPentad;
  private final TextView observations;
  private final TextView remainingDays;
  private final AppCompatImageView dropdownArrow;

  /**
   * Binds the views of a field sheet list item and sets up its overflow menu
   *
   * @param itemView the view of the field sheet item
   */
  FieldSheetViewHolder(View itemView) {

    super(itemView);

    // Store the text view objects
    pentad = (TextView)itemView.findViewById(R.id.pentad);
    startDate = (TextView)itemView.findViewById(R.id.start_date);
    species = (TextView)itemView.findViewById(R.id.species);
    timeInPentad = (TextView)itemView.findViewById(R.id.time_in_pentad);
    observations = (TextView)itemView.findViewById(R.id.observations);
    remainingDays = (TextView)itemView.findViewById(R.id.remaining_days);
    dropdownArrow = (AppCompatImageView)itemView.findViewById(R.id.dropdown_arrow);
    // The menu button is only looked up to attach its click listener, so it is not kept as a
    // field.
    AppCompatImageButton menu = (AppCompatImageButton)itemView.findViewById(R.id.overflow_menu);
    menu.setClickable(true);
    menu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View anchor) {
        // A new popup is built on every tap, anchored to the button that was tapped.
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(final MenuItem item) {
            // Menu ids are first mapped to action codes 1, 2 and 4. An unknown id leaves the code
            // at -1, which falls to the empty default, so no callback runs and the click is still
            // reported as handled.
            int action = -1;
            int position = getAdapterPosition();
            switch (item.getItemId()) {
              case R.id.field_sheet_item_delete:
                action = 1;
                break;
              case R.id.field_sheet_item_edit_date:
                action = 2;
                break;
              case R.id.field_sheet_submit:
                action = 4;
                break;
            }

            switch (action) {
              case 1:
                listener.onDelete(position);
                break;
              case 2:
                listener.onEditDate(position);
                break;
              case 4:
                listener.onSubmit(position);
                break;
              default:
            }

            return true;
          }
        });
        popup.inflate(R.menu.field_sheet_list_item);
        popup.show();
      }
    });
  }

  /**
   * Marks the item as collapsed and notifies the listener
   */
  private void collapse() {
    // The flag is set before the listener runs, so isExpanded already returns the new state inside
    // onCollapse.
    setExpanded(false);
    if (listener != null) {
      listener.onCollapse(getAdapterPosition());
    }
  }

  /**
   * Marks the item as expanded and notifies the listener
   */
  private void expand() {
    // Same order as collapse: isExpanded is already true when onExpand runs.
    setExpanded(true);
    if (listener != null) {
      listener.onExpand(getAdapterPosition());
    }
  }

  public void setListener(final ActionListener listener) {
    this.listener = listener;
  }

  /**
   * Only stores the flag; nothing is redrawn here.
   */
  public void setExpanded(final boolean expanded) {
    this.expanded = expanded;
  }

  public AppCompatImageView getDropdownArrow() {
    return dropdownArrow;
  }

  public TextView getObservations() {
    return observations;
  }

  public TextView getPentad() {
    return pentad;
  }

  public TextView getRemainingDays() {
    return remainingDays;
  }

  public TextView getSpecies() {
    return species;
  }

  public TextView getStartDate() {
    return startDate;
  }

  public TextView getTimeInPentad() {
    return timeInPentad;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Row taps reach onClick only after this is called; until then the row does not expand or
   * collapse.
   */
  public void bindItemClick() {
    itemView.setOnClickListener(this);
  }


  public boolean isExpandable() {
    return true;
  }

  @Override
  public void onClick(View v) {
    // Each tap toggles the state: a collapsed row expands and an expanded row collapses.
    if (expanded) {
      collapse();
    } else {
      expand();
    }
  }

}
