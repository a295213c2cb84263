package com.ralrodex.birdlasser.tripcard;

import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.TripCardEmail;
import com.ralrodex.birdlasser.export.ExportEBirdActivity;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Dashboard;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Trip card list fragment
 */
public class TripCardListFragment extends Fragment implements SearchView.OnQueryTextListener, TripCardAdapter.TripCardActionListener {
    private final static String TAG = TripCardListFragment.class.getSimpleName();

    /**
     * Argument key for the list type that newInstance sets and onCreateView reads.
     */
    private static final String ARG_TRIP_LIST_TYPE = "tripListType";

    // trip list types
    private static final int ACTIVE_LIST = 1;
    /**
     * Each list type selects its own query, item menu, empty layout and state keys.
     */
    private static final int PARKED_LIST = 2;
    private static final int HIDDEN_LIST = 3;

    /**
     * Request codes: one for the write permission result handled here, one for the trip edit
     * activity.
     */
    private static final int RC_PERMISSION_WRITE_EXTERNAL = 16;
    private static final int RC_PICK_TRIP_CARD = 202;
    private static final String FRAGMENT_TAG_EDIT_TRIP = "fragmentTripCard";

    private View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private TripCardAdapter adapter;
    private GridSpacingItemDecoration itemDecoration;

    private ArrayList<TripCard> tripCards;
    private int tripListType;

    /**
     * Holds the card whose export waits on the write permission result.
     */
    private TripCard pendingTripCard;

    private OnTripCardInteractListener listener;

