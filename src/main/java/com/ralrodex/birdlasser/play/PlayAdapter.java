/*
 * Lists profile plays in a RecyclerView, one card per play showing its name, link and a formatted
 * end date. The fragment passes in the plays, a list of ids, a date format string and a selection
 * listener. Binding reads the play at each position, and the map button on each card sends the
 * play at that card's position back through the listener.
 */
package com.ralrodex.birdlasser.play;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.play.ProfilePlay;
import com.ralrodex.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayAdapter extends RecyclerView.Adapter<PlayAdapter.PlayViewHolder> {

    private final PlaySelectionListener listener;
    private List<ProfilePlay> plays;
    private List<String> ids;
    private final String dateFormat;
    private List<String> locations = new ArrayList<>();

    PlayAdapter(List<ProfilePlay> plays, List<String> ids, String dateFormat, PlaySelectionListener listener) {
        // The list is kept by reference, not copied, so the item count always follows the caller's
        // list.
        this.plays = plays;
        this.ids = ids;
        this.listener = listener;
        this.dateFormat = dateFormat;
        // Collects the geoLocations of each play whose id appears in ids; indexOf scans the list,
        // so this compares every play against every id.
        for (ProfilePlay play : this.plays) {
            if (this.ids.indexOf(play.id) > -1) {
                this.locations.addAll(play.geoLocations);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PlayViewHolder holder, int position) {
        final ProfilePlay play = this.plays.get(position);
        holder.getTitle().setText(play.name);
        holder.getLink().setText(play.url);
        // Fills the format string with the end time as the first argument and the date alone as
        // the second.
        final String date = String.format(this.dateFormat, DateUtils.getLocalTime(play.endDate), DateUtils.getLocalDateOnly(play.endDate));
        holder.getEndDate().setText(date);
    }

    @Override
    public int getItemCount() {
        return this.plays.size();
    }

    @NonNull
    @Override
    public PlayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_play_item, parent, false);
        return new PlayViewHolder(v);
    }

    /**
     * Implemented by the host to react when a play's map button is tapped.
     */
    interface PlaySelectionListener {
        void onPlaySelected(ProfilePlay play);
    }

    public class PlayViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView linkView;
        private final TextView endDateView;
        private final AppCompatImageButton mapButton;

        public PlayViewHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.title);
            this.linkView = view.findViewById(R.id.link);
            this.endDateView = view.findViewById(R.id.end_date);
            this.mapButton = view.findViewById(R.id.map_image_view);
            this.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not when the holder is built, because a
                    // recycled holder shows different plays over its life.
                    PlayAdapter.this.listener.onPlaySelected(PlayAdapter.this.plays.get(getLayoutPosition()));
                }
            });
        }

        TextView getEndDate() {
            return this.endDateView;
        }

        TextView getTitle() {
            return this.titleView;
        }

        TextView getLink() {
            return this.linkView;
        }
    }
}
