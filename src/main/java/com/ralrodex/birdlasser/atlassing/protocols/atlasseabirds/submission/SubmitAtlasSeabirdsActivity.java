/*
 * Loads one atlas-seabirds card with its records, syncs it with the server through a background
 * service, then shows a two-page pager (card details and species list) from which the user can
 * submit it. onCreate reads the card id and position from the launch extras, loads the card and
 * reverses its records. On a fresh start it also shows a spinner and starts the sync service;
 * syncListener gathers the result of each stage and on DONE either builds the pager or shows an
 * error. The save menu item runs submitCard, which validates the card and starts the submit
 * service; submitListener maps the returned status code to finishing with RESULT_OK or to an error
 * dialog. The card field is shared with both fragments through getCard, and onDestroy clears both
 * receivers' listeners.
 */
package com.ralrodex.birdlasser.atlassing.protocols.atlasseabirds.submission;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.Validation;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsSubmitService;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsSubmitSyncService;
import com.ralrodex.common.sync.SyncStatus;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the callback for both SubmitCardFragment and SpeciesListFragment, which reach the shared
 * card through getCard.
 */
@SuppressWarnings("ConstantConditions")
public class SubmitAtlasSeabirdsActivity extends MainActivity implements SubmitCardFragment.Callback, SpeciesListFragment.SpeciesCallback
{
    /**
     * Log tag for the ContextLogger errors written by showSyncError and showSyncAltError.
     */
    private static final String TAG = SubmitAtlasSeabirdsActivity.class
            .getSimpleName();

    /**
     * Taken from the launch extras or from saved state, and returned unchanged in the result
     * intent so the caller can match the result to the card it opened.
     */
    private String seabirdsId;
    private int    position;

    /**
     * Set in onCreate or onRestoreInstanceState. It stays null when there is no network, there are
     * no extras or the loader finds nothing, which is why the save menu item checks it before
     * calling submitCard.
     */
    private AtlasSeabirdsCard card;

    /**
     * A new receiver is made by each createSyncIntent call; the progress dialog is shared by the
     * sync and the submit flows.
     */
    private ServiceReceiver syncReceiver;
    private ProgressDialog  progressDialog;

    /**
     * Running AND of the per-stage sync results, reset to true on STARTED. For example,
     * RECORDS_DONE succeeding and SPECIES_DONE failing leaves it false even if ATLAS_SEABIRDS_DONE
     * later succeeds. syncErrors collects one space-prefixed stage name per failed stage.
     */
    private boolean syncSucceeded = true;
    private String syncErrors = "";

    /**
     * Replaced on each createSubmitIntent call, so onDestroy clears the listener of the most
     * recent one only.
     */
    private ServiceReceiver submitReceiver;

    /**
     * Builds the submit-service intent carrying the card, its record ids, the access token and a
     * fresh receiver wired to submitListener. As a side effect it replaces submitReceiver.
     */
    private Intent createSubmitIntent(AtlasSeabirdsCard card)
    {
        // Get the access token
        String accessToken = RalrodexApplication.getInstance().getAccessToken();

        // Get the ids of all the records on the card
        ArrayList<String> recordIds = collectRecordIds(card);

        Intent submitIntent = new Intent(this,
                AtlasSeabirdsSubmitService.class);
        // new Handler() binds to the calling thread's looper, here the main thread, because
        // submitCard runs from menu and dialog clicks.
        submitReceiver = new ServiceReceiver(new Handler());
        submitReceiver.setListener(submitListener);
        submitIntent.putExtra("atlasSeabirdsCard", card);
        submitIntent.putStringArrayListExtra("recordIds", recordIds);
        submitIntent.putExtra("accessToken", accessToken);
        submitIntent.putExtra("receiver", submitReceiver);

        return submitIntent;
    }

    /**
     * The tripCardId parameter is sent as the trip card id, while card.id is sent as the atlas seabirds
     * id.
     */
    private Intent createSyncIntent(String email, String accessToken,
            AtlasSeabirdsCard card, String tripCardId)
    {
        Intent syncIntent = new Intent(this,
                AtlasSeabirdsSubmitSyncService.class);
        // Same pattern as the submit intent: a fresh receiver wired to syncListener replaces the
        // field.
        syncReceiver = new ServiceReceiver(new Handler());
        syncReceiver.setListener(syncListener);
        syncIntent.putExtra("accessToken", accessToken);
        syncIntent.putExtra("email", email);
        syncIntent.putExtra("atlasSeabirdsId", card.id);
        syncIntent.putExtra("tripCardId", tripCardId);
        // The card's start and end times are sent as the date range of the sync.
        syncIntent.putExtra("startDate", card.startTime);
        syncIntent.putExtra("endDate", card.endTime);
        syncIntent.putExtra("receiver", syncReceiver);

        return syncIntent;
    }

