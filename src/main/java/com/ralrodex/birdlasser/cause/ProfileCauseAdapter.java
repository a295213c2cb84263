/*
 * Binds each ProfileCause to a card showing its title, organisation, share toggle, map button and
 * two capture toggles. The adapter keeps the list reference it is given rather than a copy, so a
 * caller that replaces its list must pass the new one to setCauses and then notify. A row click
 * toggles the checked view on screen first and then hands the cause at that row's adapter position
 * to the CauseActionListener. The next bind sets each check again from the cause's fields, which
 * can undo the on-screen toggle.
 */
package com.ralrodex.birdlasser.cause;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.cause.ProfileCause;

import java.util.List;

public class ProfileCauseAdapter extends RecyclerView.Adapter<ProfileCauseAdapter.CauseViewHolder>
{
    private final CauseActionListener listener;
    /**
     * Not final because setCauses swaps it. The list object is the same one the fragment holds, so
     * changes made in place by the fragment show on the next bind.
     */
    private List<ProfileCause> causes;

    ProfileCauseAdapter(List<ProfileCause> appCauseList, CauseActionListener listener)
    {
        this.causes = appCauseList;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CauseViewHolder holder, int position)
    {
        // position indexes the current list. For example, after setCauses replaces a list of three
        // with a list of one, getItemCount reports 1, and only position 0 is bound.
        ProfileCause cause = causes.get(position);

        holder.getTitleView().setText(cause.shortName);
        holder.getOrganisationView().setText(cause.organisationName);
        holder.getShareView().setText(cause.summary);
        holder.getShareView().setChecked(cause.userAccepted);

        // A null or empty quickFields list both count as "no fields", so the toggle is disabled.
        if (cause.quickFields != null && cause.quickFields.size() > 0)
            holder.getQuickCaptureView().setEnabled(true);
        else
            holder.getQuickCaptureView().setEnabled(false);

        // Visibility is set again on every bind because a recycled holder may have been made GONE
        // for an earlier cause that had no fields.
        holder.getQuickCaptureView().setVisibility(View.VISIBLE);

        // INVISIBLE, unlike the GONE used below, keeps the advanced toggle's space in the layout
        // when only quick fields exist.
        if (cause.assessorFields != null && cause.assessorFields.size() > 0)
        {
            holder.getAdvancedCaptureView().setEnabled(true);
            holder.getAdvancedCaptureView().setVisibility(View.VISIBLE);
        }
        else
        {
            holder.getAdvancedCaptureView().setEnabled(false);
            holder.getAdvancedCaptureView().setVisibility(View.INVISIBLE);
        }

        // Hide both capture toggles when the cause has no fields for either
        if ((cause.quickFields == null || cause.quickFields.size() == 0) && (cause.assessorFields == null || cause.assessorFields.size() == 0))
        {
            // This overrides the visibility set above. For example, quickFields [] and
            // assessorFields null make both toggles GONE, while quickFields [x] with no assessor
            // fields leaves quick visible and enabled and advanced invisible.
            holder.getQuickCaptureView().setVisibility(View.GONE);
            holder.getAdvancedCaptureView().setVisibility(View.GONE);
        }
        else
        {
            // Both checks are set from the cause, so a rebind after the fragment flips enableQuick
            // or enableAssessor shows the stored state.
            holder.getQuickCaptureView().setChecked(cause.enableQuick);
            holder.getAdvancedCaptureView().setChecked(cause.enableAssessor);
        }
    }

    /**
     * Does not notify. Callers follow this with notifyDataSetChanged, as refreshAdapter and
     * reloadList do.
     */
    public void setCauses(List<ProfileCause> causes)
    {
        this.causes = causes;
    }

    @Override
    public int getItemCount()
    {
        return causes.size();
    }

    @Override
    @NonNull
    public CauseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_cause_item, parent, false);
        return new CauseViewHolder(itemView);
    }

    /**
     * Implemented by CauseListFragment. Each method receives the ProfileCause object taken from
     * this adapter's current list.
     */
    interface CauseActionListener
    {
        void onShareToggled(ProfileCause cause);

        void onQuickCaptureToggled(ProfileCause cause);

        void onAdvancedCaptureToggled(ProfileCause cause);

        void onLocationsClicked(ProfileCause cause);
    }

    /**
     * A non-static inner class, so its click listeners read the adapter's current causes and
     * listener.
     */
    public class CauseViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView titleView;
        private final TextView organisationView;
        private final AppCompatCheckedTextView shareView;
        private final AppCompatImageButton mapButton;
        private final AppCompatCheckedTextView quickCaptureView;
        private final AppCompatCheckedTextView advancedCaptureView;

        public CauseViewHolder(View v)
        {
            super(v);
            titleView = v.findViewById(R.id.title);
            organisationView = v.findViewById(R.id.organisation);
            shareView = v.findViewById(R.id.all_share);
            mapButton = v.findViewById(R.id.map_image_view);
            quickCaptureView = v.findViewById(R.id.quick_capture);
            advancedCaptureView = v.findViewById(R.id.advanced_capture);

            shareView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition indexes the adapter's current list, including changes
                    // notified since the last layout pass.
                    int position = getAdapterPosition();
                    // NO_POSITION is returned while the row is being removed or before layout has
                    // placed it. The click is then ignored.
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    ((AppCompatCheckedTextView)v).toggle();

                    // The check is toggled before the callback so the row reflects the tap at
                    // once. The fragment may later rebind and undo it.
                    listener.onShareToggled(causes.get(position));
                }
            });

            mapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    // The map button has no checked state. It only asks the listener to open the
                    // location picker for this cause.
                    listener.onLocationsClicked(causes.get(position));
                }
            });

            quickCaptureView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    ((AppCompatCheckedTextView)view).toggle();

                    // The toggle is only visible and enabled when the cause has fields of that
                    // kind, so this normally fires only for such causes.
                    listener.onQuickCaptureToggled(causes.get(position));
                }
            });

            advancedCaptureView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    ((AppCompatCheckedTextView)view).toggle();

                    listener.onAdvancedCaptureToggled(causes.get(position));
                }
            });
        }

        AppCompatCheckedTextView getAdvancedCaptureView()
        {
            return advancedCaptureView;
        }

        AppCompatCheckedTextView getShareView()
        {
            return shareView;
        }

        TextView getOrganisationView()
        {
            return organisationView;
        }

        AppCompatCheckedTextView getQuickCaptureView()
        {
            return quickCaptureView;
        }

        TextView getTitleView()
        {
            return titleView;
        }
    }
}
