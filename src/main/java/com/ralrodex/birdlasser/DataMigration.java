/*
 * One-off upgrade routines that work on SharedPreferences, the RalrodexApplication settings and
 * the ORMLite species tables. Legacy preference keys are copied into SyncDate rows or application
 * fields and then deleted. upgradeToCurrentVersion compares a stored version with
 * Constants.APP_VERSION and applies every step whose threshold that version is below. One of those
 * steps rebuilds the species view-holder table, and verifySpeciesViewHolders repeats that rebuild
 * whenever the view-holder and species row counts differ. resetSyncDatesIfSpeciesMissing sets the
 * species-related sync dates back to the epoch when one fixed species row is absent.
 */
package com.ralrodex.birdlasser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.user.SyncDate;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("HardCodedStringLiteral")
class DataMigration {
	private static final String TAG = "c";

	/**
	 * Each legacy timestamp key that is present is copied into a SyncDate for this email under the
	 * name without the "ralrodex" prefix, then removed. A second run finds no keys and changes
	 * nothing.
	 */
	static void migrateSyncDates(Context context, String email) {
		// The per-user file name is the fixed prefix plus the email, the same scheme
		// migrateUserPreferences uses, so an empty email opens the file whose name ends in the
		// bare underscore.
		SharedPreferences preferences = context.getSharedPreferences(
				"RalrodexPreferencesFile_" + email, Context.MODE_PRIVATE);
		// One editor serves all eight blocks. Each apply() writes the removals queued so far, so
		// keys already moved stay removed even if a later block throws.
		@SuppressLint("CommitPrefEdits")
		SharedPreferences.Editor editor = preferences.edit();

		if (preferences.contains("ralrodexLastRecordUpdate")) {
			// The 0 default is never used because contains() was checked first. The stored value
			// is read as epoch milliseconds, so 1000 becomes one second past the epoch.
			long timestamp = preferences.getLong("ralrodexLastRecordUpdate", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastRecordUpdate", email, migrationDate));
			// The key is queued for removal only after its SyncDate has been written, so a run
			// that throws inside updateDate leaves this key for the next attempt.
			editor.remove("ralrodexLastRecordUpdate");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastRecordAddUpdate")) {
			long timestamp = preferences.getLong("ralrodexLastRecordAddUpdate", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastRecordAddUpdate", email, migrationDate));
			editor.remove("ralrodexLastRecordAddUpdate");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastTripCardUpdate")) {
			long timestamp = preferences.getLong("ralrodexLastTripCardUpdate", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastTripCardUpdate", email, migrationDate));
			editor.remove("ralrodexLastTripCardUpdate");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastFieldSheetUpdate")) {
			long timestamp = preferences.getLong("ralrodexLastFieldSheetUpdate", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastFieldSheetUpdate", email, migrationDate));
			editor.remove("ralrodexLastFieldSheetUpdate");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastRecordPost")) {
			long timestamp = preferences.getLong("ralrodexLastRecordPost", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastRecordPost", email, migrationDate));
			editor.remove("ralrodexLastRecordPost");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastRecordAddPost")) {
			long timestamp = preferences.getLong("ralrodexLastRecordAddPost", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastRecordAddPost", email, migrationDate));
			editor.remove("ralrodexLastRecordAddPost");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastTripCardPost")) {
			long timestamp = preferences.getLong("ralrodexLastTripCardPost", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastTripCardPost", email, migrationDate));
			editor.remove("ralrodexLastTripCardPost");
			editor.apply();
		}
		if (preferences.contains("ralrodexLastFieldSheetPost")) {
			long timestamp = preferences.getLong("ralrodexLastFieldSheetPost", 0);
			Date migrationDate = new Date(timestamp);
			SyncDate.updateDate(context, new SyncDate(
					"lastFieldSheetPost", email, migrationDate));
			editor.remove("ralrodexLastFieldSheetPost");
			editor.apply();
		}
	}

	/**
	 * Moves the stored email and access token into RalrodexApplication and deletes them from
	 * preferences. Returns true only if the per-user file held an upgrade-version key; that key is
	 * removed as well.
	 */
	static boolean migrateUserPreferences(Context context) {
		final SharedPreferences defaultPreferences = context.getSharedPreferences(
				"RalrodexPreferencesFile", Context.MODE_PRIVATE);
		// An empty default means there is no current user, and the per-user file opened below is
		// then the one named with the bare prefix and underscore.
		final String currentUser = defaultPreferences.getString(
				"ralrodexCurrentUserEmail", "");

		final SharedPreferences userPreferences = context.getSharedPreferences(
				"RalrodexPreferencesFile_" + currentUser, Context.MODE_PRIVATE);
		// This is read before any removal below, so the return value reflects the file as it was
		// on entry.
		boolean migrate = userPreferences.contains("ralrodexUpgradeVersion");
		String accessToken = userPreferences.getString("ralrodexAccessToken", "");
		String userEmail = currentUser;

		// The email is taken from the per-user file only when the shared file had no current user.
		if (TextUtils.isEmpty(userEmail)) {
			userEmail = userPreferences.getString("ralrodexUserEmail", "");
		}

		SharedPreferences.Editor defaultPrefsEditor = defaultPreferences.edit();
		SharedPreferences.Editor userPrefsEditor = userPreferences.edit();

		// A key is removed only after its value has been handed to RalrodexApplication, so an empty
		// value leaves the store untouched.
		if (!TextUtils.isEmpty(userEmail)) {
			RalrodexApplication.getInstance().setEmail(userEmail);
			defaultPrefsEditor.remove("ralrodexCurrentUserEmail");
			defaultPrefsEditor.apply();
		}
		if (!TextUtils.isEmpty(accessToken)) {
			RalrodexApplication.getInstance().setAccessToken(accessToken);
			userPrefsEditor.remove("ralrodexAccessToken");
			userPrefsEditor.apply();
		}
		// Dropping the upgrade-version key makes a second call return false.
		if (migrate) {
			userPrefsEditor.remove("ralrodexUpgradeVersion");
			userPrefsEditor.apply();
		}

		return migrate;
	}

	/**
	 * Applies each upgrade step whose threshold the stored version is below, and returns true only
	 * when that version is below Constants.APP_VERSION. Version 0 stops early: the current version
	 * is stored and false is returned with no steps run. For example, version 2 runs the
	 * species-name date step and the view-holder rebuild, then stores the current version and
	 * returns true if APP_VERSION exceeds 2. A version equal to or above APP_VERSION stores
	 * nothing.
	 */
	static boolean upgradeToCurrentVersion(Context context, int version) {
		final int currentVersion = Constants.APP_VERSION;
		if (version == 0) {
			RalrodexApplication.getInstance().setUpgradeVersion(currentVersion);
			return false;
		}
		if (version == 1) {
			SyncDate.updateDate(context,
					new SyncDate("lastSpeciesNameUpdate", "", new Date(0)));
		}
		// For every version below 3, a fixed calendar date is stored as lastSpeciesNameUpdate
		// under the empty email.
		if (version < 3) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(2016, 9, 12, 0, 0, 0);
			SyncDate.updateDate(context, new SyncDate(
					"lastSpeciesNameUpdate", "", calendar.getTime()));
		}
		// Below version 4, the view-holder table is refilled from the species table, with default
		// settings filled in first.
		if (version < 4) {
			rebuildSpeciesViewHolders(context);
		}
		if (currentVersion > version) {
			// Only update the version if we are actually upgrading
			RalrodexApplication.getInstance().setUpgradeVersion(currentVersion);
			ContextLogger.getInstance(context).i(
					TAG,
					"New version: %d, Old version: %d",
					currentVersion, version);
			return true;
		}

		return false;
	}

	/**
	 * Treats a mismatch between the view-holder and species row counts as damage, empties the
	 * view-holder table and rebuilds it from all species. Equal counts return without touching
	 * either table. An SQLException is logged and swallowed.
	 */
	static void verifySpeciesViewHolders(Context context) {
		try {
			DatabaseHelper dbh = DatabaseHelper.getHelper(context);

			long countSvh = dbh.getSpeciesViewHolderDao().countOf();
			long countSpecies = dbh.getSpeciesDao().countOf();
			if (countSvh == countSpecies) {
				return;
			}

			// Either species records are missing, or duplicate svh entries exist.
			TableUtils.clearTable(dbh.getConnectionSource(), SpeciesViewHolder.class);
			rebuildSpeciesViewHolders(context);
		} catch (SQLException exception) {
			ContextLogger.getInstance(context).e(TAG, exception.getMessage(), exception);
		}
	}

	/**
	 * Fills each empty RalrodexApplication setting (region, taxonomy and three languages) with a
	 * fixed default and stores it back. It then writes one SpeciesViewHolder per species, built
	 * from those settings. Rows go through createOrUpdate, so a holder with an existing id is
	 * replaced rather than duplicated. Any exception is logged and not rethrown, so callers cannot
	 * tell whether the rebuild finished.
	 */
	private static void rebuildSpeciesViewHolders(Context context) {
		String region = TextUtils.isEmpty(RalrodexApplication.getInstance().getUserRegion())
				? "southernAfrica" : RalrodexApplication.getInstance().getUserRegion();
		RalrodexApplication.getInstance().setUserRegion(region);

		final String taxonomy = TextUtils.isEmpty(RalrodexApplication.getInstance().getTaxonomy())
				? "ioc" : RalrodexApplication.getInstance().getTaxonomy();
		RalrodexApplication.getInstance().setTaxonomy(taxonomy);

		final String primaryLanguage = TextUtils.isEmpty(RalrodexApplication.getInstance().getPrimaryLanguage())
				? "englishSouthAfrica" : RalrodexApplication.getInstance().getPrimaryLanguage();
		RalrodexApplication.getInstance().setPrimaryLanguage(primaryLanguage);

		final String secondaryLanguage = TextUtils.isEmpty(RalrodexApplication.getInstance().getSecondaryLanguage())
				? "scientificIoc" : RalrodexApplication.getInstance().getSecondaryLanguage();
		RalrodexApplication.getInstance().setSecondaryLanguage(secondaryLanguage);

		final String tertiaryLanguage = TextUtils.isEmpty(RalrodexApplication.getInstance().getTertiaryLanguage())
				? "afrikaans" : RalrodexApplication.getInstance().getTertiaryLanguage();
		RalrodexApplication.getInstance().setTertiaryLanguage(tertiaryLanguage);

		try {
			final DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
			Dao<Species, String> speciesDao = dbHelper.getSpeciesDao();
			final Dao<SpeciesViewHolder, String> speciesViewHolderDao = dbHelper.getSpeciesViewHolderDao();
			final List<Species> speciesList = speciesDao.queryForAll();

			Callable<Object> insertTask = new Callable<Object>() {
				@Override
				public Object call() throws SQLException {
					for (Species species : speciesList) {
						SpeciesViewHolder svh = SpeciesViewHolder.createSpeciesViewHolder(
								context, speciesViewHolderDao, species, taxonomy, primaryLanguage,
								secondaryLanguage, tertiaryLanguage);
						speciesViewHolderDao.createOrUpdate(svh);
					}
					return null;
				}
			};
			// ORMLite runs the whole loop as one batch task, with auto-commit turned off for its
			// duration instead of committing each row.
			speciesDao.callBatchTasks(insertTask);
		} catch (Exception exception) {
			ContextLogger.getInstance(context).e(TAG, exception.getMessage(), exception);
		}
	}

	/**
	 * Uses the presence of one fixed species id as the test for an up-to-date species table. When
	 * that row is missing, the region, user-language, species and species-name sync dates are all
	 * set to Date(0) under the empty email, and true is returned. If the lookup throws, the error
	 * is logged and false is returned.
	 */
	static boolean resetSyncDatesIfSpeciesMissing(Context context) {
		boolean speciesDatabaseOutdated = false;
		try {
			DatabaseHelper helper = DatabaseHelper.getHelper(context);
			if (helper.getSpeciesDao().queryForId("52cea8b5cc00ce0000000a64") == null) {
				speciesDatabaseOutdated = true;
			}
			if (speciesDatabaseOutdated) {
				SyncDate.updateDate(context, new SyncDate("lastRegionUpdate", "", new Date(0)));
				SyncDate.updateDate(context, new SyncDate("lastUserLanguageUpdate", "", new Date(0)));
				SyncDate.updateDate(context, new SyncDate("lastSpeciesUpdate", "", new Date(0)));
				SyncDate.updateDate(context, new SyncDate("lastSpeciesNameUpdate", "", new Date(0)));
			}
		} catch (SQLException exception) {
			ContextLogger.getInstance(context).e(TAG, exception.getMessage(), exception);
		}
		return speciesDatabaseOutdated;
	}
}
