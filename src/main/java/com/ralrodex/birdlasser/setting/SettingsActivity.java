package com.ralrodex.birdlasser.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.user.ChangeEmailActivity;
import com.ralrodex.common.Constants;

/**
 * The settings the app reads from the default SharedPreferences, under the keys in Constants.
 * Returns RESULT_OK when a location setting changed, so the caller restarts the location service.
 */
public class SettingsActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lifelist);
        initToolbar();
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_holder, new MainPreferenceFragment(), Constants.FRAGMENT_MAIN_PREFERENCE)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class MainPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);

            PreferenceCategory general = addCategory(screen, Constants.PREFERENCE_GENERAL, "General");
            Preference.OnPreferenceChangeListener locationChanged = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    getActivity().setResult(Activity.RESULT_OK);
                    return true;
                }
            };
            addCheckBox(general, Constants.USE_FULL_LOCATION, "Use the GPS only")
                    .setOnPreferenceChangeListener(locationChanged);
            addCheckBox(general, Constants.GPS_ALWAYS_ON, "Keep the GPS on for 30 minutes in the background")
                    .setOnPreferenceChangeListener(locationChanged);
            addCheckBox(general, Constants.ENABLE_LOCATION_NAME, "Show location names");
            addCheckBox(general, Constants.ENABLE_COUNT_MODE, "Count mode when logging species");
            addCheckBox(general, Constants.NOTIFICATION_OFF, "No notification on entering a new pentad");
            addCheckBox(general, Constants.HIDE_NOTIFICATION, "No notification for cause species");

            PreferenceCategory lifelist = addCategory(screen, Constants.PREFERENCE_LIFELIST, "Lifelist");
            addCheckBox(lifelist, Constants.USER_INCLUDE_HEARD, "Include heard-only records");
            addCheckBox(lifelist, Constants.USER_LIFER_NOTIFICATION, "Notify me of lifers");

            PreferenceCategory rarities = addCategory(screen, Constants.PREFERENCE_RARITIES, "Rarities");
            addEditText(rarities, Constants.RARITIES_EMAIL, "Report rarities to (emails, comma separated)");
            addEditText(rarities, Constants.RARITIES_NUMBER, "Report rarities to (mobile number)");

            PreferenceCategory atlassing = addCategory(screen, Constants.PREFERENCE_ATLASSING, "Atlassing");
            addCheckBox(atlassing, Constants.USER_DEFAULT_ATLASSING, "New trip cards are atlassing");
            addEditText(atlassing, Constants.USER_OBSERVER_NAME, "Observer name");
            addEditText(atlassing, Constants.USER_OBSERVER_NUMBER, "Observer number");

            PreferenceCategory challenge = addCategory(screen, Constants.PREFERENCE_CHALLENGE, "Challenge area");
            addCheckBox(challenge, Constants.CHALLENGE_ENABLED, "Show my challenge area on the map");
            addEditText(challenge, Constants.CHALLENGE_POINT, "Centre (latitude, longitude)");
            addEditText(challenge, Constants.CHALLENGE_RADIUS, "Radius (metres)");

            PreferenceCategory profile = addCategory(screen, Constants.PREFERENCE_PROFILE, "Profile");
            Preference changeEmail = new Preference(getActivity());
            changeEmail.setTitle("Change email");
            changeEmail.setIntent(new Intent(getActivity(), ChangeEmailActivity.class));
            profile.addPreference(changeEmail);
        }

        private PreferenceCategory addCategory(PreferenceScreen screen, String key, String title) {
            PreferenceCategory category = new PreferenceCategory(getActivity());
            category.setKey(key);
            category.setTitle(title);
            screen.addPreference(category);
            return category;
        }

        private Preference addCheckBox(PreferenceCategory category, String key, String title) {
            CheckBoxPreference preference = new CheckBoxPreference(getActivity());
            preference.setKey(key);
            preference.setTitle(title);
            category.addPreference(preference);
            return preference;
        }

        private void addEditText(PreferenceCategory category, String key, String title) {
            EditTextPreference preference = new EditTextPreference(getActivity());
            preference.setKey(key);
            preference.setTitle(title);
            preference.setDialogTitle(title);
            category.addPreference(preference);
        }
    }
}
