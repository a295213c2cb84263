package com.ralrodex.birdlasser.user;

import android.content.Context;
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

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Validation;

/**
 * Sign Up Pin Fragment
 * A fragment allowing user to enter a pin to
 * access the application. User is additionally asked
 * to enter their password when it is required.
 */
@SuppressWarnings("deprecation")
public class SignUpPinFragment extends Fragment implements TextWatcher {

    /**
     * An interface implemented by the entity creating the fragment
     */
    public interface SignUpPinFragmentCallback {

        /**
         * Returns whether the password has to be
         * entered together with the pin.
         *
         * @return Returns whether password is required
         */
        boolean isPasswordRequired();

        /**
         * Gets user's email address.
         *
         * @return The user's email address
         */
        String getEmailAddress();

        /**
         * Callback for the pin login
         *
         * @param pin User's typed PIN
         * @param password User's password when required
         */
        void onPinEntered(String pin, String password);
    }

    /**
     * Set in onAttach from the hosting activity.
     */
    SignUpPinFragmentCallback callback;

    // Widgets
    private TextInputLayout passwordLayout;
    private EditText passwordInput;
    private TextInputLayout pinLayout;
    private EditText pinInput;
    private Button signUpButton;

    // Pin Auth State
    private boolean passwordRequired;

    private View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptSignUp();
        }
    };

    /**
     * When no password is required, the password check is skipped. The hidden password field then
     * stays empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        String pin = pinInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Validation.isPinValid is only reached for a non-empty PIN.
        signUpButton.setEnabled(
                (!TextUtils.isEmpty(pin)) &&
                (Validation.isPinValid(pin)) &&
                (!passwordRequired || Validation.isPasswordValid(password)));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NOP
    }

    @Override
    public void afterTextChanged(Editable s) {
        // NOP
    }

    /**
     * Validates the user PIN and password
     * if password is required.
     *
     * @param pin The PIN to validate
     * @param password The password to validate
     * @return {@link Boolean#TRUE} if PIN and
     * password are valid; {@link Boolean#FALSE}
     * otherwise.
     */
    private boolean validatePin(@NonNull String pin, @NonNull String password) {

        // Check for a valid PIN.
        if (TextUtils.isEmpty(pin) || !Validation.isPinValid(pin)) {
            // The PIN is checked first. On a PIN failure any previous password error is left as it
            // was.
            setPinError(getString(R.string.error_invalid_pin));
        } else if (passwordRequired && (TextUtils.isEmpty(password) || !Validation.isPasswordValid(password))) {
            setPinError(null);
            setPasswordError(getString(R.string.error_invalid_password));
        } else {
            setPinError(null);
            setPasswordError(null);
            return true;
        }
        return false;
    }

    /**
     * Sets a password error
     *
     * @param error The error to display
     */
    private void setPasswordError(String error) {

        // Unlike the PIN's input, focus here goes to the layout.
        if (passwordLayout == null || passwordInput == null) {
            return;
        }

        passwordLayout.setError(error);
        if (TextUtils.isEmpty(error)) {
            passwordLayout.setErrorEnabled(false);
        } else {
            passwordLayout.setErrorEnabled(true);
            // Errors are set one at a time, so the field flagged last receives focus.
            passwordLayout.requestFocus();
        }
    }

    /**
     * Sets a PIN error
     *
     * @param error The error to display
     */
    public void setPinError(String error) {

        if (pinLayout == null || pinInput == null) {
            return;
        }

        pinLayout.setError(error);
        if (TextUtils.isEmpty(error)) {
            pinLayout.setErrorEnabled(false);
        } else {
            pinLayout.setErrorEnabled(true);
            pinLayout.requestFocus();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (SignUpPinFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().getClass().getSimpleName() +
                    " must implement SignUpPinFragmentCallback");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_user_sign_up_pin, container, false);

        // Read once per view creation. A change on the callback is seen only when the view is
        // created again.
        passwordRequired = callback.isPasswordRequired();

        // Password

        passwordLayout = (TextInputLayout) view.findViewById(R.id.user_password_input_layout);
        passwordInput = (EditText) view.findViewById(R.id.user_password);

        // Hiding the layout removes the password row from the form entirely.
        view.findViewById(R.id.user_password_input_layout).setVisibility(passwordRequired ? View.VISIBLE : View.GONE);
        if (passwordRequired) {
            passwordInput.addTextChangedListener(this);
        } else {
            // Emptied so that attemptSignUp passes "" as the password when none is required.
            passwordInput.setVisibility(View.GONE);
            passwordInput.setText("");
        }

        // Pin

        pinLayout = (TextInputLayout) view.findViewById(R.id.user_pin_input_layout);
        pinInput = (EditText) view.findViewById(R.id.user_pin);
        pinInput.addTextChangedListener(this);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEND) {
                    attemptSignUp();
                    return true;
                }
                return false;
            }
        });

        // Sign Up
        signUpButton = (Button) view.findViewById(R.id.button_sign_up);
        signUpButton.setOnClickListener(signUpClickListener);

        // Both messages include the callback's email address, and the password-required case uses
        // the forgot-password wording.
        String message = passwordRequired ?
                getString(R.string.logon_user_enter_pin_forgot_message, callback.getEmailAddress()) :
                getString(R.string.logon_user_enter_pin_message, callback.getEmailAddress());

        ((TextView) ((passwordRequired) ?
                view.findViewById(R.id.sign_up_pin_user_email) :
                view.findViewById(R.id.sign_up_pin_user_email)))
                .setText(message);

        return view;
    }

    /**
     * Starts the user pin sign up flow.
     */
    private void attemptSignUp() {
        final String pin = pinInput.getText().toString();
        final String password = passwordInput.getText().toString();
        if (validatePin(pin, password)) {
            // The password is always passed and is empty when not required.
            callback.onPinEntered(pin, password);
        }
    }
}
