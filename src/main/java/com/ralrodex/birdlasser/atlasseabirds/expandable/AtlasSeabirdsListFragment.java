/*
 * Shows the survey cards of the current trip card as a grid with their records and lets the user
 * submit cards and single records, delete records, duplicate records and filter the list by search
 * text. The host activity owns every card, record, count and flag through
 * AtlasSeabirdsListFragmentCallback, and the fragment rereads them each time it redraws the
 * adapter. A runnable posted on the application handler repeats while the trip card has not ended:
 * each run ends and starts counts, reloads the sheets and redraws. The loop is queued in
 * onCreateView, onResume and startRefreshLoop, and removed in onStop.
 */
package com.ralrodex.birdlasser.atlasseabirds.expandable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlassing.protocols.atlasseabirds.submission.SubmitAtlasSeabirdsActivity;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.sections.SpacingDecoration;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Dashboard;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCardCalculations;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.protocol.fieldsheet.Incidental;
import com.ralrodex.common.protocol.fieldsheet.IncidentalSubmitService;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtlasSeabirdsListFragment extends Fragment implements AtlasSeabirdsAdapter.RecordActionListener, SearchView.OnQueryTextListener {

    /**
     * Log tag for the ContextLogger warnings and errors written here.
     */
    private final static String TAG = AtlasSeabirdsListFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private AtlasSeabirdsAdapter adapter;
    private SpacingDecoration itemDecoration;
    private ProgressDialog progressDialog;

    /**
     * Host activity, cast in onAttach; it must be set before onCreateView, which loads the sheets
     * through it.
     */
    private AtlasSeabirdsListFragmentCallback callback;
    /**
     * Receiver for the latest record submission; onDestroy detaches its listener.
     */
    private ServiceReceiver receiver;

    /**
     * Each run reposts itself with the same delay while the trip card is open, so only
     * removeCallbacks or an ended trip stops the loop.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // While the trip runs, the count whose ten minutes are over ends and the next one
            // starts, at the dashboard position; the host then reloads the cards.
            if (!callback.getTripCard().hasEnded) {
                // Both coordinates are null when the dashboard has no location fix, and the card
                // calls receive those nulls.
                Double latitude = Dashboard.getInstance().hasLocation() ? Dashboard.getInstance().getLatitude() : null;
                Double longitude = Dashboard.getInstance().hasLocation() ? Dashboard.getInstance().getLongitude() : null;
                AtlasSeabirdsCard.checkEndActiveAtlasCardForTripCard(requireContext(), callback.getTripCard().id, latitude, longitude);
                AtlasSeabirdsCard.createAtlasCardForTripCard(requireContext(), callback.getTripCard().id, latitude, longitude);
            }
            callback.loadFieldSheets();
            adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());

            // The trip card is checked again after the reload, so a trip that ended during this
            // run is not rescheduled; the delay is the transact delay plus 500 ms.
            if (!callback.getTripCard().hasEnded) {
                RalrodexApplication.getInstance().getHandler().postDelayed(refreshTask, AtlasSeabirdsCardCalculations
                        .getTransactDelayTime(requireContext(), RalrodexApplication.getInstance().getEmail()) + 500);
            }
        }
    };

    /**
     * Handles the IncidentalSubmitService result for a record sent by submitRecord.
     */
    private ServiceReceiver.Listener receiverListener = new ServiceReceiver.Listener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // The dialog shown by submitRecord is dismissed first, whatever the outcome, so this
            // listener needs submitRecord to have run.
            progressDialog.dismiss();

            // 200 carries the stored incidental under "incidental"; it is saved locally and the
            // list is redrawn so the record can show it.
            if (resultCode == 200) {
                Incidental incidental = resultData.getParcelable("incidental");
                Incidental.addIncidental(requireContext(), incidental);
                adapter.notifyDataSetChanged();
            } else if (resultCode == 403) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setMessage(R.string.error_verify_email)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_ok, null);
                builder.show();
            } else {
                // The numeric result code becomes text for the log message.
                showSyncError(String.valueOf(resultCode));
            }
        }

    };

    /**
     * Builds the grid from the host's current cards; callback.loadFieldSheets must run first so
     * the adapter starts with loaded data.
     */
    private void setupList(Bundle state) {
        int spanCount = LayoutUtils.getSpanCount(requireActivity());
        recyclerView = rootView.findViewById(R.id.record_list);
        layoutManager = new GridLayoutManager(requireContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        int margin = getResources().getDimensionPixelSize(R.dimen.spacing);
        itemDecoration = new SpacingDecoration(margin, spanCount);
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new AtlasSeabirdsAdapter(requireActivity(), callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags(), this);
        // View type 0 fills the whole row and every other type takes one cell; with 3 columns a
        // card row spans 3 cells and its records sit three per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                return (adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1);
            }
        });
        // Expanded cards are restored from the saved bundle before the adapter is attached, so the
        // first layout already shows them open.
        adapter.restoreExpandedState(state);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows a fixed failure message and writes the code to the context log.
     */
    private void showSyncError(String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getResources().getString(R.string.field_sheet_error_failed_sync_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, null);
        builder.show();
        // The message resource is formatted with the code, e.g. "500".
        ContextLogger.getInstance(requireContext()).e(TAG, getResources().getString(R.string.field_sheet_error_failed_sync_alt_message, code));
    }

    /**
     * Wraps the record, the stored observer name and number and its extra details into an
     * Incidental for the submit service, with the access token and a receiver for the reply.
     */
    private Intent buildSubmitIntent(Record record) {

        String accessToken = RalrodexApplication.getInstance().getAccessToken();
        Intent intent = new Intent(requireContext(), IncidentalSubmitService.class);
        // A new receiver is made for each submission and replaces the field, so onDestroy only
        // detaches the latest one.
        receiver = new ServiceReceiver(new Handler());
        receiver.setListener(receiverListener);
        RecordAdditional additional = RecordAdditional.getAdditionInformation(requireContext(), record.id, RalrodexApplication.getInstance().getEmail());
        Incidental incidental = new Incidental(record, RalrodexApplication.getInstance().getObserverName(), RalrodexApplication.getInstance().getObserverNumber(), additional);
        intent.putExtra("incidental", incidental);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("receiver", receiver);

        return intent;

    }

    /**
     * Package-private so ObserverNameClickListener can call it once the observer number is valid.
     */
    final void submitRecord(Record record) {

        // The spinner cannot be cancelled; it is dismissed only by the receiver listener, the
        // no-connection dialog or onDestroy.
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.common_submitting));
        progressDialog.show();

        // The host must be a RecordListActivity, or this cast throws.
        if (((RecordListActivity) requireActivity()).isNetworkAvailable()) {
            Intent intent = buildSubmitIntent(record);
            requireActivity().startService(intent);
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Deletes a record and its audio, updates the card at the given index and redraws; position
     * must be a valid index into callback.getCards().
     */
    private void removeRecordAt(Record record, int position) {

        // Audio is removed only when the record has an audio id, the host resolves it to a path
        // and the file exists.
        if (!TextUtils.isEmpty(record.audioId)) {
            String filename = callback.getAudioPath(record.audioId);

            if (filename != null) {
                File audioFile = new File(filename);

                if (audioFile.exists()) {
                    // A failed file delete is logged as a warning and the record is still deleted.
                    if (!audioFile.delete()) {
                        ContextLogger.getInstance(requireContext()).w(TAG, "Failed to delete file " + filename);
                    }
                }
            }
        }

        // The stored record is deleted first, then the host's list and the card's in-memory list,
        // so the card can be recounted below.
        Record.deleteRecord(requireContext(), record.id);
        callback.removeRecord(record);
        callback.getCards().get(position).records.remove(record);
        // recordCount becomes the size of the shortened list, and totalSpecies the size of what
        // filterOutDuplicates returns for it.
        callback.getCards().get(position).recordCount = callback.getCards().get(position).records.size();
        callback.getCards().get(position).totalSpecies =
                FieldSheetCalculations.filterOutDuplicates(callback.getCards().get(position).records).size();
        // The removed record is marked archived before the lifelist check so that check treats it
        // as no longer active.
        record.archived = true;
        LifelistItem.checkForNewLifelistItem(requireContext(), record,
                RalrodexApplication.getInstance().isLifelistIncludeHeard(), RalrodexApplication.getInstance().getEmail(), RalrodexApplication.getInstance().isLiferShowNotification());
        // The full record list is refreshed with append false, then the card's records with append
        // true, before the changes are committed.
        callback.refreshRecords(callback.getRecords(), false);
        callback.refreshRecords(callback.getCards().get(position).records, true);
        callback.commitChanges();

        // The adapter is redrawn before persist, so the screen reflects the deletion even while
        // the host saves.
        adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());
        callback.persist();
    }

    /**
     * Arguments are an empty bundle; the fragment takes all its data from the host callback.
     */
    public static AtlasSeabirdsListFragment newInstance() {
        AtlasSeabirdsListFragment fragment = new AtlasSeabirdsListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Dismisses the submit spinner and shows a dialog whose OK button finishes the host activity.
     */
    private void showNoConnectionDialog() {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getResources().getString(R.string.field_sheet_error_no_connection_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requireActivity().finish();
                    }

                });
        builder.show();
    }

    private void refreshAdapter() {
        adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());
    }

    /**
     * Opens the submission screen for a finished card; open cards and cards holding the fixed
     * species id get an alert instead.
     */
    @Override
    public void onCardAction(AtlasSeabirdsCard card, int position) {
        boolean hasUnidentified = false;
        for (Record record: card.records) {
            // One record whose species id equals this fixed id is enough to block submission.
            if (record.species.id.equals("52cea8b5cc00ce0000000a64")) hasUnidentified = true;
        }
        if (!hasUnidentified) {
            // A card with no end time is still running; the submit screen gets the card id and its
            // list position and replies with RESULT_SUBMIT_ATLAS_SEABIRDS.
            if (card.endTime != null) {
                Intent submitIntent = new Intent(requireContext(), SubmitAtlasSeabirdsActivity.class);
                submitIntent.putExtra("atlasSeabirdsId", card.id);
                submitIntent.putExtra("atlasSeabirdsPosition", position);
                requireActivity().startActivityForResult(submitIntent, Constants.RESULT_SUBMIT_ATLAS_SEABIRDS);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(DateUtils.getPrettyDateOnly(requireContext(), card.startTime));
                builder.setMessage("Cannot submit AS@S an active card");
                builder.setPositiveButton(R.string.common_ok, null);
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(DateUtils.getPrettyDateOnly(requireContext(), card.startTime));
            builder.setMessage("Cannot submit AS@S card with unidentified species");
            builder.setPositiveButton(R.string.common_ok, null);
            builder.show();
        }
    }

    /**
     * Opens the observer dialog to submit one record as an incidental; records with the fixed
     * species id get no dialog.
     */
    @Override
    public void onRecordSelected(Record record) {

        if (!record.species.id.equals("52cea8b5cc00ce0000000a64")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            // Inflated against the list's parent only for layout parameters; the dialog hosts the
            // view.
            View dialogView = inflater.inflate(R.layout.submit_incidental, (ViewGroup) rootView.getParent(), false);
            String species = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
            String date = DateUtils.getPrettyDateOnly(requireContext(), record.date);
            builder.setTitle(species + " " + date);
            builder.setView(dialogView);

            String name = RalrodexApplication.getInstance().getObserverName();
            EditText nameText = dialogView.findViewById(R.id.observer_name);
            nameText.setText(name);

            String number = RalrodexApplication.getInstance().getObserverNumber();
            TextInputLayout inputLayout = dialogView.findViewById(R.id.observer_number_text_layout);
            final EditText numberText = dialogView.findViewById(R.id.observer_number);
            numberText.setText(number);

            // A null positive listener keeps the button; its real handler is set in
            // ObserverDialogShowListener once the dialog is shown, so a failed check leaves it
            // open.
            builder.setPositiveButton(R.string.common_submit, null);
            builder.setNegativeButton(R.string.common_cancel, null);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new ObserverDialogShowListener(this, dialog, numberText, nameText, record, inputLayout));
            dialog.show();
        }
    }

    /**
     * Hands the edited record and its position to the host to save.
     */
    @Override
    public void onRecordSelectedAt(Record record, int position) {
        callback.saveRecord(record, position);
    }

    /**
     * Asks for confirmation and deletes the record from the card at sheetPosition; recordPosition
     * is not used.
     */
    @Override
    public void onRecordSeen(final Record record, final int sheetPosition, int recordPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id));
        builder.setMessage(R.string.delete_record_message).setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeRecordAt(record, sheetPosition);
            }

        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Called with the record-edit result: deleted removes the record from the card at position,
     * otherwise the cards are only redrawn.
     */
    public void onDeleteConfirmed(boolean deleted, Record record, int position) {
        if (deleted) {
            removeRecordAt(record, position);
        } else {
            refreshAdapter();
            adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());
        }
    }

    /**
     * Adds a copy of the record with a fresh id and timestamp, next to the original in the host's
     * record list.
     */
    @Override
    public void onRecordToggled(Record record, int sheetPosition, int recordPosition) {
        // Create and save the record
        Record recordToAdd = new Record(record);
        recordToAdd.id = StringUtils.generateId();
        recordToAdd.lastUpdated = new Date();
        Record.addRecord(requireContext(), recordToAdd);

        LifelistItem.checkForNewLifelistItem(requireContext(), recordToAdd,
                RalrodexApplication.getInstance().isLifelistIncludeHeard(), RalrodexApplication.getInstance().getEmail(), RalrodexApplication.getInstance().isLiferShowNotification());

        // The passed position is replaced by the original's index in callback.getRecords(); if the
        // original is not found the copy goes to index 0.
        recordPosition = 0;
        for (int i = 0; i < callback.getRecords().size(); i++) {
            if (record.id.equals(callback.getRecords().get(i).id)) {
                recordPosition = i;
                break;
            }
        }

        List<Record> recordsToAdd = new ArrayList<>();
        recordsToAdd.add(recordToAdd);
        callback.addRecords(recordsToAdd, recordPosition);
        adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());
    }

    /**
     * Filters the list by the given search text.
     * @param text  The user's query.
     * @return  Always true.
     */
    public boolean filterRecords(String text) {
        // Null and empty text both clear the filter, since TextUtils.isEmpty is true for both.
        if (TextUtils.isEmpty(text)) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(text);
        }

        return true;
    }

    public void reload() {
        refreshAdapter();
    }

    /**
     * Queues the refresh loop without removing a pending run, so calling it while one is queued
     * makes two runs.
     */
    public void startRefreshLoop() {
        RalrodexApplication.getInstance().getHandler().postDelayed(refreshTask, AtlasSeabirdsCardCalculations
                .getTransactDelayTime(requireContext(), RalrodexApplication.getInstance().getEmail()) + 500);
    }

    public void releaseAdapter() {
        adapter.refreshSections();
    }

    /**
     * Reads the column count from the fragment_holder view and applies it to the layout manager
     * and the spacing decoration.
     */
    public void updateSpanCount() {
        int spanCount = LayoutUtils.getSpanCountForView(requireActivity(), requireActivity().findViewById(R.id.fragment_holder));
        layoutManager.setSpanCount(spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // The decoration is removed and re-added so the grid redraws its spacing with the new
        // column count.
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration.setSpanCount(spanCount);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * 401 reloads. 302 returns a record with the extras recordDelete and fieldSheetPosition, and
     * nothing happens if the record extra is absent. 601 (a card submitted) reloads the cards; 501
     * and 502 redraw them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_LOG_SPECIES) {
            reload();
        } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_RECORD_EDIT) {
            // With RESULT_OK, data is assumed non-null; a missing fieldSheetPosition gives -1,
            // which removeRecordAt cannot use as a card index.
            final Record record = data.getParcelableExtra("record");
            if (record != null) {
                onDeleteConfirmed(data.getBooleanExtra("recordDelete", false),
                        record, data.getIntExtra("fieldSheetPosition", -1));
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_SUBMIT_ATLAS_SEABIRDS) {
            // After a card submission the sheets are reloaded from the host before redrawing.
            callback.loadFieldSheets();
            refreshAdapter();
        } else if (resultCode == Activity.RESULT_OK && (requestCode == Constants.RESULT_SUBMIT_FIELDSHEET || requestCode == Constants.RESULT_FIELD_SHEET_DATE_EDIT)) {
            adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds the host as the callback; a host that does not implement the interface fails here with
     * a named ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (AtlasSeabirdsListFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement " +
                    "AtlasSeabirdsListFragmentCallback");
        }
    }

    /**
     * Columns are recomputed before the framework handles the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateSpanCount();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the list menu and wires its search view; the query listener is set only when the
     * search service is available.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_record_list_view, menu);

        SearchManager searchManager = (SearchManager) requireActivity()
                .getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(requireActivity().getComponentName());
            searchView.setSearchableInfo(info);
            searchView.setOnQueryTextListener(this);
        }
    }

    /**
     * Order matters: the sheets load before the grid is built, and the handler is initialised
     * before the first refresh run is queued.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_record_list, container, false);
        setHasOptionsMenu(true);
        callback.loadFieldSheets();
        setupList(savedInstanceState);
        RalrodexApplication.getInstance().initHandler();
        RalrodexApplication.getInstance().getHandler().postDelayed(refreshTask, AtlasSeabirdsCardCalculations
                .getTransactDelayTime(requireContext(), RalrodexApplication.getInstance().getEmail()) + 500);
        return rootView;
    }

    /**
     * Closes a showing spinner and detaches the receiver so a late service reply does not reach
     * this fragment.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (receiver != null) {
            receiver.setListener(null);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                callback.openMap();
                // The application remembers that the map view is open after the host shows it.
                RalrodexApplication.getInstance().setMapView(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return filterRecords(newText);
    }

    /**
     * Hides the keyboard only when a view has focus and the input service exists, then applies the
     * same filter as typing does.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Hide the keyboard
        Activity activity = requireActivity();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null && inputManager != null)
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

        // Do the search
        return filterRecords(query);
    }

    /**
     * A pending reload from elsewhere in the app reloads the sheets and clears the reload and
     * records-changed flags.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (RalrodexApplication.getInstance().isReloadRequired()) {
            callback.loadFieldSheets();
            adapter.updateCards(callback.getCards(), callback.getSpeciesCounts(), callback.getLifeFlags());
            RalrodexApplication.getInstance().setReloadRequired(false);
            RalrodexApplication.getInstance().setRecordsChanged(false);
        }
        // Any run still queued on the current handler is removed before the loop is queued again,
        // so onCreateView and onResume together queue one run there.
        if (RalrodexApplication.getInstance().getHandler() != null) RalrodexApplication.getInstance().getHandler().removeCallbacks(refreshTask);
        RalrodexApplication.getInstance().initHandler();
        RalrodexApplication.getInstance().getHandler().postDelayed(refreshTask, AtlasSeabirdsCardCalculations
                .getTransactDelayTime(requireContext(), RalrodexApplication.getInstance().getEmail()) + 500);
    }

    /**
     * Saves which cards are expanded, for setupList to restore.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.saveExpandedState(outState);
    }

    /**
     * Stops the refresh loop while the fragment is not visible; onResume restarts it.
     */
    @Override
    public void onStop() {
        if (RalrodexApplication.getInstance().getHandler() != null) RalrodexApplication.getInstance().getHandler().removeCallbacks(refreshTask);
        super.onStop();
    }

    /**
     * Implemented by the host activity, which owns the cards, records, species counts, lifer flags
     * and trip card, and performs loading, saving and persistence.
     */
    public interface AtlasSeabirdsListFragmentCallback {
        List<AtlasSeabirdsCard> getCards();
        String getAudioPath(String audioId);
        void loadFieldSheets();
        void removeRecord(Record record);
        void saveRecord(Record record, int position);
        void addRecords(List<Record> records, int position);
        void refreshRecords(List<Record> records, boolean append);
        HashMap<String, LIFER_FLAG> getLifeFlags();
        List<Record> getRecords();
        void persist();
        void commitChanges();
        void openMap();
        Map<String, Integer> getSpeciesCounts();
        TripCard getTripCard();
    }
}
