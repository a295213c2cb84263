package com.ralrodex.birdlasser.species;

import android.text.TextUtils;
import android.widget.Filter;

import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generates a list of species that match the filter query. There are separate fields that are
 * searched and they are weighted differently.
 * The query string is tokenized and each token matched to each field and counted individually.
 */
class SpeciesFilter extends Filter {

    /**
     * Reads the search pool through getFilteredSpecies and writes results through setSpecies.
     */
    private SpeciesAdapter adapter;

    /**
     * @param adapter Adapter with a list of species to search and a separate
     *                list of species to display to the user.
     */
    SpeciesFilter(SpeciesAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    /**
     * Non-SpeciesViewHolder values map to null so toSpeciesList drops them.
     */
    private SpeciesViewHolder toSpeciesViewHolder(Object o) {
        if (o instanceof SpeciesViewHolder)
            return (SpeciesViewHolder) o;
        else
            return null;
    }

    /**
     * Copies into a new list. Returns null for anything that is not a List, which publishResults
     * treats as no results.
     */
    private List<SpeciesViewHolder> toSpeciesList(Object o) {
        if (o instanceof List) {
            List<SpeciesViewHolder> list = new ArrayList<>();
            for (Object item : ((List) o).toArray()) {
                SpeciesViewHolder f = toSpeciesViewHolder(item);
                if (f != null)
                    list.add(f);
            }
            return list;
        } else
            return null;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        //records found for constraint
        FilterResults fr = new FilterResults();
        //holds all records
        List<SpeciesViewHolder> l = adapter.getFilteredSpecies();

        // An empty query returns the whole pool in its existing order.
        if (constraint.length() == 0) {
            fr.values = l;
            fr.count = l.size();
        } else {
            List<SpeciesViewHolder> nl = new ArrayList<>();

            // Convert query to lowercase and tokenize
            String[] tokens = TextUtils.split(constraint.toString().toLowerCase(),
                    " ");
            // Loop through species
            for (SpeciesViewHolder s : l) {
                // Reset on every run so a previous query's weight does not carry over.
                s.searchWeight = 0;

                // Loop through query tokens
                for (String token : tokens) {
                    // Weights add per token and field, primaryName counting double. One hit for
                    // "owl" in primaryName and one in secondaryName gives 2 + 1 = 3. A repeated
                    // token counts again.
                    if (!TextUtils.isEmpty(token)) {
                        // Count occurrences and weight by field
                        s.searchWeight += StringUtils.countOccurrences(
                                s.primaryName.toLowerCase(), token) * 2;
                        s.searchWeight += StringUtils.countOccurrences(
                                s.primaryAltName.toLowerCase(), token);
                        s.searchWeight += StringUtils.countOccurrences(
                                s.secondaryName.toLowerCase(), token);
                        s.searchWeight += StringUtils.countOccurrences(
                                s.secondaryAltName.toLowerCase(), token);
                        s.searchWeight += StringUtils.countOccurrences(
                                s.tertiaryName.toLowerCase(), token);
                        s.searchWeight += StringUtils.countOccurrences(
                                s.tertiaryAltName.toLowerCase(), token);
                    }
                }

                // Add only species with a positive weight to the search results
                if (s.searchWeight > 0) {
                    nl.add(s);
                }
            }
            // Sort search results
            Collections.sort(nl);

            fr.values = nl;
            fr.count = nl.size();
        }

        return fr;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // With zero results or a non-list value, species is replaced by an empty list.
        if (results.count > 0) {
            List<SpeciesViewHolder> list = toSpeciesList(results.values);
            if (list != null) {
                this.adapter.setSpecies(list);
                adapter.notifyDataSetChanged();
                return;
            }
        }

        // No usable results
        int removed = adapter.getItemCount();
        this.adapter.setSpecies(new ArrayList<SpeciesViewHolder>());
        adapter.notifyItemRangeRemoved(0, removed);
    }
}
