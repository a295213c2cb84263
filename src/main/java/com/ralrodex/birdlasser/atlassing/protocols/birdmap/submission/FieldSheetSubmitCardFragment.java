/*
 * Builds the card that summarises a field sheet submission and lets the user edit it. Every value
 * is read from, and written straight back into, the FieldSheet that the host activity returns
 * through FieldSheetCardCallback. The callback is set in onAttach, so it must run before
 * onCreateView. Each input is filled from the model first, and only then gets a listener that
 * copies later user edits back. When the view is built, some values are derived and stored: the
 * end date, default observer name and number, and a location name. Species count, live pentad time
 * and calculated survey time are shown for display only.
 */
package com.ralrodex.birdlasser.atlassing.protocols.birdmap.submission;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.customtimepicker.CustomTimePickerDialog;
import com.ralrodex.birdlasser.common.customtimepicker.TimePicker;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetTimer;
import com.ralrodex.common.protocol.fieldsheet.LocatioName;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * This fragment contains the card style report of a field sheet submission. The activity it is
 * attached to must implement the {@link FieldSheetCardCallback}.
 */
public class FieldSheetSubmitCardFragment extends Fragment {

    /**
     * True while the two-hour warning dialog is pending. While it is set, a repeated full-protocol
     * selection clears it instead of opening a second dialog; the Yes, No and cancel handlers each
     * reset it.
     */
    private boolean confirmingFullProtocol;
    /**
     * Host activity cast in onAttach; every read and write of the field sheet goes through it.
     */
    private FieldSheetCardCallback callback;
    /**
     * Starts from the model's start time so the picker opens there; the picker only replaces hour,
     * minute and second, so the date part of startTime is kept.
     */
    private Calendar startTimeCalendar;

    public FieldSheetSubmitCardFragment() {
        // Required empty public constructor
    }

