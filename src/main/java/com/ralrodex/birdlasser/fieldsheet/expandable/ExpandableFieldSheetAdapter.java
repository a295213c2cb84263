/*
 * Shows field sheets as one flat RecyclerView list in which each sheet is a header row, followed
 * by its record rows while the header is expanded (selected). displayItems holds that flat list,
 * and every expand, collapse, restore, update and filter step edits it and then sends the matching
 * RecyclerView notification. Positions are raw adapter positions. A sheet's ordinal among the
 * shown headers is found by subtracting the record rows above it, and this ordinal is used for the
 * saved expansion state and for the expansion callbacks. Row gestures from the two view holder
 * types come back into this adapter, which turns positions into sheets or records and hands them
 * to ActionListener. A text filter builds a reduced copy of the sheets from originalSheets and
 * shows it with every sheet expanded.
 */
package com.ralrodex.birdlasser.fieldsheet.expandable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlas.RecordViewHolder;
import com.ralrodex.birdlasser.atlas.items.RecordListItem;
import com.ralrodex.birdlasser.common.sections.Section;
import com.ralrodex.birdlasser.common.sections.SectionAdapter;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetTimer;
import com.ralrodex.common.protocol.fieldsheet.LocatioName;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Expandable adapter for pentad field sheets. Each
 * {@link FieldSheet field sheet} of the list becomes the header of a list of
 * the {@link Record records} it contains.</p>
 */
