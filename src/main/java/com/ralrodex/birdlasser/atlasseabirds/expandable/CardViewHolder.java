/*
 * Holds the views of one card row, keeps whether the card is expanded and reports taps to a
 * CardClickListener. A tap on the row switches the expanded flag and calls onExpand or onCollapse
 * with the adapter position; rows react to taps only after bindClickListener. The overflow button
 * opens a popup menu whose submit item calls onCardAction with the position read when the button
 * was pressed.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;

public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Starts collapsed; only setExpanded changes it, directly or through a row tap.
     */
    private boolean expanded = false;

    private final TextView startTimeView;
    private final TextView startDateView;
    private final TextView speciesView;
    private final TextView locationView;
    private final TextView observationsView;
    private final TextView submittedView;
    private final AppCompatImageView dropdownArrow;
    private final AppCompatImageButton overflowButton;

    /**
     * Receives expand, collapse and card actions; collapse and expand skip it when null.
     */
    private CardClickListener listener;

    CardViewHolder(View itemView) {
        super(itemView);

        startTimeView = itemView.findViewById(R.id.start_time);
        startDateView = itemView.findViewById(R.id.start_date);
        speciesView = itemView.findViewById(R.id.species);
        locationView = itemView.findViewById(R.id.location);
        observationsView = itemView.findViewById(R.id.observations);
        submittedView = itemView.findViewById(R.id.submitted);
        dropdownArrow = itemView.findViewById(R.id.dropdown_arrow);
        overflowButton = itemView.findViewById(R.id.overflow_menu);

        overflowButton.setClickable(true);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read when the button is pressed and reused when the menu item is
                // chosen.
                final int position = getAdapterPosition();
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the submit item is handled; every item click is reported as
                        // consumed.
                        switch (item.getItemId()) {
                            case R.id.atlas_seabirds_submit:
                                listener.onCardAction(position);
                                break;
                        }

                        return true;
                    }
                });

                menu.inflate(R.menu.atlas_seabirds_list_item);
                menu.show();
            }
        });
    }

    /**
     * The arrow flag passed is the opposite of the new expanded state.
     */
    private void collapseCard() {
        setExpanded(false);
        setArrowExpanded(true);

        if (listener != null) listener.onCollapse(getAdapterPosition());
    }

    private void expandCard() {
        setExpanded(true);
        setArrowExpanded(false);

        if (listener != null) listener.onExpand(getAdapterPosition());
    }

    public void setListener(CardClickListener listener) {
        this.listener = listener;
    }

    /**
     * Has no effect on the arrow view.
     */
    public void setArrowExpanded(boolean expanded) {
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public AppCompatImageView getDropdownArrow() {
        return dropdownArrow;
    }

    public TextView getLocationView() {
        return locationView;
    }

    public TextView getObservationsView() {
        return observationsView;
    }

    public TextView getSpeciesView() {
        return speciesView;
    }

    public TextView getStartDateView() {
        return startDateView;
    }

    public TextView getStartTimeView() {
        return startTimeView;
    }

    public TextView getSubmittedView() {
        return submittedView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Until this is called a tap on the row does nothing, since the holder only becomes the row's
     * click listener here.
     */
    public void bindClickListener() {
        itemView.setOnClickListener(this);
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Switches the expanded state; e.g. a collapsed card calls expandCard, which sets the flag and
     * calls onExpand with its position.
     */
    @Override
    public void onClick(View v) {

        if (expanded) {
            collapseCard();
        } else {
            expandCard();
        }
    }

    public interface CardClickListener {
        void onExpand(int position);
        void onCollapse(int position);
        void onCardAction(int position);
    }
}
