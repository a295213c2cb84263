/*
 * Shows one field sheet for review and sends it to the server. On creation the sheet and its
 * records are loaded for the current trip and email, and the records are reversed. On a fresh
 * start a sync service is then started, and its results arrive in syncListener. Only when every
 * sync stage succeeds does setupPages build the card and species pages, which read the sheet, the
 * deduplicated records and the survey duration back through the callback methods. The save action
 * runs confirmAndSubmit, then confirmObserverNumberAndSubmit, then submitFieldSheet, which
 * validates, saves and starts the submit service; on success submitListener ends the activity with
 * RESULT_OK carrying the sheet id and position.
 */
package com.ralrodex.birdlasser.atlassing.protocols.birdmap.submission;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.Validation;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetSubmitService;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetSubmitSyncService;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.sync.SyncStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements both fragment callback interfaces, so the two pager fragments can ask this activity
 * for the sheet, the records and the survey duration.
 */
public class SubmitFieldSheetActivity extends MainActivity implements FieldSheetSubmitCardFragment.FieldSheetCardCallback,FieldSheetSubmitSpeciesFragment.FieldSheetSpeciesCallback {

    private static final String TAG = SubmitFieldSheetActivity.class.getSimpleName();
    /**
     * Receiver handed to the sync service; a new one is made in createSyncIntent and its listener
     * is detached in onDestroy.
     */
    private ServiceReceiver syncReceiver;
    /**
     * Holds the syncing spinner from onCreate or the submitting spinner from submitFieldSheet;
     * submitFieldSheet dismisses any earlier one before replacing it.
     */
    private ProgressDialog progressDialog;
    private FieldSheet fieldSheet;
    private List<Record> records;
    private ServiceReceiver submitReceiver;
    private String fieldSheetId;
    /**
     * Taken from the launching intent's extras and returned unchanged in the result, so the caller
     * can find the sheet it passed in.
     */
    private int fieldSheetPosition;
    /**
     * Set by refreshHourlyTotals from the calculated timer info; it stays 0 until the pages are
     * set up and gates the adhoc warning in confirmAndSubmit.
     */
    private Long totalTime = 0L;
    /**
     * Reset to true on STARTED and cleared by the first failed stage; a later success never sets
     * it back to true.
     */
    private boolean allSucceeded = true;
    /**
     * Space-separated names of the failed sync stages, passed to showSyncFailure when DONE arrives
     * with a failure.
     */
    private String errorLog = "";


