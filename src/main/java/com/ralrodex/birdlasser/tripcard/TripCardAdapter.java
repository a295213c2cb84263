package com.ralrodex.birdlasser.tripcard;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TripCard} and notifies a
 * {@link TripCardActionListener} about actions on it.
 */

public class TripCardAdapter extends RecyclerView.Adapter<TripCardAdapter.TripCardViewHolder> implements Filterable {

    /**
     * The context in which the app is running
     */
    private final Context context;

    /**
     * The trip cards currently shown
     */
    private List<TripCard> items;

    /**
     * A listener that listens for actions by buttons on cards
     */
    private final TripCardActionListener listener;

    /**
     * All items in the {@link RecyclerView}.
     */
    private List<TripCard> allItems;

    /**
     * Menu resource inflated for the overflow menu of each card.
     */
    private int menuResId;

    /**
     * Trip card filter, used for supporting searches within the {@link RecyclerView}
     */
    private TripCardFilter filter;

    /**
     * The application context is kept rather than the activity. items and allItems are separate
     * copies, so filtering can narrow items while allItems keeps the full set.
     */
    TripCardAdapter(Activity host,
                    TripCardActionListener listener,
                    List<TripCard> tripCards,
                    int menuResId) {
        this.context = host.getApplicationContext();
        this.items = new ArrayList<>(tripCards);
        this.allItems = new ArrayList<>(tripCards);
        this.listener = listener;
        this.menuResId = menuResId;
    }

