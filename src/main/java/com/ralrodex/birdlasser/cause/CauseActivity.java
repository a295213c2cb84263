/*
 * Puts the cause list fragment into the shared lifelist layout under the toolbar from
 * MainActivity. The toolbar's home button acts as Back.
 */
package com.ralrodex.birdlasser.cause;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;

/**
 * Hosts the cause list, opened from the navigation drawer.
 */
public class CauseActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lifelist);
        initToolbar();
        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            // The tag "fragmentCause" is the name under which the fragment manager can find this
            // fragment again.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_holder, new CauseListFragment(), "fragmentCause")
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