public final class ExpandableFieldSheetAdapter
        extends SectionAdapter
        implements FieldSheetViewHolder.ActionListener,
        RecordViewHolder.RecordActionListener, Filterable {
    /**
     * Receiver of the record and field sheet actions of the adapter.
     */
    public interface ActionListener {
        /**
         * Receives the record, the index in sheets of the sheet it belongs to, and the record's
         * adapter position.
         */
        void onRecordClick(Record record, int fieldSheetPosition, int position);

        void onRecordSelect(Record record, int position);

        void onRecordLongClick(Record record, int total, int position);

        void onRecordDelete(Record record);

        void onSheetSubmit(FieldSheet sheet, int position);

        void onSheetDelete(FieldSheet sheet, int position);

        void onSheetClick(FieldSheet sheet, int position);
    }

    /**
     * The sheetIndex passed to both methods is the header's ordinal among shown headers, not its
     * adapter position; only the user-driven onExpand and onCollapse paths call them, and only
     * when a listener is set.
     */
    public interface ExpansionListener {
        void onGroupExpanded(int sheetIndex);

        void onGroupCollapsed(int sheetIndex);
    }

    /**
     * Used for inflating, resources and species-name lookups.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final ActionListener actionListener;
    /**
     * Current data; sheetIndex and expandAllSheets look sheets up in it with indexOf and equals.
     */
    private List<FieldSheet> sheets;
    /**
     * Per-sheet copies that the filter reads, so filtering always starts from the full data and
     * not from an earlier filtered result.
     */
    private List<FieldSheet> originalSheets;
    /**
     * Flat rows: each FieldSheetItem header, followed by its RecordListItem rows only while the
     * header is selected.
     */
    private List<Section> displayItems;
    /**
     * Counter shown on each record row, keyed by record id.
     */
    private Map<String, Integer> recordNumbers;
    private Map<String, LIFER_FLAG> liferFlags;
    /**
     * Every RecyclerView this adapter is attached to, kept so expandSectionInViews can reach
     * visible header holders.
     */
    private List<RecyclerView> recyclerViews;
    /**
     * Created on first getFilter call and reused afterwards.
     */
    private SheetFilter filter;
    private ExpansionListener expansionListener;

    /**
     * Builds displayItems from this.sheets, so highlighted sheets are open from the first layout;
     * recordNumbers is copied, while liferFlags is kept as passed.
     */
    ExpandableFieldSheetAdapter(
            Context context,
            List<FieldSheet> sheets,
            Map<String, Integer> recordNumbers,
            Map<String, LIFER_FLAG> liferFlags,
            ActionListener actionListener) {
        this.sheets = new ArrayList<>(sheets);
        this.liferFlags = liferFlags;
        originalSheets = new ArrayList<>();
        for (FieldSheet sheet : this.sheets) {
            originalSheets.add(new FieldSheet(sheet));
        }
        displayItems = buildItems(this.sheets);
        this.recordNumbers = new HashMap<>(recordNumbers);
        recyclerViews = new ArrayList<>();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.actionListener = actionListener;
    }

    /**
     * Inflates the view of a record item
     * @param parent Parent (container) of the record view
     * @return Recycler view holder of the record view
     */
    private RecordViewHolder createRecordViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.record_item, parent, false);
        return new RecordViewHolder(view);
    }

    /**
     * Highlighted sheets start expanded. Their records follow the header and carry the header's
     * position and the record index j.
     */
    private List<Section> buildItems(List<FieldSheet> sheets) {
        List<Section> result = new ArrayList<>();
        int numSheets = sheets.size();
        for (int i = 0; i < numSheets; i++) {
            FieldSheet sheet = sheets.get(i);
            FieldSheetItem item = new FieldSheetItem(sheet);
            result.add(item);
            if (item.isHighlighted()) {
                item.setSelected(true);
                int numObservations = item.getRecords().size();
                for (int j = 0; j < numObservations; j++) {
                    // result.size() - 1 - j is the header's index: with the header at 4, record 0
                    // is added when size is 5 (5-1-0=4) and record 1 when size is 6 (6-1-1=4).
                    result.add(new RecordListItem(
                            item.getRecords().get(j), result.size() - 1 - j, j));

                }
            }
        }
        return result;
    }

    /**
     * Sets the data of the view that shows a record.
     * @param viewHolder Viewholder that has the record layout ids
     * @param data Record to present
     */
    private void bindRecordViewHolder(
            RecordViewHolder viewHolder, Object data) {
        Record record = (Record) data;
        // Offset of the device zone at the record's date; the zone is added to the text only when
        // the stored offset differs from it.
        long defaultTimeZone = TimeZoneUtils.getMinuteOffset(record.date);
        String dateAndTime;
        if (record.timeZoneOffset != defaultTimeZone) {
            dateAndTime = DateUtils.getPrettyDateAndTimeWithTimeZone(
                    context, record.date, record.timeZoneOffset);
        } else {
            dateAndTime = DateUtils.getPrettyDateAndTime(context, record.date);
        }
        String speciesName =
                SpeciesViewHolder.getSpeciesName(context, record.species.id);

        viewHolder.getSpeciesName().setText(speciesName);
        viewHolder.getDate().setText(dateAndTime);

        // Seen records hide the heard icon, so only unseen records show it.
        if (record.seen) {
            viewHolder.getHeardIcon().setVisibility(View.GONE);
        } else {
            viewHolder.getHeardIcon().setVisibility(View.VISIBLE);
        }

        // hasNotification is a boxed Boolean; null is treated as false.
        if (record.hasNotification != null && record.hasNotification) {
            viewHolder.getCauseIcon().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getCauseIcon().setVisibility(View.GONE);
        }

        Integer recordNumber = this.recordNumbers.get(record.id);
        // A missing or zero number both blank the counter, so a reused holder never keeps the text
        // of a previous record.
        if (recordNumber != null && recordNumber != 0) {
            viewHolder.getUniqueCounter().setText(String.valueOf(recordNumber));
        } else {
            viewHolder.getUniqueCounter().setText("");
        }

        int textColor;
        // Gold marks a BirdRalrodex lifer and silver a regional lifer. Anything else, or no flag at
        // all, uses the normal text colour.
        if (this.liferFlags.containsKey(record.id)) {
            switch (this.liferFlags.get(record.id)) {
                case BIRDLASSER_LIFER:
                    textColor =
                            ContextCompat.getColor(context, R.color.gold);
                    break;
                case REGIONAL_LIFER:
                    textColor =
                            ContextCompat.getColor(context, R.color.silver);
                    break;
                default:
                    textColor =
                            ContextCompat.getColor(
                                    context, R.color.primary_text);
                    break;
            }
        } else {
            textColor = ContextCompat.getColor(context, R.color.primary_text);
        }

        viewHolder.getSpeciesName().setTextColor(textColor);
    }

    /**
     * Forwards the record duplicate event to the action listener.
     * @param value Record to duplicate
     */
    private void dispatchRecordDuplicate(RecordListItem value) {
        Record record = value.getRecord();
        actionListener.onRecordLongClick(
                record, value.getSize(), value.getPosition());
    }

    /**
     * Index in the sheet list of the sheet whose header is at or above the given position.
     */
    private int sheetIndex(int position) {
        while (!(getSection(position) instanceof FieldSheetItem)) position--;
        // The loop above walks up from position, so a record row resolves to the header it sits
        // under; it relies on a header existing at or above position, and indexOf gives -1 when no
        // entry of sheets equals that header's sheet.
        return sheets.indexOf(((FieldSheetItem) getSection(position)).getSheet());
    }

    /**
     * Forwards the record delete event to the action listener.
     * @param value Record that wants deletion.
     * @param idx Position in the list
     */
    private void dispatchRecordDelete(RecordListItem value, int idx) {
        Record record = value.getRecord();
        // Sends the sheet index together with the raw adapter position of the record row.
        actionListener.onRecordClick(record, sheetIndex(idx), idx);
    }

    /**
     * Sets the data of the section view that shows a field sheet.
     * @param viewHolder Viewholder that has the section layout ids
     * @param data Field sheet to present
     */
    private void bindSectionViewHolder(
            FieldSheetViewHolder viewHolder, Object data) {
        FieldSheet sheet = (FieldSheet) data;

        AppCompatImageView arrow = viewHolder.getDropdownArrow();
        Drawable arrowDrawable;
        // Follows the holder's expanded flag, which onBindViewHolder sets from the item's
        // selection just before this method runs.
        if (viewHolder.isExpanded()) {
            arrowDrawable =
                    AppCompatResources.getDrawable(
                            context, R.drawable.ic_expand_less);
        } else {
            arrowDrawable =
                    AppCompatResources.getDrawable(
                            context, R.drawable.ic_expand_more);
        }
        arrow.setImageDrawable(arrowDrawable);

        String location = LocatioName.getNameFromPentad(context, sheet.pentad);
        // Falls back to the raw pentad code when no name is found or the application setting turns
        // location names off.
        if (TextUtils.isEmpty(location)
                || !RalrodexApplication.getInstance().isEnableLocationName()) {
            location = sheet.pentad;
        }
        viewHolder.getPentad().setText(location);

        String startDate =
                DateUtils.getPrettyDateOnly(context, sheet.startDate);
        viewHolder.getStartDate().setText(startDate);

        Resources res = context.getResources();
        String species =
                res.getQuantityString(R.plurals.species,
                        sheet.totalSpecies, sheet.totalSpecies);
        viewHolder.getSpecies().setText(species);

        String obs =
                res.getQuantityString(
                        R.plurals.observations,
                        sheet.recordCount, sheet.recordCount);
        viewHolder.getObservations().setText(obs);

        // Adds the running visit (now minus the entry time, when that is positive) to the stored
        // time; entered 10 minutes ago with 20 minutes stored gives 30 minutes, and a sheet with
        // no timer shows zero.
        long totalTime = 0;
        FieldSheetTimer sheetTimer =
                FieldSheetTimer.getFieldSheetTimer(context, sheet.id);
        if (sheetTimer != null) {
            if (sheetTimer.timeEnteredPentad > 0) {
                totalTime = new Date().getTime() - sheetTimer.timeEnteredPentad;
            }
            if (sheetTimer.timeInPentad.longValue() > 0) {
                totalTime = totalTime + sheetTimer.timeInPentad.longValue();
            }
        }

        viewHolder.getTimeInPentad().setText(
                DateUtils.getPrettyTimeSpent(totalTime,
                        context.getResources().getString(
                                R.string.common_pentad_time)));

        String submissionText;
        int color;
        // Submitted is checked first, so a sheet that is both submitted and pending shows as
        // submitted.
        if (sheet.submitted) {
            viewHolder.getRemainingDays().setVisibility(View.VISIBLE);
            submissionText =
                    context.getResources().getString(R.string.common_submitted);
            viewHolder.getRemainingDays().setText(submissionText);
            color = R.color.ralrodex_green_A400;
            viewHolder.getRemainingDays().setTextColor(
                    ContextCompat.getColor(context, color));
        } else if (sheet.pending) {
            viewHolder.getRemainingDays().setVisibility(View.VISIBLE);
            submissionText =
                    context.getResources().getString(R.string.common_pending);
            viewHolder.getRemainingDays().setText(submissionText);
            color = R.color.ralrodex_orange_A400;
            viewHolder.getRemainingDays().setTextColor(
                    ContextCompat.getColor(context, color));
        } else {
            final long MILLISECONDS_IN_A_DAY = 86400000L;
            // Day count starting at 1 on the start day: a start 30 hours ago gives 30/24 = 1, plus
            // 1 = 2, which is shown; a start 5 days and 1 hour ago gives 6, which hides the label.
            long days = ((System.currentTimeMillis()
                    - sheet.startDate.getTime()) / MILLISECONDS_IN_A_DAY) + 1;
            if (days > 5) {
                viewHolder.getRemainingDays().setVisibility(View.GONE);
            } else {
                viewHolder.getRemainingDays().setVisibility(View.VISIBLE);
                submissionText =
                        context.getResources()
                                .getString(R.string.days_remaining, days);
                viewHolder.getRemainingDays().setText(submissionText);
            }
            // The colour is set even when the label is hidden, so a reused holder does not keep
            // green or orange.
            color = R.color.secondary_text;
            viewHolder.getRemainingDays().setTextColor(
                    ContextCompat.getColor(context, color));
        }
    }

    /**
     * Forwards the field sheet submit event to the action listener.
     * @param value Field sheet that wants submitting.
     * @param idx The position of the field sheet in the list.
     */
    private void dispatchSheetSubmit(FieldSheetItem value, int idx) {
        FieldSheet sheet = value.getSheet();
        actionListener.onSheetSubmit(sheet, idx);
    }

    private void collapseSection(
            FieldSheetItem item, int position, boolean uiUpdate) {
        // Only a selected header has record rows after it, so a second collapse cannot remove the
        // next header's rows.
        if (item.isSelected()) {
            item.setSelected(false);
            List<Record> records = item.getRecords();
            if (records != null) {
                // Removing from the last record back keeps the lower indices in place; with the
                // header at 2 and three records, rows 5, 4 and then 3 are removed.
                for (int i = records.size() - 1; i >= 0; i--) {
                    displayItems.remove(position + i + 1);
                    notifyItemRemoved(position + i + 1);
                }
            }

            if (uiUpdate && expansionListener != null) {
                // Subtracting the record rows above turns the position into the header's ordinal.
                int recordsCount = countRecordsBefore(position);
                int sectionIndex = position - recordsCount;
                expansionListener.onGroupCollapsed(sectionIndex);
            }
            // Rebinds the header so the arrow reflects the new state.
            notifyItemChanged(position);
        }
    }

    private void expandSheet(FieldSheet sheet) {
        // When the sheet has no shown header, findSection gives null and indexOf then gives -1.
        FieldSheetItem item = findSection(sheet);
        int position = displayItems.indexOf(item);
        if (position == -1) {
            return;
        }
        expandSectionInViews(item, position);
    }

    /**
     * Inflates the view of the field sheet item
     * @param parent Parent (container) of the section view
     * @return Recycler view holder of the section, only holds the layout ids of
     * the section view
     */
    private FieldSheetViewHolder createSectionViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.fieldsheet_section, parent, false);
        return new FieldSheetViewHolder(view);
    }

    /**
     * Linear scan for the first header whose sheet equals value, using FieldSheet.equals; null
     * when none matches.
     */
    private FieldSheetItem findSection(FieldSheet value) {
        int count = displayItems.size();
        for (int i = 0; i < count; i++) {
            Object item = displayItems.get(i);
            if (item instanceof FieldSheetItem) {
                FieldSheetItem fsItem = (FieldSheetItem) item;
                if (fsItem.getSheet().equals(value)) {
                    return fsItem;
                }
            }
        }
        return null;
    }

    /**
     * Carries each header's selection across a data update by matching sheet ids between the new
     * headers and the current displayItems.
     */
    private List<Section> reinsertExpandedChildren(List<Section> newItems) {
        for (int i = 0; i < newItems.size(); i++) {
            Object newItem = newItems.get(i);
            if (newItem instanceof FieldSheetItem) {
                for (Section section : displayItems) {
                    if (section instanceof FieldSheetItem) {
                        FieldSheetItem item =
                                (FieldSheetItem) section;
                        if (((FieldSheetItem)
                                newItems.get(i)).getSheet().id.equals(
                                        item.getSheet().id)) {
                            FieldSheetItem newFsItem =
                                    (FieldSheetItem) newItems.get(i);
                            newFsItem.setSelected(item.isSelected());
                            if (item.isSelected()) {
                                int obsCount = newFsItem.getRecords().size();
                                for (int j = 0; j < obsCount; j++) {
                                    Record record =
                                            newFsItem.getRecords().get(j);
                                    // Records go right after header i and take i as their header
                                    // position; later iterations skip them because they are not
                                    // headers, and i is already final because earlier headers'
                                    // rows were inserted before it.
                                    newItems.add(i + 1 + j,
                                            new RecordListItem(record, i, j));
                                }
                            }
                        }
                    }
                }
            }
        }
        return newItems;
    }

    /**
     * Forwards the record submit event to the action listener.
     * @param value Record that wants submitting
     */
    private void dispatchRecordSubmit(RecordListItem value) {
        Record record = value.getRecord();
        actionListener.onRecordDelete(record);
    }

    /**
     * Forwards the record selected event to the action listener.
     * @param value Record that wants viewing
     * @param idx Position in the list
     */
    private void dispatchRecordSelect(RecordListItem value, int idx) {
        Record record = value.getRecord();
        actionListener.onRecordSelect(record, sheetIndex(idx));
    }

    /**
     * Forwards the field sheet date edit event to the action listener.
     * @param value Field sheet whose date wants editing.
     * @param idx The position of the field sheet in the list.
     */
    private void dispatchSheetEditDate(FieldSheetItem value, int idx) {
        FieldSheet sheet = value.getSheet();
        actionListener.onSheetClick(sheet, idx);
    }

    /**
     * The guard keeps an already open header from getting a second set of record rows; records are
     * inserted in order right after position, each carrying position and its own index.
     */
    private void expandSection(
            FieldSheetItem item, int position, boolean uiUpdate) {
        if (!item.isSelected()) {
            item.setSelected(true);
            List<Record> records = item.getRecords();
            if (records != null) {
                int size = records.size();
                for (int i = 0; i < size; i++) {
                    displayItems.add(
                            position + i + 1,
                            new RecordListItem(
                                    records.get(i), position, i));
                    notifyItemInserted(position + i + 1);
                }
            }

            // uiUpdate is false on the programmatic paths, so only user-driven expansion reaches
            // the listener.
            if (uiUpdate && expansionListener != null) {
                int recordsCount = countRecordsBefore(position);
                int sectionIndex = position - recordsCount;
                expansionListener.onGroupExpanded(sectionIndex);
            }

            notifyItemChanged(position);
        }
    }

    /**
     * Iterates sheets, not displayItems, so each sheet is matched by equals; expandSheet skips
     * sheets without a shown header.
     */
    private void expandAllSheets() {
        for (FieldSheet sheet : sheets) {
            expandSheet(sheet);
        }
    }

    /**
     * Does nothing when no RecyclerView is attached. A visible header holder is marked expanded in
     * each view, but records are inserted on the first pass only, because expandSection returns
     * early once the item is selected.
     */
    private void expandSectionInViews(FieldSheetItem item, int position) {
        for (RecyclerView view : recyclerViews) {
            FieldSheetViewHolder holder =
                    (FieldSheetViewHolder)
                            view.findViewHolderForAdapterPosition(position);
            if (holder != null && !holder.isExpanded()) {
                holder.setExpanded(true);
            }
            expandSection(item, position, false);
            item.setSelected(true);
        }
    }

    /**
     * Keys are header ordinals and values are their selection; rows [H, r, r, H] give keys 0 and
     * 1, for positions 0 and 3 (3 minus 2 records).
     */
    private HashMap<Integer, Boolean> buildExpandedStateMap() {
        HashMap<Integer, Boolean> stateMap = new HashMap<>();
        int recordListItems = 0;
        for (int i = 0, size = displayItems.size(); i < size; i++) {
            if (displayItems.get(i) != null) {
                Object item = getSection(i);
                if (item instanceof FieldSheetItem) {
                    FieldSheetItem parentItem = (FieldSheetItem) item;
                    stateMap.put(i - recordListItems, parentItem.isSelected());
                } else {
                    recordListItems++;
                }
            }
        }
        return stateMap;
    }

    /**
     * Forwards the field sheet delete event to the action listener.
     * @param value Field sheet that wants deletion
     * @param idx Position in the list
     */
    private void dispatchSheetDelete(FieldSheetItem value, int idx) {
        FieldSheet sheet = value.getSheet();
        actionListener.onSheetDelete(sheet, idx);
    }

    /**
     * Counts all of the expanded children before the given position in the
     * RecycleView.
     * @param position Position to stop counting records before
     * @return Number of children records before the given position
     */
    private int countRecordsBefore(int position) {
        // Counts the non-header rows above position; position minus this count is the header's
        // ordinal.
        if (position == 0) {
            return 0;
        }
        int records = 0;
        for (int i = 0; i < position; i++) {
            Section current = getSection(i);
            if (!(current instanceof FieldSheetItem)) {
                records++;
            }
        }
        return records;
    }

    /**
     * Returns the adapter position of the header with the given ordinal: for rows [H, r, H] and
     * sectionIndex 1, the count reaches 2 at row 2, which is returned; -1 when there are fewer
     * headers.
     */
    private int findSectionPosition(final int sectionIndex) {
        int count = displayItems.size();
        int numSections = 0;
        for (int i = 0; i < count; i++) {
            Object item = displayItems.get(i);
            if (item instanceof FieldSheetItem) {
                numSections++;
            } else {
                continue;
            }

            if (numSections > sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called from the header holder; the last argument is true so the expansion listener hears of
     * it.
     */
    @Override
    public void onExpand(int position) {
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            expandSection((FieldSheetItem) item, position, true);
        }
    }

    /**
     * sectionIndex must name a shown header, since a -1 position from findSectionPosition reaches
     * List.get in getSection.
     */
    public void setExpanded(final int sectionIndex, boolean expand) {
        int position = findSectionPosition(sectionIndex);
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            FieldSheetItem fsItem = (FieldSheetItem) item;
            if (expand) {
                fsItem.setSelected(true);
            } else {
                expandSectionInViews(fsItem, position);
            }
        }
    }

    /**
     * Reads the map written by saveExpandedState under the same key and applies it to the current
     * rows, adding or removing record rows without per-row notifications.
     */
    public void restoreExpandedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey(
                "ExpandableRecyclerAdapter.ExpandedStateMap")) {
            HashMap<Integer, Boolean> expandedStateMap =
                    (HashMap<Integer, Boolean>)
                            savedInstanceState.getSerializable(
                                    "ExpandableRecyclerAdapter.ExpandedStateMap");

            int recordListItems = 0;
            int numberOfGroupsExpanded = 0;
            for (int i = 0; i < displayItems.size(); i++) {
                Object item = getSection(i);
                if (item instanceof FieldSheetItem) {
                    FieldSheetItem parentItem = (FieldSheetItem) item;
                    if (expandedStateMap != null &&
                            expandedStateMap.containsKey(i - recordListItems)) {
                        parentItem.setSelected(
                                expandedStateMap.get(i - recordListItems));
                        // Highlighted headers already have their rows from buildItems, so rows are
                        // only added for the others.
                        if (parentItem.isSelected() &&
                                !parentItem.isHighlighted()) {
                            List<Record> parentWrapperList =
                                    parentItem.getRecords();
                            if (parentWrapperList != null) {
                                int numberOfChildren =
                                        parentWrapperList.size();
                                for (int j = 0; j < numberOfChildren; j++) {
                                    // i is advanced before each insert so the record lands right
                                    // after the previous one; i - j - 1 is the header's position:
                                    // header at 3 gives i = 4 for j = 0 and i = 5 for j = 1, both
                                    // giving 3.
                                    i++;
                                    recordListItems++;
                                    displayItems.add(
                                            i,
                                            new RecordListItem(
                                                    parentWrapperList.get(j),
                                                    i - j - 1, j));

                                }
                            }
                        } else if (!parentItem.isSelected() &&
                                parentItem.isHighlighted()) {
                            // A highlighted header saved as collapsed loses the rows that
                            // buildItems placed after it.
                            int numberOfChildren =
                                    parentItem.getRecords().size();
                            for (int j = 0; j < numberOfChildren; j++) {
                                displayItems.remove(i + 1);
                            }
                        }
                    }
                    numberOfGroupsExpanded++;
                } else {
                    recordListItems++;
                }
            }

            // One full refresh covers all rows that were added or removed above.
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the rows for the new data, keeps open headers open, and animates the change with a
     * diff.
     */
    public void updateData(
            List<FieldSheet> items,
            Map<String, Integer> recordNumbers,
            Map<String, LIFER_FLAG> liferFlags) {
        List<Section> newItems = buildItems(items);
        newItems = reinsertExpandedChildren(newItems);

        // The diff must be computed before the fields are replaced, since it compares the current
        // rows and current record numbers with the new ones.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(
                new FieldSheetDiffCallback(
                        displayItems, newItems,
                        this.recordNumbers, recordNumbers));

        this.sheets = new ArrayList<>(items);
        this.originalSheets = new ArrayList<>();
        for (FieldSheet sheet : this.sheets) {
            this.originalSheets.add(new FieldSheet(sheet));
        }
        this.displayItems = newItems;
        this.recordNumbers = new HashMap<>(recordNumbers);
        this.liferFlags = liferFlags;

        // Dispatched after displayItems is replaced, so the item counts and bindings that the
        // updates trigger read the new list.
        diff.dispatchUpdatesTo(this);
    }

    /**
     * Rebinds only header rows, whose elapsed time and day count depend on the current clock.
     */
    public void refreshSections() {
        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i) instanceof FieldSheetItem) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onCollapse(int position) {
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            collapseSection((FieldSheetItem) item, position, true);
        }
    }

    public void saveExpandedState(Bundle outState) {
        final String EXPANDED_STATE_MAP =
                "ExpandableRecyclerAdapter.ExpandedStateMap";
        // Stores the ordinal-to-selection map under the key that restoreExpandedState reads.
        outState.putSerializable(EXPANDED_STATE_MAP, buildExpandedStateMap());
    }

    @Override
    public void duplicate(int position) {
        // The empty branch ignores -1 and out-of-range positions; header rows are ignored as well.
        if (position == -1 || position >= displayItems.size()) {
        } else {
            Object item = getSection(position);
            if (item instanceof RecordListItem) {
                dispatchRecordDuplicate((RecordListItem) item);
            }
        }
    }

    @Override
    public void delete(int position) {
        // Same guard as duplicate; only record rows are forwarded, together with their adapter
        // position.
        if (position == -1 || position >= displayItems.size()) {
        } else {
            Object item = getSection(position);
            if (item instanceof RecordListItem) {
                dispatchRecordDelete((RecordListItem) item, position);
            }
        }
    }

    @Override
    public void edit(int position) {
        // Same guard as duplicate; the position is turned into a sheet index before being
        // forwarded.
        if (position == -1 || position >= displayItems.size()) {
        } else {
            Object item = getSection(position);
            if (item instanceof RecordListItem) {
                dispatchRecordSelect((RecordListItem) item, position);
            }
        }
    }

    @Override
    public void submit(int position) {
        // Same guard as duplicate; only the record is forwarded.
        if (position == -1 || position >= displayItems.size()) {
        } else {
            Object item = getSection(position);
            if (item instanceof RecordListItem) {
                dispatchRecordSubmit((RecordListItem) item);
            }
        }
    }

    @Override
    public void onSubmit(int position) {
        // Header-row action; the adapter position of the header is passed on unchanged.
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            dispatchSheetSubmit((FieldSheetItem) item, position);
        }
    }

    @Override
    public void onEditDate(int position) {
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            dispatchSheetEditDate((FieldSheetItem) item, position);
        }
    }

    @Override
    public Filter getFilter() {
        // Created lazily; later calls return the same instance.
        if (this.filter == null) {
            this.filter = new SheetFilter();
        }
        return this.filter;
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Throws for -1 and positions past the end instead of returning a type.
        if (position == -1 || position >= displayItems.size()) {
            throw new IllegalStateException("Index out of bounds, getItemViewType");
        }

        // Type 0 is a header and 1 is a record; onCreateViewHolder depends on these same values.
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            viewType = 0;
        } else if (item != null) {
            viewType = 1;
        } else {
            throw new IllegalStateException("Null object added");
        }

        return viewType;
    }

    @Override
    public void onDelete(int position) {
        Object item = getSection(position);
        if (item instanceof FieldSheetItem) {
            dispatchSheetDelete((FieldSheetItem) item, position);
        }
    }

    @Override
    public Section getSection(int position) {
        // List.get throws for positions outside the list.
        return displayItems.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registered so programmatic expansion can reach the holders shown in this view.
        recyclerViews.add(recyclerView);
    }

    @Override
    public void onBindViewHolder(
            @NonNull RecyclerView.ViewHolder viewHolder, int position) {
        Object objViewHolder = getSection(position);
        if (objViewHolder instanceof FieldSheetItem) {
            FieldSheetViewHolder holder = (FieldSheetViewHolder) viewHolder;
            // bindItemClick is only called when the holder reports it can expand.
            if (holder.isExpandable()) {
                holder.bindItemClick();
            }
            FieldSheetItem fsItem =
                    (FieldSheetItem) objViewHolder;
            // Set before binding because bindSectionViewHolder picks the arrow from the holder's
            // expanded flag.
            holder.setExpanded(fsItem.isSelected());
            bindSectionViewHolder(holder, fsItem.getSheet());
        } else if (objViewHolder != null) {
            RecordViewHolder holder = (RecordViewHolder) viewHolder;
            RecordListItem recListItem =
                    (RecordListItem) objViewHolder;
            bindRecordViewHolder(holder, recListItem.getRecord());
        } else {
            throw new IllegalStateException("Incorrect ViewHolder found");
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            FieldSheetViewHolder sectionViewHolder =
                    createSectionViewHolder(parent);
            // Both holder types call back into this adapter, which maps positions to rows before
            // notifying ActionListener.
            sectionViewHolder.setListener(this);
            viewHolder = sectionViewHolder;
        } else if (viewType == 1) {
            RecordViewHolder recordViewHolder = createRecordViewHolder(parent);
            recordViewHolder.setListener(this);
            viewHolder = recordViewHolder;
        } else {
            throw new IllegalStateException("Incorrect ViewType found");
        }
        return viewHolder;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops expandSectionInViews from touching a view that is gone.
        recyclerViews.remove(recyclerView);
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread, so displayItems is only replaced in publishResults.
     */
    private class SheetFilter extends Filter {
        /**
         * Null when the value is not a List; entries that are not Section objects are dropped.
         */
        private List<Section> toItemList(Object value) {
            List<Section> result = null;
            if (value instanceof List) {
                result = new ArrayList<>();
                Object[] values = ((List<?>) value).toArray();
                for (Object v : values) {
                    Section item = asItem(v);
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
            return result;
        }

        private Section asItem(Object value) {
            Section result = null;
            if (value instanceof Section) {
                result = (Section) value;
            }
            return result;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<FieldSheet> newImmutableItems;
            // An empty constraint shows every sheet in its stored order; only filtered results are
            // sorted.
            if (constraint.length() == 0) {
                newImmutableItems = originalSheets;
            } else {
                newImmutableItems = new ArrayList<>();
                // Lower-cased and split on single spaces; the empty pieces that repeated spaces
                // produce are skipped below.
                String[] words =
                        TextUtils.split(
                                constraint.toString().toLowerCase(), " ");
                for (FieldSheet sheet : originalSheets) {
                    // Each sheet is copied with a new record list, so filtering never adds to or
                    // removes from the records in originalSheets.
                    FieldSheet newSheet = new FieldSheet(sheet);
                    newSheet.records = new ArrayList<>();
                    for (Record observation : sheet.records) {
                        int matchings = 0;
                        for (String word : words) {
                            if (!TextUtils.isEmpty(word)) {
                                String speciesName =
                                        SpeciesViewHolder.getSpeciesName(
                                                context,
                                                observation.species.id);
                                // One matching word is enough: "cape robin" keeps a record whose
                                // species name contains either word, ignoring case.
                                if (speciesName != null &&
                                        speciesName.toUpperCase()
                                                .contains(word.toUpperCase())) {
                                    matchings++;
                                }
                            }
                        }
                        if (matchings > 0) {
                            newSheet.records.add(observation);
                        }
                    }
                    // Sheets with no matching record are left out entirely.
                    if (newSheet.records.size() > 0) {
                        newImmutableItems.add(newSheet);
                    }
                }
                // Sorted by FieldSheet's natural ordering.
                Collections.sort(newImmutableItems);
            }
            List<Section> newItems = ExpandableFieldSheetAdapter.this.buildItems(
                    newImmutableItems);
            results.values = newItems;
            results.count = newItems.size();
            return results;
        }

        @Override
        protected void publishResults(
                CharSequence constraint, FilterResults results) {
            // A non-empty result replaces the rows, refreshes the list and then opens every sheet;
            // an empty result clears the list.
            if (results.count > 0) {
                List<Section> newItems =
                        toItemList(results.values);
                if (newItems != null && newItems.size() > 0) {
                    displayItems = newItems;
                    notifyDataSetChanged();
                    // Runs after the refresh; headers that are already selected, such as
                    // highlighted ones, are left as they are by expandSection.
                    expandAllSheets();
                    return;
                }
            }
            // The count is taken before the list is cleared so the removal covers every previous
            // row.
            int prevSize = getItemCount();
            displayItems = new ArrayList<>();
            notifyItemRangeRemoved(0, prevSize);
        }
    }
}
