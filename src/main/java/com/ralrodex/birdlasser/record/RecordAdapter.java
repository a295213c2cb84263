/*
 * Shows a user's records as rows with species name, date, status icons and a count, and lets a
 * text search on species name narrow the rows. It keeps two lists: allRecords is the full set from
 * the caller, and records is what is shown. Binding and clicks read records, while the filter
 * searches allRecords and replaces records. updateRecords brings in new data through a computed
 * diff. Row taps and overflow menu choices report the record and its adapter position through
 * RecordActionListener.
 */
package com.ralrodex.birdlasser.record;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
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
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.record.MediaItem;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> implements Filterable {

    private final RecordActionListener listener;
    private final Context appContext;
    /**
     * The rows on screen; equal to allRecords until a filter narrows them.
     */
    private List<Record> records;
    /**
     * The full list that every filter run searches; set only in the constructor and in
     * updateRecords.
     */
    private List<Record> allRecords;
    /**
     * Keyed by record id; a missing or zero count leaves the counter blank.
     */
    private Map<String, Integer> uniqueCounts;
    /**
     * Keyed by record id; picks the colour of the species name.
     */
    private Map<String, LIFER_FLAG> lifers;
    private RecordFilter filter;

    /**
     * Records and counts are copied into new collections, so later changes to the caller's
     * collections do not alter the rows; the lifers map is kept as given. The application context
     * is stored instead of the activity.
     */
    RecordAdapter(Activity activity, RecordActionListener listener, List<Record> records,
                  Map<String, Integer> uniqueCounts, Map<String, LIFER_FLAG> lifers) {
        this.appContext = activity.getApplicationContext();
        this.records = new ArrayList<>(records);
        this.allRecords = new ArrayList<>(records);
        this.uniqueCounts = new HashMap<>(uniqueCounts);
        this.listener = listener;
        this.lifers = lifers;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        final Record record = this.records.get(position);
        final String speciesName = SpeciesViewHolder.getSpeciesName(this.appContext, record.species.id);
        // Compared in the same units as record.timeZoneOffset. For example, a record stored with
        // 120 while the device offset at that date is 60 is shown with its own time zone.
        final long timeZoneOffset = TimeZoneUtils.getMinuteOffset(record.date);

        final String dateStr;
        // Does the record's offset differ from the device's offset at that date?
        if (record.timeZoneOffset != timeZoneOffset) {
            // Yes, show the date with the record's time zone
            dateStr = DateUtils.getPrettyDateAndTimeWithTimeZone(this.appContext, record.date, record.timeZoneOffset);
        } else {
            // No, the device's time zone applies so no offset is required
            dateStr = DateUtils.getPrettyDateAndTime(this.appContext, record.date);
        }

        holder.getSpeciesName().setText(speciesName);
        holder.getDate().setText(dateStr);

        // Each icon is set both ways because holders are recycled; setting only one side would
        // carry an icon over from an earlier row. Unseen records show the heard icon.
        if (record.seen) {
            holder.getHeardIcon().setVisibility(View.GONE);
        } else {
            holder.getHeardIcon().setVisibility(View.VISIBLE);
        }

        // hasNotification is a Boolean that can be null, and null is treated as false.
        if (record.hasNotification != null && record.hasNotification) {
            holder.getCauseIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getCauseIcon().setVisibility(View.GONE);
        }

        // MediaItem is queried on every bind to check whether this record id has attachments.
        if (MediaItem.hasMediaItemsForRecord(this.appContext, record.id)) {
            holder.getAttachmentIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getAttachmentIcon().setVisibility(View.GONE);
        }

        final Integer uniqueCount = this.uniqueCounts.get(record.id);
        if (uniqueCount != null && uniqueCount != 0) {
            holder.getUniqueCounter().setText(String.valueOf(uniqueCount));
        } else {
            holder.getUniqueCounter().setText("");
        }

        // BIRDLASSER_LIFER is gold, REGIONAL_LIFER is silver, and any other flag or a missing
        // entry gets the primary text colour. The reset is needed so recycled rows do not keep an
        // old colour.
        if (lifers.containsKey(record.id)) {
            LIFER_FLAG flag = lifers.get(record.id);
            switch (flag) {
                case BIRDLASSER_LIFER:
                    holder.getSpeciesName().setTextColor(ContextCompat.getColor(this.appContext, R.color.gold));
                    break;
                case REGIONAL_LIFER:
                    holder.getSpeciesName().setTextColor(ContextCompat.getColor(this.appContext, R.color.silver));
                    break;
                default:
                    holder.getSpeciesName().setTextColor(ContextCompat.getColor(this.appContext, R.color.primary_text));
                    break;
            }
        } else {
            holder.getSpeciesName().setTextColor(ContextCompat.getColor(this.appContext, R.color.primary_text));
        }
    }

    /**
     * The diff is computed between the shown list and the new one before the fields change. It is
     * dispatched afterwards so the RecyclerView finds the new sizes when it asks. Replacing
     * records with the full new list also drops any active filter.
     */
    public void updateRecords(List<Record> records, Map<String, Integer> uniqueCounts, Map<String, LIFER_FLAG> lifers) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RecordDiffCallback(this.records, records,
                this.uniqueCounts, uniqueCounts));
        this.allRecords = new ArrayList<>(records);
        this.records = new ArrayList<>(records);
        this.uniqueCounts = new HashMap<>(uniqueCounts);
        this.lifers = lifers;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * One filter is created on first request and reused after that.
     */
    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new RecordFilter();
        }

        return this.filter;
    }

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item, parent, false);
        return new RecordViewHolder(v);
    }

    interface RecordActionListener {
        void onRecordEdit(Record record, int position);

        void onRecordDuplicate(Record record, int position);

        void onRecordDelete(Record record, int position);
    }

    /**
     * Following Filter's contract, performFiltering runs on a worker thread and publishResults on
     * the UI thread. Only publishResults replaces records and notifies the adapter.
     */
    private class RecordFilter extends Filter {

        @Nullable
        private Record toRecord(Object obj) {
            if (obj instanceof Record) {
                return (Record) obj;
            } else {
                return null;
            }
        }

        @Nullable
        private List<Record> toRecordList(Object obj) {
            List<Record> records;

            if (obj instanceof List) {
                records = new ArrayList<>();
                final Object[] objArray = ((List) obj).toArray();

                for (Object o : objArray) {
                    final Record record = toRecord(o);
                    if (record != null) {
                        records.add(record);
                    }
                }
                return records;
            } else {
                return null;
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            int count;
            // An empty constraint returns the full list in its original order, unsorted.
            if (constraint.length() == 0) {
                results.values = RecordAdapter.this.allRecords;
                count = RecordAdapter.this.allRecords.size();
            } else {
                final List<Record> matches = new ArrayList<>();
                // Splits on single spaces. A record matches when any non-empty part appears
                // anywhere in its species name, ignoring case. For example, "grey hero" gives
                // "grey" and "hero": "Grey Heron" matches both, and "Purple Heron" matches "hero",
                // so both records are kept.
                final String[] parts = TextUtils.split(constraint.toString().toLowerCase(), " ");

                for (Record record : RecordAdapter.this.allRecords) {
                    int matchCount = 0;
                    for (String part : parts) {
                        if (TextUtils.isEmpty(part)) {
                            // Blank spaces cause an empty part because of the split
                            continue;
                        }

                        final String speciesName = SpeciesViewHolder.getSpeciesName(RecordAdapter.this.appContext, record.species.id);
                        // Upper-casing both sides makes the comparison case-insensitive, whatever
                        // case the name has.
                        if (speciesName != null && !TextUtils.isEmpty(speciesName) && speciesName.toUpperCase().contains(part.toUpperCase())) {
                            matchCount++;
                        }
                    }
                    if (matchCount > 0) {
                        matches.add(record);
                    }
                }

                // Matches are sorted by Record's natural ordering, unlike the unfiltered list.
                Collections.sort(matches);
                results.values = matches;
                count = matches.size();
            }

            results.count = count;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A zero count or a non-list value empties the rows. Otherwise all old rows are
            // removed and all new ones inserted: with 10 rows shown and 3 matches, range 0 to 10
            // is removed and 0 to 3 inserted, with no per-row diff.
            if (results.count > 0) {
                final List<Record> records = toRecordList(results.values);
                if (records == null) {
                    final int oldCount = RecordAdapter.this.getItemCount();
                    RecordAdapter.this.records = new ArrayList<>();
                    RecordAdapter.this.notifyItemRangeRemoved(0, oldCount);
                } else {
                    final int oldCount = RecordAdapter.this.getItemCount();
                    RecordAdapter.this.records = records;
                    RecordAdapter.this.notifyItemRangeRemoved(0, oldCount);
                    RecordAdapter.this.notifyItemRangeInserted(0, records.size());
                }
            } else {
                final int oldCount = RecordAdapter.this.getItemCount();
                RecordAdapter.this.records = new ArrayList<>();
                RecordAdapter.this.notifyItemRangeRemoved(0, oldCount);
            }
        }
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        private final TextView speciesNameView;
        private final TextView dateView;
        private final TextView uniqueCounterView;
        private final AppCompatImageView heardIcon;
        private final AppCompatImageView causeIcon;
        private final AppCompatImageView attachmentIcon;
        private final AppCompatImageButton overflowButton;
        /**
         * The position is read when a menu item is chosen, not when the menu opens. NO_POSITION
         * means the row is no longer bound to a valid position, so the choice is ignored. Delete,
         * duplicate and edit each pass the record at that position along with the position.
         */
        View.OnClickListener overflowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return true;
                        }
                        Record record;

                        switch (item.getItemId()) {
                            case R.id.record_item_delete:
                                record = RecordAdapter.this.records.get(position);
                                listener.onRecordDelete(record, position);
                                break;
                            case R.id.record_item_duplicate:
                                record = RecordAdapter.this.records.get(position);
                                listener.onRecordDuplicate(record, position);
                                break;
                            case R.id.record_item_edit:
                                record = RecordAdapter.this.records.get(position);
                                listener.onRecordEdit(record, position);
                                break;
                        }
                        return true;
                    }
                });
                popup.inflate(R.menu.record_list_item);
                popup.show();
            }
        };

        public RecordViewHolder(View view) {
            super(view);
            this.speciesNameView = view.findViewById(R.id.species_name);
            this.dateView = view.findViewById(R.id.date);
            this.uniqueCounterView = view.findViewById(R.id.unique_counter);
            this.heardIcon = view.findViewById(R.id.heard_icon);
            this.causeIcon = view.findViewById(R.id.cause_icon);
            this.attachmentIcon = view.findViewById(R.id.attachment_icon);
            this.overflowButton = view.findViewById(R.id.overflow_menu);
            this.overflowButton.setClickable(true);
            this.overflowButton.setOnClickListener(this.overflowClickListener);
            view.setClickable(true);
            // A tap anywhere else on the row does the same as choosing edit.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Record record = RecordAdapter.this.records.get(position);
                    RecordAdapter.this.listener.onRecordEdit(record, position);
                }
            });
        }

        AppCompatImageView getAttachmentIcon() {
            return this.attachmentIcon;
        }

        AppCompatImageView getCauseIcon() {
            return this.causeIcon;
        }

        TextView getDate() {
            return this.dateView;
        }

        AppCompatImageView getHeardIcon() {
            return this.heardIcon;
        }

        TextView getSpeciesName() {
            return this.speciesNameView;
        }

        TextView getUniqueCounter() {
            return this.uniqueCounterView;
        }
    }
}
