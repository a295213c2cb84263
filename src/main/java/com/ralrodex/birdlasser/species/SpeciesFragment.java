/*
 * Shows the species for the user's region and turns taps into sighting records at the device's
 * last location. A tap records the one species; a long press starts an action mode for picking
 * several, which the add action then records. Records are tied to the current trip card and saved
 * locally. Lifelist entries are checked, and a background sync is fired when online. A single
 * record may first go through a quick-capture dialog, which hands it back through addRecord. In
 * edit mode a tap returns the chosen species instead of creating records. Results go back either
 * as an activity result or through SpeciesFragmentCallback, depending on the host.
 */
package com.ralrodex.birdlasser.species;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.LocationHelper;
import com.ralrodex.birdlasser.record.quickcapture.QuickRecordDialog;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Logger;
import com.ralrodex.common.cause.ProfileCause;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordField;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.sync.GenericTwoWaySync;
import com.ralrodex.common.sync.SyncFireAndForgetExecutor;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpeciesFragment extends Fragment implements SearchView.OnQueryTextListener, SpeciesAdapter.SpeciesClickListener, LocationHelper.LocationCallback {
    /**
     * Host contract; onAttach casts the activity to it, so any host must implement it.
     */
    public interface SpeciesFragmentCallback {
        public void onRecordsSelected(List<Record> records);

        public void onCloseRequested();
    }

    private static final String TAG = SpeciesFragment.class.getSimpleName();

    /**
     * Sorted species shown by the adapter; replaced wholesale when the region spinner changes.
     */
    private List<SpeciesViewHolder> speciesList;
    private SpeciesAdapter adapter;
    private SpeciesFragmentCallback callback;
    /**
     * Non-null only while multi-selection is active; taps toggle selection instead of recording
     * while it is set.
     */
    private ActionMode actionMode;
    private SelectionActionCallback actionModeCallback = new SelectionActionCallback();
    /**
     * When true, tapping returns a species to the caller and long presses do nothing.
     */
    private boolean editMode;
    /**
     * Last search text, kept so it can be reapplied after a region change reloads the list.
     */
    private String query;
    /**
     * Lets the spinner listener ignore the selection event fired by the initial setup.
     */
    private boolean regionSpinnerInitialised = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity, not the context argument, is cast; a host without the interface
            // fails here with a readable message.
            callback = (SpeciesFragmentCallback)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement SpeciesFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras;
        // Inside SpeciesActivity options come from the launching intent; embedded elsewhere they
        // come from fragment arguments.
        if (requireActivity() instanceof SpeciesActivity) {
            extras = requireActivity().getIntent().getExtras();
        } else {
            extras = getArguments();
        }
        if (extras != null) {
            editMode = extras.getBoolean("editRecord", false);
        }

        // The list is built only while the field is null, sorted by SpeciesViewHolder's own
        // ordering, and must exist before onCreateView hands it to the adapter.
        if (speciesList == null) {
            speciesList = new ArrayList<>(SpeciesViewHolder.getAllSpecies(requireContext(), RalrodexApplication.getInstance().getUserRegion()));
            Collections.sort(speciesList);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the SpeciesActivity host uses the activity options menu; other hosts get the same
        // menu on the fragment's own toolbar in onCreateView, so this avoids setting it up twice.
        if (!(requireActivity() instanceof SpeciesActivity) || !isAdded()) {
            return;
        }

        inflater.inflate(R.menu.menu_species, menu);

        setupSearchView(menu);
        setupRegionSpinner(menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_species, container, false);
        // Enables onCreateOptionsMenu, which is where search and region controls are wired when
        // hosted in SpeciesActivity.
        setHasOptionsMenu(true);

        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Outside SpeciesActivity the fragment shows its own toolbar, whose close button asks
            // the host to dismiss it.
            if (!(requireActivity() instanceof SpeciesActivity)) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.inflateMenu(R.menu.menu_species);
                toolbar.setNavigationIcon(R.drawable.ic_close_white);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCloseRequested();
                    }
                });
                toolbar.setTitle(null);

                setupSearchView(toolbar.getMenu());
                setupRegionSpinner(toolbar.getMenu());

                // Returning false leaves toolbar items unconsumed; search and spinner work through
                // their action views.
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return false;
                    }
                });
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        RecyclerView speciesListView = (RecyclerView) v.findViewById(R.id.species_list);
        speciesListView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext());
        speciesListView.setLayoutManager(layoutManager);

        // The adapter receives the same list reference, the region and editMode; filterSpecies and
        // the spinner rely on this adapter, so menu setup must come after view creation.
        adapter = new SpeciesAdapter(speciesList, requireContext(), this, RalrodexApplication.getInstance().getUserRegion(), editMode);
        speciesListView.setAdapter(adapter);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation is handled only in SpeciesActivity, where it ends the screen with a
        // cancelled result.
        if (requireActivity() instanceof SpeciesActivity) {
            if (id == android.R.id.home) {
                requireActivity().setResult(Activity.RESULT_CANCELED);
                requireActivity().finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Logger.d(TAG, newText);

        return filterSpecies(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Activity activity = requireActivity();

        // Submitting hides the keyboard, then filters exactly as typing does.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }

        return filterSpecies(query);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the query, then filters; a null or empty query is passed as "" so the filter never
     * receives null. Always returns true to mark the event handled.
     */
    private boolean filterSpecies(String query) {
        this.query = query;

        adapter.setQuery(query);
        if(TextUtils.isEmpty(query)){
            adapter.getFilter().filter("");
        }else{
            adapter.getFilter().filter(query);
        }

        return true;
    }

    /**
     * Fills the region spinner with an "all" entry at position 0 followed by every region. It
     * preselects the user's saved region and reloads the species list when the user picks another.
     */
    private void setupRegionSpinner(Menu menu) {
        final String defaultRegionKey = RalrodexApplication.getInstance().getUserRegion();

        final AppCompatSpinner regionsSpinner = (AppCompatSpinner)menu.findItem(R.id.region_spinner).getActionView();
        regionsSpinner.setDropDownWidth(LayoutUtils.getSpinnerDropDownWidth(requireActivity()));

        final List<Map<String, String>> spinnerData = new ArrayList<>();
        // Keyed by display name because the spinner rows only carry text; regions sharing a name
        // collapse to the last one.
        final Map<String, Region> regionsByName = new HashMap<>();

        List<Region> regions = Region.getAll(requireActivity());
        Region allRegion = Region.getAllRegion();
        allRegion.name = getString(R.string.region_name_all);
        allRegion.shortName = getString(R.string.region_short_name_all);
        regions.add(0, allRegion);
        String defaultRegionName = null;

        for (Region region : regions) {
            Map<String, String> datum = new HashMap<String, String>(2);
            datum.put("text", region.name);
            datum.put("subText", region.shortName);
            spinnerData.add(datum);

            regionsByName.put(region.name, region);

            // Matches the saved region key; for example, if it equals the key of the second region
            // returned by getAll, that region sits at spinner position 2, after the "all" entry.
            if (!TextUtils.isEmpty(defaultRegionKey) && defaultRegionKey.equals(region.key)) {
                defaultRegionName = region.name;
            }
        }

        SimpleAdapter adapter = new SimpleAdapter(requireActivity(), spinnerData, R.layout.simple_spinner_item_2,
                new String[] {"text", "subText"}, new int[] {android.R.id.text1, android.R.id.text2});
        adapter.setDropDownViewResource(R.layout.simple_dropdown_item_2line);

        regionsSpinner.setAdapter(adapter);
        // Without a matching region no selection is set, and the spinner keeps its default first
        // row.
        if (!TextUtils.isEmpty(defaultRegionName)) {
            for (int i = 0; i < regionsSpinner.getCount(); i++) {
                String regionName = (String)((HashMap)regionsSpinner.getItemAtPosition(i)).get("text");
                if (regionName.equals(defaultRegionName)) {
                    regionsSpinner.setSelection(i);

                    break;
                }
            }
        }
        regionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event comes from the initial setup, not from the user
                if (!regionSpinnerInitialised) {
                    regionSpinnerInitialised = true;

                    return;
                }

                String name = spinnerData.get(position).get("text");
                Region r = regionsByName.get(name);

                // Reloads species for the chosen region's key and pushes the new list into the
                // adapter's filter, filtered and full lists before the stored query is reapplied,
                // so the search box still applies.
                speciesList = new ArrayList<>(SpeciesViewHolder.getAllSpecies(requireContext(), r.key));
                Collections.sort(speciesList);
                SpeciesFragment.this.adapter.setCauseFilter(r.key);
                SpeciesFragment.this.adapter.setFilteredSpecies(speciesList);
                SpeciesFragment.this.adapter.setSpecies(speciesList);
                filterSpecies(query);

                // Persisting the key makes later loads and this fragment's region-based checks use
                // the new region.
                RalrodexApplication.getInstance().setUserRegion(r.key);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Searchable info is set only if the search service exists; the view is expanded and
        // focused so typing can start at once.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }
        searchView.setOnQueryTextListener(this);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
    }

    /**
     * Continues a recording that waited on a location: flag value 1 records with the delivered
     * location, value 2 cancels the screen and opens a help page. Either way, a single remaining
     * selection is cleared afterwards.
     */
    @Override
    public void onLocationResult(int flags, Location location) {
        if (flags == 1) {
            recordSpecies(location);
        }
        if (flags == 2) {
            requireActivity().setResult(Activity.RESULT_CANCELED);
            requireActivity().finish();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://app.example/faq/gps"));
            startActivity(i);
        }

        if (adapter.getSelectedCount() == 1) {
            adapter.toggleSelection(adapter.getSelectedPositions().get(0));
        }
    }

    @Override
    public void onSpeciesClick(Species species, int position) {
        // In edit mode the species is reloaded by id and returned under "species" with RESULT_OK,
        // ending the screen.
        if (editMode) {
            Intent data = new Intent();
            Species selectedSpecies = Species.getSpeciesById(requireActivity(), species.id);
            data.putExtra("species", selectedSpecies);
            requireActivity().setResult(Activity.RESULT_OK, data);
            requireActivity().finish();
        } else {
            // During multi-selection a tap only changes the selection.
            if (actionMode != null) {
                toggleSpeciesSelection(position);
            } else {
                InputMethodManager inputManager = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                View view = getView();
                if (view != null && null != inputManager) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The tapped row is selected so recordSpecies, which reads the adapter's selected
                // positions, picks it up.
                adapter.toggleSelection(position);

                Location location = getLastLocation();
                // When the helper reports the location as usable the record is made now; otherwise
                // this fragment is passed as the callback and recording waits for
                // onLocationResult.
                if (LocationHelper.ensureFreshLocation(requireActivity(), location, this)) {
                    recordSpecies(location);
                }
            }
        }
    }

    @Override
    public boolean onSpeciesLongClick(Species species, int position) {
        // Returning true consumes the long press even in edit mode, where it has no effect.
        if (!editMode) {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
            }

            toggleSpeciesSelection(position);
        }

        return true;
    }

    /**
     * Requires an active action mode. When the count drops to 0 the mode is closed; otherwise its
     * title shows the count, for example "3" after three picks.
     */
    private void toggleSpeciesSelection(int position) {
        adapter.toggleSelection(position);

        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    /**
     * Builds one Record per selected position against the current trip card; with no trip card it
     * logs and creates nothing.
     */
    private void recordSpecies(Location location) {
        TripCard tripCard = TripCard.getTripCard(getContext(), RalrodexApplication.getInstance().getTripId());
        if (tripCard == null) {
            ContextLogger.getInstance(requireContext()).e(TAG, "No trip card found for record");
            return;
        }

        String tripEmail = RalrodexApplication.getInstance().getEmail();
        ArrayList<Record> records = new ArrayList<>();

        List<Integer> selectedPositions = adapter.getSelectedPositions();
        for (int i = 0; i < selectedPositions.size(); i++) {
            // Positions index the adapter's species list, so they must refer to the list the
            // adapter currently holds.
            SpeciesViewHolder species = adapter.getSpecies().get(selectedPositions.get(i));
            // The flag passed to Record is the inverse of isSelected2 for that position.
            Record newRecord = new Record(species.id, tripCard.id, tripEmail, !adapter.isSelected2(selectedPositions.get(i)), location);

            boolean isSpecial = false;
            // A notification flag is set only for species whose causes count for the user's
            // region, and only while notifications are not hidden.
            if (species.causes != null && species.causes.size() > 0) {
                isSpecial = ProfileCause.isCauseSpecies(requireContext(), species.causes, RalrodexApplication.getInstance().getUserRegion());
            }

            if (isSpecial && !RalrodexApplication.getInstance().isNotificationHidden()) {
                newRecord.hasNotification = true;
            }

            records.add(newRecord);
        }

        // Only a single record can go through the quick-capture dialog; if the dialog is shown,
        // saving waits until it hands the record back through addRecord.
        if (records.size() == 1 && showQuickCapturePicker(records, tripCard.isAtlasSeabirds)) {
            return;
        }

        saveRecords(records);
    }

    /**
     * Background job that syncs each record with a fresh GenericTwoWaySync, using the access token
     * captured when the records were saved.
     */
    public static class RecordSyncTask implements Runnable {
        private List<Record> records;
        private String accessToken;

        RecordSyncTask(List<Record> records, String accessToken) {
            this.records = records;
            this.accessToken = accessToken;
        }

        @Override
        public void run() {
            for (Record record : this.records) {
                GenericTwoWaySync<Record> recordSyncer = new GenericTwoWaySync<>("record", "lastRecordPost", "lastRecordUpdate", Record.class);
                recordSyncer.syncItem(this.accessToken, record);
            }
        }
    }

    /**
     * Entry point for the quick-capture result: wraps the one record in a list and saves it like
     * any other.
     */
    public void addRecord(Record record) {
        ArrayList<Record> records = new ArrayList<Record>();
        records.add(record);

        saveRecords(records);
    }

    /**
     * Saves every record locally first, then checks lifelist entries, starts a sync only when the
     * network is available, and finally returns the records to the host.
     */
    private void saveRecords(ArrayList<Record> records) {
        String accessToken = RalrodexApplication.getInstance().getAccessToken();

        Iterator it = records.iterator();
        while (it.hasNext()) {
            Record newRecord = (Record) it.next();
            Record.addRecord(requireActivity(), newRecord);
        }

        LifelistItem.checkForNewLifelistItem(
                getContext(),
                records,
                RalrodexApplication.getInstance().isLifelistIncludeHeard(),
                RalrodexApplication.getInstance().getEmail(),
                RalrodexApplication.getInstance().isLiferShowNotification()
        );

        boolean online = ((MainActivity) requireActivity()).isNetworkAvailable();
        if (online) {
            SyncFireAndForgetExecutor.exec(new SpeciesFragment.RecordSyncTask(records, accessToken));
        }

        returnRecords(records);
    }

    private void returnRecords(ArrayList<Record> records) {
        // Finishing the action mode also clears the adapter selections through
        // onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }

        // SpeciesActivity gets the list as an activity result under "recordList" and is finished;
        // other hosts receive it through the callback.
        if (requireActivity() instanceof SpeciesActivity) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("recordList", records);
            requireActivity().setResult(Activity.RESULT_OK, data);
            requireActivity().finish();
        } else {
            callback.onRecordsSelected(records);
        }
    }

    /**
     * Despite the name, this removes the selection when exactly one row is selected; with none or
     * several it does nothing.
     */
    public void selectFirstSpecies() {
        if (adapter.getSelectedCount() == 1) {
            adapter.toggleSelection(adapter.getSelectedPositions().get(0));
        }
    }

    /**
     * Asks the host for its last location, passing the user's full-location preference.
     */
    public Location getLastLocation() {
        return ((MainActivity)requireActivity()).getLastLocation(RalrodexApplication.getInstance().isUseFullLocation());
    }

    /**
     * Collects the fields the quick-capture dialog should ask for and shows the dialog if there
     * are any. It returns true when the dialog was shown, or false so the caller saves directly.
     */
    private boolean showQuickCapturePicker(ArrayList<Record> records, boolean atlasSeabirds) {
        List<ProfileCause> causes;
        // A LinkedHashSet keeps first-added order and drops repeats, such as COUNT added by both
        // count mode and the seabird option.
        Set<RecordField> fields = new LinkedHashSet<>();
        ArrayList<String> speciesCauses = records.get(0).getSpecies(getActivity()).causes;

        boolean countMode = RalrodexApplication.getInstance().isEnableCountMode();

        if (speciesCauses != null && speciesCauses.size() > 0 && ProfileCause.isCauseSpecies(getActivity(), speciesCauses, RalrodexApplication.getInstance().getUserRegion())) {
            causes = ProfileCause.getQuickCaptureCauses(getActivity(), records.get(0).getSpecies(getActivity()).causes);

            if (causes != null && causes.size() > 0) {
                Iterator it = causes.iterator();

                while (it.hasNext()) {
                    ProfileCause cause = (ProfileCause)it.next();

                    // Causes with neither quick nor assessor entry are skipped; quick fields are
                    // taken from any remaining cause, assessor fields only when assessor entry is
                    // on.
                    if (!cause.enableQuick && !cause.enableAssessor) {
                        continue;
                    }

                    if (cause.quickFields != null && cause.quickFields.size() > 0) {
                        fields.addAll(cause.quickFields);
                    }

                    if (cause.enableAssessor && cause.assessorFields != null && cause.assessorFields.size() > 0) {
                        fields.addAll(cause.assessorFields);
                    }
                }
            }
        }

        if (countMode) {
            fields.add(RecordField.COUNT);
        }

        // For example, with count mode on, the seabird option set and no qualifying causes, the
        // fields are COUNT then ACTIVITY, and the dialog is shown.
        if (atlasSeabirds) {
            fields.add(RecordField.COUNT);
            fields.add(RecordField.ACTIVITY);
        }

        if (fields.size() > 0) {
            DialogFragment picker = QuickRecordDialog.newInstance(records.get(0), new ArrayList<RecordField>(fields), atlasSeabirds);
            picker.show(getChildFragmentManager(), "quickCapturePicker");

            return true;
        }

        return false;
    }

    /**
     * Drives the multi-selection action bar, whose add action records all selected species the
     * same way a single tap does.
     */
    private class SelectionActionCallback implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_species_selected, menu);

            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_add_species:
                    Location location = getLastLocation();
                    if (LocationHelper.ensureFreshLocation(getActivity(), location, SpeciesFragment.this)) {
                        recordSpecies(location);
                    }

                    return true;
                default:
                    return false;
            }
        }

        /**
         * Runs however the mode ends, so selections are always cleared and taps go back to
         * recording directly.
         */
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelections();
        }
    }
}
