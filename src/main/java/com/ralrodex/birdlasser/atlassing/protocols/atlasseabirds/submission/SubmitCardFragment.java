/*
 * Shows and edits the header fields of an atlas seabirds card that the host activity supplies
 * through Callback. onAttach captures the host, and onCreateView runs one setup method per group
 * of fields. Each setup copies the card's current value into its view; for editable text fields it
 * then attaches a TextWatcher that parses the text and writes it back into the card. Protocol
 * type, times and the four spinners are disabled, but the spinner setups still write defaults into
 * null card fields. Each access calls getCard() again rather than caching the card, so edits go to
 * whatever card the host returns at that moment.
 */
package com.ralrodex.birdlasser.atlassing.protocols.atlasseabirds.submission;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;
import com.ralrodex.common.protocol.atlasseabirds.CountFollowers;
import com.ralrodex.common.protocol.atlasseabirds.CountType;
import com.ralrodex.common.protocol.atlasseabirds.PositionOnVessel;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubmitCardFragment extends Fragment {
    private static final String LOG_TAG = SubmitCardFragment.class.getSimpleName();

    private Callback callback;

    public interface Callback {
        AtlasSeabirdsCard getCard();
    }

    /**
     * Splits on any character that is not a word character, dot or minus, drops the empty pieces,
     * and range-checks the first two pieces as latitude in [-90, 90] and longitude in [-180, 180].
     * For "45.5, 200" the split gives "45.5", "" and "200". The empty piece is removed, latitude
     * 45.5 passes and longitude 200 fails, so the result is false. Callers invoke this only after
     * the pattern match, so both pieces are numbers.
     */
    private boolean isValidCoordinate(String coordinate) {
        String[] splitLocations = coordinate.split("[^\\w.-]");
        List<String> locations = new ArrayList<>(Arrays.asList(splitLocations));
        locations.removeAll(Arrays.asList("", null));
        double latitude = Double.valueOf(locations.get(0));
        double longitude = Double.valueOf(locations.get(1));

        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    private void setupCruiseName(View view) {
        final TextInputEditText cruiseName = view.findViewById(R.id.atlas_seabirds_cruise_name);

        // The field is filled before the watcher is added, so setting the text here does not
        // trigger parsing.
        if(callback.getCard().cruiseId != null) {
            cruiseName.setText(String.valueOf(callback.getCard().cruiseId));
        }

        cruiseName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String contents = s.toString();
                // Clearing the field leaves the previous cruiseId in the card. Non-empty text is
                // stored only if it is an integer that fits in an int.
                if (!TextUtils.isEmpty(contents)) {
                    try {
                        callback.getCard().cruiseId = Integer.valueOf(contents);
                    } catch (NumberFormatException e) {
                        // Keep the previous cruiseId.
                    }
                }
            }
        });
    }

    private void setupLocations(View view) {
        final TextInputEditText startLocation = view.findViewById(R.id.atlas_seabirds_start_location);

        // Both halves must be set before the field is filled. The text comes from
        // StringUtils.locationToString in the common_location format. Because the watcher is added
        // afterwards, this filled-in text is not checked against the pattern below.
        if(callback.getCard().startLocationLatitude != null && callback.getCard().startLocationLongitude != null) {
            String latitudeDMS = StringUtils.locationToString(callback.getCard().startLocationLatitude);
            String longitudeDMS = StringUtils.locationToString(callback.getCard().startLocationLongitude);

            startLocation.setText(
                    getString(R.string.common_location, latitudeDMS, longitudeDMS));
        }
        startLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String locationString = s.toString();

                // Accepts only "lat,lon" decimals, each with an optional minus sign, and optional
                // whitespace after the comma, e.g. "-33.9, 18.4". The && short-circuits, so
                // isValidCoordinate runs only on text that already matches. Anything else,
                // including an empty field, shows an error and leaves the card's previous start
                // coordinates unchanged.
                if(locationString.matches("^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$") && isValidCoordinate(locationString)) {
                    startLocation.setError(null);

                    // Same split as isValidCoordinate: "-33.9, 18.4" yields latitude -33.9 and
                    // longitude 18.4 once the empty piece is removed.
                    String[] splitLocations = locationString.split("[^\\w.-]");
                    List<String> locations = new ArrayList<>(Arrays.asList(splitLocations));
                    locations.removeAll(Arrays.asList("", null));
                    double latitude = Double.valueOf(locations.get(0));
                    double longitude = Double.valueOf(locations.get(1));
                    // Latitude and longitude are replaced together, and only after both have
                    // parsed and passed the range check.
                    callback.getCard().startLocationLatitude = latitude;
                    callback.getCard().startLocationLongitude = longitude;

                } else {
                    startLocation.setError(getResources().getString(R.string.error_invalid_location));
                }
            }
        });

        // The end location mirrors the start location, with the same filling, pattern and range
        // check, but it writes the end coordinates.
        final TextInputEditText endLocation = view.findViewById(R.id.atlas_seabirds_end_location);

        if(callback.getCard().endLocationLatitude != null && callback.getCard().endLocationLongitude != null) {
            String latitudeDMS = StringUtils.locationToString(callback.getCard().endLocationLatitude);
            String longitudeDMS = StringUtils.locationToString(callback.getCard().endLocationLongitude);

            endLocation.setText(
                    getString(R.string.common_location, latitudeDMS, longitudeDMS));
        }
        endLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String locationString = s.toString();

                if(locationString.matches("^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$") && isValidCoordinate(locationString)) {
                    endLocation.setError(null);
                    String[] splitLocations = locationString.split("[^\\w.-]");
                    List<String> locations = new ArrayList<>(Arrays.asList(splitLocations));
                    locations.removeAll(Arrays.asList("", null));
                    double latitude = Double.valueOf(locations.get(0));
                    double longitude = Double.valueOf(locations.get(1));
                    callback.getCard().endLocationLatitude = latitude;
                    callback.getCard().endLocationLongitude = longitude;
                } else
                    endLocation.setError(getResources().getString(R.string.error_invalid_location));
            }
        });
    }

    private void setupObservers(View view) {
        final TextInputEditText observer1 = view.findViewById(R.id.atlas_seabirds_observer_1);
        final TextInputEditText observer2 = view.findViewById(R.id.atlas_seabirds_observer_2);

        // Observer ids are integers shown as plain numbers. As with the other fields, each field
        // is filled before its watcher is added.
        if(callback.getCard().observer1Id != null) {
            observer1.setText(String.valueOf(callback.getCard().observer1Id));
        }
        observer1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String contents = s.toString();
                // An emptied field keeps the previous observer id. Non-empty text is stored only
                // if it parses as an int.
                if (!TextUtils.isEmpty(contents)) {
                    try {
                        callback.getCard().observer1Id = Integer.valueOf(contents);
                    } catch (NumberFormatException e) {
                        // Keep the previous observer id.
                    }
                }
            }
        });

        if(callback.getCard().observer2Id != null) {
            observer2.setText(String.valueOf(callback.getCard().observer2Id));
        }
        observer2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String contents = s.toString();
                if (!TextUtils.isEmpty(contents)) {
                    try {
                        callback.getCard().observer2Id = Integer.valueOf(contents);
                    } catch (NumberFormatException e) {
                        // Keep the previous observer id.
                    }
                }
            }
        });
    }

    private void setupProtocolType(View view) {
        final TextInputEditText countType = view.findViewById(R.id.atlas_seabirds_protocol_type);
        // Read-only. SNAPSHOT is shown as snapshot, and any other count type, including null, as
        // transect; nothing is written back.
        countType.setEnabled(false);
        countType.setText(callback.getCard().countType == CountType.SNAPSHOT ?
                R.string.atlas_seabirds_snapshot :
                R.string.atlas_seabirds_transect);
    }

    /**
     * Builds one label per entry of arcFromBowValues, in the same order, so a list index is also a
     * spinner position. Each label is looked up by the name arc_from_bow_ followed by the value; a
     * value of 90 would look up arc_from_bow_90.
     */
    private List<String> buildArcLabels() {
        List<String> output = new ArrayList<>();
        for(int enumValue: AtlasSeabirdsCard.arcFromBowValues) {
            int resId = getResources().getIdentifier(
                    "arc_from_bow_" + String.valueOf(enumValue),
                    "string",
                    requireActivity().getPackageName());
            String value;
            // getIdentifier returns 0 when no string has that name. The error is then logged and
            // the raw number is shown, so the list still has one entry per value.
            if(resId != 0)
                value = getResources().getString(resId);
            else {
                ContextLogger.getInstance(getActivity()).
                        e(LOG_TAG, "Error finding string resource for enum: "
                                + String.valueOf(enumValue));
                value = String.valueOf(enumValue);
            }
            output.add(value);
        }
        return output;
    }

    /**
     * Labels follow CountFollowers.values() order, which is the order that spinner positions refer
     * to.
     */
    private List<String> buildFollowerLabels() {
        List<String> output = new ArrayList<>();
        for(CountFollowers countFollowers: CountFollowers.values())
            output.add(countFollowers.getLabel(requireActivity()));
        return output;
    }

    private void setupCountFollowers(View view) {
        final AppCompatSpinner spinner = view.findViewById(R.id.atlas_seabirds_count_followers);
        List<String> countFollowerList = buildFollowerLabels();

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, countFollowerList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // A missing value is filled with NOT_INCLUDED in the card itself, so the card carries a
        // value even though the spinner cannot be changed.
        if(callback.getCard().countShipFollowers == null) {
            callback.getCard().countShipFollowers = CountFollowers.NOT_INCLUDED;
        }

        // getValue() is used directly as the position. It selects the matching label only when
        // each constant's value equals its index in values().
        spinner.setSelection(callback.getCard().countShipFollowers.getValue());
        spinner.setEnabled(false);
    }

    /**
     * Same lookup as buildArcLabels, using names built from count_distance_ plus the value and the
     * raw number as a fallback.
     */
    private List<String> buildDistanceLabels() {
        List<String> output = new ArrayList<>();
        for(int enumValue: AtlasSeabirdsCard.countDistanceValues) {
            int resId = getResources().getIdentifier(
                    "count_distance_" + String.valueOf(enumValue),
                    "string",
                    requireActivity().getPackageName());
            String value;
            if(resId != 0)
                value = getResources().getString(resId);
            else {
                ContextLogger.getInstance(getActivity()).e(LOG_TAG, "Error finding string resource for enum: " + String.valueOf(enumValue));
                value = String.valueOf(enumValue);
            }
            output.add(value);
        }
        return output;
    }

    private void setupTimes(View view) {

        // Times are display only. DateUtils formats them when present, the fields stay empty when
        // they are null, and both fields are disabled with no watcher.
        final TextInputEditText startTime = view.findViewById(R.id.atlas_seabirds_start_time);
        final TextInputEditText endTime = view.findViewById(R.id.atlas_seabirds_end_time);

        if(callback.getCard().startTime != null) {
            startTime.setText(String.valueOf(DateUtils.getPrettyDateAndTime(
                    requireContext(), callback.getCard().startTime)));
        }
        startTime.setEnabled(false);

        if(callback.getCard().endTime != null) {
            endTime.setText(String.valueOf(DateUtils.getPrettyDateAndTime(
                    requireContext(), callback.getCard().endTime)));
        }
        endTime.setEnabled(false);
    }

    public void setupArc(View view) {
        final AppCompatSpinner spinner = view.findViewById(R.id.atlas_seabirds_arc);
        List<String> arcFromBowList = buildArcLabels();

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, arcFromBowList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // indexOf maps the stored value to its position in arcFromBowValues, the same list the
        // labels were built from. A null value is first replaced in the card by
        // DEFAULT_ARC_FROM_BOW, and that default is then selected.
        if(callback.getCard().arcFromBow != null)
            spinner.setSelection(AtlasSeabirdsCard.arcFromBowValues.indexOf(callback.getCard().arcFromBow));
        else {
            callback.getCard().arcFromBow = AtlasSeabirdsCard.DEFAULT_ARC_FROM_BOW;
            spinner.setSelection(AtlasSeabirdsCard.arcFromBowValues.indexOf(AtlasSeabirdsCard.DEFAULT_ARC_FROM_BOW));
        }

        spinner.setEnabled(false);
    }

    public void setupDistance(View view) {
        final AppCompatSpinner spinner = view.findViewById(R.id.atlas_seabirds_distance);
        List<String> distanceList = buildDistanceLabels();

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, distanceList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // Same pattern as setupArc, using countDistanceValues and DEFAULT_COUNT_DISTANCE.
        if(callback.getCard().countDistance != null)
            spinner.setSelection(AtlasSeabirdsCard.countDistanceValues.indexOf(callback.getCard().countDistance));
        else {
            callback.getCard().countDistance = AtlasSeabirdsCard.DEFAULT_COUNT_DISTANCE;
            spinner.setSelection(AtlasSeabirdsCard.countDistanceValues.indexOf(AtlasSeabirdsCard.DEFAULT_COUNT_DISTANCE));
        }

        spinner.setEnabled(false);
    }

    private List<String> buildPositionLabels() {
        List<String> positions = new ArrayList<>();

        for(PositionOnVessel position: PositionOnVessel.values())
            positions.add(position.getLabel(requireActivity()));

        return positions;
    }

    public void setupPosition(View view) {
        final AppCompatSpinner spinner = view.findViewById(R.id.atlas_seabirds_position);
        List<String> positionLabels = buildPositionLabels();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, positionLabels);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // The card stores the position as the value from PositionOnVessel.getValue(). A missing
        // value defaults to the value of MONKEY_BRIDGE, and getIntFromString turns the stored
        // value back into a spinner position.
        if(callback.getCard().positionOnVessel == null)
            callback.getCard().positionOnVessel = PositionOnVessel.MONKEY_BRIDGE.getValue();

        spinner.setSelection(PositionOnVessel.getIntFromString(callback.getCard().positionOnVessel));
        spinner.setEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement Callback before any setup runs, since each one calls
            // callback.getCard(). A host that does not fails here with a message naming its class.
            callback = (Callback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement AtlasSeabirdsSubmitCardFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_atlas_seabirds_submit_card, container, false);

        // Building the view already changes the card: the arc, distance, position and follower
        // setups fill any null card field with its default before the user edits anything.
        setupProtocolType(view);
        setupLocations(view);
        setupTimes(view);
        setupCruiseName(view);
        setupObservers(view);
        setupDistance(view);
        setupArc(view);
        setupPosition(view);
        setupCountFollowers(view);

        return view;
    }
}