    /**
     * Create new instance of trip card list fragment
     *
     * @param tripListType Sets the trip list to be shown
     */
    public static TripCardListFragment newInstance(int tripListType) {
        // tripListType should be ACTIVE_LIST, PARKED_LIST or HIDDEN_LIST. Any other value leaves
        // the list empty.
        TripCardListFragment fragment = new TripCardListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TRIP_LIST_TYPE, tripListType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Trigger share trip card intent
     *
     * @param tripCard   Selected TripCard
     * @param attachment True if csv data is to be attached to email
     */
    private void startShareIntent(TripCard tripCard, boolean attachment) {
        String email = RalrodexApplication.getInstance().getEmail();
        Intent intent = TripCardEmail.createEmailIntent(requireActivity(), tripCard, email, attachment);
        // A null intent means there is nothing to send, reported as "no records".
        if (intent != null) {
            try {
                Intent shareIntent = Intent.createChooser(intent, getString(R.string.common_intent_choose_action));
                // The chooser starts only if some app can handle the email intent. If none can,
                // a toast says so.
                if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(requireActivity(), R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(requireActivity(), R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(requireActivity(), R.string.error_no_records, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refresh the trip list after edit or delete operation
     * Optionally scroll to top of the list
     *
     * @param scrollToTop True if we scroll to top
     */
    private void refreshList(boolean scrollToTop) {
        // After the adapter gets the list, the application-wide "changed" flag is cleared so that
        // onResume does not reload again. The empty view is then toggled to match the new size.
        adapter.updateItems(tripCards);
        if (scrollToTop) {
            recyclerView.scrollToPosition(0);
        }
        // when we update the trip list reset changes on list, we are back to square one
        RalrodexApplication.getInstance().setTripCardsChanged(false);
        // toggle empty view
        updateEmptyView();
    }

    /**
     * Filter trip cards
     *
     * @param query User input query for searching
     */
    private boolean filterTripCards(String query) {
        if (TextUtils.isEmpty(query)) {
            // An empty or null query is sent as "", so the filter matches all items again.
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(query);
        }
        // Returning true marks the query as handled, so SearchView takes no default action.
        return true;
    }

    /**
     * Update the empty view visibility status
     * <p>
     * Eliminated the recycler view fadeout when removing all items from
     * list to give room for the empty view
     */
    private void updateEmptyView() {
        // Remove recycler list view, to show empty view
        if (tripCards.size() == 0) { // wait for the remove animation to end
            // The delay equals the item animator's remove duration, so the empty view replaces the
            // list only after the last item has finished animating out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }, recyclerView.getItemAnimator().getRemoveDuration());
        } else { // list has elements, remove empty view and show recycler
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load TripCards from database
     */
    private ArrayList<TripCard> loadTripCards() {
        String email = RalrodexApplication.getInstance().getEmail();
        // load all trip cards from database
        ArrayList<TripCard> tripCards;
        // based on what we want to show use database query
        switch (tripListType) {
            case PARKED_LIST:
                tripCards = new ArrayList<>(TripCard.getParkedTripCards(requireActivity(), email));
                break;
            case HIDDEN_LIST:
                tripCards = new ArrayList<>(TripCard.getHiddenTripCards(requireActivity(), email));
                break;
            case ACTIVE_LIST:
                tripCards = new ArrayList<>(TripCard.getActiveTripCards(requireActivity(), email));
                break;
            // A list type other than the three known ones yields an empty list rather than a
            // query.
            default:
                tripCards = new ArrayList<>();
                break;
        }

        DatabaseHelper helper = DatabaseHelper.getHelper(getContext());
        try {
            // All species and record counts are queried inside one DAO batch call. The Callable
            // mutates the cards in the local list, which is returned afterwards.
            helper.getTripCardDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    // fill in species and record counts
                    for (int i = 0; i < tripCards.size(); i++) {
                        // The species count depends on whether the card is an atlassing card, so
                        // the flag is passed along with the id.
                        int speciesCount = TripCard.getSpeciesCount(getContext(), tripCards.get(i).id, tripCards.get(i).isAtlassing);
                        int recordCount = TripCard.getRecordCount(getContext(), tripCards.get(i).id);
                        tripCards.get(i).speciesCount = speciesCount;
                        tripCards.get(i).recordCount = recordCount;
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            ContextLogger.getInstance(getContext()).e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            // Any other failure is also only logged. The list is still returned, so cards not
            // reached keep whatever counts they already had.
            ContextLogger.getInstance(getContext()).e(TAG, e.getMessage());
        }

        // On a counting failure this list is still returned, so the caller always gets the loaded
        // cards.
        return tripCards;
    }

    /**
     * Shows all the trip cards
     */
    private void setupRecyclerView() {
        // number of columns for grid span
        int spanCount = LayoutUtils.getSpanCountForView(requireActivity(), requireActivity().findViewById(R.id.pager));

        // use a recycler view for displaying the list of trip cards
        recyclerView = rootView.findViewById(R.id.trip_list);
        layoutManager = new GridLayoutManager(requireActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // Item changes are declared not to change the RecyclerView's own size, so it skips a full
        // relayout on updates.
        recyclerView.setHasFixedSize(true);
        // dynamic list paddings for tablet
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.spacing);
        itemDecoration = new GridSpacingItemDecoration(spacingPx, spanCount);
        recyclerView.addItemDecoration(itemDecoration);

        // set adapter
        switch (tripListType) {
            case PARKED_LIST:
                adapter = new TripCardAdapter(requireActivity(), this, tripCards, R.menu.trip_card_parked_list_item);
                break;
            case HIDDEN_LIST:
                adapter = new TripCardAdapter(requireActivity(), this, tripCards, R.menu.trip_card_hidden_list_item);
                break;
            case ACTIVE_LIST:
                adapter = new TripCardAdapter(requireActivity(), this, tripCards, R.menu.trip_card_list_item);
                break;
        }
        recyclerView.setAdapter(adapter);

        // inflate empty view
        ViewStub viewStub = rootView.findViewById(R.id.empty_view_holder);
        switch (tripListType) {
            case PARKED_LIST:
                viewStub.setLayoutResource(R.layout.empty_parked_trip_card_list);
                break;
            case HIDDEN_LIST:
                viewStub.setLayoutResource(R.layout.empty_hidden_trip_card_list);
                break;
            case ACTIVE_LIST:
                viewStub.setLayoutResource(R.layout.empty_trip_card_list);
                break;
        }
        // A ViewStub can be inflated only once. This is safe because each onCreateView inflates a
        // fresh root view with a new stub.
        viewStub.inflate();

        // when list is started with no items or tablet
        updateEmptyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // we are in case that we rotated, killed or started from home
        // apply any leftovers from saved instance state
        if (savedInstanceState != null) {
            Parcelable recyclerLayoutState = null;
            // restore state for list as well
            switch (tripListType) {
                case PARKED_LIST:
                    tripCards = savedInstanceState.getParcelableArrayList("parkedTripCardList");
                    recyclerLayoutState = savedInstanceState.getParcelable("parkedTripListRecyclerView");
                    break;
                case HIDDEN_LIST:
                    tripCards = savedInstanceState.getParcelableArrayList("hiddenTripCardList");
                    recyclerLayoutState = savedInstanceState.getParcelable("hiddenTripListRecyclerView");
                    break;
                case ACTIVE_LIST:
                    tripCards = savedInstanceState.getParcelableArrayList("tripCardList");
                    recyclerLayoutState = savedInstanceState.getParcelable("tripListRecyclerView");
                    break;
            }
            // restore the list position with saved state of layout manager
            if(recyclerLayoutState != null) {
                // recyclerView exists here because onCreateView runs before onActivityCreated.
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerLayoutState);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnTripCardInteractListener. Otherwise attaching
            // fails with a message naming the host.
            listener = (OnTripCardInteractListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTripCardInteractListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This needs layoutManager and itemDecoration, which are created in setupRecyclerView.
        updateSpanCount();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Use the current menu to inflate.
        inflater.inflate(R.menu.menu_trip_card_list, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Searchable info is set only if the search service exists. The query listener is attached
        // either way.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trip_card_list, container, false);
        // we have menu in fragment
        this.setHasOptionsMenu(true);

        // read arguments for tablet
        if (getArguments() != null) {
            // Without arguments tripListType stays 0, which matches no list type, so no cards are
            // loaded.
            tripListType = getArguments().getInt(ARG_TRIP_LIST_TYPE);
        }

        // we are in case that we rotated, killed or started from home
        // refresh list, it is empty anyway...
        if (tripCards == null) {
            // The list is null only when this fragment instance has not loaded yet. When the view
            // is recreated for the same instance, the list already held is reused.
            tripCards = loadTripCards();
        }

        // initialize views
        setupRecyclerView();
        return rootView;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return filterTripCards(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The keyboard is hidden on submit only when some view has focus and the service is
        // available.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (requireActivity().getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        return filterTripCards(query);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        //noinspection SwitchIntDef
        switch (requestCode) {
            case RC_PERMISSION_WRITE_EXTERNAL:
                // The results array is empty when the request was interrupted, so that counts as a
                // denial. On a grant, the card saved in onExport is shared with the CSV
                // attachment.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // write to file was granted, continue with sharing intent
                    startShareIntent(pendingTripCard, true);
                } else {
                    Snackbar.make(rootView, R.string.permission_write_external, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only when something else has flagged the trip cards as changed. Otherwise the
        // in-memory list is kept.
        if(RalrodexApplication.getInstance().isTripCardsChanged()) {
            loadTripCardsAsync();
        }
    }

    /**
     * Save trip list and scrolling to outState bundle
     *
     * @param outState Bundle to save state
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // saved list state and recycler view scroll position
        Parcelable recyclerLayoutState;
        // Each list type writes under its own keys. Any key changed here must also change in both
        // restore methods.
        switch (tripListType) {
            case PARKED_LIST:
                outState.putParcelableArrayList("parkedTripCardList", tripCards);
                recyclerLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("parkedTripListRecyclerView", recyclerLayoutState);
                break;
            case HIDDEN_LIST:
                outState.putParcelableArrayList("hiddenTripCardList", tripCards);
                recyclerLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("hiddenTripListRecyclerView", recyclerLayoutState);
                break;
            case ACTIVE_LIST:
                outState.putParcelableArrayList("tripCardList", tripCards);
                recyclerLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("tripListRecyclerView", recyclerLayoutState);
                break;
        }
    }

    /**
     * Restore trip list and scrolling from savedInstanceState bundle
     *
     * @param savedInstanceState Bundle to save state
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // In rare situations this might be null
        if(savedInstanceState != null) {
            // restore list state as well
            Parcelable recyclerLayoutState = null;
            // Uses the same per-type keys as onSaveInstanceState. A type other than the three
            // known ones restores nothing.
            switch (tripListType) {
                case PARKED_LIST:
                    tripCards = savedInstanceState.getParcelableArrayList("parkedTripCardList");
                    recyclerLayoutState = savedInstanceState.getParcelable("parkedTripListRecyclerView");
                    break;
                case HIDDEN_LIST:
                    tripCards = savedInstanceState.getParcelableArrayList("hiddenTripCardList");
                    recyclerLayoutState = savedInstanceState.getParcelable("hiddenTripListRecyclerView");
                    break;
                case ACTIVE_LIST:
                    tripCards = savedInstanceState.getParcelableArrayList("tripCardList");
                    recyclerLayoutState = savedInstanceState.getParcelable("tripListRecyclerView");
                    break;
            }
            // restore the list position with saved state of layout manager
            if(recyclerLayoutState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerLayoutState);
            }
        }
    }

    /**
     * Show export to ebird dialog
     *
     * @param tripCard Selected trip card
     */
    @Override
    public void onExportEbird(final TripCard tripCard) {
        final List<Record> records = Record.getRecordsWithouUnidentified(getContext(), tripCard.id);
        Record first = Record.getFirstRecordInTripCard(getContext(), tripCard.id);
        // With no first record there is nothing to export. Both a toast and a dialog report it.
        if (first == null) {
            Toast.makeText(requireActivity(), R.string.error_ebird_no_records, Toast.LENGTH_SHORT).show();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(R.string.error_ebird_no_records).create();
            builder.show();
        } else {
            int duration = 0;
            // A duration needs at least two records. The first record comes from its own query,
            // and the last from the list that excludes unidentified records. For example, 08:00 to
            // 10:30 gives a difference of 9,000,000 ms, which is 150 minutes.
            if (records.size() > 1) {
                Record last = records.get(records.size() - 1);
                // The difference is truncated to whole minutes, so 59 seconds counts as 0.
                long difference = last.date.getTime() - first.date.getTime();
                duration = (int) TimeUnit.MILLISECONDS.toMinutes(difference);
            }

            // 24 * 60 = 1440 minutes. Exactly 1440 passes without the warning, and 1441 asks for
            // confirmation first.
            if (duration > 24 * 60) {
                // warn when the trip lasts longer than 24 hours
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.error_ebird_duration_to_long)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(requireActivity(), ExportEBirdActivity.class);
                                intent.putExtra("tripCard", tripCard);
                                requireActivity().startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create();
                builder.show();
            }
            else {
                Intent intent = new Intent(requireActivity(), ExportEBirdActivity.class);
                intent.putExtra("tripCard", tripCard);
                requireActivity().startActivity(intent);
            }
        }
    }

    /**
     * Removes the hidden trip card and notify the adapter
     *
     * @param tripCard   Selected trip card
     * @param tripAction Swipe action, unused...
     */
    @Override
    public void onUnhide(TripCard tripCard, int tripAction) {
        // unhide selected trip card
        TripCard.unHideTripCard(requireActivity(), tripCard.id);
        // removes select trip from the list
        tripCards.remove(tripCard);
        // update list after the empty view transition animation ends
        refreshList(false);
    }

    /**
     * Compose an email with csv records
     *
     * @param tripCard Selected trip card
     */
    @Override
    public void onEmail(TripCard tripCard) {
        startShareIntent(tripCard, false);
    }

    /**
     * Parks the trip card and notify the adapter
     *
     * @param tripCard   Selected trip card
     * @param tripAction Swipe action, unused...
     */
    @Override
    public void onPark(final TripCard tripCard, int tripAction) {
        // move selected element to parked trip cards
        TripCard.toggleParkTripCard(requireActivity(), tripCard.id, true);
        // close atlas card
        Dashboard dashboard = null;
        // Coordinates are passed only when a dashboard exists and has a location. Otherwise the
        // atlas card is ended with null latitude and longitude.
        if (Dashboard.getInstance() != null && Dashboard.getInstance().hasLocation()) {
            dashboard = Dashboard.getInstance();
        }
        Double latitude = dashboard == null ? null : dashboard.getLatitude();
        Double longitude = dashboard == null ? null : dashboard.getLongitude();
        AtlasSeabirdsCard.endActiveAtlasCardForTripCard(getContext(), tripCard.id, latitude, longitude);
        // removes select trip from the list
        tripCards.remove(tripCard);
        // update list after the empty view transition animation ends
        refreshList(false);
        // show snackbar
        Snackbar.make(requireActivity().findViewById(android.R.id.content),
                getString(R.string.trip_card_snackbar_parked, tripCard.name), Snackbar.LENGTH_LONG).setAction(R.string.common_undo, new View.OnClickListener() {
            // Undo reverses the park, puts the card back at index 0 and scrolls there so it is
            // visible.
            @Override
            public void onClick(View v) {
                // remove select trip from parked
                TripCard.toggleParkTripCard(requireActivity().getApplicationContext(), tripCard.id, false);
                // add select trip back to the top of the list
                tripCards.add(0, tripCard);
                // update list after the empty view transition animation ends
                refreshList(true);
            }
        }).show();
    }

    /**
     * Export CSV record into accepted location
     *
     * @param tripCard Selected trip card
     */
    @Override
    public void onExport(TripCard tripCard) {
        // check write permissions
        int permissionCheck = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The card is stored in pendingTripCard before the permission request, because the result
        // arrives later in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // hold action
            pendingTripCard = tripCard;
            // When a rationale is due, the request is made only after the user taps OK on the
            // snackbar.
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(rootView, R.string.permission_write_external, Snackbar.LENGTH_LONG)
                        .setAction(R.string.common_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(requireActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        RC_PERMISSION_WRITE_EXTERNAL);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RC_PERMISSION_WRITE_EXTERNAL);
            }
        } else {
            // With permission already granted, the card is shared immediately with the CSV
            // attached.
            startShareIntent(tripCard, true);
        }
    }

    /**
     * Edit trip card rename
     *
     * @param tripCard     Selected trip card
     * @param tripPosition Selected position in the trip list
     */
    @Override
    public void onEdit(TripCard tripCard, int tripPosition) {
        // lets see if we in tablet mode
        View detailsFrame = requireActivity().findViewById(R.id.fragment_holder_2);
        // use bundle for both tablet and phone
        Bundle arguments = new Bundle();
        // The same bundle serves both the edit activity and the edit fragment, so both read these
        // keys.
        arguments.putInt("tripPosition", tripPosition);
        arguments.putBoolean("tripCardEdit", true);
        arguments.putParcelable("tripCard", tripCard);
        // one pane
        if (detailsFrame == null) {
            // hide keyboard if open
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Single pane, because the details frame is absent. The keyboard is hidden before
            // leaving the screen.
            if (requireActivity().getCurrentFocus() != null && imm != null) {
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            // start the edit trip activity work
            Intent tripEdit = new Intent(requireActivity(), TripCardActivity.class);
            tripEdit.putExtras(arguments);
            // Started from the activity, so the result arrives in the activity's onActivityResult,
            // not this fragment's.
            requireActivity().startActivityForResult(tripEdit, RC_PICK_TRIP_CARD);
        } else { // two pane
            // Two pane: the edit fragment replaces the details holder. The host is cast to
            // TripCardListActivity to update the span counts after layout, so this path requires
            // that host.
            Fragment tripEditFragment = new TripCardFragment();
            tripEditFragment.setArguments(arguments);
            // The tag lets the edit fragment be found again in the fragment manager.
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder_2, tripEditFragment, FRAGMENT_TAG_EDIT_TRIP).commit();
            detailsFrame.setVisibility(View.VISIBLE);
            ((TripCardListActivity) requireActivity()).updateSpanCountsAfterLayout();
        }
    }

    /**
     * Unpark trip card from parked and notify the adapter
     *
     * @param tripCard   Selected trip card
     * @param tripAction Swipe action, unused...
     */
    @Override
    public void onUnpark(TripCard tripCard, int tripAction) {
        // unpark selected trip card
        TripCard.toggleParkTripCard(requireActivity(), tripCard.id, false);
        // removes select trip from the list
        tripCards.remove(tripCard);
        // update list after the empty view transition animation ends
        refreshList(false);
    }

    /**
     * Delete trip card and notify the adapter
     *
     * @param tripCard Selected trip card
     * @param index    Selected index
     */
    @Override
    public void onDelete(final TripCard tripCard, int index) {
        // show AlertDialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.delete_trip_card_message)

                // add the buttons
                // delete
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The delete and list removal happen only on confirmation, and there is no
                        // undo, unlike park and hide.
                        TripCard.deleteTripCard(requireActivity().getApplicationContext(), tripCard.id);
                        // removes select trip from the list
                        tripCards.remove(tripCard);
                        // update list after the empty view transition animation ends
                        refreshList(false);
                    }
                })
                // cancel
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel
                        // do nothing
                    }
                }).create();
        // show AlertDialog box
        builder.show();
    }

    /**
     * Hides the trip card and notify the adapter
     *
     * @param tripCard   Selected trip card
     * @param tripAction Swipe action, unused...
     */
    @Override
    public void onHide(final TripCard tripCard, int tripAction) {
        // archive
        TripCard.hideTripCard(requireActivity(), tripCard.id);
        // removes select trip from the list
        tripCards.remove(tripCard);
        // update list after the empty view transition animation ends
        refreshList(false);
        // show snackbar
        Snackbar.make(requireActivity().findViewById(android.R.id.content),
                getString(R.string.trip_card_snackbar_hidden, tripCard.name), Snackbar.LENGTH_LONG).setAction(R.string.common_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // unhide select trip
                TripCard.unHideTripCard(requireActivity().getApplicationContext(), tripCard.id, true);
                // add select trip back to the top of the list
                tripCards.add(0, tripCard);
                // update list after the empty view transition animation ends
                refreshList(true);
            }
        }).show();
    }

    /**
     * Selects the trip card and sends information to parent
     *
     * @param tripCard Selected trip card
     */
    @Override
    public void onItemClick(TripCard tripCard, int position) {
        listener.onTripCardAction(tripCard, position);
    }

    /**
     * Updates spanCount
     */
    public void updateSpanCount() {
        int spanCount = LayoutUtils.getSpanCountForView(requireActivity(), requireActivity().findViewById(R.id.pager));
        layoutManager.setSpanCount(spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // The decoration is removed and re-added so that the new span count is applied to the grid
        // spacing.
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration.setSpanCount(spanCount);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * The host implements this to receive taps on trip cards.
     */
    public interface OnTripCardInteractListener {
        void onTripCardAction(TripCard tripCard, int position);
    }

    // load trip cards task
    private static class LoadTripCardsTask extends AsyncTask<String, Void, ArrayList<TripCard>> {
        /**
         * A weak reference, so a running load does not keep the fragment alive.
         */
        private final WeakReference<TripCardListFragment> fragmentRef;

        LoadTripCardsTask(TripCardListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<TripCard> doInBackground(String... strings) {
            // This runs off the main thread, so every database query in loadTripCards happens in
            // the background.
            TripCardListFragment fragment = fragmentRef.get();
            return fragment == null ? null : fragment.loadTripCards();
        }

        @Override
        protected void onPostExecute(ArrayList<TripCard> tripCards) {
            // Views are touched only while the fragment is still attached to its activity.
            TripCardListFragment fragment = fragmentRef.get();
            if (fragment != null && tripCards != null && fragment.isAdded()) {
                // scroll to top only if we have more trip cards...
                boolean scrollToTop = fragmentRef.get().tripCards.size() < tripCards.size();
                // The field is replaced before refreshList so that the adapter receives the newly
                // loaded list, not the old one.
                fragmentRef.get().tripCards = tripCards;
                fragmentRef.get().refreshList(scrollToTop);
            }
        }
    }

    public void loadTripCardsAsync() {
        new LoadTripCardsTask(this).execute();
    }
}
