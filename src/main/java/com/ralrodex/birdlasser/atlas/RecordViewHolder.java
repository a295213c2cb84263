/*
 * Holds the views of one record row and turns taps into calls on a RecordActionListener, passing
 * the row's adapter position. A tap on the row itself edits. The overflow button opens a popup
 * menu whose items edit, duplicate, submit or delete. setListener must be called before the user
 * can tap, because both click handlers call the listener without a null check.
 */
package com.ralrodex.birdlasser.atlas;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;

public class RecordViewHolder extends RecyclerView.ViewHolder {

    /**
     * Each callback receives the adapter position of the tapped row.
     */
    public interface RecordActionListener {
        void delete(int position);

        void duplicate(int position);

        void edit(int position);

        void submit(int position);
    }

    private final TextView speciesName;
    private final TextView uniqueCounter;
    private final AppCompatImageView heardIcon;
    private final AppCompatImageView causeIcon;
    private final TextView date;
    /**
     * Not final: it is assigned through setListener after construction and can be replaced on a
     * later bind.
     */
    private RecordActionListener listener;

    /**
     * Constructor
     * @param itemView view to represent
     */
    public RecordViewHolder(View itemView) {
        super(itemView);
        speciesName = itemView.findViewById(R.id.species_name);
        date = itemView.findViewById(R.id.date);
        uniqueCounter = itemView.findViewById(R.id.unique_counter);
        heardIcon = itemView.findViewById(R.id.heard_icon);
        causeIcon = itemView.findViewById(R.id.cause_icon);
        /*
         * show overflow menu of a list item.
         */
        AppCompatImageButton itemMenu = itemView.findViewById(R.id.overflow_menu);
        itemMenu.setClickable(true);
        itemMenu.setOnClickListener(v -> {
            // create a popup menu item, which attaches to the respective view.
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            // define an onMenuItemClick listener => hand over to the listener
            popupMenu.setOnMenuItemClickListener(item -> {
                // The position is read when the menu item is chosen, not when the holder was
                // bound, so it follows any moves made in the adapter since then.
                int adapterPosition = getAdapterPosition();
                switch (item.getItemId()) {
                    case R.id.record_item_edit:
                        listener.edit(adapterPosition);
                        break;
                    case R.id.record_item_duplicate:
                        listener.duplicate(adapterPosition);
                        break;
                    case R.id.record_item_submit:
                        listener.submit(adapterPosition);
                        break;
                    case R.id.record_item_delete:
                        listener.delete(adapterPosition);
                        break;
                    // Unknown items are ignored but still reported as handled.
                    default:
                        break;
                }
                return true;
            });
            // inflate the specified popup menu
            popupMenu.inflate(R.menu.record_list_item_atlassing);
            // show the popup menu
            popupMenu.show();
        });
        // A tap anywhere else on the row acts like the edit menu item, with the position read at
        // tap time.
        itemView.setClickable(true);
        itemView.setOnClickListener(v -> {
            int adapterPosition = getAdapterPosition();
            listener.edit(adapterPosition);
        });
    }

    /**
     * Specifies a {@link RecordActionListener} to handle actions triggered within this class.
     * @param listener The listener to handle actions triggered within this class.
     */
    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }

    /**
     * These getters expose the row's views so the adapter can fill them for each record.
     */
    public AppCompatImageView getCauseIcon() {
        return causeIcon;
    }

    public TextView getDate() {
        return date;
    }

    public AppCompatImageView getHeardIcon() {
        return heardIcon;
    }

    public TextView getSpeciesName() {
        return speciesName;
    }

    public TextView getUniqueCounter() {
        return uniqueCounter;
    }

}
