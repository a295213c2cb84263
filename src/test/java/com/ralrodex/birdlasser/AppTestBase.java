package com.ralrodex.birdlasser;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.ralrodex.common.Constants;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServerTestBase;
import com.ralrodex.common.locationservice.BoundLocationService;
import com.ralrodex.common.sync.SyncService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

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
}
