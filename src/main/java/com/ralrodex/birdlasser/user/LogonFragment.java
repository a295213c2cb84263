/*
 * Collects an email and password and asks the host activity to log on. When the view is created,
 * it opens the system account picker if a Google account is available, the picker isn't disabled
 * and the host holds no email; otherwise it prefills the host's stored email. The fragment watches
 * both fields as a TextWatcher. It enables the login button only when both values pass Validation,
 * and it shows live errors for the email field alone. A login attempt, from the button or from the
 * send action on the password field, validates again. If the check passes, it records the pin
 * email and then calls logon. The back link hands a valid typed email to the host before
 * navigating away.
 */
package com.ralrodex.birdlasser.user;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Constants;
import com.ralrodex.common.Validation;

public class LogonFragment extends Fragment implements TextWatcher {

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private LogonFragmentCallback callback;

    /**
     * The host owns the stored email and the account-picker skip flag, so the address survives
     * moving between the user screens.
     */
    public interface LogonFragmentCallback {

        void setSkipAccountPicker(boolean skip);

        void setPinEmail(String email);

        void logon(String email, String password);

        void setEmail(String email);

        String getEmail();

        boolean isGoogleAccountAvailable();

        void navigateBack();

        boolean isAccountPickerDisabled();
    }


    /**
     * Checks in a fixed order, and the first failure wins. An empty email gets the required
     * message, and an invalid email gets the invalid-email message. A bad or empty password clears
     * the email error and shows the password message. Only when everything passes are both errors
     * cleared and true returned. For example, a valid email with password "" returns false and
     * shows only the password error.
     */
    private boolean validateCredentials(String userName, String password) {
        // Never used as 0: only the two email branches reach getString, and both set a real
        // resource first.
        int errorMessage = 0;


        if (TextUtils.isEmpty(userName)) {
            errorMessage = R.string.error_field_required;
        } else if (!Validation.isEmailValid(userName)) {
            errorMessage = R.string.error_invalid_email;
        } else if (TextUtils.isEmpty(password) || !Validation.isPasswordValid(password)) {
            setEmailError(null);
            setPasswordError(getString(R.string.error_invalid_password));
            return false;
        } else {
            setEmailError(null);
            setPasswordError(null);
            return true;
        }


        setEmailError(getString(errorMessage));
        return false;
    }

    /**
     * A null or empty message clears and disables the error; any text shows it and requests focus
     * on the password layout. Before the views exist it does nothing.
     */
    public void setPasswordError(String errorMessage) {
        if (passwordLayout != null && passwordEditText != null) {
            passwordLayout.setError(errorMessage);
            if (TextUtils.isEmpty(errorMessage)) {
                passwordLayout.setErrorEnabled(false);
            } else {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.requestFocus();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // s is the text of whichever watched field changed; when that field is empty, login is
        // disabled without reading the other field.
        if (s.length() > 0) {

            String email = emailEditText.getText().toString();

            String password = passwordEditText.getText().toString();


            // Both fields must pass Validation; for example, a valid email with an empty password
            // keeps login disabled.
            loginButton.setEnabled(!TextUtils.isEmpty(password) && !TextUtils.isEmpty(email) && Validation.isPasswordValid(password) && Validation.isEmailValid(email));

            // Only the email gets live errors; password errors appear only on a login attempt,
            // through validateCredentials.
            if (!TextUtils.isEmpty(email)) {

                if (Validation.isEmailValid(email)) {
                    setEmailError(null);
                } else if (email.matches(".+@.+\\..+")) {

                    setEmailError(getString(R.string.error_invalid_email));
                } else {
                    setEmailError(null);
                }


            }

        } else {
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Same behaviour as setPasswordError, but focus moves to the email text field.
     */
    public void setEmailError(String errorMessage) {
        if (emailLayout != null && emailEditText != null) {
            emailLayout.setError(errorMessage);
            if (TextUtils.isEmpty(errorMessage)) {
                emailLayout.setErrorEnabled(false);
            } else {
                emailLayout.setErrorEnabled(true);
                emailEditText.requestFocus();
            }
        }
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };

    /**
     * Shared by the button and the send action; the send action ignores the button's enabled
     * state, so credentials are validated again here.
     */
    private void attemptLogin() {


        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (validateCredentials(email, password)) {
            // The pin email is recorded before logon is called.
            callback.setPinEmail(email);
            callback.logon(email, password);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the account picker started in onCreateView: the chosen account name becomes
        // the host's email, and cancelling sets the host's skip flag.
        if (requestCode == Constants.RESULT_USER_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {


                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                callback.setEmail(email);
                emailEditText.setText(callback.getEmail());
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.setSkipAccountPicker(true);
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (LogonFragmentCallback) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().getClass().getSimpleName()
                    + " must implement LogonFragmentCallback");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_logon, container, false);

        // Set up the login form.
        // Set up the submit button click handler
        loginButton = (Button) rootView.findViewById(R.id.button_login);
        loginButton.setOnClickListener(loginClickListener);

        // Set up the user email input field
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.user_email_input_layout);
        emailEditText = (EditText) rootView.findViewById(R.id.user_email);
        // The picker opens only when all three conditions hold; if the host already holds an
        // email, that address is prefilled instead.
        if (callback.isGoogleAccountAvailable() && !callback.isAccountPickerDisabled() && TextUtils.isEmpty(callback.getEmail())) {
            // Show a dialog for the user to select which account to use
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"},
                    false, null, null, null, null);

            startActivityForResult(intent, Constants.RESULT_USER_EMAIL);
        } else if (!TextUtils.isEmpty(callback.getEmail())) {
            emailEditText.setText(callback.getEmail());
        }
        // Attached after any prefill, so the setText above does not run onTextChanged; the login
        // button therefore stays in its layout state until the user types.
        emailEditText.addTextChangedListener(this);

        // Set up the user password input field
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.user_password_input_layout);
        passwordEditText = (EditText) rootView.findViewById(R.id.user_password);
        // The same watcher serves both fields, which is why onTextChanged reads both fields rather
        // than relying on s.
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Send from the password field, the last input, attempts login; other actions
                // return false and are left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        TextView linkView = (TextView) rootView.findViewById(R.id.login_user_back);
        // Paint.SUBPIXEL_TEXT_FLAG and Paint.ANTI_ALIAS_FLAG
        linkView.setPaintFlags(linkView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String email = emailEditText.getText().toString();

                // Only a valid typed address replaces the host's email, so a half-typed one does
                // not overwrite it on the way back.
                if (!TextUtils.isEmpty(email) && Validation.isEmailValid(email)) {
                    callback.setEmail(email);
                }
                callback.navigateBack();
            }
        });

        return rootView;
    }
}
