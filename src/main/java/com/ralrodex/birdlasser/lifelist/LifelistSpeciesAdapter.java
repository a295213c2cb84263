/*
 * Shows lifelist species rows with the name, the date, a pluralised observation count and the
 * lifer counter, and narrows them by the words typed into a search. Two lists are kept: allSpecies
 * is the source that the filter searches, and displayedSpecies is what the rows are bound to; both
 * start as the same list. SpeciesFilter builds its matches in performFiltering, which Android's
 * Filter runs on a worker thread, then swaps displayedSpecies in publishResults on the UI thread
 * and notifies the whole range. setDisplayedSpecies changes only the shown list and sends no
 * notification.
 */
package com.ralrodex.birdlasser.lifelist;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.lifelist.LifelistSpecies;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LifelistSpeciesAdapter extends RecyclerView.Adapter<LifelistSpeciesAdapter.LifelistSpeciesViewHolder>
        implements Filterable {

    interface SpeciesSelectListener {
        void onSpeciesSelected(Species species);
    }

    private final SpeciesSelectListener listener;
    private final Context context;
    private SpeciesFilter filter;
    /**
     * The list currently bound to rows; it is replaced by filter results or by
     * setDisplayedSpecies.
     */
    private List<LifelistSpecies> displayedSpecies;
    /**
     * The unfiltered source that every filter pass reads from; it is never reassigned after
     * construction.
     */
    private List<LifelistSpecies> allSpecies;
    private final Activity activity;

    LifelistSpeciesAdapter(Activity activity, SpeciesSelectListener listener, List<LifelistSpecies> lifelistSpecies) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.displayedSpecies = lifelistSpecies;
        this.allSpecies = lifelistSpecies;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(LifelistSpeciesViewHolder holder, int position) {
        LifelistSpecies lifelistSpecies = displayedSpecies.get(position);

        holder.getSpeciesNameView().setText(lifelistSpecies.getName());
        holder.getDateView().setText(DateUtils.getPrettyDateAndTime(activity, lifelistSpecies.getDate()));
        // The count both selects the plural form and fills the format argument, giving text such
        // as one observation or five observations.
        holder.getObservationsView().setText(context.getResources().getQuantityString(R.plurals.observations, lifelistSpecies.getCount(), lifelistSpecies.getCount()));
        holder.getUniqueCounterView().setText(String.valueOf(lifelistSpecies.getLiferCounter()));
    }

    /**
     * Leaves allSpecies untouched, and the caller must notify the adapter afterwards.
     */
    public void setDisplayedSpecies(List<LifelistSpecies> displayedSpecies) {
        this.displayedSpecies = displayedSpecies;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and then reused for every query.
        if (filter == null) {
            filter = new SpeciesFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        return displayedSpecies.size();
    }

    @Override
    public LifelistSpeciesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lifelist_species_item, parent, false);

        return new LifelistSpeciesViewHolder(itemView);
    }

    public class LifelistSpeciesViewHolder extends  RecyclerView.ViewHolder {
        private final TextView speciesNameView;
        private final TextView dateView;
        private final TextView uniqueCounterView;
        private final TextView observationsView;

        public LifelistSpeciesViewHolder(View itemView) {
            super(itemView);
            speciesNameView = (TextView) itemView.findViewById(R.id.species_name);
            dateView = (TextView) itemView.findViewById(R.id.date);
            uniqueCounterView = (TextView) itemView.findViewById(R.id.unique_counter);
            observationsView = (TextView) itemView.findViewById(R.id.observations);
            itemView.setClickable(true);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Clicks index the displayed list, so after filtering a tap maps to the
                    // filtered species; the full Species is reloaded by its id.
                    LifelistSpecies lifelistSpecies = displayedSpecies.get(position);
                    Species species = Species.getSpeciesById(context, lifelistSpecies.getId());

                    listener.onSpeciesSelected(species);
                }
            });
        }

        TextView getUniqueCounterView() {
            return uniqueCounterView;
        }

        TextView getDateView() {
            return dateView;
        }

        TextView getObservationsView() {
            return observationsView;
        }

        TextView getSpeciesNameView() {
            return speciesNameView;
        }
    }

    private class SpeciesFilter extends Filter {
        private LifelistSpecies toSpecies(Object object) {
            if (object instanceof LifelistSpecies) {
                return ((LifelistSpecies) object);
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        private List<LifelistSpecies> toSpeciesList(Object arrObject) {
            if (arrObject instanceof List) {
                List<LifelistSpecies> results = new ArrayList<>();
                Object[] objs = ((List<LifelistSpecies>) arrObject).toArray();
                for (Object obj:objs) {
                    LifelistSpecies species = toSpecies(obj);
                    if (species != null) {
                        results.add(species);
                    }
                }

                return results;
            }
            return null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // An empty query returns the allSpecies list object itself rather than a copy, with
            // its full size as the count.
            if (constraint.length() == 0) {
                results.values = allSpecies;
                results.count = allSpecies.size();
            } else {
                List<LifelistSpecies> filterResults = new ArrayList<>();
                // The query is lowercased and split on single spaces, so runs of spaces produce
                // empty words, which the isEmpty check below skips.
                String[] filterArr = TextUtils.split(constraint.toString().toLowerCase()," ");
                for (LifelistSpecies species:allSpecies) {
                    int hitCount = 0;
                    for (String filter:filterArr) {
                        if (!TextUtils.isEmpty(filter)) {
                            String speciesName = species.getName();
                            if (TextUtils.isEmpty(speciesName)) {
                                // Species without a stored name fall back to a name looked up by
                                // id, and those with no name at all never match.
                                speciesName = SpeciesViewHolder.getSpeciesName(context, species.getId());
                            }
                            // Words match case-insensitively as substrings, and one matching word
                            // is enough; for example, "gre her" keeps both Grey Heron and Great
                            // Tit.
                            if (speciesName != null && speciesName.toUpperCase().contains(filter.toUpperCase())) {
                                hitCount++;
                            }
                        }
                    }
                    if (hitCount > 0) {
                        filterResults.add(species);
                    }
                }

                results.values = filterResults;
                results.count = filterResults.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            int itemCount;
            List<LifelistSpecies> filteredResults = null;
            // Values are converted only when the count is positive, so a zero count leaves
            // filteredResults null and takes the empty branch.
            if (results.count > 0) {
                filteredResults = toSpeciesList(results.values);
            }
            if (results.count == 0 || filteredResults == null) {
                // The old count is read before the list is swapped so the removal notification
                // covers every row that was shown.
                itemCount = getItemCount();
                displayedSpecies = new ArrayList<>();
                notifyItemRangeRemoved(0, itemCount);
            } else {
                itemCount = getItemCount();
                displayedSpecies = filteredResults;
                // All old rows are reported as removed and all new ones as inserted, rather than
                // computing individual differences.
                notifyItemRangeRemoved(0, itemCount);
                notifyItemRangeInserted(0, displayedSpecies.size());
            }
        }
    }
}
