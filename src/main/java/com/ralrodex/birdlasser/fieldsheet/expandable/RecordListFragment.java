/*
 * Shows field sheets and their records as an expandable grid and carries out the actions the
 * adapter reports: deleting records and whole sheets, cloning a record, opening the date editor or
 * sheet submission screens, and submitting one record as an incidental through a background
 * service. The host activity, reached through RecordListCallback, holds the data. After each
 * change the fragment edits that data, persists it and pushes fresh lists into the adapter.
 * Submission results come back through a ServiceReceiver to resultListener, which closes the
 * progress dialog that submitRecord opened.
 */
package com.ralrodex.birdlasser.fieldsheet.expandable;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlassing.dateeditor.FieldSheetDateEditorActivity;
import com.ralrodex.birdlasser.atlassing.protocols.birdmap.submission.SubmitFieldSheetActivity;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.sections.SpacingDecoration;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.protocol.fieldsheet.Incidental;
import com.ralrodex.common.protocol.fieldsheet.IncidentalSubmitService;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to an activity that implements RecordListCallback and, for submitRecord to
 * work, is a RecordListActivity, because both are cast from the host.
 */
public class RecordListFragment
        extends Fragment implements ExpandableFieldSheetAdapter.ActionListener {

    private static final String TAG = RecordListFragment.class.getSimpleName();
    private View rootView;
    private RecyclerView recordList;
    private ExpandableFieldSheetAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Set in onAttach from the host activity and used throughout, so it must be set before
     * onCreateView builds the list.
     */
    private RecordListCallback callback;
    private SpacingDecoration decoration;
    /**
     * Created anew by each submitRecord call, and dismissed by resultListener, by
     * showNoConnectionDialog or by onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every buildSubmitIntent call, so onDestroy unhooks only the latest receiver.
     */
    private ServiceReceiver receiver;

    /**
     * The span count comes from the activity, and the spacing decoration is built with the same
     * count. The adapter is fed the callback's current sheets, species counts and life flags, so
     * loadFieldSheets must have run first. Expanded rows saved by onSaveInstanceState are restored
     * before the adapter is attached.
     */
    private void setupList(Bundle savedInstanceState) {
        int spanCount = LayoutUtils.getSpanCount(requireActivity());

        recordList = rootView.findViewById(R.id.record_list);
        layoutManager = new GridLayoutManager(requireContext(), spanCount);
        recordList.setLayoutManager(layoutManager);
        recordList.setHasFixedSize(true);
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        decoration = new SpacingDecoration<>(spacing, spanCount);
        recordList.addItemDecoration(decoration);
        adapter = new ExpandableFieldSheetAdapter(requireActivity(), callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags(), this);
        // With a span count of 3, a position of view type 0 gets 3 columns and any other position
        // gets 1, so three items share each row that follows a full-width item.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 fill the whole row
                return adapter.getItemViewType(position) == 0 ?
                        layoutManager.getSpanCount() : 1;
            }
        });
        adapter.restoreExpandedState(savedInstanceState);
        recordList.setAdapter(adapter);

        // The empty view is inflated once, here; after that, updateEmptyView only toggles its
        // visibility against the list.
        ViewStub emptyStub = rootView.findViewById(R.id.empty_view_holder);
        emptyStub.setLayoutResource(R.layout.empty_record_list);
        emptyStub.inflate();
        updateEmptyView();
    }

    /**
     * Runs on the thread whose Handler was given to the receiver in buildSubmitIntent. Code 200
     * stores the returned incidental locally and redraws the adapter, and 403 asks the user to
     * verify their email. Any other code, for example 500, goes to showSyncError as the string
     * "500". The spinner is dismissed first in every case.
     */
    private ServiceReceiver.Listener resultListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            progressDialog.dismiss();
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
                showSyncError(String.valueOf(resultCode));
            }
        }
    };

    /**
     * The dialog shows a fixed message, and the response code goes only to the log, formatted into
     * a separate message string.
     */
    private void showSyncError(final String responseCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getResources().getString(R.string.field_sheet_error_failed_sync_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, null);
        builder.show();
        ContextLogger.getInstance(requireContext()).
                e(TAG, getResources().getString(R.string.field_sheet_error_failed_sync_alt_message, responseCode));
    }

    /**
     * Packs what IncidentalSubmitService needs: the access token, and an Incidental built from the
     * record, the observer name and number stored on the application object, and extra details
     * looked up by record id and email. It also adds a fresh receiver wired to resultListener. The
     * observer values are read here, after ObserverSaveClickListener has stored them.
     */
    private Intent buildSubmitIntent(Record record) {
        String accessToken = RalrodexApplication.getInstance().getAccessToken();
        Intent intent;
        intent = new Intent(requireContext(), IncidentalSubmitService.class);
        receiver = new ServiceReceiver(new Handler());
        receiver.setListener(resultListener);
        RecordAdditional additional = RecordAdditional.getAdditionInformation(requireContext(), record.id, RalrodexApplication.getInstance().getEmail());
        Incidental incidental = new Incidental(record, RalrodexApplication.getInstance().getObserverName(), RalrodexApplication.getInstance().getObserverNumber(), additional);
        intent.putExtra("incidental", incidental);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("receiver", receiver);
        return intent;
    }

    /**
     * Opens a non-cancelable spinner before checking the network. When the service answers,
     * resultListener closes it; when the activity reports no network, showNoConnectionDialog
     * closes it at once.
     */
    final void submitRecord(Record record) {
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.common_submitting));
        progressDialog.show();
        RecordListActivity activity = (RecordListActivity) requireActivity();
        if (activity.isNetworkAvailable()) {
            requireActivity().startService(buildSubmitIntent(record));
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Removes a record from every place it is kept: its audio file, the stored record, the master
     * list and its field sheet at fieldSheetPosition, which must index callback.getFieldSheets().
     * The sheet itself goes too if it is left empty. A missing audio path or file is skipped. A
     * failed file delete is only logged, and the record is still removed.
     */
    private void deleteRecord(Record record, int fieldSheetPosition) {
        // Try and delete any media files
        if (!TextUtils.isEmpty(record.audioId)) {
            String path = callback.getAudioPath(record.audioId);
            if (path != null) {
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    ContextLogger.getInstance(requireContext()).w(TAG, "Failed to delete file " + path);
                }
            }
        }

        Record.deleteRecord(requireContext(), record.id);

        // Update the master list and adapter lists
        callback.removeRecord(record);
        callback.getFieldSheets().get(fieldSheetPosition).records.remove(record);
        // Both counts are recomputed from the shortened list. For example, a sheet of 4 records
        // gets recordCount 3, and totalSpecies becomes the size of those 3 records after
        // FieldSheetCalculations.filterOutDuplicates.
        callback.getFieldSheets().get(fieldSheetPosition).recordCount = callback.getFieldSheets().get(fieldSheetPosition).records.size();
        callback.getFieldSheets().get(fieldSheetPosition).totalSpecies = FieldSheetCalculations.filterOutDuplicates(callback.getFieldSheets().get(fieldSheetPosition).records).size();

        // Remove lifers, if necessary
        record.archived = true;
        // Runs after archived is set to true, so the lifelist check receives the record in its
        // deleted state.
        LifelistItem.checkForNewLifelistItem(getContext(), record, RalrodexApplication.getInstance().isLifelistIncludeHeard(), RalrodexApplication.getInstance().getEmail(), RalrodexApplication.getInstance().isLiferShowNotification());

        // Update the lists
        callback.refreshRecords(callback.getRecords(), false);
        // The master list is refreshed first, then this sheet's own records with isSub true, and
        // commitChanges follows both.
        callback.refreshRecords(callback.getFieldSheets().get(fieldSheetPosition).records, true);

        callback.commitChanges();

        // If field sheet is empty, delete and check if all field sheets are empty
        if (callback.getFieldSheets().get(fieldSheetPosition).records.size() == 0) {
            // The sheet has no records left, so the removal list holds only the id of the record
            // just deleted. After removeFieldSheet, fieldSheetPosition no longer refers to this
            // sheet.
            List<String> removalList = new ArrayList<>();
            removalList.add(record.id);
            FieldSheet.deleteFieldSheet(requireContext(), callback.getFieldSheets().get(fieldSheetPosition).id, removalList);
            callback.removeFieldSheet(callback.getFieldSheets().get(fieldSheetPosition));
            updateEmptyView();
        }

        // Runs whether or not the sheet was removed, so the adapter always gets the post-delete
        // sheets, counts and flags before persist.
        adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
        callback.persist();
    }

    /**
     * Emptiness is judged by the master record list, not by the field sheets. When it is empty,
     * the swap to the empty view is delayed by the item animator's remove duration, so a removal
     * animation of that length can play before the list is hidden. When it is not empty, the list
     * is shown at once.
     */
    private void updateEmptyView() {
        if (callback.getRecords().size() == 0) {
            callback.resetFieldSheetScroll();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    recordList.setVisibility(View.GONE);
                }
            }, recordList.getItemAnimator().getRemoveDuration());
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The arguments bundle is empty; the fragment takes all its data from the host callback.
     */
    public static RecordListFragment newInstance() {
        RecordListFragment fragment = new RecordListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Closes the submit spinner. The OK button finishes the whole host activity, not just the
     * dialog.
     */
    private void showNoConnectionDialog() {
        progressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getResources().getString(R.string.field_sheet_error_no_connection_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requireActivity().finish();
                    }
                });
        builder.show();
    }

    /**
     * A pending scroll from the callback takes priority: the new record's position is expanded and
     * scrolled to, and with exactly one field sheet the empty view is updated first. Otherwise, a
     * saved scroll position other than -1 is expanded and scrolled to, and -1 does neither.
     * updateEmptyView runs again at the end in every case.
     */
    private void refreshList() {
        adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
        if (callback.hasPendingScroll()) {
            if (callback.getFieldSheets().size() == 1) {
                updateEmptyView();
            }
            adapter.setExpanded(callback.getNewRecordPosition(), false);
            recordList.scrollToPosition(callback.getNewRecordPosition());
        } else if (callback.getScrollPosition() != -1) {
            adapter.setExpanded(callback.getScrollPosition(), false);
            recordList.scrollToPosition(callback.getScrollPosition());
        }
        updateEmptyView();
    }

    /**
     * Passes the pentad and trip card id to the date editor. It is started from the activity, so
     * the result is delivered to the activity under RESULT_FIELD_SHEET_DATE_EDIT.
     */
    @Override
    public void onSheetClick(FieldSheet fieldSheet, int fieldSheetPosition) {
        // Open the date editor for this field sheet
        Intent i = new Intent(requireContext(), FieldSheetDateEditorActivity.class);
        i.putExtra("pentad", fieldSheet.pentad);
        i.putExtra("tripCardId", fieldSheet.tripCardId);
        requireActivity().startActivityForResult(i, Constants.RESULT_FIELD_SHEET_DATE_EDIT);
    }

    /**
     * Opens a dialog to submit this record as an incidental, prefilled with the stored observer
     * name and number. A record whose species id matches the one onSheetSubmit also blocks gets no
     * dialog. The positive button gets a null listener here and is wired by
     * ObserverDialogShowListener once the dialog is shown, so an invalid number can keep the
     * dialog open.
     */
    @Override
    public void onRecordDelete(final Record record) {
        // Attempt to submit the record
        if (!record.species.id.equals("52cea8b5cc00ce0000000a64")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

            LayoutInflater inflater = requireActivity().getLayoutInflater();
            // Inflated against the root view's parent for layout parameters but not attached to
            // it; the dialog takes the view through setView.
            View dialogLayout = inflater.inflate(R.layout.submit_incidental, (ViewGroup) rootView.getParent(), false);
            builder.setTitle(SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id)
                    + " " + DateUtils.getPrettyDateOnly(requireContext(), record.date));
            builder.setView(dialogLayout);
            String observerFirstName = RalrodexApplication.getInstance().getObserverName();
            final EditText observerFirstNameText = dialogLayout.findViewById(R.id.observer_name);
            observerFirstNameText.setText(observerFirstName);
            String observerNumber = RalrodexApplication.getInstance().getObserverNumber();
            final TextInputLayout observerNumberLayout = dialogLayout.findViewById(R.id.observer_number_text_layout);
            final EditText observerNumberText = dialogLayout.findViewById(R.id.observer_number);
            observerNumberText.setText(observerNumber);
            builder.setPositiveButton(R.string.common_submit, null);
            builder.setNegativeButton(R.string.common_cancel, null);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new ObserverDialogShowListener(this, dialog, observerNumberText, observerFirstNameText, record, observerNumberLayout));
            dialog.show();
        }
    }

    @Override
    public void onRecordSelect(Record record, int position) {
        callback.saveRecord(record, position);
    }

    /**
     * Asks before deleting. Delete passes the captured sheet position to deleteRecord, and Cancel
     * leaves everything as it is.
     */
    @Override
    public void onRecordClick(final Record record, final int fieldSheetPosition, int recordPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id));
        builder.setMessage(R.string.delete_record_message)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord(record, fieldSheetPosition);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create();
        builder.show();
    }

    /**
     * A delete goes through deleteRecord with the given sheet position. Any other result runs
     * refreshList, which redraws and applies pending or saved scrolling, and the adapter is then
     * given the callback's data again.
     */
    public void handleRecordResult(boolean isDelete, Record record, int fieldSheetPosition) {
        if (isDelete) {
            deleteRecord(record, fieldSheetPosition);
        } else {
            refreshList();
            adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
        }
    }

    /**
     * A single record with the blocked species id is enough to show the error in place of opening
     * SubmitFieldSheetActivity. Otherwise the sheet id and position go to the submission screen,
     * whose result comes back under RESULT_SUBMIT_FIELDSHEET.
     */
    @Override
    public void onSheetSubmit(FieldSheet fieldSheet, int fieldSheetPosition) {
        // Field sheets holding unidentified species cannot be submitted
        boolean hasUnidentified = false;
        for (Record record : fieldSheet.records) {
            if (record.species.id.equals("52cea8b5cc00ce0000000a64")) {
                hasUnidentified = true;
            }
        }
        if (hasUnidentified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(fieldSheet.pentad + " " + DateUtils.getPrettyDateOnly(requireContext(),
                    fieldSheet.startDate));
            builder.setMessage(R.string.error_cannot_submit_unidentified);
            builder.setPositiveButton(R.string.common_ok, null);
            builder.show();
        } else {
            Intent i = new Intent(requireContext(), SubmitFieldSheetActivity.class);
            i.putExtra("fieldSheetId", fieldSheet.id);
            i.putExtra("fieldSheetPosition", fieldSheetPosition);
            requireActivity().startActivityForResult(i, Constants.RESULT_SUBMIT_FIELDSHEET);
        }
    }

    /**
     * Clones the record with a fresh id and timestamp, stores it and runs the lifelist check on
     * the copy. The copy is then inserted into the master list at the index where the original
     * sits: an original at index 5 gives addRecords with position 5. If the original is not found,
     * position stays 0.
     */
    @Override
    public void onRecordLongClick(Record record, int fieldSheetPosition, int recordPosition) {
        // Clone this record
        // Make a new and unique ID to avoid accidental overwrites
        Record newRecord = new Record(record);
        newRecord.id = StringUtils.generateId();
        newRecord.lastUpdated = new Date();

        // Save the new record
        Record.addRecord(requireContext(), newRecord);
        // If this is a lifer, channel that down
        LifelistItem.checkForNewLifelistItem(getContext(), newRecord, RalrodexApplication.getInstance().isLifelistIncludeHeard(), RalrodexApplication.getInstance().getEmail(), RalrodexApplication.getInstance().isLiferShowNotification());
        int position = 0;
        // Find the position of the record that was cloned
        for (int i = 0; i < callback.getRecords().size(); i++) {
            if (record.id.equals(callback.getRecords().get(i).id)) {
                position = i;
                break;
            }
        }
        List<Record> records = new ArrayList<>();
        records.add(newRecord);
        callback.addRecords(records, position);
        adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
    }

    /**
     * Null and empty text both become an empty filter string, since TextUtils.isEmpty treats null
     * as empty.
     */
    public void filterRecords(String newText) {
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(newText);
        }
    }

    /**
     * On confirm, each record leaves the master list and its id goes into one removal list, so the
     * stored sheet and its records are deleted in one call. The adapter is then refreshed, changes
     * are persisted and the empty view is rechecked. Cancel only closes the dialog.
     */
    @Override
    public void onSheetDelete(final FieldSheet fieldSheet, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(fieldSheet.pentad + " - " + DateUtils.getPrettyDateOnly(requireContext(),
                fieldSheet.startDate));
        builder.setMessage(R.string.delete_field_sheet_confirmation_text);
        builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int id) {
                List<String> removalList = new ArrayList<>();
                for (Record record : fieldSheet.records) {
                    removalList.add(record.id);
                    callback.removeRecord(record);
                }
                FieldSheet.deleteFieldSheet(requireContext(), fieldSheet.id, removalList);
                callback.removeFieldSheet(fieldSheet);
                adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
                callback.persist();
                updateEmptyView();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int id) {
                alertDialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Public entry to refreshList for the host activity.
     */
    public void reload() {
        refreshList();
    }

    public void resetAdapter() {
        adapter.refreshSections();
    }

    /**
     * The span count is recomputed from the fragment_holder view, not the whole activity, and the
     * layout manager is set again so the grid lays out anew. The decoration is removed, updated
     * and re-added because it still holds the old span count.
     */
    public void updateSpanCount() {
        int spanCount = LayoutUtils.getSpanCountForView(requireActivity(), requireActivity().findViewById(R.id.fragment_holder));
        layoutManager.setSpanCount(spanCount);
        recordList.setLayoutManager(layoutManager);

        // Then, also update spacing decorations
        recordList.removeItemDecoration(decoration);
        decoration.setSpanCount(spanCount);
        recordList.addItemDecoration(decoration);
    }

    /**
     * Only RESULT_OK results are handled here. An edit result without a record is ignored. A
     * missing recordDelete extra counts as an edit, and a missing fieldSheetPosition reads as -1.
     * Any other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_LOG_SPECIES) {
            reload();
        } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_RECORD_EDIT) {
            Record record = data.getParcelableExtra("record");
            if (record != null) {
                boolean isDelete = data.getBooleanExtra("recordDelete", false);
                int fieldSheetPosition = data.getIntExtra("fieldSheetPosition", -1);
                handleRecordResult(isDelete, record, fieldSheetPosition);
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == Constants.RESULT_SUBMIT_FIELDSHEET || requestCode == Constants.RESULT_FIELD_SHEET_DATE_EDIT)) {
            adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The host activity becomes the callback. A host that does not implement RecordListCallback
     * fails here with a ClassCastException that names its class.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (RecordListCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement BirdMapListFragmentCallback");
        }
    }

    /**
     * Reached when the activity handles a configuration change itself, such as a rotation, so the
     * grid's columns are recomputed before the superclass call.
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
     * loadFieldSheets must run before setupList, because the adapter is built from the sheets,
     * counts and flags that the callback holds afterwards.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_record_list, container, false);

        callback.loadFieldSheets();
        setupList(savedInstanceState);
        return rootView;
    }

    /**
     * Closes any open spinner and detaches resultListener from the latest receiver, so a service
     * result that arrives later does not reach this fragment.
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

    /**
     * Reloads only when the application flags say a reload is required or records changed, then
     * clears both flags so the next resume skips the reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (RalrodexApplication.getInstance().isReloadRequired() || RalrodexApplication.getInstance().isRecordsChanged()) {
            callback.loadFieldSheets();
            adapter.updateData(callback.getFieldSheets(), callback.getSpeciesCounts(), callback.getLifeFlags());
            updateEmptyView();
            RalrodexApplication.getInstance().setReloadRequired(false);
            RalrodexApplication.getInstance().setRecordsChanged(false);
        }
    }

    /**
     * Stores which sheets are expanded so that setupList can restore them through
     * restoreExpandedState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.saveExpandedState(outState);
    }

    /**
     * Supplies the data the fragment shows and edits. deleteRecord edits the FieldSheet objects
     * returned by getFieldSheets and reads them back through later calls, so each
     * fieldSheetPosition indexes that list. A getScrollPosition of -1 is read by refreshList as
     * nothing to scroll to.
     */
    public interface RecordListCallback {
        void resetFieldSheetScroll();
        boolean hasPendingScroll();
        int getScrollPosition();
        String getAudioPath(String audioId);
        void loadFieldSheets();
        void removeFieldSheet(FieldSheet fieldSheet);
        void removeRecord(Record record);
        void saveRecord(Record record, int position);
        void addRecords(List<Record> records, int position);
        void refreshRecords(List<Record> records, boolean isSub);
        HashMap<String, LIFER_FLAG> getLifeFlags();
        List<Record> getRecords();
        void persist();
        void commitChanges();
        Map<String,Integer> getSpeciesCounts();
        List<FieldSheet> getFieldSheets();
        int getNewRecordPosition();
    }
}
