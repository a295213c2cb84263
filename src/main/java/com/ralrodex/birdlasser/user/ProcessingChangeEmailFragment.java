/*
 * Shows a fixed layout while an email change is in progress, with no controls or listeners. The
 * host activity must implement the empty ProcessingChangeEmailFragmentCallback interface, which
 * onAttach checks and nothing else uses.
 */
package com.ralrodex.birdlasser.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.R;

public class ProcessingChangeEmailFragment extends Fragment {

    private View rootView;


    public interface ProcessingChangeEmailFragmentCallback {


    }

    private void setupViews() {




    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast only checks that the host implements the interface; the result lives in a
            // local variable and is not kept.
            ProcessingChangeEmailFragmentCallback callback = (ProcessingChangeEmailFragmentCallback) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement ProcessingChangeEmailFragmentCallback");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_process_change_email, container, false);


        // Runs after inflation so that any view lookups through rootView would find the layout.
        setupViews();


        return rootView;
    }


    @Override
    public void onDestroy() {


        super.onDestroy();
    }
}
