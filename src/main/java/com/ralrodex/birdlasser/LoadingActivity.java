package com.ralrodex.birdlasser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ralrodex.birdlasser.features.IntroActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.birdlasser.user.LogonActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.PreferencesHelper;

/**
 * The launcher. Brings stored data up to the current version (MainActivity sends every screen back
 * here while the upgrade version is below 5), then opens log-on for a user without a token, the
 * feature intro once per feature version, or else the trip cards. Not a MainActivity, so its own
 * check cannot loop.
 */
public class LoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RalrodexApplication application = RalrodexApplication.getInstance();

        // A legacy per-user preferences file holds the version to upgrade from, read before the migration removes it.
        String legacyUser = getSharedPreferences("RalrodexPreferencesFile", MODE_PRIVATE).getString("ralrodexCurrentUserEmail", "");
        int legacyVersion = getSharedPreferences("RalrodexPreferencesFile_" + legacyUser, MODE_PRIVATE).getInt("ralrodexUpgradeVersion", 0);
        // A legacy per-user preferences file also holds sync dates under the old keys.
        if (DataMigration.migrateUserPreferences(this)) {
            DataMigration.migrateSyncDates(this, application.getEmail());
        }
        DataMigration.upgradeToCurrentVersion(this, legacyVersion > 0 ? legacyVersion : application.getUpgradeVersion());
        DataMigration.verifySpeciesViewHolders(this);
        DataMigration.resetSyncDatesIfSpeciesMissing(this);

        Class<?> next;
        if (TextUtils.isEmpty(application.getAccessToken()) || TextUtils.isEmpty(application.getEmail())) {
            next = LogonActivity.class;
        } else if (PreferencesHelper.getHelper(this).getPreferenceInt(Constants.VIEWED_FEATURE_VERSION)
                < Constants.FEATURE_VERSION) {
            next = IntroActivity.class;
        } else {
            next = TripCardListActivity.class;
        }
        Intent intent = new Intent(this, next);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
