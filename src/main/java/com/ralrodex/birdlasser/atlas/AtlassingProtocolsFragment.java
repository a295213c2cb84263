/*
 * Hosts a two-page ViewPager of record lists, with a RecordListFragment on the first page and an
 * IncidentalListFragment on the second, and passes menu, search, configuration and activity-result
 * events on to them. ProtocolPagerAdapter creates or restores the pages and keeps every page it
 * has seen in a list. The notify, refresh, clear and reload methods walk that list. The adapter
 * also tracks the visible page, which is the only one that receives search text. onCreateView must
 * run setupPager before any public method that reads pagerAdapter, since none of them checks it
 * for null.
 */
package com.ralrodex.birdlasser.atlas;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.fieldsheet.expandable.RecordListFragment;
import com.ralrodex.birdlasser.incidental.IncidentalListFragment;
import com.ralrodex.common.record.Record;

import java.util.ArrayList;
import java.util.List;

public class AtlassingProtocolsFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Created in setupPager during onCreateView; null until then.
     */
    private ProtocolPagerAdapter pagerAdapter;
    /**
     * Host activity cast in onAttach; used only to open the map from the options menu.
     */
    private ProtocolFragmentCallback callback;
    private View rootView;
    /**
     * Stored by onCreateOptionsMenu and null until the options menu has been created, which
     * collapseSearchView checks.
     */
    private MenuItem searchItem;


    /**
     * Must be implemented by the activity this fragment attaches to, or onAttach throws.
     */
    public interface ProtocolFragmentCallback {
        void openMap();
    }

    /**
     * Sends the query only to the page the adapter last made primary. Returns true when that page
     * is one of the two list types that can filter. Returns false when no page has been made
     * primary yet, so the SearchView treats the text as unhandled.
     */
    private boolean dispatchQuery(String query) {
        Fragment currentFragment = pagerAdapter.getCurrentFragment();

        if (currentFragment instanceof IncidentalListFragment) {
            ((IncidentalListFragment) currentFragment).filterRecords(query);
            return true;
        }

        if (currentFragment instanceof RecordListFragment) {
            ((RecordListFragment) currentFragment).filterRecords(query);
            return true;
        }
        return false;
    }

    /**
     * Returns the search action to its closed state: empty query, no focus, iconified. Called when
     * the visible page changes, so a filter typed for one page is not left showing over the other.
     */
    private void collapseSearchView() {
        if (searchItem != null) {
            searchItem.collapseActionView();
            SearchView searchView = (SearchView) searchItem.getActionView();
            // The false argument replaces the text without submitting it.
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
    }

    /**
     * Method to create and set the adapter to a {@link ViewPager} and {@link PagerTabStrip}.
     */
    private void setupPager() {
        // Uses the child fragment manager, so the page fragments belong to this fragment and are
        // restored together with it.
        pagerAdapter = new ProtocolPagerAdapter(getChildFragmentManager());

        ViewPager pager = rootView.findViewById(R.id.pager);
        // Each view is looked up by id and is configured only if the layout contains it.
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
        }
        PagerTabStrip pagerTabStrip = rootView.findViewById(R.id.pager_title_strip);
        if (pagerTabStrip != null) {
            // Tab labels use 18 scaled pixels, and the indicator uses the accent color.
            pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            pagerTabStrip.setTabIndicatorColor(ContextCompat.getColor(requireContext(), R.color.accent));
        }
    }

    /**
     * Creates a new instance of this {@link Fragment}.
     *
     * @return A new {@link AtlassingProtocolsFragment} object.
     */
    public static AtlassingProtocolsFragment newInstance() {
        return new AtlassingProtocolsFragment();
    }

    /**
     * Reaches only pages the adapter has created or restored. The incidental list does not receive
     * the position.
     */
    public void notifyRecordChanged(boolean deleted, Record record, int recyclerViewPosition) {
        List<Fragment> fragments = pagerAdapter.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof IncidentalListFragment) {
                ((IncidentalListFragment) fragment).onRecordResult(deleted, record);
            } else if (fragment instanceof RecordListFragment) {
                ((RecordListFragment) fragment).handleRecordResult(deleted, record, recyclerViewPosition);
            }
        }
    }

    /**
     * Asks every known page to load its data again: refreshList for incidental pages, reload for
     * record pages.
     */
    public void refreshChildren() {
        List<Fragment> fragments = pagerAdapter.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof IncidentalListFragment) {
                ((IncidentalListFragment) fragment).refreshList();
            } else if (fragment instanceof RecordListFragment) {
                ((RecordListFragment) fragment).reload();
            }
        }
    }

    /**
     * Only record pages take part; incidental pages keep their state.
     */
    public void clearChildSelection() {
        List<Fragment> fragments = pagerAdapter.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof RecordListFragment) {
                ((RecordListFragment) fragment).resetAdapter();
            }
        }
    }

    /**
     * This method is triggered when the configuration of the view changes, for example when rotating
     * the screen.
     */
    public void reloadChildren() {
        // Runs from onConfigurationChanged before the superclass handles the change, so each known
        // page recomputes its span count for the new screen.
        List<Fragment> fragments = pagerAdapter.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof IncidentalListFragment) {
                ((IncidentalListFragment) fragment).updateSpanCount();
            } else if (fragment instanceof RecordListFragment) {
                ((RecordListFragment) fragment).updateSpanCount();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are not checked, so any returning activity reloads all
        // known pages before the result reaches the superclass.
        List<Fragment> fragments = pagerAdapter.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof IncidentalListFragment) {
                ((IncidentalListFragment) fragment).refreshList();
            } else if (fragment instanceof RecordListFragment) {
                ((RecordListFragment) fragment).reload();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casts getActivity rather than the context argument. A host without the callback
            // fails attachment with a ClassCastException that names its class.
            callback = (ProtocolFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement ProtocolsFragmentCallback");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        reloadChildren();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_record_list_view, menu);
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Without a SearchManager the query listener is not set either, so typed text never
        // reaches the pages.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_atlassing, container, false);
        // Requests an options menu so that onCreateOptionsMenu and onOptionsItemSelected are
        // called for this fragment.
        setHasOptionsMenu(true);
        setupPager();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The map action asks the activity to open the map and records in the application that the
        // map view is active. Any other item goes to the superclass.
        if (item.getItemId() == R.id.action_map) {
            callback.openMap();
            RalrodexApplication.getInstance().setMapView(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every change of the text, as the user types.
        return dispatchQuery(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Activity activity = requireActivity();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // make sure, the keyboard disappears
        if (activity.getCurrentFocus() != null && inputManager != null) {
            // Hides the keyboard from the focused view's window before filtering with the
            // submitted text.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        return dispatchQuery(query);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inner class to represents the pager adapter which manages the contained fragments.
     */
    public class ProtocolPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page last passed to setPrimaryItem; read by dispatchQuery and null until the first call.
         */
        private Fragment currentFragment;
        /**
         * Holds each page fragment the adapter has created or restored, in the order first seen.
         * It is shorter than getCount while a page has not been instantiated yet.
         */
        private List<Fragment> fragments = new ArrayList<>();

        ProtocolPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }

        List<Fragment> getFragments() {
            return fragments;
        }

        @Override
        public int getCount() {
            // Fixed at two pages: the record list and the incidental list.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 is the record list. Every other position falls to the incidental list,
            // matching getPageTitle.
            switch (position) {
                case 0:
                    fragment = RecordListFragment.newInstance();
                    break;
                default:
                    fragment = IncidentalListFragment.newInstance();
            }
            // Records pages the adapter creates itself; instantiateItem below covers pages the
            // fragment manager restores instead.
            fragments.add(fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For a page the manager already holds, for example after rotation, the superclass
            // returns it without calling getItem. The contains check adds such a page once and
            // skips pages that getItem already added.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (!fragments.contains(fragment)) {
                fragments.add(fragment);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.atlassing_protocol_birdmap);
                default:
                    return getString(R.string.atlassing_protocol_incidental);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only a change of primary page does any work here. A page that is not yet added
            // becomes current but is not refreshed. Switching from the record page to the
            // incidental page, for example, reloads the incidental list and closes the search
            // view.
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
                if (currentFragment.isAdded()) {
                    if (currentFragment instanceof IncidentalListFragment) {
                        ((IncidentalListFragment) currentFragment).refreshList();
                    } else if (currentFragment instanceof RecordListFragment) {
                        ((RecordListFragment) currentFragment).reload();
                    }
                    collapseSearchView();
                }

            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
