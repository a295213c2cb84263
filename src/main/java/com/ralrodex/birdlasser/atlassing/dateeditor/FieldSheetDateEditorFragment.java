/*
 * Lets the user change the start dates of the field sheets for one trip card and pentad. onCreate
 * loads the sheets into items. Tapping a date opens a picker, and the picked day is written into
 * the shared item, overlaps are re-flagged and the list is handed to the adapter to diff. Nothing
 * is stored until Save, which writes each changed start date with a recomputed end date and
 * finishes with RESULT_OK. The home button finishes with RESULT_CANCELED and discards the edits.
 */
package com.ralrodex.birdlasser.atlassing.dateeditor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FieldSheetDateEditorFragment extends Fragment implements DateEditorAdapter.DateClickListener {
	private ArrayList<FieldSheetDateItem> items;
	private DateEditorAdapter adapter;
	private String pentad;
	private String tripCardId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = requireActivity().getIntent().getExtras();
		if (extras != null) {
			pentad = extras.getString("pentad");
			tripCardId = extras.getString("tripCardId");
		}

		// The list is only built while it is null, so a repeated onCreate on the same instance
		// keeps the edits already made.
		if (items == null) {
			items = new ArrayList<>();
			List<FieldSheet> fieldSheets = FieldSheet.getAllFieldSheetsForATripCardAndPentad(
					requireContext(), tripCardId, pentad, true);
			for (FieldSheet fieldSheet : fieldSheets) {
				// Inserting at index 0 reverses the order returned by the query, so the last sheet
				// returned is shown first.
				items.add(0, new FieldSheetDateItem(
						fieldSheet.id, fieldSheet.startDate, fieldSheet.pentad,
						fieldSheet.submitted, fieldSheet.classification
				));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_field_sheet_date_editor, menu);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_field_sheet_date_editor, container, false);
		setHasOptionsMenu(true);

		RecyclerView rvFieldSheets = view.findViewById(R.id.field_sheet_list);
		rvFieldSheets.setHasFixedSize(true);
		int layoutColumnCount = LayoutUtils.getSpanCount(getActivity());

		int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
		rvFieldSheets.addItemDecoration(new GridSpacingItemDecoration(spacing, layoutColumnCount));
		rvFieldSheets.setLayoutManager(new LinearLayoutManager(getActivity()));

		adapter = new DateEditorAdapter(getActivity(), items, this);
		rvFieldSheets.setAdapter(adapter);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				saveFieldSheetDates();
				requireActivity().setResult(Activity.RESULT_OK);
				requireActivity().finish();
				return true;

			case android.R.id.home:
				requireActivity().setResult(Activity.RESULT_CANCELED);
				requireActivity().finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateClick(final FieldSheetDateItem item) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(item.startDate);
		DatePickerDialog picker = new DatePickerDialog(requireContext(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						Calendar chosenDate = Calendar.getInstance();
						// The calendar is seeded from the old start date, so only year, month and
						// day change and the time of day is kept. The picker's month is
						// zero-based, matching Calendar.
						chosenDate.setTime(item.startDate);
						chosenDate.set(year, month, dayOfMonth);
						updateItemDate(item, chosenDate.getTime());
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
		);
		picker.show();
		// Tinting is applied after show() and only below Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			//noinspection deprecation
			LayoutUtils.tintDatePicker(picker, ContextCompat.getColor(requireContext(), R.color.accent));
		}
	}

	/**
	 * The item is edited in place while the adapter's snapshot still holds the old copy, which is
	 * how the diff detects the change. Flags are recalculated before updateItems so the new
	 * invalid state is part of that comparison.
	 */
	private void updateItemDate(FieldSheetDateItem item, Date date) {
		int index = items.indexOf(item);
		item.startDate = date;
		items.set(index, item);
		recalculateInvalidDates();
		adapter.updateItems(items);
	}

	/**
	 * Reloads each sheet by id and skips sheets that no longer exist or whose start date is
	 * unchanged. For the rest, the end date is recomputed from the new start and lastUpdated is
	 * set to now before saving.
	 */
	private void saveFieldSheetDates() {
		for (FieldSheetDateItem item : items) {
			FieldSheet fieldSheet = FieldSheet.getFieldSheet(getActivity(), item.fieldSheetId);
			if (fieldSheet == null || fieldSheet.startDate.equals(item.startDate)) {
				continue;
			}
			fieldSheet.startDate = item.startDate;
			fieldSheet.endDate = FieldSheetCalculations.getFieldSheetEndDate(item.startDate);
			fieldSheet.lastUpdated = new Date();
			FieldSheet.updateFieldSheet(getActivity(), fieldSheet);
		}
	}

	/**
	 * Compares each item with the one before it. If item i ends after item i-1 starts, one of the
	 * pair is flagged: item i when i-1 is submitted, otherwise i-1. All flags are cleared first,
	 * so an item stays flagged if any of its pairs overlaps.
	 */
	private void recalculateInvalidDates() {
		for (FieldSheetDateItem item : items) {
			item.invalid = false;
		}
		// Walks pairs from the end down to (1, 0); with three items it checks (2,1) and then
		// (1,0). Flags are only ever set inside the loop, so the order does not change the result.
		for (int i = items.size() - 1; i > 0; i--) {
			Date endDate = FieldSheetCalculations.getFieldSheetEndDate(items.get(i).startDate);
			// after() is strict, so an end date equal to the previous item's start does not count
			// as an overlap.
			if (endDate.after(items.get(i - 1).startDate)) {
				(items.get(i - 1).submitted ? items.get(i) : items.get(i - 1)).invalid = true;
			}
		}
	}
}
