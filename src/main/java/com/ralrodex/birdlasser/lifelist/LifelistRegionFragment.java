/*
 * Shows the stored lifelist areas as a grid, lets the user add or remove areas and filter the grid
 * by year, and keeps the stored lifelist items in step by starting LifelistService or running one
 * of three AsyncTasks. When an area is picked, it is stored and the service starts with a
 * ServiceReceiver. That receiver's listener drives a shared progress dialog and puts reported
 * areas into the adapter. Removing an area deletes it and its items in RemoveAreaTask, while the
 * refresh menu rebuilds the "all" area in ReloadAreasTask and then sends the other areas to the
 * service. On first display with no lifelist items, CreateAllAreaTask creates the "all" area and
 * its items. The tasks hold the fragment weakly, and their onPostExecute methods return early when
 * it is gone or detached.
 */
package com.ralrodex.birdlasser.lifelist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.location.LocationPickerDialog;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.service.LifelistService;
import com.ralrodex.common.service.ServiceStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as both the adapter's tap listener and the location picker's selection listener, so grid
 * taps and picker toggles both arrive here.
 */
public class LifelistRegionFragment extends Fragment implements
        LifelistRegionAdapter.RegionSelectListener,
        LocationPickerDialog.SelectionListener<LifelistArea> {

    /**
     * Implemented by the host activity; onAttach casts the activity to it.
     */
    public interface Callback {
        void onAreaSelected(LifelistArea area);
    }

    private View rootView;
    private RecyclerView regionList;
    /**
     * Shared by the service listener and the refresh flow. It is created lazily on STARTED or
     * replaced when a refresh begins, and dismissed on DONE, on an error code, when a reload finds
     * no other areas, or in onDestroy.
     */
    private ProgressDialog progressDialog;
    private Callback callback;
    private LifelistRegionAdapter adapter;
    /**
     * Makes the spinner listener ignore its first callback. It is set once and never cleared.
     */
    private boolean spinnerInitialized = false;
    /**
     * The most recently created receiver; each one is also added to receivers, so onDestroy can
     * detach all of them and not just the last.
     */
    private ServiceReceiver receiver;
    private final List<ServiceReceiver> receivers = new ArrayList<>();
    /**
     * The dialog of whichever of RemoveAreaTask or CreateAllAreaTask last ran onPreExecute, kept
     * so onDestroy can dismiss it.
     */
    private ProgressDialog taskProgressDialog;

    /**
     * Receives status codes that LifelistService sends through a ServiceReceiver. STARTED shows a
     * non-cancellable progress dialog, DONE dismisses it, code 304 adds the area in the "location"
     * extra to the grid, and any other code closes the dialog and shows an error alert.
     */
    private ServiceReceiver.Listener serviceListener = new ServiceReceiver.Listener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {

                case ServiceStatus.STARTED:

                    // The same dialog is reused across service runs, so a second STARTED while one
                    // is showing doesn't open another.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.creating_lifelist_message));
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    break;

                case ServiceStatus.DONE:

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;

                // This code leaves the progress dialog as it is and only updates the grid.
                case 304:

                    // Add the region to the adapter and update the list
                    LifelistArea area = resultData.getParcelable("location");
                    addAreaToAdapter(area);
                    break;

                // Any code not listed above is treated as a failure.
                default:

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(getString(R.string.creating_lifelist_error))
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // A host that doesn't implement Callback fails here at attach time, with a message naming
        // its class, instead of failing on the first region tap.
        try {
            callback = (Callback) getActivity();

        } catch (ClassCastException error) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement LifelistRegionFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_lifelist_region, menu);

        // The spinner is built each time the menu is created, after inflation has put its action
        // view in place.
        setupYearSpinner(menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_lifelist_region,
                container, false);

        // Show the menu
        setHasOptionsMenu(true);

        // Set the correct title
        setActionBarTitle();

        // Restore scroll state
        if (savedInstanceState != null && regionList != null) {
            Parcelable regionListState = savedInstanceState.getParcelable("lifelistRecyclerView");
            regionList.getLayoutManager().onRestoreInstanceState(regionListState);
        }

        // The task is started after setupViews because its onPostExecute puts the area into the
        // adapter that setupViews creates.
        boolean isEmpty = LifelistItem.isEmpty(getContext());

        // Create the layout
        setupViews();

        if (isEmpty) {
            new CreateAllAreaTask(this).execute();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaching the listeners keeps service results that arrive after destruction from touching
        // this fragment. Every receiver created here is held in receivers.
        for (ServiceReceiver created : receivers) {
            created.setListener(null);
        }
        receivers.clear();
        if (receiver != null) {
            receiver.setListener(null);
            receiver = null;
        }
        // Dismissing both dialogs keeps no dialog window showing over the activity after the
        // fragment is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (taskProgressDialog != null) {
            taskProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh:
                showRefreshDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The layout manager state is saved under "lifelistRecyclerView", the key read back in
        // onViewStateRestored and onActivityCreated.
        if (regionList != null) {
            outState.putParcelable(
                    "lifelistRecyclerView",
                    regionList.getLayoutManager().onSaveInstanceState()
            );
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        // Restore scroll state
        if (savedInstanceState != null) {
            Parcelable regionListState = savedInstanceState.getParcelable("lifelistRecyclerView");
            regionList.getLayoutManager().onRestoreInstanceState(regionListState);
        }
    }

    @Override
    public void onRegionSelected(LifelistArea area) {

        // Show the lifelist dialog
        callback.onAreaSelected(area);
    }

    /**
     * Called by the location picker. Selecting stores the area and starts the service for that
     * single area. Deselecting deletes the area row on the main thread, then deletes its items in
     * RemoveAreaTask, which also removes it from the grid.
     */
    @Override
    public void onSelectionChanged(LifelistArea area, boolean selected) {

        if (selected) {

            // Save area to database
            LifelistArea.addArea(getActivity(), area);

            // Start service to create lifelist items
            requireActivity().startService(createAreaIntent(area));

        } else {

            // Remove area from the database
            LifelistArea.removeArea(requireContext(), area);

            // Remove area entries from database
            new RemoveAreaTask(this).execute(area);
        }
    }

    /**
     * Add a new region to the region list.
     *
     * @param area The region to add to the region list
     */
    public void addAreaToAdapter(LifelistArea area) {
        // Called from the service listener on code 304 and from the tasks after items are built;
        // adapter only exists once setupRegionList has run.
        adapter.updateRegion(area);
    }

    /**
     * Remove a region from the region list.
     *
     * @param area The region to remove from the region list
     */
    public void removeAreaFromAdapter(LifelistArea area) {
        adapter.removeRegion(area);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Restore scroll state
        if (savedInstanceState != null) {
            // Restores the same saved grid state that onViewStateRestored also restores.
            Parcelable regionListState = savedInstanceState.getParcelable("lifelistRecyclerView");
            regionList.getLayoutManager().onRestoreInstanceState(regionListState);
        }
    }

    /**
     * Set the action bar title.
     */
    private void setActionBarTitle() {

        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_lifelist);
        }
    }

    /**
     * Create the region grid.
     */
    private void setupRegionList() {

        // One span count feeds both the grid and the spacing decoration, so the gutters match the
        // number of columns.
        int columnCount = LayoutUtils.getSpanCount(getActivity());

        regionList = rootView.findViewById(R.id.lifelist_region_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        regionList.setLayoutManager(layoutManager);
        // Tells RecyclerView that item changes don't alter the list's own size, so it can skip a
        // full relayout on updates.
        regionList.setHasFixedSize(true);
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        regionList.addItemDecoration(new GridSpacingItemDecoration(spacing, columnCount));

        List<LifelistArea> regions = LifelistArea.findAll(getContext());
        adapter = new LifelistRegionAdapter(requireActivity(), this, regions);
        // The filter starts from the year stored in the application, the same value
        // setupYearSpinner selects in the spinner.
        adapter.setFilterText(RalrodexApplication.getInstance().getSelectedLifelistYear());
        regionList.setAdapter(adapter);
    }

    /**
     * Setup the region list and the add button.
     */
    private void setupViews() {

        FloatingActionButton button = rootView.findViewById(R.id.imageButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The picker reports each toggle back through onSelectionChanged.
                LocationPickerDialog dialog = LocationPickerDialog.newInstance();
                dialog.setSelectionListener(LifelistRegionFragment.this);
                dialog.setCancelable(true);
                dialog.show(requireActivity().getSupportFragmentManager(), "locationPicker");
            }
        });

        setupRegionList();
    }

    /**
     * Used by ReloadAreasTask once the "all" area has been rebuilt.
     */
    private void startLifelistService(List<LifelistArea> areas) {

        // Start service to create lifelist items
        requireActivity().startService(createLocationsIntent(areas));
    }

    /**
     * Builds a service intent for one area under "location". As a side effect it creates a new
     * receiver, makes it the current one and records it in receivers.
     */
    private Intent createAreaIntent(LifelistArea area) {

        Intent intent = new Intent(getActivity(), LifelistService.class);

        // Configure a new Handler to receive status updates from the service
        receiver = new ServiceReceiver(new Handler());
        receiver.setListener(serviceListener);

        // Pass the access token and e-mail to the service
        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("email", RalrodexApplication.getInstance().getEmail());
        intent.putExtra("location", area);
        intent.putExtra("receiver", receiver);
        receivers.add(receiver);

        return intent;
    }

    /**
     * Same as createAreaIntent, but passes several areas under "locations". The list is copied
     * because putParcelableArrayListExtra accepts only an ArrayList.
     */
    private Intent createLocationsIntent(List<LifelistArea> areas) {

        Intent intent = new Intent(getActivity(), LifelistService.class);

        // Configure a new Handler to receive status updates from the service
        receiver = new ServiceReceiver(new Handler());
        receiver.setListener(serviceListener);

        // Pass the access token and e-mail to the service
        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("email", RalrodexApplication.getInstance().getEmail());
        intent.putParcelableArrayListExtra("locations", new ArrayList<>(areas));
        intent.putExtra("receiver", receiver);
        receivers.add(receiver);

        return intent;
    }

    private void showRefreshDialog() {

        AlertDialog.Builder dialog;

        // The host must be a LifelistActivity. A refresh is offered only when it reports a network
        // connection; otherwise an information dialog is shown.
        if (((LifelistActivity) requireActivity()).isNetworkAvailable()) {

            dialog = new AlertDialog.Builder(requireContext());
            dialog.setTitle(R.string.lifelist_region_refresh_title);
            dialog.setMessage(R.string.lifelist_region_refresh_message);
            dialog.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    // A new dialog replaces any earlier one. It stays up through ReloadAreasTask
                    // and the service run, and is closed by the DONE code, or by ReloadAreasTask
                    // when no other areas exist.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.creating_lifelist_message));
                    progressDialog.show();

                    new ReloadAreasTask(LifelistRegionFragment.this).execute();
                }
            });
            dialog.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        } else {

            dialog = new AlertDialog.Builder(requireContext());
            dialog.setTitle(R.string.lifelist_region_refresh_title);
            dialog.setMessage(R.string.lifelist_region_refresh_no_internet);
            dialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    private void setupYearSpinner(Menu menu) {

        MenuItem mitem = menu.findItem(R.id.year_spinner);
        AppCompatSpinner spinner = (AppCompatSpinner) mitem.getActionView();
        spinner.setDropDownWidth(LayoutUtils.getSpinnerDropDownWidth(requireActivity()));

        // Each year is inserted at the front, so the list ends up newest first with the "all"
        // label on top. For first record year F and current year C the list is [all label, C, C-1,
        // …, F]. If F is after C, only the label remains.
        final ArrayList<String> years = new ArrayList<>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int firstYear = Record.getFirstRecordYear(getContext());

        // Add years from current year and back to very first year
        for (int i = firstYear; i <= currentYear; i++) {
            years.add(0, Integer.toString(i));
        }

        years.add(0, getString(R.string.region_name_all));

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), R.layout.simple_spinner_item, years);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Set selected spinner value to previous value
        String selectedYear = RalrodexApplication.getInstance().getSelectedLifelistYear();

        // The stored value is matched by text, so a value not in the list leaves the spinner at
        // position 0, the "all" label.
        if (!TextUtils.isEmpty(selectedYear)) {

            for (int i = 0; i < spinner.getCount(); i++) {

                if (spinner.getItemAtPosition(i).equals(selectedYear)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The first callback comes from the initial selection rather than a user choice.
                // Skipping it avoids re-filtering and re-saving the value just restored.
                if (!spinnerInitialized) {
                    spinnerInitialized = true;
                    return;
                }

                // The position indexes the same years list given to the spinner adapter, so the
                // label text goes straight to the grid filter and is stored as the selected year.
                String selectedYear = years.get(position);

                adapter.setFilterText(selectedYear);
                adapter.notifyDataSetChanged();

                RalrodexApplication.getInstance().setSelectedLifelistYear(selectedYear);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do here
            }
        });
    }

    /**
     * Deletes the items of one area off the main thread, then removes the area from the grid. The
     * "all" area, whose id is compared ignoring case, keeps its items and stays in the grid.
     */
    private static class RemoveAreaTask extends AsyncTask<LifelistArea, Void, LifelistArea> {

        private ProgressDialog progressDialog;
        private final WeakReference<LifelistRegionFragment> fragmentRef;

        RemoveAreaTask(LifelistRegionFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            // This dialog is replaced in onPreExecute before it is ever shown.
            this.progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        }

        @Override
        protected LifelistArea doInBackground(LifelistArea... params) {

            LifelistArea area = params[0]; // There is only 1 parameter: The area to be removed

            if (!area.id.equalsIgnoreCase("all")) {

                // Remove area from database
                LifelistItem.removeLifelistItemsForArea(
                        fragmentRef.get().getContext(),
                        area,
                        RalrodexApplication.getInstance().getEmail());
            }

            return area;
        }

        @Override
        protected void onPostExecute(LifelistArea area) {

            // The dialog is dismissed before the fragment check, so it closes even when the
            // fragment is gone.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            LifelistRegionFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            if (area != null) {

                if (!area.id.equalsIgnoreCase("all")) {
                    fragmentRef.get().removeAreaFromAdapter(area);
                }
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(fragmentRef.get().getContext());
            progressDialog.setTitle(fragmentRef.get().getString(R.string.lifelist_remove_title));
            progressDialog.setMessage(fragmentRef.get().getString(R.string.lifelist_remove_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // Recorded on the fragment so onDestroy can dismiss it if the fragment is destroyed
            // while the task is still running.
            fragmentRef.get().taskProgressDialog = progressDialog;
        }
    }

    /**
     * Rebuilds the "all" area's items in the background by deleting and re-creating them. It then
     * collects every other stored area and hands that list to the service from onPostExecute. The
     * String parameter isn't read; execute is called with no arguments.
     */
    private static class ReloadAreasTask extends AsyncTask<String, Void, List<LifelistArea>> {

        private final WeakReference<LifelistRegionFragment> fragmentRef;

        ReloadAreasTask(LifelistRegionFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<LifelistArea> doInBackground(String... params) {

            LifelistArea allArea = LifelistArea.getArea(fragmentRef.get().getActivity(), "all");

            if (allArea != null) {

                LifelistItem.removeLifelistItemsForArea(
                        fragmentRef.get().getActivity(), allArea,
                        RalrodexApplication.getInstance().getEmail());

                LifelistItem.createLifelistItemsForArea(
                        fragmentRef.get().getActivity(),
                        allArea,
                        RalrodexApplication.getInstance().getEmail());

                // The grid is touched on the main thread only.
                fragmentRef.get().requireActivity().runOnUiThread(() -> fragmentRef.get().addAreaToAdapter(allArea));
            }

            List<LifelistArea> allAreas = LifelistArea.findAll(fragmentRef.get().getActivity());

            // Every entry is scanned, and only the last id matching "all" is removed. For areas
            // [all, A, B] the index is 0 and the result is [A, B].
            int allAreaIndex = -1;

            for (int i = 0; i < allAreas.size(); i++) {

                if (allAreas.get(i).id.equalsIgnoreCase("all")) {
                    allAreaIndex = i;
                }
            }

            if (allAreaIndex != -1) {
                allAreas.remove(allAreaIndex);
            }

            return allAreas;
        }

        @Override
        protected void onPostExecute(List<LifelistArea> areas) {

            LifelistRegionFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            // An empty list means only "all" exists, so no service runs and no DONE code will
            // arrive to close the refresh dialog; it is dismissed here instead.
            if (areas != null && areas.size() > 0) {

                // Start service to create lifelist items
                fragmentRef.get().startLifelistService(areas);

            } else {

                if (fragmentRef.get().progressDialog != null) {
                    fragmentRef.get().progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Makes sure the "all" area exists, then builds its lifelist items in the background and adds
     * it to the grid.
     */
    private static class CreateAllAreaTask extends AsyncTask<Void, Void, LifelistArea> {

        private ProgressDialog progressDialog;
        private final WeakReference<LifelistRegionFragment> fragmentRef;

        CreateAllAreaTask(LifelistRegionFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        }

        @Override
        protected LifelistArea doInBackground(Void... params) {

            LifelistArea area = LifelistArea.getArea(fragmentRef.get().getContext(), "all");

            // A new "all" area, with an empty GeoJSON object, is stored only when the lookup finds
            // none. Items are built in either case.
            if (area == null) {
                area = new LifelistArea();
                area.id = "all";
                area.name = "All";
                area.geoJson = "{}";

                LifelistArea.addArea(fragmentRef.get().getContext(), area);
            }

            // Create lifelist items
            LifelistItem.createLifelistItemsForArea(
                    fragmentRef.get().getContext(),
                    area,
                    RalrodexApplication.getInstance().getEmail());

            return area;
        }

        @Override
        protected void onPostExecute(LifelistArea area) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            LifelistRegionFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            fragmentRef.get().addAreaToAdapter(area);
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(fragmentRef.get().getContext());
            progressDialog.setTitle(fragmentRef.get().getString(R.string.lifelist_create_title));
            progressDialog.setMessage(fragmentRef.get().getString(R.string.lifelist_creating_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // Recorded on the fragment so onDestroy can dismiss it if the fragment is destroyed
            // while the task is still running.
            fragmentRef.get().taskProgressDialog = progressDialog;
        }
    }
}
