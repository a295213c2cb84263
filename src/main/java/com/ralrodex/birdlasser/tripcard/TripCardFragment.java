/*
 * Shows a form for creating or editing a trip card, and saves it together with an optional Atlas
 * Seabirds protocol card. The fragment works in two hosts: inside TripCardActivity it uses the
 * activity's options menu and ends with setResult and finish; in any other host it shows its own
 * toolbar and reports through TripCardDoneListener. onCreate reads the card and edit flag from the
 * intent extras or the fragment arguments. onCreateView makes a new card when none was passed,
 * then binds widgets whose listeners write straight into tripCard and atlasSeabirdsCard. Saving
 * checks the name, persists both cards in saveTripCard, then hands the result back in
 * returnTripCard. A nested Runnable syncs one card through GenericTwoWaySync.
 */
package com.ralrodex.birdlasser.tripcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Dashboard;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.CountFollowers;
import com.ralrodex.common.protocol.atlasseabirds.CountType;
import com.ralrodex.common.protocol.atlasseabirds.PositionOnVessel;
import com.ralrodex.common.sync.GenericTwoWaySync;
import com.ralrodex.common.tripcard.TripCard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripCardFragment extends Fragment {

    /**
     * Log tag for errors about missing string resources for spinner labels.
     */
    private static final String TAG = TripCardFragment.class.getSimpleName();
    /**
     * The card being edited; null until onCreate reads it from the arguments or onCreateView
     * creates one. Every listener changes this object in place, and it is what saveTripCard
     * persists.
     */
    private TripCard tripCard;
    /**
     * Read from the "tripCardEdit" argument, default false. When true, the protocol fields are
     * read-only, existing cards show the protocol section, and the result intent carries no card.
     */
    private boolean editMode;
    /**
     * Assigned in onCreateView; both save paths use it to show the required-name error, so saving
     * must not happen before the view exists.
     */
    private TextInputLayout nameInputLayout;
    /**
     * Stays null until bindAtlasSeabirdsFields loads or creates a card; saveTripCard writes it
     * only when it is non-null and the trip is flagged as Atlas Seabirds.
     */
    private AtlasSeabirdsCard atlasSeabirdsCard = null;
    /**
     * Starts false and turns true on any change of the status radio group; saveTripCard then also
     * calls updateTripCard on the application.
     */
    private boolean stateChanged;
    /**
     * The host context, cast in onAttach; every callback goes through it.
     */
    private TripCardDoneListener doneListener;

    /**
     * onTripCardSaved follows every save in either host; onTripCardSavedWithEdit is used only when
     * the host is not TripCardActivity; onCloseRequested comes from the toolbar's close icon.
     */
    public static interface TripCardDoneListener {
        void onTripCardSaved(TripCard tripCard);
        void onTripCardSavedWithEdit(TripCard tripCard, boolean editMode);
        void onCloseRequested();
    }

    /**
     * Uses the given view's window token to dismiss the soft keyboard; requireActivity throws if
     * the fragment is detached, and a null manager is skipped.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) requireActivity().getSystemService(
                        requireActivity().INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    /**
     * Loads the newest protocol card for tripCard.id, or a blank one, and binds each protocol
     * widget to it. Each widget shows the stored value and writes changes back into
     * atlasSeabirdsCard at once. Missing spinner values are filled with defaults before the
     * selection is set, so the card holds them even if the user never touches a spinner. Needs
     * tripCard to be non-null.
     */
    private void bindAtlasSeabirdsFields(View rootView) {
        AppCompatCheckBox snapshotCheckbox = (AppCompatCheckBox) rootView.findViewById(R.id.atlas_seabirds_snapshot_protocol);
        AppCompatSpinner positionIn = (AppCompatSpinner) rootView.findViewById(R.id.atlas_seabirds_position);
        AppCompatSpinner arcFromBowIn = (AppCompatSpinner) rootView.findViewById(R.id.atlas_seabirds_arc);
        AppCompatSpinner countDistanceIn = (AppCompatSpinner) rootView.findViewById(R.id.atlas_seabirds_distance);
        AppCompatSpinner countFollowersIn = (AppCompatSpinner) rootView.findViewById(R.id.atlas_seabirds_count_followers);
        EditText observerOneIn = (EditText) rootView.findViewById(R.id.atlas_seabirds_observer_1);
        EditText observerTwoIn = (EditText) rootView.findViewById(R.id.atlas_seabirds_observer_2);
        EditText cruiseIn = (EditText) rootView.findViewById(R.id.atlas_seabirds_cruise_name);

        // When no stored card matches this trip's id, a blank card is used and its spinner fields
        // get the defaults below.
        atlasSeabirdsCard = AtlasSeabirdsCard.findLastByTripCardId(getContext(), this.tripCard.id);
        if (atlasSeabirdsCard == null) {
            atlasSeabirdsCard = new AtlasSeabirdsCard();
        }

        // Only the spinners and text fields are locked in edit mode; the snapshot checkbox stays
        // enabled.
        if (editMode) {
            positionIn.setEnabled(false);
            arcFromBowIn.setEnabled(false);
            countDistanceIn.setEnabled(false);
            countFollowersIn.setEnabled(false);
            observerOneIn.setEnabled(false);
            observerTwoIn.setEnabled(false);
            cruiseIn.setEnabled(false);
        }

        // Checked only for SNAPSHOT; any other count type, null included, shows unchecked, and
        // unchecking stores TRANSECT.
        snapshotCheckbox.setChecked(atlasSeabirdsCard.countType == CountType.SNAPSHOT);
        snapshotCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                atlasSeabirdsCard.countType = (isChecked ? CountType.SNAPSHOT : CountType.TRANSECT);
            }
        });

        // Labels follow the order of countDistanceValues, so spinner position i always means
        // countDistanceValues.get(i) in both directions.
        List<String> labels = getCountDistanceLabels();
        ArrayAdapter<String> labelsAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, labels);
        labelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countDistanceIn.setAdapter(labelsAdapter);
        // Consumes the touch, hides the keyboard, then calls performClick so the dropdown still
        // opens; the other three spinners use the same listener.
        countDistanceIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                view.performClick();
                return true;
            }
        });
        // The assignment inside the expression stores the default in the card when the distance is
        // null. Example: a stored distance that sits third in countDistanceValues selects position
        // 2.
        countDistanceIn.setSelection(
                AtlasSeabirdsCard.countDistanceValues.indexOf(
                        atlasSeabirdsCard.countDistance != null
                                ? atlasSeabirdsCard.countDistance
                                : (atlasSeabirdsCard.countDistance = AtlasSeabirdsCard.DEFAULT_COUNT_DISTANCE)
                )
        );
        // Any selection event maps the position back through the same list, so the initial
        // selection writes back the value already stored.
        countDistanceIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                atlasSeabirdsCard.countDistance = AtlasSeabirdsCard.countDistanceValues.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        List<String> arcLabels = getArcFromBowLabels();
        ArrayAdapter<String> arcLabelsAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, arcLabels);
        arcLabelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arcFromBowIn.setAdapter(arcLabelsAdapter);
        arcFromBowIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                view.performClick();
                return true;
            }
        });
        // Same scheme as the distance spinner: a null arc first becomes DEFAULT_ARC_FROM_BOW, and
        // its index in arcFromBowValues is the position.
        arcFromBowIn.setSelection(
                AtlasSeabirdsCard.arcFromBowValues.indexOf(
                        atlasSeabirdsCard.arcFromBow != null
                                ? atlasSeabirdsCard.arcFromBow
                                : (atlasSeabirdsCard.arcFromBow = AtlasSeabirdsCard.DEFAULT_ARC_FROM_BOW)
                )
        );
        arcFromBowIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                atlasSeabirdsCard.arcFromBow = AtlasSeabirdsCard.arcFromBowValues.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Labels are in CountFollowers.values() order.
        List<String> countFollowersList = getCountFollowersLabels();
        ArrayAdapter<String> countFollowersAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, countFollowersList);
        countFollowersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countFollowersIn.setAdapter(countFollowersAdapter);
        countFollowersIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                view.performClick();
                return true;
            }
        });
        // NOT_INCLUDED is stored before the selection so getValue below never meets null.
        if (atlasSeabirdsCard.countShipFollowers == null) {
            atlasSeabirdsCard.countShipFollowers = CountFollowers.NOT_INCLUDED;
        }
        // The enum's int value is used directly as the spinner position, and getEnumFromInt turns
        // the position back, so value and position are treated as one index into the values()
        // order.
        countFollowersIn.setSelection(atlasSeabirdsCard.countShipFollowers.getValue());
        countFollowersIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                atlasSeabirdsCard.countShipFollowers = CountFollowers.getEnumFromInt(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        List<String> positionList = getPositionLabels();
        ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, positionList );
        positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        positionIn.setAdapter(positionAdapter);
        positionIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                view.performClick();
                return true;
            }
        });
        // The position is stored as a string; a missing one becomes MONKEY_BRIDGE's string before
        // it is converted to a spinner index.
        if (atlasSeabirdsCard.positionOnVessel == null) {
            atlasSeabirdsCard.positionOnVessel = PositionOnVessel.MONKEY_BRIDGE.getValue();
        }
        // getIntFromString and getStringFromInt convert between the stored string and the position
        // in the PositionOnVessel.values() label list.
        positionIn.setSelection(PositionOnVessel.getIntFromString(atlasSeabirdsCard.positionOnVessel));
        positionIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                atlasSeabirdsCard.positionOnVessel = PositionOnVessel.getStringFromInt(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The text is set before the watcher is added, so loading the stored id does not run the
        // watcher.
        if (atlasSeabirdsCard.observer1Id != null) {
            observerOneIn.setText(String.valueOf(atlasSeabirdsCard.observer1Id));
        }
        observerOneIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: "42" stores 42. A cleared field leaves observer1Id as it was, so the id
                // can't be unset from this field.
                String llUidStr = editable.toString();
                if (!TextUtils.isEmpty(llUidStr)) {
                    try {
                        Integer llUid = Integer.valueOf(llUidStr);
                        atlasSeabirdsCard.observer1Id = llUid;
                    } catch (NumberFormatException e) {
                        // Text that does not parse keeps the previous observer1Id.
                    }
                }
            }
        });

        if (atlasSeabirdsCard.observer2Id != null) {
            observerTwoIn.setText(String.valueOf(atlasSeabirdsCard.observer2Id));
        }
        observerTwoIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rules as observer one: empty text keeps the old id, and so does text that
                // does not parse.
                String llUidStr = editable.toString();
                if (!TextUtils.isEmpty(llUidStr)) {
                    try {
                        Integer llUid = Integer.valueOf(llUidStr);
                        atlasSeabirdsCard.observer2Id = llUid;
                    } catch (NumberFormatException e) {
                        // Text that does not parse keeps the previous observer2Id.
                    }
                }
            }
        });

        // As with the observers, the stored id is shown first and the watcher attached afterwards.
        if (atlasSeabirdsCard.cruiseId != null) {
            cruiseIn.setText(String.valueOf(atlasSeabirdsCard.cruiseId));
        }
        cruiseIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text keeps the previous cruiseId, and so does text that does not parse as
                // an int.
                String cruiseIdStr = editable.toString();
                if (!TextUtils.isEmpty(cruiseIdStr)) {
                    try {
                        Integer cruiseIdInt = Integer.valueOf(cruiseIdStr);
                        atlasSeabirdsCard.cruiseId = cruiseIdInt;
                    } catch (NumberFormatException e) {
                        // Keep the previous cruiseId.
                    }
                }
            }
        });
    }

    /**
     * Acts only inside TripCardActivity and returns true so the home item counts as handled; in
     * any other host it returns false and the caller falls back to the superclass.
     */
    private boolean finishCancelled() {
        if (getActivity() instanceof TripCardActivity) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Called from onCreateView when no card was passed in.
     */
    private void createNewTripCard() {
        RalrodexApplication ralrodex = RalrodexApplication.getInstance();
        boolean isAtlassing = ralrodex.isAtlassingMode();
        // A new card takes the application's atlassing mode flag and the current time.
        this.tripCard = new TripCard(isAtlassing, new Date());
    }

    /**
     * Called after saveTripCard. Inside TripCardActivity it finishes with RESULT_OK, adding the
     * card under "tripCard" only for a new card; in edit mode the intent has no extras. Other
     * hosts get onTripCardSavedWithEdit with the card and the flag.
     */
    private void returnTripCard() {
        if (getActivity() instanceof TripCardActivity) {
            Intent result = new Intent();
            if (!editMode) {
                result.putExtra("tripCard", tripCard);
            }

            getActivity().setResult(getActivity().RESULT_OK, result);
            getActivity().finish();
        } else {
            doneListener.onTripCardSavedWithEdit(tripCard, editMode);
        }
    }

    /**
     * Builds one label per value in arcFromBowValues, in the same order, from a string resource
     * named "arc_from_bow_" plus the value; a value of 5 looks up arc_from_bow_5. getIdentifier
     * returns 0 when no such resource exists, and then the bare number is used and an error is
     * logged.
     */
    private List<String> getArcFromBowLabels() {
        List<String> labels = new ArrayList<>();
        for (int enumInt : AtlasSeabirdsCard.arcFromBowValues) {
            int resIntId = getResources().getIdentifier(
                    "arc_from_bow_" + enumInt,
                    "string",
                    requireActivity().getPackageName());
            String localizedString;

            if (resIntId != 0) {
                localizedString = getResources().getString(resIntId);
            } else {
                localizedString = String.valueOf(enumInt);
                ContextLogger.getInstance(getActivity()).e(TAG, "Error finding string resource for enum: " + enumInt);
            }
            labels.add(localizedString);
        }
        return labels;
    }

    /**
     * Same lookup as the arc labels, with the "count_distance_" prefix over countDistanceValues.
     */
    private List<String> getCountDistanceLabels() {
        List<String> labels = new ArrayList<>();
        for (int enumInt : AtlasSeabirdsCard.countDistanceValues) {
            int resIntId = getResources().getIdentifier(
                    "count_distance_" + enumInt,
                    "string",
                    requireActivity().getPackageName());
            String localizedString;

            if (resIntId != 0) {
                localizedString = getResources().getString(resIntId);
            } else {
                localizedString = String.valueOf(enumInt);
                ContextLogger.getInstance(requireActivity()).e(TAG, "Error finding string resource for enum: " + enumInt);
            }
            labels.add(localizedString);
        }
        return labels;
    }

    /**
     * One label per constant, in declaration order, which is the order the spinner positions map
     * to.
     */
    private List<String> getCountFollowersLabels() {
        List<String> labels = new ArrayList<>();
        for (CountFollowers cf : CountFollowers.values()) {
            labels.add(cf.getLabel(requireActivity()));
        }
        return labels;
    }

    /**
     * One label per PositionOnVessel constant, in declaration order, matching the position
     * conversions in bindAtlasSeabirdsFields.
     */
    private List<String> getPositionLabels() {
        List<String> labels = new ArrayList<>();
        for (PositionOnVessel pv : PositionOnVessel.values()) {
            labels.add(pv.getLabel(requireActivity()));
        }
        return labels;
    }

    /**
     * Stamps the user's email on the trip card and persists it before the protocol card, whose
     * tripCardId is read from tripCard.id afterwards. The protocol card is written only for Atlas
     * Seabirds trips that have a bound card.
     */
    private void saveTripCard() {
        tripCard.email = RalrodexApplication.getInstance().getEmail();
        TripCard.addOrUpdateTripCard(getContext(), tripCard);
        // Creates the Dashboard with the app email when none exists yet, so the location lookup
        // below can find one.
        if (Dashboard.getInstance() == null) {
            Dashboard.newInstance(requireContext(), RalrodexApplication.getInstance().getEmail());
        }

        if (atlasSeabirdsCard != null && tripCard.isAtlasSeabirds) {
            atlasSeabirdsCard.tripCardId = tripCard.id;
            atlasSeabirdsCard.email = RalrodexApplication.getInstance().getEmail();
            // startTime is set only on the first save; later saves keep it.
            if (atlasSeabirdsCard.startTime == null) {
                atlasSeabirdsCard.startTime = new Date();
            }

            // Start coordinates are filled only while null and only when the Dashboard has a
            // location, so the first known position is kept across saves.
            if (Dashboard.getInstance() != null && Dashboard.getInstance().hasLocation()) {
                if (atlasSeabirdsCard.startLocationLatitude == null) {
                    atlasSeabirdsCard.startLocationLatitude = Dashboard.getInstance().getLatitude();
                }
                if (atlasSeabirdsCard.startLocationLongitude == null) {
                    atlasSeabirdsCard.startLocationLongitude = Dashboard.getInstance().getLongitude();
                }
            }

            AtlasSeabirdsCard.addOrUpdate(getContext(), atlasSeabirdsCard);
            AtlasSeabirdsCard.updateAllCardDetails(getContext(), atlasSeabirdsCard);
        }
        // Only a status change triggers updateTripCard on the application.
        if (stateChanged && getActivity() != null) {
            RalrodexApplication.getInstance().updateTripCard(tripCard);
        }
        // Runs after every save, in either host.
        doneListener.onTripCardSaved(tripCard);
    }

    /**
     * Fails fast with a ClassCastException naming the context when the host does not implement
     * TripCardDoneListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            doneListener = (TripCardDoneListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTripCardDoneListener");
        }
    }

    /**
     * Turns on the options menu and takes arguments from the activity's intent extras when hosted
     * by TripCardActivity, otherwise from the fragment arguments. With no arguments, editMode
     * stays false and tripCard stays null, so onCreateView creates a new card.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = null;
        if (getActivity() instanceof TripCardActivity) {
            args = getActivity().getIntent().getExtras();
        } else {
            args = getArguments();
        }
        if (args != null) {
            editMode = args.getBoolean("tripCardEdit", false);
            // Read under "tripCard", the same key returnTripCard uses for its result.
            tripCard = args.getParcelable("tripCard");
        }
    }

    /**
     * The menu is added here only inside TripCardActivity; other hosts get the same menu on the
     * fragment's own toolbar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() instanceof TripCardActivity) {
            inflater.inflate(R.menu.menu_trip_card, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_trip_card, container, false);

        // The fragment's toolbar is shown and wired only outside TripCardActivity; there it
        // carries the close icon and the save item, and inside the activity it is hidden.
        Toolbar appBar = rootView.findViewById(R.id.toolbar);
        if (appBar != null) {
            if (!(getActivity() instanceof TripCardActivity)) {
                appBar.setVisibility(View.VISIBLE);
                appBar.setNavigationIcon(R.drawable.ic_close_white);
                appBar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doneListener.onCloseRequested();
                    }
                });
                appBar.inflateMenu(R.menu.menu_trip_card);
                appBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        // An empty name shows the error and consumes the click without saving;
                        // otherwise the card is saved and then returned.
                        if (itemId == R.id.menu_save) {
                            if (TextUtils.isEmpty(tripCard.name)) {
                                nameInputLayout.setError(getString(R.string.error_trip_name_required));
                                nameInputLayout.setErrorEnabled(true);
                                return true;
                            }
                            saveTripCard();
                            returnTripCard();
                            return true;
                        }
                        return false;
                    }
                });
                // The title depends on editMode.
                appBar.setTitle(editMode ? R.string.edit_trip_card : R.string.title_activity_trip_card);
            } else {
                appBar.setVisibility(View.GONE);
            }
        }

        // Records whether the card was made here; new cards hide the status section and the
        // protocol section.
        boolean newTripCard = false;
        if (tripCard == null) {
            createNewTripCard();
            newTripCard = true;
        }

        nameInputLayout = rootView.findViewById(R.id.trip_name_input_layout);
        SwitchCompat atlassingIn = rootView.findViewById(R.id.trip_atlassing);
        final View atlasSeabirdsContainer = rootView.findViewById(R.id.atlas_seabirds_container);
        SwitchCompat atlasSeabirdsIn = rootView.findViewById(R.id.trip_atlas_seabirds);
        EditText tripNameIn = rootView.findViewById(R.id.trip_name);
        View statusContainer = rootView.findViewById(R.id.trip_state_container);
        RadioGroup statusIn;

        // The name is set before the watcher is added, so loading it does not run the watcher.
        tripNameIn.setText(tripCard.name);
        tripNameIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String tripName = editable.toString();
                // Empty text shows the error and leaves tripCard.name as it was; any other text is
                // copied into the card and clears the error.
                if (TextUtils.isEmpty(tripName)) {
                    nameInputLayout.setError(getString(R.string.error_trip_name_required));
                    nameInputLayout.setErrorEnabled(true);
                } else {
                    tripCard.name = tripName;
                    nameInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Editing an Atlas Seabirds card locks both mode switches.
        if (editMode) {
            if (tripCard.isAtlasSeabirds) {
                atlassingIn.setEnabled(false);
                atlasSeabirdsIn.setEnabled(false);
            }
        }

        atlassingIn.setChecked(tripCard.isAtlassing);
        // Turning either mode switch on disables the other, and turning it off enables the other
        // again.
        atlassingIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(buttonView);
                tripCard.isAtlassing = isChecked;
                atlasSeabirdsIn.setEnabled(!isChecked);
            }
        });

        atlasSeabirdsIn.setChecked(tripCard.isAtlasSeabirds);
        // Each toggle, on or off, calls bindAtlasSeabirdsFields, which reloads atlasSeabirdsCard
        // from storage or as a blank card, so values picked before the toggle are replaced.
        atlasSeabirdsIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(buttonView);
                tripCard.isAtlasSeabirds = isChecked;
                atlassingIn.setEnabled(!isChecked);
                atlasSeabirdsContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                bindAtlasSeabirdsFields(rootView);
            }
        });

        // A new card starts with the protocol section hidden until the Atlas Seabirds switch is
        // turned on.
        if (newTripCard) {
            statusContainer.setVisibility(View.GONE);
            atlasSeabirdsContainer.setVisibility(View.GONE);
        } else {
            statusIn = (RadioGroup) rootView.findViewById(R.id.trip_state);
            int resId;
            // A null hidden counts as not hidden; hidden wins over parked, and a card that is
            // neither hidden nor ended shows as active.
            if (tripCard.hidden != null && tripCard.hidden) {
                resId = R.id.trip_hidden;
            } else if (tripCard.hasEnded) {
                resId = R.id.trip_parked;
            } else {
                resId = R.id.trip_active;
            }
            // The group is checked before its listener is set, so the initial state does not set
            // stateChanged.
            statusIn.check(resId);
            statusIn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Hidden and parked both mark the trip ended and stamp the current time as
                    // endDate on each selection; active clears endDate.
                    if (checkedId == R.id.trip_hidden) {
                        tripCard.hidden = true;
                        tripCard.hasEnded = true;
                        tripCard.endDate = new Date();
                    } else if (checkedId == R.id.trip_parked) {
                        tripCard.hidden = false;
                        tripCard.hasEnded = true;
                        tripCard.endDate = new Date();
                        // parking marks the state as changed
                        stateChanged = true;
                        return;
                    } else {
                        tripCard.hidden = false;
                        tripCard.hasEnded = false;
                        tripCard.endDate = null;
                    }
                    // Hidden and active selections mark the state as changed, so saveTripCard
                    // calls updateTripCard.
                    stateChanged = true;
                }
            });

            // For existing cards the protocol section is shown and bound only in edit mode.
            if (editMode) {
                atlasSeabirdsContainer.setVisibility(View.VISIBLE);
                bindAtlasSeabirdsFields(rootView);
            } else {
                atlasSeabirdsContainer.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Acts only inside TripCardActivity: home cancels the activity, and save checks the name the
     * same way as the toolbar handler before saving and returning. Everything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() instanceof TripCardActivity) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                return finishCancelled();
            } else if (itemId == R.id.menu_save) {
                if (TextUtils.isEmpty(tripCard.name)) {
                    nameInputLayout.setError(getString(R.string.error_trip_name_required));
                    nameInputLayout.setErrorEnabled(true);
                    return true;
                }
                saveTripCard();
                returnTripCard();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Syncs one trip card with the given access token, building a fresh GenericTwoWaySync on
     * every run.
     */
    public static class TripCardSyncTask implements Runnable {
        /**
         * Set once in the constructor and not changed afterwards.
         */
        private TripCard tripCard;
        private String accessToken;

        /**
         * Package-private, so only code in this package can create a task.
         */
        TripCardSyncTask(TripCard tripCard, String accessToken) {
            this.tripCard = tripCard;
            this.accessToken = accessToken;
        }

        @Override
        public void run() {
            // Hands the token and card to syncItem; the three strings and TripCard.class go to
            // GenericTwoWaySync unchanged.
            new GenericTwoWaySync<TripCard>(
                    "tripCard",
                    "lastTripCardPost",
                    "lastTripCardUpdate",
                    TripCard.class)
                    .syncItem(accessToken, tripCard);
        }
    }
}
