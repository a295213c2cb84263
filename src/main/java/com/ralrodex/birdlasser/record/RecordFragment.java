/*
 * Edits one sighting record through a long form, a map and a media section. onCreate loads the
 * record from the host activity's intent extras or from the fragment arguments, copies it into
 * originalRecord and loads its media items; onCreateView then connects every section to that one
 * shared record object. Nearly every widget listener writes straight into the record and calls
 * persistRecord, which passes the live copy to a RecordActivity or RecordListActivity host through
 * RecordFragmentCallback.onRecordEdited. The draggable marker and the long-press proposal marker
 * both send their positions through onMarkerMoved, which keeps coordinates, time zone offset and
 * location text in step. Saving, deleting, sharing a map screenshot and attaching photos, video or
 * audio go through dialogs, permission requests and activity results matched by fixed request
 * codes.
 */
package com.ralrodex.birdlasser.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.birdlasser.common.RecordShareHelper;
import com.ralrodex.birdlasser.common.TripCardEmail;
import com.ralrodex.birdlasser.common.customtimepicker.CustomTimePickerDialog;
import com.ralrodex.birdlasser.common.customtimepicker.TimePicker;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Logger;
import com.ralrodex.common.MapType;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.billing.BillingManager;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.record.AliveDead;
import com.ralrodex.common.record.BreedingStatus;
import com.ralrodex.common.record.ColonyDescription;
import com.ralrodex.common.record.Colouration;
import com.ralrodex.common.record.FedBy;
import com.ralrodex.common.record.Feeding;
import com.ralrodex.common.record.FeedingOn;
import com.ralrodex.common.record.Habitat;
import com.ralrodex.common.record.MediaItem;
import com.ralrodex.common.record.NestSite;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.record.RoostingSite;
import com.ralrodex.common.record.SightingDirection;
import com.ralrodex.common.record.SpeciesActivity;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.utils.TimeZoneUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class RecordFragment extends Fragment implements com.google.android.gms.maps.OnMapReadyCallback, MediaController.MediaPlayerControl, MediaAdapter.OnMediaItemClickListener, BillingManager.BillingUpdatesListener, RecordPhotoSheet.PhotoSheetListener {
    private static final String TAG = RecordFragment.class.getSimpleName();

    /**
     * Bottom sheet created on each tap of the attach button. The camera, video, audio-file,
     * gallery and record-stop callbacks call dismiss on it first, so the sheet must have been
     * shown before any of them runs.
     */
    private RecordPhotoSheet attachDialog;
    /**
     * Set by copyMediaFromUri: true for an image MIME type, false for a video type, and null when
     * the type matched neither. onActivityResult adds no media item while it is null.
     */
    private Boolean attachedIsImage;
    /**
     * Created in onCreate with this fragment as its listener, so purchase results arrive in
     * onPurchasesUpdated. The purchase button starts the subscription flow through it.
     */
    private BillingManager billingManager;
    /**
     * Holds record.date shifted into the sighting's own time zone so the pickers and labels show
     * local sighting time. setupDateTime shifts it back before storing and forward again after, so
     * between edits it always holds the displayed value.
     */
    private Calendar calendar;
    /**
     * The host activity, cast in onAttach. It receives live edits, saved or deleted results and
     * close requests, and it supplies the storage state and the current record.
     */
    private RecordFragmentCallback callback;
    private Species species;
    /**
     * The one record object every form listener mutates. loadRecordFromActivity can replace it
     * with the host's copy, which hasUnsavedChanges then compares against originalRecord.
     */
    private Record record;
    /**
     * Snapshot taken in onCreate after the species and additional information are filled in.
     * hasUnsavedChanges compares against it, saveRecord uses its additional information to set the
     * modified flag, and the rarity report shares it instead of the edited record.
     */
    private Record originalRecord;
    private View rootView;
    /**
     * Null until onMapReady runs. moveMarkerTo and shareScreenshot call it directly, so they
     * depend on the map having loaded.
     */
    private com.google.android.gms.maps.GoogleMap map;
    private MediaAdapter mediaAdapter;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    /**
     * The draggable marker at the record's stored position, added in onMapReady.
     */
    private com.google.android.gms.maps.model.Marker marker;
    /**
     * Proposal marker from a long press. At most one exists at a time, and its position is applied
     * only when its info window is tapped.
     */
    private com.google.android.gms.maps.model.Marker pendingMarker;
    /**
     * Content Uris of the files the camera, video and audio capture write into. They are set as a
     * side effect of createImageFile, createVideoFile and createAudioFile and read back when the
     * matching result or recording stop arrives.
     */
    private Uri imageUri = null;
    private Uri videoUri = null;
    private Uri audioUri = null;
    /**
     * Media items stored for this record. Each add or delete reloads the whole list from storage
     * and passes it to mediaAdapter.updateItems, rather than editing the list in place.
     */
    private List<MediaItem> mediaItems;
    /**
     * Posts showControlsTask so the playback controller is shown on the main looper. onStop and
     * audio deletion remove any post still pending.
     */
    private Handler mainHandler = new Handler();
    /**
     * Delays pentad grid drawing by 200 ms after the map camera settles.
     */
    private final Handler delayHandler = new Handler();
    /**
     * Spinner dialog shown while the share screenshot is being built. The snapshot callback or
     * onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Reset to null in onCreateView, so onResume installs the text watchers once for each new
     * view. onMarkerMoved detaches it while writing the location text, so that update is not
     * parsed back into the record.
     */
    private TextWatcher locationWatcher;
    /**
     * Computed once in onCreate from the record's trip card, and false when there is no record.
     * When true, the map draws the pentad grid.
     */
    private Boolean isAtlassing;
    /**
     * Position read from the bundle, -1 when absent. It is handed back to the host on save and on
     * delete so the host can find the edited entry.
     */
    private int fieldSheetPosition;

    /*
        The task that will show the audio controller for playing the audio recording.
     */
    private Runnable showControlsTask = new Runnable() {
        @Override
        public void run() {
            mediaController.setEnabled(true);
            mediaController.show();
        }
    };

    /*
        Listens for marker events and updates the record location.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private com.google.android.gms.maps.GoogleMap.OnMarkerDragListener markerListener = new com.google.android.gms.maps.GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
            // Both this listener and infoWindowClickListener send position changes through
            // onMarkerMoved, so the record coordinates, time zone offset and location text are all
            // updated in one place.
            onMarkerMoved(marker);
        }

        // Drag start and intermediate positions are ignored, so the record is written once per
        // drag, at the final position delivered to onMarkerDragEnd.
        @Override
        public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
        }

        @Override
        public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {
        }
    };

    /*
        Handle map click events here.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private com.google.android.gms.maps.GoogleMap.OnMapLongClickListener mapLongClickListener = new com.google.android.gms.maps.GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            // Only one proposal is kept: an earlier pending marker is removed before the new one
            // is added.
            if (pendingMarker != null) {
                pendingMarker.remove();
                pendingMarker = null;
            }
            pendingMarker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(requireContext().getResources().getString(R.string.record_move_sighting))
                    .snippet(requireContext().getResources().getString(R.string.record_move_sighting_snippet))
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_create))));
            pendingMarker.showInfoWindow();
            // newLatLng recentres on the proposal without changing the zoom, unlike moveMarkerTo,
            // which also sets zoom 15.
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(pendingMarker.getPosition()));
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
            onMarkerMoved(marker);
            // The main marker is moved explicitly because onMarkerMoved only changes the record
            // and the text, not the map.
            RecordFragment.this.marker.setPosition(marker.getPosition());
            if (pendingMarker != null) {
                pendingMarker.remove();
                pendingMarker = null;
            }
            // The pending reference is cleared first, so the next long press starts from a clean
            // state; the tapped marker is then taken off the map.
            marker.remove();
        }
    };

    /*
        Draws the pentad grid if the fragment is still attached.
     */
    private Runnable drawGridTask = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                showPentadGrid();
            }
        }
    };

    /**
     * Construct and set up the media RecyclerView.
     */
    private void setupMediaRecycler() {
        if (mediaItems == null || mediaItems.size() <= 0) {
            View view = rootView.findViewById(R.id.media_content_empty);
            view.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.media_purchase_container).setVisibility(View.GONE);

        RecyclerView recyclerView = rootView.findViewById(R.id.media_recycler_view);
        // Nested scrolling is off so the list moves with the outer NestedScrollView instead of
        // scrolling inside its own frame.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The adapter reports item clicks back to this fragment through OnMediaItemClickListener,
        // which goes to onItemClick, onItemDuplicate and onItemDelete.
        mediaAdapter = new MediaAdapter(requireActivity(), this, mediaItems);
        recyclerView.setAdapter(mediaAdapter);
    }

    /**
     * Show the media purchase screen.
     */
    private void showPurchasePrompt() {
        // Reached from onPurchasesUpdated when no purchase has the media subscription SKU. The
        // media card is made visible so the purchase box inside it can be seen.
        rootView.findViewById(R.id.media_card).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.media_purchase_container).setVisibility(View.VISIBLE);
        final AppCompatButton purchaseButton = rootView.findViewById(R.id.media_purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The product id must match the SKU tested in onPurchasesUpdated, or a completed
                // purchase would not unlock the section.
                billingManager.initiatePurchaseFlow("com.birdlasser.observation.media.subscription", "subs");
            }
        });
    }

    /**
     * Initialize age counts group.
     */
    private void setupAgeCounts() {
        // Each named age class opens a 0 to 9999 number picker dialog. The unknown class is never
        // picked: it is the remainder of the total count and is shown only as a hint.
        final EditText unknownCountEditText = rootView.findViewById(R.id.record_age_unknown_count);
        final EditText chickCountEditText = rootView.findViewById(R.id.record_age_chick_count);
        final EditText juvenileCountEditText = rootView.findViewById(R.id.record_age_juvenile_count);
        final EditText immatureCountEditText = rootView.findViewById(R.id.record_age_immature_count);
        final EditText subAdultCountEditText = rootView.findViewById(R.id.record_age_sub_adult_count);
        final EditText adultCountEditText = rootView.findViewById(R.id.record_age_adult_count);

        // The unknown value is written as a hint, not as text, so it reads as derived.
        // updateAgeUnknownCount sets it again after every change.
        unknownCountEditText.setHint(String.valueOf(record.ageUnknownCount));
        // A null class count is shown as 0, and updateAgeUnknownCount also treats null as 0 when
        // it subtracts.
        chickCountEditText.setText(String.valueOf(record.ageChickCount == null ? 0 : record.ageChickCount));
        juvenileCountEditText.setText(String.valueOf(record.ageJuvenileCount == null ? 0 : record.ageJuvenileCount));
        immatureCountEditText.setText(String.valueOf(record.ageImmatureCount == null ? 0 : record.ageImmatureCount));
        subAdultCountEditText.setText(String.valueOf(record.ageSubAdultCount == null ? 0 : record.ageSubAdultCount));
        adultCountEditText.setText(String.valueOf(record.ageAdultCount == null ? 0 : record.ageAdultCount));

        chickCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // createNumberPicker allows zero, so a class can be cleared. A null stored value
                // leaves the picker at its lowest value.
                final View customView = createNumberPicker(record.ageChickCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog ageDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_age_chick))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the picker's focus commits a number typed into its text
                                // box, so getValue returns the typed number and not the last
                                // scrolled one.
                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                chickCountEditText.setText(String.valueOf(value));
                                record.ageChickCount = value;
                                // The remainder is recomputed before persistRecord so the host
                                // receives the new class count and the matching unknown count
                                // together.
                                updateAgeUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; the field and the record keep their
                            // previous values.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                ageDialog.show();
            }
        });

        juvenileCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the chick count, for juveniles.
                final View customView = createNumberPicker(record.ageJuvenileCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog ageDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_age_juvenile))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                juvenileCountEditText.setText(String.valueOf(value));
                                record.ageJuvenileCount = value;
                                updateAgeUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                ageDialog.show();
            }
        });

        immatureCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the chick count, for immature birds.
                final View customView = createNumberPicker(record.ageImmatureCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog ageDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_age_immature))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                immatureCountEditText.setText(String.valueOf(value));
                                record.ageImmatureCount = value;
                                updateAgeUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                ageDialog.show();
            }
        });

        subAdultCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the chick count, for sub-adults.
                final View customView = createNumberPicker(record.ageSubAdultCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog ageDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_age_sub_adult))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                subAdultCountEditText.setText(String.valueOf(value));
                                record.ageSubAdultCount = value;
                                updateAgeUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                ageDialog.show();
            }
        });

        adultCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same flow as the chick count, for adults.
                final View customView = createNumberPicker(record.ageAdultCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog ageDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_age_adult))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                adultCountEditText.setText(String.valueOf(value));
                                record.ageAdultCount = value;
                                updateAgeUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                ageDialog.show();
            }
        });
    }

    /**
     * Construct the Alive/Dead spinner and set listeners.
     */
    private void setupAliveDead() {
        // Labels are listed in AliveDead.values() order, and a selection maps back through
        // values()[position]. The initial selection uses getValue(), so that value must equal the
        // constant's position for the spinner to show the stored state.
        final List<String> list = new ArrayList<>();
        for (AliveDead ad : AliveDead.values()) {
            list.add(ad.getLabel(requireContext()));
        }
        final AppCompatSpinner spinner = rootView.findViewById(R.id.record_alive_dead_status);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.aliveDead != null) {
            spinner.setSelection(record.aliveDead.getValue());
        }
        // A heard-only record cannot be marked dead. The spinner starts disabled, and
        // setupSeenHeard turns it on or off when seen or heard changes.
        if (!record.seen) {
            spinner.setEnabled(false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                record.aliveDead = AliveDead.values()[position];
                // Any state other than alive also forces not-lifer, both in the record and on the
                // checkbox, so a dead bird does not count as a lifer.
                if (record.aliveDead != AliveDead.ALIVE) {
                    record.notLifer = true;
                    CheckBox notLiferCheckbox = rootView.findViewById(R.id.record_not_lifer);
                    notLiferCheckbox.setChecked(true);
                }
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Breeding status spinner and set listeners.
     */
    private void setupBreedingStatus() {
        // Labels follow the enum order, so the ordinal used for the initial selection and
        // values()[position] used on change refer to the same constant.
        final List<String> list = new ArrayList<>();
        for (BreedingStatus bs : BreedingStatus.values()) {
            list.add(bs.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_breading_status);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // A null breeding status leaves the spinner on its first entry.
        if (record.additionalInformation.breedingStatus != null) {
            spinner.setSelection(record.additionalInformation.breedingStatus.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.breedingStatus = BreedingStatus.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Colony Atlas section radio groups and description spinner
     */
    private void setupColony() {
        // Each stored constant is shown by checking its button before the listener is attached, so
        // filling in the form does not write the value back or persist it.
        final RadioGroup atColonyRadioGroup = rootView.findViewById(R.id.record_at_colony);
        switch (record.additionalInformation.atColony) {
            case RecordAdditional.AT_COLONY_YES:
                atColonyRadioGroup.check(R.id.record_at_colony_yes);
                break;
            case RecordAdditional.AT_COLONY_NO:
                atColonyRadioGroup.check(R.id.record_at_colony_no);
                break;
            default:
                // Any value other than yes or no, including not specified, checks the
                // not-specified button.
                atColonyRadioGroup.check(R.id.record_at_colony_not_specified);
                break;
        }
        atColonyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.record_at_colony_yes:
                        record.additionalInformation.atColony = RecordAdditional.AT_COLONY_YES;
                        break;
                    case R.id.record_at_colony_no:
                        record.additionalInformation.atColony = RecordAdditional.AT_COLONY_NO;
                        break;
                    // Button ids that are not yes or no fall back to not specified, so the record
                    // keeps one of the three constants.
                    default:
                        record.additionalInformation.atColony = RecordAdditional.AT_COLONY_NOT_SPECIFIED;
                        break;
                }
                persistRecord();
            }
        });

        final RadioGroup colonyTypeRadioGroup = rootView.findViewById(R.id.record_colony_type);
        // Colony type follows the same pattern: discrete, mixed, or not specified for anything
        // else.
        switch (record.additionalInformation.colonyType) {
            case RecordAdditional.COLONY_TYPE_DISCRETE:
                colonyTypeRadioGroup.check(R.id.record_colony_type_discrete);
                break;
            case RecordAdditional.COLONY_TYPE_MIXED:
                colonyTypeRadioGroup.check(R.id.record_colony_type_mixed);
                break;
            default:
                colonyTypeRadioGroup.check(R.id.record_colony_type_not_specified);
                break;
        }
        colonyTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.record_colony_type_discrete:
                        record.additionalInformation.colonyType = RecordAdditional.COLONY_TYPE_DISCRETE;
                        break;
                    case R.id.record_colony_type_mixed:
                        record.additionalInformation.colonyType = RecordAdditional.COLONY_TYPE_MIXED;
                        break;
                    default:
                        record.additionalInformation.colonyType = RecordAdditional.COLONY_TYPE_NOT_SPECIFIED;
                        break;
                }
                persistRecord();
            }
        });

        // The description spinner uses the enum's order for both the initial selection by ordinal
        // and the mapping back by position.
        final List<String> list = new ArrayList<>();
        for (ColonyDescription colonyDescription : ColonyDescription.values()) {
            list.add(colonyDescription.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_colony_description);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.colonyDescription != null) {
            spinner.setSelection(record.additionalInformation.colonyDescription.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.colonyDescription = ColonyDescription.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Colouration spinner and set listeners.
     */
    private void setupColouration() {
        // Same enum-to-spinner mapping as the other single-choice fields: the label position
        // equals the ordinal.
        final List<String> list = new ArrayList<>();
        for (Colouration colouration : Colouration.values()) {
            list.add(colouration.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_colouration);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.colouration != null) {
            spinner.setSelection(record.additionalInformation.colouration.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.colouration = Colouration.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Set up the Count section.
     */
    private void setupCount() {
        // The count must be at least one, so its picker starts at 1. The count type radio group is
        // kept in step with it.
        final RadioGroup countTypeRadioGroup = rootView.findViewById(R.id.record_count_type);
        final EditText countEditText = rootView.findViewById(R.id.record_count);

        // The count is a primitive here and is shown as-is, with no null fallback like the class
        // counts have.
        countEditText.setText(String.valueOf(record.count));
        countEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // canSetZero is false, so the picker runs from 1 to 9999. A null view means no
                // inflater was available, and no dialog opens.
                final View customView = createNumberPickerView(record.count, false);
                if (customView != null) {
                    final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                    AlertDialog countDialog = new AlertDialog.Builder(requireContext())
                            .setTitle(getResources().getString(R.string.record_count))
                            .setView(customView)
                            .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    numberPicker.clearFocus();
                                    customView.requestFocus();
                                    int value = numberPicker.getValue();
                                    countEditText.setText(String.valueOf(value));
                                    record.count = value;
                                    // Choosing more than one bird while the type is not specified
                                    // switches it to exact. For example, picking 5 checks Exact,
                                    // while picking 1 leaves the type unchanged.
                                    if (value > 1 && record.countType == Record.COUNT_NOT_SPECIFIED) {
                                        record.countType = Record.COUNT_EXACT;
                                        countTypeRadioGroup.check(R.id.record_count_exact);
                                    }
                                    // Both remainders are derived from the total count, so both
                                    // are recomputed before the record is persisted.
                                    updateAgeUnknownCount();
                                    updateGenderUnknownCount();
                                    persistRecord();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    countDialog.show();
                }
            }
        });
        // The initial check runs before the listener is attached, so loading the form does not
        // change the record.
        switch (record.countType) {
            case Record.COUNT_EXACT:
                countTypeRadioGroup.check(R.id.record_count_exact);
                break;
            case Record.COUNT_ESTIMATE:
                countTypeRadioGroup.check(R.id.record_count_estimate);
                break;
            default:
                countTypeRadioGroup.check(R.id.record_count_not_specified);
                break;
        }
        countTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.record_count_exact:
                        record.countType = Record.COUNT_EXACT;
                        break;
                    case R.id.record_count_estimate:
                        record.countType = Record.COUNT_ESTIMATE;
                        break;
                    default:
                        record.countType = Record.COUNT_NOT_SPECIFIED;
                        break;
                }
            }
        });
    }

    /**
     * Construct the Fed By spinner and set listeners.
     */
    private void setupFedBy() {
        // Fed By labels are listed in enum order, so the spinner position equals the ordinal.
        final List<String> list = new ArrayList<>();
        for (FedBy fedBy : FedBy.values()) {
            list.add(fedBy.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_fed_by);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.fedBy != null) {
            spinner.setSelection(record.additionalInformation.fedBy.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                record.additionalInformation.fedBy = FedBy.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Feeding spinner and set listeners.
     */
    private void setupFeeding() {
        // Feeding uses the same mapping: the stored ordinal selects the entry and
        // values()[position] stores it.
        final List<String> list = new ArrayList<>();
        for (Feeding feeding : Feeding.values()) {
            list.add(feeding.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_feeding);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.feeding != null) {
            spinner.setSelection(record.additionalInformation.feeding.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.feeding = Feeding.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Feeding On spinner and set listeners.
     */
    private void setupFeedingOn() {
        // Feeding On uses the same ordinal and position mapping as the other enum spinners.
        final List<String> list = new ArrayList<>();
        for (FeedingOn feedingOn : FeedingOn.values()) {
            list.add(feedingOn.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_feeding_on);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.feedingOn != null) {
            spinner.setSelection(record.additionalInformation.feedingOn.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.feedingOn = FeedingOn.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Flight direction spinner and set listeners.
     */
    private void setupFlightDirection() {
        // Besides filling the spinner, this enforces that a flight direction is kept only for
        // flying or fly-over activity. setupSpeciesActivity applies the same rule when the
        // activity changes later.
        final List<String> list = new ArrayList<>();
        for (SightingDirection flightDirection : SightingDirection.values()) {
            list.add(flightDirection.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_flight_direction);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.flightDirection != null) {
            spinner.setSelection(record.additionalInformation.flightDirection.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.flightDirection = SightingDirection.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Both speciesActivity and flightDirection must be non-null here, because equals is called
        // on them without the null checks used above.
        if (!record.additionalInformation.speciesActivity.equals(SpeciesActivity.FLYING)
                && !record.additionalInformation.speciesActivity.equals(SpeciesActivity.FLY_OVER)) {
            // The direction is reset and persisted only when it actually differs from not
            // specified, so the host is not sent an unchanged record.
            if (!record.additionalInformation.flightDirection.equals(SightingDirection.NOT_SPECIFIED)) {
                record.additionalInformation.flightDirection = SightingDirection.NOT_SPECIFIED;
                persistRecord();
            }
            rootView.findViewById(R.id.record_flight_direction).setEnabled(false);
        }
    }

    /**
     * Initialize the Gender counts section.
     */
    private void setupGenderCounts() {
        // Male and female are picked with 0 to 9999 dialogs, and unknown is the remainder of the
        // total count, shown as a hint.
        final EditText unknownCountEditText = rootView.findViewById(R.id.record_gender_unknown_count);
        final EditText maleCountEditText = rootView.findViewById(R.id.record_gender_male_count);
        final EditText femaleCountEditText = rootView.findViewById(R.id.record_gender_female_count);

        unknownCountEditText.setHint(String.valueOf(record.genderUnknownCount));
        maleCountEditText.setText(String.valueOf(record.genderMaleCount == null ? 0 : record.genderMaleCount));
        femaleCountEditText.setText(String.valueOf(record.genderFemaleCount == null ? 0 : record.genderFemaleCount));
        femaleCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Zero is allowed so a gender count can be cleared. On Done,
                // updateGenderUnknownCount recomputes the remainder before the record is
                // persisted.
                final View customView = createNumberPicker(record.genderFemaleCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog femaleDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_gender_female))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                femaleCountEditText.setText(String.valueOf(value));
                                record.genderFemaleCount = value;
                                updateGenderUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                femaleDialog.show();
            }
        });

        maleCountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the female count, for males.
                final View customView = createNumberPicker(record.genderMaleCount);
                final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                AlertDialog maleDialog = new AlertDialog.Builder(requireContext())
                        .setTitle(getResources().getString(R.string.record_gender_male))
                        .setView(customView)
                        .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                numberPicker.clearFocus();
                                customView.requestFocus();
                                int value = numberPicker.getValue();
                                maleCountEditText.setText(String.valueOf(value));
                                record.genderMaleCount = value;
                                updateGenderUnknownCount();
                                persistRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                            }
                        })
                        .create();

                maleDialog.show();
            }
        });
    }

    /**
     * Construct the Habitat spinner and set listeners.
     */
    private void setupHabitat() {
        // Each habitat label holds a title and a subtitle separated by a colon. They are split
        // into the text and subText keys shown as the two lines of each row; for example,
        // "Forest:Closed canopy" gives "Forest" and "Closed canopy".
        final List<Map<String, String>> list = new ArrayList<>();
        for (Habitat habitat : Habitat.values()) {
            Map<String, String> map = new HashMap<>(2);
            String[] substrings = habitat.getLabel(requireContext()).split(":");
            map.put("text", substrings[0]);
            // split drops trailing empty strings, so every label must have text after its colon
            // for index 1 to exist.
            map.put("subText", TextUtils.isEmpty(substrings[1]) ? "" : substrings[1]);
            list.add(map);
        }
        final Spinner spinner = rootView.findViewById(R.id.record_habitat);
        SimpleAdapter simpleAdapter = new SimpleAdapter(requireContext(),
                list,
                android.R.layout.simple_spinner_item,
                new String[]{"text", "subText"},
                new int[]{android.R.id.text1, android.R.id.text2});
        // Lollipop and later use the platform two-line list item for the dropdown; older versions
        // use the app's own two-line layout.
        simpleAdapter.setDropDownViewResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.layout.simple_list_item_2
                : R.layout.simple_dropdown_item_2line);
        spinner.setAdapter(simpleAdapter);
        if (record.additionalInformation.habitat != null) {
            spinner.setSelection(record.additionalInformation.habitat.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.habitat = Habitat.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Nest Site spinner and set listeners.
     */
    private void setupNestSite() {
        // Nest site spinner first, then the nest count with its own count type group. The type is
        // stored as raw codes: 0 for not specified, 1 for exact and 2 for estimate.
        final List<String> list = new ArrayList<>();
        for (NestSite ns : NestSite.values()) {
            list.add(ns.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_nest_site);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.nestSite != null) {
            spinner.setSelection(record.additionalInformation.nestSite.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.nestSite = NestSite.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final RadioGroup countTypeRadioGroup = rootView.findViewById(R.id.record_nest_count_type);
        final EditText countEditText = rootView.findViewById(R.id.record_nest_count);

        countEditText.setText(String.valueOf(record.additionalInformation.nestCount));
        countEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the bird count, the nest count picker allows zero.
                final View customView = createNumberPickerView(record.additionalInformation.nestCount, true);
                if (customView != null) {
                    final NumberPicker numberPicker = customView.findViewById(R.id.number_picker);

                    AlertDialog countDialog = new AlertDialog.Builder(requireContext())
                            .setTitle(getResources().getString(R.string.record_nest_count))
                            .setView(customView)
                            .setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    numberPicker.clearFocus();
                                    customView.requestFocus();
                                    int value = numberPicker.getValue();
                                    countEditText.setText(String.valueOf(value));
                                    record.additionalInformation.nestCount = value;
                                    // As with the bird count, more than one nest with an
                                    // unspecified type switches the type to exact, code 1. For
                                    // example, 3 nests with type 0 becomes type 1 and checks
                                    // Exact.
                                    if (value > 1 && record.additionalInformation.nestCountType == 0) {
                                        record.additionalInformation.nestCountType = 1;
                                        countTypeRadioGroup.check(R.id.record_nest_count_exact);
                                    }
                                    persistRecord();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    countDialog.show();
                }
            }
        });
        // The stored code selects the button before the listener is attached; any code other than
        // 1 or 2 shows not specified.
        switch (record.additionalInformation.nestCountType) {
            case 1:
                countTypeRadioGroup.check(R.id.record_nest_count_exact);
                break;
            case 2:
                countTypeRadioGroup.check(R.id.record_nest_count_estimate);
                break;
            default:
                countTypeRadioGroup.check(R.id.record_nest_count_not_specified);
                break;
        }
        countTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.record_nest_count_exact:
                        record.additionalInformation.nestCountType = 1;
                        break;
                    case R.id.record_nest_count_estimate:
                        record.additionalInformation.nestCountType = 2;
                        break;
                    default:
                        record.additionalInformation.nestCountType = 0;
                        break;
                }
                persistRecord();
            }
        });
    }

    /**
     * Construct the Not Lifer checkbox and set listeners.
     */
    private void setupNotLifer() {
        // A null notLifer leaves the checkbox in its layout state. setupAliveDead can also check
        // it when the bird is not alive.
        AppCompatCheckBox notLiferCheckbox = rootView.findViewById(R.id.record_not_lifer);
        if (record.notLifer != null) {
            notLiferCheckbox.setChecked(record.notLifer);
        }
        notLiferCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                record.notLifer = isChecked;
            }
        });
    }

    /**
     * Set up playback for the record audio section.
     */
    private void setupAudio() {
        // The note field belongs to the same section as the audio, so its text is filled in here.
        // Its watcher is added later in setupTextWatchers.
        final EditText noteEditText = rootView.findViewById(R.id.record_note);
        noteEditText.setText(record.comment);

        final View audioContainer = rootView.findViewById(R.id.audio_container);
        // The audio row is shown only when the record has an audio id, getAudioFile resolves a
        // path for it and that file exists. With no id, or with no resolved path, the row is
        // hidden.
        if (!TextUtils.isEmpty(record.audioId)) {
            String audioFileName = getAudioFile(record.audioId);
            if (!TextUtils.isEmpty(audioFileName)) {
                File audioFile = new File(audioFileName);
                if (audioFile.exists()) {
                    final View playButton = rootView.findViewById(R.id.audio_play);
                    final View deleteButton = rootView.findViewById(R.id.audio_delete);
                    audioContainer.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each press tears down the previous controller and player, so only
                            // one playback exists at a time.
                            if (mediaController != null) {
                                mediaController.hide();
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    // The controller is bound to this fragment as its
                                    // MediaPlayerControl, so its buttons and progress bar call
                                    // start, pause, getDuration and the other methods below.
                                    mediaController.setMediaPlayer(RecordFragment.this);
                                    mediaController.setAnchorView(requireActivity().findViewById(R.id.audio_container));
                                    mainHandler.post(showControlsTask);
                                }
                            });
                            // The controller is created before prepare, so the prepared callback
                            // finds the new controller rather than the one hidden above.
                            mediaController = new MediaController(requireContext());
                            try {
                                mediaPlayer.setDataSource(audioFileName);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                ContextLogger.getInstance(requireContext()).w(TAG, "Could not open file " + record.audioId + " for playback.");
                                // On failure the player is released and cleared, so later cleanup
                                // in onStop or on delete skips it.
                                mediaPlayer.release();
                                mediaPlayer = null;
                                Snackbar.make(getContentView(), R.string.error_playing_media, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(requireContext());
                            alertDialogBuilder
                                    .setMessage(R.string.delete_audio)
                                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The path is resolved again when the deletion is
                                            // confirmed, not captured when the row was built.
                                            String audioFileName = getAudioFile(record.audioId);
                                            if (audioFileName != null) {
                                                File audioFile = new File(audioFileName);
                                                if (audioFile.exists()) {
                                                    if (!audioFile.delete()) {
                                                        ContextLogger.getInstance(requireContext()).w(TAG, "Failed to delete file " + audioFileName);
                                                    }
                                                }
                                            }
                                            // After the file is removed, the cleared audio id is
                                            // written through Record.addRecord straight away,
                                            // without waiting for the user to save.
                                            record.audioId = null;
                                            Record.addRecord(requireContext(), record);
                                            audioContainer.setVisibility(View.GONE);
                                            if (mediaController != null) {
                                                mediaController.hide();
                                            }
                                            if (mediaPlayer != null) {
                                                mediaPlayer.stop();
                                                mediaPlayer.release();
                                                mediaPlayer = null;
                                            }
                                            // A pending show task is removed so the controller
                                            // cannot reappear after the recording is gone.
                                            if (mainHandler != null && showControlsTask != null) {
                                                mainHandler.removeCallbacks(showControlsTask);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            final android.support.v7.app.AlertDialog deleteAudioDialog = alertDialogBuilder.create();
                            deleteAudioDialog.show();
                        }
                    });
                }
            } else {
                audioContainer.setVisibility(View.GONE);
            }
        } else {
            audioContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set the Ring Number text field from the record.
     */
    private void setupRingNumber() {
        // Only the initial text is set here; the watcher that writes edits back is added in
        // setupTextWatchers.
        final EditText ringNumberEditText = rootView.findViewById(R.id.record_ring_number);
        ringNumberEditText.setText(record.ringNumber);
    }

    /**
     * Initialize the Roosting Site spinner and set it up.
     */
    private void setupRoostingSite() {
        // Roosting site follows the same ordinal-based spinner mapping.
        final List<String> list = new ArrayList<>();
        for (RoostingSite rs : RoostingSite.values()) {
            list.add(rs.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_roosting_site);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.roostingSite != null) {
            spinner.setSelection(record.additionalInformation.roostingSite.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.roostingSite = RoostingSite.values()[position];
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Secret checkbox and set listeners.
     */
    private void setupSecret() {
        // A null secret flag leaves the checkbox in its layout state.
        AppCompatCheckBox secretCheckbox = rootView.findViewById(R.id.record_secret);
        if (record.secret != null) {
            secretCheckbox.setChecked(record.secret);
        }
        secretCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                record.secret = isChecked;
            }
        });
    }

    /**
     * Initialize the Seen/Heard radio group and set the listeners.
     */
    private void setupSeenHeard() {
        final RadioGroup seenHeardRadioGroup = rootView.findViewById(R.id.record_seen_heard);
        // Unlike the other radio groups, the listener is attached before the initial check, so
        // that check can run it to set the Alive/Dead spinner's enabled state. RadioGroup does not
        // report re-checking the button that is already checked.
        seenHeardRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                record.seen = R.id.record_seen == seenHeardRadioGroup.getCheckedRadioButtonId();
                AppCompatSpinner spinner = rootView.findViewById(R.id.record_alive_dead_status);
                // A heard-only bird is reset to alive, because alive or dead can be set only for a
                // seen bird.
                if (!record.seen) {
                    record.aliveDead = AliveDead.ALIVE;
                    spinner.setSelection(record.aliveDead.getValue());
                }
                spinner.setEnabled(record.seen);
                persistRecord();
            }
        });
        seenHeardRadioGroup.check(record.seen ? R.id.record_seen : R.id.record_heard);
    }

    /**
     * Construct the Species Activity spinner and set listeners.
     */
    private void setupSpeciesActivity() {
        // Changing the activity also decides whether a flight direction applies. The direction
        // spinner is enabled only for flying or fly-over, and otherwise the stored direction is
        // reset to not specified.
        final List<String> list = new ArrayList<>();
        for (SpeciesActivity sa : SpeciesActivity.values()) {
            list.add(sa.getLabel(requireContext()));
        }
        final Spinner spinner = rootView.findViewById(R.id.record_species_activity);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (record.additionalInformation.speciesActivity != null) {
            spinner.setSelection(record.additionalInformation.speciesActivity.ordinal());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                record.additionalInformation.speciesActivity = SpeciesActivity.values()[position];
                Spinner flightDirectionSpinner = rootView.findViewById(R.id.record_flight_direction);
                boolean enable = record.additionalInformation.speciesActivity.equals(SpeciesActivity.FLYING)
                        || record.additionalInformation.speciesActivity.equals(SpeciesActivity.FLY_OVER);
                // The spinner lookup is null-checked because the listener can run when the
                // direction view is absent.
                if (flightDirectionSpinner != null) {
                    flightDirectionSpinner.setEnabled(enable);
                }
                if (!enable && !record.additionalInformation.flightDirection.equals(SightingDirection.NOT_SPECIFIED)) {
                    record.additionalInformation.flightDirection = SightingDirection.NOT_SPECIFIED;
                }
                persistRecord();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Construct the Date and Time and set listeners.
     */
    private void setupDateTime() {
        // record.date is shifted by the difference between TimeZoneUtils.getMinuteOffset for now
        // and record.timeZoneOffset, so the labels and pickers show the time at the sighting's
        // location. For example, with a difference of 120 minutes, a stored instant is shown 120
        // minutes earlier.
        calendar = Calendar.getInstance();
        calendar.setTime(record.date);
        final long offsetMinutes = TimeZoneUtils.getMinuteOffset(new Date()) - record.timeZoneOffset;
        // The shift is subtracted for display. The listeners add offsetMinutes back before
        // storing, then subtract it again so the calendar stays in display terms.
        calendar.add(Calendar.MINUTE, (int) (offsetMinutes * -1));
        final EditText timeText = rootView.findViewById(R.id.item_time);
        timeText.setText(DateUtils.getPrettyTimeOnly(requireContext(), calendar.getTime()));
        final EditText dateText = rootView.findViewById(R.id.item_date);
        dateText.setText(DateUtils.getPrettyDateOnly(requireContext(), calendar.getTime()));
        final CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(requireContext(),
                new CustomTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minutes, int seconds) {
                        // The picked fields are set on the display calendar, shifted back to get
                        // the stored instant, and shifted forward again. For example, with a
                        // difference of 120 minutes, picking 13:00 stores the instant shown as
                        // 15:00 in device time, and the label still reads 13:00.
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minutes);
                        calendar.set(Calendar.SECOND, seconds);
                        // offsetMinutes is fixed when the form is built; a later change to
                        // record.timeZoneOffset does not change it.
                        calendar.add(Calendar.MINUTE, (int) (offsetMinutes));
                        record.date = calendar.getTime();
                        calendar.add(Calendar.MINUTE, (int) (offsetMinutes * -1));
                        timeText.setText(DateUtils.getPrettyTimeOnly(requireContext(), calendar.getTime()));
                        persistRecord();
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                DateFormat.is24HourFormat(requireContext()));
        // The dialog is built once with the date shown when the form was filled in.
        final DatePickerDialog dialog = new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // set(y, m, d) keeps the time of day already in the calendar, so changing the date
                // does not move the time.
                calendar.set(y, m, d);
                calendar.add(Calendar.MINUTE, (int) (offsetMinutes));
                record.date = calendar.getTime();
                calendar.add(Calendar.MINUTE, (int) (offsetMinutes * -1));
                dateText.setText(DateUtils.getPrettyDateOnly(requireContext(), calendar.getTime()));
                persistRecord();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                // The pre-Lollipop tint is applied after show because the dialog's picker views
                // must exist before they can be tinted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    LayoutUtils.tintDatePicker(dialog, ContextCompat.getColor(requireContext(), R.color.accent));
                }
            }
        });
        // On pre-Lollipop versions the picker divider is replaced once, when the dialog is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable divider = AppCompatResources.getDrawable(requireContext(), R.drawable.divider);
            LayoutUtils.setDatePickerDivider(dialog, divider);
        }
    }

    /**
     * Construct the Location section of the page and set up the interface for dragging the marker.
     */
    private void setupLocation() {
        // The text shows the stored coordinates through the common_location string. The watcher
        // added later in setupTextWatchers parses edits back into the record.
        final EditText locationEditText = rootView.findViewById(R.id.record_location);
        locationEditText.setText(getString(R.string.common_location,
                StringUtils.locationToString(record.locationLatitude),
                StringUtils.locationToString(record.locationLongitude)));

        EditText altitudeEditText = rootView.findViewById(R.id.record_sighting_altitude);
        if (record.getAltitude() != null) {
            altitudeEditText.setText(String.valueOf(record.getAltitude()));
        }

        // The map fragment is placed into the R.id.map container through the activity's fragment
        // manager. getMapAsync then calls onMapReady on this fragment once the map is ready.
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        com.google.android.gms.maps.SupportMapFragment fragment = (com.google.android.gms.maps.SupportMapFragment) fm.findFragmentByTag("fragmentMap");
        if (fragment == null) {
            fragment = new com.google.android.gms.maps.SupportMapFragment();
        }
        fm.beginTransaction().replace(R.id.map, fragment).commit();
        fragment.getMapAsync(this);

        // The overlay sits above the map inside the scroll view. On down and move it stops the
        // scroll view from taking the gesture and returns false, so the event still reaches the
        // map beneath; on up the scroll view may take gestures again.
        final View overlayView = rootView.findViewById(R.id.overlay_view);
        overlayView.bringToFront();
        final NestedScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                }
                return true;
            }
        });

        final RadioGroup accuracyRadioGroup = rootView.findViewById(R.id.record_location_accuracy);
        // Accuracy constants map to buttons before the listener is attached, and any other value
        // shows not specified.
        switch (record.additionalInformation.locationAccuracy) {
            case RecordAdditional.ACCURACY_WITHIN_500:
                accuracyRadioGroup.check(R.id.accuracy_within_500);
                break;
            case RecordAdditional.ACCURACY_EXACT:
                accuracyRadioGroup.check(R.id.accuracy_exact);
                break;
            default:
                accuracyRadioGroup.check(R.id.accuracy_not_specified);
                break;
        }
        accuracyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.accuracy_within_500:
                        record.additionalInformation.locationAccuracy = RecordAdditional.ACCURACY_WITHIN_500;
                        break;
                    case R.id.accuracy_exact:
                        record.additionalInformation.locationAccuracy = RecordAdditional.ACCURACY_EXACT;
                        break;
                    default:
                        record.additionalInformation.locationAccuracy = RecordAdditional.ACCURACY_NOT_SPECIFIED;
                }
            }
        });
    }

    /**
     * Create the Species Name section header.
     */
    private void setupSpeciesName() {
        // Both the edit icon and the read-only name field open the species picker. The choice
        // returns in onActivityResult under Constants.RESULT_LOG_SPECIES.
        View.OnClickListener speciesNameClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSpeciesPicker();
            }
        };

        String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), species.id);
        AppCompatImageView speciesNameEditImageView = rootView.findViewById(R.id.record_species_name_edit);
        speciesNameEditImageView.setOnClickListener(speciesNameClick);

        EditText speciesNameEditText = rootView.findViewById(R.id.record_species_name);
        speciesNameEditText.setText(speciesName);
        // TYPE_NULL keeps the soft keyboard from opening, so tapping the field acts like a button.
        speciesNameEditText.setInputType(InputType.TYPE_NULL);
        speciesNameEditText.setOnClickListener(speciesNameClick);
    }

    /**
     * Setup text listeners for form fields.
     */
    private void setupTextWatchers() {
        // Called from onResume only while locationWatcher is null, so each view gets one set of
        // watchers. Because they are added after onCreateView has filled the fields, those initial
        // setText calls do not persist anything.
        final EditText locationEditText = rootView.findViewById(R.id.record_location);
        locationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // The text must be two numbers, each optionally negative and optionally decimal,
                // separated by a comma and optional spaces, for example "-33.92, 18.42".
                // isValidLocation then checks the latitude and longitude ranges.
                if (text.matches("^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$") && isValidLocation(text)) {
                    // applyLocationText writes the coordinates into the record and moves the
                    // marker, so typing and dragging keep the same state.
                    applyLocationText(text);
                    locationEditText.setError(null);
                    // Unless the accuracy is already exact, a typed location switches the accuracy
                    // radio to within 500; the group's listener writes that value into the record.
                    if (record.additionalInformation.locationAccuracy != RecordAdditional.ACCURACY_EXACT) {
                        RadioGroup radioGroup = rootView.findViewById(R.id.record_location_accuracy);
                        radioGroup.check(R.id.accuracy_within_500);
                    }
                    persistRecord();
                } else {
                    // Invalid text only sets an error; the record keeps its last valid
                    // coordinates. saveRecord refuses to save while this error is present.
                    locationEditText.setError(getResources().getString(R.string.error_invalid_location));
                }
            }
        };
        locationEditText.addTextChangedListener(locationWatcher);

        EditText altitudeEditText = rootView.findViewById(R.id.record_sighting_altitude);
        altitudeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text clears the altitude, and a plain number such as "12.5" is stored.
                // Anything else, such as "12." or "1e3", shows an error and returns without
                // persisting.
                if (TextUtils.isEmpty(editable.toString())) {
                    record.sightingAltitude = null;
                } else if (editable.toString().matches("^(-?\\d+(\\.\\d+)?)$")) {
                    record.sightingAltitude = Double.parseDouble(editable.toString());
                } else {
                    altitudeEditText.setError(getResources().getString(R.string.error_invalid_altitude));
                    return;
                }

                altitudeEditText.setError(null);
                persistRecord();
            }
        });

        final EditText noteEditText = rootView.findViewById(R.id.record_note);
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty note is stored as null rather than as an empty string.
                if (!TextUtils.isEmpty(editable.toString())) {
                    record.comment = editable.toString();
                } else {
                    record.comment = null;
                }
                persistRecord();
            }
        });

        final EditText ringNumberEditText = rootView.findViewById(R.id.record_ring_number);
        ringNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the note, an empty ring number is stored as an empty string.
                record.ringNumber = editable.toString();
                persistRecord();
            }
        });
    }

    /**
     * Copies a file with the specified Uri into the application folder and returns the new Uri.
     */
    @Nullable
    private Uri copyMediaFromUri(Uri data) {
        // Reset first, so a value left by an earlier pick cannot label a file whose type matches
        // neither image nor video.
        attachedIsImage = null;
        try {
            ContentResolver contentResolver = requireActivity().getContentResolver();
            String mimeType = contentResolver.getType(data);

            File dstFile = null;
            if (mimeType != null && mimeType.startsWith("image/")) {
                // createImageFile also sets imageUri as a side effect, and createVideoFile
                // likewise sets videoUri.
                dstFile = createImageFile();
                attachedIsImage = true;
            }
            if (mimeType != null && mimeType.startsWith("video/")) {
                dstFile = createVideoFile();
                attachedIsImage = false;
            }
            if (dstFile == null) {
                return null;
            }

            InputStream inputStream = contentResolver.openInputStream(data);
            try {
                OutputStream outputStream = new FileOutputStream(dstFile);
                try {
                    // The content is copied in 8 KB chunks until read returns -1 at end of stream.
                    // Both streams are closed in finally blocks even when a write fails.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            if (dstFile != null) {
                // The returned Uri is served through the app's ".provider" authority, the same one
                // used for capture targets.
                return FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", dstFile);
            }
        } catch (IOException e) {
            // An I/O failure is logged and null is returned; onActivityResult then adds no media
            // item.
            ContextLogger.getInstance(requireContext()).w(TAG, "Failed to attach file.");
        }
        return null;
    }

    /**
     * Create and return a NumberPicker view with an optional starting value.
     */
    @SuppressWarnings("SameParameterValue")
    private View createNumberPicker(Integer startingValue) {
        // Always allows zero; it is used for the age and gender class counts.
        return createNumberPickerView(startingValue, true);
    }

    /**
     * Create and return a NumberPicker view with an optional starting value. Specify if the user can select a value of zero.
     */
    private View createNumberPickerView(Integer startingValue, boolean canSetZero) {
        // Returns null when no inflater service is available, and every caller then skips its
        // dialog.
        final LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The view is inflated against rootView's parent for layout parameters but not
            // attached to it, because the dialog becomes its parent.
            View view = inflater.inflate(R.layout.number_picker_dialog, (ViewGroup) rootView.getParent(), false);
            // The root is made focusable so the Done handlers can move focus off the picker, which
            // commits any typed number.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            NumberPicker numberPicker = view.findViewById(R.id.number_picker);
            // The minimum is 0 or 1 depending on canSetZero, and the maximum is 9999 for every
            // caller.
            numberPicker.setMinValue(canSetZero ? 0 : 1);
            numberPicker.setMaxValue(9999);
            if (startingValue != null) {
                numberPicker.setValue(startingValue);
            }
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.clearFocus();
            view.requestFocus();
            return view;
        }
        return null;
    }

    /**
     * Return a standard file name for image sharing.
     */
    private String getImageFileName(String speciesName, Record record) {
        // The name starts with a slash so saveShareImage can append it to a directory path string.
        // It depends only on species name and record date, so saveShareImage and shareRecord
        // compute the same name.
        return "/" + speciesName + " " + DateUtils.getPrettyDateOnly(requireContext(), record.date) + ".png";
    }

    /**
     * Dispatch the system image capture intent.
     */
    private void dispatchImageCapture(Context context) {
        // The capture starts only when some activity can handle it. The photo is written into the
        // FileProvider Uri of the file from createImageFile, which also sets imageUri;
        // onActivityResult stores that Uri under request code 509.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            File imageFile;
            try {
                imageFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile));
            startActivityForResult(takePictureIntent, 509);
        }
    }

    private void finishWithResult(Intent intent) {
        // Used when hosted by RecordActivity: the extras are returned with RESULT_OK and the
        // activity closes.
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    /**
     * Save the bitmap to the cache for sharing.
     */
    private void saveShareImage(@NonNull Bitmap bitmap, Record record) {
        try {
            // The image goes into the cache's images folder; shareRecord serves that folder
            // through the ".cache.provider" authority.
            File dir = new File(requireContext().getCacheDir(), "images");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
            String fileName = dir + getImageFileName(speciesName, record);
            FileOutputStream outputStream = new FileOutputStream(fileName);
            // PNG compression is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the partly written file is deleted, so shareRecord's existence check
            // fails and it shows its error instead of sharing a broken image.
            new File(new File(requireContext().getCacheDir(), "images"), getImageFileName(SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id), record)).delete();
        }
    }

    /**
     * Move the location marker to the specified lat/lng.
     */
    private void moveMarkerTo(LatLng latLng) {
        // The main marker can still be null before onMapReady; the camera call needs map to be
        // set.
        if (marker != null) {
            marker.setPosition(latLng);
        }
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15f));
    }

    /*
        When moving the marker on the map update the record details to match the new lat/lng.
     */
    private void onMarkerMoved(com.google.android.gms.maps.model.Marker marker) {
        // Shared by drag end and info window tap. The coordinates replace the record's, the
        // numeric accuracy becomes 0 and the category becomes within 500, since a hand-placed pin
        // is not exact.
        LatLng latLng = marker.getPosition();
        record.locationLatitude = latLng.latitude;
        record.locationLongitude = latLng.longitude;
        record.accuracy = 0.0f;
        // The time zone offset is recalculated from the new coordinates and the record date, so
        // the stored offset matches the new place.
        record.timeZoneOffset = TimeZoneUtils.getMinuteOffset(record.locationLatitude, record.locationLongitude, record.date);
        record.additionalInformation.locationAccuracy = RecordAdditional.ACCURACY_WITHIN_500;
        if (rootView != null) {
            final EditText locationEditText = rootView.findViewById(R.id.record_location);
            if (locationWatcher != null) {
                // The watcher is detached while the text is rewritten, so the update is not parsed
                // back in, which would move the marker again and persist twice.
                locationEditText.removeTextChangedListener(locationWatcher);
            }
            if (record.additionalInformation.locationAccuracy != RecordAdditional.ACCURACY_EXACT) {
                RadioGroup radioGroup = rootView.findViewById(R.id.record_location_accuracy);
                radioGroup.check(R.id.accuracy_within_500);
            }
            locationEditText.setText(getString(R.string.common_location,
                    StringUtils.locationToString(record.locationLatitude),
                    StringUtils.locationToString(record.locationLongitude)));
            if (locationWatcher != null) {
                locationEditText.addTextChangedListener(locationWatcher);
            }
        } else {
            Logger.e(TAG, "view is null in onMarkerDragEnd");
        }
        persistRecord();
    }

    /**
     * Check if the user granted permission for the camera, if not request permission.
     */
    private boolean checkCameraPermission(View view, final Activity activity, final int requestCode, int rationale) {
        // Returns true only when the camera permission is already granted. Otherwise it asks,
        // through a rationale snackbar when the system suggests one, and returns false. This
        // fragment handles 507 and 508 in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.common_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Update the unknown age count.
     */
    private void updateAgeUnknownCount() {
        // Each age field is reread, and any all-digit value is copied into the record. Then
        // unknown = count minus the five classes, with null counted as 0; for example, a count of
        // 10 with 2 chicks and 3 adults gives 5. If the classes add up to more than the count, the
        // result is negative.
        final EditText unknownCountEditText = rootView.findViewById(R.id.record_age_unknown_count);
        final EditText chickCountEditText = rootView.findViewById(R.id.record_age_chick_count);
        final EditText juvenileCountEditText = rootView.findViewById(R.id.record_age_juvenile_count);
        final EditText immatureCountEditText = rootView.findViewById(R.id.record_age_immature_count);
        final EditText subAdultCountEditText = rootView.findViewById(R.id.record_age_sub_adult_count);
        final EditText adultCountEditText = rootView.findViewById(R.id.record_age_adult_count);

        String text = chickCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) >= 0) {
            record.ageChickCount = Integer.parseInt(chickCountEditText.getText().toString());
        }
        text = juvenileCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) > 0) {
            record.ageJuvenileCount = Integer.parseInt(juvenileCountEditText.getText().toString());
        }
        text = immatureCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) >= 0) {
            record.ageImmatureCount = Integer.parseInt(immatureCountEditText.getText().toString());
        }
        text = subAdultCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) >= 0) {
            record.ageSubAdultCount = Integer.parseInt(subAdultCountEditText.getText().toString());
        }
        text = adultCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) >= 0) {
            record.ageAdultCount = Integer.parseInt(adultCountEditText.getText().toString());
        }
        // The result is stored in the record and shown only as the unknown field's hint.
        record.ageUnknownCount = (record.count
                - (record.ageChickCount == null ? 0 : record.ageChickCount))
                - (record.ageJuvenileCount == null ? 0 : record.ageJuvenileCount)
                - (record.ageImmatureCount == null ? 0 : record.ageImmatureCount)
                - (record.ageSubAdultCount == null ? 0 : record.ageSubAdultCount)
                - (record.ageAdultCount == null ? 0 : record.ageAdultCount);
        unknownCountEditText.setHint(String.valueOf(record.ageUnknownCount));
    }

    /**
     * Return the file path of the specified audio recording.
     */
    private String getAudioFile(String audioId) {
        File folder = null;
        // Starts as the fallback when the host reports external storage as unmounted.
        boolean fallback = !callback.isExternalStorageMounted();
        // External storage is used only when the host says so, with a fallback to internal
        // "Records" when it is unmounted or the external folder is missing, as the host's
        // recorder writes there.
        if (callback.isExternalStorageMounted()) {
            folder = new File(requireContext().getExternalFilesDir(null), "Records");
            if (!folder.exists()) {
                fallback = true;
            }
        }

        if (fallback) {
            folder = new File(requireContext().getFilesDir(), "Records");
        }

        if (folder != null && folder.exists()) {
            // Returns <folder>/<audioId>.3gp without checking that the file exists; callers check
            // that themselves. Returns null when neither Records folder exists.
            return folder.getAbsolutePath() + "/" + audioId + ".3gp";
        }

        return null;
    }

    /**
     * Dispatch the system video capture intent.
     */
    private void dispatchVideoCapture(Context context) {
        // Same flow as the image capture, but createVideoFile sets videoUri and the result arrives
        // under request code 510.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null) {
            File videoFile;
            try {
                videoFile = createVideoFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile));
            startActivityForResult(takeVideoIntent, 510);
        }
    }

    /**
     * Validates and parses a location string.
     */
    private boolean isValidLocation(String location) {
        // Splits on every character other than word characters, dot and minus, then drops empty
        // parts. For example, "-33.9, 18.4" gives "-33.9", "" and "18.4", which becomes -33.9 and
        // 18.4. Callers must pass text with two numeric parts, or get or valueOf throws.
        String[] latitudeAndLongitude = location.split("[^\\w.-]");
        List<String> latitudeAndLongitudeList = new ArrayList<>(Arrays.asList(latitudeAndLongitude));
        latitudeAndLongitudeList.removeAll(Arrays.asList("", null));
        double lat = Double.valueOf(latitudeAndLongitudeList.get(0));
        double lng = Double.valueOf(latitudeAndLongitudeList.get(1));

        // Both bounds are inclusive: latitude -90 to 90 and longitude -180 to 180.
        return (lat >= -90.0 && lng >= -180.0 && lat <= 90.0 && lng <= 180.0);
    }

    /**
     * Update unknown gender count.
     */
    private void updateGenderUnknownCount() {
        // As with ages: male and female are reread from their fields, and unknown = count minus
        // both, with null as 0. For example, a count of 7 with 2 males and 4 females gives 1.
        final EditText unknownCountEditText = rootView.findViewById(R.id.record_gender_unknown_count);
        final EditText maleCountEditText = rootView.findViewById(R.id.record_gender_male_count);
        final EditText femaleCountEditText = rootView.findViewById(R.id.record_gender_female_count);

        String text = maleCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) >= 0) {
            record.genderMaleCount = Integer.parseInt(maleCountEditText.getText().toString());
        }
        text = femaleCountEditText.getText().toString();
        if (text.matches("^\\d+$") && Integer.parseInt(text) >= 0) {
            record.genderFemaleCount = Integer.parseInt(femaleCountEditText.getText().toString());
        }
        record.genderUnknownCount = (record.count
                - (record.genderMaleCount == null ? 0 : record.genderMaleCount))
                - (record.genderFemaleCount == null ? 0 : record.genderFemaleCount);
        unknownCountEditText.setHint(String.valueOf(record.genderUnknownCount));
    }

    /**
     * Checks if there is an object of this instance with unsaved changes.
     */
    public boolean hasUnsavedChanges() {
        // The record is refreshed from the host before comparing, so edits the host holds are
        // counted. The result then depends on Record.equals against the snapshot.
        loadRecordFromActivity();
        return !originalRecord.equals(record);
    }

    /**
     * Check whether the specified e-mail is in the hardcoded list of accounts that get the media section.
     */
    private boolean isBetaTester(String id) {
        // Returns true only for a fixed set of account identifiers. onCreateView uses it to open
        // the media section for those accounts without a purchase check.
        switch (id) {
            case "tester1@mail.example":
            case "tester2@mail.example":
            case "tester3@mail.example":
            case "tester4@mail.example":
            case "tester5@mail.example":
            case "tester6@mail.example":
            case "tester7@mail.example":
            case "tester8@mail.example":
                return true;
            default:
                return false;
        }
    }

    /**
     * Persist changes to the observation to the database.
     */
    private void persistRecord() {
        // Live edits go to the host only for RecordActivity and RecordListActivity hosts. Nothing
        // is written to storage here; saveRecord adds Record.updateRecord for that.
        if (requireActivity() instanceof RecordActivity || requireActivity() instanceof RecordListActivity) {
            callback.onRecordEdited(record);
        }
    }

    /**
     * Share the information about this sighting.
     *
     * @param record The sighting.
     */
    private void shareRecord(Record record) {
        // Needs the record's trip card for the message body, and logs and returns without sharing
        // when none is found.
        ensureCameraDirectory();
        TripCard tripCard = TripCard.getTripCard(requireContext(), record.tripCardId);
        if (tripCard == null) {
            ContextLogger.getInstance(requireContext()).e(TAG, "Failed to get trip card " + record.tripCardId);
            return;
        }

        String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), record.species.id);
        String subject = String.format(getString(R.string.email_record_subject), speciesName);
        String body = TripCardEmail.buildRecordBody(requireContext(), tripCard.name, tripCard.isAtlassing, record);
        File newFile = new File(new File(requireContext().getCacheDir(), "images"), getImageFileName(speciesName, record));
        // The file is the PNG that saveShareImage wrote under the same computed name. It is
        // offered through the cache provider, and when it is missing an error snackbar is shown
        // instead.
        Uri contentUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".cache.provider", newFile);
        if (contentUri != null && newFile.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.common_intent_share_action)));
        } else {
            ContextLogger.getInstance(requireContext()).e(TAG, "Error sharing screen imageUrl is null for observation");
            Snackbar.make(getContentView(), R.string.error_sharing_image, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Parse the location text into the record and move the marker to it.
     */
    private void applyLocationText(String location) {
        try {
            // Parses like isValidLocation, so the caller must have matched the two-number pattern
            // first; a NumberFormatException shows a toast and leaves the record unchanged.
            String[] latitudeAndLongitude = location.split("[^\\w.-]");
            List<String> latitudeAndLongitudeList = new ArrayList<>(Arrays.asList(latitudeAndLongitude));
            latitudeAndLongitudeList.removeAll(Arrays.asList("", null));
            double lat = Double.valueOf(latitudeAndLongitudeList.get(0));
            double lng = Double.valueOf(latitudeAndLongitudeList.get(1));
            record.locationLatitude = lat;
            record.locationLongitude = lng;
            // A typed position has no measured accuracy, so the numeric accuracy is reset to 0, as
            // in onMarkerMoved.
            record.accuracy = 0.0f;
            moveMarkerTo(new LatLng(record.locationLatitude, record.locationLongitude));
        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(), getResources().getString(R.string.error_invalid_location), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the screenshot containing map.
     */
    private void shareScreenshot() {
        // The callback builds the share image: the share section's own drawing, the map snapshot
        // placed at the map's top offset, the altitude and location views drawn again on top of
        // the snapshot, and the footer below. It then saves the image, shares it and releases the
        // bitmaps.
        com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback snapshotCallback = new com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                int margin = (int) getResources().getDimension(R.dimen.activity_margin);
                View view = rootView.findViewById(R.id.share_section);

                if (view != null) {
                    // The map snapshot covers only the map area, so it is drawn at the map
                    // layout's top within the section, and the overlay views are offset by the
                    // same amount.
                    int mapStart = view.findViewById(R.id.map_layout).getTop();
                    int bitmapEnd = view.getBottom();
                    Bitmap footer = BitmapFactory.decodeResource(getResources(), R.drawable.share_footer);

                    requireActivity().closeOptionsMenu();
                    view.setDrawingCacheEnabled(true);

                    View altitude = view.findViewById(R.id.record_altitude);
                    altitude.setDrawingCacheEnabled(true);
                    Bitmap bitmapAltitude = altitude.getDrawingCache();

                    View location = view.findViewById(R.id.record_location);
                    location.setDrawingCacheEnabled(true);
                    Bitmap bitmapLocation = location.getDrawingCache();

                    Bitmap bitmapNoMap = view.getDrawingCache();

                    // Height = section bottom + footer height + margin. For example, a bottom of
                    // 1200, a 150-pixel footer and a margin of 16 give 1366 pixels.
                    Bitmap finalImage = Bitmap.createBitmap(bitmapNoMap.getWidth(), footer.getHeight() + bitmapEnd + margin, bitmapNoMap.getConfig());
                    Canvas canvas = new Canvas(finalImage);
                    canvas.drawColor(ContextCompat.getColor(requireContext(), R.color.background));
                    canvas.drawBitmap(bitmapNoMap, 0f, 0f, null);
                    canvas.drawBitmap(bitmap, 0f, mapStart, null);
                    canvas.drawBitmap(bitmapAltitude, altitude.getLeft(), mapStart + altitude.getTop(), null);
                    canvas.drawBitmap(bitmapLocation, location.getLeft(), mapStart + location.getTop(), null);
                    // The footer is drawn below the section content, inset by the margin from the
                    // left.
                    canvas.drawBitmap(footer, margin, bitmapEnd, null);
                    saveShareImage(finalImage, record);
                    shareRecord(record);

                    altitude.setDrawingCacheEnabled(false);
                    location.setDrawingCacheEnabled(false);
                    view.setDrawingCacheEnabled(false);

                    progressDialog.dismiss();

                    // The bitmaps are recycled only after saveShareImage has written the PNG, so
                    // the saved file keeps the composite.
                    footer.recycle();
                    bitmapLocation.recycle();
                    bitmapAltitude.recycle();
                    bitmapNoMap.recycle();
                    finalImage.recycle();
                } else {
                    Snackbar.make(getContentView(), R.string.error_creating_share, Snackbar.LENGTH_LONG).show();
                }
            }
        };
        // The snapshot is delivered later on the main thread, so the progress dialog below already
        // exists when the callback dismisses it.
        map.snapshot(snapshotCallback);

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.common_build_share));
        progressDialog.show();
    }

    /**
     * Ask for storage permission, then show the media section.
     */
    private void requestMediaStoragePermission() {
        // On API 23 and later the media section appears only from the 503 permission result.
        // Earlier versions grant permissions at install, so the section is shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(getContentView(), R.string.error_permission_read_external,
                        Snackbar.LENGTH_LONG).setAction(R.string.common_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 503);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 503);
            }
        } else {
            showMediaSection();
        }
    }

    /**
     * Ask for permissions if they have not yet been granted, and then share.
     */
    private void requestShareStoragePermission() {
        // Same pattern for sharing: from API 23 on, the screenshot is built from the 502
        // permission result, and earlier versions build it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(getContentView(), R.string.permission_write_external,
                        Snackbar.LENGTH_LONG).setAction(R.string.common_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 502);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 502);
            }
        } else {
            shareScreenshot();
        }
    }

    /**
     * Create an audio file for storage.
     *
     * @return The file.
     * @throws IOException Thrown when the file cannot be created.
     */
    @NonNull
    private File createAudioFile() throws IOException {
        // Create an audio file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile inserts a random part before the suffix, so two recordings started in the
        // same second still get different names: AUD_<timestamp>_<random>.3gp.
        String audioFileName = "AUD_" + timeStamp + "_";
        // Audio, images and video all go into the app-specific external Pictures directory, which
        // onAudioRecordStop also uses to find a failed recording.
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File audioFile = File.createTempFile(audioFileName, ".3gp", storageDir);

        // Save the content Uri of the file
        audioUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", audioFile);
        return audioFile;
    }

    /**
     * Create an image file for storage.
     *
     * @return The file.
     * @throws IOException Thrown when the file cannot be created.
     */
    @NonNull
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Same naming as audio with an IMG_ prefix and a .jpg suffix. The stored imageUri is the
        // target that onActivityResult reads under 509.
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Save the content Uri of the file
        imageUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", image);
        return image;
    }

    /**
     * Create a video file for storage.
     *
     * @return The file.
     * @throws IOException Thrown when the file cannot be created.
     */
    @NonNull
    private File createVideoFile() throws IOException {
        // Create an video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Same naming with a VID_ prefix and a .3gp suffix. The stored videoUri is read back under
        // 510.
        String videoFileName = "VID_" + timeStamp + "_";
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File videoFile = File.createTempFile(videoFileName, ".3gp", storageDir);

        // Save the content Uri of the file
        videoUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", videoFile);
        return videoFile;
    }

    /**
     * Show a confirmation dialog to delete the current sighting.
     */
    private void confirmDeleteRecord() {
        // The species name is the dialog title so the user sees which sighting will be removed.
        String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), species.id);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(requireContext());
        alertDialogBuilder.setTitle(speciesName);
        alertDialogBuilder
                .setMessage(R.string.delete_record_message)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The audio file is deleted first, because once the record is gone nothing
                        // else resolves its path from the audio id.
                        if (record.audioId != null) {
                            String fileName = getAudioFile(record.audioId);
                            if (fileName != null) {
                                File file = new File(fileName);
                                if (!file.delete()) {
                                    ContextLogger.getInstance(requireContext()).w(TAG, "Failed to delete file " + fileName);
                                }
                            }
                        }
                        Record.deleteRecord(requireContext(), record.id);
                        // The record is marked archived before the lifelist check, so that check
                        // runs on the deleted state.
                        record.archived = true;
                        LifelistItem.checkForNewLifelistItem(requireContext(), record,
                                RalrodexApplication.getInstance().isLifelistIncludeHeard(),
                                RalrodexApplication.getInstance().getEmail(),
                                RalrodexApplication.getInstance().isLiferShowNotification());
                        // A list host is told through onRecordUpdated with deleted true; a
                        // RecordActivity host finishes with recordDelete true in its result
                        // extras.
                        if (!(requireActivity() instanceof RecordActivity)) {
                            callback.onRecordUpdated(record, true, fieldSheetPosition);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("recordDelete", true);
                            intent.putExtra("record", record);
                            intent.putExtra("fieldSheetPosition", fieldSheetPosition);
                            finishWithResult(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final android.support.v7.app.AlertDialog deleteRecordDialog = alertDialogBuilder.create();
        deleteRecordDialog.show();
    }

    /**
     * Display expanded media section.
     */
    private void showMediaSection() {
        // Reached after storage permission or directly on older versions. The card, header and
        // container are made visible, and then the attach button and the list are set up.
        rootView.findViewById(R.id.media_card).setVisibility(View.VISIBLE);
        TextView mediaHeader = rootView.findViewById(R.id.media_header);
        LinearLayout mediaContainer = rootView.findViewById(R.id.media_container);
        mediaHeader.setVisibility(View.VISIBLE);
        mediaContainer.setVisibility(View.VISIBLE);
        setupAttachButton();
        setupMediaRecycler();
    }

    /**
     * Draw the pentad grid on the map.
     */
    private void showPentadGrid() {
        // A new PentadUtils is created for each draw. The grid spacing is passed as 1 / 12d, a
        // double, because 1 / 12 with integers would be 0.
        PentadUtils pentadUtils = new PentadUtils();
        if (map != null) {
            pentadUtils.drawPentadGrid(map, 1 / 12d, ContextCompat.getColor(requireContext(), R.color.accent));
        }
    }

    /**
     * Ensure the camera directory exists in DCIM. If the path is null, return without taking any action.
     */
    private static void ensureCameraDirectory() {
        // Creates DCIM/Camera under shared external storage when it is missing. mkdir creates only
        // the last level, so DCIM must already exist.
        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir == null) {
            return;
        }

        File dcimDir = new File(externalDir, "DCIM");
        File cameraDir = new File(dcimDir, "Camera");
        if (cameraDir.exists()) {
            return;
        }

        cameraDir.mkdir();
    }

    private View getContentView() {
        // Snackbars anchor to the fragment's view, or to the activity's content view when the
        // fragment view is not there.
        if (rootView != null) {
            return rootView;
        }
        return requireActivity().findViewById(android.R.id.content);
    }

    /**
     * Invoke the species picker to select a species to use as correction for the current record.
     */
    private void openSpeciesPicker() {
        Intent intent = new Intent(requireContext(), com.ralrodex.birdlasser.species.SpeciesActivity.class);
        // The editRecord flag is passed to the species screen; its choice comes back as the
        // "species" extra under Constants.RESULT_LOG_SPECIES.
        intent.putExtra("editRecord", true);
        startActivityForResult(intent, Constants.RESULT_LOG_SPECIES);
    }

    /**
     * Save the edited sighting.
     */
    private void saveRecord() {
        final EditText locationEditText = rootView.findViewById(R.id.record_location);
        String location = locationEditText.getText().toString();

        // Saving requires no error on the location field and a latitude and longitude in range;
        // otherwise the error is shown and focus moves to the field.
        if (locationEditText.getError() == null && isValidLocation(location)) {
            record.species = species;
            if (record.additionalInformation != null) {
                // The modified flag records whether any additional information differs from the
                // snapshot taken in onCreate.
                record.additionalInformation.modified = !record.additionalInformation.equals(originalRecord.additionalInformation);
            }
            persistRecord();
            // persistRecord passes the edit to the host, and Record.updateRecord writes it to
            // storage under the chosen species id.
            Record.updateRecord(requireContext(), record, species.id);
            LifelistItem.checkForNewLifelistItem(requireContext(), record,
                    RalrodexApplication.getInstance().isLifelistIncludeHeard(),
                    RalrodexApplication.getInstance().getEmail(),
                    RalrodexApplication.getInstance().isLiferShowNotification());
            // List hosts get onRecordUpdated with deleted false; a RecordActivity host finishes
            // with the record and position as result extras.
            if (!(requireActivity() instanceof RecordActivity)) {
                callback.onRecordUpdated(record, false, fieldSheetPosition);
            } else {
                Intent intent = new Intent();
                intent.putExtra("recordDelete", false);
                intent.putExtra("record", record);
                intent.putExtra("fieldSheetPosition", fieldSheetPosition);
                finishWithResult(intent);
            }
        } else {
            locationEditText.setError(getResources().getString(R.string.error_invalid_location));
            locationEditText.requestFocus();
        }
    }

    /**
     * Load the current record from the hosting activity.
     */
    private void loadRecordFromActivity() {
        // Only RecordActivity and RecordListActivity hosts supply the record; with any other host
        // the current record object stays as it is.
        if (requireActivity() instanceof RecordActivity || requireActivity() instanceof RecordListActivity) {
            record = callback.getRecord();
        }
    }

    /**
     * Set up collapsible sections of the screen.
     */
    private void setupCollapsibleSections() {
        // Six headers each toggle their container and save the collapsed state under their own
        // preference key. A collapsed section shows the expand-more icon and an open one the
        // expand-less icon. Each section reads its key once here.
        final PreferencesHelper preferences = PreferencesHelper.getHelper(requireContext());
        final TextView speciesInfoHeader = rootView.findViewById(R.id.species_info_header);
        final LinearLayout speciesInfoContainer = rootView.findViewById(R.id.species_info_container);
        if (preferences.getPreferenceBoolean("recordSpeciesInfoCollapsed")) {
            speciesInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            speciesInfoContainer.setVisibility(View.GONE);
        } else {
            speciesInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            speciesInfoContainer.setVisibility(View.VISIBLE);
        }
        speciesInfoHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the container's current visibility rather than the preference,
                // so the icon, visibility and stored flag change together.
                if (speciesInfoContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordSpeciesInfoCollapsed", false);
                    speciesInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    speciesInfoContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordSpeciesInfoCollapsed", true);
                    speciesInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    speciesInfoContainer.setVisibility(View.GONE);
                }
            }
        });

        // Location section, saved under its own preference key.
        final TextView locationInfoHeader = rootView.findViewById(R.id.location_info_header);
        final LinearLayout locationInfoContainer = rootView.findViewById(R.id.location_info_container);
        if (preferences.getPreferenceBoolean("recordLocationInfoCollapsed")) {
            locationInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            locationInfoContainer.setVisibility(View.GONE);
        } else {
            locationInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            locationInfoContainer.setVisibility(View.VISIBLE);
        }
        locationInfoHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationInfoContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordLocationInfoCollapsed", false);
                    locationInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    locationInfoContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordLocationInfoCollapsed", true);
                    locationInfoHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    locationInfoContainer.setVisibility(View.GONE);
                }
            }
        });

        // Species activity section, same toggle pattern.
        final TextView speciesActivityHeader = rootView.findViewById(R.id.species_activity_header);
        final LinearLayout speciesActivityContainer = rootView.findViewById(R.id.species_activity_container);
        if (preferences.getPreferenceBoolean("recordSpeciesActivityCollapsed")) {
            speciesActivityHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            speciesActivityContainer.setVisibility(View.GONE);
        } else {
            speciesActivityHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            speciesActivityContainer.setVisibility(View.VISIBLE);
        }
        speciesActivityHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speciesActivityContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordSpeciesActivityCollapsed", false);
                    speciesActivityHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    speciesActivityContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordSpeciesActivityCollapsed", true);
                    speciesActivityHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    speciesActivityContainer.setVisibility(View.GONE);
                }
            }
        });

        // Additional information section, saved under the "recordAdvancedCollapsed" key.
        final TextView additionalHeader = rootView.findViewById(R.id.additional_header);
        final LinearLayout additionalContainer = rootView.findViewById(R.id.additional_container);
        if (preferences.getPreferenceBoolean("recordAdvancedCollapsed")) {
            additionalHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            additionalContainer.setVisibility(View.GONE);
        } else {
            additionalHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            additionalContainer.setVisibility(View.VISIBLE);
        }
        additionalHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (additionalContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordAdvancedCollapsed", false);
                    additionalHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    additionalContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordAdvancedCollapsed", true);
                    additionalHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    additionalContainer.setVisibility(View.GONE);
                }
            }
        });

        // Breeding section, same toggle pattern.
        final TextView breedingHeader = rootView.findViewById(R.id.breeding_header);
        final LinearLayout breedingContainer = rootView.findViewById(R.id.breeding_container);
        if (preferences.getPreferenceBoolean("recordBreedingCollapsed")) {
            breedingHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            breedingContainer.setVisibility(View.GONE);
        } else {
            breedingHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            breedingContainer.setVisibility(View.VISIBLE);
        }
        breedingHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (breedingContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordBreedingCollapsed", false);
                    breedingHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    breedingContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordBreedingCollapsed", true);
                    breedingHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    breedingContainer.setVisibility(View.GONE);
                }
            }
        });

        // Colony section, same toggle pattern.
        final TextView colonyHeader = rootView.findViewById(R.id.colony_header);
        final LinearLayout colonyContainer = rootView.findViewById(R.id.colony_container);
        if (preferences.getPreferenceBoolean("recordColonyCollapsed")) {
            colonyHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            colonyContainer.setVisibility(View.GONE);
        } else {
            colonyHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            colonyContainer.setVisibility(View.VISIBLE);
        }
        colonyHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (colonyContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordColonyCollapsed", false);
                    colonyHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    colonyContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordColonyCollapsed", true);
                    colonyHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    colonyContainer.setVisibility(View.GONE);
                }
            }
        });

        // Media section; its header and container visibility may be changed again just below.
        final TextView mediaHeader = rootView.findViewById(R.id.media_header);
        final LinearLayout mediaContainer = rootView.findViewById(R.id.media_container);
        if (preferences.getPreferenceBoolean("recordMediaCollapsed")) {
            mediaHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                    , null);
            mediaContainer.setVisibility(View.GONE);
        } else {
            mediaHeader.setCompoundDrawablesWithIntrinsicBounds(null
                    , null
                    , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                    , null);
            mediaContainer.setVisibility(View.VISIBLE);
        }
        mediaHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaContainer.getVisibility() == View.GONE) {
                    preferences.addPreferenceBoolean("recordMediaCollapsed", false);
                    mediaHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_less)
                            , null);
                    mediaContainer.setVisibility(View.VISIBLE);
                } else {
                    preferences.addPreferenceBoolean("recordMediaCollapsed", true);
                    mediaHeader.setCompoundDrawablesWithIntrinsicBounds(null
                            , null
                            , AppCompatResources.getDrawable(requireContext(), R.drawable.ic_expand_more)
                            , null);
                    mediaContainer.setVisibility(View.GONE);
                }
            }
        });

        // A record that already has media always opens the media card, overriding a collapsed
        // preference. mediaItems must be non-null here, which holds when onCreate loaded a record.
        if (mediaItems.size() > 0) {
            rootView.findViewById(R.id.media_card).setVisibility(View.VISIBLE);
            mediaHeader.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Construct the FAB.
     */
    private void setupAttachButton() {
        // Each tap creates a new sheet and stores it in attachDialog, replacing the reference used
        // by the attach callbacks.
        final FloatingActionButton attachButton = rootView.findViewById(R.id.attach_button);
        attachButton.show();
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachDialog = RecordPhotoSheet.newInstance();
                attachDialog.setListener(RecordFragment.this);
                attachDialog.show(requireActivity().getSupportFragmentManager(), "add_photo_dialog_fragment");
            }
        });
    }

    /**
     * Show the location on a map when it becomes available.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // The map type comes from the app's map view setting; the map toolbar and compass are
        // turned off.
        map = googleMap;
        map.setMapType(MapType.toGoogleMapType(RalrodexApplication.getInstance().getMapViewType()));
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);

        LatLng latLng = new LatLng(record.locationLatitude, record.locationLongitude);
        // The record's marker is draggable, so dragging it goes through markerListener to
        // onMarkerMoved.
        marker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .draggable(true)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(LayoutUtils.getBitmapFromDrawable(requireContext(), R.drawable.ic_place_default))));
        marker.showInfoWindow();
        // moveMarkerTo also sets zoom 15 around the sighting.
        moveMarkerTo(latLng);

        map.setOnMarkerDragListener(markerListener);
        map.setOnMapLongClickListener(mapLongClickListener);
        map.setOnInfoWindowClickListener(infoWindowClickListener);
        map.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // In an atlassing trip the grid is drawn 200 ms after each camera stop, and once
                // at start, because the camera may never settle after the first move.
                if (isAtlassing) {
                    delayHandler.postDelayed(drawGridTask, 200);
                }
            }
        });
        if (isAtlassing) {
            delayHandler.postDelayed(drawGridTask, 200);
        }
    }

    /**
     * Open the selected attachment with an intent according to file type (1 image, 2 video, 3 audio).
     */
    @Override
    public void onItemClick(MediaItem item, int position) {
        // The item's Uri is opened with ACTION_VIEW and a read grant, so the viewer can read files
        // served through the FileProvider. The MIME family follows the item type.
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (item.type == MediaItem.IMAGE) {
            viewIntent.setDataAndType(Uri.parse(item.src), "image/*");
        } else if (item.type == MediaItem.VIDEO) {
            viewIntent.setDataAndType(Uri.parse(item.src), "video/*");
        } else if (item.type == MediaItem.AUDIO) {
            viewIntent.setDataAndType(Uri.parse(item.src), "audio/*");
        }
        startActivity(viewIntent);
    }

    /**
     * Stop audio recording.
     */
    @Override
    public void onAudioRecordStop() {
        // The sheet is dismissed first. A recording is stored only when stop succeeds and audioUri
        // is set; the item then refers to that content Uri.
        attachDialog.dismiss();
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                if (audioUri == null) {
                    Snackbar.make(getContentView(), R.string.error_audio_not_found, Snackbar.LENGTH_LONG).show();
                } else {
                    MediaItem item = new MediaItem();
                    item.recordId = record.id;
                    item.src = audioUri.toString();
                    item.type = MediaItem.AUDIO;
                    MediaItem.add(requireContext(), item);
                    mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                    mediaAdapter.updateItems(mediaItems);
                    if (mediaItems != null && mediaItems.size() > 0) {
                        rootView.findViewById(R.id.media_content_empty).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // When stopping fails, the output file is found by the Uri's last path segment in
                // the Pictures directory, where createAudioFile put it, and deleted.
                ContextLogger.getInstance(requireContext()).w(TAG, e.getMessage(), e);
                if (audioUri != null) {
                    File outputFile = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), audioUri.getLastPathSegment());
                    if (outputFile.exists()) {
                        if (!outputFile.delete()) {
                            ContextLogger.getInstance(requireContext()).w(TAG, "Failed to delete file " + audioUri);
                        }
                    }
                }
            }
            // The recorder is reset and released in every case, so the next recording starts from
            // a new recorder.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Share the specified media item.
     */
    @Override
    public void onItemDuplicate(MediaItem item, int position) {
        // Sends the item's Uri through a share chooser, with the species name as subject and the
        // shared-from message after two blank lines.
        String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), species.id);
        String shareMessage = getString(R.string.shared_from_birdlasser);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(item.src));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, speciesName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + shareMessage);

        if (item.type == MediaItem.IMAGE) {
            shareIntent.setType("image/*");
        } else if (item.type == MediaItem.VIDEO) {
            shareIntent.setType("video/*");
        } else if (item.type == MediaItem.AUDIO) {
            shareIntent.setType("audio/*");
        }

        startActivity(Intent.createChooser(shareIntent, "Share media"));
    }

    /**
     * Start video capture.
     */
    @Override
    public void onVideoCapture() {
        attachDialog.dismiss();
        // The video capture starts only when the camera permission is already granted; otherwise
        // the 508 result continues it.
        if (checkCameraPermission(getContentView(), requireActivity(), 508, R.string.error_permission_camera_video)) {
            dispatchVideoCapture(requireActivity());
        }
    }

    /**
     * Delete a media item.
     */
    @Override
    public void onItemDelete(final MediaItem item, int position) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(requireContext());
        alertDialogBuilder
                .setTitle(R.string.delete_media_item_title)
                .setMessage(R.string.delete_media_item_message)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is removed from storage by id and the list is reloaded, so the
                        // adapter shows what storage now holds.
                        MediaItem.remove(requireContext(), item.id);
                        mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                        mediaAdapter.updateItems(mediaItems);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final android.support.v7.app.AlertDialog confirmDialog = alertDialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Returning false for pause and both seek directions disables those controller buttons, so
     * playback runs to the end once started.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    /**
     * Start image capture.
     */
    @Override
    public void onCameraCapture() {
        attachDialog.dismiss();
        // The image capture starts only when the camera permission is already granted; otherwise
        // the 507 result continues it.
        if (checkCameraPermission(getContentView(), requireActivity(), 507, R.string.error_permission_camera_photo)) {
            dispatchImageCapture(requireActivity());
        }
    }

    /**
     * Dispatch an intent to pick an audio file.
     */
    @Override
    public void onAttachAudio() {
        attachDialog.dismiss();
        // A picked audio file is stored by its own Uri under request code 513 and is not copied
        // into the app folder.
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("audio/*");
        startActivityForResult(Intent.createChooser(getIntent, getString(R.string.common_intent_choose_audio)), 513);
    }

    /**
     * Start audio recording.
     */
    @Override
    public void onAudioRecordStart() {
        try {
            // createAudioFile also sets audioUri, which onAudioRecordStop stores. The sheet stays
            // open so its stop action can be used, and that callback dismisses it.
            File audioFile = createAudioFile();

            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start. A 3GPP container with AAC matches the .3gp file name.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioFile.getPath());
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int error, int error2) {
                    ContextLogger.getInstance(requireContext()).e(TAG, "Error initializing recording");
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // On failure only a log entry is made; mediaRecorder may be left set, so a later stop
            // still runs stop, reset and release.
            ContextLogger.getInstance(requireContext()).e(TAG, "Error initializing recording: " + e.getMessage(), e);
        }
    }

    /**
     * Dispatch an intent to pick a media file.
     */
    @Override
    public void onGalleryPick() {
        attachDialog.dismiss();
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("*/*");
        getIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(Intent.createChooser(getIntent, getString(R.string.common_intent_choose_media)), 501);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Called by the controller, which is bound only after playback has been set up, so
        // mediaPlayer is non-null while it is shown.
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Show prompt when the user attempts to discard the changes.
     */
    void confirmDiscardChanges() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(requireContext());
        alertDialogBuilder
                .setTitle(R.string.discard_changes)
                .setMessage(R.string.discard_changes_message)
                .setPositiveButton(R.string.common_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding returns RESULT_CANCELED and closes the activity without
                        // saving; live edits already sent to the host are not reverted here.
                        requireActivity().setResult(Activity.RESULT_CANCELED);
                        requireActivity().finish();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final android.support.v7.app.AlertDialog confirmDialog = alertDialogBuilder.create();
        confirmDialog.show();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handle results returned from various system activities. Eg: picking a file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new species replaces both the field and the record's species; saveRecord later stores
        // the record under this species id.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_LOG_SPECIES) {
            species = data.getParcelableExtra("species");
            record.species = species;
            String speciesName = SpeciesViewHolder.getSpeciesName(requireContext(), species.id);
            EditText speciesNameEditText = rootView.findViewById(R.id.record_species_name);
            speciesNameEditText.setText(speciesName);
            persistRecord();
        } else {
            if (resultCode == Activity.RESULT_OK && requestCode == 501) {
                // Gallery picks are copied into the app folder, and the item type follows
                // attachedIsImage, which the copy sets.
                Uri newFile = copyMediaFromUri(data.getData());
                if (newFile != null && attachedIsImage != null) {
                    MediaItem item = new MediaItem();
                    item.recordId = record.id;
                    item.src = newFile.toString();
                    item.type = !attachedIsImage ? MediaItem.VIDEO : MediaItem.IMAGE;
                    MediaItem.add(requireContext(), item);
                    mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                    mediaAdapter.updateItems(mediaItems);
                    if (mediaItems != null && mediaItems.size() > 0) {
                        rootView.findViewById(R.id.media_content_empty).setVisibility(View.GONE);
                    }
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 513) {
                // Picked audio is stored by the returned Uri; a null Uri adds nothing.
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                MediaItem item = new MediaItem();
                item.recordId = record.id;
                item.src = uri.toString();
                item.type = MediaItem.AUDIO;
                MediaItem.add(requireContext(), item);
                mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                mediaAdapter.updateItems(mediaItems);
                if (mediaItems != null && mediaItems.size() > 0) {
                    rootView.findViewById(R.id.media_content_empty).setVisibility(View.GONE);
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 511) {
                // Code 511 stores audioUri and then clears it, so a second result cannot add the
                // same recording twice.
                if (audioUri == null) {
                    return;
                }
                MediaItem item = new MediaItem();
                item.recordId = record.id;
                item.src = audioUri.toString();
                item.type = MediaItem.AUDIO;
                MediaItem.add(requireContext(), item);
                audioUri = null;
                mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                mediaAdapter.updateItems(mediaItems);
                if (mediaItems != null && mediaItems.size() > 0) {
                    rootView.findViewById(R.id.media_content_empty).setVisibility(View.GONE);
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 509) {
                // The photo item uses the imageUri set before the capture started. The list is
                // reloaded either way, and the placeholder is hidden when items exist.
                if (imageUri != null) {
                    MediaItem item = new MediaItem();
                    item.recordId = record.id;
                    item.src = imageUri.toString();
                    item.type = MediaItem.IMAGE;
                    MediaItem.add(requireContext(), item);
                    imageUri = null;
                }
                mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                mediaAdapter.updateItems(mediaItems);
                if (mediaItems != null && mediaItems.size() > 0) {
                    rootView.findViewById(R.id.media_content_empty).setVisibility(View.GONE);
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 510) {
                // Same as the photo case, for video captured into videoUri.
                if (videoUri != null) {
                    MediaItem item = new MediaItem();
                    item.recordId = record.id;
                    item.src = videoUri.toString();
                    item.type = MediaItem.VIDEO;
                    MediaItem.add(requireContext(), item);
                    videoUri = null;
                }
                mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
                mediaAdapter.updateItems(mediaItems);
                if (mediaItems != null && mediaItems.size() > 0) {
                    rootView.findViewById(R.id.media_content_empty).setVisibility(View.GONE);
                }
            } else {
                // Cancelled results and unknown request codes fall through to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement RecordFragmentCallback; any other activity makes attaching
            // fail with a ClassCastException naming its class.
            callback = (RecordFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName() + " must implement RecordFragmentCallback");
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is requested so a RecordActivity host can show menu_record; other hosts
        // use the fragment's own toolbar.
        setHasOptionsMenu(true);
        billingManager = new BillingManager(requireActivity(), this);

        Bundle bundle;
        // A RecordActivity host passes the record in its intent extras; other hosts pass it as
        // fragment arguments.
        if (requireActivity() instanceof RecordActivity) {
            bundle = requireActivity().getIntent().getExtras();
        } else {
            bundle = getArguments();
        }

        if (bundle != null) {
            fieldSheetPosition = bundle.getInt("fieldSheetPosition", -1);
            record = bundle.getParcelable("record");
        }

        if (record != null) {
            // The species is reloaded by id so the record carries the stored species and not the
            // one packed in the bundle.
            species = Species.getSpeciesById(requireContext(), record.species.id);
            record.species = species;
            // Additional information is loaded from storage when the bundle lacked it, so the
            // setup methods can read its fields without a null check.
            if (record.additionalInformation == null) {
                record.additionalInformation = RecordAdditional.getAdditionInformation(requireContext(), record.id,
                        RalrodexApplication.getInstance().getEmail());
            }
            // The host receives the completed record before the snapshot is taken, so the snapshot
            // and the host's copy start out equal.
            persistRecord();
            originalRecord = new Record(record);
            mediaItems = MediaItem.getMediaItemsForRecord(requireContext(), record.id);
        }

        // Computed only once for each fragment instance; a missing record counts as not atlassing.
        if (isAtlassing == null) {
            isAtlassing = record != null && TripCard.getIsAtlassing(requireContext(), record.tripCardId);
        }
    }

    /**
     * Inflate the menu for the fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a RecordActivity host shows this menu; other hosts get the same actions from the
        // fragment's toolbar.
        if (requireActivity() instanceof RecordActivity) {
            inflater.inflate(R.menu.menu_record, menu);
        }
    }

    /**
     * Create the main view, and then various sub-fields thereof.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        // Cleared for each new view so onResume adds watchers to the new fields and not to those
        // of an old view.
        locationWatcher = null;
        setHasOptionsMenu(true);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            // For hosts other than RecordActivity, the fragment's own toolbar offers delete,
            // rarity report, save and share. Its close icon asks the host to close through
            // closeRecordScreen.
            if (!(requireActivity() instanceof RecordActivity)) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.inflateMenu(R.menu.menu_record);
                toolbar.setNavigationIcon(R.drawable.ic_close_white);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.closeRecordScreen();
                    }
                });
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_delete:
                                confirmDeleteRecord();
                                return true;
                            case R.id.menu_report_rarity:
                                new RecordShareHelper(requireContext()).shareRecord(originalRecord);
                                return true;
                            case R.id.menu_save:
                                saveRecord();
                                return true;
                            case R.id.menu_share:
                                requestShareStoragePermission();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Every section reads and writes the record loaded in onCreate, so it must not be null
        // here. Count is set up before the age and gender counts, whose remainders depend on it.
        setupSpeciesName();
        setupLocation();
        setupDateTime();
        setupSeenHeard();
        setupCount();
        setupSpeciesActivity();
        setupHabitat();
        setupAgeCounts();
        setupGenderCounts();
        setupBreedingStatus();
        setupRoostingSite();
        setupFeeding();
        setupFedBy();
        setupFeedingOn();
        setupFlightDirection();
        setupAudio();
        setupAliveDead();
        setupColouration();
        setupRingNumber();
        setupNotLifer();
        setupSecret();
        setupNestSite();
        setupColony();

        // Collapsible sections come after the fields, and the media card may be shown here when
        // the record already has media.
        setupCollapsibleSections();

        // Accounts that pass isBetaTester go straight to the storage permission step and the media
        // section; for everyone else the section appears only after onPurchasesUpdated.
        if (isBetaTester(RalrodexApplication.getInstance().getEmail())) {
            requestMediaStoragePermission();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The share progress dialog is dismissed so it does not outlive the fragment if the
        // snapshot never arrived.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Action upon selecting a menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                confirmDeleteRecord();
                return true;
            case R.id.menu_report_rarity:
                // The rarity report shares originalRecord, the state loaded in onCreate, not the
                // current edits.
                new RecordShareHelper(requireContext()).shareRecord(originalRecord);
                return true;
            case R.id.menu_save:
                saveRecord();
                return true;
            case R.id.menu_share:
                requestShareStoragePermission();
                return true;
            case android.R.id.home:
                // Home finishes with RESULT_CANCELED when nothing changed and otherwise asks
                // before discarding. hasUnsavedChanges reloads the record from the host first.
                if (!hasUnsavedChanges()) {
                    requireActivity().setResult(Activity.RESULT_CANCELED);
                    requireActivity().finish();
                    return true;
                } else {
                    confirmDiscardChanges();
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show the media section if the media subscription was purchased, otherwise show the purchase prompt.
     */
    @Override
    public void onPurchasesUpdated(List<com.android.billingclient.api.Purchase> purchases) {
        // Any purchase with the media subscription SKU unlocks the section through the storage
        // permission step. When there is none, the purchase prompt is shown. The list must be
        // non-null.
        boolean activeSubscription = false;
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            switch (purchase.getSku()) {
                case "com.birdlasser.observation.media.subscription":
                    activeSubscription = true;
                    requestMediaStoragePermission();
                    break;
            }
        }
        if (!activeSubscription) {
            showPurchasePrompt();
        }
    }

    /**
     * Respond to the permission requests, if granted continue the task, if denied show an error message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The codes match the requests: 502 builds the share screenshot, 503 shows the media
        // section, 507 takes a photo and 508 records a video. A denial shows a snackbar.
        switch (requestCode) {
            case 502:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareScreenshot();
                } else {
                    Snackbar.make(getContentView(), R.string.error_permission_write_external, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 503:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMediaSection();
                } else {
                    Snackbar.make(getContentView(), R.string.error_permission_read_external, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 507:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchImageCapture(requireContext());
                } else {
                    Snackbar.make(getContentView(), R.string.error_permission_camera_photo, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 508:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchVideoCapture(requireContext());
                } else {
                    Snackbar.make(getContentView(), R.string.error_permission_camera_video, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text watchers are added on the first resume after each onCreateView; later resumes find
        // locationWatcher set and skip.
        if (locationWatcher == null) {
            setupTextWatchers();
        }
    }

    /**
     * Stop playing media and clean up the task when the Activity stops.
     */
    @Override
    public void onStop() {
        // Playback stops when the screen stops: the controller is hidden, the player released and
        // a pending show task removed, so nothing plays or appears in the background.
        if (mediaController != null) {
            mediaController.hide();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mainHandler != null && showControlsTask != null) {
            mainHandler.removeCallbacks(showControlsTask);
        }
        super.onStop();
    }

    @Override
    public void pause() {
        // pause, seekTo and start are called only by the media controller, which is bound after a
        // player exists.
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    /**
     * Host contract. onRecordEdited receives every live edit. onRecordUpdated gets the saved or
     * deleted record and the field sheet position. isExternalStorageMounted picks the audio folder.
     * getRecord supplies the host's current copy for change detection.
     */
    public interface RecordFragmentCallback {
        /**
         * deleted is true from confirmDeleteRecord and false from saveRecord; position is the
         * fieldSheetPosition read in onCreate.
         */
        void onRecordUpdated(Record record, boolean deleted, int position);

        /**
         * Called by persistRecord for every live edit, but only for RecordActivity and
         * RecordListActivity hosts.
         */
        void onRecordEdited(Record record);

        /**
         * Used by getAudioFile to choose between the external and internal Records folders.
         */
        boolean isExternalStorageMounted();

        /**
         * Called by the close icon on the fragment's toolbar, which is shown for hosts other than
         * RecordActivity.
         */
        void closeRecordScreen();

        /**
         * Read by loadRecordFromActivity, so hasUnsavedChanges compares the host's current copy
         * against the snapshot.
         */
        Record getRecord();
    }
}
