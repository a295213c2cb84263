package com.ralrodex.birdlasser.atlassing.protocols.birdmap.submission;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.Section;
import com.ralrodex.birdlasser.common.touch.TouchCallback;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.record.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This fragment lists the species seen during the survey, grouped by hour. The activity it is
 * attached to must implement the {@link FieldSheetSpeciesCallback}.
 */
public class FieldSheetSubmitSpeciesFragment extends Fragment
        implements SpeciesListAdapter.OrderChangeListener, SpeciesListAdapter.DragStartListener {

    /**
     * Each entry is the exclusive end index into the records list for that hour, or 0 for an hour
     * with no records. It is not a per-hour count. For example, [3, 0, 5] means records 0–2 are in
     * hour 1, hour 2 is empty, and records 3–4 are in hour 3.
     */
    private SpeciesListAdapter adapter;
    private ArrayList<Integer> hourlyTotals;
    private FieldSheetSpeciesCallback callback;
    private ItemTouchHelper itemTouchHelper;

    public FieldSheetSubmitSpeciesFragment() {
        // Required empty public constructor
    }

    /**
     * Configure the list.
     *
     * @param rootView the inflated layout with the list in it
     */
    private void setupRecyclerView(View rootView) {
        // Records fill one column each, and headers span the whole row (see the span lookup
        // below).
        int spanCount = LayoutUtils.getSpanCount(getActivity());
        RecyclerView recyclerView = rootView.findViewById(R.id.field_sheet_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Add a margin around each card
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels, spanCount, true));

        // The adapter must be assigned before the span lookup runs, because the lookup reads it.
        adapter = new SpeciesListAdapter(requireActivity(), buildSections(), this, this);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItem(position).isHeader() ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setAdapter(adapter);

        // The touch callback forwards moves to the adapter's onItemMove. itemTouchHelper must be
        // set before the adapter calls startDrag.
        TouchCallback touchCallback = new TouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Setup the hourly totals that defines the sections for the list. We take the data from the
     * {@link FieldSheet#hourlyTotals} attribute.
     */
    private void loadHourlyTotals() {
        // Copied into a growable list that is independent of the model's array. With null totals
        // the list is empty and no sections are built.
        hourlyTotals = callback.getFieldSheet().hourlyTotals != null
                ? new ArrayList<>(Arrays.asList(callback.getFieldSheet().hourlyTotals))
                : new ArrayList<Integer>();
    }

    /**
     * The end index of the nearest earlier hour holding records, or 0 if there is none.
     *
     * @param section the hour to look before
     * @return the end index of the records before this hour
     */
    private int previousEnd(int section) {
        for (int i = section - 1; i >= 0; i--) {
            if (hourlyTotals.get(i) > 0) {
                return hourlyTotals.get(i);
            }
        }
        return 0;
    }

    ////////////////////////////////////
    // START: OrderChangeListener
    ////////////////////////////////////

    /**
     * Update the hourly totals when the user drags the item between two sections
     *
     * @param origin the origin position or section
     * @param dest   the destination position or section
     */
    @Override
    public void onOrderChanged(int origin, int dest) {

        // Equal sections mean the moved item belongs to the section above. The step is treated as
        // moving from the previous section into this one.
        if (dest == origin) {
            origin--;
        }

        int preOrigin;
        int originOrigin = hourlyTotals.get(origin);
        int originDest = hourlyTotals.get(dest);

        // If the origin is greater than the dest then moving down
        if (origin > dest) {
            hourlyTotals.set(dest, originDest - 1);

            preOrigin = originOrigin == 0 ? originDest : originOrigin;

            hourlyTotals.set(origin, preOrigin);
        }

        // If the dest is greater than the origin then moving up
        if (dest > origin) {
            int originEnd = originOrigin == 0 ? previousEnd(origin) : originOrigin;
            if (Math.abs(originEnd - originDest) == 1) {
                hourlyTotals.set(origin, originDest);
                hourlyTotals.set(dest, 0);
            } else {
                hourlyTotals.set(origin, originEnd + 1);
                hourlyTotals.set(dest, originDest);
            }
        }

        // Written back to the model after every one-step move so the sheet matches the list while
        // dragging.
        callback.getFieldSheet().hourlyTotals = hourlyTotals.toArray(new Integer[hourlyTotals.size()]);

        // Calculate hours surveyed
        int totalHours = 0;

        // Counts hours holding at least one record, meaning entries other than 0.
        for (Integer hourlyTotal : callback.getFieldSheet().hourlyTotals) {
            if (hourlyTotal > 0) {
                totalHours++;
            }
        }
        callback.getFieldSheet().totalHours = totalHours;

        // The sections are rebuilt before the adapter calls notifyItemMoved. setSections itself
        // does not notify.
        adapter.setSections(buildSections());
    }

    ////////////////////////////////////
    // END: OrderChangeListener
    ////////////////////////////////////

    ////////////////////////////////////
    // START: DragStartListener
    ////////////////////////////////////

    /**
     * The starting point for the drag.
     *
     * @param viewHolder the {@link android.support.v7.widget.RecyclerView.ViewHolder} containing the dragged item
     * @see SpeciesListAdapter.DragStartListener
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    ////////////////////////////////////
    // END: DragStartListener
    ////////////////////////////////////

    /**
     * Build the sections based on hourly totals and records. The data is based on the model in the
     * {@link #callback}.
     *
     * @return the sections as a list based on the hourly totals
     */
    public List<Section<String, Record>> buildSections() {
        List<Section<String, Record>> sections = new ArrayList<>();

        // Hourly totals tell us how long the section is
        int hourlyTotalIndex = 0;
        int recordsIndex = 0;

        while (hourlyTotalIndex < hourlyTotals.size()) {
            Section<String, Record> section = new Section<>();
            // Headers are numbered from 1.
            section.setHeader(getString(R.string.field_sheet_hour_header, hourlyTotalIndex + 1));

            // No species recorded for this hour
            if (hourlyTotals.get(hourlyTotalIndex) == 0) {
                section.setChildren(new ArrayList<Record>());
            }
            // We have at least one species, so pull the number of items out of the master list we
            // need and place them in the section before moving on
            else {
                try {
                    List<Record> children = callback.getRecords().subList(recordsIndex, hourlyTotals.get(hourlyTotalIndex));
                    section.setChildren(new ArrayList<>(children));
                } catch (Exception e) {
                    // If the records can't be taken out of the list, leave the section empty
                    section.setChildren(new ArrayList<Record>());
                }
            }

            // Shift the records index appropriate to how many records we placed in the section
            recordsIndex += section.getChildren().size();

            // Move to the next hour and add the section
            hourlyTotalIndex++;
            sections.add(section);
        }

        return sections;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the callback. Otherwise attaching fails at once
            // with a ClassCastException.
            callback = (FieldSheetSpeciesCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement FieldSheetSubmitSpeciesFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_field_sheet_submit_species, container, false);

        // Must run before setupRecyclerView, which builds the sections from hourlyTotals.
        loadHourlyTotals();
        setupRecyclerView(root);

        return root;
    }

    // START: FieldSheetSpeciesCallback

    /**
     * The interface to use when interacting with this fragment. The Activity this fragment is used
     * in must implement this interface.
     */
    public interface FieldSheetSpeciesCallback {
        /**
         * Get all the records available.
         *
         * @return the list of all the records added
         */
        List<Record> getRecords();

        /**
         * Get the model containing the current submission.
         *
         * @return the current field sheet
         */
        FieldSheet getFieldSheet();
    }

    // END: FieldSheetSpeciesCallback
}
