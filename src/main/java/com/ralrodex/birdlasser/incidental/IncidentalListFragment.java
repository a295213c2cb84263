package com.ralrodex.birdlasser.incidental;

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
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.lifelist.LifelistItem;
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
 * Shows incidental records in a grid. The host activity must implement
 * IncidentalListFragmentCallback; the record list, counts and lifer flags all come from it, and
 * this fragment only reads them and asks it to change them.
 */
public class IncidentalListFragment extends Fragment implements IncidentalAdapter.RecordListener {

	private static final String TAG =
			IncidentalListFragment.class.getSimpleName();

	public interface IncidentalListFragmentCallback {
		void loadFieldSheets();

		void refreshRecords(List<Record> records, boolean pushBackground);

		void setSyncing(boolean isSyncing);

		void saveRecord(Record record, int index);

		List<Record> getRecords();

		HashMap<String, LIFER_FLAG> getLifeFlags();

		void persist();

		String getAudioPath(String audioId);

		void addRecords(List<Record> records, int startIndex);

		void removeRecord(Record record);

		void commitChanges();

		Map<String, Integer> getSpeciesCounts();
	}

	private IncidentalListFragmentCallback callback;

	private RecyclerView recyclerView;

	private GridLayoutManager layoutManager;
	private IncidentalAdapter adapter;
	private View rootView;

	private GridSpacingItemDecoration itemDecoration;
	private ProgressDialog progressDialog;
	private ServiceReceiver serviceReceiver;

    public static IncidentalListFragment newInstance() {
        IncidentalListFragment fragment = new IncidentalListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_record_list,
				container,
				false);

		// Records must be loaded before setupRecyclerView, because the adapter is built from
		// callback.getRecords(). The callback is set in onAttach, which runs before this.
		callback.loadFieldSheets();