    //This listener handles the results of syncing the field sheet's records.
    //The field sheet is only shown for submission when every sync was successful
    private ServiceReceiver.Listener syncListener = new ServiceReceiver.Listener() {

        @Override
        public void onReceiveResult(int resultCode, final Bundle resultData) {

            // An unauthorised result ends the flow at once: the user must acknowledge the message
            // and the activity finishes, so no pages are built.
            if( resultCode == SyncStatus.UNAUTHORISED ){
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SubmitFieldSheetActivity.this);
                builder.setMessage(R.string.error_verify_email)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                builder.show();
            } else {
                switch (resultCode) {
                    case SyncStatus.STARTED:
                        allSucceeded = true;
                        break;
                    case SyncStatus.RECORDS_DONE:
                    case SyncStatus.TRIP_CARDS_DONE:
                    case SyncStatus.SPECIES_DONE:
                    case SyncStatus.FIELD_SHEETS_DONE:
                        // Example: RECORDS_DONE with success true, then SPECIES_DONE with false,
                        // leaves allSucceeded false and one entry for the species stage in
                        // errorLog.
                        boolean success = resultData.getBoolean("success");
                        if( allSucceeded ) allSucceeded = success;
                        if( !success )
                            errorLog += " " + SyncStatus.getString(resultCode);
                        break;
                    // DONE is the final message; the pages appear only if no stage reported a
                    // failure.
                    case SyncStatus.DONE:
                        progressDialog.dismiss();
                        if( allSucceeded )
                            setupPages();
                        else
                            showSyncFailure(errorLog);
                        break;
                    // Any code not listed above counts as a failure and is logged as its number.
                    default:
                        progressDialog.dismiss();
                        showSyncFailure(resultCode + "");
                }
            }

        }

    };

    /**
     * Handles the submit service's result, a status code compared with 200 and 403.
     */
    private ServiceReceiver.Listener submitListener = new ServiceReceiver.Listener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            progressDialog.dismiss();

            // 200 returns RESULT_OK to the caller. 403 shows the verify-email message but keeps
            // the activity open, so the user can try again. Any other code shows the generic error
            // and logs the code.
            if( resultCode == 200 )
                finishWithSubmitResult();
            else if( resultCode == 403 ){
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SubmitFieldSheetActivity.this);
                builder.setMessage(R.string.error_verify_email)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_ok, null);
                builder.show();
            } else
                showSyncError(String.valueOf(resultCode));

        }

    };

    /**
     * Callback for the fragments; null if the sheet could not be loaded, in which case the pages
     * are never built.
     */
    @Override
    public FieldSheet getFieldSheet(){

        return fieldSheet;

    }

    /**
     * Stays null until setupPages has run.
     */
    @Override
    public List<Record> getRecords(){

        return records;

    }

    /**
     * Recomputes the timer info from fieldSheet.records, not from the deduplicated list. It then
     * decides whether the stored hourly totals are replaced: they are when none were stored or
     * when totalSpecies is non-zero; otherwise the stored totals are kept. The totals are written
     * back into the sheet and are persisted only when they were replaced.
     */
    private void refreshHourlyTotals(){

        //Make sure that we have calculated a summary of the hourly totals
        ArrayList<Integer> hourlyTotals;
        boolean save = false;

        // A null array means no totals were stored yet; copying into a new list leaves the sheet's
        // own array untouched until it is reassigned below.
        if( fieldSheet.hourlyTotals == null )
            hourlyTotals = new ArrayList<>();
        else
            hourlyTotals = new ArrayList<>(Arrays.asList(fieldSheet.hourlyTotals));

        FieldSheetCalculations.AtlassingTimerInfo timer = FieldSheetCalculations.calculateHourlyTotals(fieldSheet.records);
        // totalTime always comes from the fresh calculation, even when the stored hourly totals
        // are kept.
        totalTime = timer.totalTime;

        if( hourlyTotals.isEmpty() || fieldSheet.totalSpecies != 0 ) {
            save = true;
            hourlyTotals = timer.hourlyTotals;
        }

        // Counts the hours with a positive total, so totals of 3, 0 and 5 give totalHours 2.
        int totalHours = 0;
        int maxTime = 0;
        for( int i : hourlyTotals ){
            if( i > maxTime )
                maxTime = i;
            if( i > 0 )
                totalHours++;
        }

        fieldSheet.hourlyTotals = hourlyTotals.toArray(new Integer[0]);
        fieldSheet.totalHours = totalHours;

        if( save )
            FieldSheet.updateHourlyTotals(this, fieldSheet.id, hourlyTotals, totalHours);


    }

    /**
     * Last step of the save chain: the observer number is checked first, then the species, and
     * only the final branch starts the submit service.
     */
    private void submitFieldSheet(){
        //Make sure that the observer number is valid.
        if( !Validation.isObserverNumberValid(fieldSheet.observerNumber) ){
            // The input layout may not be in the current view hierarchy, so the error is shown
            // only when findViewById finds it.
            TextInputLayout inputLayoutObserverNumber = (TextInputLayout) findViewById(R.id.observer_number_text_layout);
            if( inputLayoutObserverNumber != null ) {
                inputLayoutObserverNumber.setError(getString(R.string.error_invalid_observer_number));
                inputLayoutObserverNumber.requestFocus();
            }

        } else if (Validation.hasInvalidSpecies(fieldSheet.records)) {
            // The dialog's OK runs finishWithSubmitResult, which closes the activity with
            // RESULT_OK without starting the submit service.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_cannot_submit_unidentified).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finishWithSubmitResult();
                }
            });
            builder.show();
        } else {
            // Any previous spinner, from the sync or an earlier submit, is dismissed first so that
            // only one is showing.
            if( progressDialog != null )
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.common_submitting));
            progressDialog.show();
            // The observer details are stored on the application and the sheet is saved locally
            // before the network check, so they persist even when the submission cannot start.
            RalrodexApplication.getInstance().setObserverName(fieldSheet.observerName);
            RalrodexApplication.getInstance().setObserverNumber(fieldSheet.observerNumber);
            FieldSheet.updateFieldSheet(this, fieldSheet);
            // When offline, the spinner stays up under the dialog whose OK finishes the activity;
            // onDestroy then dismisses it.
            if( isNetworkAvailable() )
                startService( createSubmitIntent(fieldSheet) );
            else
                showSubmitOfflineDialog();
        }
    }

    /**
     * Compares the sheet's observer number with the one stored under ralrodexUserObserverIDOld. If
     * a different number is stored, the user must answer yes before the new number is stored and
     * submitFieldSheet runs; no leaves everything unchanged. With no stored number, or the same
     * one, it stores the number and submits directly.
     */
    private void confirmObserverNumberAndSubmit(){

        final PreferencesHelper helper = PreferencesHelper.getHelper(this);
        String oldObserverNumber = helper.getPreferenceString("ralrodexUserObserverIDOld");

        if( !TextUtils.isEmpty(oldObserverNumber) && !oldObserverNumber.equals(fieldSheet.observerNumber) ){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.submit_observer_number_changed_title);
            builder.setMessage(getString(R.string.submit_observer_number_changed_message, fieldSheet.observerNumber));
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    helper.addPreferenceString("ralrodexUserObserverIDOld", fieldSheet.observerNumber);
                    submitFieldSheet();
                }
            });
            builder.setNegativeButton(R.string.common_no, null);
            builder.show();
        } else {
            // The number is stored before submitFieldSheet validates it.
            helper.addPreferenceString("ralrodexUserObserverIDOld", fieldSheet.observerNumber);
            submitFieldSheet();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_field_sheet_submit);

        initToolbar();

        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);

        if( tabStrip != null ) {
            tabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tabStrip.setTabIndicatorColor(ContextCompat.getColor(this, R.color.accent));
        }

        // Without a network connection or intent extras, or when the sheet is not found, a message
        // is shown, and it closes the activity.
        if( isNetworkAvailable() && getIntent().getExtras() != null ){

            // The id and position arrive as intent extras; a missing position reads as 0.
            fieldSheetId = getIntent().getExtras().getString("fieldSheetId");
            fieldSheetPosition = getIntent().getExtras().getInt("fieldSheetPosition");
            String tripId = RalrodexApplication.getInstance().getTripId();
            String email = RalrodexApplication.getInstance().getEmail();
            String accessToken = RalrodexApplication.getInstance().getAccessToken();

            // The sheet is looked up by its id together with the trip id and email held by the
            // application.
            fieldSheet = FieldSheet.getFieldSheetWithRecords(this, fieldSheetId, tripId, email);

            if( fieldSheet != null ){
                // The records are copied into a new list before reversing, so the loaded list is
                // not reordered in place. All later work (deduplication, hourly totals, submitted
                // ids) uses this reversed order.
                ArrayList<Record> list = new ArrayList<>(fieldSheet.records);
                Collections.reverse(list);
                fieldSheet.records = list;

                //If this is the first instance of the activity, then the field sheet is synced
                //first; otherwise the pages are set up straight away
                if( savedInstanceState == null ) {

                    progressDialog = new ProgressDialog(this);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.common_syncing));
                    progressDialog.show();
                    // The sync's results drive syncListener, and the pages are built only on its
                    // DONE message.
                    startService(createSyncIntent(email, accessToken, fieldSheetId, tripId, fieldSheet.pentad, fieldSheet.startDate));
                } else {
                    // After recreation the sync is skipped, but a network connection is still
                    // required to reach this branch.
                    setupPages();
                }

            } else
                showLoadOfflineDialog();

        } else
            showLoadOfflineDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_field_sheet_submit, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Both listeners point back into this activity and its dialog, so they are detached from
        // the receivers before the activity goes away.
        if( syncReceiver != null ) {
            syncReceiver.setListener(null);
            syncReceiver = null;
        }
        if( submitReceiver != null ){
            submitReceiver.setListener(null);
            submitReceiver = null;
        }

        if( progressDialog != null )
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home leaves with RESULT_CANCELED and no extras; the save item starts the confirmation
        // chain.
        switch( item.getItemId() ){
            case(android.R.id.home):
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

            case(R.id.action_field_sheet_save):
                confirmAndSubmit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Android calls this after onCreate, so the parcelled sheet replaces the one loaded from
     * storage there. records and totalTime are not saved, and they keep whatever onCreate
     * computed.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.fieldSheetId = savedInstanceState.getString("fieldSheetId");
        this.fieldSheetPosition = savedInstanceState.getInt("fieldSheetPosition");
        this.fieldSheet = savedInstanceState.getParcelable("fieldSheet");
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The sheet is saved with its id and position so that a recreated activity can build its
        // pages without syncing again.
        outState.putString("fieldSheetId", fieldSheetId);
        outState.putInt("fieldSheetPosition", fieldSheetPosition);
        outState.putParcelable("fieldSheet", fieldSheet);
        super.onSaveInstanceState(outState);
    }

    /**
     * Logs the error codes even when the activity is already finishing. The dialog is shown only
     * when it is not, and its OK closes the activity, since the pages were never built.
     */
    private void showSyncFailure(String errorCode){

        if( !isFinishing() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.field_sheet_error_failed_sync))
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.show();
        }

        ContextLogger.getInstance(this).e(TAG,getResources().getString(R.string.field_sheet_error_failed_sync_message, errorCode));
    }

    private void setupPages(){

        // The fragments get the deduplicated list, while the totals below are still computed from
        // the full fieldSheet.records.
        records = FieldSheetCalculations.filterOutDuplicates(fieldSheet.records);

        refreshHourlyTotals();

        //Show the card and species pages
        FieldSheetPagerAdapter pagerAdapter = new FieldSheetPagerAdapter(getSupportFragmentManager());
        // The adapter is attached last, so the records and totalTime that the fragments request
        // are already filled in.
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        if( pager != null )
            pager.setAdapter(pagerAdapter);
    }

    /**
     * Used when the sheet cannot be loaded at all; OK closes the activity.
     */
    private void showLoadOfflineDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.field_sheet_error_no_connection_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.show();

    }

    /**
     * Entry point of the save action. Resubmitting a sheet that was already submitted, or an adhoc
     * sheet whose totalTime is 7200 or more, needs a confirmation. Every other case goes straight
     * on to confirmObserverNumberAndSubmit.
     */
    private void confirmAndSubmit(){

        if( fieldSheet.submitted ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.submit_already_submitted_header);
            builder.setMessage(R.string.submit_already_submitted);
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    confirmObserverNumberAndSubmit();
                }
            });
            builder.setNegativeButton(R.string.common_no, null);
            builder.show();
        } else {
            // classification must be non-null here, since equals is called on it. Example: an
            // adhoc sheet with totalTime 7200 asks first, while 7199, or any sheet that is not
            // adhoc, goes straight on.
            if( totalTime >= 7200 && fieldSheet.classification.equals("adhoc") ){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.common_are_you_sure);
                builder.setMessage(R.string.protocol_wanring_more_than_two_hours);
                builder.setPositiveButton(R.string.common_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmObserverNumberAndSubmit();
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.show();
            } else
                confirmObserverNumberAndSubmit();
        }

    }

    /**
     * Ids come from the deduplicated list, not from fieldSheet.records, so records removed as
     * duplicates in setupPages are not listed. An empty list is returned if the pages were never
     * set up.
     */
    private ArrayList<String> getRecordIds(){
        //Collect the ID's of the records in the field sheet
        ArrayList<String> ids = new ArrayList<>();

        if( this.records != null ) {
            for( int i = 0; i < this.records.size(); i++ ){
                ids.add(this.records.get(i).id);
            }
        }

        return ids;
    }

    /**
     * A new receiver is made on each call and kept in submitReceiver, so onDestroy can detach its
     * listener.
     */
    private Intent createSubmitIntent(FieldSheet fieldSheet){

        // The access token is read from the application at submit time, not at creation.
        final String accessToken = RalrodexApplication.getInstance().getAccessToken();

        Intent intent = new Intent(this, FieldSheetSubmitService.class);

        submitReceiver = new ServiceReceiver(new Handler());
        submitReceiver.setListener( submitListener );

        intent.putExtra("fieldSheet", fieldSheet);
        intent.putStringArrayListExtra("recordIds", getRecordIds());
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("receiver", submitReceiver );

        return intent;
    }

    /**
     * The trip id travels under the key tripCardId; the receiver made here is kept in syncReceiver
     * so onDestroy can detach it.
     */
    private Intent createSyncIntent(final String email, final String accessToken, final String sheetId, final String tripId, final String pentad, final Date startDate){
        Intent intent = new Intent(this, FieldSheetSubmitSyncService.class);

        syncReceiver = new ServiceReceiver(new Handler());

        syncReceiver.setListener( syncListener );

        intent.putExtra("accessToken", accessToken);
        intent.putExtra("email", email);
        intent.putExtra("fieldSheetId", sheetId);
        intent.putExtra("tripCardId", tripId);
        intent.putExtra("pentad", pentad);
        intent.putExtra("startDate", startDate);
        intent.putExtra("receiver", syncReceiver);

        return intent;
    }

    /**
     * Unlike showSyncFailure, OK only closes the dialog and leaves the activity open for another
     * submit attempt.
     */
    private void showSyncError( final String code ){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.field_sheet_error_failed_sync_alt))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, null);
        builder.show();

        ContextLogger.getInstance(this).e(TAG,getResources().getString(R.string.field_sheet_error_failed_sync_alt_message, code));
    }

    /**
     * Shown when the network is gone at submit time; by then submitFieldSheet has already saved
     * the sheet locally.
     */
    private void showSubmitOfflineDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.field_sheet_error_no_connection))
                .setCancelable(false)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Hands back the id and position from the launching intent, so the caller can update that
     * sheet's entry.
     */
    private void finishWithSubmitResult(){
        Intent intent = new Intent();
        intent.putExtra("fieldSheetId", fieldSheetId);
        intent.putExtra("fieldSheetPosition", fieldSheetPosition);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Two fixed pages: index 1 is the species list, and every other index, including 0, maps to
     * the card.
     */
    public class FieldSheetPagerAdapter extends FragmentPagerAdapter {

        FieldSheetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if( position == 1 )
                return new FieldSheetSubmitSpeciesFragment();
            return new FieldSheetSubmitCardFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if( position == 1 )
                return getString(R.string.common_title_species);
            return getString(R.string.common_title_card);
        }
    }

    /**
     * Callback for the fragments; returns 0 until refreshHourlyTotals has run.
     */
    @Override
    public long getSurveyDuration() {
        return this.totalTime;
    }

}
