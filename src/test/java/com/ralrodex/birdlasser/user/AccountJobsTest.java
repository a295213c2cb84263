/*
 * Drives the account flows through real screens under Robolectric, each starting from
 * LoadingActivity. The inherited server creates accounts and hands out the PINs that the forms
 * need. Each flow follows the same order: a tap starts a service, runStartedServices runs it, and
 * next() returns the screen it opened, or null if it opened none. The private helpers chain these
 * steps into whole paths: reaching the log-on form, signing up, passing region, intro and launcher
 * to the trip cards, and opening the change-email screen from settings. Results are checked on the
 * widgets, in the app's stored state and in the database.
 */
package com.ralrodex.birdlasser.user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrodex.birdlasser.AppTestBase;
import com.ralrodex.birdlasser.LoadingActivity;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.cause.CauseActivity;
import com.ralrodex.birdlasser.features.IntroActivity;
import com.ralrodex.birdlasser.lifelist.LifelistActivity;
import com.ralrodex.birdlasser.play.PlayActivity;
import com.ralrodex.birdlasser.setting.SettingsActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.sync.SyncService;
import com.ralrodex.common.tripcard.TripCard;
import com.ralrodex.common.user.LogonService;
import com.ralrodex.common.user.SyncDate;
import com.ralrodex.common.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-7: start, sign up, log on, forgot password, change email, intro, drawer; each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {
    /**
     * A second address for the change-email tests; the trip card and sync dates must move to it
     * from EMAIL.
     */
    private static final String NEW_EMAIL = "kim.new@birds.example";

    @Before
    public void allowLocation() {
        // Granted before every test, so no flow starts with the fine-location permission missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startMigratesLegacyUserAndOpensIntroBeforeTripCards() throws Exception {
        String token = server.account(EMAIL, PASSWORD);
        // The shared preferences file names the current user, which tells the upgrade whose
        // per-user file to read.
        context.getSharedPreferences("RalrodexPreferencesFile", Context.MODE_PRIVATE).edit()
                .putString("ralrodexCurrentUserEmail", EMAIL).apply();
        // Per-user file in the old layout: its name is the shared file's name plus an underscore
        // and the email, and it records upgrade version 2, so every later upgrade step runs.
        SharedPreferences legacy = context.getSharedPreferences("RalrodexPreferencesFile_" + EMAIL, Context.MODE_PRIVATE);
        legacy.edit().putInt("ralrodexUpgradeVersion", 2).putString("ralrodexAccessToken", token)
                .putLong("ralrodexLastTripCardUpdate", 1234L).apply();

        launch(LoadingActivity.class, new Intent());
        assertTrue(next() instanceof IntroActivity);
        assertEquals(token, app.getAccessToken());
        assertEquals(Constants.APP_VERSION, app.getUpgradeVersion());
        // The steps from version 2 store the default taxonomy and languages.
        assertEquals("ioc englishSouthAfrica scientificIoc afrikaans", String.join(" ",
                app.getTaxonomy(), app.getPrimaryLanguage(), app.getSecondaryLanguage(), app.getTertiaryLanguage()));
        // The migrated timestamp keeps its exact value, 1234 ms, but is now read through SyncDate
        // under the same email.
        assertEquals(1234L, SyncDate.getDate(context, "lastTripCardUpdate", EMAIL).date.getTime());
        // The migration removes the old key instead of copying it, so it cannot be migrated a
        // second time.
        assertFalse(legacy.contains("ralrodexLastTripCardUpdate"));
    }

    @Test
    public void signUpWithPinRegionAndInitialSyncOpensTripCards() throws Exception {
        Activity logon = signUp();
        // After the first submit, the same activity shows the PIN form addressed to the new email.
        assertTrue(text(logon, R.id.sign_up_pin_user_email).contains(EMAIL));
        type(logon, R.id.user_pin, server.lastPin(EMAIL));
        tap(logon, R.id.button_sign_up);
        // The tap only starts the sign-up service; it runs here, and its result sends the app on
        // to RegionActivity.
        runStartedServices();

        Activity trips = enterApp();
        // Non-empty species and region tables show that the initial sync ran on the way through
        // enterApp.
        assertTrue(DatabaseHelper.getHelper(context).getSpeciesDao().countOf() > 0);
        assertTrue(DatabaseHelper.getHelper(context).getRegionDao().countOf() > 0);
        NavigationView drawer = trips.findViewById(R.id.navigation_view);
        // Header view 0 of the drawer shows the signed-in user's email.
        assertEquals(EMAIL, ((TextView) drawer.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void signUpWithEmailInUseShowsError() throws Exception {
        server.account(EMAIL, PASSWORD);
        Activity logon = signUp();
        // The email-in-use error is shown on the first-name field's layout, not on the email
        // field's.
        assertEquals(logon.getString(R.string.error_email_already_in_use), error(logon, R.id.user_first_name_input_layout));
        // A refused sign-up leaves the user on the log-on screen, so no activity is started.
        assertNull(next());
    }

    @Test
    public void logOnWithWrongThenRightPassword() throws Exception {
        server.account(EMAIL, PASSWORD);
        Activity logon = logOnScreen(R.id.button_login);
        type(logon, R.id.user_email, EMAIL);
        type(logon, R.id.user_password, "wrong");
        tap(logon, R.id.button_login);
        runStartedServices();
        // The wrong password opens no screen and leaves its error on the password field. The same
        // activity then takes a second attempt.
        assertEquals(logon.getString(R.string.error_incorrect_email_or_password), error(logon, R.id.user_password_input_layout));
        assertNull(next());

        type(logon, R.id.user_password, PASSWORD);
        tap(logon, R.id.button_login);
        runStartedServices();
        enterApp();
        assertEquals(EMAIL, app.getEmail());
    }

    @Test
    public void forgotPasswordSetsNewPasswordAndLogsOn() throws Exception {
        server.account(EMAIL, PASSWORD);
        Activity logon = logOnScreen(R.id.button_forgot_password);
        type(logon, R.id.user_email, EMAIL);
        // The forgot-password button is tapped twice: once on the launcher screen to open the
        // form, then here to ask the server for a PIN for the typed email.
        tap(logon, R.id.button_forgot_password);
        runStartedServices();
        type(logon, R.id.user_password, "newSecret");
        type(logon, R.id.user_pin, server.lastPin(EMAIL));
        // The new password is submitted with the PIN through the sign-up button, which logs the
        // user on.
        tap(logon, R.id.button_sign_up);
        runStartedServices();
        enterApp();
        assertEquals(EMAIL, app.getEmail());

        // Calling LogonService directly shows the server-side change: the old password now returns
        // 401 and the new one 200.
        run(LogonService.class, new Intent().putExtra("email", EMAIL).putExtra("password", PASSWORD));
        assertEquals(401, lastCode());
        run(LogonService.class, new Intent().putExtra("email", EMAIL).putExtra("password", "newSecret"));
        assertEquals(200, lastCode());
    }

    @Test
    public void changeEmailFromSettingsMovesRowsAndLogsOut() throws Exception {
        String token = signedInUser();
        String now = DateUtils.getFullDate(new Date());
        // A trip card with server id web1, placed on the server before the initial sync, so a
        // local row owned by EMAIL exists before the email changes.
        server.put(EMAIL, "tripCard", "{\"_id\":\"web1\",\"name\":\"Garden\",\"lastUpdated\":\"" + now + "\",\"startDate\":\""
                + now + "\",\"endDate\":null,\"archived\":false,\"isAtlassingOn\":false,\"hidden\":false,\"isAtlassingSeabirds\":false}");
        run(SyncService.class, new Intent().putExtra("accessToken", token).putExtra("email", EMAIL).putExtra("initialSync", true));
        Activity change = changeEmailScreen();
        type(change, R.id.new_email, NEW_EMAIL);
        // The first submit requests a PIN for the new address. The second submit, after the PIN is
        // typed, carries out the change.
        tap(change, R.id.submit);
        runStartedServices();
        type(change, R.id.pin, server.lastPin(NEW_EMAIL));
        tap(change, R.id.submit);
        runStartedServices();
        // Advances the main looper 100 ms so that work posted with a delay after the change can
        // run before confirm().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        confirm();

        assertTrue(next() instanceof LogonActivity);
        // The change moves local rows: the trip card now belongs to the new email, and so do both
        // sync dates. None remain under the old email.
        assertEquals(NEW_EMAIL, TripCard.getTripCard(context, "web1").email);
        assertTrue(SyncDate.hasDate(context, "lastTripCardUpdate", NEW_EMAIL));
        assertTrue(SyncDate.hasDate(context, "lastRecordPost", NEW_EMAIL));
        assertFalse(SyncDate.hasDate(context, "lastTripCardUpdate", EMAIL));
        // The user is logged out, with the email cleared to either null or empty.
        assertTrue(app.getEmail() == null || app.getEmail().isEmpty());
    }

    @Test
    public void changeEmailWithWrongPinShowsServerMessage() throws Exception {
        signedInUser();
        Activity change = changeEmailScreen();
        type(change, R.id.new_email, NEW_EMAIL);
        tap(change, R.id.submit);
        runStartedServices();
        // 0000 is not the PIN the server issued, so the server's invalid-PIN reply is shown and
        // the email stays unchanged.
        type(change, R.id.pin, "0000");
        tap(change, R.id.submit);
        runStartedServices();
        assertEquals(change.getString(R.string.change_email_invalid_pin), dialogText());
        assertEquals(EMAIL, app.getEmail());

        // An HTTP error (here an expired session) comes back without a bundle: an error, not a crash.
        app.setAccessToken("expired");
        tap(change, R.id.submit);
        runStartedServices();
        assertEquals(change.getString(R.string.error_cannot_connect_to_server), dialogText());
    }

    @Test
    public void introShownOnceThenTripCards() throws Exception {
        signedInUser();
        // A viewed feature version of 0 makes the launcher treat the intro as unseen.
        PreferencesHelper.getHelper(context).addPreferenceInt(Constants.VIEWED_FEATURE_VERSION, 0);
        launch(LoadingActivity.class, new Intent());
        IntroActivity intro = (IntroActivity) next();
        assertFalse(intro.isFinishing());
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        // Skipping the intro leads on to the trip cards.
        assertTrue(next() instanceof TripCardListActivity);

        // The second launch goes straight to the trip cards, so skipping the intro also recorded
        // it as seen.
        launch(LoadingActivity.class, new Intent());
        assertTrue(next() instanceof TripCardListActivity);
    }

    @Test
    public void drawerOpensEachScreenAndSync403LogsOut() throws Exception {
        signedInUser();
        // The token is made invalid before launch, so the sync run later in this test is refused
        // by the server.
        app.setAccessToken("expired");
        launch(LoadingActivity.class, new Intent());
        Activity trips = next();
        // Matched by index with items. The trip-cards entry expects null because choosing it from
        // the trip-card screen starts no new activity.
        Class<?>[] screens = {null, LifelistActivity.class, CauseActivity.class, PlayActivity.class, SettingsActivity.class};
        int[] items = {R.id.navigation_item_trip_cards, R.id.navigation_item_lifelist, R.id.navigation_item_cause,
                R.id.navigation_item_play, R.id.navigation_item_settings};
        for (int i = 0; i < items.length; i++) {
            drawerItem(trips, items[i]);
            Activity screen = next();
            assertEquals(screens[i], screen == null ? null : screen.getClass());
        }

        // Six seconds of main-looper time let delayed work, including the sync, get started.
        // runStartedServices then runs it with the expired token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runStartedServices();
        assertTrue(next() instanceof LogonActivity);
        // The refused sync logs the user out: the log-on screen opens and the token is left null
        // or empty.
        assertTrue(app.getAccessToken() == null || app.getAccessToken().isEmpty());
    }

    /** The launcher's log-on screen after tapping one of its start buttons; the Google account picker is dismissed. */
    private Activity logOnScreen(int button) throws Exception {
        launch(LoadingActivity.class, new Intent());
        Activity logon = next();
        tap(logon, button);
        // The tap also starts the account picker. Answering it with RESULT_CANCELED and no data
        // keeps the app on its own form, and idle() delivers that result.
        Intent picker = shadowOf(logon).getNextStartedActivity();
        shadowOf(logon).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        return logon;
    }

    /**
     * Fills and submits the sign-up form, then confirms. It returns the same activity, now either
     * waiting for the PIN or showing an error.
     */
    private Activity signUp() throws Exception {
        Activity logon = logOnScreen(R.id.button_sign_up);
        type(logon, R.id.user_email, EMAIL);
        type(logon, R.id.user_first_name, "Kim");
        type(logon, R.id.user_last_name, "Birder");
        type(logon, R.id.user_password, PASSWORD);
        tap(logon, R.id.button_sign_up);
        confirm();
        runStartedServices();
        return logon;
    }

    /** From the started RegionActivity: region and initial sync, the launcher, the intro (skipped) and the trip cards. */
    private Activity enterApp() throws Exception {
        assertTrue(next() instanceof RegionActivity);
        runStartedServices();
        assertTrue(next() instanceof LoadingActivity);
        Activity intro = next();
        // The skip control belongs to the intro library's layout, not to the app's R.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        Activity trips = next();
        assertTrue(trips instanceof TripCardListActivity);
        return trips;
    }

    private Activity changeEmailScreen() throws Exception {
        launch(LoadingActivity.class, new Intent());
        drawerItem(next(), R.id.navigation_item_settings);
        // The settings screen lists its preferences in the standard android.R.id.list ListView.
        ListView list = next().findViewById(android.R.id.list);
        // Finds the preference by its title text and clicks its row. The loop has no break, so
        // every row with that title is clicked; if none matches, the check below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Change email".equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
            }
        }
        Activity change = next();
        assertTrue(change instanceof ChangeEmailActivity);
        return change;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so that work the click posted runs before the test goes on.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int layout) {
        // String.valueOf turns a missing error into the text "null" instead of throwing.
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }
}
