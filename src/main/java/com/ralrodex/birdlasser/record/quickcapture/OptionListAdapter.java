/*
 * Binds a list of strings to the platform's simple_list_item_1 rows in a RecyclerView. Each tap
 * goes to the listener together with the key fixed at construction, so one listener can serve
 * several lists and tell them apart. The labels list is kept by reference, so changes the caller
 * makes to it show up at the next bind.
 */
package com.ralrodex.birdlasser.record.quickcapture;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * One row per label. A tap reports the list's key and the row's position, which is the option's
 * ordinal.
 */
public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionViewHolder> {

    public interface OptionSelectListener {
        void onOptionSelected(String key, int position);
    }

    /**
     * The same key is reported for every row of this adapter.
     */
    private final String key;
    private final List<String> labels;
    private final OptionSelectListener listener;

    public OptionListAdapter(String key, List<String> labels, OptionSelectListener listener) {
        this.key = key;
        this.labels = labels;
        this.listener = listener;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        holder.text.setText(labels.get(position));
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;

        OptionViewHolder(View itemView) {
            super(itemView);
            // text1 is the single TextView in the platform row layout.
            text = itemView.findViewById(android.R.id.text1);
            // The listener is set once when the holder is created. The position is read at click
            // time, so a recycled holder reports the row it shows now.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the holder is bound to
            // no row, and that value is passed on unchanged.
            listener.onOptionSelected(key, getAdapterPosition());
        }
    }
}
