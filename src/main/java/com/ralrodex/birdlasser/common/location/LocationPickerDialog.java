/*
 * Shows a dialog that asks PlayService for map items in the background and lists them as checkable
 * rows. onCreateView builds the view and calls startFetch, which sends the access token, the
 * selected map names and a fresh ServiceReceiver. The service's replies reach resultListener,
 * which shows progress, fills items and builds the list, or shows an error. Toggled rows go from
 * PickerAdapter through onItemToggled to the SelectionListener, so setSelectedMaps and
 * setSelectionListener belong before the view is created.
 */
package com.ralrodex.birdlasser.common.location;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.play.PlayService;

import java.util.ArrayList;

public class LocationPickerDialog<T> extends AppCompatDialogFragment implements PickerAdapter.PickerListener<T>
{
	private ArrayList<T> items;
	private ArrayList<String> selectedMaps;
	private SelectionListener<T> selectionListener;
	private View rootView;
	private ProgressDialog progressDialog;
	private ServiceReceiver receiver;

	/**
	 * Code 100 opens a progress dialog that cannot be cancelled. Code 104 replaces items and
	 * rebuilds the list. Every other code closes any progress dialog and shows an error alert.
	 */
	private ServiceReceiver.Listener resultListener = new ServiceReceiver.Listener()
	{
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData)
		{
			switch (resultCode)
			{
				case 100: // Fetch started
				{
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.play_fetching_message));
					progressDialog.show();
				}
				break;

				case 104: // Maps received
				{
					// Unchecked double cast: T must match the element type the service stores
					// under "playMaps". PickerAdapter fills rows only for PlayArea and
					// LifelistArea.
					items = (ArrayList<T>) (ArrayList<?>) resultData.getParcelableArrayList("playMaps");
					// onStop may already have dismissed and cleared the progress dialog.
					if(progressDialog != null){progressDialog.dismiss();}
					setupRecyclerView();
				}
				break;

				default:
				{
					if(progressDialog != null){progressDialog.dismiss();}
					AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
					builder.setMessage(getString(R.string.play_fetching_error))
					       .setCancelable(false)
					       .setPositiveButton(R.string.common_ok, null);
					builder.show();
				}
			}
		}
	};

	private Intent createFetchIntent(String accessToken, ArrayList<String> maps)
	{
		Intent intent = new Intent(getActivity(), PlayService.class);
		// A new receiver for each fetch; the previous one and, in onDestroy, the current one are
		// detached from the listener.
		if(receiver != null){receiver.setListener(null);}
		// The Handler binds to the calling thread's looper, so results arrive on that thread; from
		// onCreateView this is the main thread.
		receiver = new ServiceReceiver(new Handler());
		receiver.setListener(resultListener);
		intent.putExtra("accessToken", accessToken);
		intent.putStringArrayListExtra("playMaps", maps);
		intent.putExtra("receiver", receiver);
		return intent;
	}

	public void setupRecyclerView()
	{
		// rootView comes from onCreateView, so this works only after the view exists. Each call
		// builds a new adapter, replacing the shown list.
		RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
		                                                      LinearLayoutManager.VERTICAL,
		                                                      false));
		recyclerView.setAdapter(new PickerAdapter<T>(items, this, getActivity()));
	}

	public void startFetch()
	{
		// selectedMaps is passed as is, so it is null if setSelectedMaps was not called first.
		requireActivity().startService(createFetchIntent(RalrodexApplication.getInstance().getAccessToken(), selectedMaps));
	}

	public LocationPickerDialog()
	{
	}

	/**
	 * Create a new instance of the dialog.
	 */
	public static <T> LocationPickerDialog<T> newInstance()
	{
		return new LocationPickerDialog<>();
	}

	public void setSelectionListener(SelectionListener<T> selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	@Override
	public void onItemToggled(T item, boolean newState)
	{
		// Throws if a row is toggled before setSelectionListener has been called.
		selectionListener.onSelectionChanged(item, newState);
	}

	public void setSelectedMaps(ArrayList<String> selectedMaps)
	{
		this.selectedMaps = selectedMaps;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.location_picker_dialog, container, false);
		rootView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LocationPickerDialog.this.dismiss();
			}
		});
		startFetch();
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		if(receiver != null)
		{
			receiver.setListener(null);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		// Clearing the field makes the later null checks in resultListener skip the dismissed
		// dialog.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onStop();
	}

	public interface SelectionListener<T>
	{
		void onSelectionChanged(T item, boolean newState);
	}

}
