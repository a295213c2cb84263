package com.ralrodex.birdlasser;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrodex.birdlasser.record.RecordListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServerTestBase;
import com.ralrodex.common.locationservice.BoundLocationService;
import com.ralrodex.common.sync.SyncService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app itself against the stand-in web API: the manifest's RalrodexApplication, the screens
 * it opens and the services it starts, as Android would, and nothing more.
 */
@Config(application = RalrodexApplication.class)
public abstract class AppTestBase extends ServerTestBase {
    protected static final String PASSWORD = "secret1";
    protected RalrodexApplication app;

    @Before
    public void resetApp() throws Exception {
        // The preferences helper keeps the first test's application; each test has its own.
        Field helper = PreferencesHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // FileProvider keeps the roots it read first; each test has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RalrodexApplication.getInstance();
        // Android binds the app's location service as the screens ask; Robolectric needs the binder handed to it.
        Intent bind = new Intent(app, BoundLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(BoundLocationService.class, bind).create().get().onBind(bind));
    }

    /** A user who has signed up, picked the region and had the initial sync: the launcher's next start opens the trip cards. */
    protected String signedInUser() {
        String token = server.account(EMAIL, PASSWORD);
        app.setAccessToken(token);
        app.setEmail(EMAIL);
        app.setUserRegion("southernAfrica");
        app.setTaxonomy("ioc");
        app.setPrimaryLanguage("englishSouthAfrica");
        app.setSecondaryLanguage("scientificIoc");
        app.setTertiaryLanguage("afrikaans");
        app.setUpgradeVersion(Constants.APP_VERSION);
        PreferencesHelper.getHelper(context).addPreferenceInt(Constants.VIEWED_FEATURE_VERSION, Constants.FEATURE_VERSION);
        run(SyncService.class, new Intent().putExtra("accessToken", token).putExtra("email", EMAIL).putExtra("initialSync", true));
        return token;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** Opens the screen the app started last, as Android would; null when it started none. */
    protected Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Runs every IntentService the app has started, in order, delivering their results. */
    protected void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
                idle();
            }
        }
    }

    /** Opens the drawer and taps this item. */
    protected static void drawerItem(Activity activity, int item) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Launcher, trip card list, tap on the first trip: the trip screen (location allowed before). */
    protected RecordListActivity openTrip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(LoadingActivity.class, new Intent());
        ((RecyclerView) next().findViewById(R.id.trip_list)).getChildAt(0).performClick();
        return (RecordListActivity) next();
    }

    /** A GPS fix, as the device's location provider reports it. */
    protected void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Taps the positive button of the dialog on show. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first view of this type in the tree. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
