/*
 * Collects the email address for a password reset and passes it to the host activity, which shows
 * the reset confirmation. When the view is created, it opens the system account picker if a Google
 * account is available, the picker isn't disabled and the host holds no email. If the host already
 * holds an email, it prefills the field instead. As its own TextWatcher, the fragment enables
 * submit and shows inline errors while the user types. Both the button and the keyboard send
 * action re-validate before calling the host. The back link gives a valid typed address back to
 * the host before navigating away.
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

public class ForgotPasswordFragment extends Fragment implements TextWatcher {

    private EditText emailEditText;
    private Button submitButton;
    private TextInputLayout emailLayout;
    private ForgotPasswordFragmentCallback callback;
    
    /**
     * The host owns the stored email and the account-picker skip flag, so the address can outlive
     * this fragment while the user moves between screens.
     */
    public interface ForgotPasswordFragmentCallback {

        void setSkipAccountPicker(boolean skip);

        void setPinEmail(String email);

        void setEmail(String email);

        String getEmail();

        boolean isGoogleAccountAvailable();

        void navigateBack();

        boolean isAccountPickerDisabled();

        void showResetConfirmation(String email);
    }


    /**
     * Returns true and clears the error only for a non-empty address that passes Validation. An
     * empty address shows the required-field message, any other invalid one shows the
     * invalid-email message, and both return false.
     */
    private boolean validateEmail(String email) {
        // Never used as 0: each failing branch sets a real string resource before getString runs.
        int errorMessage = 0;

        if (TextUtils.isEmpty(email)) {
            errorMessage = R.string.error_field_required;
        } else if (!Validation.isEmailValid(email)) {
            errorMessage = R.string.error_invalid_email;
        } else {
            setEmailError(null);
            return true;
        }

        setEmailError(getString(errorMessage));

        return false;
    }

    /**
     * A null or empty message clears and disables the error so the layout drops its error space;
     * any text shows it and moves focus to the field. Before the views exist it does nothing.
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


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // s is the watched field's text; the checks below read the field itself.
        if (s.length() > 0) {

            String email = emailEditText.getText().toString();

            // Keeps the button state in step with each keystroke: enabled only for an address that
            // passes Validation.
            submitButton.setEnabled(!TextUtils.isEmpty(email) && Validation.isEmailValid(email));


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
            // Empty text disables submit; any error text already shown is left as it is.
            submitButton.setEnabled(false);
        }
    }


    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submit();
        }
    };

    /**
     * Shared by the button and the keyboard send action; the send action ignores the button's
     * enabled state, so validation runs again here.
     */
    private void submit() {

        String email = emailEditText.getText().toString();

        if (validateEmail(email)) {
            // Records the address as the pin email before asking the host to show the
            // confirmation.
            callback.setPinEmail(email);
            callback.showResetConfirmation(email);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the account picker started in onCreateView.
        if (requestCode == Constants.RESULT_USER_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {


                // The chosen account name becomes the host's email, and the field then shows the
                // host's value.
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                callback.setEmail(email);
                emailEditText.setText(callback.getEmail());
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the picker sets the host's skip flag.
                callback.setSkipAccountPicker(true);
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (ForgotPasswordFragmentCallback) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().getClass().getSimpleName()
                    + " must implement ForgotPasswordFragmentCallback");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_forgot_password, container, false);


        // Set up the submit button click handler
        submitButton = (Button) rootView.findViewById(R.id.button_forgot_password);
        submitButton.setOnClickListener(submitClickListener);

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
            // The watcher isn't attached yet when the field is prefilled, so the button is enabled
            // here directly for a valid stored address.
            if (Validation.isEmailsValid(callback.getEmail())) {

                submitButton.setEnabled(true);
            }
        }
        // Attached after any prefill, so the setText above does not run onTextChanged.
        emailEditText.addTextChangedListener(this);

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionCode, KeyEvent event) {
                // Only the send action submits; returning false for other actions leaves them to
                // the default handling.
                if (actionCode == EditorInfo.IME_ACTION_SEND) {
                    submit();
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
