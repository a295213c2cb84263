/*
 * Hosts three tabs of trip card lists in a ViewPager and routes what happens on them: creating a
 * card, opening a card's record list and syncing saved cards. A new card opens in a second pane
 * when the layout has fragment_holder_2, otherwise in its own activity, whose result returns
 * through onActivityResult. The pager adapter keeps the list fragments it hands out, and the
 * activity walks that list to reload cards or recompute span counts, touching only added
 * fragments. When the application holds an active trip id at creation, the record list opens at
 * once.
 */
package com.ralrodex.birdlasser.tripcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.sync.SyncFireAndForgetExecutor;
import com.ralrodex.common.tripcard.TripCard;

import java.util.ArrayList;
import java.util.List;

public class TripCardListActivity extends MainActivity implements
        TripCardListFragment.OnTripCardInteractListener, TripCardFragment.TripCardDoneListener {

    /**
     * Created in setupPager during onCreate; the methods that walk its fragments rely on that
     * having happened first.
     */
    private TripCardPagerAdapter pagerAdapter;

    private void setupPager()
    {
        // FragmentPagerAdapter looks up existing fragments in this manager by tag, so after
        // recreation tabs can come back without getItem being called.
        pagerAdapter = new TripCardPagerAdapter(getSupportFragmentManager());

        ViewPager mViewPager = findViewById(R.id.pager);
        // The pager and tab strip are null-checked, so a layout without them still starts; the
        // strip gets 18sp titles and the accent indicator color.
        if (mViewPager != null) {
            mViewPager.setAdapter(pagerAdapter);
        }
        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        if(pagerTabStrip != null){
            pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            pagerTabStrip.setTabIndicatorColor(ContextCompat.getColor(this, R.color.accent));
        }
    }

    private void openNewTripCard()
    {
        View fragmentHolder2 = findViewById(R.id.fragment_holder_2);
        // The second pane exists only in some layouts; its absence selects the single-pane path
        // that launches a separate activity.
        if(fragmentHolder2 == null) {
            // Hides the keyboard before leaving for TripCardActivity; the RESULT_TRIP_CARD request
            // code brings the new card back to onActivityResult.
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (this.getCurrentFocus() != null && imm != null)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

            startActivityForResult(new Intent(this, TripCardActivity.class), Constants.RESULT_TRIP_CARD);
            return;
        }

        // Registered before the pane is made visible, so the one-shot layout listener catches the
        // relayout that showing the pane causes.
        updateSpanCountsAfterLayout();

        // The tag fragmentTripCard is how onCloseRequested and onTripCardSavedWithEdit find this
        // fragment again to remove it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder_2, new TripCardFragment(), "fragmentTripCard").commit();
        fragmentHolder2.setVisibility(View.VISIBLE);
    }

    private void reloadTripCardLists(){
        // The list can include fragments that are not attached, so only added ones are asked to
        // reload.
        for(TripCardListFragment fragment : pagerAdapter.getFragments()){
            if(fragment.isAdded()){
                fragment.loadTripCardsAsync();
            }
        }
    }

    /**
     * Closes the second-pane editor: hides the keyboard, removes the tagged fragment if present
     * and collapses the pane, with span counts redone after the new layout.
     */
    @Override
    public void onCloseRequested() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null && imm != null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentTripCard");
        if(fragment != null){
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        updateSpanCountsAfterLayout();

        View fragmentHolder2 = findViewById(R.id.fragment_holder_2);
        if(fragmentHolder2 !=null)
            fragmentHolder2.setVisibility(View.GONE);
    }

    /**
     * Left empty, so this call has no effect in this activity.
     */
    @Override
    protected void openTripCards(){}

    @Override
    public void onTripCardSaved(TripCard tripCard){
        // Without a network the save is not pushed here; with one, a TripCardSyncTask carrying the
        // application's access token is handed to the fire-and-forget executor and not awaited.
        if(isNetworkAvailable()) {
            SyncFireAndForgetExecutor.exec(
                    new TripCardFragment.TripCardSyncTask(
                            tripCard,
                            RalrodexApplication.getInstance().getAccessToken()));
        }
    }

    @Override
    public void onTripCardAction(TripCard tripCard, int position){

        // The trip id is stored in the application first, making this card the active trip;
        // onCreate checks that id to reopen the record list directly.
        RalrodexApplication.getInstance().setTripId(tripCard.id);

        Intent recordListIntent = new Intent(this, RecordListActivity.class);
        // The position travels with the card; callers that open a card from outside a list pass 0.
        recordListIntent.putExtra("tripCard", tripCard);
        recordListIntent.putExtra("tripPosition", position);

        RalrodexApplication.getInstance().updateTripCard(tripCard);

        startActivityForResult(recordListIntent, Constants.RESULT_RECORD_LIST);
    }

    @Override
    public void onTripCardSavedWithEdit(final TripCard tripCard, boolean sync){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null && imm != null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

        updateSpanCountsAfterLayout();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentTripCard");
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();

        View fragmentHolder2 = findViewById(R.id.fragment_holder_2);
        if(fragmentHolder2 != null)
            fragmentHolder2.setVisibility(View.GONE);

        // With sync true the tabs reload to show the saved card; with false the card's record list
        // opens right away at position 0.
        if(sync){
            reloadTripCardLists();
        }else{
            onTripCardAction(tripCard, 0);
        }
    }

    /**
     * Defers updateSpanCount on each added tab until the pager's next layout change, such as the
     * one after the second pane is shown or hidden.
     */
    void updateSpanCountsAfterLayout(){

        ViewPager pager = findViewById(R.id.pager);

        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Removed on the first callback so each call updates span counts once; otherwise
                // listeners would pile up with every pane toggle.
                view.removeOnLayoutChangeListener(this);

                for(TripCardListFragment fragment : pagerAdapter.getFragments()){
                    if(fragment.isAdded()){
                        fragment.updateSpanCount();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful RESULT_TRIP_CARD is handled: the current tab reloads to include the
        // new card, then its record list opens if the result carries the card. super runs in every
        // case.
        if(resultCode == RESULT_OK){
            switch(requestCode){
                case Constants.RESULT_TRIP_CARD: { // Trip card creation done
                    TripCardListFragment currentFragment = pagerAdapter.getCurrentFragment();
                    if (currentFragment != null && currentFragment.isAdded()) {
                        currentFragment.loadTripCardsAsync();
                    }

                    TripCard tripCard = data.getParcelableExtra("tripCard");
                    if (tripCard != null) {
                        onTripCardAction(tripCard, 0);
                    }
                }
                break;
                default:break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the views are built; a non-empty id means a trip is active, and its record
        // list is opened on top of this screen without extras.
        String activeTripId = RalrodexApplication.getInstance().getTripId();

        setContentView(R.layout.activity_trip_card_list);
        setActionBarTitle(getString(R.string.trip_card_list_title));

        initViews();

        setupPager();

        findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewTripCard();
            }
        });

        if(!TextUtils.isEmpty(activeTripId)) {
            //open record list activity if there's an active trip id
            startActivityForResult(new Intent(this, RecordListActivity.class), Constants.RESULT_RECORD_LIST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){

        // Permission results go to the visible tab's fragment, once setPrimaryItem has chosen one.
        if(pagerAdapter.getCurrentFragment() != null){
            pagerAdapter.getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloading on every resume picks up cards changed while another activity, such as the
        // record list, was in front.
        reloadTripCardLists();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void recreate()
    {
        // Restarts through the launching intent and finishes this instance instead of using the
        // platform's in-place recreate.
        startActivity(getIntent());
        finish();
    }

    /**
     * Adapter for the three tabs. The fragments list is filled in instantiateItem, not only in getItem,
     * because FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
     * that position.
     */
    public class TripCardPagerAdapter extends FragmentPagerAdapter{

        // Store the current fragment that will be shown
        private TripCardListFragment currentFragment;

        /**
         * Every fragment handed out by getItem or instantiateItem; the activity walks it to reload
         * tabs and update span counts.
         */
        private List<TripCardListFragment> fragments = new ArrayList<>();

        TripCardPagerAdapter(FragmentManager fm){
            super(fm);
        }

        TripCardListFragment getCurrentFragment(){
            return currentFragment;
        }

        public List<TripCardListFragment> getFragments() {
            return fragments;
        }

        @Override
        public int getCount() {
            // Fixed at three tabs: active, parked and hidden trip cards.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            TripCardListFragment fragment;
            // Tab positions 0, 1 and 2 map to list types 1, 2 and 3 passed to newInstance; any
            // other position falls back to type 1.
            switch(position){
                case 1: // Park trip cards
                    fragment = TripCardListFragment.newInstance(2);
                    break;
                case 2: // Hidden trip cards
                    fragment = TripCardListFragment.newInstance(3);
                    break;
                default: // Trip cards
                    fragment = TripCardListFragment.newInstance(1);
                    break;
            }
            fragments.add(fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TripCardListFragment fragment = (TripCardListFragment) super.instantiateItem(container, position);
            // super.instantiateItem may call getItem, which has already added the fragment, so the
            // contains check keeps it from being listed twice.
            if (!fragments.contains(fragment)) {
                fragments.add(fragment);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position){
                case 1: // Park trip cards
                    return getString(R.string.parked_trip_card_list_title);
                case 2: // Hidden trip cards
                    return getString(R.string.hidden_trip_card_list_title);
                default: // Trip cards
                    return getString(R.string.trip_card_list_title);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this repeatedly for the same page; loading only when the primary
            // fragment changes means each swipe to a tab refreshes its cards once.
            if (getCurrentFragment() != object) {
                currentFragment = ((TripCardListFragment) object);
                if(currentFragment.isAdded()){
                    currentFragment.loadTripCardsAsync();
                }
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
