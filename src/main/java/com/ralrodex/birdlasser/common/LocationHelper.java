/*
 * Decides whether a location fix can be used to create a record, and otherwise shows a dialog. A
 * missing fix gets a warning dialog with a help link. A fix that is too old or too inaccurate
 * starts a LocationWaitTask, which opens a progress dialog and then polls MainActivity for a new
 * fix about once a second until the user presses a button or cancels. The result then goes to the
 * LocationCallback on the UI thread, together with the chosen button and the last fix polled.
 */
package com.ralrodex.birdlasser.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.MainActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Constants;
import com.ralrodex.common.Logger;
import com.ralrodex.common.utils.StringUtils;

import java.lang.ref.WeakReference;

public class LocationHelper {
  private static final String TAG = "c";

  /**
   * Checks the location quality before creating a new record. If the location is null, a dialog
   * is shown that offers a help FAQ page. If the location is not older than 300 seconds and its
   * accuracy is at most 50, it's considered safe. Otherwise a waiting dialog is shown until the
   * user makes a choice.
   *
   * @param activity an activity into which inflate the dialog
   * @param location a {@link Location} object returned by {@link MainActivity#getLastLocation(boolean)}
   * @param locationCallback a {@link LocationCallback} which will give us feedback about user
   *     choice in the dialog
   * @return true if the current location is usable, false otherwise; an update from the waiting
   *     dialog is delivered via the callback
   */
  public static boolean ensureFreshLocation(
      final Activity activity, Location location, final LocationHelper.LocationCallback locationCallback) {
    // Without a fix nothing can be waited on, so the method only explains the problem and reports
    // false right away.
    if (location == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.location_required);
      builder.setMessage(R.string.error_location_unavailable);
      builder.setPositiveButton(R.string.common_ok, null);
      builder.create();
      builder.setIcon(R.drawable.ic_warning_yellow);
      builder.setNeutralButton(
          R.string.common_help,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              Intent intent =
                  new Intent(
                      Intent.ACTION_VIEW, Uri.parse("https://www.birdlasser.com/faq/gps"));
              activity.startActivity(intent);
            }
          });

      builder.show();
      return false;
    } else {
      long fixTime = location.getTime();
      // A fix is rejected if its timestamp is older than the allowed age or its accuracy radius is
      // larger than the allowed limit; either condition alone is enough to start waiting.
      if (fixTime < System.currentTimeMillis() - Constants.LOCATION_OLDEST_VALID || location.getAccuracy() > Constants.LOCATION_MIN_ACCURACY) {
        LocationHelper.LocationWaitTask locationWaitTask = new LocationHelper.LocationWaitTask();
        // The cast requires the activity to be a MainActivity on this path, and attach must come
        // before execute because onPreExecute reads the activity reference.
        locationWaitTask.attach((MainActivity) activity, locationCallback);
        locationWaitTask.execute(location);
        return false;
      }
    }

    return true;
  }

  /**
   * Receives the dialog choice (0 to 3, see LocationWaitTask.choice) and the last location polled,
   * which may be null.
   */
  public interface LocationCallback {
    void onLocationResult(int choice, Location location);
  }

  public static class LocationWaitTask extends AsyncTask<Location, Location, Location> {

    /**
     * Held weakly so that the polling loop does not keep a destroyed activity alive; the loop
     * stops once the reference is cleared.
     */
    private WeakReference<MainActivity> activityRef;
    private LocationCallback callback;
    /**
     * Volatile because the dialog listeners clear it on the UI thread while doInBackground reads
     * it on the worker thread.
     */
    private volatile boolean keepWaiting;
    private ProgressDialog progressDialog;

    // choice made in the dialog
    // 1: Continue
    // 2: Help
    // 3: Cancel
    private int choice;

    @Override
    protected Location doInBackground(Location... inputLocation) {
      Location currentLocation = inputLocation[0];
      while (keepWaiting) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Logger.e(TAG, "Sleep interrupted: " + e.getMessage());
        }

        MainActivity mainActivity = activityRef.get();
        if (mainActivity == null) {
          break;
        }
        // Each poll replaces the fix, so the value returned is the most recent one, not the first
        // fresh one found.
        currentLocation =
            mainActivity
                .getLastLocation(RalrodexApplication.getInstance().isUseFullLocation());
        // TODO: currentLocation could be null
        publishProgress(currentLocation);
      }

      return currentLocation;
    }

    @Override
    protected void onPostExecute(Location location) {
      super.onPostExecute(location);
      // Runs on the UI thread after the loop ends, so the dialog is closed before the callback
      // sees the choice and location.
      progressDialog.dismiss();
      callback.onLocationResult(choice, location);
    }

    public void attach(MainActivity activity, LocationHelper.LocationCallback locationCallback) {
      activityRef = new WeakReference<>(activity);
      callback = locationCallback;
    }

    @Override
    protected void onProgressUpdate(Location... values) {
      super.onProgressUpdate(values);
      Location l = values[0];
      ProgressDialog pd = progressDialog;
      // Only accuracy is checked here, not age, so a polled fix that is precise enough switches
      // the dialog to the success title and icon.
      if (l != null && l.getAccuracy() <= Constants.LOCATION_MIN_ACCURACY) {
        pd.setTitle(R.string.location_available);
        pd.setIcon(R.drawable.ic_done_green);
        pd.setMessage(
            activityRef
                .get()
                .getString(
                    R.string.location_updated,
                    StringUtils.locationToString(l.getLatitude()),
                    StringUtils.locationToString(l.getLongitude()),
                    String.valueOf((int) l.getAccuracy())));
      } else {
        // The title is not set in this branch, so it keeps whatever it last showed. A null fix is
        // shown with zero coordinates and an unknown accuracy.
        pd.setIcon(R.drawable.ic_warning_grey);
        pd.setMessage(
            activityRef
                .get()
                .getString(
                    R.string.error_location_old,
                    (l == null)
                        ? activityRef.get().getString(R.string.common_zero)
                        : StringUtils.locationToString(l.getLatitude()),
                    (l == null)
                        ? activityRef.get().getString(R.string.common_zero)
                        : StringUtils.locationToString(l.getLongitude()),
                    (l == null)
                        ? activityRef.get().getString(R.string.common_unknown)
                        : String.valueOf((int) l.getAccuracy())));
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Set before the dialog or the worker thread exists, so doInBackground's loop always starts
      // with the flag true.
      keepWaiting = true;

      // Reads a fix again rather than using the one passed to execute, so the first message shows
      // the latest values.
      Location l =
          activityRef
              .get()
              .getLastLocation(
                  RalrodexApplication.getInstance().isUseFullLocation());

      progressDialog = new ProgressDialog(activityRef.get());
      progressDialog.setTitle(R.string.error_cannot_get_location);
      progressDialog.setIcon(R.drawable.ic_warning_grey);
      progressDialog.setMessage(
          activityRef.get()
              .getString(
                  R.string.error_location_old,
                  (l == null) ? activityRef.get().getString(R.string.common_zero) : StringUtils.locationToString(l.getLatitude()),
                  (l == null) ? activityRef.get().getString(R.string.common_zero) : StringUtils.locationToString(l.getLongitude()),
                  (l == null) ? activityRef.get().getString(R.string.common_unknown) : String.valueOf((int) l.getAccuracy())));

      // Each of the three buttons records its own choice code and ends the loop; the dialog closes
      // when the task finishes, in onPostExecute.
      progressDialog.setButton(
          DialogInterface.BUTTON_POSITIVE,
          activityRef.get().getString(R.string.common_continue),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              choice = 1;
              keepWaiting = false;
            }
          });

      progressDialog.setButton(
          DialogInterface.BUTTON_NEUTRAL,
          activityRef.get().getString(R.string.common_help),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              choice = 2;
              keepWaiting = false;
            }
          });

      progressDialog.setButton(
          DialogInterface.BUTTON_NEGATIVE,
          activityRef.get().getString(R.string.common_cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              choice = 3;
              keepWaiting = false;
            }
          });

      // Touching outside cancels the dialog. This ends the wait just like a button press, but
      // leaves choice at 0.
      progressDialog.setCanceledOnTouchOutside(true);
      progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              keepWaiting = false;
            }
          });
      progressDialog.show();
    }
  }
}
