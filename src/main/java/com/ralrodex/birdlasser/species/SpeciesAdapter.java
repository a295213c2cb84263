/*
 * Shows species in a RecyclerView and lets the list be narrowed by a search filter. It holds two
 * lists. The filtered list is what the search reads from, and the species list is what gets
 * displayed. SpeciesFilter reads the filtered list and writes its result into the species list.
 * Rows carry two separate selection states. One is the inherited selection, which gives the row a
 * tinted background. The other is a check state kept in selectedPositions, which tints the check
 * button. Clicks resolve the row's position, look up the full Species by id and pass it to the
 * listener.
 */
package com.ralrodex.birdlasser.species;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.SelectableAdapter;
import com.ralrodex.common.cause.ProfileCause;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeciesAdapter extends SelectableAdapter<SpeciesAdapter.SpeciesRowHolder>
        implements Filterable {

    private final SpeciesClickListener listener;
    private final Context context;
    private final boolean checkInvisible;
    /**
     * The list that is displayed. Binding, getItemCount and the click handlers all index into it,
     * and SpeciesFilter replaces it with its results.
     */
    private List<SpeciesViewHolder> species;
    /**
     * The list that SpeciesFilter searches. The constructor points it at the same list object as
     * species until setFilteredSpecies replaces it.
     */
    private List<SpeciesViewHolder> filteredSpecies;
    private SpeciesFilter filter;
    // Positions toggled through the check button
    private SparseBooleanArray selectedPositions;
    /**
     * The current search text, used only to highlight matches when rows are bound. Null or empty
     * means no highlighting.
     */
    private String query;
    private String causeFilter;

    /**
     * @param species        Species to be displayed
     * @param context        Context used for resources and species lookup
     * @param listener       Listener to be called on click
     * @param causeFilter    Cause used to decide whether the cause icon is shown
     * @param checkInvisible Flag to set check button invisible wo layout changes
     */
    SpeciesAdapter(List<SpeciesViewHolder> species, Context context,
                   SpeciesClickListener listener,
                   String causeFilter,
                   boolean checkInvisible) {
        this.species = species;
        // Both fields start as the same list, so the first filter pass searches the full set.
        this.filteredSpecies = species;
        this.listener = listener;
        this.context = context;
        this.checkInvisible = checkInvisible;
        this.selectedItems = new SparseBooleanArray();
        this.selectedPositions = new SparseBooleanArray();
        this.causeFilter = causeFilter;
    }

    private SpannableString highlightQuery(SpannableString dest,
                                           String query) {
        // Clears any earlier highlight spans first, so repeated calls on the same text do not
        // stack backgrounds.
        BackgroundColorSpan[] spans = dest.getSpans(0, dest.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans)
            dest.removeSpan(span);

        if (!TextUtils.isEmpty(query)) {
            String[] words = TextUtils.split(query.toLowerCase(), " ");
            for (String word : words) {
                // Skips words of one character. For example, the query "re t" highlights only
                // "re". In "Redstart" that marks characters 0 to 2.
                if (!TextUtils.isEmpty(word) && word.length() > 1) {
                    int index = dest.toString().toLowerCase().indexOf(word);
                    // Matching ignores case, and each search resumes after the previous match. For
                    // example, "ee" in "eeee" is marked at 0 and at 2, with no overlap.
                    while (index > -1) {
                        // Add new span
                        dest.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color
                                        .grey_300)),
                                index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Iterate
                        index = dest.toString().toLowerCase().indexOf(word,
                                index + word.length());
                    }
                }
            }
        }

        return dest;
    }

    /**
     * Copies the keys of selectedPositions. Only checked positions are ever stored, because
     * unchecking deletes the key, so every key is a checked row.
     */
    private List<Integer> getSelectedPositions2() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    /**
     * Flips the check state of one row and rebinds it, so the button tint updates.
     */
    private void toggleSelection2(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        // Toggle UI update
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final SpeciesAdapter.SpeciesRowHolder row, int position) {
        // Reads from the displayed list, not the filtered source.
        final SpeciesViewHolder item = species.get(position);

        // INVISIBLE keeps the button's space, so row layout is the same either way.
        if (checkInvisible) {
            row.checkButton.setVisibility(View.INVISIBLE);
        } else {
            row.checkButton.setVisibility(View.VISIBLE);
        }

        // The null and empty checks short-circuit, so ProfileCause is only consulted when the
        // species has causes.
        boolean isCauseSpecies = item.causes != null && item.causes.size() > 0 &&
                ProfileCause.isCauseSpecies(context, item.causes, causeFilter);
        if (isCauseSpecies) {
            row.causeIcon.setVisibility(View.VISIBLE);
        } else {
            row.causeIcon.setVisibility(View.GONE);
        }

        // Highlight query matches in both text views
        SpannableString primary = new SpannableString(item.primaryName);
        // For example, names "A" and "B" give "A / B". A null name is printed as "null".
        SpannableString secondary = new SpannableString(String.format(
                Locale.getDefault(), "%s / %s", item.secondaryName,
                item.tertiaryName));
        row.primaryText.setText(highlightQuery(primary, query));
        row.secondaryText.setText(highlightQuery(secondary, query));

        // Set highlighted background if selected
        if (isSelected(position)) {
            row.rootView.setBackgroundColor(ContextCompat.getColor(context, R.color
                    .accent_selector));
        } else {
            // Zero is fully transparent, which resets a recycled row that was selected before.
            row.rootView.setBackgroundColor(0);
        }
        // Set check icon color according to check selection
        if (isSelected2(position)) {
            // Checked rows get the primary tint and unchecked rows the primary_text tint. Both
            // branches set the tint because row views are recycled.
            row.checkButton.setSelected(true);
            row.checkButton.setColorFilter(ContextCompat
                    .getColor(context, R.color.primary));
        } else {
            row.checkButton.setSelected(false);
            row.checkButton.setColorFilter(ContextCompat
                    .getColor(context, R.color.primary_text));
        }
    }

    /**
     * Only stores the value. Cause icons change when rows are next bound.
     */
    public void setCauseFilter(String cf){
        causeFilter = cf;
    }

    void setFilteredSpecies(List<SpeciesViewHolder> species) {
        this.filteredSpecies = species;
    }

    /**
     * Only stores the query. Highlights change when rows are next bound.
     */
    void setQuery(String query) {
        this.query = query;
    }

    /**
     * Does not notify the RecyclerView. SpeciesFilter calls notifyDataSetChanged itself after
     * setting results.
     */
    public void setSpecies(List<SpeciesViewHolder> species) {
        this.species = species;
    }

    List<SpeciesViewHolder> getFilteredSpecies() {
        return filteredSpecies;
    }

    public List<SpeciesViewHolder> getSpecies() {
        return species;
    }

    @Override
    public Filter getFilter() {
        // Created once on first use and then reused, so every filter call shares the same adapter
        // reference.
        if (filter == null)
            filter = new SpeciesFilter(this);

        return filter;
    }

    @Override
    public int getItemCount() {
        return species.size();
    }

    /**
     * If a row is both checked and selected, it is unchecked first, so deselecting it clears both
     * states together.
     */
    @Override
    public void toggleSelection(int position) {
        // Uncheck if both checked and selected
        if (isSelected2(position) && isSelected(position))
            toggleSelection2(position);
        // Toggle default selectable adapter selection
        super.toggleSelection(position);
    }

    /**
     * True only when the position is present in selectedPositions. The check runs in time linear
     * in the number of checked rows.
     */
    boolean isSelected2(int position) {
        return getSelectedPositions2().contains(position);
    }

    @NonNull
    @Override
    public SpeciesRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_two_line_species, parent, false);

        return new SpeciesRowHolder(itemView);
    }

    /**
     * Both callbacks receive the full Species resolved by id, plus the adapter position. The
     * long-click return value is passed back as the consumed flag.
     */
    public interface SpeciesClickListener {
        void onSpeciesClick(final Species s, final int position);

        boolean onSpeciesLongClick(final Species s, final int position);
    }

    /**
     * A non-static inner class, so its listeners use the adapter's species list, context and
     * listener directly.
     */
    public class SpeciesRowHolder extends RecyclerView.ViewHolder {

        public TextView primaryText;
        public TextView secondaryText;
        public View rootView;
        public AppCompatImageView causeIcon;
        AppCompatImageButton checkButton;
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns NO_POSITION while the holder is being removed or a layout is pending. In
                // that case the click is ignored instead of indexing the list.
                final int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                final SpeciesViewHolder item = species.get(pos);
                // Convert to Species and callback
                listener.onSpeciesClick(Species.getSpeciesById(context, item.id), pos);
            }
        };
        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return false;
                }
                final SpeciesViewHolder item = species.get(pos);
                // Convert to Species and callback
                return listener.onSpeciesLongClick(Species.getSpeciesById(context, item.id), pos);
            }
        };
        private final View.OnClickListener checkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same NO_POSITION guard as the row click handlers.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // The check toggles on every tap.
                toggleSelection2(position);
                // The listener hears the tap as a row click only when the row is not in the
                // inherited selection. Taps on selected rows only change the check state.
                if (!isSelected(position)) {
                    final SpeciesViewHolder item = species.get(position);
                    // Convert to Species and callback
                    listener.onSpeciesClick(Species.getSpeciesById(context, item.id), position);
                }
            }
        };

        public SpeciesRowHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
            rootView = itemView;
            primaryText = (TextView) itemView.findViewById(R.id.text1);
            secondaryText = (TextView) itemView.findViewById(R.id.text2);
            checkButton = (AppCompatImageButton) itemView.findViewById(R.id.check2);
            causeIcon = (AppCompatImageView) itemView.findViewById(R.id.cause_icon);

            // The check button has its own handler, so tapping it does not also fire the row's
            // click.
            checkButton.setOnClickListener(checkClickListener);
        }
    }
}
