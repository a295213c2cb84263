/*
 * Runs a two-step email change and then ends the user session. requestEmailChange sends the access
 * token, the current email and the new email to ChangeEmailService. When that step reports DONE,
 * the PIN field is shown. confirmEmailChange then sends the same data plus the PIN to
 * ChangeEmailFinalService. When that step reports DONE, ChangeEmailTask shows a processing screen,
 * rewrites the stored email in the local data off the main thread, and finally logs the user out.
 * Each service answers through a ServiceReceiver held in a field, and onDestroy detaches both
 * receivers.
 */
package com.ralrodex.birdlasser.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.service.ChangeEmailFinalService;
import com.ralrodex.common.service.ChangeEmailService;
import com.ralrodex.common.service.ServiceStatus;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.user.SyncDate;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Change email activity
 */
public class ChangeEmailActivity extends MainActivity
        implements ChangeEmailFragment.ChangeEmailFragmentCallback,
        ProcessingChangeEmailFragment.ProcessingChangeEmailFragmentCallback {

    /**
     * Listener for the first step. The message is chosen from the result code alone: any code
     * other than STARTED and DONE counts as a failure.
     */
    private ServiceReceiver.Listener changeEmailListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // STARTED is only a progress report, so it is ignored. The dialog or the PIN step
            // happens only on the final status.
            if (resultCode != ServiceStatus.STARTED) {
                if (resultCode != ServiceStatus.DONE) {
                    // Show error
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeEmailActivity.this);
                    // The dialog text comes from the "message" extra, mapped to a string resource
                    // by getMessageResourceId. An HTTP error comes without a bundle.
                    builder.setMessage(resultData == null ? R.string.error_cannot_connect_to_server
                            : getMessageResourceId(resultData.getString("message")))
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                } else {
                    ChangeEmailFragment changeEmailFragment =
                            (ChangeEmailFragment) getSupportFragmentManager().findFragmentByTag("fragmentChangeEmail");
                    // The fragment is looked up by the tag used in showChangeEmailFragment. If
                    // nothing is attached under that tag, the PIN field is simply not shown.
                    if (changeEmailFragment != null) {
                        changeEmailFragment.showPinField();
                    }
                }
            }
        }
    };
    /**
     * Replaced by each createChangeEmailIntent call, and cleared in onDestroy.
     */
    private ServiceReceiver changeEmailReceiver;
    /**
     * Listener for the PIN confirmation. Its error handling matches the first step. On DONE, the
     * old and new addresses are read from the service's result bundle and not from the activity.
     */
    private ServiceReceiver.Listener changeEmailFinalListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode != ServiceStatus.STARTED) {
                if (resultCode != ServiceStatus.DONE) {
                    // Show error
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeEmailActivity.this);
                    builder.setMessage(resultData == null ? R.string.error_cannot_connect_to_server
                            : getMessageResourceId(resultData.getString("message")))
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_ok, null);
                    builder.show();
                } else {
                    // A DONE without a bundle leaves the screen as it is: there is no local
                    // rewrite and no logout.
                    if (resultData != null) {
                        new ChangeEmailTask(ChangeEmailActivity.this,
                                resultData.getString("oldEmail"),
                                resultData.getString("newEmail")).execute();
                    }
                }
            }
        }
    };
    private ServiceReceiver changeEmailFinalReceiver;

    /**
     * Moves the stored email from oldEmail to newEmail for six local data types and ten sync-date
     * keys, passing the same pair to each call. It runs on the ChangeEmailTask background thread.
     * Any new per-user store must get its own call here, or it keeps the old address.
     */
    private static void updateEmailEverywhere(ChangeEmailActivity activity, String oldEmail, String newEmail) {
        TripCard.updateEmail(activity, oldEmail, newEmail);
        Record.updateEmail(activity, oldEmail, newEmail);
        RecordAdditional.updateEmail(activity, oldEmail, newEmail);
        FieldSheet.updateEmail(activity, oldEmail, newEmail);
        AtlasSeabirdsCard.updateEmail(activity, oldEmail, newEmail);
        LifelistItem.updateEmail(activity, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_TRIP_CARD_POST, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_TRIP_CARD_UPDATE, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_FIELD_SHEET_POST, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_FIELD_SHEET_UPDATE, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_RECORD_POST, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_RECORD_UPDATE, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_RECORD_ADD_POST, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_RECORD_ADD_UPDATE, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_ATLAS_SEABIRDS_POST, oldEmail, newEmail);
        SyncDate.updateEmail(activity, SyncDate.LAST_INCIDENTAL_UPDATE, oldEmail, newEmail);
    }

    /**
     * Builds the intent for the second step. The token and the current email come from the
     * application singleton, and the new email and PIN come from the caller. Each call creates a
     * fresh receiver and stores it in changeEmailFinalReceiver.
     */
    private Intent createChangeEmailFinalIntent(String newEmail, String pin) {
        Intent intent = new Intent(this, ChangeEmailFinalService.class);

        // Create a new receiver for the communication back
        changeEmailFinalReceiver = new ServiceReceiver(new Handler());
        changeEmailFinalReceiver.setListener(changeEmailFinalListener);

        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("email", RalrodexApplication.getInstance().getEmail());
        intent.putExtra("newEmail", newEmail);
        intent.putExtra("pin", pin);
        intent.putExtra("receiver", changeEmailFinalReceiver);

        return intent;
    }

    /**
     * Reuses a fragment already attached under "fragmentChangeEmail" instead of creating a second
     * one. That tag must match the lookup in changeEmailListener, or the PIN field never appears.
     */
    private void showChangeEmailFragment() {
        ChangeEmailFragment fragment = (ChangeEmailFragment) getSupportFragmentManager().findFragmentByTag("fragmentChangeEmail");
        if (fragment == null) {
            fragment = new ChangeEmailFragment();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, fragment, "fragmentChangeEmail")
                .commit();
    }

    /**
     * Builds the intent for the first step, which carries no PIN. Each call creates a fresh
     * receiver and stores it in changeEmailReceiver.
     */
    private Intent createChangeEmailIntent(String newEmail) {
        Intent intent = new Intent(this, ChangeEmailService.class);

        // Create a new receiver for the communication back
        changeEmailReceiver = new ServiceReceiver(new Handler());
        changeEmailReceiver.setListener(changeEmailListener);

        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("email", RalrodexApplication.getInstance().getEmail());
        intent.putExtra("newEmail", newEmail);
        intent.putExtra("receiver", changeEmailReceiver);

        return intent;
    }

    /**
     * Example: code "ABC" resolves to the string resource "change_email_abc". Falls back to the
     * cannot-connect message when the code is null or no string has that name.
     */
    private int getMessageResourceId(String errorCode) {
        if (errorCode == null) {
            return R.string.error_cannot_connect_to_server;
        }
        // Lowercasing with Locale.ROOT keeps the resource name independent of the device language.
        // For example, a Turkish locale would otherwise turn "I" into a dotless i.
        int resId = getResources().getIdentifier("change_email_" + errorCode.toLowerCase(Locale.ROOT), "string", getPackageName());
        return resId != 0 ? resId : R.string.error_cannot_connect_to_server;
    }

    /**
     * Second step, taking the address and PIN that the fragment collected.
     */
    @Override
    public void confirmEmailChange(String newEmail, String pin) {
        startService(createChangeEmailFinalIntent(newEmail, pin));
    }

    /**
     * First step. Its result reaches changeEmailListener.
     */
    @Override
    public void requestEmailChange(String newEmail) {
        startService(createChangeEmailIntent(newEmail));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        initToolbar();
        // Runs on every creation. Because the method replaces by tag, a recreated activity keeps
        // one change-email fragment.
        showChangeEmailFragment();
    }

    @Override
    public void onDestroy() {
        // With the listeners detached, results that arrive after destruction build no dialogs and
        // start no task on this instance.
        if (changeEmailReceiver != null) {
            changeEmailReceiver.setListener(null);
            changeEmailReceiver = null;
        }

        if (changeEmailFinalReceiver != null) {
            changeEmailFinalReceiver.setListener(null);
            changeEmailFinalReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs in three stages: onPreExecute swaps in the processing fragment on the main thread,
     * doInBackground rewrites the emails, and onPostExecute shows a message and logs out. The
     * activity is held weakly, so a running task does not keep a destroyed activity alive.
     */
    private static class ChangeEmailTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<ChangeEmailActivity> activityRef;
        private String oldEmail;
        private String newEmail;

        ChangeEmailTask(ChangeEmailActivity activity, String oldEmail, String newEmail) {
            activityRef = new WeakReference<>(activity);
            this.oldEmail = oldEmail;
            this.newEmail = newEmail;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ChangeEmailActivity activity = activityRef.get();
            // A null or empty address skips the rewrite. onPostExecute still runs afterwards and
            // still logs out.
            if (activity != null && !TextUtils.isEmpty(oldEmail) && !TextUtils.isEmpty(newEmail)) {
                updateEmailEverywhere(activity, oldEmail, newEmail);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Show message before logging out
            // The email is already changed, so a gone activity still ends the session, without
            // the message.
            final ChangeEmailActivity activity = activityRef.get();
            if (activity == null) {
                RalrodexApplication.getInstance().clearUserSession();
                return;
            }
            // A dialog needs a live window, so a finishing or destroyed activity goes straight to
            // logout.
            if (activity.isFinishing() || activity.isDestroyed()) {
                activity.logout();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Your email has been successfully changed, please log in with your new email.")
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            activity.logout();
                        }
                    });
            builder.show();
        }

        @Override
        protected void onPreExecute() {

            // Uses the same emptiness check as doInBackground, so the processing screen appears
            // only when a rewrite will happen. commitAllowingStateLoss lets the swap go through
            // even after the activity state was saved.
            if (!TextUtils.isEmpty(oldEmail) && !TextUtils.isEmpty(newEmail)) {
                activityRef.get().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_holder, new ProcessingChangeEmailFragment(),
                                "fragmentProcessChangeEmail")
                        .commitAllowingStateLoss();
            }
        }
    }
}
