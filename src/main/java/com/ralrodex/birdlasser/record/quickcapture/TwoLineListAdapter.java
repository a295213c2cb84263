/*
 * Binds a list of string maps to the platform's two-line rows in a RecyclerView: "text" on the
 * first line and "subText" on the second. Each tap goes to the listener with the key fixed at
 * construction and the row's position. The rows list is kept by reference, and its size is the row
 * count.
 */
package com.ralrodex.birdlasser.record.quickcapture;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * One two-line row per entry, from its "text" and "subText" values. A tap reports the list's key
 * and the row's position.
 */
public class TwoLineListAdapter extends RecyclerView.Adapter<TwoLineListAdapter.TwoLineViewHolder> {

    public interface TwoLineSelectListener {
        void onOptionSelected(String key, int position);
    }

    private final String key;
    /**
     * Each map needs the keys "text" and "subText"; any other entries are ignored.
     */
    private final List<Map<String, String>> rows;
    private final TwoLineSelectListener listener;

    public TwoLineListAdapter(String key, List<Map<String, String>> rows, TwoLineSelectListener listener) {
        this.key = key;
        this.rows = rows;
        this.listener = listener;
    }

    @NonNull
    @Override
    public TwoLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new TwoLineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TwoLineViewHolder holder, int position) {
        holder.text.setText(rows.get(position).get("text"));
        // A missing key gives null from Map.get, and TextView shows null as empty text, so the row
        // still binds.
        holder.subText.setText(rows.get(position).get("subText"));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    class TwoLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        final TextView subText;

        TwoLineViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            // text1 and text2 are the two TextViews of the platform's simple_list_item_2 layout.
            subText = itemView.findViewById(android.R.id.text2);
            // The listener is set once when the holder is created, and the position is read only
            // when a tap arrives.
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
