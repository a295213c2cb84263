/*
 * Collects what an eBird export form needs, then shows that form. When a trip card and its first
 * record exist, it runs two background services one after the other: species names first, then
 * nearby hot spots for the first record's coordinates. A single non-cancelable progress dialog
 * covers both fetches. Once the hot spot result arrives, the dialog is dismissed and the export
 * fragment is swapped in. The fragment then reads the fetched data back through the callback
 * methods. The fetched maps, lists, location and trip card are kept across recreation through the
 * saved instance state, and listeners are detached in onDestroy.
 */
package com.ralrodex.birdlasser.export;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.protocol.cornell.HotSpot;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.service.HotSpotService;
import com.ralrodex.common.service.ServiceStatus;
import com.ralrodex.common.service.SpeciesNameService;
import com.ralrodex.common.tripcard.TripCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExportEBirdActivity extends MainActivity implements ExportEBirdFragment.ExportEBirdFragmentCallback{
    /**
     * Maps species ID to display name and is replaced wholesale by the service result, so
     * getSpeciesName returns null for any ID the service did not return.
     */
    private HashMap<String, String> speciesNames = new HashMap<>();
    private ArrayList<HotSpot> hotSpots = new ArrayList<>();
    /**
     * Holds {latitude, longitude} of the trip card's first record; it stays null when there is no
     * trip card or no record, and in that case no fetch is started.
     */
    private double[] location = null;
    private ProgressDialog progressDialog;
    private ServiceReceiver speciesReceiver;
    private ServiceReceiver hotSpotReceiver;
    private TripCard tripCard;

    /**
     * Only the DONE code is acted on; any other code is ignored, which leaves the progress dialog
     * showing.
     */
    private ServiceReceiver.Listener speciesListener = new ServiceReceiver.Listener(){
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData){
            // 104: the service has finished
            if(resultCode == ServiceStatus.DONE){
                speciesNames = (HashMap<String, String>) resultData.getSerializable("speciesNames");
                // Chains the second fetch here, so hot spots are requested only after species
                // names have arrived.
                fetchHotSpots();
            }
        }
    };

    private ServiceReceiver.Listener locationListener = new ServiceReceiver.Listener(){
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData){
            // 104: the service has finished
            if(resultCode == ServiceStatus.DONE){
                hotSpots = resultData.getParcelableArrayList("locationNames");
                // Reaching this point ends the sequence: the form is built only once both results
                // are in.
                showExportForm();
            }
        }
    };


    /**
     * Not cancelable, so the user waits through both fetches. fetchHotSpots reuses this same
     * dialog for the second step.
     */
    private void fetchSpecies(List<String> speciesIds){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.export_ebird_fetching_species));
        progressDialog.show();
        startService(buildSpeciesIntent(speciesIds));
    }

    private Intent buildSpeciesIntent(List<String> speciesIds){
        Intent intent = new Intent(this, SpeciesNameService.class);
        speciesReceiver = new ServiceReceiver(new Handler());
        speciesReceiver.setListener(speciesListener);
        // Copied into an ArrayList because putStringArrayListExtra only accepts that type.
        intent.putStringArrayListExtra("speciesIds", new ArrayList<>(speciesIds));
        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("receiver", speciesReceiver);
        return intent;
    }

    private Intent buildHotSpotIntent(){
        Intent intent = new Intent(this, HotSpotService.class);
        hotSpotReceiver = new ServiceReceiver(new Handler());
        // The receiver is kept in a field so onDestroy can clear its listener.
        hotSpotReceiver.setListener(locationListener);

        intent.putExtra("location", location);
        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("receiver", hotSpotReceiver);
        return intent;
    }

    private void fetchHotSpots(){
        // Normally the dialog left by fetchSpecies is reused and only its message changes; a new
        // one is made only if none exists.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(R.string.export_ebird_fetching_location));
        progressDialog.show();
        startService(buildHotSpotIntent());
    }

    private void showExportForm(){
        if(progressDialog != null)
            progressDialog.dismiss();
        // commitAllowingStateLoss is used because the service result can arrive after the state
        // has been saved, when a plain commit would throw IllegalStateException.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, new ExportEBirdFragment(), "fragmentExportEBird")
                .commitAllowingStateLoss();
    }

    @Override
    public List<String> getLocationNames(){
        // Names are built in the same order as hotSpots, so an index in one list matches the
        // other.
        List<String> names = new ArrayList<>();
        for(HotSpot hotSpot : hotSpots)
            names.add(hotSpot.getLocationName());
        return names;
    }

    @Override
    public List<HotSpot> getHotSpots(){
        return hotSpots;
    }

    @Override
    public String getSpeciesName(String speciesId){
        return speciesNames.get(speciesId);
    }

    @Override
    public TripCard getTripCard(){
        return tripCard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_ebird);

        initToolbar();

        // If the extras, the trip card or a first record is missing, only the layout is shown and
        // no form ever appears.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            tripCard = bundle.getParcelable("tripCard");
            if(tripCard != null){
                List<String> speciesIds = Record.getSpeciesIds(this, tripCard.id);
                Record firstRecord = Record.getFirstRecordInTripCard(this, tripCard.id);
                if(firstRecord != null){
                    location = new double[]{firstRecord.locationLatitude, firstRecord.locationLongitude};
                    fetchSpecies(speciesIds);
                }
            }
        }
    }

    @Override
    public void onDestroy(){
        // Dismissed here so the dialog does not outlive the activity window.
        if(progressDialog != null){
            progressDialog.dismiss();
        }

        if(hotSpotReceiver != null){
            // Clearing the listeners stops a late service result from calling into this destroyed
            // activity.
            hotSpotReceiver.setListener(null);
            hotSpotReceiver = null;
        }

        if(speciesReceiver != null){
            speciesReceiver.setListener(null);
            speciesReceiver = null;
        }

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home/up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the values stored by onSaveInstanceState below, under the same keys.
        speciesNames = (HashMap<String, String>) savedInstanceState.getSerializable("speciesNames");
        hotSpots = savedInstanceState.getParcelableArrayList("locationNames");
        location = savedInstanceState.getDoubleArray("location");
        tripCard = savedInstanceState.getParcelable("tripCard");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("speciesNames", speciesNames);
        savedInstanceState.putParcelableArrayList("locationNames", hotSpots);
        savedInstanceState.putDoubleArray("location", location);
        savedInstanceState.putParcelable("tripCard", tripCard);
    }
}
