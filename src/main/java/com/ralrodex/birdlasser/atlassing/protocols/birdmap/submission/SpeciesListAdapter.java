package com.ralrodex.birdlasser.atlassing.protocols.birdmap.submission;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.Section;
import com.ralrodex.birdlasser.common.SectionedAdapter;
import com.ralrodex.birdlasser.common.touch.MoveListener;
import com.ralrodex.birdlasser.common.touch.TouchableHolder;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for displaying a section list of records.
 */
public class SpeciesListAdapter extends SectionedAdapter<SpeciesListAdapter.SectionViewHolder, SpeciesListAdapter.RecordViewHolder> implements MoveListener {

    private final Context context;
    private List<Section<String, Record>> sections = new ArrayList<>();
    private final DragStartListener dragStarter;
    private final OrderChangeListener orderListener;

    /**
     * Default constructor.
     *
     * @param context       the {@link Context} used to inflate layouts and manage resources
     * @param sections      the initial sections, these need to be set up properly
     * @param orderListener the listener to update when the master order changes
     * @param dragStarter   the listener that starts the drag operation
     */
    SpeciesListAdapter(Context context, List<Section<String, Record>> sections, OrderChangeListener orderListener, DragStartListener dragStarter) {
        // The given list is kept as is, not copied.
        this.context = context;
        this.sections = sections;
        this.orderListener = orderListener;
        this.dragStarter = dragStarter;
    }

    /**
     * Get the layout infalter.
     *
     * @return the layout inflater used to inflate the layouts
     */
    private LayoutInflater getInflater() {
        return LayoutInflater.from(context);
    }

    /////////////////////////////
    // START: Overrides
    /////////////////////////////

    @Override
    protected SectionViewHolder createHeaderViewHolder(ViewGroup parent, int type) {
        View section = getInflater().inflate(R.layout.section, parent, false);
        return new SectionViewHolder(section);
    }

    /**
     * After a drag, every section is rebound so the header counts and drag handles reflect the
     * moved items.
     */
    @Override
    public void onDragEnd() {
        for (int i = 0; i < sections.size(); i++) {
            notifySectionChanged(i);
        }
    }

