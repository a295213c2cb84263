package com.ralrodex.birdlasser.user;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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

/**
 * Sign Up Fragment
 * A fragment allowing user to sign up by entering
 * their details including first name, last name,
 * email address and password.
 */
@SuppressWarnings("deprecation")
public class SignUpFragment extends Fragment implements TextWatcher {

    /**
     * An interface implemented by the entity creating the fragment
     */
    public interface SignUpFragmentCallback {
        /**
         * Callback for a registration option
         *
         * @param email User's email
         * @param password User's password
         * @param firstName User's first name
         * @param lastName User's last name
         */
        void onSignUp(String email, String password, String firstName, String lastName);

        /**
         * Sets skipping the account picker.
         *
         * @param skipAccountPicker skip the account picker
         */
        void setSkipAccountPicker(boolean skipAccountPicker);

        /**
         * Called with the user's email when the sign up is confirmed.
         *
         * @param email The user's email
         */
        void setPinEmail(String email);

        /**
         * Sets user's Google email address.
         *
         * @param email The user's Google email
         */
        void setEmail(String email);

        /**
         * Gets user's email address.
         *
         * @return The user's email
         */
        String getEmail();

        /**
         * Returns whether Google Account is available
         * for User's mobile device.
         *
         * @return {@link Boolean#TRUE} when Google Accounts are available;
         * {@link Boolean#FALSE} otherwise.
         */
        boolean isGoogleAccountAvailable();

        /**
         * Navigates back to the previous screen
         */
        void navigateBack();

        /**
         * Returns whether the account picker was disabled
         * for this session.
         *
         * @return {@link Boolean#TRUE} to skip account
         * fetching; {@link Boolean#FALSE} otherwise
         */
        boolean isAccountPickerDisabled();
    }

    /**
     * Set in onAttach from the hosting activity; every other method assumes it is non-null.
     */
    private SignUpFragmentCallback callback;

    // Widgets
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private TextInputLayout passwordLayout;
    private EditText passwordInput;
    private TextInputLayout firstNameLayout;
    private EditText firstNameInput;
    private TextInputLayout lastNameLayout;
    private EditText lastNameInput;
    private Button signUpButton;

