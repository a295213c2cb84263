/*
 * Shows every record of the selected species within the selected area as a grid. The species and
 * area come from the host through the callback, and the record query also uses app-wide settings:
 * user email, include-heard, sort order and the lifelist year filter. Tapping an observation
 * stores its trip id app-wide and restarts the app at the trip card list. The sort action flips
 * the stored sort flag and reverses the loaded list in place. The scroll position is saved as
 * layout-manager state under "lifelistRecyclerView".
 */
package com.ralrodex.birdlasser.lifelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistSpecies;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.Collections;
import java.util.List;

public class LifelistObservationsFragment extends Fragment implements LifelistObservationAdapter.ObservationSelectListener {

    /**
     * Assigned in onAttach. It must be set before onCreateView, because both the title and the
     * query dereference callback.getSpecies().
     */
    private LifelistObservationsFragmentCallback callback;

    public interface LifelistObservationsFragmentCallback {
        Species getSpecies();
        LifelistArea getLifelistArea();
    }

    private View rootView;
    private RecyclerView recyclerView;
    private LifelistObservationAdapter adapter;
    /**
     * Null until setupRecyclerView runs. The same list object is given to the adapter and later
     * reversed in place.
     */
    private List<Record> records = null;

    /**
     * Updates the Toolbar for the fragment
     */
    private void updateActionBar() {
        // requireActivity throws if the fragment is detached, and the cast assumes an
        // AppCompatActivity host.
        AppCompatActivity parentActivity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            // Needs a non-null species from the host; the title is resolved from its id.
            String speciesTitle = SpeciesViewHolder.getSpeciesName(getContext(), callback.getSpecies().id);
            actionBar.setTitle(speciesTitle);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
    }

    /**
     * Sets up the RecyclerView
     */
    private void setupRecyclerView() {
        // One span count feeds both the layout manager and the spacing decoration, so the gaps
        // match the columns.
        int spanCount = LayoutUtils.getSpanCount(getActivity());
        recyclerView = rootView.findViewById(R.id.lifelist_observation_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spacing, spanCount));

        String user = RalrodexApplication.getInstance().getEmail();
        boolean includeHeard = RalrodexApplication.getInstance().isLifelistIncludeHeard();
        boolean recordSort = RalrodexApplication.getInstance().isRecordSort();
        String lifelistFilter = RalrodexApplication.getInstance().getSelectedLifelistYear();
        // The current sort flag is passed to the query. The toggle below flips the flag and
        // reverses this list rather than querying again.
        records = LifelistSpecies.getRegionLifelistSpecies(getContext(), user, includeHeard, recordSort, callback.getSpecies().id, callback.getLifelistArea().id, lifelistFilter);
        // The adapter constructor takes a LifelistActivity, so this cast fails under any other
        // host.
        adapter = new LifelistObservationAdapter((LifelistActivity) getActivity(), records, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onObservationSelected(String tripId) {
        // The trip id is passed through application state rather than an intent extra. The flags
        // clear the lifelist task before the trip card list opens.
        RalrodexApplication.getInstance().setTripId(tripId);
        Intent intent = new Intent(getContext(), TripCardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        requireActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same key is also read in onCreateView and onViewStateRestored, so the saved scroll
        // state is applied more than once.
        if (savedInstanceState != null) {
            Parcelable savedRecyclerViewState = savedInstanceState.getParcelable("lifelistRecyclerView");
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerViewState);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Setup callback
        try {
            // The host is cast rather than the context argument. A failed cast is rethrown with a
            // message naming the host class.
            callback = (LifelistObservationsFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement LifelistObservationsFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this view's menu, which holds the sort toggle.
        inflater.inflate(R.menu.menu_lifelist_observations, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lifelist_observations, container, false);

        // Attach options menu
        setHasOptionsMenu(true);

        // Update action Bar
        updateActionBar();

        // Setup RecyclerView
        setupRecyclerView();

        // Init Recycler View state
        if (savedInstanceState != null && recyclerView != null) {
            // By this point setupRecyclerView has set recyclerView, so the layout manager exists
            // for the restore.
            Parcelable savedRecyclerViewState = savedInstanceState.getParcelable("lifelistRecyclerView");
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerViewState);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_toggle_lifer_sort:
                // Example: records [A, B, C] become [C, B, A] and the stored flag is flipped.
                // notifyDataSetChanged rebinds the whole grid, since every position moved.
                boolean newSet = !RalrodexApplication.getInstance().isRecordSort();
                RalrodexApplication.getInstance().setRecordSort(newSet);
                Collections.reverse(records);
                adapter.setRecords(records);
                adapter.notifyDataSetChanged();
                return true;
            default:
                // Other items return false, so they stay with the activity's handler.
                return false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save Recycler View state
        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        // Assumes onCreateView has run, because recyclerView is dereferenced unguarded.
        outState.putParcelable("lifelistRecyclerView", recyclerViewState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A null bundle on a fresh creation skips the restore.
        if (savedInstanceState != null) {
            Parcelable savedRecyclerViewState = savedInstanceState.getParcelable("lifelistRecyclerView");
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerViewState);
        }
    }

}
