/*
 * Builds the settings screen in code. The activity puts a PreferenceFragment into the shared
 * layout, and the fragment creates categories of list, checkbox and edit-text preferences, each
 * keyed by a constant, so the framework stores their values in the default SharedPreferences. The
 * region and language choices are read from Region and Language when the fragment is created.
 * While it is resumed the fragment listens for changes: a new taxonomy rewrites the three language
 * values, and a change to names schedules one rebuild of the species view holders.
 */
package com.ralrodex.birdlasser.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.user.ChangeEmailActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.user.Language;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
            // This is the platform FragmentManager, because PreferenceFragment is a platform
            // fragment. After recreation the restored fragment is kept, not replaced.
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

    /**
     * Static and public, so the framework can create it again by reflection after recreation.
     */
    public static class MainPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * The keys of the three language lists, in the same order as languageTitles below; the
         * taxonomy handler walks them too.
         */
        private static final String[] LANGUAGES = {Constants.LANGUAGE_PRIMARY, Constants.LANGUAGE_SECONDARY, Constants.LANGUAGE_TERTIARY};
        /**
         * True from the moment a rebuild is posted until it runs. Any change in that window adds
         * no second post.
         */
        private boolean namesChanged;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);

            PreferenceCategory names = addCategory(screen, Constants.PREFERENCE_TAXONOMY_LANGUAGE, "Region, taxonomy and languages");
            // Region keys become the stored values and region names the entries shown, matched by
            // index.
            List<String> keys = new ArrayList<>(), titles = new ArrayList<>();
            for (Region region : Region.getAll(getActivity())) {
                keys.add(region.key);
                titles.add(region.name);
            }
            addList(names, Constants.USER_REGION, "Region", keys, titles);
            // The stored value is a Language constant, while the displayed entry is a plain name
            // at the same index.
            addList(names, Constants.LANGUAGE_TAXONOMY, "Taxonomy", Arrays.asList(Language.IOC, Language.CLEMENTS, Language.HOWARD_AND_MOORE),
                    Arrays.asList("IOC", "Clements", "Howard and Moore"));
            keys = new ArrayList<>();
            titles = new ArrayList<>();
            try {
                for (Language language : Language.getAllLanguages(getActivity())) {
                    keys.add(language.key);
                    titles.add(language.name);
                }
            } catch (SQLException e) {
                ContextLogger.getInstance(getActivity()).e("SettingsActivity", e.getMessage(), e);
            }
            String[] languageTitles = {"Primary language", "Secondary language", "Tertiary language"};
            // The same key and title lists back all three language preferences.
            for (int i = 0; i < LANGUAGES.length; i++) {
                addList(names, LANGUAGES[i], languageTitles[i], keys, titles);
            }

            PreferenceCategory general = addCategory(screen, Constants.PREFERENCE_GENERAL, "General");
            // Returning true lets the new value be stored.
            Preference.OnPreferenceChangeListener locationChanged = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Set on any click of either location box, even if the user changes it back
                    // before leaving, so the caller still gets RESULT_OK.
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
            addEditText(challenge, Constants.CHALLENGE_RADIUS, "Radius (kilometres)");

            PreferenceCategory profile = addCategory(screen, Constants.PREFERENCE_PROFILE, "Profile");
            // This preference has no key and stores nothing; tapping it starts ChangeEmailActivity
            // through its intent.
            Preference changeEmail = new Preference(getActivity());
            changeEmail.setTitle("Change email");
            changeEmail.setIntent(new Intent(getActivity(), ChangeEmailActivity.class));
            profile.addPreference(changeEmail);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only between onResume and onPause, so changes made while the screen is
            // hidden are not handled here.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (Constants.LANGUAGE_TAXONOMY.equals(key)) {
                // The scientific names follow the taxonomy.
                for (String language : LANGUAGES) {
                    // The cast holds because addList made each language key a ListPreference.
                    ListPreference preference = (ListPreference) findPreference(language);
                    // The new taxonomy is read back from preferences; getString gives null if the
                    // key was removed.
                    preference.setValue(Language.replaceTaxonomyFromLanguage(preference.getValue(), preferences.getString(key, null)));
                }
            }
            // Only the taxonomy and the three language keys count. A taxonomy change also rewrites
            // the languages above, and whichever of those changes reaches this check first posts
            // the rebuild, while the rest find namesChanged already true.
            if (!namesChanged && (Constants.LANGUAGE_TAXONOMY.equals(key) || Arrays.asList(LANGUAGES).contains(key))) {
                namesChanged = true;
                // Species names are shown from view holders built with these settings: rebuilt once for the names changed together.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the rebuild, so a change that comes later posts a new
                        // one.
                        namesChanged = false;
                        Species.recreateSpeciesViewHolder(getActivity(), new Date(0), new Date(0));
                    }
                });
            }
        }

        private void addList(PreferenceCategory category, String key, String title, List<String> values, List<String> entries) {
            ListPreference preference = new ListPreference(getActivity());
            preference.setKey(key);
            preference.setTitle(title);
            preference.setDialogTitle(title);
            // Values and entries are matched by index, so both lists must have the same length and
            // order.
            preference.setEntryValues(values.toArray(new String[0]));
            preference.setEntries(entries.toArray(new String[0]));
            // ListPreference fills "%s" with the current entry, so the chosen name shows under the
            // title.
            preference.setSummary("%s");
            category.addPreference(preference);
        }

        private PreferenceCategory addCategory(PreferenceScreen screen, String key, String title) {
            PreferenceCategory category = new PreferenceCategory(getActivity());
            category.setKey(key);
            category.setTitle(title);
            screen.addPreference(category);
            return category;
        }

        /**
         * Returns the preference, so a caller can chain setOnPreferenceChangeListener as the
         * location boxes do.
         */
        private Preference addCheckBox(PreferenceCategory category, String key, String title) {
            CheckBoxPreference preference = new CheckBoxPreference(getActivity());
            preference.setKey(key);
            preference.setTitle(title);
            category.addPreference(preference);
            return preference;
        }

        /**
         * The typed text is stored as a string under the key.
         */
        private void addEditText(PreferenceCategory category, String key, String title) {
            EditTextPreference preference = new EditTextPreference(getActivity());
            preference.setKey(key);
            preference.setTitle(title);
            preference.setDialogTitle(title);
            category.addPreference(preference);
        }
    }
}
