/*
 * Runs first-time setup after sign-in, using an access token and email from the starting intent.
 * It starts the region and language sync service, then stores the taxonomy and three languages of
 * the user's region, then starts the initial full sync. Only when that sync succeeds are the
 * session values saved and the loading screen opened. Each service reports through a
 * ServiceReceiver whose listener is a field here. A failure at either step shows the retry
 * fragment, whose button calls onRetry to restart from the region step. Without a token or email,
 * the activity opens the logon screen instead.
 */
package com.ralrodex.birdlasser.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.ralrodex.birdlasser.FireBaseInstanceIDService;
import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.sync.RegionLanguageSyncService;
import com.ralrodex.common.sync.SyncService;
import com.ralrodex.common.sync.SyncStatus;
import com.ralrodex.common.user.Language;

import java.util.Date;

public class RegionActivity extends AppCompatActivity implements RetryFragment.RetryFragmentCallback {

    private static final String TAG = RegionActivity.class.getSimpleName();


    /**
     * Read once in onCreate; stored in the application only after the initial sync succeeds.
     */
    private String accessToken;

    private String email;

    /**
     * Rebuilt each time an intent is created, so every retry gets a fresh receiver; onDestroy
     * detaches both.
     */
    private ServiceReceiver syncReceiver;
    private ServiceReceiver regionReceiver;

    private RetryFragment retryFragment;
    private ProgressDialog progressDialog;

