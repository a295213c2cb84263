/*
 * Drives lifelist browsing in one fragment holder: the region list, then the species of a chosen
 * area, then that species' observations as a list or a map. The chosen area and species live in
 * fields, and the fragments read them back through the callback getters. Both are saved and
 * restored with the instance state. Every step after the region list is a back-stack entry, and
 * the entry count decides both Back and the toolbar home icon. After a list/map toggle,
 * returnToSpeciesOnBack makes the next Back jump past both observation views.
 */
package com.ralrodex.birdlasser.lifelist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.species.Species;

public class LifelistActivity extends MainActivity implements FragmentManager.OnBackStackChangedListener, LifelistRegionFragment.Callback, LifelistObservationsFragment.LifelistObservationsFragmentCallback, LifelistObservationsMapFragment.LifelistObservationsMapFragmentCallback, LifelistSpeciesFragment.LifelistSpeciesFragmentCallback {

    /**
     * Set true by the list/map toolbar actions and cleared by the next Back that pops to the
     * species entry.
     */
    private boolean returnToSpeciesOnBack;
    /**
     * Stays null until an area is picked. LifelistSpeciesFragment and the observation fragments
     * read it through getLifelistArea.
     */
    private LifelistArea lifelistArea;
    /**
     * Stays null until a species is picked. It is read through getSpecies to title and query the
     * observation views.
     */
    private Species species;

    /**
     * Shows the fragment matching the current selection
     */
    private void showSelectedFragment() {
        // Species takes precedence over area, and region is the fallback when nothing is selected.
        if (species != null) {
            onSpeciesSelected(species);
        } else if (lifelistArea != null) {
            onAreaSelected(lifelistArea);
        } else {
            showRegionFragment();
        }
    }

    /**
     * Updates the Toolbar home indicator
     */
    private void updateHomeIndicator() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With any back-stack entry the up arrow is shown. Otherwise the indicator is handed
            // back to syncDrawerState.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            } else {
                syncDrawerState();
            }
        }
    }

    /**
     * Shows the lifelist region fragment
     */
    private void showRegionFragment() {
        // Uses replace without addToBackStack, so the region list is the bottom screen, and Back
        // from it reaches super.onBackPressed.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, new LifelistRegionFragment(), "fragmentLifelistRegion")
                .commit();
    }

    @Override
    public void onAreaSelected(LifelistArea lifelistArea) {
        // The area is stored before the transaction, so the species fragment can read it through
        // getLifelistArea once attached.
        this.lifelistArea = lifelistArea;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, new LifelistSpeciesFragment(), "fragmentLifelistSpecies")
                .addToBackStack("fragmentLifelistSpecies")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onSpeciesSelected(Species species) {
        this.species = species;
        Fragment fragment;
        String fragmentTag;

        // The app-wide map-view flag, last set by the toolbar list/map actions, picks the view.
        // Each branch pushes its own tagged back-stack entry.
        if (RalrodexApplication.getInstance().isMapView()) {
            fragment = new LifelistObservationsMapFragment();
            fragmentTag = "fragmentLifelistObservationsMap";

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_holder, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            fragment = new LifelistObservationsFragment();
            fragmentTag = "fragmentLifelistObservations";

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_holder, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    @Override
    public Species getSpecies() {
        return species;
    }

    @Override
    public LifelistArea getLifelistArea() {
        return lifelistArea;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Example: the stack [species, list, map] exists after toggling list to map. Popping
            // to "fragmentLifelistSpecies" with flag 0 removes list and map but keeps the species
            // entry. A single pop would reveal the list view again.
            if (returnToSpeciesOnBack) {
                getSupportFragmentManager().popBackStack("fragmentLifelistSpecies", 0);
                returnToSpeciesOnBack = false;
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            // An empty stack means the region list is showing, so the default activity Back
            // applies.
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Keeps the home icon in step with every push and pop.
        updateHomeIndicator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content view
        setContentView(R.layout.activity_lifelist);

        // Init toolbar
        initToolbar();

        // On recreation the fragment manager restores the fragments itself. Only the selection
        // fields are reloaded here, since showSelectedFragment would stack a second copy.
        if (savedInstanceState != null) {
            this.lifelistArea = savedInstanceState.getParcelable("lifelistArea");
            this.species = savedInstanceState.getParcelable("species");
        } else {
            showSelectedFragment();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        String fragmentTag;

        switch (item.getItemId()) {

            // Toolbar home routes through onBackPressed, so the arrow follows the same rules as
            // the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_list:
                // The preference is stored first, so later species selections open the list view.
                // The new view is pushed on top of the current one rather than replacing it, hence
                // the flag below.
                RalrodexApplication.getInstance().setMapView(false);

                fragment = new LifelistObservationsFragment();
                fragmentTag = "fragmentLifelistObservations";

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_holder, fragment, fragmentTag)
                        .addToBackStack(fragmentTag)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

                returnToSpeciesOnBack = true;
                return true;

            case R.id.action_map:
                // Same as the list action, but it opens the map view and sets the map preference.
                RalrodexApplication.getInstance().setMapView(true);

                fragment = new LifelistObservationsMapFragment();
                fragmentTag = "fragmentLifelistObservationsMap";

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_holder, fragment, fragmentTag)
                        .addToBackStack(fragmentTag)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

                returnToSpeciesOnBack = true;
                return true;

            default:
                // Unhandled items go to the superclass, which also lets fragment menu items such
                // as the sort toggle be dispatched.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads the same keys that onCreate already read, then refreshes the icon for the
        // restored stack.
        this.lifelistArea = savedInstanceState.getParcelable("lifelistArea");
        this.species = savedInstanceState.getParcelable("species");
        updateHomeIndicator();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on resume in case the drawer state changed while the activity was paused.
        updateHomeIndicator();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current selection
        outState.putParcelable("lifelistArea", this.lifelistArea);
        // putParcelable needs LifelistArea and Species to be Parcelable; null values are stored as
        // null.
        outState.putParcelable("species", this.species);
    }
}
