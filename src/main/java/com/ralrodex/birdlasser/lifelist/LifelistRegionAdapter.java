/*
 * Lists lifelist areas with each area's name and a species count that is computed afresh every
 * time a row is bound. The count query uses the application's current email, its include-heard
 * setting and the filter text stored here, so setFilterText takes effect only when rows are bound
 * again. The list passed in at construction is edited in place by updateRegion and removeRegion,
 * each of which sends a notification for the single affected row. A tap resolves the holder's
 * adapter position and hands the matching area to the listener.
 */
package com.ralrodex.birdlasser.lifelist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;

import java.util.List;

public class LifelistRegionAdapter extends RecyclerView.Adapter<LifelistRegionAdapter.RegionViewHolder> {
    interface RegionSelectListener {
        void onRegionSelected(LifelistArea lifelistArea);
    }

    private final RegionSelectListener listener;
    private final Context context;
    /**
     * Passed unchanged into every count query; null until setFilterText is called.
     */
    private String filterText;

    LifelistRegionAdapter(Context context, RegionSelectListener listener, List<LifelistArea> regions) {
        this.context = context;
        this.listener = listener;
        this.regions = regions;
    }

    @Override
    public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {
        LifelistArea lifelistArea = regions.get(position);

        holder.getNameView().setText(lifelistArea.name);
        // This runs one count query per bound row, reading the application singleton each time, so
        // changing the email or the heard setting alters counts on the next bind.
        holder.getCountsView().setText(String.valueOf(LifelistItem.getCountForArea(context, lifelistArea,
                RalrodexApplication.getInstance().getEmail(),
                RalrodexApplication.getInstance().isLifelistIncludeHeard(),
                filterText)));
    }

    private final List<LifelistArea> regions;

    /**
     * Matching relies on LifelistArea equality through indexOf; a known area only has its row
     * rebound, while an unknown one is appended, for example becoming position 4 in a list that
     * had 4 areas.
     */
    void updateRegion(LifelistArea lifelistArea) {
        int index = regions.indexOf(lifelistArea);
        if (index != -1) {
            notifyItemChanged(index);
        } else {
            regions.add(lifelistArea);
            notifyItemInserted(regions.size() - 1);
        }
    }

    /**
     * Only stores the text; no rows are refreshed here.
     */
    void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    void removeRegion(LifelistArea lifelistArea) {
        // The index is read before removal so the notification names the position the area held.
        int index = regions.indexOf(lifelistArea);
        regions.remove(lifelistArea);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    @NonNull
    @Override
    public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lifelist_region_item, parent, false);

        return new RegionViewHolder(itemView);
    }

    public class RegionViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView countsView;


        public RegionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.title);
            countsView = (TextView) itemView.findViewById(R.id.counts);
            itemView.setClickable(true);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is returned while the holder's position is unknown, for example
                    // during pending updates, and such clicks are ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    LifelistArea lifelistArea = regions.get(position);

                    listener.onRegionSelected(lifelistArea);
                }
            });
        }

        TextView getNameView() {
            return nameView;
        }

        TextView getCountsView() {
            return countsView;
        }
    }
}