    @Override
    protected void bindHeaderViewHolder(final SectionViewHolder holder, int sectionIndex) {
        String header = sections.get(sectionIndex).getHeader();

        if (header != null) {
            holder.getSectionTextView().setVisibility(View.VISIBLE);
            holder.getSectionTextView().setText(header);

            if (sections.get(sectionIndex).getChildren().size() > 0) {
                holder.getSpeciesCountView().setVisibility(View.VISIBLE);
                // The count is passed both as the plural quantity and as the format argument.
                holder.getSpeciesCountView().setText(context.getResources().getQuantityString(
                        R.plurals.species,
                        sections.get(sectionIndex).getChildren().size(),
                        sections.get(sectionIndex).getChildren().size()));
            } else {
                holder.getSpeciesCountView().setVisibility(View.GONE);
            }

            // Don't allow the first section to be dragged
            if (sectionIndex != 0) {
                holder.getDragImageView().setVisibility(View.VISIBLE);

                holder.getDragImageView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The drag starts on the first touch, with no long press. Returning false
                        // lets the touch continue to other handlers.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            dragStarter.startDrag(holder);
                        }
                        return false;
                    }
                });

            } else {
                holder.getDragImageView().setVisibility(View.INVISIBLE);
            }
        } else {
            holder.getSectionTextView().setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindChildViewHolder(RecordViewHolder holder, int sectionIndex, int recordIndex) {
        Record record = sections.get(sectionIndex).getChildren().get(recordIndex);

        String detailedDate;

        // If we've changed the time zone of the record then we will display it in that
        // timezone
        if (record.timeZoneOffset != TimeZoneUtils.getMinuteOffset(
                (record.date))) {
            detailedDate = DateUtils.getPrettyDateAndTimeWithTimeZone(context,
                    record.date, record.timeZoneOffset);
        } else {
            detailedDate = DateUtils.getPrettyDateAndTime(context,
                    record.date);
        }

        String speciesName = SpeciesViewHolder.getSpeciesName(context,
                record.species.id);

        // This is where we set the annotation text.
        holder.getSpeciesNameView().setText(speciesName);
        holder.getDateView().setText(detailedDate);
    }

    /**
     * Replace the {@link #sections} variable with the given list.
     *
     * @param sections the new sections
     */
    void setSections(List<Section<String, Record>> sections) {
        this.sections = sections;
    }

    @Override
    protected int getSectionCount() {
        return sections.size();
    }

    @Override
    protected RecordViewHolder createChildViewHolder(ViewGroup parent, int type) {
        View record = getInflater().inflate(R.layout.record_item_simple, parent, false);
        return new RecordViewHolder(record);
    }

    @Override
    protected int getChildCount(int sectionIndex) {
        return sections.get(sectionIndex).getChildren().size();
    }

    /////////////////////////////
    // END: Overrides
    /////////////////////////////

    /////////////////////////////
    // START: MoveListener
    /////////////////////////////

    /**
     * Check whether the user is attempting to drag between sections and move the view holder
     * or prevent drop between sections.
     *
     * @param fromPosition the position of the dragged view holder
     * @param toPosition   the position of the target drop view
     * @return false if the move is between sections; true otherwise
     * @see MoveListener#onItemMove(int, int)
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // No dragging between sections
        if (getItemViewType(toPosition) == 2) {
            return false;
        }

        // Allows dragging only one position at time, to prevent dragging between sections
        if (Math.abs(fromPosition - toPosition) == 1) {
            SectionedAdapter<SectionViewHolder, RecordViewHolder>.SectionItem fromItem =
                    getItem(fromPosition);
            SectionedAdapter<SectionViewHolder, RecordViewHolder>.SectionItem toItem =
                    getItem(toPosition);

            // The order is reported as section indices, before the view is moved, so the model and
            // sections are updated first.
            orderListener.onOrderChanged(fromItem.getSection(), toItem.getSection());

            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    /////////////////////////////
    // END: MoveListener
    /////////////////////////////

    /////////////////////////////
    // START: DragStartListener
    /////////////////////////////

    /**
     * This defines the callback to the {@link FieldSheetSubmitSpeciesFragment}.
     */
    public interface DragStartListener {

        /**
         * Start a drag for the given {@link RecyclerView.ViewHolder}.
         *
         * @param viewHolder the {@link RecyclerView.ViewHolder} to start the drag in
         */
        void startDrag(RecyclerView.ViewHolder viewHolder);
    }

    /////////////////////////////
    // END: DragStartListener
    /////////////////////////////

    /////////////////////////////
    // START: OrderChangeListener
    /////////////////////////////

    /**
     * This defines the callback to the {@link FieldSheetSubmitSpeciesFragment}.
     */
    interface OrderChangeListener {

        /**
         * Trigger when the order changes.
         *
         * @param origin the origin position or section
         * @param dest   the destination position or section
         */
        void onOrderChanged(int origin, int dest);
    }

    /////////////////////////////
    // END: OrderChangeListener
    /////////////////////////////

    /**
     * Controls the species items inside an hourly section.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {

        /**
         * The species name view.
         */
        private final TextView speciesNameView;

        /**
         * The date view.
         */
        private final TextView dateView;

        /**
         * Default constructor to hold references to the various parts of our layout.
         *
         * @param itemView the top parent of this view
         */
        RecordViewHolder(View itemView) {
            super(itemView);

            speciesNameView = (TextView) itemView.findViewById(R.id.species_name);
            dateView = (TextView) itemView.findViewById(R.id.date);
        }

        /**
         * Get the species name view.
         *
         * @return the species name view
         */
        TextView getSpeciesNameView() {
            return speciesNameView;
        }

        /**
         * Get the date view.
         *
         * @return the date view
         */
        TextView getDateView() {
            return dateView;
        }
    }

    /**
     * Controls the hour sections above a list of species.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder implements TouchableHolder {

        /**
         * The text view within the section item.
         */
        private final TextView sectionTextView;

        /**
         * The number of species per section view.
         */
        private final TextView speciesCountView;

        /**
         * The image view that defines the drag action.
         */
        private AppCompatImageView dragImageView;

        /**
         * Default constructor to hold references to the various parts of our layout.
         *
         * @param itemView the top parent of this view
         */
        SectionViewHolder(View itemView) {
            super(itemView);

            sectionTextView = (TextView) itemView.findViewById(R.id.section_text);
            speciesCountView = (TextView) itemView.findViewById(R.id.species_count);
            dragImageView = (AppCompatImageView) itemView.findViewById(R.id.drag_image);
        }

        /**
         * Get the drag image.
         *
         * @return the drag image
         */
        AppCompatImageView getDragImageView() {
            return dragImageView;
        }

        /**
         * Get the view showing how many species are in the section.
         *
         * @return the species count view
         */
        TextView getSpeciesCountView() {
            return speciesCountView;
        }

        /**
         * Get the section text view.
         *
         * @return the section text view
         */
        TextView getSectionTextView() {
            return sectionTextView;
        }

        ////////////////////////////////
        // START: TouchableHolder
        ////////////////////////////////

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }

        ////////////////////////////////
        // END: TouchableHolder
        ////////////////////////////////
    }
}