    /**
     * Compute the end date based on the set end date and dates of individual records. The end date
     * is the entire day of the {@link Record#date}, based on local time.
     *
     * @return the current end date
     */
    private Date computeEndDate() {
        // The starting value is not moved to the end of its own day. It must be non-null, because
        // before() is called on it.
        Date endDate = callback.getFieldSheet().endDate;

        for (Record record : callback.getFieldSheet().records) {
            // A record counts only if it is later than the current end. Example: end is 10:00 on
            // day 5, a record is at 14:00 on day 5 and another on day 6. The first record moves
            // the end to the end of day 5, then the second moves it to the end of day 6. Records
            // earlier than the end change nothing.
            if (endDate.before(record.date)) {
                endDate = FieldSheetCalculations.getEndOfDay(record.date);
            }
        }

        return endDate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the callback fails here with a message naming its
            // class, rather than later at the first model access.
            callback = (FieldSheetCardCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement FieldSheetSubmitCardFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_field_sheet_submit_card, container, false);

        // Pentad Square
        final EditText pentadSquareView = root.findViewById(R.id.pentad);
        // The pentad is display text only; no listener writes edits back to the model.
        pentadSquareView.setText(callback.getFieldSheet().pentad);

        // Start Date
        final EditText startDateView = root.findViewById(R.id.start_date);
        startDateView.setText(DateUtils.getPrettyDateOnly(requireActivity(), callback.getFieldSheet().startDate));

        // Start Time
        final EditText startTimeView = root.findViewById(R.id.start_time);
        startTimeView.setText(DateUtils.getPrettyTimeOnly(requireContext(), callback.getFieldSheet().startTime));

        startTimeCalendar = Calendar.getInstance();
        // Read once, when the view is created, to seed both the calendar and the picker's initial
        // hour, minute and second.
        startTimeCalendar.setTime(callback.getFieldSheet().startTime);

        // Initialize the time picker dialog
        final CustomTimePickerDialog startTimePickerDialog = new CustomTimePickerDialog(requireContext(), new CustomTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute, int seconds) {
                startTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTimeCalendar.set(Calendar.MINUTE, minute);
                startTimeCalendar.set(Calendar.SECOND, seconds);

                // Update the text and model every time we change it
                callback.getFieldSheet().startTime = startTimeCalendar.getTime();
                // The model is written before the text is refreshed, so the label always shows the
                // stored value.
                startTimeView.setText(DateUtils.getPrettyTimeOnly(requireContext(), callback.getFieldSheet().startTime));
            }

            // Listen for the time to be set
        }, startTimeCalendar.get(Calendar.HOUR_OF_DAY),
                startTimeCalendar.get(Calendar.MINUTE),
                startTimeCalendar.get(Calendar.SECOND),
                DateFormat.is24HourFormat(requireContext()));

        // When clicked, show the time picker dialog
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimePickerDialog.show();
            }
        });

        // End Date
        final EditText endDateView = root.findViewById(R.id.end_date);
        // Recomputed and written back into the model each time the view is created, so records
        // added since then can push the end date later.
        callback.getFieldSheet().endDate = computeEndDate();
        endDateView.setText(DateUtils.getPrettyDateOnly(requireContext(), callback.getFieldSheet().endDate));

        // Type of protocol
        final RadioGroup protocolGroup = root.findViewById(R.id.protocol);
        // Switching on a String requires classification to be non-null. Any value other than "full
        // protocol", including "adhoc", shows the ad hoc option.
        switch (callback.getFieldSheet().classification) {
            case "full protocol":
                // The initial check happens before the change listener is attached at 154, so
                // restoring the saved value does not trigger the duration check or rewrite the
                // model.
                protocolGroup.check(R.id.protocol_full);
                break;
            case "adhoc":
            default:
                protocolGroup.check(R.id.protocol_adhoc);
        }

        protocolGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.protocol_adhoc:
                        callback.getFieldSheet().classification = "adhoc";
                        break;
                    case R.id.protocol_full:
                        // Survey duration is in seconds, so it is compared against 7200 (two
                        // hours).
                        long duration = callback.getSurveyDuration();

                        // A full protocol needs at least two hours (in seconds)
                        if (duration < 7200L) {
                            // Below two hours the model is not changed yet. The radio button is
                            // already on full, but classification keeps its old value until the
                            // dialog is answered. Example: 5400 s (1.5 h) opens the dialog, while
                            // exactly 7200 s goes straight to the else branch at 206.
                            if (!confirmingFullProtocol) {
                                confirmingFullProtocol = true;

                                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                builder.setTitle(R.string.common_are_you_sure);
                                builder.setMessage(R.string.protocol_wanring_less_than_two_hours)
                                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                callback.getFieldSheet().classification = "full protocol";
                                                // Full is already the checked button here, so this
                                                // call only keeps the view and the model in step
                                                // after confirmation.
                                                protocolGroup.check(R.id.protocol_full);

                                                confirmingFullProtocol = false;
                                            }
                                        })
                                        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                callback.getFieldSheet().classification = "adhoc";
                                                // Moving the check to ad hoc makes the listener run
                                                // again with the ad hoc id, which also writes
                                                // "adhoc".
                                                protocolGroup.check(R.id.protocol_adhoc);

                                                confirmingFullProtocol = false;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                confirmingFullProtocol = false;
                                                // Checking ad hoc fires this listener again with the
                                                // ad hoc id, which writes "adhoc" to the model.
                                                protocolGroup.check(R.id.protocol_adhoc);
                                            }
                                        })
                                        .create();

                                builder.show();
                            } else {
                                // Reached only when the flag is already set; it is cleared and no
                                // dialog is shown.
                                confirmingFullProtocol = false;
                            }
                        } else {
                            // Two hours or more need no confirmation, so the model is updated at
                            // once.
                            callback.getFieldSheet().classification = "full protocol";
                        }

                        break;
                }
            }
        });

        // Observer Name
        final String observerName = RalrodexApplication.getInstance().getObserverName();
        final EditText observerNameView = root.findViewById(R.id.observer_name);

        // TextUtils.isEmpty treats both null and "" as missing. In that case the app-wide observer
        // name is shown and also stored in the model, so a submission left untouched still carries
        // a name.
        if (TextUtils.isEmpty(callback.getFieldSheet().observerName)) {
            observerNameView.setText(observerName);
            callback.getFieldSheet().observerName = observerName;
        } else {
            observerNameView.setText(callback.getFieldSheet().observerName);
        }

        // Attached after setText, so seeding the field does not fire it. Each keystroke stores the
        // full text; clearing the field stores "" rather than null.
        observerNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                callback.getFieldSheet().observerName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });

        // Birdlasser ID
        final String birdlasserId = RalrodexApplication.getInstance().getObserverNumber();
        final EditText observerNumberView = root.findViewById(R.id.observer_number);

        // Same seeding rule as the observer name: an empty model value is replaced by the app-wide
        // observer number.
        if (TextUtils.isEmpty(callback.getFieldSheet().observerNumber)) {
            observerNumberView.setText(birdlasserId);
            callback.getFieldSheet().observerNumber = birdlasserId;
        } else {
            observerNumberView.setText(callback.getFieldSheet().observerNumber);
        }

        // Like the name watcher, this stores "" when the field is cleared.
        observerNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                callback.getFieldSheet().observerNumber = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });

        // Additional Observers
        final EditText additionalObserversView = root.findViewById(R.id.observer_additional);
        additionalObserversView.setText(callback.getFieldSheet().additionalObservers);
        additionalObserversView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();

                // Unlike name and number, an emptied field is stored as null, so the model never
                // holds "" here.
                if (TextUtils.isEmpty(text)) {
                    callback.getFieldSheet().additionalObservers = null;
                } else {
                    callback.getFieldSheet().additionalObservers = text;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });

        // Include Nights
        final CheckBox includeNightsView = (AppCompatCheckBox) root.findViewById(R.id.include_nights);
        // Set before the listener is attached, so restoring the saved state causes no write back.
        includeNightsView.setChecked(callback.getFieldSheet().includesNights);
        includeNightsView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callback.getFieldSheet().includesNights = isChecked;
            }
        });

        // All habitats covered
        final CheckBox allHabitatsCoveredView = (AppCompatCheckBox) root.findViewById(R.id.all_habitats);
        // Same order as the nights box: restore first, then listen.
        allHabitatsCoveredView.setChecked(callback.getFieldSheet().allHabitatsCovered);
        allHabitatsCoveredView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callback.getFieldSheet().allHabitatsCovered = isChecked;
            }
        });

        // Location name
        final EditText locationNameView = root.findViewById(R.id.location_name);
        // A missing location name is derived from the pentad and saved into the model before it is
        // shown, so the default is submitted even if the user never edits the field.
        callback.getFieldSheet().locationName = TextUtils.isEmpty(callback.getFieldSheet().locationName)
                ? LocatioName.getNameFromPentad(getContext(), callback.getFieldSheet().pentad)
                : callback.getFieldSheet().locationName;

        locationNameView.setText(callback.getFieldSheet().locationName);
        locationNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();

                // As with additional observers, clearing the field stores null.
                if (TextUtils.isEmpty(text)) {
                    callback.getFieldSheet().locationName = null;
                } else {
                    callback.getFieldSheet().locationName = text;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });

        // Species Count
        final EditText speciesCountView = root.findViewById(R.id.species_count);
        // Display only. The count comes from totalSpecies, and this view never changes it.
        speciesCountView.setText(String.valueOf(callback.getFieldSheet().totalSpecies));

        // Time inside pentad
        final EditText timeInPentadView = root.findViewById(R.id.time_in_pentad);
        // Looked up by the field sheet's id. When no timer exists, the time shown stays 0.
        final FieldSheetTimer timer = FieldSheetTimer.getFieldSheetTimer(requireContext(), callback.getFieldSheet().id);
        long time = 0;

        // If we have a timer, let's use that since it's a *live* value
        if (timer != null) {
            // Time already spent in the pentad, in milliseconds, since it is summed with
            // System.currentTimeMillis differences.
            time = timer.timeInPentad;

            // If the timer is still in the pentad, add the time since it entered
            if (timer.timeEnteredPentad > 0) {
                // A positive entry time means the observer is still inside the pentad, so the time
                // since entering is added. Example: 3,600,000 ms stored plus 600,000 ms since
                // entry shows 4,200,000 ms (70 minutes). The sum is taken once, when the view is
                // created, and does not tick.
                time += System.currentTimeMillis() - timer.timeEnteredPentad;
            }
        }

        timeInPentadView.setText(DateUtils.getPrettyTimeSpent(time, getResources().getString(R.string.common_pentad_time)));

        // Calculated time in Pentad
        final EditText calculatedTimeInPentadView = root.findViewById(R.id.calculated_time_in_pentad);
        // Survey duration is in seconds and the formatter takes milliseconds. Example: 7200 s
        // becomes 7,200,000 ms.
        long calculatedTime = callback.getSurveyDuration() * 1000L;
        calculatedTimeInPentadView.setText(DateUtils.getPrettyTimeSpent(calculatedTime, getResources().getString(R.string.common_pentad_time)));

        TextView calculatedTimeInPentadInfo = root.findViewById(R.id.calculated_time_in_pentad_info);
        // The note string is parsed as HTML.
        calculatedTimeInPentadInfo.setText(Html.fromHtml(getString(R.string.field_sheet_protocol_note)));
        // Without a LinkMovementMethod, links in the parsed note would show but not respond to
        // taps.
        calculatedTimeInPentadInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // Returned unattached, since the layout was inflated with attachToRoot false.
        return root;
    }

    /////////////////////////////////
    // START: FieldSheetCardCallback
    /////////////////////////////////

    /**
     * The interface to use when interacting with this fragment. The Activity this fragment is used
     * in must implement this interface.
     */
    public interface FieldSheetCardCallback {
        /**
         * Get the model containing the current submission.
         *
         * @return the current field sheet
         */
        FieldSheet getFieldSheet();

        /**
         * Get the total survey duration for the survey.
         *
         * @return the time the survey spanned in seconds
         */
        long getSurveyDuration();
    }

    ///////////////////////////////
    // END: FieldSheetCardCallback
    ///////////////////////////////
}
