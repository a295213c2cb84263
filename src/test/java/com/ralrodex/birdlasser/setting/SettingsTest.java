/*
 * A Robolectric test opens the settings screen from the trip cards' drawer, flips each switch,
 * types and picks values, and then checks that they come back through the app's getters, the
 * stored preferences and the species table. The tap, type and choose helpers find rows by
 * preference key in the fragment's list, so they do not depend on the order of the preferences;
 * each dialog is reached as the latest one shown. Settings are started for a result, and the test
 * hands that result back to the trip cards to check that the location service is stopped and then
 * asks the GPS provider for updates.
 */
package com.ralrodex.birdlasser.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.user.ChangeEmailActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.locationservice.BoundLocationService;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    private PreferenceFragment fragment;

    /** Taps the row of the preference with this key (null: the one that opens a screen). */
    private void tap(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Each adapter item is a Preference. The scan stops at the first match, and a key that
        // matches nothing fails the test with the key in the message.
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (key == null ? preference.getIntent() != null : key.equals(preference.getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + key);
    }

    private void type(String key, String text) {
        // The tap opens the preference's text dialog; the text is set on its EditText, and the
        // positive button stores it.
        tap(key);
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void choose(String key, int item) {
        // item is a position in the dialog's list and is passed as both the position and the id.
        tap(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void settingsStoredReadBackAndLocationRestarted() throws Exception {
        signedInUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(LoadingActivity.class, new Intent());
        Activity trips = next();
        drawerItem(trips, R.id.navigation_item_settings);
        // The drawer starts settings for a result. The request is kept so the same result can be
        // handed back to the trip cards at the end.
        Intent request = shadowOf(trips).getNextStartedActivityForResult().intent;
        SettingsActivity settings = (SettingsActivity) next();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(Constants.FRAGMENT_MAIN_PREFERENCE);

        // One tap on each of these nine keys must leave on all the flags asserted below.
        for (String key : new String[]{Constants.ENABLE_COUNT_MODE, Constants.ENABLE_LOCATION_NAME, Constants.NOTIFICATION_OFF,
                Constants.HIDE_NOTIFICATION, Constants.USER_INCLUDE_HEARD, Constants.USER_LIFER_NOTIFICATION,
                Constants.USER_DEFAULT_ATLASSING, Constants.GPS_ALWAYS_ON, Constants.USE_FULL_LOCATION}) {
            tap(key);
        }
        assertTrue(app.isEnableCountMode() && app.isEnableLocationName() && app.isNotificationHidden() && app.isLifelistIncludeHeard()
                && app.isLiferShowNotification() && app.isAtlassingMode() && app.isGpsAlwaysOn() && app.isUseFullLocation());
        PreferencesHelper preferences = PreferencesHelper.getHelper(context);
        // The disable-notification flag is read straight from the stored preferences by its key.
        assertTrue(preferences.getPreferenceBoolean("ralrodexDisableNotification"));
        type(Constants.USER_OBSERVER_NAME, "Kim Observer");
        type(Constants.USER_OBSERVER_NUMBER, "12345");
        type(Constants.RARITIES_EMAIL, "rare@birds.example");
        type(Constants.RARITIES_NUMBER, "0821234567");
        assertEquals("Kim Observer", app.getObserverName());
        assertEquals("12345", app.getObserverNumber());
        assertEquals("rare@birds.example", preferences.getPreferenceString("ralrodexRaritiesEmail"));
        assertEquals("0821234567", preferences.getPreferenceString("ralrodexRaritiesNumber"));
        // The trip map reads the challenge radius in kilometres.
        assertEquals("Radius (kilometres)", fragment.findPreference(Constants.CHALLENGE_RADIUS).getTitle());

        // Choices are positions in each dialog's list (region 0, taxonomy 1, primary language 3,
        // tertiary 0), and the value stored for each is asserted after it.
        choose(Constants.USER_REGION, 0);
        assertEquals("southernAfrica", app.getUserRegion());
        // Taxonomy Clements: the scientific names follow it.
        choose(Constants.LANGUAGE_TAXONOMY, 1);
        assertEquals("clements", app.getTaxonomy());
        assertEquals("scientificClements", app.getSecondaryLanguage());
        choose(Constants.LANGUAGE_PRIMARY, 3);
        assertEquals("afrikaans", app.getPrimaryLanguage());
        choose(Constants.LANGUAGE_TERTIARY, 0);
        assertEquals("englishIoc", app.getTertiaryLanguage());
        // The species list shows the names in the languages and taxonomy picked.
        SpeciesViewHolder dove = DatabaseHelper.getHelper(context).getSpeciesViewHolderDao().queryForId("5a1e0c0f0000000000001008");
        assertEquals("Rooiborsduifie", dove.primaryName);
        assertEquals("Streptopelia senegalensis", dove.secondaryName);

        // The null key picks the preference that carries an Intent, and it is expected to start
        // ChangeEmailActivity.
        tap(null);
        assertEquals(ChangeEmailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back on the trip cards, the location service restarts with the new location settings.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Back sets RESULT_OK on settings. Handing that result to the trip cards is expected to
        // stop BoundLocationService and start location updates again.
        shadowOf(trips).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(BoundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Restarted on the GPS itself (the fused stand-in asks every 1 s, the GPS path every 6 s).
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(r -> r.getIntervalMillis() == 6000));
    }
}
