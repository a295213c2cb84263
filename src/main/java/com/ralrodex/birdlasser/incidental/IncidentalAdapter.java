/*
 * Shows incidental records in a RecyclerView and filters them by species name. Two lists are kept:
 * allRecords holds every record last supplied, and records holds the ones shown, which binding,
 * row clicks and the popup menu all index by adapter position. updateRecords diffs the shown list
 * against the new data, then makes both lists the full new set. The filter narrows allRecords on a
 * background thread and swaps the shown list on the main thread. Count and lifer maps keyed by
 * record id drive the counter text and the name colour.
 */
package com.ralrodex.birdlasser.incidental;

import android.app.Activity;
import android.content.Context;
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
import com.ralrodex.birdlasser.record.RecordDiffCallback;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.protocol.fieldsheet.Incidental;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentalAdapter extends RecyclerView.Adapter<IncidentalAdapter.RecordViewHolder>
    implements Filterable {

  public class RecordViewHolder extends RecyclerView.ViewHolder {

    /**
     * One listener per holder; it reads the position at tap time, so it stays correct after the
     * holder is rebound to another record.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Menu ids become action codes 1 to 4 first; an id not listed leaves -1, which runs no
            // callback but still marks the click as handled.
            int action = -1;
            // Uses the adapter position to index records, the list shown, so a filtered view still
            // resolves to the tapped record.
            int position = getAdapterPosition();
            // NO_POSITION is reported while a row is being removed or before a pending layout; the
            // click is consumed without acting.
            if (position == RecyclerView.NO_POSITION) {
              return true;
            }
            final Record subject;
            switch (item.getItemId()) {
              case R.id.record_item_delete:
                action = 1;
                break;
              case R.id.record_item_edit:
                action = 2;
                break;
              case R.id.record_item_duplicate:
                action = 3;
                break;
              case R.id.record_item_submit:
                action = 4;
                break;
            }

            switch (action) {
              case 1:
                subject = records.get(position);
                listener.onDelete(subject);
                break;
              case 2:
                subject = records.get(position);
                listener.onOpen(subject, position);
                break;
              case 3:
                subject = records.get(position);
                listener.onDuplicate(subject, position);
                break;
              case 4:
                subject = records.get(position);
                listener.onSubmit(subject);
                break;
              default:
            }

            return true;
          }
        });
        popup.inflate(R.menu.record_list_item_atlassing);

        popup.show();
      }
    };

    private final TextView speciesName;

    private final TextView date;

    private final TextView uniqueCounter;

    private final AppCompatImageView heardIcon;

    private final AppCompatImageView causeIcon;

    private final AppCompatImageButton overflowMenu;

    private final TextView pentad;

    private final TextView submitted;

    public RecordViewHolder(View itemView) {
      super(itemView);

      speciesName = (TextView)itemView.findViewById(R.id.species_name);
      date = (TextView)itemView.findViewById(R.id.date);
      uniqueCounter = (TextView)itemView.findViewById(R.id.unique_counter);
      heardIcon = (AppCompatImageView)itemView.findViewById(R.id.heard_icon);
      causeIcon = (AppCompatImageView)itemView.findViewById(R.id.cause_icon);
      overflowMenu = (AppCompatImageButton)itemView.findViewById(R.id.overflow_menu);
      pentad = (TextView)itemView.findViewById(R.id.pentad);
      submitted = (TextView)itemView.findViewById(R.id.submitted);

      overflowMenu.setClickable(true);
      overflowMenu.setOnClickListener(menuClickListener);
      itemView.setClickable(true);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          int position = getAdapterPosition();
          // Same guard as the menu: a tap on a row with no adapter position does nothing.
          if (position == RecyclerView.NO_POSITION) {
            return;
          }
          final Record subject = records.get(position);
          listener.onOpen(subject, position);
        }
      });
    }

    AppCompatImageView getCauseIcon() { return causeIcon; }

    TextView getDate() {
      return date;
    }

    AppCompatImageView getHeardIcon() {
      return heardIcon;
    }

    TextView getPentad() { return pentad; }

    TextView getSpeciesName() {
      return speciesName;
    }

    TextView getSubmitted() {
      return submitted;
    }

    TextView getUniqueCounter() {
      return uniqueCounter;
    }

  }

  /**
   * Callbacks get the record object; open and duplicate also get its position in the shown list.
   */
  interface RecordListener {

    void onOpen(Record record, int position);

    void onSubmit(Record record);

    void onDelete(Record record);

    void onDuplicate(Record record, int position);

  }

  /**
   * The application context is kept instead of the activity, so the adapter holds no reference to
   * the activity.
   */
  private final Context context;

  private final RecordListener listener;

  private RecordFilter filter;

  /**
   * records is what is displayed and is replaced by filtering; allRecords is the unfiltered source
   * that every filter pass starts from.
   */
  private List<Record> records;
  private List<Record> allRecords;

  /**
   * Maps record id to the number in the row's counter; an absent entry or zero leaves the counter
   * blank.
   */
  private Map<String, Integer> counts;

  /**
   * Maps record id to lifer status, used only to choose the species name colour.
   */
  private Map<String, LIFER_FLAG> lifers;

  IncidentalAdapter(Activity activity, RecordListener listener, List<Record> records,
                           Map<String, Integer> counts, Map<String, LIFER_FLAG> lifers) {

    this.context = activity.getApplicationContext();

    // Records and counts are copied into new collections while the lifers map is kept as given, so
    // later caller changes to lifers reach the colours but changes to the passed list or counts do
    // not reach the rows.
    this.records = new ArrayList<>(records);
    this.allRecords = new ArrayList<>(records);
    this.counts = new HashMap<>(counts);
    this.listener = listener;
    this.lifers = lifers;
  }

  @Override
  public void onBindViewHolder(RecordViewHolder holder, int position) {

    Record record = records.get(position);

    String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);

    String dateText;

    long recordOffset = record.timeZoneOffset;
    // The zone is shown only when the record's stored offset in minutes differs from the device's
    // offset for that date: a stored 120 against a device 60 adds the zone, while 60 against 60
    // does not.
    long deviceOffset = TimeZoneUtils.getMinuteOffset(record.date);
    if (recordOffset != deviceOffset) {
      dateText = DateUtils.getPrettyDateAndTimeWithTimeZone(context, record.date, record.timeZoneOffset);
    } else {
      dateText = DateUtils.getPrettyDateAndTime(context, record.date);
    }
    holder.getSpeciesName().setText(speciesName);
    holder.getDate().setText(dateText);

    // The heard icon marks records that were not seen.
    if (record.seen) {
      holder.getHeardIcon().setVisibility(View.GONE);
    } else {
      holder.getHeardIcon().setVisibility(View.VISIBLE);
    }

    // hasNotification may be null, which is treated as false.
    if (record.hasNotification != null && record.hasNotification) {
      holder.getCauseIcon().setVisibility(View.VISIBLE);
    } else {
      holder.getCauseIcon().setVisibility(View.GONE);
    }

    // The counter is set on every bind, including to empty text, so a recycled row never keeps
    // another record's number.
    Integer count = counts.get(record.id);
    if (count != null && count != 0) {
      holder.getUniqueCounter().setText(String.valueOf(count));
    } else {
      holder.getUniqueCounter().setText("");
    }

    holder.getPentad().setText(record.pentad);

    // The submitted label appears only when an incidental is stored for this record id.
    if (Incidental.hasIncidental(context, record.id)) {
      holder.getSubmitted().setVisibility(View.VISIBLE);
    } else {
      holder.getSubmitted().setVisibility(View.GONE);
    }

    int color;
    TextView text = holder.getSpeciesName();

    // Every branch sets a colour, so a recycled row never keeps a previous record's gold or
    // silver. Gold marks BIRDLASSER_LIFER, silver marks REGIONAL_LIFER, and any other flag or a
    // missing entry uses the normal text colour.
    if (lifers.containsKey(record.id)) {
      switch (lifers.get(record.id)) {
        case BIRDLASSER_LIFER:
          color = ContextCompat.getColor(context, R.color.gold);
          text.setTextColor(color);
          break;
        case REGIONAL_LIFER:
          color = ContextCompat.getColor(context, R.color.silver);
          text.setTextColor(color);
          break;
        default:
          color = ContextCompat.getColor(context, R.color.primary_text);
          text.setTextColor(color);
          break;

      }
    } else {
      color = ContextCompat.getColor(context, R.color.primary_text);
      text.setTextColor(color);
    }
  }

  public void updateRecords(List<Record> records, Map<String, Integer> counts,
                     Map<String, LIFER_FLAG> lifers) {
    // The diff is computed against the shown list, which matches what the RecyclerView displays,
    // before any field is replaced. The updates are dispatched last, so the rebinding they trigger
    // reads the new data.
    DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new RecordDiffCallback(this.records, records,
        this.counts, counts));
    // Both lists take the full new set, so the shown list is unfiltered after this call until the
    // filter runs again.
    this.allRecords = new ArrayList<>(records);
    this.records = new ArrayList<>(records);
    this.counts = new HashMap<>(counts);
    this.lifers = lifers;
    diff.dispatchUpdatesTo(this);
  }

  @Override
  public Filter getFilter() {
    // One filter is created on first use and reused afterwards.
    if (filter == null) {
      filter = new RecordFilter();
    }

    return filter;
  }

  @Override
  public int getItemCount() {
    return records.size();
  }

  @Override
  public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.incidental_item, parent, false);
    return new RecordViewHolder(v);

  }

  private class RecordFilter extends Filter {

    /**
     * Elements that are not Records become null and are then dropped by toRecordList.
     */
    private Record toRecord(Object o) {
      return (o instanceof Record) ? (Record)o : null;
    }

    /**
     * Always builds a new list, so the shown list never shares its instance with allRecords, even
     * when the filter passes allRecords back unchanged. A value that is not a List gives null.
     */
    private List<Record> toRecordList(Object o) {
      if (o instanceof List) {
        List<Record> rcrds = new ArrayList<>();
        Object[] array = ((List)o).toArray();
        for (Object object : array) {
          Record record = toRecord(object);
          if (record != null) {
            rcrds.add(record);
          }
        }
        return rcrds;
      } else return null;
    }

    /**
     * Runs on a Filter worker thread and only reads allRecords; the shown list changes in
     * publishResults on the main thread.
     */
    @Override
    protected FilterResults performFiltering(CharSequence filterText) {
      FilterResults filterResults = new FilterResults();
      // Empty text brings back every record in its stored order, without sorting.
      if (filterText.length() == 0) {
        filterResults.values = allRecords;
        filterResults.count = allRecords.size();

      } else {
        List<Record> results = new ArrayList<>();

        // Split the constraint into individual words
        String filter = filterText.toString().toLowerCase();
        // Splitting on single spaces leaves empty parts where spaces repeat; those parts are
        // skipped below.
        String[] parts = TextUtils.split(filter, " ");

        for (Record allRecord : allRecords) {
          // Count the parts found in the species name
          int partOccurs = 0;

          // With the text "cape robin" the parts are "cape" and "robin", so a species named "Cape
          // Sparrow" matches one part and is kept.
          for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
              String text = SpeciesViewHolder.getSpeciesName(context, allRecord.species.id);
              // Records whose species name is empty never match any part.
              if (TextUtils.isEmpty(text)) {
                continue;
              }

              // Case-insensitive substring match
              if (text.toUpperCase().contains(part.toUpperCase())) {
                partOccurs++;
              }
            }
          }

          // Keep the record if any part was found in the species name
          if (partOccurs > 0) {
            results.add(allRecord);

          }
        }

        // Matches are sorted by Record's natural ordering, so the filtered order can differ from
        // the unfiltered one.
        Collections.sort(results);
        filterResults.values = results;
        filterResults.count = results.size();
      }

      return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

      List<Record> rcrds = null;

      // A zero count, whether from no matches or an empty source list, takes the clearing branch.
      if (results.count > 0) {
        rcrds = toRecordList(results.values);
      }

      if (rcrds != null) {
        // The old size is read before records is replaced, because getItemCount reports the size
        // of records. The whole range is removed and reinserted rather than diffed.
        int currentSize = getItemCount();
        records = rcrds;
        notifyItemRangeRemoved(0, currentSize);
        notifyItemRangeInserted(0, rcrds.size());
      } else {
        // If we have none to display, let's clear any out that we might have
        int currentSize = getItemCount();
        records = new ArrayList<>();
        notifyItemRangeRemoved(0, currentSize);
      }
    }
  }
}
