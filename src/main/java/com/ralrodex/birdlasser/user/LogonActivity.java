/*
 * Drives sign-up, PIN verification, logon and password reset, all in one fragment container that
 * starts with StartFragment. Each request shows the shared progress dialog and starts an intent
 * service with a fresh ServiceReceiver. The matching listener then reads the JSON result. A usable
 * access token opens RegionActivity in a new task, and an error code becomes an error message on
 * the fragment that made the request. Two pieces of state span the screens: email is the address
 * the PIN step sends, and forgotPasswordFlow decides whether the PIN step also sends a new
 * password. onDestroy detaches all four receivers.
 */
package com.ralrodex.birdlasser.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.TopCropImageView;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.user.ForgotPasswordService;
import com.ralrodex.common.user.LogonService;
import com.ralrodex.common.user.PinService;
import com.ralrodex.common.user.RegisterService;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonActivity extends AppCompatActivity implements StartFragment.StartFragmentCallback,
        SignUpPinFragment.SignUpPinFragmentCallback,
        SignUpFragment.SignUpFragmentCallback,
        LogonFragment.LogonFragmentCallback,
        ForgotPasswordFragment.ForgotPasswordFragmentCallback {

    /**
     * Tag under which ContextLogger records JSON parse failures.
     */
    private final static String TAG = LogonActivity.class.getSimpleName();

    /**
     * Each field is set when its screen is shown, and the listeners write errors into it. A
     * listener therefore needs its screen to have been opened in this activity instance first.
     */
    private SignUpFragment signUpFragment;
    private SignUpPinFragment signUpPinFragment;
    private LogonFragment loginFragment;
    private ForgotPasswordFragment forgotPasswordFragment;

    /**
     * Address sent by the PIN step. It is set only through setPinEmail and read back by
     * getEmailAddress. It is separate from lastEmail.
     */
    private String email;
    private String lastEmail;
    /**
     * The activity never reads this itself; it only holds the flag for isAccountPickerDisabled.
     */
    private boolean skipAccountPicker;

    private ProgressDialog progressDialog;
    /**
     * Result of checkPlayServices in onCreate, reported to fragments by isGoogleAccountAvailable.
     */
    private boolean playServicesAvailable = false;
    /**
     * True after a successful reset request and false after a successful sign-up. It makes
     * createPinIntent add the password, and it is what isPasswordRequired returns.
     */
    private boolean forgotPasswordFlow = false;

    /**
     * Sign-up result. On 200, an empty token or "VERIFY_PIN" means the account still needs a PIN,
     * so the PIN screen opens; any other token logs in at once. 401 is shown as "email already in
     * use". All errors are placed on the first-name field.
     */
    private ServiceReceiver.Listener registerListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 200) {
                // Clearing the flag makes the next PIN step a sign-up confirmation that sends no
                // password.
                forgotPasswordFlow = false;
                try {
                    // Malformed JSON or a missing key is only logged. The dialog still closes
                    // below and the sign-up screen stays.
                    String data = resultData.getString("result");
                    JSONObject object = new JSONObject(data);

                    String accessToken = object.getString("access_token");
                    if (accessToken.isEmpty() || TextUtils.equals(accessToken, "VERIFY_PIN")) {
                        showSignUpPinFragment();
                    } else {
                        String email = object.getString("email");
                        startRegionActivity(accessToken, email);
                    }
                } catch (JSONException e) {
                    ContextLogger.getInstance(LogonActivity.this).e(TAG, e.getMessage(), e);
                }
            } else {
                if (resultCode == 401) {
                    signUpFragment.setFirstNameError(getString(R.string.error_email_already_in_use));
                } else {
                    signUpFragment.setFirstNameError(getString(R.string.error_cannot_connect_to_server));
                }
            }
            // Placed after both branches, so the dialog closes on success, error and parse failure
            // alike.
            progressDialog.dismiss();
        }
    };
    private ServiceReceiver registerReceiver;

    /**
     * PIN result. On 200, only a token that is neither empty nor "VERIFY_PIN" leads on to
     * RegionActivity. 401 is shown as an invalid PIN.
     */
    private ServiceReceiver.Listener pinListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 200) {
                try {
                    String data = resultData.getString("result");
                    JSONObject object = new JSONObject(data);

                    String accessToken = object.getString("access_token");
                    // A 200 with an empty or "VERIFY_PIN" token leaves the PIN screen open, with
                    // no error shown.
                    if (!accessToken.isEmpty() && !TextUtils.equals(accessToken, "VERIFY_PIN")) {
                        String email = object.getString("email");
                        startRegionActivity(accessToken, email);
                    }
                } catch (JSONException e) {
                    ContextLogger.getInstance(LogonActivity.this).e(TAG, e.getMessage(), e);
                }
            } else {
                if (resultCode == 401) {
                    signUpPinFragment.setPinError(getString(R.string.error_invalid_pin));
                } else {
                    signUpPinFragment.setPinError(getString(R.string.error_cannot_connect_to_server));
                }
            }
            progressDialog.dismiss();
        }
    };
    private ServiceReceiver pinReceiver;

    /**
     * Reset request result. Success leads to the same PIN screen that sign-up uses, but in reset
     * mode.
     */
    private ServiceReceiver.Listener forgotPasswordListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 200) {
                // Set before the PIN screen opens, so the later createPinIntent sends the new
                // password and isPasswordRequired returns true.
                forgotPasswordFlow = true;
                showSignUpPinFragment();
            } else {
                if (resultCode == 401) {
                    forgotPasswordFragment.setEmailError(getString(R.string.error_email_doesnt_exist));
                } else {
                    forgotPasswordFragment.setEmailError(getString(R.string.error_cannot_connect_to_server));
                }
            }
            progressDialog.dismiss();
        }
    };
    private ServiceReceiver forgotPasswordReceiver;

    /**
     * Logon result. Here only an empty token is rejected, and "VERIFY_PIN" gets no special case.
     */
    private ServiceReceiver.Listener logonListener = new ServiceReceiver.Listener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 200) {
                try {
                    String data = resultData.getString("result");
                    JSONObject object = new JSONObject(data);

                    String accessToken = object.getString("access_token");
                    if (!accessToken.isEmpty()) {
                        String email = object.getString("email");
                        startRegionActivity(accessToken, email);
                    }
                } catch (JSONException e) {
                    ContextLogger.getInstance(LogonActivity.this).e(TAG, e.getMessage(), e);
                }
            } else {
                if (resultCode == 401) {
                    loginFragment.setPasswordError(getString(R.string.error_incorrect_email_or_password));
                } else {
                    loginFragment.setPasswordError(getString(R.string.error_cannot_connect_to_server));
                }
            }
            progressDialog.dismiss();
        }
    };
    private ServiceReceiver logonReceiver;

    /**
     * Returns true only for ConnectionResult.SUCCESS. A problem the user can resolve shows the
     * Play services dialog with request code 1001. Any other problem shows an indefinite snackbar
     * and finishes the activity. Both failure paths return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int playServicesStatusCode = availability.isGooglePlayServicesAvailable(this);
        if (playServicesStatusCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(playServicesStatusCode)) {
                // Show dialog that can be resolved
                Dialog googlePlayDialog = availability.getErrorDialog(this, playServicesStatusCode, 1001);
                googlePlayDialog.show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.error_device_not_supported, Snackbar.LENGTH_INDEFINITE).show();
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Hides the keyboard, reuses an attached PIN fragment by tag, and pushes it onto the back
     * stack so back returns to the previous screen. It is called from service listeners, which may
     * run after state is saved, and commitAllowingStateLoss lets the transaction run then instead
     * of throwing.
     */
    private void showSignUpPinFragment() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        signUpPinFragment = (SignUpPinFragment) getSupportFragmentManager().findFragmentByTag("fragmentSignUpPin");
        if (signUpPinFragment == null) {
            signUpPinFragment = new SignUpPinFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, signUpPinFragment, "fragmentSignUpPin")
                .addToBackStack("fragmentSignUpPin")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    /**
     * Each call creates a fresh receiver, replacing registerReceiver.
     */
    private Intent createRegisterIntent(String email, String password, String firstName, String lastName) {
        Intent intent = new Intent(this, RegisterService.class);

        // Create a new receiver for the communication back
        registerReceiver = new ServiceReceiver(new Handler());
        registerReceiver.setListener(registerListener);

        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("firstName", firstName);
        intent.putExtra("lastName", lastName);
        intent.putExtra("receiver", registerReceiver);

        return intent;
    }

    private Intent createLogonIntent(String email, String password) {
        Intent intent = new Intent(this, LogonService.class);

        // Create a new receiver for the communication back
        logonReceiver = new ServiceReceiver(new Handler());
        logonReceiver.setListener(logonListener);

        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("receiver", logonReceiver);

        return intent;
    }

    /**
     * The email comes from the field set by setPinEmail, not from a parameter.
     */
    private Intent createPinIntent(String pin, String password) {
        Intent intent = new Intent(this, PinService.class);

        // Create a new receiver for the communication back
        pinReceiver = new ServiceReceiver(new Handler());
        pinReceiver.setListener(pinListener);

        intent.putExtra("email", email);
        intent.putExtra("pin", pin);

        // Outside the reset flow, the password argument is dropped and only the email and PIN are
        // sent.
        if (forgotPasswordFlow) {
            intent.putExtra("isForgotPassword", true);
            intent.putExtra("password", password);
        }
        intent.putExtra("receiver", pinReceiver);

        return intent;
    }

    /**
     * Hides the keyboard first. NEW_TASK with CLEAR_TASK removes this activity and its back stack,
     * so back from RegionActivity does not return to the logon screens. The token and email are
     * passed on as extras and are not kept here.
     */
    private void startRegionActivity(String accessToken, String email) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        Intent intent = new Intent(this, RegionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("email", email);
        startActivity(intent);
    }

    /**
     * Carries only the address. Its result reaches forgotPasswordListener.
     */
    private Intent createForgotPasswordIntent(String email) {
        Intent intent = new Intent(this, ForgotPasswordService.class);

        // Create a new receiver for the communication back
        forgotPasswordReceiver = new ServiceReceiver(new Handler());
        forgotPasswordReceiver.setListener(forgotPasswordListener);

        intent.putExtra("email", email);
        intent.putExtra("receiver", forgotPasswordReceiver);

        return intent;
    }

    /**
     * Opens the reset screen with the same pattern as the other screens: hide the keyboard, reuse
     * by tag, then replace and push to the back stack.
     */
    @Override
    public void onForgotPassword() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        forgotPasswordFragment = (ForgotPasswordFragment) getSupportFragmentManager().findFragmentByTag("fragmentForgotPassword");
        if (forgotPasswordFragment == null) {
            forgotPasswordFragment = new ForgotPasswordFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, forgotPasswordFragment, "fragmentForgotPassword")
                .addToBackStack("fragmentForgotPassword")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    @Override
    public void onLogin() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        loginFragment = (LogonFragment) getSupportFragmentManager().findFragmentByTag("fragmentLogin");
        if (loginFragment == null) {
            loginFragment = new LogonFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, loginFragment, "fragmentLogin")
                .addToBackStack("fragmentLogin")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onPinEntered(String pin, String password) {
        // The dialog cannot be cancelled, so it stays until pinListener dismisses it.
        progressDialog.setMessage(getResources().getString(R.string.sign_up_pin_progress_message));
        progressDialog.show();
        startService(createPinIntent(pin, password));
    }

    @Override
    public void onSignUp(String email, String password, String firstName, String lastName) {
        progressDialog.setMessage(getResources().getString(R.string.sign_up_progress_message));
        progressDialog.show();

        startService(createRegisterIntent(email, password, firstName, lastName));
    }

    /**
     * Stored in skipAccountPicker and returned by isAccountPickerDisabled.
     */
    @Override
    public void setSkipAccountPicker(boolean skipAccountPicker) {
        this.skipAccountPicker = skipAccountPicker;
    }

    @Override
    public void setPinEmail(String email) {
        this.email = email;
    }

    @Override
    public void logon(String email, String password) {
        // Credentials go straight into the intent, and logonListener handles the answer.
        progressDialog.setMessage(getResources().getString(R.string.logon_progress_message));
        progressDialog.show();

        startService(createLogonIntent(email, password));
    }

    /**
     * lastEmail is separate from email. It starts as the saved "ralrodexLastEmail" preference and is
     * returned by getEmail.
     */
    @Override
    public void setEmail(String email) {
        this.lastEmail = email;
    }

    /**
     * Sends the reset request. The PIN screen appears only if the service answers 200.
     */
    @Override
    public void showResetConfirmation(String email) {
        progressDialog.setMessage(getResources().getString(R.string.forgot_password_progress_message));
        progressDialog.show();

        startService(createForgotPasswordIntent(email));
    }

    @Override
    public String getEmail() {
        return lastEmail;
    }

    @Override
    public boolean isGoogleAccountAvailable() {
        return playServicesAvailable;
    }

    @Override
    public void navigateBack() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean isAccountPickerDisabled() {
        return skipAccountPicker;
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack, only StartFragment is showing, so back leaves the
        // activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            navigateBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);


        // The image is set in code, after the layout is inflated.
        AppCompatImageView backgroundView = (TopCropImageView) findViewById(R.id.background);
        if (backgroundView != null) {
            backgroundView.setImageResource(R.drawable.background);
        }

        // A single dialog is reused by every request, with its message changed per call. It is
        // non-cancelable, so it stays until a listener dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Checked on every creation. This call may show a Play services dialog or finish the
        // activity.
        playServicesAvailable = checkPlayServices();
        PreferencesHelper preferencesHelper = PreferencesHelper.getHelper(this);
        // Preloads the last used address from preferences. setEmail can replace it later.
        lastEmail = preferencesHelper.getPreferenceString("ralrodexLastEmail");

        // Only on first creation. After recreation, the fragment manager restores the screens and
        // the back stack, and adding again would stack a second start fragment.
        if (savedInstanceState == null) {
            StartFragment fragment = new StartFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "fragmentStart")
                    .commit();
        }

    }

    @Override
    protected void onDestroy() {

        // Dismissing here keeps an open dialog from outliving its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // With each listener detached, a late service result no longer reaches fragments or
        // dialogs of this destroyed instance.
        if (registerReceiver != null) {
            registerReceiver.setListener(null);
            registerReceiver = null;
        }

        if (pinReceiver != null) {
            pinReceiver.setListener(null);
            pinReceiver = null;
        }

        if (forgotPasswordReceiver != null) {
            forgotPasswordReceiver.setListener(null);
            forgotPasswordReceiver = null;
        }

        if (logonReceiver != null) {
            logonReceiver.setListener(null);
            logonReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean isPasswordRequired() {
        return forgotPasswordFlow;
    }

    @Override
    public void onSignUp() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("fragmentSignUp");
        if (signUpFragment == null) {
            signUpFragment = new SignUpFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, signUpFragment, "fragmentSignUp")
                .addToBackStack("fragmentSignUp")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }
}
