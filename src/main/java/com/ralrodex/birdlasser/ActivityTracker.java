package com.ralrodex.birdlasser;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * A class that tracks the current number of pauses, resumes, starts and stops for an Application singleton
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	/**
	 * The counters are static, so they total events across every activity registered on the
	 * application.
	 */
	private static int resumedCount;
	private static int pausedCount;
	private static int startedCount;
    private static int stoppedCount;
    private static int sessionCount = 0;
	
	public static int getSessionCount() {
	    return sessionCount;
    }

    public static void incrementSessionCount() {
        sessionCount++;
    }

	// If the started count is greater than the stopped count then the app must be started and visible 
    public static boolean isAppVisible() { return startedCount > stoppedCount; }

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Phones are locked to portrait. Tablets, chosen by R.bool.isTablet, keep their default
        // orientation.
        if (!activity.getResources().getBoolean(R.bool.isTablet)) {
            // Tablets can use landscape mode, but on phones we want to continue to enforce portrait mode
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) { pausedCount++; }

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
		// Any resume resets sessionCount to zero.
		sessionCount = 0;
    }

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) { startedCount++; }

	@Override
	public void onActivityStopped(Activity activity) { stoppedCount++; }
}
