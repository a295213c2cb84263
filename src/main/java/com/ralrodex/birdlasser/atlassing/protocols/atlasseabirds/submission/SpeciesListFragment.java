/*
 * Shows the records of the card supplied by the host activity in a grid. onAttach casts the
 * activity to SpeciesCallback, and onCreateView then inflates the layout and wires a RecordAdapter
 * over the card's records. The host must therefore be able to return a card by the time the view
 * is created.
 */
package com.ralrodex.birdlasser.atlassing.protocols.atlasseabirds.submission;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrodex.birdlasser.R;
import com.ralrodex.birdlasser.common.GridSpacingItemDecoration;
import com.ralrodex.birdlasser.common.LayoutUtils;
import com.ralrodex.common.protocol.atlasseabirds.AtlasSeabirdsCard;

public class SpeciesListFragment extends Fragment {

    /**
     * Implemented by the host activity. getCard is read once, when the list is built.
     */
    public interface SpeciesCallback {
        AtlasSeabirdsCard getCard();
    }

    private SpeciesCallback callback;

    private void setupRecycler(View view) {
        // The same span count drives both the grid and the spacing decoration, so the gaps line up
        // with the columns.
        int spanCount = LayoutUtils.getSpanCount(getActivity());

        RecyclerView recyclerView = view.findViewById(R.id.atlas_seabirds_list);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getActivity(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        // A fixed size lets the RecyclerView skip laying itself out again when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spacing, spanCount));

        RecordAdapter adapter = new RecordAdapter(
                requireActivity(),
                callback.getCard().records);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming its class, instead of later inside setupRecycler.
            callback = (SpeciesCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireContext().getClass().getSimpleName()
                    + " must implement AtlasSeabirdsSubmitSpeciesFragmentCallback");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_atlas_seabirds_submit_species, container, false);

        setupRecycler(view);

        return view;
    }
}
