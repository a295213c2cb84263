/*
 * Fetches the signed-in user's plays from a background service and shows them in a grid, with an
 * empty view when none come back. onCreateView shows a progress dialog and starts the service with
 * an access token and a result receiver. The receiver's listener then builds the list on success
 * or shows an alert on failure, and dismisses the dialog in both cases. Tapping a play's map
 * button opens a location picker preselected with that play's locations, and each area toggled
 * there is added to or removed from the stored PlayArea set. A menu item clears all stored areas
 * after confirmation.
 */
package com.ralrodex.birdlasser.play;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.location.LocationPickerDialog;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.play.PlayArea;
import com.ralrodex.common.play.ProfilePlay;
import com.ralrodex.common.play.ProfilePlayService;
import com.ralrodex.common.service.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

public class PlayFragment extends Fragment implements PlayAdapter.PlaySelectionListener, LocationPickerDialog.SelectionListener<PlayArea> {

    private ArrayList<ProfilePlay> plays;
    private View rootView;
    private RecyclerView playList;
    private ProgressDialog progressDialog;
    private ServiceReceiver receiver;
    /**
     * Called for each result the service sends. Results come through the Handler made in
     * createFetchIntent, so this runs on the thread that started the fetch.
     */
    private ServiceReceiver.Listener receiverListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                // Result code 403 shows a verification-required message instead of the generic
                // retry text.
                case 403:
                    if (PlayFragment.this.progressDialog != null) {
                        PlayFragment.this.progressDialog.dismiss();
                    }
                    AlertDialog.Builder fbuilder = new AlertDialog.Builder(PlayFragment.this.requireContext());
                    fbuilder.setMessage(getString(R.string.play_verification_required))
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    fbuilder.show();
                    break;
                // The progress dialog is already showing when the fetch starts, so STARTED changes
                // nothing.
                case ServiceStatus.STARTED:
                    // Ignored
                    break;
                case ServiceStatus.DONE:
                    // The list arrives under the "profilePlay" key and must replace the field
                    // before setupPlayList builds the adapter from it.
                    PlayFragment.this.plays = resultData.getParcelableArrayList("profilePlay");
                    setupPlayList();
                    if (PlayFragment.this.progressDialog != null) {
                        PlayFragment.this.progressDialog.dismiss();
                    }
                    break;
                // Any code not handled above ends with the generic retry alert.
                default:
                    if (PlayFragment.this.progressDialog != null) {
                        PlayFragment.this.progressDialog.dismiss();
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PlayFragment.this.requireContext());
                    builder.setMessage("Please try again later, BirdRalrodex was unable to fetch your events and challenges.")
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                    break;
            }
        }
    };

    /**
     * A new ServiceReceiver is made for each fetch and kept in a field so that onDestroy can
     * detach its listener. Its Handler is bound to the calling thread, which is the main thread
     * when the call comes from onCreateView, so the listener may touch views.
     */
    private Intent createFetchIntent(String accessToken) {
        final Intent intent = new Intent(PlayFragment.this.getActivity(), ProfilePlayService.class);
        this.receiver = new ServiceReceiver(new Handler());
        this.receiver.setListener(this.receiverListener);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("receiver", this.receiver);
        return intent;
    }

    /**
     * Shows either the list holder or the empty view. When the list is empty, the swap waits for
     * the item animator's remove duration so a removal animation can finish before the list is
     * hidden. A non-empty list swaps at once.
     */
    private void updateEmptyState() {
        final View playListHolder = this.rootView.findViewById(R.id.play_list_holder);
        if (this.plays.size() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.this.rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    playListHolder.setVisibility(View.GONE);
                }
            }, this.playList.getItemAnimator().getRemoveDuration());
        } else {
            this.rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            playListHolder.setVisibility(View.VISIBLE);
        }
    }

    private void fetchPlays() {
        // The dialog stays up until the listener gets DONE or an error code, or until the fragment
        // is destroyed.
        this.progressDialog = new ProgressDialog(PlayFragment.this.getActivity());
        this.progressDialog.setMessage(getString(R.string.play_fetching));
        this.progressDialog.show();
        final String accessToken = RalrodexApplication.getInstance().getAccessToken();
        final Intent intent = createFetchIntent(accessToken);

        requireActivity().startService(intent);
    }

    /**
     * Builds the grid using a span count from LayoutUtils and spacing from a dimension resource,
     * then attaches a PlayAdapter with this fragment as its listener. The empty-view stub is
     * inflated only after data arrives, and updateEmptyState must come after that because it looks
     * up the inflated empty_view.
     */
    private void setupPlayList() {
        final int columnCount = LayoutUtils.getSpanCount(this.getActivity());
        this.playList = this.rootView.findViewById(R.id.play_list);
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this.getActivity(), columnCount);
        this.playList.setLayoutManager(layoutManager);
        this.playList.setHasFixedSize(true);
        final int spacing = this.getResources().getDimensionPixelSize(R.dimen.spacing);
        final RecyclerView.ItemDecoration itemDecoration = new GridSpacingItemDecoration(spacing, columnCount);
        this.playList.addItemDecoration(itemDecoration);
        final List<String> playIds = RalrodexApplication.getInstance().getPlayMap();
        final RecyclerView.Adapter<PlayAdapter.PlayViewHolder> playAdapter = new PlayAdapter(this.plays, playIds, getString(R.string.play_end_date), this);
        this.playList.setAdapter(playAdapter);

        final ViewStub emptyView = this.rootView.findViewById(R.id.empty_view_holder);
        emptyView.setLayoutResource(R.layout.empty_birdlasser_play);
        emptyView.inflate();
        updateEmptyState();
    }

    @Override
    public void onSelectionChanged(PlayArea area, boolean selected) {
        if (selected) {
            PlayArea.addArea(requireContext(), area);
        } else {
            PlayArea.removeArea(requireContext(), area);
        }
    }

    @Override
    public void onPlaySelected(ProfilePlay play) {
        LocationPickerDialog dialog = LocationPickerDialog.newInstance();
        dialog.setSelectionListener(this);
        // The play's locations are copied into a new ArrayList, so the picker gets its own list.
        dialog.setSelectedMaps(new ArrayList<String>(play.geoLocations));
        dialog.setCancelable(true);
        dialog.show(requireActivity().getSupportFragmentManager(), "locationPicker");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_birdlasser_play, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_play, container, false);
        // Without this, onCreateOptionsMenu is not called and the remove-locations item never
        // appears.
        setHasOptionsMenu(true);
        // The fetch runs each time the view is created.
        fetchPlays();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment. Clearing the receiver's
        // listener stops later results from reaching this fragment's listener.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.receiver != null) {
            this.receiver.setListener(null);
            this.receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Yes button clears every stored area through PlayArea.removeAll; No just closes
        // the dialog.
        if (item.getItemId() == R.id.menu_remove_locations) {
            final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(requireContext());
            confirmDialog.setTitle(R.string.location_remove_title);
            confirmDialog.setMessage(R.string.location_remove_message)
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            PlayArea.removeAll(requireContext());
                        }
                    })
                    .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            confirmDialog.show();
            return true;
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