    /**
     * Updates the {@link RecyclerView}.
     *
     * Replaces all items and dispatches the changes found against the previous items.
     */
    void updateItems(List<TripCard> tripCards){
        // The diff has to be computed before the fields are replaced, because it compares against
        // the items on screen. Replacing both lists also drops any active filter result.
        TripCardDiffCallback diffCallback = new TripCardDiffCallback(this.items, tripCards);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        this.allItems = new ArrayList<>(tripCards);
        this.items =  new ArrayList<>(tripCards);

        // Make small animation on updated data
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Get filter for the {@link RecyclerView}
     *
     * @return a {@link TripCardFilter}
     */
    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new TripCardFilter();
        }
        return filter;
    }

    /**
     * Returns the number of tripCards present in the {@link RecyclerView}
     *
     * @return the {@link TripCard} count
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Creates a new {@link TripCardViewHolder}
     *
     * @param parent the view that the view holder will be attached to after returned
     * @param viewType used to delineate view types
     * @return {@link TripCardViewHolder}
     */
    @NonNull
    @Override
    public TripCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.trip_card_item, parent, false);
        return new TripCardViewHolder(view);
    }

    /**
     * Updates the data displayed within the holder
     * @param holder {@link TripCardViewHolder} to update
     * @param position the position of the {@link TripCard} to attach in the data set
     */
    @Override
    public void onBindViewHolder(@NonNull TripCardViewHolder holder, int position) {
        TripCard item = items.get(position);
        String date = DateUtils.getPrettyDateOnly(context, TripCard.getStartDate(context, item));

        holder.getNameView().setText(item.name);
        holder.getDateView().setText(date);

        // The plural form is chosen by the count, and the same count fills the number in the text.
        holder.getSpeciesView().setText(context.getResources().getQuantityString(R.plurals.species, item.speciesCount, item.speciesCount));
        holder.getObservationsView().setText(context.getResources().getQuantityString(R.plurals.observations, item.recordCount, item.recordCount));

        // isAtlassing takes precedence when both flags are set.
        if (item.isAtlassing) {
            holder.getAtlassingView().setText(context.getResources().getString(R.string.common_atlassing));
            holder.getAtlassingView().setVisibility(View.VISIBLE);
        } else if(item.isAtlasSeabirds) {
            holder.getAtlassingView().setText(context.getResources().getString(R.string.common_atlas_seabirds));
            holder.getAtlassingView().setVisibility(View.VISIBLE);
        } else {
            // Visibility is set on every bind because holders are recycled. INVISIBLE keeps the
            // row's space, unlike GONE.
            holder.getAtlassingView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Represents one item to show in the {@link RecyclerView}
     */
    public class TripCardViewHolder extends RecyclerView.ViewHolder {
        private final TextView atlassingView;
        private final TextView dateView;
        private final TextView nameView;
        private final TextView speciesView;
        private final TextView observationsView;
        private final AppCompatImageButton overflowButton;

        public TripCardViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.trip_name);
            dateView = view.findViewById(R.id.date);
            atlassingView = view.findViewById(R.id.atlassing);
            speciesView = view.findViewById(R.id.species);
            observationsView = view.findViewById(R.id.observations);
            overflowButton = view.findViewById(R.id.overflow_menu);
            overflowButton.setClickable(true);
            overflowButton.setOnClickListener(menuClickListener);

            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Notify the listener about the click on a item
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The position is read at click time because a holder is rebound to different
                    // rows as the list scrolls.
                    TripCard item = items.get(position);
                    listener.onItemClick(item, position);
                }
            });
        }

        /**
         * One listener per holder. The popup menu is built from menuResId on each click, so each
         * list type can offer its own set of actions.
         */
        View.OnClickListener menuClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                PopupMenu menu = new PopupMenu(view.getContext(), view);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem){
                        // Notify the listener about the click on a menu item
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return true;
                        }
                        TripCard item = items.get(position);

                        switch(menuItem.getItemId()){
                            case R.id.trip_item_edit:
                                listener.onEdit(item, position);
                                break;
                            case R.id.trip_item_park:
                                listener.onPark(item, position);
                                break;
                            case R.id.trip_item_export:
                                listener.onExport(item);
                                break;
                            case R.id.trip_item_email:
                                listener.onEmail(item);
                                break;
                            case R.id.trip_item_delete:
                                listener.onDelete(item, position);
                                break;
                            case R.id.trip_item_hide:
                                listener.onHide(item, position);
                                break;
                            case R.id.trip_item_export_ebird:
                                listener.onExportEbird(item);
                                break;
                            case R.id.trip_item_unhide:
                                listener.onUnhide(item, position);
                                break;
                            case R.id.trip_item_unpark:
                                listener.onUnpark(item, position);
                                break;
                            default:
                                break;
                        }
                        // Returns true for every menu item, including unknown ids, so the click
                        // always counts as handled.
                        return true;
                    }
                });
                menu.inflate(menuResId);
                menu.show();
            }
        };

        TextView getDateView(){
            return dateView;
        }
        TextView getAtlassingView(){return atlassingView;}
        TextView getObservationsView(){return observationsView; }
        TextView getSpeciesView(){return speciesView; }
        TextView getNameView() {
            return nameView;
        }
    }

    /**
     * An interface that notifies the listener for actions done on views
     */
    interface TripCardActionListener{

        void onExportEbird(TripCard item);

        void onUnhide(TripCard item, int position);

        void onEmail(TripCard item);

        void onPark(TripCard item, int position);

        void onExport(TripCard item);

        void onEdit(TripCard item, int position);

        void onUnpark(TripCard item, int position);

        void onDelete(TripCard item, int position);

        void onHide(TripCard item, int position);

        void onItemClick(TripCard item, int position);
    }

    /**
     * Filters the trip cards by name
     */
    private class TripCardFilter extends Filter {
        /**
         * @param obj the object to test
         *
         * @return a {@link TripCard} if the object is one; null if not
         */
        private TripCard asTripCard(Object obj){
            if(obj instanceof TripCard){
                return (TripCard) obj;
            }
            return null;
        }

        /**
         * @param obj the object to test
         *
         * @return an {@code List<TripCard>} if the object is one
         */
        @SuppressWarnings("unchecked")
        private List<TripCard> asTripCardList(Object obj){
            // Returns a new list holding only the TripCard elements, silently dropping anything
            // else. Returns null when the value is not a List.
            if(obj instanceof  List){
                List<TripCard> tripCards = new ArrayList<>();
                for(Object rawObj : ((List)obj).toArray()){
                    TripCard tripCard = asTripCard(rawObj);
                    if(tripCard != null){
                        tripCards.add(tripCard);
                    }
                }
                return tripCards;
            }
            return null;
        }

        /**
         * Filters tripCards in the {@link RecyclerView}.
         *
         * @param insertedText the text to filter with
         * @return {@link FilterResults} that have had filtering performed it
         */
        @Override
        protected FilterResults performFiltering(CharSequence insertedText){
            FilterResults results = new FilterResults();

            // Empty text returns allItems as is, unsorted and not copied. Otherwise the text is
            // lowercased and split on single spaces; repeated spaces yield empty words, which are
            // skipped. A card is kept when its lowercased name contains at least one word. For
            // example, "lake owl" keeps "Lakeside" and "Owl night" but not "Forest".
            if(insertedText.length() != 0){
                List<TripCard> filteredItems = new ArrayList<>();
                // toLowerCase uses the default locale, for both the search words here and the
                // names below.
                String[] filters = TextUtils.split(insertedText.toString().toLowerCase(), " ");

                // Filter the items based on the name
                for(TripCard item : allItems){
                    int matches = 0;
                    // Check the number of filter words that match
                    for(String search : filters){
                        if(TextUtils.isEmpty(search)){
                            continue;
                        }
                        if(item.name.toLowerCase().contains(search)){
                            matches++;
                        }
                    }
                    // Add the items that match at least one word
                    if(matches > 0){
                        filteredItems.add(item);
                    }
                }

                // Sort filtered items by their natural order
                Collections.sort(filteredItems);

                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        /**
         * Shows the filtered trip cards in the {@link RecyclerView}.
         */
        @Override
        protected void publishResults(CharSequence insertedText, FilterResults results){
            // Every old row is reported removed and every new row inserted, with no per-item diff.
            // sizeBefore is read before items is swapped because getItemCount reads items.
            if(results.count > 0 ){
                List<TripCard> tripCards = asTripCardList(results.values);
                if(tripCards != null){
                    int sizeBefore = getItemCount();
                    items = tripCards;
                    notifyItemRangeRemoved(0, sizeBefore);
                    notifyItemRangeInserted(0, tripCards.size());
                    return;
                }
            }
            int sizeBefore = getItemCount();
            items = new ArrayList<>();
            notifyItemRangeRemoved(0, sizeBefore);
        }
    }
}