    private View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptSignUp();
        }
    };

    /**
     * This watcher is shared by all four inputs, and s is whichever field changed. When that field
     * is empty the button is disabled.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s.length() > 0) {
            String email = emailInput.getText().toString();
            String password = passwordInput.getText().toString();
            String firstName = firstNameInput.getText().toString();
            String lastName = lastNameInput.getText().toString();

            // The button is enabled only when all four fields are non-empty and both email and
            // password pass Validation.
            signUpButton.setEnabled(
                    (!TextUtils.isEmpty(password)) &&
                    (!TextUtils.isEmpty(email)) &&
                    (!TextUtils.isEmpty(firstName)) &&
                    (!TextUtils.isEmpty(lastName)) &&
                    (Validation.isPasswordValid(password)) &&
                    (Validation.isEmailValid(email)));

            // only flag an invalid email once it looks like a complete address
            if ((!TextUtils.isEmpty(email)) && !Validation.isEmailValid(email)) {
                emailInput.setError(email.matches(".+@.+\\..+") ? getString(R.string.error_invalid_email) : null);
            }
        } else {
            signUpButton.setEnabled(false);
        }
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
     * Validates input text fields containing
     * email and password.
     *
     * @param email The email to validate
     * @param password The password to validate
     * @return {@link Boolean#TRUE} if email and
     * password are valid; {@link Boolean#FALSE}
     * otherwise.
     */
    private boolean validateEmailAndPassword(@NonNull String email, @NonNull String password) {

        // reset errors
        setEmailError(null);
        // Both errors are cleared first so stale messages disappear. After that at most one error
        // is set, and the password is only checked once the email passes.
        setPasswordError(null);

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            setEmailError(getString(R.string.error_field_required));
        } else if (!Validation.isEmailValid(email)) {
            setEmailError(getString(R.string.error_invalid_email));
        } else if (TextUtils.isEmpty(password) || !Validation.isPasswordValid(password)) {
            setPasswordError(getString(R.string.error_invalid_password));
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sets email error
     *
     * @param error The error message to set
     */
    public void setEmailError(String error) {
        // Public, so the host can show a server-side email error. It does nothing until
        // onCreateView has bound the widgets.
        setFieldError(emailLayout, emailInput, error);
    }

    /**
     * Validates input text fields containing
     * the first and last names.
     *
     * @param firstName The first name to validate
     * @param lastName The last name to validate
     * @return {@link Boolean#TRUE} if both names
     * are valid; {@link Boolean#FALSE} otherwise.
     */
    private boolean validateNameFields(@NonNull String firstName, @NonNull String lastName) {

        // reset errors
        setFirstNameError(null);
        // The first name is checked before the last name, and only the first empty one is flagged.
        setLastNameError(null);

        if (TextUtils.isEmpty(firstName)) {
            setFirstNameError(getString(R.string.error_field_required));
        } else if (TextUtils.isEmpty(lastName)) {
            setLastNameError(getString(R.string.error_field_required));
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sets first name error
     * @param error String representing the error to show
     */
    public void setFirstNameError(String error) {
        setFieldError(firstNameLayout, firstNameInput, error);
    }

    /**
     * Sets last name error
     * @param error String representing the error to show
     */
    private void setLastNameError(String error) {
        setFieldError(lastNameLayout, lastNameInput, error);
    }

    /**
     * Sets password error
     * @param error String representing the error to show
     */
    private void setPasswordError(String error) {
        setFieldError(passwordLayout, passwordInput, error);
    }

    /**
     * Sets or clears the error of an input field
     *
     * @param layout The layout element containing the error
     * @param input The input element related to the error
     * @param error The error message to display
     */
    public void setFieldError(TextInputLayout layout, EditText input, String error) {

        // The widgets are null before onCreateView runs, so early calls are ignored.
        if (layout == null || input == null) {
            return;
        }

        layout.setError(error);
        // A null or empty error also disables the error area. A real error moves focus to its
        // input, so the field flagged by the validators above receives focus.
        if (TextUtils.isEmpty(error)) {
            layout.setErrorEnabled(false);
        } else {
            layout.setErrorEnabled(true);
            input.requestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101: request code of the account picker
        if (requestCode == Constants.RESULT_USER_EMAIL) {
            // The picked account name is stored on the callback and then read back, so the field
            // shows whatever the callback kept. Any other result code leaves the field untouched.
            if (resultCode == Activity.RESULT_OK) {
                callback.setEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                emailInput.setText(callback.getEmail());
            }
            // A cancelled picker is reported to the callback. onCreateView opens the picker only
            // while no email is known and the picker is not disabled.
            if (resultCode == Activity.RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account.
                callback.setSkipAccountPicker(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is taken from getActivity, not from context. If the host does not implement
            // the interface, this fails here with its class name rather than at the first
            // callback.
            callback = (SignUpFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().getClass().getSimpleName() +
                    " must implement SignUpFragmentCallback");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_user_sign_up, container, false);

        // Sign Up
        signUpButton = (Button) view.findViewById(R.id.button_sign_up);
        signUpButton.setOnClickListener(signUpClickListener);

        // Email

        emailLayout = (TextInputLayout) view.findViewById(R.id.user_email_input_layout);
        emailInput = (EditText) view.findViewById(R.id.user_email);

        // The picker opens only with Google accounts present, the picker not disabled and no email
        // stored yet. A known email is prefilled instead. This is re-evaluated on every view
        // creation.
        if (callback.isGoogleAccountAvailable() &&
                (!callback.isAccountPickerDisabled()) && TextUtils.isEmpty(callback.getEmail())) {

            // The chooser is limited to these two account types, and no account is preselected.
            Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google", "com.google.android.legacyimap"}, false, null, null, null, null);
            // 101 must match the request code checked in onActivityResult.
            startActivityForResult(accountPicker, Constants.RESULT_USER_EMAIL);
        } else if (!TextUtils.isEmpty(callback.getEmail())) {
            emailInput.setText(callback.getEmail());
        }

        // Added after the prefill. An earlier setText would fire onTextChanged while the password
        // and name inputs are still null.
        emailInput.addTextChangedListener(this);

        // Password

        passwordLayout = (TextInputLayout) view.findViewById(R.id.user_password_input_layout);
        passwordInput = (EditText) view.findViewById(R.id.user_password);
        passwordInput.addTextChangedListener(this);
        // The keyboard's send action submits like the button. Other actions return false so the
        // default handling still runs.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEND) {
                    attemptSignUp();
                    return true;
                }
                return false;
            }
        });

        // First Name

        firstNameLayout = (TextInputLayout) view.findViewById(R.id.user_first_name_input_layout);
        firstNameInput = (EditText) view.findViewById(R.id.user_first_name);
        firstNameInput.addTextChangedListener(this);

        // Last Name

        lastNameLayout = (TextInputLayout) view.findViewById(R.id.user_last_name_input_layout);
        lastNameInput = (EditText) view.findViewById(R.id.user_last_name);
        lastNameInput.addTextChangedListener(this);

        // Terms

        TextView registerTerms = (TextView) view.findViewById(R.id.register_terms);
        registerTerms.setPaintFlags(registerTerms.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Needed for links inside the terms text to respond to taps.
        registerTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Back

        TextView backLink = (TextView) view.findViewById(R.id.login_user_back);
        backLink.setPaintFlags(backLink.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        backLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides what back means here.
                callback.navigateBack();
            }
        });

        return view;
    }

    /**
     * Starts the user sign up flow.
     */
    private void attemptSignUp() {

        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String firstName = firstNameInput.getText().toString();
        final String lastName = lastNameInput.getText().toString();

        // Performs simple client-side validation
        if (validateEmailAndPassword(email, password) && validateNameFields(firstName, lastName)) {

            // The email is inserted into the confirmation text, and Linkify turns it into a
            // tappable address.
            SpannableString message = new SpannableString(getString(R.string.register_confirmation, email));
            Linkify.addLinks(message, Linkify.EMAIL_ADDRESSES);

            // requireActivity throws if the fragment is no longer attached.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

            builder.setTitle(R.string.logon_user_sign_up);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A confirmed sign-up sets the PIN email first, then registers, both with
                    // the same email.
                    callback.setPinEmail(email);
                    callback.onSignUp(email, password, firstName, lastName);
                }
            });
            builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining only closes the dialog, and the entered values stay in place.
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
