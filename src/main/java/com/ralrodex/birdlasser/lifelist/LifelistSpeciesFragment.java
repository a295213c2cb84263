/*
 * Shows the species on the lifelist of the area supplied by the hosting activity, in a grid driven
 * by LifelistSpeciesAdapter. The species are loaded once, sorted in place according to the sort
 * key and direction held by the application singleton, and shared by reference with the adapter.
 * Search text is passed to the adapter's filter on every change, while the options menu switches
 * sort keys or exports the list as a CSV file sent through an email share chooser. The grid's
 * scroll state is saved under one bundle key and restored from it. The host activity must
 * implement LifelistSpeciesFragmentCallback; onAttach enforces this, and setupActionBar and
 * sortSpecies rely on it.
 */
package com.ralrodex.birdlasser.lifelist;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistSpecies;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class LifelistSpeciesFragment extends Fragment implements LifelistSpeciesAdapter.SpeciesSelectListener,
        SearchView.OnQueryTextListener {

    /**
     * Tag used for the logger messages written when export fails.
     */
    private static final String TAG = LifelistSpeciesFragment.class.getSimpleName();
    private View rootView;
    private RecyclerView speciesRecyclerView;
    private LifelistSpeciesAdapter adapter;
    /**
     * Loaded on first sort and then only re-sorted; the adapter holds this same object as its
     * allSpecies, so in-place sorts also reorder what the filter searches.
     */
    private List<LifelistSpecies> speciesList;

    /**
     * Set in onAttach from the activity and used for the area and to forward species selections.
     */
    private LifelistSpeciesFragmentCallback callback;

    public interface LifelistSpeciesFragmentCallback {
        LifelistArea getLifelistArea();
        void onSpeciesSelected(Species species);
    }

    @Override
    public void onSpeciesSelected(Species species) {
        callback.onSpeciesSelected(species);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The same key is restored here, in onCreateView and in onViewStateRestored, all from
            // the state that onSaveInstanceState writes.
            Parcelable recyclerViewState = savedInstanceState.getParcelable("lifelistSpeciesRecyclerView");
            speciesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    private String formatSpeciesLine(LifelistSpecies lifelistSpecies) {
        // The resource format takes four arguments in order: name, local date without time,
        // observation count and lifer counter.
        return String.format(getString(R.string.export_lifelist_format),
                lifelistSpecies.getName(),
                DateUtils.getLocalDateOnly(lifelistSpecies.getDate()),
                lifelistSpecies.getCount(),
                lifelistSpecies.getLiferCounter());
    }

    /**
     * A header line comes first, then one line per species in the current sort order, each ending
     * with a newline. An IOException is logged and the file may be left partly written; the file
     * is still returned to the caller for sending.
     */
    private void writeLifelistFile(File exportFile) {
        FileWriter fileWriter = null;

        try {
            fileWriter = new FileWriter(exportFile);
            fileWriter.append(getString(R.string.email_lifelist_line_headers));
            fileWriter.append('\n');
            for (LifelistSpecies lifelistSpecies : speciesList) {
                fileWriter.append(formatSpeciesLine(lifelistSpecies));
                fileWriter.append('\n');
            }
            fileWriter.close();
        } catch (IOException e) {
            ContextLogger.getInstance(requireContext()).e(TAG, e.getMessage(), e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    ContextLogger.getInstance(requireContext()).e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private boolean applyQuery(String query) {
        // Null and empty queries both become "", which the adapter's filter treats as showing
        // every species.
        if (TextUtils.isEmpty(query)) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(query);
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // getActivity() is cast, not the passed context, and a host that does not implement
            // the callback fails at attach time with a clearer message.
            callback = (LifelistSpeciesFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement LifelistSpeciesFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lifelist_species, menu);
        if (getActivity() != null) {
            final SearchManager searchManager = (SearchManager) getActivity()
                    .getSystemService(Context.SEARCH_SERVICE);
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            // Without a SearchManager, the search view gets no listener, so typing there does
            // nothing.
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(
                        getActivity().getComponentName()));
                searchView.setOnQueryTextListener(this);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lifelist_species, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        // The action bar title comes from the callback, so this needs onAttach to have run first.
        setupActionBar();
        setupRecyclerView();
        if (savedInstanceState != null && speciesRecyclerView != null) {
            Parcelable recyclerViewState = savedInstanceState.getParcelable("lifelistSpeciesRecyclerView");
            speciesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        // Sort codes are 1 for name, 2 for count and 3 for lifer, and the Integer is unboxed in
        // each comparison below.
        Integer speciesSort = RalrodexApplication.getInstance().getSpeciesSort();
        switch (menuItem.getItemId()) {
            case R.id.action_toggle_alpha_sort:
                // Picking the active key flips the direction, while picking another key selects it
                // with reverse reset; for example, name ascending becomes name reversed, and
                // tapping count then gives count with reverse false.
                if (speciesSort == 1) {
                    RalrodexApplication.getInstance().setSpeciesReverse(!RalrodexApplication.getInstance().isSpeciesReverse());
                } else {
                    RalrodexApplication.getInstance().setSpeciesSort(1);
                    RalrodexApplication.getInstance().setSpeciesReverse(false);
                }
                handled = true;
                break;
            case R.id.action_toggle_count_sort:
                if (speciesSort == 2) {
                    RalrodexApplication.getInstance().setSpeciesReverse(!RalrodexApplication.getInstance().isSpeciesReverse());
                } else {
                    RalrodexApplication.getInstance().setSpeciesSort(2);
                    RalrodexApplication.getInstance().setSpeciesReverse(false);
                }
                handled = true;
                break;
            case R.id.action_toggle_lifer_sort:
                if (speciesSort == 3) {
                    RalrodexApplication.getInstance().setSpeciesReverse(!RalrodexApplication.getInstance().isSpeciesReverse());
                } else {
                    RalrodexApplication.getInstance().setSpeciesSort(3);
                    RalrodexApplication.getInstance().setSpeciesReverse(false);
                }
                handled = true;
                break;
            case R.id.action_export_lifelist:
                exportLifelist();
                // Returns at once, skipping the re-sort and refresh below.
                return true;
            default:
                handled = false;
                break;
        }

        if (handled) {
            // After a sort change the full sorted list is put back as the displayed list and every
            // row is rebound.
            sortSpecies();
            adapter.setDisplayedSpecies(speciesList);
            adapter.notifyDataSetChanged();
        }

        return handled;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return applyQuery(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Activity activity = requireActivity();
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null && inputMethodManager != null) {
            // Submitting only hides the keyboard; the filtering itself matches what
            // onQueryTextChange does.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }

        return applyQuery(query);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (speciesRecyclerView != null) {
            // The layout manager state, which includes the scroll position, is stored under the
            // key that the restore paths read.
            Parcelable recyclerViewState = speciesRecyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("lifelistSpeciesRecyclerView", recyclerViewState);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            Parcelable recyclerViewState = savedInstanceState.getParcelable("lifelistSpeciesRecyclerView");
            speciesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    private void updateEmptyView() {
        // This checks the full species list rather than the filtered rows, and it is called only
        // while the grid is being set up.
        if (speciesList.size() == 0) {
            final Handler handler = new Handler();
            // Switching to the empty view waits for the animator's remove duration, so any running
            // removal animation has ended before the grid is hidden.
            handler.postDelayed(new Runnable() {
                public void run() {
                    rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    speciesRecyclerView.setVisibility(View.GONE);
                }
            }, speciesRecyclerView.getItemAnimator().getRemoveDuration());
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            speciesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void exportLifelist() {
        Intent emailIntent;

        emailIntent = createExportIntent();
        // A null intent means the temp file could not be created, and nothing further happens.
        if (emailIntent != null) {
            try {
                Intent chooseIntent = Intent.createChooser(emailIntent, getString(R.string.common_intent_choose_action));
                // The chooser starts only if some activity can handle the send intent; otherwise a
                // toast is shown. In both cases the host activity is finished afterwards.
                if (emailIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    startActivity(chooseIntent);
                } else {
                    Toast.makeText(requireContext(), R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(requireContext(), R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
            }
            requireActivity().finish();
        }
    }

    private Intent createExportIntent() {
        File exportFile;
        File directory;
        String subject;
        String[] TO;

        // Check if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            directory = requireContext().getExternalFilesDir(null);
        } else {
            directory = requireContext().getFilesDir();
        }

        try {
            // createTempFile adds a generated part between the prefix and ".csv", so repeated
            // exports get different files.
            exportFile = File.createTempFile(
                    StringUtils.toValidFileName("Lifelist_" + callback.getLifelistArea().name), ".csv", directory);
            writeLifelistFile(exportFile);
            subject = callback.getLifelistArea().name + " export from BirdRalrodex";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            //pass a reference to the file
            if (exportFile.exists()) {
                Uri commsUri;
                // Older releases get a plain file URI, while newer ones get a FileProvider URI
                // whose authority, the package name plus ".bl.provider", must match a provider
                // declared for the app.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    commsUri = Uri.fromFile(exportFile);
                } else {
                    commsUri = FileProvider.getUriForFile(requireContext(),
                            requireContext().getApplicationContext().getPackageName() + ".bl.provider", exportFile);
                }
                emailIntent.putExtra(Intent.EXTRA_STREAM, commsUri);
            }

            // The only recipient is the email address stored by the application.
            TO = new String[]{RalrodexApplication.getInstance().getEmail()};

            // The message/rfc822 type steers the chooser toward email apps.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            return emailIntent;
        } catch (IOException e) {
            ContextLogger.getInstance(requireContext()).e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private void sortSpecies() {
        String email = RalrodexApplication.getInstance().getEmail();
        boolean includeHeard = RalrodexApplication.getInstance().isLifelistIncludeHeard();
        Integer speciesSort = RalrodexApplication.getInstance().getSpeciesSort();
        boolean reverse = RalrodexApplication.getInstance().isSpeciesReverse();

        // The lifelist is fetched only once per fragment instance, with the area, email, heard
        // setting, direction and selected year current at that moment; later sorts reuse it.
        if (speciesList == null) {
            speciesList = LifelistSpecies.getLifelist(getContext(), callback.getLifelistArea(), email,
                    includeHeard, reverse, RalrodexApplication.getInstance().getSelectedLifelistYear());
        }

        // 1 = by name, 2 = by count, anything else = by lifer
        switch (speciesSort) {
            // Each branch writes its code back, so any unknown stored value is saved as 3.
            case 1:
                RalrodexApplication.getInstance().setSpeciesSort(1);
                // Name order follows the comparator unless reversed, whereas count and lifer use
                // the comparator's reverse order unless reversed, so the two groups start in
                // opposite directions.
                if (!reverse) {
                    Collections.sort(speciesList, new LifelistSpecies.NameComparator());
                } else {
                    Collections.sort(speciesList, Collections.reverseOrder(new LifelistSpecies.NameComparator()));
                }
                break;
            case 2:
                RalrodexApplication.getInstance().setSpeciesSort(2);
                if (reverse) {
                    Collections.sort(speciesList, new LifelistSpecies.CountComparator());
                } else {
                    Collections.sort(speciesList, Collections.reverseOrder(new LifelistSpecies.CountComparator()));
                }
                break;
            case 3:
            default:
                RalrodexApplication.getInstance().setSpeciesSort(3);
                if (reverse) {
                    Collections.sort(speciesList, new LifelistSpecies.LiferComparator());
                } else {
                    Collections.sort(speciesList, Collections.reverseOrder(new LifelistSpecies.LiferComparator()));
                }
                break;
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(callback.getLifelistArea().name);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
    }

    private void setupRecyclerView() {
        final int spanCount = LayoutUtils.getSpanCount(getActivity());

        speciesRecyclerView = (RecyclerView) rootView.findViewById(R.id.lifelist_species_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        speciesRecyclerView.setLayoutManager(gridLayoutManager);

        // The grid's size is declared fixed so adapter content changes do not make it re-measure
        // itself.
        speciesRecyclerView.setHasFixedSize(true);

        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        speciesRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spacing, spanCount));

        // Sorting must run before the adapter is built, since that is where speciesList is first
        // loaded.
        sortSpecies();
        adapter = new LifelistSpeciesAdapter(requireActivity(), this, speciesList);
        speciesRecyclerView.setAdapter(adapter);

        ViewStub emptyView = (ViewStub)rootView.findViewById(R.id.empty_view_holder);
        emptyView.setLayoutResource(R.layout.empty_lifelist_species);
        // A ViewStub leaves the hierarchy once inflated, so this can only run once per created
        // view.
        emptyView.inflate();

        updateEmptyView();
    }
}
