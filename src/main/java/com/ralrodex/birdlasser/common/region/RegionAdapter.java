/*
 * Shows Region entries as two-line rows, with the name above the short name, and reports the
 * tapped row's region to the RegionListener. The click handler looks up the region by the row's
 * current layout position in the same list the adapter binds from. Any change to that list must
 * therefore be reported to the adapter.
 */
package com.ralrodex.birdlasser.common.region;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.region.Region;

import java.util.List;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder>
{
	private final List<Region> regions;
	private final RegionListener listener;

	/**
	 * The list is held, not copied, and the listener receives every row tap.
	 */
	RegionAdapter(List<Region> regions, RegionListener listener)
	{
		this.regions = regions;
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(@NonNull RegionViewHolder holder, final int position)
	{
		final Region region = regions.get(position);
		if(region.key.toUpperCase().equals("all".toUpperCase()))
		{
		}
		// Both texts are set on every bind because holders are recycled across regions.
		holder.getNameView().setText(region.name);
		holder.getShortNameView().setText(region.shortName);
	}

	@Override
	public int getItemCount()
	{
		return regions.size();
	}

	@NonNull
	@Override
	public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_picker_item, parent, false);
		return new RegionViewHolder(view);
	}

	interface RegionListener
	{
		void onRegionSelected(Region region);
	}

	public class RegionViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView nameView;
		private final TextView shortNameView;

		public RegionViewHolder(View itemView)
		{
			super(itemView);
			nameView = itemView.findViewById(R.id.text1);
			shortNameView = itemView.findViewById(R.id.text2);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Read at click time, since a recycled holder may now show a different region
					// than when it was built.
					final int position = getLayoutPosition();
					listener.onRegionSelected(regions.get(position));
				}
			});
		}

		TextView getNameView()
		{
			return nameView;
		}

		TextView getShortNameView()
		{
			return shortNameView;
		}
	}
}