		setupRecyclerView();
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
			try {
				// The host activity is cast directly. A host that does not implement the callback
				// fails here, with a message naming its class.
				callback = (IncidentalListFragmentCallback) getActivity();
			} catch (ClassCastException ce) {
				throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement IncidentalListFragmentCallback");
			}
	}

	/**
	 * Calls layout manager to change views when the phone rotates
	 * @param newConfig new configuration details
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This needs setupRecyclerView to have run already, because it uses layoutManager,
		// recyclerView and itemDecoration.
		updateSpanCount();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Updates the number of columns for the current layout
	 */
	public void updateSpanCount() {
		// The span count here is measured from the fragment_holder container, not the whole
		// activity as in setupRecyclerView. For example, a holder that narrows after rotation
		// gives fewer columns.
		int spanCount = LayoutUtils.getSpanCountForView(requireActivity(), requireActivity().findViewById(R.id.fragment_holder));
		layoutManager.setSpanCount(spanCount);
		recyclerView.setLayoutManager(layoutManager);
		// The decoration is removed before its span count changes and then added back. This
		// applies the new spacing without adding a second copy of the decoration.
		recyclerView.removeItemDecoration(itemDecoration);
		itemDecoration.setSpanCount(spanCount);
		recyclerView.addItemDecoration(itemDecoration);
	}

	/**
	 * Sets up the recycler view, number of columns, etc
	 */
	private void setupRecyclerView() {
		int spanCount = LayoutUtils.getSpanCount(requireActivity());
		recyclerView = rootView.findViewById(R.id.record_list);
		layoutManager = new GridLayoutManager(requireContext(), spanCount);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		int spacingInt = getResources().getDimensionPixelSize(R.dimen.spacing);
		itemDecoration = new GridSpacingItemDecoration(spacingInt, spanCount);
		recyclerView.addItemDecoration(itemDecoration);

		adapter = new IncidentalAdapter(requireActivity(), this, callback.getRecords(), callback.getSpeciesCounts(), callback.getLifeFlags());
		recyclerView.setAdapter(adapter);

		// A ViewStub can be inflated only once. The stub is gone afterwards, so setupRecyclerView
		// must run only once per view.
		ViewStub viewStub = rootView.findViewById(R.id.empty_view_holder);
		viewStub.setLayoutResource(R.layout.empty_record_list);
		viewStub.inflate();
		updateEmptyView();
	}

	/**
	 * Check whether or not there are records to show
	 */
	private void updateEmptyView() {
		// Hiding is delayed by the item animator's remove duration so that the last item's removal
		// animation finishes before the list disappears. Showing the list happens at once.
		if (callback.getRecords().size() == 0) {
			// Record list is empty
			// Show the empty view
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
},
					recyclerView.getItemAnimator().getRemoveDuration());
		} else {

			rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *	Creates an intent to submit a record to the back end
	 *
	 * @param record the record to be submitted
	 * @return submit intent
 	 */
	private Intent createSubmitIntent(Record record) {

		String accessToken = RalrodexApplication.getInstance().getAccessToken();

		Intent submitIntent = new Intent(requireContext(), IncidentalSubmitService.class);
		// Each submission replaces serviceReceiver. onDestroy detaches only the latest one.
		serviceReceiver = new ServiceReceiver(new Handler());
		serviceReceiver.setListener(resultListener);

		RecordAdditional recordAdditional = RecordAdditional.getAdditionInformation(requireContext(), record.id,
				RalrodexApplication.getInstance().getEmail());

		Incidental incidental = new Incidental(record,
				RalrodexApplication.getInstance().getObserverName(),
				RalrodexApplication.getInstance().getObserverNumber(),
				recordAdditional);

		submitIntent.putExtra("incidental", incidental);

		submitIntent.putExtra("accessToken", accessToken);

		submitIntent.putExtra("receiver", serviceReceiver);

		return submitIntent;
	}

	private void showSyncError(String errorCode) {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(requireContext());
		errorDialogBuilder.setMessage(getResources().getString(R.string.field_sheet_error_failed_sync_alt))
				.setCancelable(false)
				.setPositiveButton(R.string.common_ok, null);
		errorDialogBuilder.show();

		ContextLogger logger = ContextLogger.getInstance(requireContext());
		// The dialog shows a generic message; the error code goes to the log only.
		logger.e(TAG, getResources().getString(R.string.field_sheet_error_failed_sync_alt_message,	errorCode));
	}

	/**
 	 * Shows an alert dialog showing that no connection is available
 	 */
	private void showNoConnectionError() {
		// This dismisses the progress dialog that submitRecord showed. Pressing OK finishes the
		// whole activity, not just the dialog.
		progressDialog.dismiss();
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(requireContext());
		errorDialogBuilder.setMessage(getResources().getString(R.string.field_sheet_error_no_connection_alt))
				.setCancelable(false)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						requireActivity().finish();
					}
		});
		errorDialogBuilder.show();
	}

	/* Listener for the submission result */
	private ServiceReceiver.Listener resultListener = new ServiceReceiver.Listener() {
		/**
		 * Handles the result of the submit service
		 */
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// The progress dialog is dismissed first, whatever the result. It cannot be cancelled
			// by the user, so it would otherwise stay on screen.
			progressDialog.dismiss();
			// Only 200 stores the returned incidental locally. 403 asks the user to verify their
			// email, and any other code goes to showSyncError.
			if (resultCode == 200) {
				Incidental incidental = resultData.getParcelable("incidental");
				Incidental.addIncidental(IncidentalListFragment.this.requireContext(), incidental);
				adapter.notifyDataSetChanged();

			} else if (resultCode == 403) {
				AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(IncidentalListFragment.this.requireContext());
				errorDialogBuilder.setMessage(R.string.error_verify_email)
						.setCancelable(false)
						.setPositiveButton(R.string.common_ok, null);
				errorDialogBuilder.show();
			} else {
				showSyncError(String.valueOf(resultCode));
			}
		}
	};

	/**
	 * Passes the opened record and its position to the callback
	 *
	 * @param record record to be displayed to the user
	 */
	@Override
    public void onOpen(Record record, int recordPosition) {
		callback.saveRecord(record, recordPosition);
    }

	/**
	 * Deletes the record or refreshes the list
	 *
	 * @param delete true if record is to be deleted, false otherwise
	 * @param record the record in question
	 */
	public void onRecordResult(boolean delete, Record record) {

		if (delete) {
			// Delete the record
			deleteRecord(record);
		} else {
			adapter.updateRecords(callback.getRecords(), callback.getSpeciesCounts(), callback.getLifeFlags());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 401 only refreshes the list. Request code 302 carries an edited record plus
		// a "recordDelete" flag; a missing record is ignored. Anything else, including a result
		// that is not RESULT_OK, goes to super.
		if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_LOG_SPECIES) {
			refreshList();
		} else if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_RECORD_EDIT ) {
			// Update the record
			Record record = data.getParcelableExtra("record");
			if (record != null) {
				boolean delete = data.getBooleanExtra("recordDelete", false);
				onRecordResult(delete, record);
			}
		} else {
			// Forward any result not processed to the parent
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Asks for the observer details and submits the selected record.
	 *
	 * @param record the record to be submitted to the backend
	 */
	@Override
	public void onSubmit(Record record) {

		// records of this species are not submitted
		if (!record.species.id.equals("52cea8b5cc00ce0000000a64")) {

			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			View view = requireActivity().getLayoutInflater()
					.inflate(R.layout.submit_incidental, (ViewGroup) rootView.getParent(), false);

			String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
			builder.setTitle(speciesName + " " + DateUtils.getPrettyDateOnly(requireContext(), record.date));
			builder.setView(view);

			final EditText observerNameEdit = view.findViewById(R.id.observer_name);
			String name = RalrodexApplication.getInstance().getObserverName();
			observerNameEdit.setText(name);

			final EditText observerNumberEdit = view.findViewById(R.id.observer_number);
			final TextInputLayout observerNumberLayout = view.findViewById(R.id.observer_number_text_layout);

			String observerNumber = RalrodexApplication.getInstance().getObserverNumber();
			observerNumberEdit.setText(observerNumber);

			// The positive button gets no listener here. ObserverDialogShowListener attaches one
			// after the dialog is shown, so invalid input can keep the dialog open.
			builder.setPositiveButton(R.string.common_submit, null);
			builder.setNegativeButton(R.string.common_cancel, null);

			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			// The listener needs the dialog itself, because buttons can only be fetched once it is
			// showing.
			dialog.setOnShowListener(new ObserverDialogShowListener(this, dialog, observerNumberEdit, observerNameEdit, record, observerNumberLayout));
			dialog.show();
		}

	}

	/**
 	 * Asks for confirmation when the observer number differs from the one used last, then submits the record
 	 * @param record record to be submitted
 	 * @param number observer number
 	 */
	void confirmObserverNumber(Record record, String number) {

		PreferencesHelper preferencesHelper = PreferencesHelper.getHelper(requireContext());
		String lastObserverNumber = preferencesHelper.getPreferenceString("ralrodexUserObserverIDOld");

		// An empty stored number counts as first use: it is saved and the record is submitted
		// without a prompt. If the user answers no, nothing is submitted and the stored number is
		// unchanged. The application's observer id has already been changed by
		// ObserverNumberClickListener.
		if (TextUtils.isEmpty(lastObserverNumber) || lastObserverNumber.equals(number)) {
			// The observer number is the same as previously used on this device
			preferencesHelper.addPreferenceString("ralrodexUserObserverIDOld", number);
			submitRecord(record);
		} else {
			// The observer number is different from the last one used on this device
			// Prompt the user

			String message = getString(R.string.submit_observer_number_changed_message, number);

			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			builder.setTitle(R.string.submit_observer_number_changed_title);
			builder.setMessage(message);
			// User clicked yes
			builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferencesHelper.addPreferenceString("ralrodexUserObserverIDOld", number);
					submitRecord(record);
				}
			});
			// User clicked no
			builder.setNegativeButton(R.string.common_no, null);
			// Show dialog
			builder.show();
		}
	}

	/**
	 * Submits a record to the back end
	 *
	 * @param record the record to be submitted
	 */
	private void submitRecord(Record record) {

		// The progress dialog is shown before the network check. Both the result listener and
		// showNoConnectionError dismiss it. The host activity must be a RecordListActivity, or the
		// cast below fails.
		progressDialog = new ProgressDialog(requireContext());
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.common_submitting));
		progressDialog.show();

		// The submit service reports back through resultListener
		if (((RecordListActivity) requireActivity()).isNetworkAvailable()) {
			Intent submitRecordIntent = createSubmitIntent(record);
			requireActivity().startService(submitRecordIntent);
		} else {
			showNoConnectionError();
		}
	}

	/**
	 * Deletes specified record
	 * @param record the record to be deleted
	 */
	private void deleteRecord(Record record) {
		// The audio file is deleted first. If that fails, it is only logged, and the record is
		// still removed from the database.
		if (!TextUtils.isEmpty(record.audioId)) {
			String audioPath = callback.getAudioPath(record.audioId);
			if (audioPath != null) {
				File file = new File(audioPath);
				if (file.exists() && !file.delete()) {
					ContextLogger logger = ContextLogger.getInstance(requireContext());
					logger.w(TAG, "Failed to delete file " + audioPath);
				}
			}
		}

		// delete from db
		Record.deleteRecord(requireContext(), record.id);

		callback.removeRecord(record);
		// The record is marked archived after it leaves the list and before the lifelist check, so
		// the check sees it as archived.
		record.archived = true;

		LifelistItem.checkForNewLifelistItem(getContext(), record,
				RalrodexApplication.getInstance().isLifelistIncludeHeard(),
				RalrodexApplication.getInstance().getEmail(),
				RalrodexApplication.getInstance().isLiferShowNotification());

		// The current list is handed back with pushBackground set to true. Counts are refreshed
		// before the adapter reads them.
		callback.refreshRecords(callback.getRecords(), true);
		callback.commitChanges();

		adapter.updateRecords(callback.getRecords(), callback.getSpeciesCounts(), callback.getLifeFlags());

		callback.setSyncing(false);
		callback.persist();

		// Check whether or not we need to show the empty view
		updateEmptyView();
	}

	/**
	 * Duplicates a record and inserts the copy into the list
	 *
	 * @param record to be duplicated
	 */
	@Override
	public void onDuplicate(Record record, int recordPosition) {

		// The copy gets a fresh id and timestamp, so it is stored as a separate record instead of
		// clashing with the original's id.
		Record copyRecord = new Record(record);
		copyRecord.id = StringUtils.generateId();
		copyRecord.lastUpdated = new Date();

		// add to db
		Record.addRecord(requireContext(), copyRecord);

		// process for lifer
		LifelistItem.checkForNewLifelistItem(getContext(), copyRecord,
				RalrodexApplication.getInstance().isLifelistIncludeHeard(),
				RalrodexApplication.getInstance().getEmail(),
				RalrodexApplication.getInstance().isLiferShowNotification());

		// find the position of the original record
		int startIndex = 0;
		// If the original is not found, startIndex stays 0, so the copy goes in at the start of
		// the list.
		for (int i = 0; i < callback.getRecords().size(); i++) {
			if (record.id.equals(callback.getRecords().get(i).id)) {
				startIndex = i;
				break;
			}
		}

		List<Record>updatedRecords = new ArrayList<>();
		updatedRecords.add(copyRecord);

		callback.addRecords(updatedRecords, startIndex);

		adapter.updateRecords(callback.getRecords(), callback.getSpeciesCounts(), callback.getLifeFlags());
	}

	/**
	 * Refreshes the adapter and scrolls back to the top of the list
	 */
	public void refreshList() {
		adapter.updateRecords(callback.getRecords(), callback.getSpeciesCounts(), callback.getLifeFlags());
		recyclerView.scrollToPosition(0);
		updateEmptyView();
	}

	/**
	 * Filters records based on a given key
	 *
	 * @param text the text string used to filter the records
	 */
	public void filterRecords(String text) {
		// Null and empty text both become "", so the filter never receives null.
		if (TextUtils.isEmpty(text)) {
			adapter.getFilter().filter("");
		} else {
			adapter.getFilter().filter(text);
		}
	}

	/**
	 * Prompts the user for deletion of selected record
	 *
	 * @param record the record in question
	 */
	@Override
	public void onDelete(Record record) {

		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setTitle(SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id));
		builder.setMessage(R.string.delete_record_message)
				.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteRecord(record);
					}
				})
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		// Create the AlertDialog and show it
        builder.create();
		builder.show();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The progress dialog is dismissed so it does not outlive the fragment. The receiver's
		// listener is cleared so a late service result does not reach this destroyed fragment.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (serviceReceiver != null) {
			serviceReceiver.setListener(null);
			serviceReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Either flag triggers a full reload, and both flags are cleared afterwards.
        if (RalrodexApplication.getInstance().isReloadRequired() || RalrodexApplication.getInstance().isRecordsChanged()) {
            callback.loadFieldSheets();
            adapter.updateRecords(callback.getRecords(), callback.getSpeciesCounts(), callback.getLifeFlags());
            updateEmptyView();
            RalrodexApplication.getInstance().setReloadRequired(false);
            RalrodexApplication.getInstance().setRecordsChanged(false);
        }
	}
}
