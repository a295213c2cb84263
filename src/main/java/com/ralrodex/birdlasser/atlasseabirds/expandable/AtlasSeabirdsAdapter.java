/*
 * Shows sea-bird atlas cards in a RecyclerView as one flat row list, in which each expanded card
 * row is followed directly by one row per record on that card. Holder taps come back to this
 * adapter with an adapter position. The adapter looks up that row and then either inserts or
 * removes record rows, or hands the record or card on to the RecordActionListener. Expanded state
 * is saved and restored as a map keyed by card ordinal, which is the adapter position minus the
 * record rows above it, so the keys do not depend on which cards are open. updateCards replaces
 * the data and carries expanded state across through a DiffUtil pass. The filter builds a reduced
 * row list from the originalCards copies and then re-expands cards through the attached
 * RecyclerViews.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlas.RecordViewHolder;
import com.ralrodex.birdlasser.atlas.items.RecordListItem;
import com.ralrodex.birdlasser.common.sections.Section;
import com.ralrodex.birdlasser.common.sections.SectionAdapter;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtlasSeabirdsAdapter extends SectionAdapter implements CardViewHolder.CardClickListener, RecordViewHolder.RecordActionListener, Filterable {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Cards as last passed to the constructor or updateCards; rebindExpandedCards walks all of
     * them even while a filter shows fewer.
     */
    private List<AtlasSeabirdsCard> cards;
    /**
     * Copies of each card, made through the copy constructor; performFiltering only reads these
     * and builds new card copies from them.
     */
    private List<AtlasSeabirdsCard> originalCards;

    /**
     * Flat row list backing the adapter: a CardSection, then its RecordListItem rows while it is
     * expanded. Every position the adapter reports or receives is an index into this list.
     */
    private List<Section> items;

    /**
     * Copy of the latest species counts, handed to RecordDiffCallback as the old counts on the
     * next updateCards.
     */
    private Map<String, Integer> speciesCounts;
    /**
     * Lifer flag per record id, read in bindRecordViewHolder to colour the species name.
     */
    private Map<String, LIFER_FLAG> lifeFlags;

    private final RecordActionListener recordListener;
    /**
     * Told of user-driven expand and collapse with the card ordinal; every call site checks it for
     * null first.
     */
    private ExpandListener expandListener;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private CardFilter filter;
    /**
     * RecyclerViews this adapter is attached to, so expandSectionInViews can reach the live card
     * holders in each one.
     */
    private List<RecyclerView> attachedViews;

    /**
     * Copies the list and each card, builds the rows from the working copy and copies the species
     * counts. The flags map is kept by reference, so later changes to it show on the next bind.
     */
    AtlasSeabirdsAdapter(final Context c,
                         final List<AtlasSeabirdsCard> list,
                         final Map<String, Integer> speciesCounts,
                         final Map<String, LIFER_FLAG> flags,
                         final RecordActionListener listener) {
        this.cards = new ArrayList<>(list);
        this.lifeFlags = flags;
        this.originalCards = new ArrayList<>();
        for (AtlasSeabirdsCard r : this.cards) {
            this.originalCards.add(new AtlasSeabirdsCard(r));
        }

        this.items = buildItems(this.cards);
        this.speciesCounts =  new HashMap<>(speciesCounts);

        attachedViews = new ArrayList<>();

        this.context = c;
        inflater = LayoutInflater.from(context);
        recordListener = listener;
    }

    private RecordViewHolder createRecordViewHolder(final ViewGroup parent) {
        View view = inflater.inflate(R.layout.record_item, parent, false);
        return new RecordViewHolder(view);
    }

    /**
     * Builds the rows in card order. A card is followed by its record rows, and marked expanded,
     * only when isLoaded reports true. Each record item carries the card's ordinal x and the
     * record's index y, e.g. the second record of the third card gets (2, 1).
     */
    private List<Section> buildItems(List<AtlasSeabirdsCard> list) {
        List<Section> result = new ArrayList<>();
        final int cardCount = list.size();
        for (int x = 0; x < cardCount; x++) {
            AtlasSeabirdsCard card = list.get(x);
            CardSection cs = new CardSection(card);
            result.add(cs);
            if (cs.isLoaded()) {
                cs.setExpanded(true);
                final int recordCount = cs.getRecords().size();
                for (int y = 0; y < recordCount; y++) {
                    RecordListItem recordItem = new RecordListItem((Record) cs.getRecords().get(y), x, y);
                    result.add(recordItem);
                }
            }
        }
        return result;
    }

    /**
     * Fills a record row; obj must be a Record or the cast throws.
     */
    private void bindRecordViewHolder(final RecordViewHolder holder, final Object obj) {
        final Record record = (Record) obj;

        String dateToUse;
        // The zone is shown only when the record's stored offset differs from getMinuteOffset for
        // its date, e.g. 120 against 60 minutes; equal offsets give the plain date and time.
        if (record.timeZoneOffset != TimeZoneUtils.getMinuteOffset(record.date)) {
            dateToUse = DateUtils.getPrettyDateAndTimeWithTimeZone(context, record.date, record.timeZoneOffset);
        } else {
            dateToUse = DateUtils.getPrettyDateAndTime(context, record.date);
        }

        String label = SpeciesViewHolder.getSpeciesName(context, record.species.id);
        holder.getSpeciesName().setText(label);
        holder.getDate().setText(dateToUse);

        // The heard icon marks records that were not seen.
        if (record.seen) {
            holder.getHeardIcon().setVisibility(View.GONE);
        } else {
            holder.getHeardIcon().setVisibility(View.VISIBLE);
        }

        // hasNotification is a Boolean, so null counts as no notification.
        if (record.hasNotification != null && record.hasNotification) {
            holder.getCauseIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getCauseIcon().setVisibility(View.GONE);
        }

        holder.getUniqueCounter().setText(String.valueOf(record.count));

        TextView tv;
        int color;

        // Gold for a BIRDLASSER_LIFER and silver for a REGIONAL_LIFER; any other flag gets the
        // primary text colour, as does a record id with no flag. The colour is set on every bind
        // because RecyclerView reuses holders.
        if (lifeFlags.containsKey(record.id)) {
            switch (lifeFlags.get(record.id)) {
                case BIRDLASSER_LIFER:
                    tv = holder.getSpeciesName();
                    color = ContextCompat.getColor(context, R.color.gold);
                    break;
                case REGIONAL_LIFER:
                    tv = holder.getSpeciesName();
                    color = ContextCompat.getColor(context, R.color.silver);
                    break;
                default:
                    tv = holder.getSpeciesName();
                    color = ContextCompat.getColor(context, R.color.primary_text);
                    break;

            }
        } else {
            tv = holder.getSpeciesName();
            color = ContextCompat.getColor(context, R.color.primary_text);
        }

        tv.setTextColor(color);
    }

    private void dispatchRecordDuplicate(final RecordListItem item) {
        Record record = item.getRecord();
        // Passes the item's own stored position, not the adapter position that dispatchRecordDelete
        // uses.
        recordListener.onRecordToggled(record, item.getSize(), item.getPosition());
    }

    /**
     * parentPosition here is the adapter position of the record row, passed along with the item's
     * getSize value.
     */
    private void dispatchRecordDelete(final RecordListItem item, final int position) {
        final Record record = item.getRecord();
        recordListener.onRecordSeen(record, item.getSize(), position);
    }

    /**
     * The arrow follows the holder's own expanded flag, so that flag must be set before this runs,
     * as onBindViewHolder does.
     */
    private void bindCardViewHolder(final CardViewHolder holder, final Object obj) {
        final AtlasSeabirdsCard card = (AtlasSeabirdsCard) obj;

        if (holder.isExpanded()) {
            holder.getDropdownArrow().setImageDrawable(AppCompatResources
                    .getDrawable(context, R.drawable.ic_expand_less));
        } else {
            holder.getDropdownArrow().setImageDrawable(AppCompatResources
                    .getDrawable(context, R.drawable.ic_expand_more));
        }

        holder.getStartTimeView().setText(DateUtils.getPrettyTimeOnly(context, card.startTime));
        final String date = DateUtils.getPrettyDateOnly(context, card.startTime);
        holder.getStartDateView().setText(date);

        final TextView speciesCount = holder.getSpeciesView();
        // getQuantityString picks the plural form from the count and also formats the count in,
        // e.g. 1 gives the singular wording and 3 the plural.
        speciesCount.setText(context.getResources()
                .getQuantityString(R.plurals.species, card.totalSpecies, card.totalSpecies));

        final TextView observationCount = holder.getObservationsView();
        observationCount.setText(context.getResources()
                .getQuantityString(R.plurals.observations, card.recordCount, card.recordCount));

        // The label is hidden for unsubmitted cards so that a reused holder does not keep it.
        if (card.submitted) {
            holder.getSubmittedView().setVisibility(View.VISIBLE);
            holder.getSubmittedView().setText(context.getResources().getString(R.string.common_submitted));
            holder.getSubmittedView().setTextColor(ContextCompat.getColor(context, R.color.ralrodex_green_A400));
        } else {
            holder.getSubmittedView().setVisibility(View.GONE);
        }

        // A card without an endTime needs no end position, but one with an endTime needs both end
        // coordinates. Only the start coordinates are printed.
        boolean hasStartLocation = card.startLocationLatitude != null && card.startLocationLongitude != null;
        boolean hasEndLocation = (card.endTime == null) || (card.endLocationLatitude != null && card.endLocationLongitude != null);

        if (hasStartLocation && hasEndLocation) {
            holder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.getLocationView().setText(context.getResources()
                    .getString(R.string.common_location,
                            StringUtils.locationToString(card.startLocationLatitude),
                            StringUtils.locationToString(card.startLocationLongitude)));
        } else {
            // When a position is missing, the text is cleared and a warning icon is drawn at its
            // end instead.
            holder.getLocationView().setText("");
            holder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(
                    null, null, ContextCompat.getDrawable(context, R.drawable.ic_warning_yellow), null);
        }
    }

    /**
     * For each attached RecyclerView, marks the live card holder at position as expanded and then
     * expands the section. expandSection does nothing once the section is expanded, so only the
     * first view inserts rows. With no attached view nothing changes, and the listener is never
     * told.
     */
    private void expandSectionInViews(CardSection cardSection, final int position) {
        for (RecyclerView requestedRecyclerView : attachedViews) {
            // The holder is null when that position is not laid out in this view; the cast assumes
            // position holds a card row.
            CardViewHolder holder = (CardViewHolder) requestedRecyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && !holder.isExpanded()) {
                holder.setExpanded(true);
                holder.setArrowExpanded(false);
            }
            expandSection(cardSection, position, false);
            cardSection.setExpanded(true);
        }
    }

    /**
     * Removes the record rows under the card and rebinds the card row; it does nothing if the card
     * is already collapsed.
     */
    private void collapseSection(final CardSection cardSection, final int position, final boolean informListener) {
        if (cardSection.isExpanded()) {
            cardSection.setExpanded(false);
            List<?> records = cardSection.getRecords();
            if (records != null) {
                // Rows are removed from the last one up, so each index is still right when it is
                // used, e.g. a card at 3 with two records loses row 5, then row 4.
                for (int z = records.size() - 1; z >= 0; z--) {
                    items.remove(position + z + 1);
                    notifyItemRemoved(position + z + 1);
                }
            }

            if (informListener && expandListener != null) {
                // The listener gets the card ordinal, not the adapter position: with record rows
                // at 1 and 2 above it, a card at 3 is reported as 1.
                int recordRowsBefore = countRecordsBefore(position);
                expandListener.onSectionCollapsed(position - recordRowsBefore);
            }
            // Rebinds the card so its arrow follows the new state.
            notifyItemChanged(position);
        }
    }

    /**
     * Finds the row for card and expands it in the attached views; cards absent from items are
     * skipped.
     */
    private void expandCardSection(final AtlasSeabirdsCard card) {
        CardSection cardSection = findSection(card);
        final int index = items.indexOf(cardSection);
        if (index == -1) {
            return;
        }

        expandSectionInViews(cardSection, index);
    }

    private CardViewHolder createCardViewHolder(final ViewGroup parent) {
        View view = inflater.inflate(R.layout.atlas_seabirds_section, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Linear scan that returns the first card row whose card equals the argument, or null.
     * Sections hold copies of cards, so a match depends on AtlasSeabirdsCard.equals, not on
     * identity.
     */
    private CardSection findSection(final AtlasSeabirdsCard card) {
        int i = 0;

        for (final int itemCount = items.size(); i < itemCount; i++) {
            final Object obj = items.get(i);
            if (obj instanceof CardSection) {
                final Section section = items.get(i);
                if (((CardSection) section).getCard().equals(card)) {
                    return (CardSection) items.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Carries expanded state from the current rows over to freshly built rows by matching card
     * ids, and inserts record rows after each card that was expanded. result.size() is read on
     * every pass, so the outer loop steps over the inserted rows. Each new card's id must be
     * non-null, since equals is called on it.
     */
    private List<Section> insertExpandedRecords(List<Section> result) {
        for (int z = 0; z < result.size(); z++) {
            if (result.get(z) instanceof CardSection) {
                for (Section section : items) {
                    if (section instanceof CardSection) {
                        if (((CardSection) result.get(z)).getCard().id.equals(((CardSection) section).getCard().id)) {
                            ((CardSection) result.get(z)).setExpanded(((CardSection) section).isExpanded());
                            if (((CardSection) section).isExpanded()) {
                                final int recordCount = ((CardSection) result.get(z)).getRecords().size();
                                for (int y = 0; y < recordCount; y++) {
                                    // Record items built here carry z, the card's position in
                                    // result, as their first index.
                                    RecordListItem recordItem = new RecordListItem((Record) ((CardSection) result.get(z)).getRecords().get(y), z, y);
                                    result.add(z + 1 + y, recordItem);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private void dispatchRecordSubmit(final RecordListItem item) {
        Record record = item.getRecord();
        recordListener.onRecordSelected(record);
    }

    /**
     * Passes the adapter position of the record row.
     */
    private void dispatchRecordEdit(final RecordListItem item, final int position) {
        Record record = item.getRecord();
        recordListener.onRecordSelectedAt(record, position);
    }

    /**
     * Passes the adapter position of the card row, not its ordinal.
     */
    private void dispatchCardSubmit(final CardSection cardSection, final int position) {
        final AtlasSeabirdsCard card = cardSection.getCard();
        recordListener.onCardAction(card, position);
    }

    /**
     * Inserts one row per record directly below the card, announcing each insert so the view can
     * animate it, and then rebinds the card row. A second call on an expanded section does
     * nothing. Null records leave the section marked expanded with no rows under it.
     */
    private void expandSection(final CardSection cardSection, final int position, final boolean informListener) {
        if (!cardSection.isExpanded()) {
            cardSection.setExpanded(true);
            List<?> records = cardSection.getRecords();
            if (records != null) {
                final int recordCount = records.size();
                for (int z = 0; z < recordCount; z++) {
                    // These rows carry the card's adapter position as their first index, where
                    // buildItems uses the card ordinal.
                    items.add(position + z + 1, new RecordListItem((Record) records.get(z), position, z));
                    notifyItemInserted(position + z + 1);
                }
            }

            if (informListener && expandListener != null) {
                int recordRowsBefore = countRecordsBefore(position);
                // Reports the card ordinal, worked out as in collapseSection.
                expandListener.onSectionExpanded(position - recordRowsBefore);
            }
            notifyItemChanged(position);
        }
    }

    /**
     * Rebinds every card row, leaving the record rows as they are.
     */
    public void refreshSections() {
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x) instanceof CardSection) {
                notifyItemChanged(x);
            }
        }
    }

    /**
     * Maps each card's ordinal to its expanded flag by subtracting the record rows seen so far,
     * e.g. rows card, record, record, card give keys 0 and 1. Null rows are skipped and are not
     * counted.
     */
    private HashMap<Integer, Boolean> snapshotExpandedState() {
        HashMap<Integer, Boolean> itemExpandedStates = new HashMap<>();
        final int itemCount = items.size();
        int recordRows = 0;
        for (int d = 0; d < itemCount; d++) {
            if (items.get(d) != null) {
                Section section = getSection(d);
                if (section instanceof CardSection) {
                    CardSection cardSection = (CardSection) section;
                    itemExpandedStates.put(d - recordRows, cardSection.isExpanded());
                } else {
                    recordRows++;
                }
            }
        }
        return itemExpandedStates;
    }

    // Counts the record rows above the given position.
    private int countRecordsBefore(final int position) {
        // A scan over every row above position, so the cost grows with the position; position 0
        // has no rows above it.
        if (position == 0) {
            return 0;
        }

        int recordRows = 0;
        for (int x = 0; x < position; x++) {
            if (!(getSection(x) instanceof CardSection)) {
                recordRows++;
            }
        }
        return recordRows;
    }

    /**
     * Called from a card holder; a non-card row at index is ignored.
     */
    @Override
    public void onExpand(final int index) {
        final Section section = getSection(index);
        if (section instanceof CardSection) {
            final CardSection cardSection = (CardSection) section;
            expandSection(cardSection, index, true);
        }
    }

    /**
     * The key must match the one written in saveExpandedState. Every row inserted here also raises
     * recordRows, so d minus that count stays the card ordinal used as the map
     * key.
     */
    public void restoreExpandedState(final Bundle savedInstanceState) {
        // Does nothing without a bundle or without the key written by saveExpandedState; the
        // unchecked cast relies on that method having written a HashMap there.
        if (savedInstanceState != null && savedInstanceState.containsKey("ExpandableRecyclerAdapter.ExpandedStateMap")) {
            HashMap<Integer, Boolean> itemExpandedStates;
            itemExpandedStates = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("ExpandableRecyclerAdapter.ExpandedStateMap");
            int recordRows = 0;
            int cardIndex = 0;
            int d = 0;

            // The list grows or shrinks while iterating, so its size is read on every pass.
            while (d < items.size()) {
                final Section section = getSection(d);
                if (section instanceof CardSection) {
                    CardSection cardSection = (CardSection) section;
                    // Cards whose ordinal is missing from the map keep their current state.
                    if (itemExpandedStates != null && itemExpandedStates.containsKey(d - recordRows)) {
                        boolean expanded = itemExpandedStates.get(d - recordRows);
                        cardSection.setExpanded(expanded);

                        // Only a section that does not report loaded gets rows inserted here. d
                        // moves onto each new row, so the loop does not visit it again as a
                        // record.
                        if (cardSection.isExpanded() && !cardSection.isLoaded()) {
                            List<?> records = cardSection.getRecords();
                            if (records != null) {
                                final int recordCount = records.size();
                                for (int y = 0; y < recordCount; y++) {
                                    d++;
                                    recordRows++;
                                    // These rows carry the card ordinal as their first index.
                                    items.add(d, new RecordListItem((Record) records.get(y), cardIndex, y));
                                }
                            }
                        } else if (!cardSection.isExpanded() && cardSection.isLoaded()) {
                            final int recordCount = cardSection.getRecords().size();
                            for (int z = 0; z < recordCount; z++) {
                                items.remove(d + 1);
                            }
                        }
                    }
                    cardIndex++;
                } else {
                    recordRows++;
                }
                d++;
            }
            // One full refresh, since the inserts and removals above were not announced one by
            // one.
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the new rows, carries expanded state over from the current rows, and diffs old
     * against new before any field changes, because the callback needs the old rows and the old
     * species counts. The fields are swapped before dispatchUpdatesTo so the adapter already
     * reports the new list when the notifications arrive.
     */
    public void updateCards(List<AtlasSeabirdsCard> list, Map<String, Integer> speciesCounts, Map<String, LIFER_FLAG> flags) {
        List<Section> tempItems = buildItems(list);
        List<Section> result = insertExpandedRecords(tempItems);

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RecordDiffCallback(items, result, this.speciesCounts, speciesCounts));
        this.cards = new ArrayList<>(list);
        this.originalCards = new ArrayList<>();
        for (AtlasSeabirdsCard r : this.cards) {
            this.originalCards.add(new AtlasSeabirdsCard(r));
        }
        this.items = result;
        this.speciesCounts = new HashMap<>(speciesCounts);
        this.lifeFlags = flags;
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onCollapse(final int index) {
        final Section section = getSection(index);
        if (section instanceof CardSection) {
            final CardSection cardSection = (CardSection) section;
            collapseSection(cardSection, index, true);
        }
    }

    /**
     * Keys are card ordinals from snapshotExpandedState, stored under the key that
     * restoreExpandedState looks for.
     */
    public void saveExpandedState(final Bundle bundle) {
        HashMap<Integer, Boolean> itemExpandedStates = snapshotExpandedState();
        bundle.putSerializable("ExpandableRecyclerAdapter.ExpandedStateMap", itemExpandedStates);
    }

    /**
     * Reaches RecordActionListener.onRecordToggled through dispatchRecordDuplicate.
     */
    @Override
    public void duplicate(final int index) {
        final Section section = getSection(index);
        if (section instanceof RecordListItem) {
            final RecordListItem item = (RecordListItem) section;
            dispatchRecordDuplicate(item);
        }
    }

    @Override
    public void delete(final int index) {
        final Section section = getSection(index);
        if (section instanceof RecordListItem) {
            final RecordListItem item = (RecordListItem) section;
            dispatchRecordDelete(item, index);
        }
    }

    @Override
    public void edit(final int index) {
        final Section section = getSection(index);
        if (section instanceof RecordListItem) {
            final RecordListItem item = (RecordListItem) section;
            dispatchRecordEdit(item, index);
        }
    }

    @Override
    public void submit(final int index) {
        final Section section = getSection(index);
        if (section instanceof RecordListItem) {
            final RecordListItem item = (RecordListItem) section;
            dispatchRecordSubmit(item);
        }
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new CardFilter();
        }
        return this.filter;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final Section section = getSection(position);
        if (section instanceof CardSection) {
            return 0;
        } else if (section == null) {
            throw new IllegalStateException("Null object added");
        }
        return 1;
    }

    @Override
    public void onCardAction(final int index) {
        final Section section = getSection(index);
        if (section instanceof CardSection) {
            final CardSection cardSection = (CardSection) section;
            dispatchCardSubmit(cardSection, index);
        }
    }

    @Override
    public Section getSection(final int position) {
        return items.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedViews.add(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final Section section = getSection(position);
        if (section instanceof CardSection) {
            final CardViewHolder cardVH = (CardViewHolder) holder;
            // Row taps toggle the card only once bindClickListener has run.
            if (cardVH.isSelectable()) {
                cardVH.bindClickListener();
            }

            final CardSection card = (CardSection) section;
            // The holder's flag is set first because bindCardViewHolder reads it to pick the
            // arrow.
            cardVH.setExpanded(card.isExpanded());
            bindCardViewHolder(cardVH, card.getCard());

        } else if (section == null) {
            throw new IllegalStateException("Incorrect ViewHolder found");

        } else {
            // Any non-null row that is not a card is treated as a RecordListItem.
            final RecordListItem recordItem = (RecordListItem) section;
            bindRecordViewHolder((RecordViewHolder) holder, recordItem.getRecord());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Each holder gets this adapter as its listener, so holder callbacks come back to the
        // listener methods above.
        if (viewType == 0) {
            final CardViewHolder holder = createCardViewHolder(parent);
            holder.setListener(this);
            return holder;
        } else if (viewType == 1) {
            final RecordViewHolder holder = createRecordViewHolder(parent);
            holder.setListener(this);
            return holder;
        }
        throw new IllegalStateException("Incorrect ViewType found");
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attachedViews.remove(recyclerView);
    }

    /**
     * Runs expansion for every card in cards, not just those shown. Cards missing from the current
     * items are skipped in expandCardSection.
     */
    private void rebindExpandedCards() {
        for (AtlasSeabirdsCard card : this.cards) {
            expandCardSection(card);
        }
    }

    /**
     * Receives card ordinals, not adapter positions.
     */
    public interface ExpandListener {
        void onSectionCollapsed(int index);

        void onSectionExpanded(int index);
    }

    /**
     * Filters by species name. performFiltering runs on the Filter's worker thread and builds a
     * new row list, which publishResults installs on the main thread.
     */
    private class CardFilter extends Filter {
        /**
         * Keeps only the Section entries of a list result. A non-list gives null, which
         * publishResults treats as no match.
         */
        private List<Section> toRecordRows(final Object object) {
            if (object instanceof List) {
                final List<Section> result = new ArrayList<>();
                final Object[] recordArray = ((List<?>) object).toArray();
                for (final Object o : recordArray) {
                    final Section r = toRecordRow(o);
                    if (r != null) {
                        result.add(r);
                    }
                }
                return result;
            }
            return null;
        }

        private Section toRecordRow(final Object object) {
            if (object instanceof Section) {
                return (Section) object;
            }

            return null;
        }


        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            FilterResults results = new FilterResults();

            List<AtlasSeabirdsCard> sourceList;
            // An empty constraint uses originalCards as they are, without sorting.
            if (constraint.length() == 0) {
                sourceList = originalCards;
            } else {
                sourceList = new ArrayList<>();

                // Lower-cases the constraint and splits it on spaces; runs of spaces give empty
                // words, which are skipped below.
                final String[] filterWords = TextUtils.split(constraint.toString().toLowerCase(), " ");
                for (AtlasSeabirdsCard card : originalCards) {
                    // Works on a copy with its own record list, so the original card's records are
                    // only read.
                    AtlasSeabirdsCard newCard = new AtlasSeabirdsCard(card);
                    newCard.records = new ArrayList<>();

                    for (Record record : card.records) {
                        int matches = 0;
                        // A record is kept when any word is a substring of its species name,
                        // ignoring case, e.g. "gull tern" keeps both a Kelp Gull and an Arctic
                        // Tern.
                        for (String word : filterWords) {
                            if (!TextUtils.isEmpty(word)) {
                                String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);
                                if (speciesName != null && speciesName.toUpperCase().contains(word.toUpperCase())) {
                                    matches++;
                                }
                            }
                        }
                        if (matches > 0) {
                            newCard.records.add(record);
                        }
                    }
                    // Cards with no matching record are left out, and the rest are sorted in their
                    // natural order.
                    if (newCard.records.size() > 0) {
                        sourceList.add(newCard);
                    }
                }
                Collections.sort(sourceList);
            }

            // Rows are built as in buildItems, so a card gets record rows here only if its section
            // reports loaded; the expansion itself follows in publishResults.
            List<Section> result = buildItems(sourceList);
            results.values = result;
            results.count = result.size();

            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            List<Section> managedList;

            // A non-empty result replaces the rows and refreshes everything; cards are then
            // re-expanded through the attached views.
            if ((results.count > 0) && (managedList = toRecordRows(results.values)) != null && (managedList.size() > 0)) {
                items = managedList;
                notifyDataSetChanged();
                rebindExpandedCards();
            } else {
                // The old count is read before the list is emptied, so the removal covers every
                // old row.
                final int itemCount = getItemCount();
                items = new ArrayList<>();
                notifyItemRangeRemoved(0, itemCount);
            }
        }
    }

    /**
     * Receives record and card actions with the positions chosen by the dispatch methods above.
     */
    public interface RecordActionListener {
        void onRecordSelected(Record record);
        void onRecordSelectedAt(Record record, int position);
        void onRecordSeen(Record record, int recordSize, int parentPosition);
        void onRecordToggled(Record record, int recordSize, int parentPosition);
        void onCardAction(AtlasSeabirdsCard card, int parentPosition);
    }
}
