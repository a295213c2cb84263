/*
 * Binds a list of PlayArea or LifelistArea items to checkable text rows and reports taps. The
 * check mark shown on bind comes from the item type's static hasId lookup, not from state kept
 * here. A tap toggles the view and passes the item and its new state to the PickerListener. A
 * later rebind shows whatever hasId returns at that moment.
 */
package com.ralrodex.birdlasser.common.location;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.play.PlayArea;

import java.util.List;

public class PickerAdapter<T> extends RecyclerView.Adapter<PickerAdapter<T>.CheckableViewHolder>
{
	private final List<T> items;
	private final PickerListener<T> listener;
	private final Context context;

	PickerAdapter(List<T> items, PickerListener<T> listener, Context context)
	{
		this.items = items;
		this.listener = listener;
		this.context = context;
	}

	@Override
	public void onBindViewHolder(PickerAdapter<T>.CheckableViewHolder holder, final int position)
	{
		final T item = items.get(position);
		// Items of any other type get no text or check state, so a recycled row keeps what it
		// showed before.
		if (item instanceof PlayArea)
		{
			PlayArea area = (PlayArea) item;
			holder.getCheckedText().setText(area.name);
			holder.getCheckedText().setChecked(PlayArea.hasId(context, area.id));
		}
		else if (item instanceof LifelistArea)
		{
			LifelistArea area = (LifelistArea) item;
			holder.getCheckedText().setText(area.name);
			holder.getCheckedText().setChecked(LifelistArea.hasId(context, area.id));
		}
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext())
		                          .inflate(R.layout.location_picker_item, parent, false);
		return new CheckableViewHolder(view);
	}

	public class CheckableViewHolder extends RecyclerView.ViewHolder
	{
		private final AppCompatCheckedTextView checkedText;

		public CheckableViewHolder(final View itemView)
		{
			super(itemView);
			checkedText = itemView.findViewById(R.id.checkedTextView1);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The position is read at click time because a recycled holder may now show a
					// different item.
					int position = getLayoutPosition();
					// Toggling first lets isChecked supply the new state passed to the listener.
					checkedText.toggle();
					listener.onItemToggled(items.get(position), checkedText.isChecked());
				}
			});
		}

		AppCompatCheckedTextView getCheckedText()
		{
			return checkedText;
		}
	}

	interface PickerListener<T>
	{
		void onItemToggled(T item, boolean newState);
	}
}