    /**
     * Returns an empty list when records is null. The ids keep the order of card.records, which
     * onCreate has reversed, so records [a, b, c] yield ids [c, b, a].
     */
    private ArrayList<String> collectRecordIds(AtlasSeabirdsCard card)
    {
        ArrayList<String> recordIds = new ArrayList<>();
        if (card.records != null)
        {
            for (int i = 0; i < card.records.size(); i++)
            {
                recordIds.add(card.records.get(i).id);
            }
        }
        return recordIds;
    }

    private boolean isCruiseMissing()
    {
        return (card.cruiseId == null);
    }

    private boolean isObserverMissing()
    {
        return (card.observer1Id == null);
    }

    /**
     * One null coordinate is enough: a card with a full start location but no end latitude counts
     * as missing.
     */
    private boolean hasMissingLocation()
    {
        return (card.startLocationLatitude == null
                || card.startLocationLongitude == null
                || card.endLocationLatitude == null
                || card.endLocationLongitude == null);
    }

    /**
     * Checks run in order: observer, cruise, location, then species. The first three return
     * without any dialog, so the user gets no message. Only after every check passes does it show
     * the spinner, update the card details and choose between the online and offline paths.
     */
    private void submitCard()
    {
        if (isObserverMissing())
        {
            return;
        }

        if (isCruiseMissing())
        {
            return;
        }

        if (hasMissingLocation())
        {
            return;
        }

        // Unidentified species block the submit, yet the OK button still ends the activity with
        // RESULT_OK through finishWithSubmitResult.
        if (Validation.hasInvalidSpecies(card.records))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_cannot_submit_unidentified);
            builder.setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                int i)
                        {
                            finishWithSubmitResult();
                        }
                    });
            builder.show();
            return;
        }

        // Dismisses a dialog left from an earlier call before the reference is overwritten, so it
        // isn't left on screen with nothing pointing to it.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.common_submitting));
        progressDialog.show();

        // Runs before the network check, so it happens on both the online and the offline path.
        AtlasSeabirdsCard.updateAllCardDetails(this, card);

        if (isNetworkAvailable())
        {
            startService(createSubmitIntent(card));
        }
        else
        {
            // With no network, showSubmitOfflineDialog only shows a dialog and finishes; the submitting
            // dialog stays up until onDestroy dismisses it.
            showSubmitOfflineDialog();
        }
    }

    /**
     * Reports the card id and its list position with RESULT_OK; the offline and error paths finish
     * without setting a result.
     */
    private void finishWithSubmitResult()
    {
        Intent intent = new Intent();
        intent.putExtra("atlasSeabirdsId", seabirdsId);
        intent.putExtra("atlasSeabirdsPosition", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Receives the sync service's progress codes. Per-stage codes only update the running state;
     * DONE, UNAUTHORISED and any unknown code dismiss the spinner and end the flow.
     */
    private ServiceReceiver.Listener syncListener =
            new ServiceReceiver.Listener()
    {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            switch (resultCode)
            {
                case SyncStatus.STARTED:
                    syncSucceeded = true;
                    break;
                case SyncStatus.RECORDS_DONE:
                case SyncStatus.TRIP_CARDS_DONE:
                case SyncStatus.SPECIES_DONE:
                case SyncStatus.ATLAS_SEABIRDS_DONE:
                    // Bundle.getBoolean defaults to false, so a stage result without a success
                    // flag counts as a failure.
                    boolean success = resultData.getBoolean("success");
                    if (syncSucceeded)
                    {
                        syncSucceeded = success;
                    }
                    if (!success)
                    {
                        // Two failed stages give a string such as " <stage1> <stage2>", each name
                        // coming from SyncStatus.getString, and the whole string is logged on
                        // DONE.
                        syncErrors += " " + SyncStatus.getString(resultCode);
                    }
                    break;
                // The pager is only attached here after a successful sync; on failure the error
                // dialog's OK button finishes the activity.
                case SyncStatus.DONE:
                    progressDialog.dismiss();
                    if (syncSucceeded)
                    {
                        setupPager();
                    }
                    else
                    {
                        showSyncError(syncErrors);
                    }
                    break;
                // The OK button finishes the activity without setting a result.
                case SyncStatus.UNAUTHORISED:
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog
                            .Builder(SubmitAtlasSeabirdsActivity.this);
                    builder.setMessage(R.string.error_verify_email)
                            .setCancelable(false).setPositiveButton(
                            R.string.common_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    SubmitAtlasSeabirdsActivity.this.finish();
                                }
                            });
                    builder.show();
                    break;
                // An unrecognised code becomes the error text itself, for example "7" for code 7.
                default:
                    progressDialog.dismiss();
                    showSyncError(String.valueOf(resultCode));
                    break;
            }
        }
    };

    /**
     * The dialog is skipped when the activity is already finishing, but the log entry is written
     * either way.
     */
    private void showSyncError(String error)
    {
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog
                    .Builder(SubmitAtlasSeabirdsActivity.this);

            builder.setMessage(getResources().
                    getString(R.string.atlas_seabirds_error_failed_sync))
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    SubmitAtlasSeabirdsActivity
                                            .this.finish();
                                }
                            });
            builder.show();
        }

        ContextLogger.getInstance(this).e(TAG, getResources()
                .getString(R.string.atlas_seabirds_error_failed_sync_message,
                        error));
    }

    /**
     * Dismisses the spinner first for every code. Then 200 finishes with the result, while 403 and
     * 500 show dialogs whose OK button has no listener, so the activity stays open with the card.
     */
    private ServiceReceiver.Listener submitListener = new ServiceReceiver
            .Listener()
    {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            progressDialog.dismiss();
            switch (resultCode)
            {
                case 200:
                    finishWithSubmitResult();
                    break;
                case 403:
                    AlertDialog.Builder builder1 = new AlertDialog
                            .Builder(SubmitAtlasSeabirdsActivity.this);
                    builder1.setMessage(R.string.error_verify_email)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok,
                                    null);
                    builder1.show();
                    break;
                case 500:
                    AlertDialog.Builder builder2 = new AlertDialog
                            .Builder(SubmitAtlasSeabirdsActivity.this);
                    builder2.setMessage(R.string
                            .error_verify_cruise_and_observer)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok,
                                    null);
                    builder2.show();
                    break;
                // Any other status, for example 404, goes to showSyncAltError with the code as
                // text.
                default:
                    showSyncAltError(String.valueOf(resultCode));
                    break;
            }

        }
    };

    /**
     * Unlike showSyncError, this keeps the activity open and has no isFinishing check; the code is
     * logged through the alt message string.
     */
    private void showSyncAltError(String error)
    {
        AlertDialog.Builder builder = new AlertDialog
                .Builder(SubmitAtlasSeabirdsActivity.this);

        builder.setMessage(getResources().
                getString(R.string
                        .atlas_seabirds_error_failed_sync_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok,
                        null);
        builder.show();
        ContextLogger.getInstance(this).e(TAG, getResources()
                .getString(R.string
                                .atlas_seabirds_error_failed_sync_alt_message,
                        error));
    }

    /**
     * Finishing here sets no result, so the caller receives the default RESULT_CANCELED.
     */
    private void showSubmitOfflineDialog()
    {
        AlertDialog.Builder builder = new AlertDialog
                .Builder(SubmitAtlasSeabirdsActivity.this);

        builder.setMessage(getResources().
                getString(R.string.atlas_seabirds_error_no_connection))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                SubmitAtlasSeabirdsActivity.this.finish();
                            }
                        });
        builder.show();
    }

    /**
     * Shown from onCreate when loading can't proceed. As with the submit case, OK finishes with
     * the default RESULT_CANCELED.
     */
    private void showLoadOfflineDialog()
    {
        AlertDialog.Builder builder = new AlertDialog
                .Builder(SubmitAtlasSeabirdsActivity.this);

        builder.setMessage(getResources().
                getString(R.string.atlas_seabirds_error_no_connection_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                SubmitAtlasSeabirdsActivity.this.finish();
                            }
                        });
        builder.show();
    }

    /**
     * Called after a successful sync or directly when the activity is recreated. A missing pager
     * view leaves the screen without pages instead of failing.
     */
    private void setupPager()
    {
        SeabirdsPagerAdapter pagerAdapter =
                new SeabirdsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null)
        {
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the main activity view
        setContentView(R.layout.activity_atlas_seabirds_submit);
        initToolbar();

        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id
                .pager_title_strip);
        if (tabStrip != null)
        {
            // Tab titles are set to 18sp and the indicator takes the accent colour.
            tabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tabStrip.setTabIndicatorColor(ContextCompat.getColor(this,
                    R.color.accent));
        }

        // Loading needs both a network connection and launch extras. Otherwise showLoadOfflineDialog shows
        // the no-connection dialog, whose OK button finishes the activity.
        if (isNetworkAvailable() && getIntent().getExtras() != null)
        {
            // Missing extras give a null id and position 0.
            seabirdsId = getIntent().getExtras().getString("atlasSeabirdsId");
            position = getIntent().getExtras().getInt("atlasSeabirdsPosition");

            // Get the currently selected card
            String currentTripId = RalrodexApplication.getInstance()
                    .getTripId();
            String email = RalrodexApplication.getInstance().getEmail();
            String accessToken = RalrodexApplication.getInstance()
                    .getAccessToken();

            // Loads the card together with its records, limited to the currently selected trip.
            card = AtlasSeabirdsCard
                    .getAtlasSeabirdsWithRecords(this, seabirdsId,
                            currentTripId);

            // When the loader returns null, neither the spinner, the sync nor the pager is set up.
            if (card != null)
            {
                // Reverse the order of the records
                ArrayList reversed = new ArrayList<>(card
                        .records);
                Collections.reverse(reversed);
                card.records = reversed;

                // Only a fresh start syncs. A recreated activity goes straight to the pager, and
                // onRestoreInstanceState, which runs after onCreate, then replaces this freshly
                // loaded card with the saved one.
                if (savedInstanceState == null)
                {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.common_syncing));
                    progressDialog.show();

                    // Start the sync service
                    startService(createSyncIntent(email, accessToken, card,
                            currentTripId));
                }
                else
                {
                    setupPager();
                }
            }
        }
        else
        {
            showLoadOfflineDialog();
        }

    }

    /**
     * Adds the save action handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.action_menu_atlas_seabirds_submit,
                menu);
        return true;
    }

    /**
     * Clearing the listeners stops service results that arrive after destruction from calling into
     * this instance. Dismissing the dialog also covers the offline submit path, which leaves the
     * spinner showing.
     */
    @Override
    public void onDestroy()
    {
        if (syncReceiver != null)
        {
            syncReceiver.setListener(null);
            syncReceiver = null;
        }
        if (submitReceiver != null)
        {
            submitReceiver.setListener(null);
            submitReceiver = null;
        }
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Home cancels with RESULT_CANCELED; the save action starts the submit flow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.action_atlas_seabirds_save:
                // card is set only when onCreate loaded it or state was restored; without a card
                // there is nothing to submit. A card already marked as submitted asks for
                // confirmation before submitting again.
                if (card == null)
                {
                    return true;
                }
                // Yes on the confirmation dialog runs submitCard; No closes the dialog and leaves
                // the card as it is.
                if (card.submitted)
                {
                    AlertDialog.Builder builder = new AlertDialog
                            .Builder(SubmitAtlasSeabirdsActivity.this);
                    builder.setTitle(R.string.submit_already_submitted_header);
                    builder.setMessage(R.string.submit_already_submitted);
                    builder.setPositiveButton(R.string.common_yes,
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            submitCard();
                        }
                    });
                    builder.setNegativeButton(R.string.common_no, null);
                    builder.show();
                }
                else
                {
                    submitCard();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate, so these values override the ones onCreate read from the extras and the
     * loader.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        seabirdsId = savedInstanceState.getString("atlasSeabirdsId");
        position = savedInstanceState.getInt("atlasSeabirdsPosition");
        card = savedInstanceState.getParcelable("atlasSeabirdsCard");
    }

    /**
     * Uses the same keys that onRestoreInstanceState reads; the card goes in as a Parcelable,
     * together with its reversed records.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("atlasSeabirdsId", seabirdsId);
        outState.putInt("atlasSeabirdsPosition", position);
        outState.putParcelable("atlasSeabirdsCard", card);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shared by both fragments; it may return null when onCreate didn't load a card.
     */
    @Override
    public AtlasSeabirdsCard getCard()
    {
        return card;
    }

    /**
     * Two fixed pages: index 1 is the species list and every other index is the card page, and
     * getItem and getPageTitle use this same mapping.
     */
    public  class SeabirdsPagerAdapter extends FragmentPagerAdapter {

        SeabirdsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Return the appropriate fragment position
            if (position == 1)
            {
                fragment = new SpeciesListFragment();
            }
            else
            {
                fragment = new SubmitCardFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay at 2 to match the index mapping in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            if (position == 1)
            {
                title = SubmitAtlasSeabirdsActivity.this
                        .getString(R.string.common_title_species);
            }
            else
            {
                title = SubmitAtlasSeabirdsActivity.this
                        .getString(R.string.common_title_card);
            }
            return title;
        }
    }
}
