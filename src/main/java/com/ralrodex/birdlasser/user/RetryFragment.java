/*
 * Shows a retry button that forwards each press to the host activity's onRetry. The host must
 * implement RetryFragmentCallback, which onAttach checks. RegionActivity shows this fragment after
 * a failed sync so the user can restart setup.
 */
package com.ralrodex.birdlasser.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrodex.birdlasser.R;

public class RetryFragment extends Fragment {

    /**
     * Set in onAttach; the retry button uses it on each press.
     */
    private RetryFragmentCallback callback;
    public interface RetryFragmentCallback {


        void onRetry();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here at attach, with a message
            // naming its class.
            callback = (RetryFragmentCallback) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().getClass().getSimpleName()
                    + " must implement RetryFragmentCallback");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_retry, container, false);


        // Set up the retry button click handler
        Button retryButton = (Button) rootView.findViewById(R.id.region_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRetry();
            }
        });

        return rootView;
    }
}
