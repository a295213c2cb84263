/*
 * Shows the records of an atlas seabirds card as a list of rows, each with species name, time,
 * count and activity. The adapter keeps its own copy of the record list it is given. On each bind
 * it looks up the record's additional information by id and email, stores it on the Record object,
 * and reads the activity label from it. Row views are inflated from record_item_atlas_seabirds,
 * and each holder looks up its four text views once.
 */
package com.ralrodex.birdlasser.atlassing.protocols.atlasseabirds.submission;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private final Context context;
    /**
     * Copied in the constructor, so adding to or removing from the caller's list later does not
     * change what is shown. The Record objects themselves are shared with the caller, because the
     * ArrayList copy is shallow.
     */
    private List<Record> records;

    /**
     * Caches the four text views found when the row is created, so binding does not search the
     * view tree again.
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder {

        private final TextView speciesNameView;
        private final TextView timeView;
        private final TextView countView;
        private final TextView activityView;

        public RecordViewHolder(View itemView) {
            super(itemView);

            speciesNameView = itemView.findViewById(R.id.species_name);
            timeView = itemView.findViewById(R.id.time);
            countView = itemView.findViewById(R.id.count);
            activityView = itemView.findViewById(R.id.activity);
        }

        TextView getActivityView() {
            return activityView;
        }

        TextView getCountView() {
            return countView;
        }

        TextView getSpeciesNameView() {
            return speciesNameView;
        }

        TextView getTimeView() {
            return timeView;
        }
    }

    RecordAdapter(Activity activity, List<Record> records) {
        // Only the application context is kept, so the adapter holds no reference to the activity.
        this.context = activity.getApplicationContext();
        this.records = new ArrayList<>(records);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        Record record = records.get(position);
        // Reloaded on every bind and written onto the record. That record is the same object the
        // caller's list holds, so the caller also sees the latest additional information. The
        // activity label below depends on this lookup having run.
        record.additionalInformation = RecordAdditional.getAdditionInformation(
                context, record.id, record.email);
        String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);

        holder.getSpeciesNameView().setText(speciesName);
        holder.getTimeView().setText(DateUtils.getPrettyTimeOnly(context, record.date));
        holder.getCountView().setText(String.valueOf(record.count));
        holder.getActivityView().setText(record.additionalInformation.speciesActivity.getLabel(context));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.record_item_atlas_seabirds, parent, false);
        return new RecordViewHolder(view);
    }
}
