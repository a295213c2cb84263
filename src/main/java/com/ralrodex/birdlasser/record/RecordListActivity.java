/*
 * Hosts one trip card's records, shown as a map or as one of three lists (atlassing protocols,
 * seabird cards or a plain record list), chosen by the trip card's flags and the application's
 * map-view setting. The hosted fragments call back through the implemented interfaces to read and
 * change state kept here: the records list, the two per-species numbering maps, field sheets,
 * seabird cards and lifer flags. After each record change, the activity renumbers species, reloads
 * field sheets or seabird cards as the trip mode needs, and refreshes the title counts. The log
 * button opens a species picker on tap, or records audio while long-pressed and turns it into a
 * record on release. A one-minute handler loop, posted in onResume and removed in onPause,
 * refreshes the dashboard and the visible list.
 */
package com.ralrodex.birdlasser.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.atlas.AtlassingProtocolsFragment;
import com.ralrodex.birdlasser.atlasseabirds.expandable.AtlasSeabirdsListFragment;
import com.ralrodex.birdlasser.fieldsheet.expandable.RecordListFragment.RecordListCallback;
import com.ralrodex.birdlasser.incidental.IncidentalListFragment;
import com.ralrodex.birdlasser.common.LocationHelper;
import com.ralrodex.birdlasser.common.MapContainerLayout;
import com.ralrodex.birdlasser.record.quickcapture.QuickRecordDialog;
import com.ralrodex.birdlasser.species.SpeciesActivity;
import com.ralrodex.birdlasser.species.SpeciesFragment;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Dashboard;
import com.ralrodex.common.lifelist.LIFER_FLAG;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCardCalculations;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.protocol.fieldsheet.LocatioName;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.species.SpeciesUtils;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-pane layouts are recognised by whether fragment_holder_2 exists. When it does, the species
 * picker and the record editor run as fragments beside the list. Otherwise they are started as
 * separate activities for a result.
 */
