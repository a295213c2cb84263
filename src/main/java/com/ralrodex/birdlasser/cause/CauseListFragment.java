/*
 * Shows the user's profile causes in a grid and lets them accept or decline sharing, toggle quick
 * and assessor capture, pick play areas and change the region. When the view is created, the
 * fragment builds the list and starts ProfileCauseService. Fetch results come back through a
 * ServiceReceiver to causeFetchListener, which stores the causes with ProfileCause.addAll and
 * reloads the adapter. Sharing changes go to SettingsService, and its results reach
 * settingsUpdateListener, which writes the accepted flag onto the matching cause or fetches again
 * if no cause matches. One progressDialog field is reused by both service flows and is dismissed
 * in onStop and onDestroy.
 */
package com.ralrodex.birdlasser.cause;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.location.LocationPickerDialog;
import com.ralrodex.birdlasser.common.region.RegionPickerDialog;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.cause.ProfileCause;
import com.ralrodex.common.cause.ProfileCauseService;
import com.ralrodex.common.play.PlayArea;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.service.ServiceStatus;
import com.ralrodex.common.settings.SettingsService;
import com.ralrodex.common.sync.SyncStatus;

import java.util.ArrayList;

/**
 * Implements three listener interfaces, so adapter rows, the region picker and the location picker
 * all call back into this fragment.
 */
