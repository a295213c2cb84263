/*
 * Shows the eBird export form and, when the export menu item is chosen, turns the trip card's
 * records into a CSV file that is sent through an ACTION_SEND chooser. onAttach binds the host
 * activity as the callback. onCreateView uses the callback to pre-fill the form and keeps the root
 * view for later lookups, so it must run after onAttach. On export, buildExportIntent checks the
 * form, merges record counts per species and writes one formatted line per species. It then
 * attaches the file to the intent, and shareExport launches the chooser and closes the activity.
 */
package com.ralrodex.birdlasser.export;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.InstantAutoCompleteTextView;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.protocol.cornell.HotSpot;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ExportEBirdFragment extends Fragment{
    private static final String TAG = ExportEBirdFragment.class.getSimpleName();

    /**
     * Host activity cast in onAttach; it supplies hot spots, species names and the trip card.
     */
    private ExportEBirdFragmentCallback callback;
    /**
     * Root view kept from onCreateView; buildExportIntent looks up every form field through it.
     */
    private View view;

    public interface ExportEBirdFragmentCallback{
        List<String> getLocationNames();
        String getSpeciesName(String speciesId);
        TripCard getTripCard();
        List<HotSpot> getHotSpots();
    }

    /**
     * Returns the first hot spot whose name equals the given text exactly (case-sensitive), or
     * null when none matches.
     */
    public static HotSpot findHotSpot(List<HotSpot> hotSpots, String name){
        for(HotSpot hotSpot : hotSpots){
            if(hotSpot.getLocationName().equals(name))
                return hotSpot;
        }
        return null;
    }

    /**
     * A countType of 0 is written as "X" instead of a number. All values are passed by position
     * into the export_ebird_format string, with two empty strings filling the columns between
     * species name and count.
     */
    private String formatRecord(Record record, String speciesName, String locationName, String locationLat,
                                String locationLong, String date, String time, String subnationalCode, String country,
                                String protocol, String observers, String duration, String allObservations,
                                String effortDistance, String effortArea, String comment){
        String count = "";
        if(record.countType == 0)
            count = "X";
        else
            count = String.valueOf(record.count);

        String recordComment = TextUtils.isEmpty(record.comment) ? "" : record.comment;

        return String.format(getString(R.string.export_ebird_format), speciesName, "", "", count, recordComment,
                locationName, locationLat, locationLong, date, time, subnationalCode, country,
                protocol, observers, duration, allObservations, effortDistance, effortArea, comment);
    }

    /**
     * Sums counts per species ID into the first record seen for that species, changing that
     * record's count in place. For example, A(2), A(3), B(1) becomes A(5), B(1). The output order
     * follows the HashMap, not the input.
     */
    private List<Record> mergeRecordsBySpecies(List<Record> records){
        Map<String, Record> recordsBySpecies = new HashMap<>();
        for(Record record : records){
            if(recordsBySpecies.containsKey(record.species.id)){
                Record temp = recordsBySpecies.get(record.species.id);
                temp.count = temp.count + record.count;
                recordsBySpecies.put(record.species.id, temp);
            }
            else{
                recordsBySpecies.put(record.species.id, record);
            }
        }
        return new ArrayList<>(recordsBySpecies.values());
    }

    private void writeRecords(File file, List<Record> records, String locationName, String locationLat,
                              String locationLong, String date, String time, String subnationalCode, String country,
                              String protocol, String observers, String duration, String allObservations,
                              String effortDistance, String effortArea, String comment){
        // One line per record. On IOException the error is logged and the file may be left
        // partly written; the writer is closed either way.
        try(FileWriter writer = new FileWriter(file)){
            for(Record record : records){
                // Each line repeats the same form values; only the species name, count and record
                // comment vary per record.
                writer.append(formatRecord(record, callback.getSpeciesName(record.species.id), locationName, locationLat,
                        locationLong, date, time, subnationalCode, country,
                        protocol, observers, duration, allObservations,
                        effortDistance, effortArea, comment));
                writer.append('\n');
            }
        }catch(IOException e){
            ContextLogger.getInstance(requireContext()).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Once an intent is built, the activity is finished whether or not a handler was found; a null
     * intent keeps the form open so the user can correct it.
     */
    private void shareExport(){
        Intent exportIntent = buildExportIntent();
        if(exportIntent != null){
            try{
                Intent intentPickerIntent = Intent.createChooser(exportIntent, getString(R.string.common_intent_choose_action));
                // Start the chooser only if something can handle the export
                if(exportIntent.resolveActivity(requireActivity().getPackageManager()) != null)
                    startActivity(intentPickerIntent);
                else
                    Toast.makeText(requireContext(), R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
            }
            catch(ActivityNotFoundException ex){
                Toast.makeText(requireContext(), R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
            }
            requireActivity().finish();
        }
    }

    private Intent buildExportIntent(){
        // Errors from a previous attempt are cleared before the fields are checked again.
        TextInputLayout locationNameLayout = view.findViewById(R.id.location_name_text_layout);
        locationNameLayout.setError("");
        TextInputLayout commentLayout = view.findViewById(R.id.export_comments_input_layout);
        commentLayout.setError("");

        TripCard tripCard = callback.getTripCard();
        List<Record> records = Record.getRecordsWithouUnidentified(requireContext(), tripCard.id);
        List<Record> mergedRecords = mergeRecordsBySpecies(records);
        Record firstRecord = Record.getFirstRecordInTripCard(requireContext(), tripCard.id);
        // Without a first record there is no date, time or coordinate to export, so the export
        // stops here.
        if(firstRecord == null){
            Toast.makeText(requireContext(), R.string.error_ebird_no_records, Toast.LENGTH_SHORT).show();
            return null;
        }

        InstantAutoCompleteTextView locationName = view.findViewById(R.id.location_name);
        String locationNameStr = locationName.getText().toString();
        // A match means the user picked a known hot spot; that choice controls whether coordinates
        // and region are filled below.
        HotSpot hotSpot = findHotSpot(callback.getHotSpots(), locationNameStr);

        // The duration is the time from the first record to the last element of the unmerged list.
        // For example, 10:00 to 11:35 gives 95 minutes; with zero or one record it stays 0.
        int duration = 0;
        if(records.size() > 1){
            Date lastDate= records.get(records.size()-1).date;
            long diff = lastDate.getTime() - firstRecord.date.getTime();
            duration = (int)TimeUnit.MILLISECONDS.toMinutes(diff);
        }

        // Location names over 254 characters are rejected, with the error shown on the field.
        if(locationNameStr.length() > 254){
            locationNameLayout.setError(getString(R.string.error_ebird_location_name_to_long));
            locationNameLayout.requestFocus();
            return null;
        }

        // Coordinates are written only for a custom location; a matched hot spot leaves both
        // empty.
        String latitude = hotSpot == null ? StringUtils.locationToPreciseString(firstRecord.locationLatitude) : "";
        String longitude = hotSpot == null ? StringUtils.locationToPreciseString(firstRecord.locationLongitude) : "";

        String recordDateStr = DateUtils.getLocalDateOnly_AmericanFormat(firstRecord.date, firstRecord.timeZoneOffset);
        String timeStr = DateUtils.getLocalTime(firstRecord.date, firstRecord.timeZoneOffset);

        // Region and country come from the first hot spot when no hot spot matches the name
        String subnationalCode = hotSpot == null && callback.getHotSpots() != null && callback.getHotSpots().size() > 0 ? callback.getHotSpots().get(0).getSubNationalCode1() : "";
        // Both stay empty when a hot spot matched or the hot spot list is empty.
        String countryCode = hotSpot == null && callback.getHotSpots() != null && callback.getHotSpots().size() > 0 ? callback.getHotSpots().get(0).getCountryCode() : "";

        Spinner protocolSpinner = view.findViewById(R.id.export_protocol);
        // The spinner's display text is lowercased and used directly as the protocol value.
        String protocol = protocolSpinner.getSelectedItem().toString().toLowerCase();



        TextInputEditText observerCountInput = view.findViewById(R.id.export_observer_count);
        String observerCount = observerCountInput.getText().toString();

        String durationMinutes = String.valueOf(duration);

        AppCompatCheckBox allObservationsCheckBox = view.findViewById(R.id.export_all_observations);
        // The all-observations flag is exported as "Y" or "N".
        String allObservations = allObservationsCheckBox.isChecked() ? "Y" : "N";

        TextInputEditText effortInput = view.findViewById(R.id.export_effort_distance);
        String effort = effortInput.getText().toString();

        TextInputEditText effortAreaInput = view.findViewById(R.id.export_effort_area_acres);
        String effortArea = effortAreaInput.getText().toString();

        TextInputEditText commentInput = view.findViewById(R.id.export_comments);
        String comment = commentInput.getText().toString();
        // Comments over 4000 characters are rejected in the same way as long location names.
        if(comment.length() > 4000){
            commentLayout.setError(getString(R.string.error_ebird_comment_to_long));
            commentLayout.requestFocus();
            return null;
        }

        File path;
        // App-specific external storage is used when mounted; otherwise the app's internal files
        // directory is used.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            path = requireContext().getExternalFilesDir(null); // External storage
        else
            path = requireContext().getFilesDir(); //Internal Storage

        //Create file
        try{
            // createTempFile adds generated characters between prefix and suffix, so repeated
            // exports of one trip card get distinct files.
            File file = File.createTempFile(StringUtils.toValidFileName("EBirdExport" + tripCard.name), ".csv", path);
            writeRecords(file, mergedRecords, locationNameStr, latitude, longitude, recordDateStr, timeStr, subnationalCode, countryCode,
                    protocol, observerCount, durationMinutes, allObservations, effort, effortArea, comment);

            String bodyText = "Creation of an export for eBird is in a testing phase. If you have any feedback feel free to contact us at feedback@mail.example\n\nRegards,\nThe App Team\n\n"
                    +this.getString(R.string.email_sent_via);
            String subjectText = tripCard.name+" export for eBird";

            // build the intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The attachment is added only if the file exists; a failed write can still leave a
            // partial file attached.
            if(file.exists()){
                Uri uri;
                // Below Lollipop a raw file URI is shared. Newer versions use a content URI whose
                // authority, packageName + ".bl.provider", must match a FileProvider declared for
                // the app.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    uri = Uri.fromFile(file);
                }
                else{
                    uri = FileProvider.getUriForFile(requireContext(), requireContext().getApplicationContext().getPackageName()+".bl.provider", file);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            // The mail is addressed to the app user's own address.
            String[] sendTo = {RalrodexApplication.getInstance().getEmail()};
            // message/rfc822 limits the chooser to apps that handle email.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
            intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            return intent;
        }catch(IOException e){
            // On failure the error is only logged and null is returned, so shareExport does
            // nothing and no message is shown.
            ContextLogger.getInstance(requireContext()).e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback; otherwise a ClassCastException naming
            // the offending class is thrown.
            callback = (ExportEBirdFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement ExportEBirdFragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks, and so the export action, would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_export_ebird, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_export_ebird, container, false);
        InstantAutoCompleteTextView locationName = view.findViewById(R.id.location_name);
        locationName.setShowAlways(true);
        // The first hot spot name is pre-filled, so by default findHotSpot matches and coordinates
        // are left empty in the export.
        if(callback.getHotSpots().size() != 0){
            locationName.setText((callback.getHotSpots().get(0).getLocationName()));

            ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, callback.getLocationNames());
            locationName.setAdapter(autoCompleteAdapter);
        }

        TextInputEditText observerCountInput = view.findViewById(R.id.export_observer_count);
        // The observer count defaults to 1.
        observerCountInput.setText("1");

        AppCompatTextView howToUseView = view.findViewById(R.id.ebird_export_how_to_use);
        howToUseView.setText(R.string.ebird_export_how_to_use);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only the export item triggers the export; every item is still passed on to super.
        if (id == R.id.action_export_ebird) {
            shareExport();
        }
        return super.onOptionsItemSelected(item);
    }
}
