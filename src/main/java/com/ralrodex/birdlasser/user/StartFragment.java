package com.ralrodex.birdlasser.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.R;

/**
 * Start Fragment
 * A fragment allowing user to select between creating a new
 * account, logging into an existing account or resetting
 * a forgotten password.
 */
public class StartFragment extends Fragment {

    /**
     * An interface implemented by the entity creating the fragment
     */
    public interface StartFragmentCallback {

        /**
         * Callback for the sign up option
         */
        void onSignUp();

        /**
         * Callback for the login option
         */
        void onLogin();

        /**
         * Callback for the password reset option
         */
        void onForgotPassword();
    }

    /**
     * Set in onAttach; the click listeners assume it is non-null.
     */
    StartFragmentCallback callback;

    /**
     * Each button only forwards to the host, which owns the navigation.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onLogin();
        }
    };

    private View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onSignUp();
        }
    };

    private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onForgotPassword();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement StartFragmentCallback, otherwise attaching fails
            // with the host's class name.
            callback = (StartFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().getClass().getSimpleName() +
                    " must implement StartFragmentCallback");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_user_start, container, false);

        // The layout must contain all three buttons, because a missing id makes findViewById
        // return null here.
        view.findViewById(R.id.button_sign_up)
                .setOnClickListener(signUpClickListener);
        view.findViewById(R.id.button_login)
                .setOnClickListener(loginClickListener);
        view.findViewById(R.id.button_forgot_password)
                .setOnClickListener(forgotPasswordClickListener);

        return view;
    }
}
