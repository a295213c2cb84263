/*
 * Puts the play list fragment into the shared lifelist layout under the toolbar from MainActivity.
 * The toolbar's home button acts as Back.
 */
package com.ralrodex.birdlasser.play;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Constants;

/**
 * Hosts the play list, opened from the navigation drawer.
 */
public class PlayActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lifelist);
        initToolbar();
        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            // Tagged with Constants.FRAGMENT_PLAY, so the fragment can be looked up by that tag.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_holder, new PlayFragment(), Constants.FRAGMENT_PLAY)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home id is handled here; every other item goes on to MainActivity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