    /**
     * Moves on only for DONE with a true success extra; any other result is logged, shows retry
     * and dismisses the dialog.
     */
    private ServiceReceiver.Listener regionListener = new ServiceReceiver.Listener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == SyncStatus.DONE) {
                boolean success = resultData.getBoolean("success", false);
                if (success) {
                    // A region of "all", in any letter case, is replaced by southernAfrica before
                    // the lookup, so a specific region supplies the languages.
                    if (RalrodexApplication.getInstance().getUserRegion().toUpperCase().equals("all".toUpperCase())) {
                        RalrodexApplication.getInstance().setUserRegion("southernAfrica");
                    }
                    final Region region = Region.getRegionByKey(RegionActivity.this, RalrodexApplication.getInstance().getUserRegion());
                    // The region supplies the taxonomy and the primary, secondary and tertiary
                    // language keys that the next sync uses.
                    saveRegionAndSync(Language.getTaxonomy(region), region.primaryLanguage.key, region.secondaryLanguage.key, region.tertiaryLanguage.key);
                } else {
                    ContextLogger.getInstance(RegionActivity.this)
                            .w(TAG, "resultCode = " + String.valueOf(resultCode) +
                                    " success = " + (resultData == null ? "null" : String.valueOf(resultData.getBoolean("success", false))) +
                                    " codes = " + (resultData == null ? "null" : String.valueOf(resultData.getString("codes", ""))));
                    showRetryFragment();
                    // Dismissed here only on failure; on success the dialog stays up through the
                    // second sync.
                    progressDialog.dismiss();
                }
            } else {
                ContextLogger.getInstance(RegionActivity.this)
                        .w(TAG, "resultCode = " + String.valueOf(resultCode) +
                                " success = " + (resultData == null ? "null" : String.valueOf(resultData.getBoolean("success", false))) +
                                " codes = " + (resultData == null ? "null" : String.valueOf(resultData.getString("codes", ""))));
                showRetryFragment();
                progressDialog.dismiss();
            }
        }
    };

    private ServiceReceiver.Listener syncListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            boolean success;
            // Success needs both the DONE code and a true success extra; a DONE result with a
            // false or missing extra counts as failure.
            if (resultCode == SyncStatus.DONE) {
                boolean resultSuccess = resultData.getBoolean("success", false);
                if (resultSuccess) {
                    success = true;
                } else {
                    success = false;
                }
            } else {
                success = false;
            }

            if (success) {
                // The last-update time, token and email are saved only now, so a failed initial
                // sync leaves no session in the application.
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                RalrodexApplication.getInstance().setAccessToken(accessToken);
                RalrodexApplication.getInstance().setEmail(email);
                PreferencesHelper.getHelper(RegionActivity.this).addPreferenceString("ralrodexLastEmail", email);
                // The token is passed to FireBaseInstanceIDService.registerToken only when it is
                // non-empty.
                if (!TextUtils.isEmpty(accessToken))
                    FireBaseInstanceIDService.registerToken(accessToken);

                openLoadingScreen();
            } else {
                ContextLogger.getInstance(RegionActivity.this)
                        .w(TAG, "resultCode = " + String.valueOf(resultCode) +
                                " success = " + (resultData == null ? "null" : String.valueOf(resultData.getBoolean("success", false))) +
                                " codes = " + (resultData == null ? "null" : String.valueOf(resultData.getString("codes", ""))));
                showRetryFragment();
            }
            // Dismissed on both outcomes, ending the spinner shown by onRetry.
            progressDialog.dismiss();
        }
    };

    private Intent createRegionIntent() {
        Intent intent = new Intent(this, RegionLanguageSyncService.class);
        // The Handler takes the looper of the thread that creates it, so results are delivered on
        // that thread.
        regionReceiver = new ServiceReceiver(new Handler());
        regionReceiver.setListener(regionListener);
        intent.putExtra("accessToken", accessToken);

        intent.putExtra("receiver", regionReceiver);

        return intent;
    }

    private Intent createSyncIntent() {
        Intent intent = new Intent(this, SyncService.class);
        syncReceiver = new ServiceReceiver(new Handler());
        syncReceiver.setListener(syncListener);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("email", email);
        // Marks this SyncService run as the initial sync.
        intent.putExtra("initialSync", true);
        intent.putExtra("receiver", syncReceiver);

        return intent;
    }


    private void showRetryFragment() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // commitAllowingStateLoss lets the swap go through even if the activity state was already
        // saved when a service result arrives.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, retryFragment, "fragmentRetry")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }


    /**
     * Values are stored in the application before the sync service starts.
     */
    private void saveRegionAndSync(String taxonomy, String primaryLanguage, String secondaryLanguage, String tertiaryLanguage) {

        RalrodexApplication.getInstance().setTaxonomy(taxonomy);
        RalrodexApplication.getInstance().setPrimaryLanguage(primaryLanguage);
        RalrodexApplication.getInstance().setSecondaryLanguage(secondaryLanguage);
        RalrodexApplication.getInstance().setTertiaryLanguage(tertiaryLanguage);

        startService(createSyncIntent());
    }

    /**
     * Also the first-run entry from onCreate: it shows the spinner and restarts from the region
     * step, so each retry repeats both syncs.
     */
    @Override
    public void onRetry() {

        progressDialog.setMessage(getResources().getString(R.string.region_progress_message));
        progressDialog.show();
        startService(createRegionIntent());
    }

    protected void openLoadingScreen() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        Intent intent = new Intent(this, LoadingActivity.class);
        // Clearing the task means Back from the loading screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    void openLogon() {
        finish();
        Intent intent = new Intent(this, LogonActivity.class);
        // Clears the task so the user cannot go back to this activity without logging on again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_region);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the spinner while a sync runs; only the
        // listeners dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        final AppCompatImageView toolbarImage = (AppCompatImageView) findViewById(R.id.image);

        if (toolbarImage != null) {

            toolbarImage.setImageResource(R.drawable.mat);
        }

        // One instance is reused for every failure; showRetryFragment replaces the container with
        // it each time.
        retryFragment = new RetryFragment();


        accessToken = getIntent().getStringExtra("accessToken");
        email = getIntent().getStringExtra("email");

        // Both extras must be non-empty; otherwise the activity goes to logon and finishes.
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(email)) {
            onRetry();
        } else {
            openLogon();
        }
    }


    @Override
    protected void onDestroy() {

        // Dismissed to avoid leaving a dialog attached to a destroyed window.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (syncReceiver != null) {
            // Detaching the listeners means a service result that arrives after destruction
            // reaches no handler here.
            syncReceiver.setListener(null);
            syncReceiver = null;
        }
        if (regionReceiver != null) {
            regionReceiver.setListener(null);
            regionReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
