/*
 * Shows the hosting activity's records in a searchable grid and handles duplicating and deleting
 * them. The records, species counts and lifer flags come from RecordListFragmentCallback; after
 * each change this fragment asks the callback to refresh, then hands all three to the adapter
 * through updateRecords. The callback is taken in onAttach and must be set before onCreateView
 * builds the list, which reads from it. Search text from the options-menu SearchView goes to the
 * adapter's filter, and the span count follows configuration changes.
 */
package com.ralrodex.birdlasser.record;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordListFragment extends Fragment implements RecordAdapter.RecordActionListener,
        SearchView.OnQueryTextListener
{
    private static final String TAG = RecordListFragment.class.getSimpleName();
    /**
     * Set in onAttach from the hosting activity; most methods here read or change data through it.
     */
    private RecordListFragmentCallback callback;

    private View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RecordAdapter adapter;
    /**
     * Kept so updateSpanCount can remove and re-add the same decoration with a new span count.
     */
    private GridSpacingItemDecoration spacingDecoration;

    /**
     * TextUtils.isEmpty also covers a null query, which is filtered as an empty string; the
     * adapter's Filter runs asynchronously. Returns true so the SearchView treats the event as
     * handled.
     */
    private boolean applyFilter(String query)
    {
        if (TextUtils.isEmpty(query))
        {
            adapter.getFilter().filter("");
        }
        else
        {
            adapter.getFilter().filter(query);
        }

        return true;
    }

    private void updateEmptyState()
    {
        // Emptiness is judged on the callback's full record list, not on what the search filter
        // leaves visible.
        if (callback.getRecords().size() == 0)
        {
            Handler handler = new Handler();
            // When the list becomes empty, the switch waits for the item animator's remove
            // duration so the last item's removal animation can play before the list is hidden;
            // the non-empty case switches at once.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    RecordListFragment.this.rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    RecordListFragment.this.recyclerView.setVisibility(View.GONE);
                }
            }, recyclerView.getItemAnimator().getRemoveDuration());
        }
        else
        {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupRecordList()
    {
        // The initial span count comes from the activity, while updateSpanCount later measures the
        // fragment holder view.
        int spanCount = LayoutUtils.getSpanCount(requireActivity());

        this.recyclerView = rootView.findViewById(R.id.record_list);
        this.layoutManager = new GridLayoutManager(requireContext(), spanCount);
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setHasFixedSize(true);

        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        this.spacingDecoration = new GridSpacingItemDecoration(spacing, spanCount);

        recyclerView.addItemDecoration(spacingDecoration);

        this.adapter = new RecordAdapter(requireActivity(), this,
                this.callback.getRecords(), this.callback.getSeenSpeciesCounts(),
                this.callback.getLifeFlags());

        recyclerView.setAdapter(adapter);

        // A ViewStub can be inflated only once, so this setup must run only once per created view;
        // updateEmptyState is called after it so the empty view can be looked up.
        ViewStub emptyView = rootView.findViewById(R.id.empty_view_holder);
        emptyView.setLayoutResource(R.layout.empty_record_list);
        emptyView.inflate();

        updateEmptyState();
    }

    @Override
    public void onRecordEdit(Record record, int position)
    {
        this.callback.saveRecord(record, position);
    }

    @Override
    public void onRecordDuplicate(Record record, int position)
    {
        // The copy gets a fresh id and timestamp so it is stored as a record separate from the
        // original.
        final Record newRecord = new Record(record);

        newRecord.id = StringUtils.generateId();
        newRecord.lastUpdated = new Date();

        // The copy is saved and checked for a new lifelist entry before it enters the callback's
        // list, using the application's heard, email and notification settings.
        Record.addRecord(requireContext(), newRecord);
        LifelistItem.checkForNewLifelistItem(getContext(), newRecord,
                RalrodexApplication.getInstance().isLifelistIncludeHeard(),
                RalrodexApplication.getInstance().getEmail(),
                RalrodexApplication.getInstance().isLiferShowNotification());

        // The copy is inserted at the clicked position, and the grid scrolls there once the
        // adapter has the new data.
        this.callback.insertRecord(position, newRecord);
        // refreshRecords is told no filter is active, and the adapter is then given the refreshed
        // list, counts and flags.
        this.callback.refreshRecords(this.callback.getRecords(), false);

        this.adapter.updateRecords(this.callback.getRecords(), this.callback.getSeenSpeciesCounts(),
                this.callback.getLifeFlags());

        this.layoutManager.scrollToPosition(position);
    }

    @Override
    public void onRecordDelete(final Record record, int position)
    {
        // The species name titles the confirmation; nothing is removed until the positive button
        // is pressed.
        String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(),
                record.species.id);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(speciesName);
        builder.setMessage(R.string.delete_record_message)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Only a record with an audio id has a file to remove; a missing path or
                        // file is skipped, and a failed delete is only logged, so the record is
                        // still deleted.
                        if (!TextUtils.isEmpty(record.audioId))
                        {
                            String audioFile = callback.getAudioPath(record.audioId);

                            if (audioFile != null)
                            {
                                File toDelete = new File(audioFile);

                                if (toDelete.exists())
                                {
                                    if (!toDelete.delete())
                                    {
                                        ContextLogger.getInstance(requireContext()).w(TAG,
                                                "Failed to delete file " + audioFile);
                                    }
                                }
                            }
                        }

                        // The record is deleted from storage and from the callback's list before
                        // the lifelist check.
                        Record.deleteRecord(requireContext(), record.id);
                        RecordListFragment.this.callback.removeRecord(record);

                        // Marked archived before the lifelist check, so the check sees the deleted
                        // record as archived.
                        record.archived = true;
                        LifelistItem.checkForNewLifelistItem(getContext(), record,
                                RalrodexApplication.getInstance().isLifelistIncludeHeard(),
                                RalrodexApplication.getInstance().getEmail(),
                                RalrodexApplication.getInstance().isLiferShowNotification());

                        // Runs before the adapter update; if this was the last record, the empty
                        // view appears only after the remove-animation delay.
                        updateEmptyState();

                        // The callback list is refreshed and persisted before the adapter gets it,
                        // and commitChanges is the final step.
                        RecordListFragment.this.callback.refreshRecords(RecordListFragment.this.callback.getRecords(), false);
                        RecordListFragment.this.callback.persist();
                        RecordListFragment.this.adapter.updateRecords(RecordListFragment.this.callback.getRecords(),
                                RecordListFragment.this.callback.getSeenSpeciesCounts(),
                                RecordListFragment.this.callback.getLifeFlags());

                        RecordListFragment.this.callback.commitChanges();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
                {
                    // Cancel does nothing beyond closing the dialog.
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called from onActivityResult after a species is logged; unlike refreshAdapter it also
     * updates the empty state and scrolls back to the top.
     */
    public void reloadRecords()
    {
        updateEmptyState();

        adapter.updateRecords(callback.getRecords(), callback.getSeenSpeciesCounts(),
                callback.getLifeFlags());
        recyclerView.scrollToPosition(0);
    }

    /**
     * Pushes current data without touching the scroll position or the empty view.
     */
    public void refreshAdapter()
    {
        adapter.updateRecords(callback.getRecords(), callback.getSeenSpeciesCounts(),
                callback.getLifeFlags());

    }

    /**
     * The span count is measured from the fragment_holder view rather than the whole activity. The
     * layout manager is set again, and the decoration is removed, updated and re-added so item
     * offsets are recomputed for the new span count.
     */
    void updateSpanCount()
    {
        View fragmentHolder = requireActivity().findViewById(R.id.fragment_holder);
        int spanCount = LayoutUtils.getSpanCountForView(requireActivity(), fragmentHolder);

        this.layoutManager.setSpanCount(spanCount);
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.recyclerView.removeItemDecoration(this.spacingDecoration);
        this.spacingDecoration.setSpanCount(spanCount);
        this.recyclerView.addItemDecoration(this.spacingDecoration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A logged species reloads the whole list and scrolls to the top; an edited record only
        // refreshes the adapter, and only when the result carries a record extra. Other results go
        // to the default handling.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_LOG_SPECIES)
        {
            reloadRecords();
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_RECORD_EDIT)
        {
            Record updatedRecord = data.getParcelableExtra("record");

            if (updatedRecord != null)
            {
                refreshAdapter();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The callback comes from the hosting activity; a host that does not implement the
            // interface fails here with a message naming its class.
            callback = (RecordListFragmentCallback) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(requireContext().getClass().getSimpleName() +
                    " must implement RecordListFragmentCallback");
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The span count is updated before the super call, using the current holder view.
        updateSpanCount();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_record_list_view, menu);

        SearchManager searchManager = (SearchManager)
                requireActivity().getSystemService(Context.SEARCH_SERVICE);

        // The search view is wired only when the search service is available; this fragment then
        // gets both change and submit events.
        if (null != searchManager)
        {
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(requireActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_record_list, container, false);

        setHasOptionsMenu(true);

        // The callback is already set by onAttach; setupRecordList reads records, counts and flags
        // from it, so the adapter starts with the callback's current data.
        this.callback.loadFieldSheets();
        setupRecordList();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_map)
        {
            //Open Map of All Entries
            this.callback.openMap();
            // The application's map-view flag is set after the map is opened.
            RalrodexApplication.getInstance().setMapView(true);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        return applyFilter(query);
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Activity activity = requireActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when a view has focus and the input service exists; the
        // filter runs either way.
        if ((activity.getCurrentFocus() != null) && (imm != null))
        {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

        return applyFilter(query);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Pending changes are pushed to the adapter here, and the application flag is cleared so
        // the refresh happens only once.
        if (RalrodexApplication.getInstance().isRecordsChanged())
        {
            this.callback.loadFieldSheets();
            this.adapter.updateRecords(this.callback.getRecords(), this.callback.getSeenSpeciesCounts(),
                    this.callback.getLifeFlags());

            RalrodexApplication.getInstance().setRecordsChanged(false);
        }
    }

    /**
     * Implemented by the hosting activity, which supplies the records, audio paths, lifer flags
     * and seen-species counts; the fragment reads all of them through these methods.
     */
    public interface RecordListFragmentCallback
    {
        String getAudioPath(String audioId);

        void loadFieldSheets();

        void insertRecord(int position, Record record);

        void removeRecord(Record record);

        void saveRecord(Record updatedRecord, int index);

        void refreshRecords(List<Record> records, boolean hasFilter);

        HashMap<String, LIFER_FLAG> getLifeFlags();

        List<Record> getRecords();

        void commitChanges();

        void persist();

        void openMap();

        Map<String, Integer> getSeenSpeciesCounts();
    }
}
