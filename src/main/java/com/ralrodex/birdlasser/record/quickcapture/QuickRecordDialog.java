/*
 * Runs a step-by-step dialog that fills in one bird sighting Record, asking one question per page
 * of a ViewFlipper and handing the finished record back to the hosting activity. newInstance
 * attaches a new additional-information object and the list of fields to ask about. onCreateView
 * adds the pages for those fields in a fixed order and builds a row of dots, one per page. Each
 * answer (a list tap, a radio click or a confirmed number) is written into the record and then
 * showNextPage runs, which moves to the next page and dot, or calls complete on the last page.
 * complete works out the unknown gender and age counts from the total before calling
 * onRecordComplete, and the record and field list are kept across re-creation in the saved-state
 * bundle.
 */
package com.ralrodex.birdlasser.record.quickcapture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.record.AliveDead;
import com.ralrodex.common.record.BreedingStatus;
import com.ralrodex.common.record.ColonyDescription;
import com.ralrodex.common.record.Colouration;
import com.ralrodex.common.record.FedBy;
import com.ralrodex.common.record.Feeding;
import com.ralrodex.common.record.FeedingOn;
import com.ralrodex.common.record.Habitat;
import com.ralrodex.common.record.NestSite;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.record.RecordField;
import com.ralrodex.common.record.RoostingSite;
import com.ralrodex.common.record.SightingDirection;
import com.ralrodex.common.record.SpeciesActivity;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for both list adapters, so every list page reports back through
 * onOptionSelected with the key it was built with and the index of the tapped row.
 */
