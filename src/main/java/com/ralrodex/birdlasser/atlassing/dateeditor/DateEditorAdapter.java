/*
 * RecyclerView adapter that lists field-sheet dates, one row per item, showing pentad, date,
 * protocol and a status line. It keeps two lists: items holds the live objects shared with its
 * owner, and snapshot holds field-by-field copies taken at each update, which DiffUtil compares
 * against the next list. Because the owner edits items in place, those copies are what let a
 * changed date or invalid flag appear as a row change. Taps on a row's date field go back to the
 * owner through DateClickListener.
 */
package com.ralrodex.birdlasser.atlassing.dateeditor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

class DateEditorAdapter extends RecyclerView.Adapter<DateEditorAdapter.DateRowViewHolder> {
	private final Context context;
	private List<FieldSheetDateItem> items;
	private List<FieldSheetDateItem> snapshot;
	private DateClickListener listener;

	DateEditorAdapter(Context context, List<FieldSheetDateItem> itemList, DateClickListener listener) {
		this.context = context;
		// Shallow copy: the list is new but holds the caller's item objects, so in-place edits by
		// the caller appear on the next bind.
		items = new ArrayList<>(itemList);

		snapshot = new ArrayList<>();
		for (FieldSheetDateItem item : itemList) {
			snapshot.add(new FieldSheetDateItem(item));
		}

		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(@NonNull DateRowViewHolder holder, int position) {
		holder.getPentadView().setText(items.get(position).pentad);
		holder.getDateView().setText(DateUtils.getPrettyDateOnly(context, items.get(position).startDate));
		// The field is re-enabled on every bind because a recycled row may have been disabled for
		// a submitted item.
		holder.getDateView().setEnabled(true);
		if (items.get(position).protocolType.equals("full protocol")) {
			holder.getProtocolView().setText(R.string.common_protocol_full);
		} else if (items.get(position).protocolType.equals("adhoc")) {
			holder.getProtocolView().setText(R.string.common_protocol_adhoc);
		}
		// Submitted takes priority over invalid: a submitted row shows the green status and a
		// locked date field even when its invalid flag is set.
		if (items.get(position).submitted) {
			holder.getStatusView().setText(context.getResources().getString(R.string.common_submitted));
			holder.getStatusView().setTextColor(ContextCompat.getColor(context, R.color.ralrodex_green_A400));
			holder.getDateView().setEnabled(false);
		} else if (items.get(position).invalid) {
			holder.getStatusView().setText(context.getResources().getString(R.string.common_invalid_date));
			holder.getStatusView().setTextColor(ContextCompat.getColor(context, R.color.ralrodex_red_A400));
		} else {
			// Clearing the text stops a recycled row from keeping an earlier row's status.
			holder.getStatusView().setText(null);
		}
	}

	/**
	 * The diff must be calculated before snapshot is replaced, because snapshot is the only copy
	 * of the old state. Dispatch comes last, so the adapter already reports the new list size when
	 * RecyclerView is notified.
	 */
	void updateItems(List<FieldSheetDateItem> newItems) {
		// Diff against the copies taken at the previous update
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
				new DiffCallback(snapshot, newItems));
		items = new ArrayList<>(newItems);
		snapshot = new ArrayList<>();
		for (FieldSheetDateItem item : newItems) {
			snapshot.add(new FieldSheetDateItem(item));
		}
		diffResult.dispatchUpdatesTo(this);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	@NonNull
	public DateRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_editor_row_item, parent, false);
		return new DateRowViewHolder(v);
	}

	public class DateRowViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final TextView subtitleView;
		private final TextView statusView;
		private final AppCompatEditText dateView;

		public DateRowViewHolder(View itemView) {
			super(itemView);
			this.titleView = itemView.findViewById(R.id.text1);
			this.subtitleView = itemView.findViewById(R.id.text2);
			this.statusView = itemView.findViewById(R.id.text3);
			this.dateView = itemView.findViewById(R.id.item_date);

			dateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is looked up at click time, so a recycled holder reports the
					// item it currently shows.
					listener.onDateClick(items.get(getLayoutPosition()));
				}
			});
		}

		TextView getProtocolView() {
			return subtitleView;
		}

		AppCompatEditText getDateView() {
			return dateView;
		}

		TextView getPentadView() {
			return titleView;
		}

		TextView getStatusView() {
			return statusView;
		}
	}

	/**
	 * Rows are matched by fieldSheetId and count as unchanged only when equals() holds on all six
	 * fields, so a new date or a flipped invalid flag rebinds that row. The default null payload
	 * means changed rows get a full rebind.
	 */
	private class DiffCallback extends DiffUtil.Callback {
		private List<FieldSheetDateItem> oldList;
		private List<FieldSheetDateItem> newList;

		DiffCallback(List<FieldSheetDateItem> oldList, List<FieldSheetDateItem> newList) {
			this.oldList = oldList;
			this.newList = newList;
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			return oldList.get(oldItemPosition).fieldSheetId.equals(newList.get(newItemPosition).fieldSheetId);
		}

		@Nullable
		@Override
		public Object getChangePayload(int oldItemPosition, int newItemPosition) {
			return super.getChangePayload(oldItemPosition, newItemPosition);
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public int getOldListSize() {
			return oldList.size();
		}
	}

	interface DateClickListener {
		void onDateClick(final FieldSheetDateItem item);
	}
}
