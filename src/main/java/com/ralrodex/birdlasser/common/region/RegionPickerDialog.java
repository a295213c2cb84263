/*
 * Dialog that lists every region from Region.getAll, with an extra "all" entry first, and forwards
 * taps to a RegionSelectionListener. Rows report to onRegionSelected through RegionAdapter, which
 * passes the region on unchanged. Choosing a row does not close the dialog; only the done button
 * does.
 */
package com.ralrodex.birdlasser.common.region;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.region.Region;

import java.util.List;

public class RegionPickerDialog extends AppCompatDialogFragment implements RegionAdapter.RegionListener
{
	private RegionSelectionListener listener;

	/**
	 * Create a new instance of the dialog.
	 */
	public static RegionPickerDialog newInstance(RegionSelectionListener listener)
	{
		// The listener is kept only on this instance. It must be given here or through setListener
		// before any row is tapped, or onRegionSelected throws.
		RegionPickerDialog dialog = new RegionPickerDialog();
		dialog.setListener(listener);
		return dialog;
	}

	public void setListener(RegionSelectionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onRegionSelected(Region region)
	{
		listener.onRegionChosen(region);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.region_picker_dialog, container, false);
		final RegionPickerDialog dialog = this;
		view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

		// Include a default item
		List<Region> regions = Region.getAll(requireContext());
		// The combined entry takes its display strings from resources, so they follow the app's
		// locale. Inserting at index 0 needs getAll to return a modifiable list.
		Region allRegions = Region.getAllRegion();
		allRegions.name = getString(R.string.region_name_all);
		allRegions.shortName = getString(R.string.region_short_name_all);
		regions.add(0, allRegions);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
		                                                      LinearLayoutManager.VERTICAL,
		                                                      false));
		recyclerView.setAdapter(new RegionAdapter(regions, this));
		return view;
	}
	public interface RegionSelectionListener
	{
	    void onRegionChosen(Region region);
	}
}