public class QuickRecordDialog extends AppCompatDialogFragment
        implements OptionListAdapter.OptionSelectListener, TwoLineListAdapter.TwoLineSelectListener {

    /**
     * The one object every page writes its answer into; it is also the object passed to
     * onRecordComplete, so answers given before a cancel or back step stay on it.
     */
    private Record record;

    /**
     * Decides which pages exist, since addQuestionViews only checks each field with contains. The
     * order of this list has no effect on page order, and a field listed twice still adds its
     * pages only once.
     */
    private List<RecordField> recordFields;

    /**
     * Must be implemented by the host activity. onRecordComplete runs from the done button or
     * after the last page is answered; cancel runs only when the cancel button is pressed on the
     * first page.
     */
    public interface RecordQuickCaptureCallback {
        void onRecordComplete(Record record);
        void cancel();
    }

    /**
     * Assigned in onAttach, so it is non-null before any button or page listener can fire.
     */
    RecordQuickCaptureCallback callback;

    @Override
    public void onAttach(Context context ) {
        super.onAttach( context );
        try {
            // The activity, not the context passed in, is cast. A host that does not implement the
            // interface makes attachment fail at once with a message that names the activity,
            // rather than failing later when an answer is given.
            callback = (RecordQuickCaptureCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException( requireActivity().toString() + " must implement RecordQuickCaptureCallback"
            );
        }
    }

    private ViewFlipper flipper;
    /**
     * Incremented once for every page added, and used to size pageDots, so dot i always stands for
     * flipper child i. It is reset at the start of addQuestionViews so that building the view
     * again does not count pages from an earlier build.
     */
    private int pageCount = 0;
    /**
     * Filled by setupPageIndicator and updated only through setPageDot, which swaps a dot's
     * drawable to show a fade in or out.
     */
    private AppCompatImageView[] pageDots;
    /**
     * When true, the activity page offers only two choices, and onOptionSelected maps their
     * indexes by hand instead of through SpeciesActivity.values().
     */
    private boolean waterSpecies = false;

    /**
     * The fragment framework re-creates the dialog through this constructor, so after re-creation
     * record and recordFields come from the bundle in onCreate rather than from newInstance.
     */
    public QuickRecordDialog() {
        // Required empty public constructor
    }

    /**
     * Sets the fields directly instead of using fragment arguments. The caller's record is changed
     * in place: any existing additionalInformation is replaced by a new RecordAdditional built
     * from the record's id and the email held by the application object.
     */
    public static QuickRecordDialog newInstance(Record record, List<RecordField> recordFields,
                                                boolean waterSpecies) {
        QuickRecordDialog fragment = new QuickRecordDialog();
        String email = RalrodexApplication.getInstance().getEmail();
        fragment.record = record;
        fragment.record.additionalInformation = new RecordAdditional(record.id, email);
        fragment.recordFields = recordFields;
        fragment.waterSpecies = waterSpecies;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // Restores state only after re-creation. The keys "record" and "recordField" must match
        // the ones written in onSaveInstanceState, and each stored int is turned back into its
        // field with RecordField.getEnumFromInt, the inverse of getValue used when saving.
        if (savedInstanceState != null){
            // get variables
            this.record = savedInstanceState.getParcelable( "record" );

            ArrayList<Integer> fieldValues = savedInstanceState.getIntegerArrayList( "recordField" );
            if (fieldValues != null) {
                this.recordFields = new ArrayList<>();
                for (Integer value : fieldValues) {
                    this.recordFields.add( RecordField.getEnumFromInt( value ) );
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order of the steps below matters. flipper must be found before addQuestionViews,
        // because every setup method looks up its views through flipper. The page indicator is
        // built afterwards, because pageCount is only known once all pages are added.
        View page = inflater.inflate( R.layout.quick_capture_picker_dialog, container, false );

        ((TextView) page.findViewById( R.id.title )).setText(
                SpeciesViewHolder.getSpeciesName( requireContext(), record.species.id ));

        flipper = page.findViewById( R.id.viewFlipper1 );
        addQuestionViews( inflater );

        // Sets the forward slide (new page from the right, old page out to the left). The cancel
        // button switches to the reverse pair when stepping back, and showNextPage switches it
        // again before every forward move.
        flipper.setInAnimation( getActivity(), R.anim.right_in );
        flipper.setOutAnimation( getActivity(), R.anim.left_out );

        setupPageIndicator( page.findViewById( R.id.page_indicator ) );

        page.findViewById( R.id.done_button )
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes at once from any page: complete reports whatever has been
                        // answered so far, and fields on pages not reached keep the values they
                        // had, which for the counts is null and is treated as 0 in complete.
                        complete();
                        dismiss();
                    }
                } );

        page.findViewById( R.id.cancel_button )
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel is a true cancel only on the first page; on any later page it
                        // works as a back button, reversing the slide animations, showing the
                        // previous page and moving the dot backwards.
                        if (flipper.getDisplayedChild() == 0) {
                            callback.cancel();
                            dismiss();
                        } else {
                            flipper.setInAnimation( getActivity(), R.anim.right_out );
                            flipper.setOutAnimation( getActivity(), R.anim.left_in );
                            flipper.showPrevious();
                            setPageDot( flipper.getDisplayedChild(), false );
                        }
                    }
                } );

        // Gives the starting focus to the cancel button, so no input on the first question page
        // starts with focus.
        page.findViewById( R.id.cancel_button ).requestFocus();

        return page;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The record is stored as a Parcelable and each field as its int value, because the bundle
        // holds a list of Integers rather than enum values.
        super.onSaveInstanceState( savedInstanceState );

        // save current state
        savedInstanceState.putParcelable( "record", this.record );

        ArrayList<Integer> fieldValues = new ArrayList<>();
        for (RecordField recordField : this.recordFields) {
            fieldValues.add( recordField.getValue() );
        }
        savedInstanceState.putIntegerArrayList( "recordField", fieldValues );
    }

    private void addQuestionViews(LayoutInflater inflater) {

        // Pages are added below in a fixed order, whatever the order of recordFields. Each page is
        // inflated with flipper as parent only so that it gets matching layout params, and then
        // added by hand. A setup method runs right after its page is added, because it finds its
        // views through flipper.findViewById, which searches every page added so far. View ids
        // therefore have to be unique across all pages. For example, fields {COUNT, GENDER,
        // HABITAT} give five pages: count, count type, male, female, habitat.
        pageCount = 0;

        // location accuracy ===========================================================================================================================
        if (this.recordFields.contains( RecordField.LOCATION )) {
            // One page holding a radio group; any click on one of its buttons records the accuracy
            // and moves on.
            View page = inflater.inflate(R.layout.layout_quick_record_location_accuracy, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupLocationAccuracy();
        }

        // count =======================================================================================================================================
        if (this.recordFields.contains( RecordField.COUNT )) {
            // The count question takes two pages: the number comes first, and confirming it moves
            // onto the count-type radio page that follows.
            View page = inflater.inflate( R.layout.layout_quick_record_count, flipper, false );
            View pageType = inflater.inflate(R.layout.layout_quick_record_count_type, flipper, false );
            flipper.addView( page );
            pageCount++;
            flipper.addView( pageType );
            pageCount++;
            setupCount();
        }

        // alive dead ==================================================================================================================================
        if (this.recordFields.contains( RecordField.ALIVE_DEAD )) {
            // One list page; the chosen row is written to record.aliveDead itself rather than to
            // the additional information.
            View page = inflater.inflate(R.layout.layout_quick_record_alive_dead, flipper, false );
            flipper.addView( page );
            pageCount++;
            setupAliveDead();
        }

        // gender ======================================================================================================================================
        if (this.recordFields.contains( RecordField.GENDER )) {
            // The male page is added before the female page. Both pickers get record.count as
            // their maximum during setup, and onCountChanged later resets that maximum through
            // updateCountLimits.
            View page1 = inflater.inflate(R.layout.layout_quick_record_gender_male, flipper, false);
            View page2 = inflater.inflate(R.layout.layout_quick_record_gender_female, flipper, false);
            flipper.addView(page1);
            pageCount++;
            flipper.addView(page2);
            pageCount++;
            setupGenderCounts();
        }

        // age =========================================================================================================================================
        if (this.recordFields.contains( RecordField.AGE )) {
            // The age pickers take record.count as their maximum at setup, and onCountChanged
            // raises or lowers that maximum later.
            View page1 = inflater.inflate( R.layout.layout_quick_record_age_chick, flipper, false );
            View page2 = inflater.inflate( R.layout.layout_quick_record_age_juvenile, flipper, false );
            View page3 = inflater.inflate( R.layout.layout_quick_record_age_immature, flipper, false );
            View page4 = inflater.inflate( R.layout.layout_quick_record_age_sub_adult, flipper, false );
            View page5 = inflater.inflate( R.layout.layout_quick_record_age_adult, flipper, false );
            flipper.addView( page1 );
            pageCount++;
            flipper.addView( page2 );
            pageCount++;
            flipper.addView( page3 );
            pageCount++;
            flipper.addView( page4 );
            pageCount++;
            flipper.addView( page5 );
            pageCount++;
            setupAgeCounts();
        }

        // species activity ============================================================================================================================
        if (this.recordFields.contains( RecordField.ACTIVITY )) {
            // One list page; its items depend on waterSpecies, so the list and the mapping in
            // onOptionSelected must stay in step.
            View page = inflater.inflate(R.layout.layout_quick_record_activity, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupSpeciesActivity();
        }

        // roosting site ===============================================================================================================================
        if (this.recordFields.contains( RecordField.ROOSTING_SITE )) {
            View page = inflater.inflate(R.layout.layout_quick_record_roosting, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupRoosting();
        }

        // flight direction ============================================================================================================================
        if (this.recordFields.contains( RecordField.FLIGHT_DIRECTION )) {
            View page = inflater.inflate( R.layout.layout_quick_record_flight_direction, flipper, false );
            flipper.addView( page );
            pageCount++;
            setupFlightDirection();
        }

        // colouration =================================================================================================================================
        if (this.recordFields.contains( RecordField.COLOURATION )) {
            // From here down, the list pages are all built the same way: a RecyclerView of enum
            // labels whose tapped index is turned back into the enum in onOptionSelected.
            View page = inflater.inflate(R.layout.layout_quick_record_colouration, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupColouration();
        }

        // feeding =====================================================================================================================================
        if (this.recordFields.contains( RecordField.FEEDING )) {
            View page = inflater.inflate(R.layout.layout_quick_record_feeding, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupFeeding();
        }

        // feeding on ==================================================================================================================================
        if (this.recordFields.contains( RecordField.FEEDING_ON )) {
            View page = inflater.inflate(R.layout.layout_quick_record_feeding_on, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupFeedingOn();
        }

        // fed by ======================================================================================================================================
        if (this.recordFields.contains( RecordField.FED_BY )) {
            View page = inflater.inflate(R.layout.layout_quick_record_fed_by, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupFedBy();
        }

        // habitat =====================================================================================================================================
        if (this.recordFields.contains( RecordField.HABITAT )) {
            // The only page built with TwoLineListAdapter, so each row shows a main line and a
            // second line split from one label.
            View page = inflater.inflate(R.layout.layout_quick_record_habitat, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupHabitat();
        }

        // breeding ====================================================================================================================================
        if (this.recordFields.contains( RecordField.BREEDING_STATUS )) {
            View page = inflater.inflate(R.layout.layout_quick_record_breeding, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupBreedingStatus();
        }

        // nest site ===================================================================================================================================
        if (this.recordFields.contains( RecordField.NEST_SITE )) {
            View page = inflater.inflate(R.layout.layout_quick_record_nest_site, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupNestSite();
        }

        // nest count ==================================================================================================================================
        if (this.recordFields.contains( RecordField.NEST_COUNT )) {
            // Like count, nest count takes two pages: the number and then the exact or estimate
            // radio page.
            View page = inflater.inflate(R.layout.layout_quick_record_nest_count, flipper, false);
            View pageType = inflater.inflate(R.layout.layout_quick_record_nest_count_type, flipper, false);
            flipper.addView( page );
            pageCount++;
            flipper.addView( pageType );
            pageCount++;
            setupNestCount();
        }

        // at colony ===================================================================================================================================
        if (this.recordFields.contains( RecordField.AT_COLONY )) {
            // At-colony and colony-type pages are radio pages, built like the location page: the
            // checked-change listener stores the value and a click listener on each button moves
            // on.
            View page = inflater.inflate(R.layout.layout_quick_record_at_colony, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupAtColony();
        }

        // colony type =================================================================================================================================
        if (this.recordFields.contains( RecordField.COLONY_TYPE )) {
            View page = inflater.inflate(R.layout.layout_quick_record_colony_type, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupColonyType();
        }

        // colony description ==========================================================================================================================
        if (this.recordFields.contains( RecordField.COLONY_DESCRIPTION )) {
            View page = inflater.inflate(R.layout.layout_quick_record_colony_description, flipper, false);
            flipper.addView( page );
            pageCount++;
            setupColonyDescription();
        }
    }

    private void setupPageIndicator(LinearLayout root) {
        // Every dot starts unselected and gets a 4 pixel margin on each side; setMargins takes raw
        // pixels, not density-independent units. Dot 0 is then selected to match the first page
        // shown.
        pageDots = new AppCompatImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            pageDots[i] = new AppCompatImageView( requireContext() );
            pageDots[i].setImageDrawable( ContextCompat.getDrawable(
                    requireContext(), R.drawable.dot_unselected ));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins( 4, 0, 4, 0 );
            root.addView( pageDots[i], layoutParams );
        }

        setPageDot( 0, true );
    }

    /**
     * A new pair of TransitionDrawables is built on every call, so each animation starts from its
     * first layer. transition fades a dot from unselected to selected, and leftTransition fades
     * from selected to unselected.
     */
    public void setPageDot(int index, boolean forward) {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = AppCompatResources.getDrawable(requireContext(), R.drawable.dot_unselected);
        drawables[1] = AppCompatResources.getDrawable(requireContext(), R.drawable.dot_selected);
        TransitionDrawable transition = new TransitionDrawable(drawables);
        Drawable[] leftDrawables = new Drawable[2];
        leftDrawables[0] = AppCompatResources.getDrawable(requireContext(), R.drawable.dot_selected);
        leftDrawables[1] = AppCompatResources.getDrawable(requireContext(), R.drawable.dot_unselected);
        TransitionDrawable leftTransition = new TransitionDrawable(leftDrawables);

        // unselect the page that was left
        if (forward) {
            if (index != 0) {
                pageDots[index - 1].setImageDrawable( leftTransition );
                leftTransition.startTransition( 500 );
            }
        } else {
            if (index + 1 <= pageDots.length) {
                pageDots[index + 1].setImageDrawable( leftTransition );
                leftTransition.startTransition( 500 );
            }
        }

        // select this page
        pageDots[index].setImageDrawable( transition );
        transition.startTransition( 500 );
    }

    @Override
    public void onOptionSelected(String key, int index) {
        // The key is the one given to the adapter in the matching setup method, and index is the
        // row position. Rows are built from values() in order, so values()[index] gives back the
        // enum that was tapped. A key with no case here sets nothing but still moves to the next
        // page.
        switch (key) {
            case "speciesActivity":
                // The water list has only two rows, FLYING and then ON_WATER, so row 0 maps to
                // FLYING and any other row maps to ON_WATER, rather than indexing the full enum.
                if (waterSpecies) {
                    record.additionalInformation.speciesActivity = index == 0 ? SpeciesActivity.FLYING : SpeciesActivity.ON_WATER;
                } else {
                    record.additionalInformation.speciesActivity = SpeciesActivity.values()[index];
                }
                break;
            case "habitat":
                record.additionalInformation.habitat = Habitat.values()[index];
                break;
            case "aliveDead":
                record.aliveDead = AliveDead.values()[index];
                break;
            case "roostingSite":
                record.additionalInformation.roostingSite = RoostingSite.values()[index];
                break;
            case "flightDirection":
                record.additionalInformation.flightDirection = SightingDirection.values()[index];
                break;
            case "colouration":
                record.additionalInformation.colouration = Colouration.values()[index];
                break;
            case "feeding":
                record.additionalInformation.feeding = Feeding.values()[index];
                break;
            case "feedingOn":
                record.additionalInformation.feedingOn = FeedingOn.values()[index];
                break;
            case "fedBy":
                record.additionalInformation.fedBy = FedBy.values()[index];
                break;
            case "breeding":
                record.additionalInformation.breedingStatus = BreedingStatus.values()[index];
                break;
            case "nestSite":
                record.additionalInformation.nestSite = NestSite.values()[index];
                break;
            case "colonyDescription":
                record.additionalInformation.colonyDescription = ColonyDescription.values()[index];
                break;
        }
        // Every list choice moves on at once; on the last page this finishes the record through
        // complete.
        showNextPage();
    }

    /**
     * Two listeners do separate jobs. The checked-change listener maps the button id to a
     * RecordAdditional constant, defaulting to not specified for an unknown id. The click listener
     * on each child moves to the next page. A RadioButton click sets its checked state before the
     * click listener runs, so the value is stored before the page changes, and tapping a button
     * that is already checked still moves on without a change event.
     */
    private void setupLocationAccuracy() {
        RadioGroup accuracyR = flipper.findViewById( R.id.record_location_accuracy );
        accuracyR.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                int value = RecordAdditional.ACCURACY_NOT_SPECIFIED;
                switch (id) {
                    case R.id.accuracy_exact:
                        value = RecordAdditional.ACCURACY_EXACT;
                        break;
                    case R.id.accuracy_within_500:
                        value = RecordAdditional.ACCURACY_WITHIN_500;
                        break;
                }
                record.additionalInformation.locationAccuracy = value;
            }
        } );
        for (int i = 0; i < accuracyR.getChildCount(); i++){
            accuracyR.getChildAt( i ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextPage();
                }
            } );
        }
    }

    /**
     * Labels are added in the same order onOptionSelected expects. For water species, ON_WATER
     * uses its label variant with the true flag.
     */
    private void setupSpeciesActivity() {
        List<String> items = new ArrayList<>();
        if (waterSpecies) {
            items.add( SpeciesActivity.FLYING.getLabel( requireContext() ) );
            items.add( SpeciesActivity.ON_WATER.getLabel( requireContext(), true ) );
        } else {
            for (SpeciesActivity activity : SpeciesActivity.values()) {
                items.add( activity.getLabel( requireContext() ) );
            }
        }
        OptionListAdapter adapter = new OptionListAdapter( "speciesActivity", items, this );
        RecyclerView list = flipper.findViewById( R.id.activity_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * Five age pickers, each limited to 0..record.count, set here and again by updateCountLimits
     * when the count changes. Wrapping is off, so
     * scrolling stops at the ends instead of jumping from the maximum back to 0. The done button
     * or the keyboard action stores the value and advances.
     */
    private void setupAgeCounts() {
        final NumberPicker chickPicker = flipper.findViewById( R.id.record_chick_count );
        chickPicker.setMinValue( 0 );
        chickPicker.setMaxValue( record.count );
        chickPicker.setWrapSelectorWheel( false );
        // Clearing focus stops the picker's text field from starting with focus, so the keyboard
        // is not raised as soon as the page appears.
        chickPicker.clearFocus();

        FloatingActionButton chickNext = flipper.findViewById( R.id.record_chick_done );
        chickNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChickCountChanged( chickPicker );
            }
        } );

        // The keyboard route is set up only when an EditText is found inside the picker; otherwise
        // only the done button can confirm this age.
        EditText chickEditText = findEditText( chickPicker );
        if (chickEditText != null) {
            chickEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // The key event is read only when the action is neither DONE nor SEARCH,
                    // thanks to short-circuit evaluation. An Enter key-down also confirms.
                    // Returning true consumes the action, so the keyboard's default handling does
                    // not also run.
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onChickCountChanged( chickPicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        // The juvenile, immature, sub-adult and adult pickers repeat the chick setup exactly, each
        // with its own done button and handler.
        final NumberPicker juvenilePicker = flipper.findViewById( R.id.record_juvenile_count );
        juvenilePicker.setMinValue( 0 );
        juvenilePicker.setMaxValue( record.count );
        juvenilePicker.setWrapSelectorWheel( false );
        juvenilePicker.clearFocus();

        FloatingActionButton juvenileNext = flipper.findViewById( R.id.record_juvenile_done );
        juvenileNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onJuvenileCountChanged( juvenilePicker );
            }
        } );

        EditText juvenileEditText = findEditText( juvenilePicker );
        if (juvenileEditText != null) {
            juvenileEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onJuvenileCountChanged( juvenilePicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        final NumberPicker immaturePicker = flipper.findViewById( R.id.record_immature_count );
        immaturePicker.setMinValue( 0 );
        immaturePicker.setMaxValue( record.count );
        immaturePicker.setWrapSelectorWheel( false );
        immaturePicker.clearFocus();

        FloatingActionButton immatureNext = flipper.findViewById( R.id.record_immature_done );
        immatureNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onImmatureCountChanged( immaturePicker );
            }
        } );

        EditText immatureEditText = findEditText( immaturePicker );
        if (immatureEditText != null) {
            immatureEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onImmatureCountChanged( immaturePicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        final NumberPicker subAdultPicker = flipper.findViewById( R.id.record_sub_adult_count );
        subAdultPicker.setMinValue( 0 );
        subAdultPicker.setMaxValue( record.count );
        subAdultPicker.setWrapSelectorWheel( false );
        subAdultPicker.clearFocus();

        FloatingActionButton subAdultNext = flipper.findViewById( R.id.record_sub_adult_done );
        subAdultNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubAdultCountChanged( subAdultPicker );
            }
        } );

        EditText subAdultEditText = findEditText( subAdultPicker );
        if (subAdultEditText != null) {
            subAdultEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onSubAdultCountChanged( subAdultPicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        final NumberPicker adultPicker = flipper.findViewById( R.id.record_adult_count );
        adultPicker.setMinValue( 0 );
        adultPicker.setMaxValue( record.count );
        adultPicker.setWrapSelectorWheel( false );
        adultPicker.clearFocus();

        FloatingActionButton adultNext = flipper.findViewById( R.id.record_adult_done );
        adultNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdultCountChanged( adultPicker );
            }
        } );

        EditText adultEditText = findEditText( adultPicker );
        if (adultEditText != null) {
            adultEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onAdultCountChanged( adultPicker );
                        return true;
                    }
                    return false;
                }
            } );
        }
    }

    /**
     * The list is built from AliveDead.values(), so row order has to match the index lookup in
     * onOptionSelected.
     */
    private void setupAliveDead() {
        List<String> items = new ArrayList<>();
        for (AliveDead aliveDead : AliveDead.values()) {
            items.add( aliveDead.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "aliveDead", items, this );
        RecyclerView list = flipper.findViewById( R.id.alive_dead_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * Same pattern as the location page: AT_COLONY_NOT_SPECIFIED is kept for any id other than the
     * yes and no buttons, and any button click moves on.
     */
    private void setupAtColony() {
        RadioGroup colonyR = flipper.findViewById( R.id.record_at_colony );
        colonyR.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                int value = RecordAdditional.AT_COLONY_NOT_SPECIFIED;
                switch (id) {
                    case R.id.record_at_colony_no:
                        value = RecordAdditional.AT_COLONY_NO;
                        break;
                    case R.id.record_at_colony_yes:
                        value = RecordAdditional.AT_COLONY_YES;
                        break;
                }
                record.additionalInformation.atColony = value;
            }
        } );
        for (int i = 0; i < colonyR.getChildCount(); i++){
            colonyR.getChildAt( i ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextPage();
                }
            } );
        }
    }

    /**
     * Each of these list setups pairs a key string with a RecyclerView id. The key has to match a
     * case in onOptionSelected, or the choice is dropped while the page still advances.
     */
    private void setupBreedingStatus() {
        List<String> items = new ArrayList<>();
        for (BreedingStatus status : BreedingStatus.values()) {
            items.add( status.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "breeding", items, this );
        RecyclerView list = flipper.findViewById( R.id.breeding_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    private void setupColonyDescription() {
        List<String> items = new ArrayList<>();
        for (ColonyDescription colonyDescription : ColonyDescription.values()) {
            items.add( colonyDescription.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "colonyDescription", items, this );
        RecyclerView list = flipper.findViewById( R.id.colony_description_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * Radio page: the discrete and mixed buttons map to their RecordAdditional constants, anything
     * else to COLONY_TYPE_NOT_SPECIFIED, and a click on any button moves on.
     */
    private void setupColonyType() {
        RadioGroup colonyR = flipper.findViewById( R.id.record_colony_type );
        colonyR.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                int value = RecordAdditional.COLONY_TYPE_NOT_SPECIFIED;
                switch (id) {
                    case R.id.record_colony_type_discrete:
                        value = RecordAdditional.COLONY_TYPE_DISCRETE;
                        break;
                    case R.id.record_colony_type_mixed:
                        value = RecordAdditional.COLONY_TYPE_MIXED;
                        break;
                }
                record.additionalInformation.colonyType = value;
            }
        } );
        for (int i = 0; i < colonyR.getChildCount(); i++){
            colonyR.getChildAt( i ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextPage();
                }
            } );
        }
    }

    private void setupColouration() {
        List<String> items = new ArrayList<>();
        for (Colouration colouration : Colouration.values()) {
            items.add( colouration.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "colouration", items, this );
        RecyclerView list = flipper.findViewById( R.id.colouration_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * The total runs from 1 to 9999, so a confirmed count is never 0. That total becomes the
     * maximum of the gender and age pickers, and the base from which complete subtracts.
     */
    private void setupCount() {
        final NumberPicker countPicker = flipper.findViewById( R.id.record_count );
        countPicker.setMinValue( 1 );
        countPicker.setMaxValue( 9999 );
        countPicker.setWrapSelectorWheel( false );
        countPicker.clearFocus();

        // The count picker's confirm button, wired the same way as the age and gender done
        // buttons.
        FloatingActionButton countNext = flipper.findViewById( R.id.imageButton );
        countNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCountChanged( countPicker );
            }
        } );

        EditText countEditText = findEditText( countPicker );
        if (countEditText != null) {
            countEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onCountChanged( countPicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        // The second count page. It stores COUNT_EXACT, COUNT_ESTIMATE or COUNT_NOT_SPECIFIED in
        // record.countType, and a click on any of its buttons moves on.
        RadioGroup countR = flipper.findViewById( R.id.record_count_type );
        countR.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                int value = Record.COUNT_NOT_SPECIFIED;
                switch (id) {
                    case R.id.record_count_exact:
                        value = Record.COUNT_EXACT;
                        break;
                    case R.id.record_count_estimate:
                        value = Record.COUNT_ESTIMATE;
                        break;
                }
                record.countType = value;
            }
        } );
        for (int i = 0; i < countR.getChildCount(); i++){
            countR.getChildAt( i ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextPage();
                }
            } );
        }
    }

    private void setupFedBy() {
        List<String> items = new ArrayList<>();
        for (FedBy fedBy : FedBy.values()) {
            items.add( fedBy.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "fedBy", items, this );
        RecyclerView list = flipper.findViewById( R.id.fed_by_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    private void setupFeeding() {
        List<String> items = new ArrayList<>();
        for (Feeding feeding : Feeding.values()) {
            items.add( feeding.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "feeding", items, this );
        RecyclerView list = flipper.findViewById( R.id.feeding_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    private void setupFeedingOn() {
        List<String> items = new ArrayList<>();
        for (FeedingOn feedingOn : FeedingOn.values()) {
            items.add( feedingOn.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "feedingOn", items, this );
        RecyclerView list = flipper.findViewById( R.id.feeding_on_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    private void setupFlightDirection() {
        List<String> items = new ArrayList<>();
        for (SightingDirection direction : SightingDirection.values()) {
            items.add( direction.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "flightDirection", items, this );
        RecyclerView list = flipper.findViewById( R.id.flight_direction_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * Built like the age pickers: 0 to record.count without wrapping, confirmed by the done button
     * or a keyboard action. For example, a total of 12 lets each picker range from 0 to 12, so
     * male and female are not checked against each other here.
     */
    private void setupGenderCounts() {
        final NumberPicker malePicker = flipper.findViewById( R.id.record_male_count );
        malePicker.setMinValue( 0 );
        malePicker.setMaxValue( record.count );
        malePicker.setWrapSelectorWheel( false );
        malePicker.clearFocus();

        FloatingActionButton maleNext = flipper.findViewById( R.id.record_male_done );
        maleNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMaleCountChanged( malePicker );
            }
        } );

        EditText maleEditText = findEditText( malePicker );
        if (maleEditText != null) {
            maleEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onMaleCountChanged( malePicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        final NumberPicker femalePicker = flipper.findViewById( R.id.record_female_count );
        femalePicker.setMinValue( 0 );
        femalePicker.setMaxValue( record.count );
        femalePicker.setWrapSelectorWheel( false );
        femalePicker.clearFocus();

        FloatingActionButton femaleNext = flipper.findViewById( R.id.record_female_done );
        femaleNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFemaleCountChanged( femalePicker );
            }
        } );

        EditText femaleEditText = findEditText( femalePicker );
        if (femaleEditText != null) {
            femaleEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onFemaleCountChanged( femalePicker );
                        return true;
                    }
                    return false;
                }
            } );
        }
    }

    /**
     * Each habitat label is split on ':' into a main line, stored as "text", and a second line,
     * stored as "subText". These map keys are the ones TwoLineListAdapter is given. For example, a
     * label "A:B" gives text "A" and subText "B". Rows follow Habitat.values(), so the tapped
     * index maps straight back in onOptionSelected.
     */
    private void setupHabitat() {
        String[] habitatArray;
        List<Map<String, String>> habitats = new ArrayList<>();
        Map<String, String> datum;
        for (Habitat habitat : Habitat.values()) {
            datum = new HashMap<>(2);
            habitatArray = habitat.getLabel( requireContext() ).split( ":" );
            datum.put( "text", habitatArray[0] );
            datum.put( "subText", TextUtils.isEmpty( habitatArray[1] ) ? "" : habitatArray[1] );
            habitats.add( datum );
        }
        TwoLineListAdapter adapter = new TwoLineListAdapter( "habitat", habitats, this );
        RecyclerView list = flipper.findViewById( R.id.habitat_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * Built like setupCount: a 1 to 9999 picker plus a type radio page.
     */
    private void setupNestCount() {
        final NumberPicker nestCountPicker = flipper.findViewById( R.id.record_nest_count );
        nestCountPicker.setMinValue( 1 );
        nestCountPicker.setMaxValue( 9999 );
        nestCountPicker.setWrapSelectorWheel( false );
        nestCountPicker.clearFocus();

        FloatingActionButton nestCountNext = flipper.findViewById( R.id.nest_count_done );
        nestCountNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNestCountChanged( nestCountPicker );
            }
        } );

        EditText nestCountEditText = findEditText( nestCountPicker );
        if (nestCountEditText != null) {
            nestCountEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_SEARCH) ||
                            ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onNestCountChanged( nestCountPicker );
                        return true;
                    }
                    return false;
                }
            } );
        }

        RadioGroup nestCountR = flipper.findViewById( R.id.record_nest_count_type );
        nestCountR.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                // The nest count type is stored as a plain int: 1 for the exact button, 2 for the
                // estimate button, 0 for any other id.
                int value = 0;
                switch (id) {
                    case R.id.record_nest_count_exact:
                        value = 1;
                        break;
                    case R.id.record_nest_count_estimate:
                        value = 2;
                        break;
                }
                record.additionalInformation.nestCountType = value;
            }
        } );
        for (int i = 0; i < nestCountR.getChildCount(); i++){
            nestCountR.getChildAt( i ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextPage();
                }
            } );
        }
    }

    private void setupNestSite() {
        List<String> items = new ArrayList<>();
        for (NestSite nestSite : NestSite.values()) {
            items.add( nestSite.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "nestSite", items, this );
        RecyclerView list = flipper.findViewById( R.id.nest_site_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    private void setupRoosting() {
        List<String> items = new ArrayList<>();
        for (RoostingSite site : RoostingSite.values()) {
            items.add( site.getLabel( requireContext() ) );
        }
        OptionListAdapter adapter = new OptionListAdapter( "roostingSite", items, this );
        RecyclerView list = flipper.findViewById( R.id.roosting_list );
        list.setLayoutManager( new LinearLayoutManager( requireContext() ) );
        list.setAdapter( adapter );
    }

    /**
     * On the last page, complete reports the record; otherwise the forward animations are set
     * again, because a back step may have left the reverse pair in place, and the flipper and dot
     * move one page on. For example, with 5 pages, being on child 4 (which equals 5 - 1) finishes
     * instead of advancing.
     */
    private void showNextPage() {
        if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
            // we're at the last page
            complete();
        } else {
            flipper.setInAnimation( getActivity(), R.anim.right_in );
            flipper.setOutAnimation( getActivity(), R.anim.left_out );
            flipper.showNext();
            setPageDot( flipper.getDisplayedChild(), true );
        }
    }

    /**
     * A count left null because its page was never confirmed counts as 0. For example, count 10
     * with male 3 and female unset gives genderUnknownCount 7; count 10 with chick 2 and adult 5
     * gives ageUnknownCount 3.
     */
    private void complete() {
        // derive the unknown counts from what is left of the total count
        record.genderUnknownCount = record.count
                - (record.genderMaleCount == null ? 0 : record.genderMaleCount)
                - (record.genderFemaleCount == null ? 0 : record.genderFemaleCount);
        record.ageUnknownCount = record.count
                - (record.ageChickCount == null ? 0 : record.ageChickCount)
                - (record.ageJuvenileCount == null ? 0 : record.ageJuvenileCount)
                - (record.ageImmatureCount == null ? 0 : record.ageImmatureCount)
                - (record.ageSubAdultCount == null ? 0 : record.ageSubAdultCount)
                - (record.ageAdultCount == null ? 0 : record.ageAdultCount);
        callback.onRecordComplete( record );
    }

    private void onNestCountChanged(final NumberPicker nestCountPicker) {
        // Stores the picker's value in additionalInformation.nestCount, then moves on, which on
        // the last page finishes the record.
        record.additionalInformation.nestCount = nestCountPicker.getValue();
        nestCountPicker.clearFocus();
        showNextPage();
    }

    private void onChickCountChanged(final NumberPicker chickPicker) {
        // Focus is cleared before reading because NumberPicker commits a number typed into its
        // text field when that field loses focus, so getValue then includes what was typed.
        chickPicker.clearFocus();
        record.ageChickCount = chickPicker.getValue();
        // update age headings
        updateAgeSubHeader( R.id.quick_chick_sub_header );
        updateAgeSubHeader( R.id.quick_juvenile_sub_header );
        updateAgeSubHeader( R.id.quick_immature_sub_header );
        updateAgeSubHeader( R.id.quick_sub_adult_sub_header );
        updateAgeSubHeader( R.id.quick_adult_sub_header );
        showNextPage();
    }

    private void onJuvenileCountChanged(final NumberPicker juvenilePicker) {
        juvenilePicker.clearFocus();
        // Same steps as the chick handler, for the juvenile count.
        record.ageJuvenileCount = juvenilePicker.getValue();
        // update age headings
        updateAgeSubHeader( R.id.quick_chick_sub_header );
        updateAgeSubHeader( R.id.quick_juvenile_sub_header );
        updateAgeSubHeader( R.id.quick_immature_sub_header );
        updateAgeSubHeader( R.id.quick_sub_adult_sub_header );
        updateAgeSubHeader( R.id.quick_adult_sub_header );
        showNextPage();
    }

    private void onImmatureCountChanged(final NumberPicker immaturePicker) {
        immaturePicker.clearFocus();
        // Same steps as the chick handler, for the immature count.
        record.ageImmatureCount = immaturePicker.getValue();
        // update age headings
        updateAgeSubHeader( R.id.quick_chick_sub_header );
        updateAgeSubHeader( R.id.quick_juvenile_sub_header );
        updateAgeSubHeader( R.id.quick_immature_sub_header );
        updateAgeSubHeader( R.id.quick_sub_adult_sub_header );
        updateAgeSubHeader( R.id.quick_adult_sub_header );
        showNextPage();
    }

    private void onSubAdultCountChanged(final NumberPicker subAdultPicker) {
        subAdultPicker.clearFocus();
        // Same steps as the chick handler, for the sub-adult count.
        record.ageSubAdultCount = subAdultPicker.getValue();
        // update age headings
        updateAgeSubHeader( R.id.quick_chick_sub_header );
        updateAgeSubHeader( R.id.quick_juvenile_sub_header );
        updateAgeSubHeader( R.id.quick_immature_sub_header );
        updateAgeSubHeader( R.id.quick_sub_adult_sub_header );
        updateAgeSubHeader( R.id.quick_adult_sub_header );
        showNextPage();
    }

    private void onAdultCountChanged(final NumberPicker adultPicker) {
        adultPicker.clearFocus();
        // Same steps as the chick handler, for the adult count.
        record.ageAdultCount = adultPicker.getValue();
        // update age headings
        updateAgeSubHeader( R.id.quick_chick_sub_header );
        updateAgeSubHeader( R.id.quick_juvenile_sub_header );
        updateAgeSubHeader( R.id.quick_immature_sub_header );
        updateAgeSubHeader( R.id.quick_sub_adult_sub_header );
        updateAgeSubHeader( R.id.quick_adult_sub_header );
        showNextPage();
    }

    private void onCountChanged(NumberPicker countPicker) {
        countPicker.clearFocus();
        // The new total drives everything below: the count-type header shows it, and the gender
        // and age headers are recomputed from it before the pickers get their new maximum.
        record.count = countPicker.getValue();

        // update sub header
        ((TextView) flipper.findViewById( R.id.quick_count_sub_header )).setText(
                getString( R.string.quick_record_count_type_sub, record.count )
        );
        // Gender headers are null-checked because those pages exist only when GENDER was
        // requested. Each header shows the total minus the male and female counts entered so far;
        // for example, a total of 8 with male 3 shows 5.
        if (flipper.findViewById( R.id.quick_male_sub_header ) != null) {
            ((TextView) flipper.findViewById( R.id.quick_male_sub_header )).setText(
                    getString( R.string.quick_record_gender_sub, record.count
                            - (record.genderMaleCount == null ? 0 : record.genderMaleCount)
                            - (record.genderFemaleCount == null ? 0 : record.genderFemaleCount) ));
        }
        if (flipper.findViewById( R.id.quick_female_sub_header ) != null) {
            ((TextView) flipper.findViewById( R.id.quick_female_sub_header )).setText(
                    getString( R.string.quick_record_gender_sub, record.count
                            - (record.genderMaleCount == null ? 0 : record.genderMaleCount)
                            - (record.genderFemaleCount == null ? 0 : record.genderFemaleCount) ));
        }

        updateAgeSubHeader( R.id.quick_chick_sub_header );
        updateAgeSubHeader( R.id.quick_juvenile_sub_header );
        updateAgeSubHeader( R.id.quick_immature_sub_header );
        updateAgeSubHeader( R.id.quick_sub_adult_sub_header );
        updateAgeSubHeader( R.id.quick_adult_sub_header );

        // Re-bounds the later pickers before moving on, so the next gender or age page already
        // uses the new total as its maximum.
        updateCountLimits();
        showNextPage();
    }

    /**
     * The male, female and age pickers are re-bounded here; each is null-checked because its page
     * may not exist.
     */
    private void updateCountLimits() {
        // findViewById returns null for a picker whose page was not added, so each lookup is
        // checked before its cast.
        if (flipper.findViewById( R.id.record_male_count ) != null) {
            ((NumberPicker) flipper.findViewById( R.id.record_male_count )).setMaxValue( record.count );
        }
        if (flipper.findViewById( R.id.record_female_count )  != null) {
            ((NumberPicker) flipper.findViewById( R.id.record_female_count )).setMaxValue( record.count );
        }
        for (int id : new int[] { R.id.record_chick_count, R.id.record_juvenile_count,
                R.id.record_immature_count, R.id.record_sub_adult_count, R.id.record_adult_count }) {
            if (flipper.findViewById( id ) != null) {
                ((NumberPicker) flipper.findViewById( id )).setMaxValue( record.count );
            }
        }
    }

    /**
     * The value is committed and stored first, and then both gender headers are refreshed, because
     * each one shows the total minus the sum of male and female.
     */
    private void onMaleCountChanged(final NumberPicker malePicker) {
        malePicker.clearFocus();
        record.genderMaleCount = malePicker.getValue();
        updateGenderSubHeader( R.id.quick_male_sub_header );
        updateGenderSubHeader( R.id.quick_female_sub_header );
        showNextPage();
    }


    /**
     * Mirrors the male handler; the same two headers are refreshed, since both depend on the
     * female count too.
     */
    private void onFemaleCountChanged(final NumberPicker femalePicker) {
        femalePicker.clearFocus();
        record.genderFemaleCount = femalePicker.getValue();
        updateGenderSubHeader( R.id.quick_male_sub_header );
        updateGenderSubHeader( R.id.quick_female_sub_header );
        showNextPage();
    }

    /**
     * Shows the number of birds not yet given a gender. For example, count 12, male 5 and female
     * unset gives 12 - 5 - 0 = 7. Nothing happens when the header is not found.
     */
    private void updateGenderSubHeader(int subHeader) {
        if (flipper.findViewById( subHeader ) != null) {
            ((TextView) flipper.findViewById( subHeader )).setText(
                    getString( R.string.quick_record_gender_sub, record.count
                            - (record.genderMaleCount == null ? 0 : record.genderMaleCount)
                            - (record.genderFemaleCount == null ? 0 : record.genderFemaleCount) ));

        }
    }

    /**
     * Shows the total minus all five age counts, with unset ones treated as 0. For example, count
     * 20, chick 4 and juvenile 6 gives 10.
     */
    private void updateAgeSubHeader(int subHeader) {
        if (flipper.findViewById( subHeader ) != null) {
            ((TextView) flipper.findViewById( subHeader)).setText(
                    getString( R.string.quick_record_gender_sub, record.count
                            - (record.ageChickCount == null ? 0 : record.ageChickCount)
                            - (record.ageJuvenileCount == null ? 0 : record.ageJuvenileCount)
                            - (record.ageImmatureCount == null ? 0 : record.ageImmatureCount)
                            - (record.ageSubAdultCount == null ? 0 : record.ageSubAdultCount)
                            - (record.ageAdultCount == null ? 0 : record.ageAdultCount) ));
        }
    }

    // Helpers

    private EditText findEditText(ViewGroup
                                          root) {
        // Looks through root's direct children in order and returns the first that is an EditText,
        // or null if there is none; each caller checks for null before attaching its keyboard
        // listener.
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = root.getChildAt( i );
            if (view instanceof ViewGroup) {
                findEditText( (ViewGroup) view );
            } else if (view instanceof EditText) {
                return (EditText) view;
            }
        }
        return null;
    }
}
