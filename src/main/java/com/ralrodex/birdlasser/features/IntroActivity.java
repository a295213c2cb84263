/*
 * Shows a one-time feature tour and then hands over to the trip card list. onCreate reads the
 * "ralrodexFeatureVersion" preference; below 1 it adds three feature slides, and at 2 or above it
 * leaves at once through finishIntro. Done, Skip and that early exit all go through finishIntro.
 * finishIntro records version 2 and restarts the app at TripCardListActivity, so the tour is not
 * shown again.
 */
package com.ralrodex.birdlasser.features;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.PreferencesHelper;

/**
 * Slides introduce features by version. The "ralrodexFeatureVersion" preference holds the newest
 * version already shown, and onCreate compares against it.
 */
public class IntroActivity extends AppIntro {

    /**
     * Writes 2 before leaving, so on the next launch onCreate sees version >= 2 and exits straight
     * away.
     */
    private void finishIntro() {
        PreferencesHelper.getHelper(this).addPreferenceInt("ralrodexFeatureVersion", 2);
        finish();

        // Go to TripCardListActivity
        Intent intent = new Intent(this, TripCardListActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the trip card list the root of a fresh task, so
        // Back cannot return to the intro.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check version
        int version = PreferencesHelper.getHelper(this).getPreferenceInt("ralrodexFeatureVersion");

        // Version 1 features
        if (version < 1) {
            // Set initial intro slides
            int bgColor = Color.parseColor("#FFFFFF");
            // The background is fixed white, while title and description colours come from colour
            // resources.
            int titleColor = ContextCompat.getColor(this, R.color.primary_text);
            int descColor = ContextCompat.getColor(this, R.color.secondary_text);

            addSlide(AppIntroFragment.newInstance("Enhanced lifelist",
                    "Keep track of your lifelist in different regions within BirdRalrodex.",
                    R.drawable.feature_lifelist, bgColor, titleColor, descColor));
            addSlide(AppIntroFragment.newInstance("BirdRalrodex and Regional lifers",
                    "Lifers now come to life - displayed in gold as BirdRalrodex, and silver for a regional lifer, respectively. Go to Settings to configure.",
                    R.drawable.feature_lifers, bgColor, titleColor, descColor));
            addSlide(AppIntroFragment.newInstance("eBird export",
                    "Have an eBird account? Now you can export your trip card in eBird format.",
                    R.drawable.feature_ebird_export, bgColor, titleColor, descColor));
        }

        // A stored version of 2 or more closes the intro before any slide is seen. The common
        // settings below still run on the finishing activity.
        if (version >= 2) {
            finishIntro();
        }

        // Common settings
        setSeparatorColor(Color.parseColor("#99424242"));  // Transparent grey
        // The bar uses alpha 0x66, lighter than the separator's 0x99 over the same grey.
        setBarColor(Color.parseColor("#66424242"));
        // The skip button and the done button both end in finishIntro.
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setFadeAnimation();
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        // Done is handled by the library first, then the version is stored and the app moves on.
        super.onDonePressed(fragment);
        finishIntro();
    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        // Skipping counts the same as finishing, so skipped slides are also marked as seen.
        super.onSkipPressed(fragment);
        finishIntro();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Only defers to the library; no per-slide handling is done.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
