/*
 * Shows a grid of media thumbnails and reports clicks back through OnMediaItemClickListener. The
 * adapter keeps its own copy of the list; updateItems diffs the previous copy against the new list
 * with MediaItemDiffCallback and dispatches only the changed positions. Each view holder wires
 * three click targets, the item area, delete and share, to listener callbacks. At click time these
 * resolve the current adapter position and look the item up in the adapter's list, so clicks stay
 * correct after inserts or removals.
 */
package com.ralrodex.birdlasser.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.record.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder>
{
    /**
     * Application context, so the Glide requests made in onBindViewHolder are tied to the
     * application's lifecycle rather than to the activity passed in.
     */
    private final Context context;
    private final OnMediaItemClickListener listener;

    /**
     * Both lists are private copies of what callers pass in, so later changes to a caller's list
     * show nothing until updateItems is called; items backs binding and clicks, previousItems is
     * the old side of the next diff.
     */
    private List<MediaItem> items;
    private List<MediaItem> previousItems;

    MediaAdapter(Activity activity, OnMediaItemClickListener onMediaItemClickListener,
                 List<MediaItem> items)
    {
        this.context = activity.getApplicationContext();
        this.items = new ArrayList<>(items);
        this.previousItems = new ArrayList<>(items);
        this.listener = onMediaItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder viewHolder, int i)
    {
        MediaItem item = items.get(i);

        // Images hide the play overlay and videos show it; both then go on to the Glide load
        // below, while any other type returns early.
        switch (item.type) {
            case MediaItem.IMAGE:
                viewHolder.getPlayIcon().setVisibility(View.GONE);
                break;
            case MediaItem.VIDEO:
                viewHolder.getPlayIcon().setVisibility(View.VISIBLE);
                break;
            default:
                // Other media types show the play icon without loading a preview
                viewHolder.getPlayIcon().setVisibility(View.VISIBLE);
                // Clearing the Glide request matters on a recycled holder, where a load started
                // for an earlier item could otherwise finish and put that item's picture into this
                // view.
                Glide.with(context).clear(viewHolder.getMediaImage());
                viewHolder.getMediaImage().setImageDrawable(null);
                return;
        }

        // Loads item.src as a bitmap, showing a copy at 10% of full size first while the full
        // image decodes.
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
        builder.load(Uri.parse(item.src));
        builder.thumbnail(0.1f);
        builder.into(viewHolder.getMediaImage());
    }

    void updateItems(List<MediaItem> newItems)
    {
        // The diff is computed synchronously against previousItems before that field is replaced.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new MediaItemDiffCallback(this.previousItems, newItems));

        // Both lists are swapped before dispatchUpdatesTo so the notify calls it issues, and the
        // binds and getItemCount calls that follow, already see the new contents.
        this.previousItems = new ArrayList<>(newItems);
        this.items = new ArrayList<>(newItems);

        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    @NonNull
    public MediaAdapter.MediaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        Context context = viewGroup.getContext();

        View itemView = LayoutInflater.from(context).inflate(R.layout.media_widget_image, viewGroup, false);

        return new MediaViewHolder(itemView);
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder
    {
        private final View mediaItemArea;
        private final AppCompatImageView playIcon;
        private final AppCompatImageView mediaImage;
        private final AppCompatImageView deleteButton;
        private final AppCompatImageView shareButton;

        private View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The adapter position is used both to look up the item in items and as the index
                // passed to the listener.
                int index = getAdapterPosition();
                // NO_POSITION occurs when the holder has been removed or updates are pending
                // layout; the click is dropped rather than indexing items with -1.
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                MediaItem mediaItem = items.get(index);

                listener.onItemClick(mediaItem, index);
            }
        };

        private View.OnClickListener duplicateClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                MediaItem mediaItem = items.get(index);

                listener.onItemDuplicate(mediaItem, index);
            }
        };

        private View.OnClickListener deleteClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                MediaItem mediaItem = items.get(index);

                listener.onItemDelete(mediaItem, index);
            }
        };

        public MediaViewHolder(@NonNull View itemView)
        {
            super(itemView);

            this.mediaItemArea = itemView.findViewById(R.id.media_item_area);
            this.playIcon = itemView.findViewById(R.id.play_icon);
            this.mediaImage = itemView.findViewById(R.id.media_item);
            this.deleteButton = itemView.findViewById(R.id.delete);
            this.shareButton = itemView.findViewById(R.id.share);

            this.mediaItemArea.setOnClickListener(itemClickListener);
            this.deleteButton.setOnClickListener(deleteClickListener);
            // The share button's clicks go to onItemDuplicate.
            this.shareButton.setOnClickListener(duplicateClickListener);
        }

        public AppCompatImageView getMediaImage()
        {
            return this.mediaImage;
        }

        public AppCompatImageView getPlayIcon()
        {
            return this.playIcon;
        }
    }

    /**
     * Each callback receives the item and its adapter position at click time.
     */
    interface OnMediaItemClickListener
    {
        void onItemClick(MediaItem item, int index);

        void onItemDuplicate(MediaItem item, int index);

        void onItemDelete(MediaItem item, int index);
    }
}
