/*
 * Binds observation records to list rows, each showing the name of the record's trip card, a
 * formatted date and an icon for records not marked as seen. The record list is held by reference,
 * and setRecords swaps it without sending any change notification, so the caller must refresh the
 * adapter afterwards. A tap looks up the record at the row's layout position and passes that
 * record's trip card id to the listener given at construction.
 */
package com.ralrodex.birdlasser.lifelist;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;

import java.util.Date;
import java.util.List;

public class LifelistObservationAdapter extends RecyclerView.Adapter<LifelistObservationAdapter.ObservationViewHolder> {

    /**
     * Receives the trip card id of the tapped observation; it may lead to a trip card that no
     * longer exists, since binding tolerates a missing card.
     */
    interface ObservationSelectListener {
        void onObservationSelected(String tripCardId);
    }

    private final ObservationSelectListener listener;
    private final Context context;

    LifelistObservationAdapter(LifelistActivity lifelistActivity, List<Record> records,
                               ObservationSelectListener listener) {
        // The application context, not the activity itself, is kept for date formatting and trip
        // card lookups.
        this.context = lifelistActivity.getApplicationContext();
        this.records = records;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ObservationViewHolder holder, int position) {
        Record record = records.get(position);
        TripCard tripCard;
        String datePart;
        String title;
        // The record's offset is unboxed here, so every record must carry a non-null time zone
        // offset.
        long timeZoneOffset = record.timeZoneOffset;
        long minOffset = TimeZoneUtils.getMinuteOffset(record.date);
        Date date = record.date;

        // The zone is written out only when the stored offset differs from the one TimeZoneUtils
        // gives for that same date; for example, a stored 180 against a computed 120 shows the
        // time with its zone, while 120 against 120 shows the plain date and time.
        if (timeZoneOffset != minOffset) {
            datePart = DateUtils.getPrettyDateAndTimeWithTimeZone(context, date, record.timeZoneOffset.longValue());
        } else {
            datePart = DateUtils.getPrettyDateAndTime(context, date);
        }

        // The trip card is loaded on every bind, and a record whose card cannot be found gets an
        // empty title instead of failing.
        tripCard = TripCard.getTripCard(context, record.tripCardId);
        if (tripCard != null) {
            title = tripCard.name;
        } else {
            title = "";
        }

        holder.getTitleView().setText(title);
        holder.getDateView().setText(datePart);
        // The heard icon appears exactly when the record is not marked as seen, so seen records
        // show no icon.
        holder.getHeardIcon().setVisibility(record.seen ? View.GONE : View.VISIBLE);
    }

    private List<Record> records;

    /**
     * No notify call is made here, so the list must be refreshed by the caller after swapping
     * records.
     */
    public void setRecords(List<Record> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public ObservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lifelist_observation_item, parent, false);

        return new ObservationViewHolder(itemView);
    }

    public class ObservationViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView dateView;
        private final AppCompatImageView heardIcon;

        public ObservationViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            dateView = (TextView) itemView.findViewById(R.id.date);
            heardIcon = (AppCompatImageView) itemView.findViewById(R.id.heard_icon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position indexes the current records list, so the row clicked
                    // must still map to an entry in whatever list setRecords last provided.
                    int layoutPosition = getLayoutPosition();
                    Record record = records.get(layoutPosition);

                    listener.onObservationSelected(record.tripCardId);
                }
            });
        }

        AppCompatImageView getHeardIcon() {
            return heardIcon;
        }

        TextView getTitleView() {
            return titleView;
        }

        TextView getDateView() {
            return dateView;
        }
    }
}