public class RecordListActivity extends MainActivity
		implements MapContainerLayout.MapContainerCallback, LocationHelper.LocationCallback, QuickRecordDialog.RecordQuickCaptureCallback, RecordFragment.RecordFragmentCallback,
				RecordListFragment.RecordListFragmentCallback, RecordListMapFragment.RecordListMapFragmentCallback, IncidentalListFragment.IncidentalListFragmentCallback, AtlasSeabirdsListFragment.AtlasSeabirdsListFragmentCallback,
				RecordListCallback, SpeciesFragment.SpeciesFragmentCallback, AtlassingProtocolsFragment.ProtocolFragmentCallback {

	private static final String								TAG									= RecordListActivity.class.getSimpleName();

	/**
	 * Both permissions must be granted before a long press starts recording; they are requested
	 * with code 1, which onRequestPermissionsResult matches.
	 */
	private static final String[]							RECORD_PERMISSIONS					=
																										{ Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, };

	/**
	 * Maps a record id to its number among seen records of distinct species; refreshRecords fills
	 * it when includeAll is false, and getSeenSpeciesCounts exposes it.
	 */
	private Map<String, Integer>							seenRecordNumbers					= new HashMap<>();

	/**
	 * Maps a record id to its number among field sheet records whether seen or not; setSyncing
	 * fills it through refreshRecords with includeAll true, and getSpeciesCounts exposes it.
	 */
	private Map<String, Integer>							allRecordNumbers					= new HashMap<>();

	/**
	 * Flipped each time the user toggles atlassing or parking from the menu, so onBackPressed
	 * reports a change only after an odd number of toggles.
	 */
	private boolean											toggledAtlassing, toggledParked;

	/**
	 * The two field sheet indexes use -1 for none once resetFieldSheetScroll has run. tripPosition
	 * comes from the starting intent or saved state and goes back unchanged in the back-press
	 * result.
	 */
	private int												newFieldSheetIndex, changedFieldSheetIndex, tripPosition;

	private boolean											isFieldSheetAdded;

	/**
	 * Records of the current trip card. The list is null until loaded and after atlassing is
	 * toggled. Fragments change it in place through insertRecord, removeRecord and addRecords.
	 */
	private List<Record>									records;

	/**
	 * Field sheets from the last setSyncing, kept in the same order as fieldSheetIds.
	 */
	private List<FieldSheet>								fieldSheets;

	/**
	 * Seabird cards for the application's current trip, reloaded by loadSeabirdsCards after record
	 * changes.
	 */
	private List<AtlasSeabirdsCard>							seabirdsCards;

	/**
	 * Last record reported through onRecordEdited, handed back to fragments by getRecord.
	 */
	private Record											selectedRecord;

	private TripCard										tripCard;

	/**
	 * Names the audio file being recorded. It is set to null once a record is made from it, so the
	 * same audio cannot yield two records.
	 */
	private String											currentAudioId;

	/**
	 * Non-null only from startAudioRecording until stopAudioRecording or onDestroy resets and
	 * releases it.
	 */
	private MediaRecorder									recorder;

	/**
	 * Maps a record id to its lifer flag. commitChanges rebuilds it, and computeLifeFlags adds
	 * entries for newly inserted records.
	 */
	private HashMap<String, LIFER_FLAG>						lifeFlags							= new HashMap<>();

	/**
	 * Ids of fieldSheets at matching indexes; setSyncing compares each new load against them to
	 * find added or changed sheets.
	 */
	private List<String>									fieldSheetIds						= new ArrayList<>();

	/**
	 * True from the start of a long press until release, so the touch listener stops recording
	 * only when a recording was begun.
	 */
	private boolean											recording							= false;

	private Handler											handler								= new Handler();

	/**
	 * Posts itself again 60 * 1000 = 60 000 ms later before doing its work, so the refresh repeats
	 * each minute until onPause removes the pending post.
	 */
	private Runnable										refreshRunnable						= new Runnable() {
																										@Override
																										public void run() {
																											handler.postDelayed(refreshRunnable, 60 * 1000);
																											Dashboard d = Dashboard.getInstance();
																											if (d != null) {
																												d.updateInstance(tripCard);
																												updateDashboard(d);
																											}
																											refreshCurrentList();
																										}
																									};

	/**
	 * Added to fragment_holder just before the second pane is shown or hidden, and removed on its
	 * first layout change. The visible list therefore refits its columns once, after the width has
	 * changed. In map view nothing is done.
	 */
	private View.OnLayoutChangeListener	layoutChangeListener		= new View.OnLayoutChangeListener() {

																										@Override
																										public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
																											v.removeOnLayoutChangeListener(this);
																											if (!RalrodexApplication.getInstance().isMapView()) {
																												if (tripCard.isAtlassing) {
																													((AtlassingProtocolsFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList")).reloadChildren();
																												} else if (tripCard.isAtlasSeabirds) {
																													AtlasSeabirdsListFragment atlasSeabirdsFragment = (AtlasSeabirdsListFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
																													atlasSeabirdsFragment.updateSpanCount();
																												} else {
																													RecordListFragment recordListFragment = (RecordListFragment) getSupportFragmentManager().findFragmentByTag("fragmentRecordList");
																													recordListFragment.updateSpanCount();
																												}
																											}
																										}
																									};

	/**
	 * Writes to the dashboard views only when the dashboard has a location. Each text view may be
	 * absent from the layout, so a missing one is skipped.
	 */
	private void updateDashboard(final Dashboard dashboard) {
		if (dashboard.hasLocation()) {
			final String accuracy = getString(R.string.dashboard_accuracy, dashboard.getAccuracy());
			TextView accuracyTextView = (TextView) findViewById(R.id.dashboard_accuracy);
			if (accuracyTextView != null) {
				accuracyTextView.setText(accuracy);
			}
			String location;
			TextView locationTextView = (TextView) findViewById(R.id.dashboard_location);
			// Atlassing trips show the time spent in the current pentad, plus the pentad's name
			// when one is found and location names are enabled, otherwise the pentad code. Other
			// trips show latitude and longitude.
			if (tripCard.isAtlassing) {
				String pentadName = LocatioName.getNameFromPentad(this, dashboard.getPentad());
				if (!TextUtils.isEmpty(pentadName) && RalrodexApplication.getInstance().isEnableLocationName()) {
					location = getString(R.string.dashboard_location_name, DateUtils.getPrettyTimeSpent(dashboard.getPentadTime(this), getString(R.string.common_pentad_time)), pentadName);
				} else {
					location = getString(R.string.dashboard_pentad, DateUtils.getPrettyTimeSpent(dashboard.getPentadTime(this), getString(R.string.common_pentad_time)), dashboard.getPentad());
				}
				if (locationTextView != null) {
					locationTextView.setText(location);
				}
			} else {
				location = getString(R.string.dashboard_location, dashboard.getLatitude(), dashboard.getLongitude());
				if (locationTextView != null) {
					locationTextView.setText(location);
				}
			}
			final String sunrise = DateUtils.getPrettyTimeOnly(this, dashboard.getSunrise());
			final String sunset = DateUtils.getPrettyTimeOnly(this, dashboard.getSunset());
			// The sun line is written only when both sunrise and sunset format to non-empty text;
			// otherwise the view keeps its previous text.
			if (!TextUtils.isEmpty(sunrise) && !TextUtils.isEmpty(sunset)) {
				String sun = getString(R.string.dashboard_sun, sunrise, sunset);
				TextView sunTextView = (TextView) findViewById(R.id.dashboard_sun);
				if (sunTextView != null) {
					sunTextView.setText(sun);
				}
			}
		}
	}

	/**
	 * Matches the changed record by id. A delete removes it. An edit removes the old copy, adds
	 * the new one and sorts, so the edited record moves to its sorted place. An id not in the list
	 * changes nothing in it, but the renumbering, reloads and title refresh below still run.
	 */
	private void applyRecordChange(Record record, boolean deleted) {
		int index = indexOfRecord(record.id);
		if (deleted) {
			if (index != -1) {
				records.remove(index);
			}
		} else if (index != -1) {
			records.remove(index);
			records.add(record);
			Collections.sort(records);
		}
		// Both maps are cleared because refreshRecords only adds or overwrites entries; ids of
		// deleted records would otherwise keep their old numbers.
		seenRecordNumbers.clear();
		allRecordNumbers.clear();

		// renumber the species, a delete or edit can change which records count
		refreshRecords(records, false);
		// Passing true lets setSyncing flag a newly created field sheet, so the atlassing list can
		// scroll to it.
		if (tripCard.isAtlassing) {
			setSyncing(true);
		}
		if (tripCard.isAtlasSeabirds) {
			loadSeabirdsCards();
		}
		// update counts etc if these have changed
		persist();
	}

	/**
	 * Below Android M, permissions are granted at install time, so true is returned without
	 * checking. A null array also yields true. The loop returns false at the first permission that
	 * is not granted.
	 */
	private boolean hasPermissions(String... perms) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && perms != null) {
			for (String perm : perms) {
				if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Makes a new record for this trip at the given location, holding the pending audio id, and
	 * stores it. It then goes through onRecordsSelected like a picked species, so the list updates
	 * and any side pane closes. With no pending audio, an error snackbar is shown, but only when a
	 * view has focus.
	 */
	private void createRecordFromAudio(Location sameLocation) {
		if (currentAudioId != null) {
			String email = RalrodexApplication.getInstance().getEmail();
			Record r = new Record(null, tripCard.id, email, true, sameLocation);
			r.audioId = currentAudioId;
			currentAudioId = null;
			Record.addRecord(this, r);
			final List<Record> list = new ArrayList<>();
			list.add(r);
			onRecordsSelected(list);
		} else {
			View focus = getCurrentFocus();
			if (focus != null) {
				Snackbar.make(focus, R.string.error_audio_not_found, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks up each record's first-occurrence flag on its own and adds it to lifeFlags,
	 * overwriting any earlier flag for that id.
	 */
	private void computeLifeFlags(List<Record> records) {
		for (Record r : records) {
			LIFER_FLAG flag = LifelistItem.isFirstOccuranceOfSpecies(this, r.id, r.species.id, RalrodexApplication.getInstance().isLifelistIncludeHeard());
			lifeFlags.put(r.id, flag);
		}
	}

	/**
	 * Creates the shared dashboard once for the signed-in email, then updates it for this trip
	 * card and writes it to the views.
	 */
	private void setupDashboard() {
		// create the dashboard if there is none yet
		if (Dashboard.getInstance() == null) {
			Dashboard.newInstance(this, RalrodexApplication.getInstance().getEmail());
		}
		Dashboard d = Dashboard.getInstance();
		if (d != null) {
			d.updateInstance(tripCard);
			updateDashboard(d);
		}
	}

	/**
	 * Uses the app's external files directory when external storage is mounted, otherwise internal
	 * files, and creates a Records folder there if missing. A failed mkdirs is logged, and the
	 * path is still returned. Example: audio id x7 gives <dir>/Records/x7.3gp.
	 */
	@Override
	public String getAudioPath(String audioId) {
		File file;
		if (isExternalStorageMounted()) {
			file = new File(getExternalFilesDir(null), "Records");
		} else {
			file = new File(getFilesDir(), "Records");
		}
		if (!file.exists()) {
			boolean result = file.mkdirs();
			if (!result) {
				ContextLogger.getInstance(this).w(TAG, "Directory create failed");
			}
		}
		return file.getAbsolutePath() + "/" + audioId + ".3gp";
	}

	/**
	 * Reloads everything from storage: replaces the records list, renumbers seen species, and
	 * reloads field sheets with false so no new-sheet scroll is flagged. It then reloads seabird
	 * cards and rebuilds every lifer flag through commitChanges.
	 */
	@Override
	public void loadFieldSheets() {
		records = Record.getAllRecords(this, tripCard.id);
		seenRecordNumbers.clear();
		allRecordNumbers.clear();
		refreshRecords(records, false);
		if (tripCard.isAtlassing) {
			setSyncing(false);
		}
		if (tripCard.isAtlasSeabirds) {
			loadSeabirdsCards();
		}
		commitChanges();
	}

	/**
	 * The position must lie between 0 and the list size, or List.add throws
	 * IndexOutOfBoundsException; nothing is renumbered here.
	 */
	@Override
	public void insertRecord(int position, Record record) {
		records.add(position, record);
	}
	
	@Override
	public List<Record> getRecords() {
		return records;
	}

	/**
	 * In map view the map fragment is centred only if it is attached. The dashboard text is
	 * rewritten in every case.
	 */
	@Override
	protected void onLocationReceived(Location location) {
		if (RalrodexApplication.getInstance().isMapView()) {
			if (getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList") != null) {
				((RecordListMapFragment) getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList")).centreOnLocation(location);
			}
		}
		Dashboard d = Dashboard.getInstance();
		if (d != null) {
			updateDashboard(d);
		}
	}

	@Override
	public void removeFieldSheet(FieldSheet fieldSheet) {
		fieldSheets.remove(fieldSheet);
	}

	@Override
	public void removeRecord(Record record) {
		records.remove(record);
	}

	/**
	 * A position above -1 is passed to the editor as fieldSheetPosition. In one pane, the keyboard
	 * is hidden and RecordActivity is started; its result comes back under RESULT_RECORD_EDIT in
	 * onActivityResult. In two panes, the editor is placed in the second holder under the tag
	 * fragmentRecord, which closeRecordScreen and onRequestPermissionsResult look up.
	 */
	@Override
	public void saveRecord(Record record, int position) {
		View fragmentHolder2 = findViewById(R.id.fragment_holder_2);

		final Bundle args = new Bundle();
		if (position > -1) {
			args.putInt("fieldSheetPosition", position);
		}
		args.putParcelable("record", record);
		if (fragmentHolder2 == null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null && inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			Intent intent = new Intent(this, RecordActivity.class);
			intent.putExtras(args);
			startActivityForResult(intent, Constants.RESULT_RECORD_EDIT);
		} else {
			RecordFragment fragment = new RecordFragment();
			fragment.setArguments(args);
			View fragmentHolder1 = findViewById(R.id.fragment_holder);
			if (fragmentHolder1 != null) {
				fragmentHolder1.addOnLayoutChangeListener(layoutChangeListener);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder_2, fragment, "fragmentRecord").commit();
			fragmentHolder2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called by the embedded editor. The cached list and counts are updated first, then only the
	 * visible fragment is told of the change. A null record only closes the editor pane.
	 */
	@Override
	public void onRecordUpdated(Record record, boolean deleted, int position) {
		if (record != null) {
			applyRecordChange(record, deleted);
			if (RalrodexApplication.getInstance().isMapView()) {
				((RecordListMapFragment) getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList")).removeRecordMarker(record.id);
			} else if (tripCard.isAtlassing) {
				((AtlassingProtocolsFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList")).notifyRecordChanged(deleted, record, position);
			} else if (tripCard.isAtlasSeabirds) {
				AtlasSeabirdsListFragment atlasSeabirdsFragment = (AtlasSeabirdsListFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
				atlasSeabirdsFragment.onDeleteConfirmed(deleted, record, position);
			} else {
				RecordListFragment recordListFragment = (RecordListFragment) getSupportFragmentManager().findFragmentByTag("fragmentRecordList");
				recordListFragment.refreshAdapter();
			}
		}
		closeRecordScreen();
	}

	/**
	 * Selected records are prepended at position 0. The side pane is closed even when the list is
	 * null.
	 */
	@Override
	public void onRecordsSelected(List<Record> selectedRecords) {
		if (selectedRecords != null) {
			addRecords(selectedRecords, 0);
			if (RalrodexApplication.getInstance().isMapView()) {
				((RecordListMapFragment) getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList")).focusOnFirstRecord();
			} else if (tripCard.isAtlassing) {
				((AtlassingProtocolsFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList")).refreshChildren();
			} else if (tripCard.isAtlasSeabirds) {
				((AtlasSeabirdsListFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList")).reload();
			} else {
				RecordListFragment recordListFragment = (RecordListFragment) getSupportFragmentManager().findFragmentByTag("fragmentRecordList");
				recordListFragment.reloadRecords();
			}
		}
		onCloseRequested();
	}

	/**
	 * When records is null, the list is loaded whole from storage and insertedRecords are not
	 * added to it here; otherwise they are inserted at position. Lifer flags are computed only for
	 * the inserted records, after the title counts are refreshed.
	 */
	@Override
	public void addRecords(List<Record> insertedRecords, int position) {
		if (records == null) {
			records = Record.getAllRecords(this, tripCard.id);
		} else {
			records.addAll(position, insertedRecords);
		}
		seenRecordNumbers.clear();
		allRecordNumbers.clear();
		refreshRecords(records, false);
		if (tripCard.isAtlassing) {
			setSyncing(true);
		}
		if (tripCard.isAtlasSeabirds) {
			loadSeabirdsCards();
		}
		persist();
		computeLifeFlags(insertedRecords);
	}

	/**
	 * Walks the list from its last element back to its first. Each record that passes the seen
	 * test (skipped when includeAll is true) and SpeciesUtils.isUniqueSpecies against the ids
	 * collected so far gets the next number. Its species id is then collected. Example: if the
	 * records at indexes 2, 1 and 0 all pass, they get 1, 2 and 3, so the last record in the list
	 * is number 1. The count restarts at each call.
	 */
	@Override
	public void refreshRecords(List<Record> recordList, boolean includeAll) {
		List<String> speciesIds = new ArrayList<>();
		if (recordList != null) {
			int count = 0;
			for (int i = recordList.size() - 1; i >= 0; i--) {
				if ((recordList.get(i).seen || includeAll) && SpeciesUtils.isUniqueSpecies(speciesIds, recordList.get(i).species)) {
					if (includeAll)
						allRecordNumbers.put(recordList.get(i).id, ++count);
					else
						seenRecordNumbers.put(recordList.get(i).id, ++count);
					speciesIds.add(recordList.get(i).species.id);
				}
			}
		}
	}

	@Override
	public HashMap<String, LIFER_FLAG> getLifeFlags() {
		return lifeFlags;
	}

	@Override
	public void onRecordEdited(Record record) {
		selectedRecord = record;
	}

	/**
	 * Creates the dashboard if none exists, updates it for the current trip card and writes it to
	 * the views; onResume and the atlassing toggle call this.
	 */
	@Override
	protected void onLocationUpdated() {
		if (Dashboard.getInstance() == null) {
			Dashboard.newInstance(this, RalrodexApplication.getInstance().getEmail());
		}
		Dashboard d = Dashboard.getInstance();
		if (d != null) {
			Dashboard.getInstance().updateInstance(tripCard);
			updateDashboard(d);
		}
	}

	/**
	 * Passes a quick-captured record to the embedded species picker.
	 */
	@Override
	public void onRecordComplete(Record record) {
		((SpeciesFragment) getSupportFragmentManager().findFragmentByTag("fragmentSpecies")).addRecord(record);
	}

	/**
	 * After a quick capture is cancelled, the species picker's selection is moved back to its
	 * first species.
	 */
	@Override
	public void cancel() {
		((SpeciesFragment) getSupportFragmentManager().findFragmentByTag("fragmentSpecies")).selectFirstSpecies();
	}

	/**
	 * Saves nothing here. It reads the species count (which depends on the atlassing flag) and the
	 * record count for the trip from storage, and shows them in the subtitle under the trip name.
	 */
	@Override
	public void persist() {
		long speciesCount = TripCard.getSpeciesCount(this, tripCard.id, tripCard.isAtlassing);
		long recordsCount = TripCard.getRecordCount(this, tripCard.id);
		setTitleAndSubtitle(tripCard.name, getResources().getString(R.string.trip_card_information_short, speciesCount, recordsCount));

	}

	/**
	 * Reloads the field sheets that have records, for the application's current trip id, and
	 * compares them with the previous load to set the scroll hints read by getNewRecordPosition,
	 * hasPendingScroll and getScrollPosition. Each sheet's records are also numbered into
	 * allRecordNumbers, with the count starting at 1 for each sheet. Example: previous ids [a, b]
	 * and loaded [a, c, b] with the flag true: c at index 1 is new, and b maps to old index 1,
	 * which is marked changed if its count grew.
	 */
	@Override
	public void setSyncing(boolean checkForNewFieldSheet) {
		String tripCardId = RalrodexApplication.getInstance().getTripId();
		String email = RalrodexApplication.getInstance().getEmail();
		resetFieldSheetScroll();
		List<FieldSheet> loadedFieldSheets = FieldSheetCalculations.getFieldSheetsWithRecords(this, tripCardId, email);
		List<String> loadedFieldSheetIds = new ArrayList<>();
		for (int i = 0; i < loadedFieldSheets.size(); i++) {
			loadedFieldSheetIds.add((loadedFieldSheets.get(i)).id);
			if (loadedFieldSheets.get(i).records != null) {
				refreshRecords(loadedFieldSheets.get(i).records, true);
			}
			if (fieldSheets != null && fieldSheets.size() > 0) {
				// a sheet whose id was not known before has been added, remember
				// the first such index
				if (checkForNewFieldSheet && loadedFieldSheets.size() > fieldSheets.size() && fieldSheetIds.indexOf(loadedFieldSheets.get(i).id) == -1 && newFieldSheetIndex == -1) {
					isFieldSheetAdded = true;
					newFieldSheetIndex = i;
				}
				// k indexes the previous list. If several sheets grew or changed their submitted
				// state, the last one found wins.
				int k = fieldSheetIds.indexOf(loadedFieldSheets.get(i).id);
				if (k > -1 && k < fieldSheets.size()) {
					FieldSheet sheet = fieldSheets.get(k);
					if (sheet.recordCount < loadedFieldSheets.get(i).recordCount || sheet.submitted != loadedFieldSheets.get(i).submitted) {
						changedFieldSheetIndex = k;
					}
				}
			} else if (loadedFieldSheets.size() == 1) {
				isFieldSheetAdded = true;
				newFieldSheetIndex = 0;
			}
		}
		// Ids and sheets are replaced together so their indexes stay aligned for the next
		// comparison.
		fieldSheetIds = loadedFieldSheetIds;
		fieldSheets = loadedFieldSheets;
	}

	@Override
	public void commitChanges() {
		// determine lifers
		lifeFlags.clear();
		// A record listed more than once keeps BIRDLASSER_LIFER once it has that flag; otherwise
		// each later entry overwrites it. A location id of "all" gives BIRDLASSER_LIFER, and any
		// other gives REGIONAL_LIFER.
		for (LifelistItem.FirstLifelistItem item : LifelistItem.getFirstOccurancesOfSpeciesForTripCard(this, tripCard.id, RalrodexApplication.getInstance().isLifelistIncludeHeard())) {
			if (!lifeFlags.containsKey(item.getRecordId()) || (lifeFlags.containsKey(item.getRecordId()) && lifeFlags.get(item.getRecordId()) != LIFER_FLAG.BIRDLASSER_LIFER)) {
				lifeFlags.put(item.getRecordId(), item.getLocationId().equals("all") ? LIFER_FLAG.BIRDLASSER_LIFER : LIFER_FLAG.REGIONAL_LIFER);
			}
		}
	}

	@Override
	public void onLocationResult(int choice, Location location) {
		// Choice 1 completes an audio record at the given location; choice 2 opens a help page
		// in the browser.
		if (choice == 1) {
			// This path uses the location supplied with the callback, not the application's last
			// known location.
			createRecordFromAudio(location);
		} else if (choice == 2) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/faq/gps")));
		}
	}

	/**
	 * -1 when the last setSyncing found no new sheet.
	 */
	@Override
	public int getNewRecordPosition() {
		return newFieldSheetIndex;
	}

	@Override
	public boolean hasPendingScroll() {
		return isFieldSheetAdded;
	}

	/**
	 * Index into the field sheet list as it was before the last load; -1 when no sheet changed.
	 */
	@Override
	public int getScrollPosition() {
		return changedFieldSheetIndex;
	}

	/**
	 * setSyncing calls this first, so hints from an earlier load never carry over into the next.
	 */
	@Override
	public void resetFieldSheetScroll() {
		changedFieldSheetIndex = -1;
		isFieldSheetAdded = false;
		newFieldSheetIndex = -1;
	}

	@Override
	public List<FieldSheet> getFieldSheets() {
		return fieldSheets;
	}

	@Override
	public List<AtlasSeabirdsCard> getCards() {
		return seabirdsCards;
	}

	@Override
	public void resetMapRecordSelection() {
		// Stops the map from following the device location, if the map is attached.
		RecordListMapFragment frag = (RecordListMapFragment) getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList");
		if (frag != null) {
			frag.followLocation = false;
		}
	}

	public void loadSeabirdsCards() {
		// Uses the application's current trip id, not tripCard.id.
		seabirdsCards = AtlasSeabirdsCardCalculations.getAtlasSeabirdsCardsWithRecords(this, RalrodexApplication.getInstance().getTripId());
	}

	@Override
	public void openMap() {
		// Reuses the attached map fragment when one exists, so its state survives the swap.
		Fragment f = getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList");
		if (f == null) {
			f = new RecordListMapFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "fragmentMapRecordList").commit();
	}

	@Override
	public void showRecordList() {
		Fragment fragment;
		// isAtlassing is tested first, so a trip with both flags set shows the atlassing list.
		if (tripCard.isAtlassing) {
			fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList");
			if (fragment == null) {
				fragment = AtlassingProtocolsFragment.newInstance();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "fragmentAtlassingList").commit();
		} else if (tripCard.isAtlasSeabirds) {
			fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
			if (fragment == null) {
				fragment = AtlasSeabirdsListFragment.newInstance();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "fragmentAtlasSeabirdsList").commit();
		} else {
			fragment = getSupportFragmentManager().findFragmentByTag("fragmentRecordList");
			if (fragment == null) {
				fragment = new RecordListFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "fragmentRecordList").commit();
		}
	}

	/**
	 * Linear scan by id that returns the first match or -1; records must not be null.
	 */
	public int indexOfRecord(String id) {
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Map<String, Integer> getSpeciesCounts() {
		// Returns the live map that this activity clears and refills, so callers see later
		// renumbering without asking again.
		return allRecordNumbers;
	}

	@Override
	public Map<String, Integer> getSeenSpeciesCounts() {
		return seenRecordNumbers;
	}

	@Override
	public TripCard getTripCard() {
		return tripCard;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 401 comes from the species picker and 302 from RecordActivity; both hand the
		// same intent on to the visible list or map fragment; 601 (a seabird card submitted) goes to
		// the seabird list. Other results go to the superclass.
		Fragment fragment;
		// Picked records are prepended, and their count is added to the intent as itemCount before
		// it is forwarded.
		if (resultCode == RESULT_OK && requestCode == Constants.RESULT_LOG_SPECIES) {
			List<Record> records = intent.getParcelableArrayListExtra("recordList");
			if (records == null) {
				return;
			}
			addRecords(records, 0);
			intent.putExtra("itemCount", records.size());
			if (!RalrodexApplication.getInstance().isMapView()) {
				if (tripCard.isAtlassing) {
					fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList");
				} else if (tripCard.isAtlasSeabirds) {
					fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
				} else {
					fragment = getSupportFragmentManager().findFragmentByTag("fragmentRecordList");
				}
			} else {
				fragment = getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList");
			}
		} else if (resultCode == RESULT_OK && requestCode == Constants.RESULT_RECORD_EDIT) {
			final Record record = intent.getParcelableExtra("record");
			if (record == null) {
				return;
			}
			applyRecordChange(record, intent.getBooleanExtra("recordDelete", false));
			if (!RalrodexApplication.getInstance().isMapView()) {
				if (tripCard.isAtlassing) {
					fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList");
				} else if (tripCard.isAtlasSeabirds) {
					fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
				} else {
					fragment = getSupportFragmentManager().findFragmentByTag("fragmentRecordList");
				}
			} else {
				fragment = getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList");
			}
		} else if (resultCode == RESULT_OK && requestCode == Constants.RESULT_SUBMIT_ATLAS_SEABIRDS) {
			fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
		} else if (resultCode == RESULT_OK && (requestCode == Constants.RESULT_SUBMIT_FIELDSHEET || requestCode == Constants.RESULT_FIELD_SHEET_DATE_EDIT)) {
			setSyncing(false);
			fragment = getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList");
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// Only the branches that picked a fragment reach this line; the other results returned
		// early above.
		fragment.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Hands the trip card and its list position back to the caller, adding the toggle extras only
	 * when set. The application's trip id is cleared before finishing.
	 */
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		result.putExtra("tripCard", tripCard);
		result.putExtra("tripPosition", tripPosition);
		if (toggledAtlassing) {
			result.putExtra("tripCardToggledAtlassing", true);
		}
		if (toggledParked) {
			result.putExtra("tripCardToggledParked", true);
		}
		setResult(RESULT_OK, result);
		RalrodexApplication.getInstance().setTripId("");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the starting intent; tripPosition is -1 when neither supplies it.
		if (savedInstanceState != null) {
			tripCard = savedInstanceState.getParcelable("tripCard");
			tripPosition = savedInstanceState.getInt("tripPosition", -1);
		} else if (getIntent().getExtras() != null) {
			tripCard = getIntent().getParcelableExtra("tripCard");
			tripPosition = getIntent().getIntExtra("tripPosition", -1);
		}

		// the application's current trip id must be set
		if (TextUtils.isEmpty(RalrodexApplication.getInstance().getTripId())) {
			ContextLogger.getInstance(this).e(TAG, "Trip card id missing");
			finish();
			return;
		} else if (tripCard == null) {
			tripCard = TripCard.getTripCard(this, RalrodexApplication.getInstance().getTripId());
			if (tripCard == null) {
				ContextLogger.getInstance(this).e(TAG, "Trip card id not found");
				finish();
				return;
			}
		}
		// The layout must be set before setupDashboard, setupLogRecordButton and the fragment
		// transactions, because each of them looks up views in it.
		setContentView(R.layout.activity_record_list);
		setupDashboard();
		// update title and subtitle
		persist();
		setupLogRecordButton();
		showMapOrList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_record_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_toggle_parked:
				// Flips hasEnded in memory, in the application's copy and in storage, before the
				// button and menu are refreshed.
				tripCard.hasEnded = !tripCard.hasEnded;
				RalrodexApplication.getInstance().updateTripCard(tripCard);
				TripCard.toggleParkTripCard(this, tripCard.id, tripCard.hasEnded);
				Double latitude = null;
				Double longitude = null;
				if (tripCard.isAtlasSeabirds) {
					// Coordinates stay null when the dashboard has no location. Unparking a
					// seabird trip restarts the application's transact timer.
					if (Dashboard.getInstance().hasLocation()) {
						latitude = Dashboard.getInstance().getLatitude();
						longitude = Dashboard.getInstance().getLongitude();
					}
					if (tripCard.hasEnded) {
						// parking the trip ends its active atlas card
						AtlasSeabirdsCard.endActiveAtlasCardForTripCard(this, tripCard.id, latitude, longitude);
					} else {
						RalrodexApplication.getInstance().restartTransactTimer();
					}
				}
				setupLogRecordButton();
				invalidateOptionsMenu();
				startSeabirdsRefreshLoop();
				toggledParked = !toggledParked;
				return true;
			case R.id.action_toggle_atlassing:
				tripCard.isAtlassing = !tripCard.isAtlassing;
				TripCard.toggleAtlassingTripCard(this, tripCard.id, tripCard.isAtlassing);
				// clear the cached records and field sheets
				records = null;
				fieldSheets = null;
				showMapOrList();
				toggledAtlassing = !toggledAtlassing;
				if (RalrodexApplication.getInstance().isMapView()) {
					((RecordListMapFragment) getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList")).scheduleRefresh();
				} else {
					showRecordList();
				}
				onLocationUpdated();
				invalidateOptionsMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Removes the pending minute refresh so it does not run while the activity is not in the
		// foreground.
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		recording = false;
		if (recorder != null) {
			// stop may throw if recording never started or captured nothing; the catch only logs
			// it, so reset and release still run.
			try {
				recorder.stop();
			} catch (Exception e) {
				ContextLogger.getInstance(this).w(TAG, "Error stopping recording: " + e.getMessage());
			}
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (tripCard.isAtlassing) {
			menu.findItem(R.id.action_toggle_atlassing).setTitle(R.string.menu_title_disable_atlassing);
		} else {
			menu.findItem(R.id.action_toggle_atlassing).setTitle(R.string.menu_title_enable_atlassing);
		}
		// Seabird trips cannot switch atlassing, so that item is hidden for them.
		if (tripCard.isAtlasSeabirds) {
			menu.findItem(R.id.action_toggle_atlassing).setVisible(false);
		}
		if (tripCard.hasEnded) {
			menu.findItem(R.id.action_toggle_parked).setTitle(R.string.menu_title_unpark_trip);
		} else {
			menu.findItem(R.id.action_toggle_parked).setTitle(R.string.menu_title_park_trip);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 1 is the request made by the log button's long press.
		if (requestCode == 1) {
			// permissions missing from the result count as granted
			Map<String, Integer> perms = new HashMap<String, Integer>();
			perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			for (int i = 0; i < permissions.length; i++) {
				perms.put(permissions[i], grantResults[i]);
			}
			// Only a snackbar is shown; recording is not started here, so a new long press is
			// needed after granting.
			if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Snackbar.make(findViewById(android.R.id.content), R.string.permission_record, Snackbar.LENGTH_LONG).show();
			}
		} else {
			// the map's share (16) goes to the map, every other code to an embedded record screen
			if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && RalrodexApplication.getInstance().isMapView()) {
				Fragment fragmentMapList = getSupportFragmentManager().findFragmentByTag("fragmentMapRecordList");
				fragmentMapList.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} else {
				Fragment f = getSupportFragmentManager().findFragmentByTag("fragmentRecord");
				if (f != null) {
					f.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		tripCard = savedInstanceState.getParcelable("tripCard");
		tripPosition = savedInstanceState.getInt("tripPosition");
		// Restores the application's trip id from the card when it was cleared, so onResume can
		// load the card again.
		if (TextUtils.isEmpty(RalrodexApplication.getInstance().getTripId())) {
			RalrodexApplication.getInstance().setTripId(tripCard.id);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
			// Removing first keeps a single pending refresh however often the activity resumes.
			handler.postDelayed(refreshRunnable, 60 * 1000);
		}
		// reload the trip card, it may have changed while paused
		tripCard = TripCard.getTripCard(this, RalrodexApplication.getInstance().getTripId());
		if (tripCard == null) {
			RalrodexApplication.getInstance().setTripId("");
			finish();
			return;
		}
		onLocationUpdated();
		// Only the visibility is refreshed here; the button's listeners come from
		// setupLogRecordButton.
		findViewById(R.id.log_record).setVisibility((tripCard.hasEnded) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("tripCard", tripCard);
		outState.putInt("tripPosition", tripPosition);
	}

	/**
	 * An ended trip only hides the button and attaches no listeners. A tap opens the species
	 * picker. A long press asks for permissions with code 1, or changes the label and starts
	 * recording.
	 */
	private void setupLogRecordButton() {
		View logRecordButton = findViewById(R.id.log_record);
		if (logRecordButton != null) {
			if (tripCard.hasEnded) {
				logRecordButton.setVisibility(View.GONE);
			} else {
				logRecordButton.setVisibility(View.VISIBLE);
				logRecordButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSpeciesPicker();
					}
				});
				logRecordButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// a long press records audio while the button is held
						if (!hasPermissions(RECORD_PERMISSIONS)) {
							ActivityCompat.requestPermissions(RecordListActivity.this, RECORD_PERMISSIONS, 1);
						} else {
							TextView logRecordText = (TextView) findViewById(R.id.log_record_text);
							if (logRecordText != null) {
								logRecordText.setText(R.string.common_recording);
							}
							startAudioRecording();
						}
						return true;
					}
				});
				// Returns false so the view's own click and long-click handling still runs. On
				// release or cancel while recording, it stops recording and restores the label.
				logRecordButton.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && recording) {
							stopAudioRecording();
							TextView logRecordText = (TextView) findViewById(R.id.log_record_text);
							if (logRecordText != null) {
								logRecordText.setText(R.string.common_log);
							}
							if (getCurrentFocus() != null) {
								getCurrentFocus().clearFocus();
							}
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * The application's map-view setting decides which of the two is shown.
	 */
	private void showMapOrList() {
		if (RalrodexApplication.getInstance().isMapView()) {
			openMap();
		} else {
			showRecordList();
		}
	}

	/**
	 * Stops recording on release of the log button and turns the audio into a record. A record is
	 * made here only when ensureFreshLocation returns true; onLocationResult with choice 1 is the
	 * other path that uses currentAudioId.
	 */
	private void stopAudioRecording() {
		// stop recording and log a record at the current location
		recording = false;
		if (recorder != null) {
			try {
				// MediaRecorder.stop throws when no valid audio was captured, for example after a
				// very short press. The catch then deletes the partial file and opens the species
				// picker instead.
				recorder.stop();
				Location location = RalrodexApplication.getInstance().getLastLocation();
				// When no record is made here, currentAudioId stays set so a later
				// createRecordFromAudio can still use it.
				if (LocationHelper.ensureFreshLocation(this, location, this)) {
					createRecordFromAudio(location);
				}
			} catch (Exception e) {
				File badFile = new File(getAudioPath(currentAudioId));
				if (badFile.exists()) {
					boolean deleted = badFile.delete();
					if (!deleted) {
						ContextLogger.getInstance(this).w(TAG, "Failed to delete file " + currentAudioId);
					}
				}
				openSpeciesPicker();
			}
			// Reset and release run on both paths, so the microphone is freed and a later long
			// press can make a new recorder.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * A new id names the output file. MediaRecorder needs this order of calls: source, format,
	 * encoder, output file, prepare, then start. A setup failure is only logged, and recording
	 * stays true, so the button release still runs stopAudioRecording.
	 */
	private void startAudioRecording() {
		recording = true;
		currentAudioId = StringUtils.generateId();
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(getAudioPath(currentAudioId));
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
				}
			});
			recorder.prepare();
			recorder.start(); // Recording is now started
		} catch (Exception e) {
			ContextLogger.getInstance(this).e(TAG, "Error initializing recording: " + e.getMessage());
		}
	}

	/**
	 * In one pane, SpeciesActivity is started and its result comes back under RESULT_LOG_SPECIES.
	 * In two panes, an attached species fragment is reused or a new one made, under the tag
	 * fragmentSpecies, which onCloseRequested, onRecordComplete and cancel look up.
	 */
	private void openSpeciesPicker() {
		View fragmentHolder2 = findViewById(R.id.fragment_holder_2);
		if (fragmentHolder2 == null) {
			final Intent intent = new Intent(this, SpeciesActivity.class);
			startActivityForResult(intent, Constants.RESULT_LOG_SPECIES);
		} else {
			SpeciesFragment fragment = (SpeciesFragment) getSupportFragmentManager().findFragmentByTag("fragmentSpecies");
			if (fragment == null) {
				fragment = new SpeciesFragment();
			}
			View fragmentHolder1 = findViewById(R.id.fragment_holder);
			if (fragmentHolder1 != null) {
				fragmentHolder1.addOnLayoutChangeListener(layoutChangeListener);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder_2, fragment, "fragmentSpecies").commit();
			fragmentHolder2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Run once a minute: the atlassing list's child selection is cleared and the seabird list's
	 * adapter is released. The plain list and the map get nothing.
	 */
	private void refreshCurrentList() {
		if (!RalrodexApplication.getInstance().isMapView()) {
			if (tripCard.isAtlassing) {
				AtlassingProtocolsFragment atlassingFragment = (AtlassingProtocolsFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlassingList");
				if (atlassingFragment != null) {
					atlassingFragment.clearChildSelection();
				}
			} else if (tripCard.isAtlasSeabirds) {
				AtlasSeabirdsListFragment atlasSeabirdsFragment = (AtlasSeabirdsListFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
				if (atlasSeabirdsFragment != null) {
					atlasSeabirdsFragment.releaseAdapter();
				}
			}
		}
	}

	/**
	 * Removes the species picker if attached and hides the second pane; the layout listener lets
	 * the list refit to the wider width.
	 */
	@Override
	public void onCloseRequested() {
		Fragment fragmentSpecies = getSupportFragmentManager().findFragmentByTag("fragmentSpecies");
		if (fragmentSpecies != null) {
			getSupportFragmentManager().beginTransaction().remove(fragmentSpecies).commit();
		}
		View fragmentHolder1 = findViewById(R.id.fragment_holder);
		View fragmentHolder2 = findViewById(R.id.fragment_holder_2);
		if (fragmentHolder1 != null) {
			fragmentHolder1.addOnLayoutChangeListener(layoutChangeListener);
		}
		if (fragmentHolder2 != null) {
			fragmentHolder2.setVisibility(View.GONE);
		}
	}

	/**
	 * Like onCloseRequested, but removes the record editor tagged fragmentRecord.
	 */
	@Override
	public void closeRecordScreen() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("fragmentRecord");
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commit();
		}
		View fragmentHolder1 = findViewById(R.id.fragment_holder);
		View fragmentHolder2 = findViewById(R.id.fragment_holder_2);
		if (fragmentHolder1 != null) {
			fragmentHolder1.addOnLayoutChangeListener(layoutChangeListener);
		}
		if (fragmentHolder2 != null) {
			fragmentHolder2.setVisibility(View.GONE);
		}
	}

	private void startSeabirdsRefreshLoop() {
		// Runs only for seabird trips whose list fragment is attached; it is called after parking
		// is toggled.
		if (tripCard.isAtlasSeabirds) {
			AtlasSeabirdsListFragment fragmentAtlasSeabirdsList = (AtlasSeabirdsListFragment) getSupportFragmentManager().findFragmentByTag("fragmentAtlasSeabirdsList");
			if (fragmentAtlasSeabirdsList != null) {
				fragmentAtlasSeabirdsList.startRefreshLoop();
			}
		}
	}

	@Override
	public Record getRecord() {
		return selectedRecord;
	}
}
