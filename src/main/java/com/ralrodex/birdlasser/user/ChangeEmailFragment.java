/*
 * Collects a new email address in two stages. The first valid submit asks the host activity to
 * request a change. After the pin field is shown, later submits send the new address together with
 * the typed pin for confirmation. The host activity supplies the callback in onAttach, and
 * onCreateView wires the views through initViews. The pinRequested flag decides which callback
 * method a submit reaches; only showPinField sets it, whether called by the host or by the got-pin
 * button.
 */
package com.ralrodex.birdlasser.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.RalrodexApplication;
import com.ralrodex.birdlasser.R;
import com.ralrodex.common.Validation;

public class ChangeEmailFragment extends Fragment {

    /**
     * Inflated layout kept so that listeners can look up fields on each click; onCreateView sets
     * it, so initViews and showPinField need it set first.
     */
    private View rootView;

    private ChangeEmailFragmentCallback callback;


    /**
     * Implemented by the host activity: requestEmailChange starts a change for the new address,
     * and confirmEmailChange completes it with the pin the user typed.
     */
    public interface ChangeEmailFragmentCallback {

        void requestEmailChange(String email);

        void confirmEmailChange(String email, String pin);

    }

    /**
     * While false, a valid submit requests a pin; once showPinField has run, a valid submit
     * confirms with the pin instead.
     */
    private boolean pinRequested = false;

    private void initViews() {
        final TextInputEditText oldEmailField = (TextInputEditText) rootView.findViewById(R.id.old_email);

        // Prefills the address stored in the application so the user sees what will be replaced.
        oldEmailField.setText(RalrodexApplication.getInstance().getEmail());


        final AppCompatButton submitButton = (AppCompatButton) rootView.findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new address is read at click time, not cached, so an address edited after a
                // pin request is sent as it now stands.
                TextInputEditText emailFieldNew = (TextInputEditText) rootView.findViewById(R.id.new_email);
                if (emailFieldNew.getText() != null) {
                    String newEmail = emailFieldNew.getText().toString();
                    if (!RalrodexApplication.getInstance().getEmail().equals(newEmail) && Validation.isEmailValid(newEmail)) {
                        if (!pinRequested) {
                            callback.requestEmailChange(newEmail);
                        } else {
                            TextInputEditText pinField = (TextInputEditText) rootView.findViewById(R.id.pin);
                            if (pinField.getText() != null) {
                                String pin = pinField.getText().toString();
                                callback.confirmEmailChange(newEmail, pin);
                            }
                        }
                    } else {
                        TextInputLayout emailLayoutNew = (TextInputLayout) rootView.findViewById(R.id.new_email_text_layout);
                        emailLayoutNew.setError("Please enter a valid email.");
                        emailFieldNew.requestFocus();
                    }
                }
            }
        });

        // Lets the user switch to pin entry directly, without another submit.
        final AppCompatButton gotPinButton = (AppCompatButton) rootView.findViewById(R.id.got_pin);

        gotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPinField();
            }
        });
    }

    /**
     * Public so the host activity can switch the form to pin entry; it also makes every later
     * valid submit go to confirmEmailChange.
     */
    public void showPinField() {
        pinRequested = true;
        TextInputLayout pinLayout = (TextInputLayout) rootView.findViewById(R.id.pin_text_layout);
        final AppCompatButton gotPinButton = (AppCompatButton) rootView.findViewById(R.id.got_pin);

        pinLayout.setVisibility(View.VISIBLE);
        gotPinButton.setVisibility(View.GONE);

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            // A host that does not implement the callback fails here at attach, with a message
            // naming its class.
            callback = (ChangeEmailFragmentCallback) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement ChangeEmailFragmentCallback");
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_change_email, container, false);


        // initViews finds every view through rootView, so it must run after inflation.
        initViews();


        return rootView;
    }


    @Override
    public void onDestroy() {


        super.onDestroy();
    }
}