public class CauseListFragment extends Fragment implements ProfileCauseAdapter.CauseActionListener,
                                                           RegionPickerDialog.RegionSelectionListener,
                                                           LocationPickerDialog.SelectionListener<PlayArea>
{
    private View rootView;
    private RecyclerView causeList;
    private ProfileCauseAdapter causeAdapter;
    /**
     * Starts empty so the adapter created in setupList has a list before the first fetch returns.
     * A DONE result replaces this reference rather than filling the list.
     */
    private ArrayList<ProfileCause> causes = new ArrayList<>();
    private RegionPickerDialog regionPicker;
    private LocationPickerDialog playAreaPicker;
    private ProgressDialog progressDialog;

    private ServiceReceiver settingsReceiver;
    private ServiceReceiver causeReceiver;

    /**
     * Receives ProfileCauseService results on the Handler created in buildFetchIntent, matching
     * codes against ServiceStatus constants and 403.
     */
    private ServiceReceiver.Listener causeFetchListener = new ServiceReceiver.Listener()
    {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            // 100: started, 104: finished, 403: verification required
            switch (resultCode)
            {
                case ServiceStatus.STARTED:
                {
                    // Each STARTED creates a new dialog, and the field then points at the newest
                    // one, which later branches dismiss.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.cause_fetching));
                    progressDialog.show();
                    break;
                }
                case ServiceStatus.DONE:
                {
                    // The field gets a new list object here, so reloadList must hand it to the
                    // adapter through setCauses. Without that, the adapter would keep drawing the
                    // list it held before.
                    causes = resultData.getParcelableArrayList("cause");
                    // Persists the fetched causes locally before they are shown.
                    ProfileCause.addAll(requireContext(), causes);
                    // Uses reloadList rather than refreshAdapter because the number of causes may
                    // have changed, and the empty view has to follow it.
                    reloadList();
                    // The null check covers a result that arrives after onStop has dismissed the
                    // dialog and cleared the field.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;
                }
                // Closes any progress dialog and shows a message that cannot be cancelled. Its OK
                // button has a null listener, so it only closes the message. The causes list is
                // left as it was.
                case 403:
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(R.string.cause_verification_required_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                    break;
                }
                // Any other code, failures included, gets a generic try-again message. The causes
                // list is not touched.
                default:
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(R.string.cause_try_again_error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                    break;
                }
            }
        }
    };

    /**
     * Receives SettingsService results for requests started by updateCauseSetting. The codes come
     * from SyncStatus.
     */
    private ServiceReceiver.Listener settingsUpdateListener = new ServiceReceiver.Listener()
    {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            // 100: started, 301: processing, 200: cause updated
            switch (resultCode)
            {
                case SyncStatus.STARTED:
                {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.sync_message_fetching_cause));
                    progressDialog.show();
                    break;
                }
                // Only changes the text of the dialog shown at STARTED. If there is no dialog,
                // nothing is shown.
                case SyncStatus.CAUSE_UPDATING:
                {
                    if (progressDialog != null)
                        progressDialog.setMessage(getString(R.string.sync_message_updating_cause));
                    break;
                }
                case SyncStatus.SETTINGS_DONE:
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    // "cause" holds the cause's own id, as put there by buildSettingsIntent. allow
                    // falls back to false when the extra is missing.
                    String causeId = resultData.getString("cause");
                    boolean allow = resultData.getBoolean("allow", false);
                    int position = -1;

                    // The scan has no break, so if ids repeat the last match wins. For example,
                    // ids [a, b, a] with causeId a give position 2.
                    for (int c = 0; c < causes.size(); c++)
                    {
                        if (causes.get(c).id.equals(causeId))
                            position = c;
                    }

                    // No cause in the current list has that id, so the whole list is fetched again
                    // from ProfileCauseService instead of being patched.
                    if (position == -1)
                    {
                        fetchCauses();
                    }
                    else
                    {
                        // Takes the accepted flag from the service result, persists the cause and
                        // redraws the rows. The empty view is not updated because the list size is
                        // unchanged.
                        causes.get(position).userAccepted = allow;
                        ProfileCause.updateProfileCause(requireContext(), causes.get(position));
                        refreshAdapter();
                    }
                    break;
                }
                // The numeric result code is formatted into the error text, so an unexpected code
                // stays visible to the user.
                default:
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(getString(R.string.setting_cause_update_failed, resultCode))
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                    break;
                }
            }
        }
    };

    /**
     * Mind the mapping. userAcceptId is sent as "causeId", and causeId, the cause's own id, is
     * sent as "cause", which is what a 200 result is matched against. Each call replaces
     * settingsReceiver with a new receiver.
     */
    private Intent buildSettingsIntent(String accessToken, String userAcceptId, String causeId, boolean enabled)
    {
        // A new receiver is created and sent in the intent so that SettingsService can report its
        // status codes back through a Handler on the calling thread.
        Intent msgIntent = new Intent(getActivity(), SettingsService.class);

        settingsReceiver = new ServiceReceiver(new Handler());
        settingsReceiver.setListener(settingsUpdateListener);
        msgIntent.putExtra("receiver", settingsReceiver);
        msgIntent.putExtra("accessToken", accessToken);
        msgIntent.putExtra("update", true);
        msgIntent.putExtra("cause", causeId);
        msgIntent.putExtra("allow", enabled);
        msgIntent.putExtra("causeId", userAcceptId);
        return msgIntent;
    }

    /**
     * Reads the access token from the application each time, just before the service starts.
     */
    private void updateCauseSetting(String userAcceptId, String causeId, boolean enabled)
    {
        Intent serviceIntent = buildSettingsIntent(RalrodexApplication.getInstance().getAccessToken(), userAcceptId, causeId, enabled);
        requireActivity().startService(serviceIntent);
    }

    private Intent buildFetchIntent(String accessToken)
    {
        // The region alias is read when the intent is built, so calling fetchCauses right after
        // setRegionAlias, as onRegionChosen does, fetches for the new region.
        Intent msgIntent = new Intent(getActivity(), ProfileCauseService.class);
        causeReceiver = new ServiceReceiver(new Handler());
        causeReceiver.setListener(causeFetchListener);
        msgIntent.putExtra("accessToken", accessToken);
        msgIntent.putExtra("receiver", causeReceiver);
        msgIntent.putExtra("causeRegion", RalrodexApplication.getInstance().getRegionAlias());
        return msgIntent;
    }

    /**
     * Shows the empty view when there are no causes and the list holder otherwise. It depends on
     * setupList having set causeList and inflated the empty view.
     */
    private void updateEmptyView()
    {
        final View listHolder = rootView.findViewById(R.id.cause_list_holder);

        if (causes.size() == 0)
        {
            // Waits for the item animator's remove duration before hiding the list, so row-removal
            // animations can play before the holder goes away.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    View emptyView = rootView.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    listHolder.setVisibility(View.GONE);

                }
            }, causeList.getItemAnimator().getRemoveDuration());

        }
        else
        {
            // With causes present, the switch happens at once with no delay.
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            listHolder.setVisibility(View.VISIBLE);
        }
    }

    private void fetchCauses()
    {
        Intent serviceIntent = buildFetchIntent(RalrodexApplication.getInstance().getAccessToken());
        requireActivity().startService(serviceIntent);
    }

    /**
     * Sets up a grid whose column count comes from LayoutUtils, adds spacing for that same count,
     * attaches the adapter and inflates the empty view. onCreateView calls this before fetchCauses
     * because the fetch results use causeList, causeAdapter and the empty view.
     */
    private void setupList()
    {
        int columns = LayoutUtils.getSpanCount(getActivity());

        causeList = rootView.findViewById(R.id.cause_list);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columns);

        causeList.setLayoutManager(gridLayoutManager);
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // re-measuring itself.
        causeList.setHasFixedSize(true);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        RecyclerView.ItemDecoration itemDecoration = new GridSpacingItemDecoration(spacingInPixels, columns);
        causeList.addItemDecoration(itemDecoration);

        causeAdapter = new ProfileCauseAdapter(causes, this);

        causeList.setAdapter(causeAdapter);

        // A ViewStub can be inflated only once. setupList is called only from onCreateView, where
        // the view tree is new.
        ViewStub emptyStub = rootView.findViewById(R.id.empty_view_holder);
        emptyStub.setLayoutResource(R.layout.empty_birdlasser_cause);
        emptyStub.inflate();

    }

    /**
     * Redraws every row but leaves the empty view alone. It is used when one cause changes in
     * place.
     */
    private void refreshAdapter()
    {
        causeAdapter.setCauses(causes);
        causeAdapter.notifyDataSetChanged();
    }

    private void reloadList()
    {
        causeAdapter.setCauses(causes);
        causeAdapter.notifyDataSetChanged();

        updateEmptyView();
    }

    /**
     * For a cause not yet accepted, shows its terms before anything is sent: Accept sends
     * allow=true and Decline only redraws. For an accepted cause, sharing is turned off at once
     * with no confirmation. cause.userAccepted is not changed here. It changes only when
     * SETTINGS_DONE arrives.
     */
    @Override
    public void onShareToggled(final ProfileCause cause)
    {
        if (!cause.userAccepted)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(cause.name);

            View termsView = View.inflate(getActivity(), R.layout.layout_view_hyperlinks, null);

            TextView link = termsView.findViewById(R.id.textHyperlink);
            link.setText(cause.terms);

            builder.setView(termsView);

            builder.setPositiveButton(R.string.common_accept, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Closes the terms dialog before the request starts, so the progress dialog
                    // from STARTED is not stacked under it.
                    dialog.dismiss();

                    // Passed as userAcceptId = cause.userAcceptId and causeId = cause.id.
                    updateCauseSetting(cause.userAcceptId, cause.id, true);
                }
            });

            builder.setNegativeButton(R.string.common_decline, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // The row toggled its share check before calling back. Rebinding from the
                    // unchanged userAccepted value sets the check back to unchecked.
                    refreshAdapter();
                }
            });

            // Without this, back or an outside tap would close the dialog with neither button's
            // handler running, and the row would stay checked.
            builder.setCancelable(false);
            builder.show();

        }
        else
        {
            // The row's toggled check stays as it is until SETTINGS_DONE persists the flag and
            // redraws.
            updateCauseSetting(cause.userAcceptId, cause.id, false);
        }

    }

    /**
     * Each selection change in the location picker is stored at once through PlayArea. The cause
     * itself is not changed.
     */
    @Override
    public void onSelectionChanged(PlayArea area, boolean selected)
    {
        if (selected)
            PlayArea.addArea(requireContext(), area);
        else
            PlayArea.removeArea(requireContext(), area);
    }

    @Override
    public void onRegionChosen(Region region)
    {
        // Closes the picker before the label is updated and the list is fetched.
        if (regionPicker != null)
            regionPicker.dismiss();

        // "all" is stored too: ProfileCauseService then fetches without a region filter.
        RalrodexApplication.getInstance().setRegionAlias(region.key);

        ((TextView) rootView.findViewById(R.id.change_region_text)).setText(getString(R.string.region_selector, region.name));

        // Refetches for the newly stored alias. The old list stays visible until DONE replaces it.
        fetchCauses();
    }

    /**
     * Finds the cause first with indexOf, which uses ProfileCause.equals, and falls back to
     * matching ids, where the last match wins. Then it flips enableQuick, persists the cause and
     * redraws. Nothing is sent to a service, and a cause that is not found is ignored.
     */
    @Override
    public void onQuickCaptureToggled(ProfileCause cause)
    {

        int position = causes.indexOf(cause);

        if (position == -1)
        {
            for (int c = 0; c < causes.size(); c++)
            {
                if (causes.get(c).id.equals(cause.id))
                    position = c;
            }
        }

        if (position != -1)
        {
            causes.get(position).enableQuick = !causes.get(position).enableQuick;
            ProfileCause.updateProfileCause(requireContext(), causes.get(position));
            refreshAdapter();
        }
    }

    /**
     * Uses the same lookup as onQuickCaptureToggled but flips enableAssessor. The change is also
     * local only.
     */
    @Override
    public void onAdvancedCaptureToggled(ProfileCause cause)
    {
        int position = causes.indexOf(cause);

        if (position == -1)
        {
            for (int c = 0; c < causes.size(); c++)
            {
                if (causes.get(c).id.equals(cause.id))
                    position = c;
            }
        }

        if (position != -1)
        {
            causes.get(position).enableAssessor = !causes.get(position).enableAssessor;
            ProfileCause.updateProfileCause(requireContext(), causes.get(position));

            refreshAdapter();
        }
    }

    @Override
    public void onLocationsClicked(ProfileCause cause)
    {
        // Each click creates a new picker, which is shown under the tag "locationPicker".
        LocationPickerDialog locationPicker = LocationPickerDialog.newInstance();
        locationPicker.setSelectionListener(this);
        // The list is copied, so the picker works on its own list rather than the cause's
        // geoLocations. Selections come back through onSelectionChanged and are stored through
        // PlayArea, not on the cause.
        locationPicker.setSelectedMaps(new ArrayList<String>(cause.geoLocations));
        locationPicker.setCancelable(true);
        locationPicker.show(requireActivity().getSupportFragmentManager(), "locationPicker");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the remove-locations item that onOptionsItemSelected handles. This callback runs
        // only because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_birdlasser_cause, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Passes false for attachToRoot because the fragment manager attaches the returned view to
        // the container.
        rootView = inflater.inflate(R.layout.fragment_cause, container, false);

        setHasOptionsMenu(true);

        TextView regionView = rootView.findViewById(R.id.change_region_text);
        regionView.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chevron_right), null);

        // getRegionByKey can return null for an alias with no known region. The label then shows
        // the raw alias.
        Region region = Region.getRegionByKey(requireContext(), RalrodexApplication.getInstance().getRegionAlias());
        regionView.setText(getString(R.string.region_selector, region != null ? region.name : RalrodexApplication.getInstance().getRegionAlias()));
        regionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A new picker is made on each click and kept in the field so that onRegionChosen
                // and onStop can dismiss it.
                regionPicker = RegionPickerDialog.newInstance(CauseListFragment.this);
                regionPicker.setCancelable(true);
                regionPicker.show(requireActivity().getSupportFragmentManager(), "regionPicker");
            }
        });

        // Must come before fetchCauses, because the fetch results use the adapter and the empty
        // view that setupList creates.
        setupList();
        fetchCauses();
        return rootView;
    }

    /**
     * Clearing the receivers' listeners stops late service results from reaching this fragment
     * after it is destroyed. Those handlers call requireContext, which throws once the fragment is
     * detached.
     */
    @Override
    public void onDestroy()
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (settingsReceiver != null)
        {
            settingsReceiver.setListener(null);
            settingsReceiver = null;
        }

        if (causeReceiver != null)
        {
            causeReceiver.setListener(null);
            causeReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Asks for confirmation, then removes every stored play area through
            // PlayArea.removeAll. Choosing "No" does nothing.
            case R.id.menu_remove_locations:
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.location_remove_title);
                builder.setMessage(R.string.location_remove_message)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                PlayArea.removeAll(requireContext());
                            }
                        })
                        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // User cancelled the dialog
                            }
                        });
                builder.create();
                builder.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dismisses open dialogs and clears the fields. With progressDialog set to null, later service
     * results skip their dismiss and setMessage calls, while a STARTED result creates a new
     * dialog.
     */
    @Override
    public void onStop()
    {
        if (regionPicker != null)
        {
            regionPicker.dismiss();
            regionPicker = null;
        }

        if (playAreaPicker != null)
        {
            playAreaPicker.dismiss();
            playAreaPicker = null;
        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }
}
