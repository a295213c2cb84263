package com.ralrodex.birdlasser.common;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The sectioned adapter is built on the {@link RecyclerView.Adapter} class and takes a header and
 * child view holder type as generic parameters.
 *
 * @param <H> The view holder type associated with the header.
 * @param <VH> The view holder type associated with the child or list items.
 */
public abstract class SectionedAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One header plus its children for each section, recomputed on every rebuild.
     */
    private int itemCount = 0;
    private List<SectionItem> items = new ArrayList<>();

    private static final int HEADER_VIEW_TYPE = 2;
    private static final int CHILD_VIEW_TYPE = 3;

    /**
     * Clients should implement this method to inflate the {@link H} instance in the
     * same manner as their implementation of {@link #createChildViewHolder(ViewGroup, int)}.
     *
     * @param parent The view holder's parent view group.
     * @param viewType The view type. This value will always be {@link #HEADER_VIEW_TYPE}.
     * @return A new instance of a header view holder object inflated based on the passed in
     *          view type and parent.
     */
    protected abstract H createHeaderViewHolder(ViewGroup parent, int viewType);

    /**
     * Clients should implement this method to inflate the {@link VH} instance in the
     * same manner as their implementation of {@link #createHeaderViewHolder(ViewGroup, int)}.
     *
     * @param parent The view holder's parent view group.
     * @param viewType The view type of a child item.
     * @return A new instance of a child view holder object inflated based on the passed in
     *          view type and parent.
     */
    protected abstract VH createChildViewHolder(ViewGroup parent, int viewType);

    /**
     * Clients should bind the passed in view holder. This method is called from
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}.
     *
     * @param holder The view holder to bind, the instance which has been returned from
     *               {@link #createHeaderViewHolder(ViewGroup, int)}
     * @param section The zero based index of the section whose header is being bound.
     */
    protected abstract void bindHeaderViewHolder(H holder, int section);

    /**
     * Client should bind the passed in view holder. This method is called from
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}.
     *
     * @param holder The view holder to bind, the instance which has been returned from
     *               {@link #createChildViewHolder(ViewGroup, int)}
     * @param section The zero based index of the section the child belongs to.
     * @param child The zero based position of the child within its section.
     */
    protected abstract void bindChildViewHolder(VH holder, int section, int child);

    /**
     * @return The number of sections in your data.
     */
    protected abstract int getSectionCount();

    /**
     * @return The number of children in a given section.
     */
    protected abstract int getChildCount(int section);

    /**
     * Every notify call rebuilds the flattened items, so positions follow data changes.
     */
    protected SectionedAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rebuildItems();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                rebuildItems();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rebuildItems();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                rebuildItems();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rebuildItems();
            }
        });
    }

    /**
     * Notifies the header item of the given section as changed.
     */
    protected void notifySectionChanged(int section) {
        int actualPosition = -1;
        // Counts headers seen so far. i reaches section exactly at that section's header, and the
        // loop stops there.
        int i = -1;
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).isHeader()) {
                i++;
            }
            if (i == section) {
                actualPosition = position;
                break;
            }
        }

        notifyItemChanged(actualPosition);
    }

    /**
     * On attached to the recycler view will rebuild the visible items as this can't be done
     * until after the adapter has been attached.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rebuildItems();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Items are built lazily if the list is asked for a type before any rebuild.
        if (items.size() == 0) {
            rebuildItems();
        }
        SectionItem item = items.get(position);
        if (isHeaderPosition(position)) {
            return getHeaderViewType(item.getSection());
        }
        return getChildViewType(item.getSection(), item.getPositionInSection());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionItem item = items.get(position);
        if (isHeaderPosition(position)) {
            // These casts rely on onCreateViewHolder creating H only for the header view type.
            bindHeaderViewHolder((H) holder, item.getSection());
        } else {
            bindChildViewHolder((VH) holder, item.getSection(), item.getPositionInSection());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (isHeaderViewType(viewType)) {
            viewHolder = createHeaderViewHolder(parent, viewType);
        } else {
            viewHolder = createChildViewHolder(parent, viewType);
        }
        return viewHolder;
    }


    /**
     * @return The section item associated with the list position.
     */
    public SectionItem getItem(int position) {
        return items.get(position);
    }

    /**
     * @return The view type associated with a child, this is a constant value.
     */
    private int getChildViewType(int section, int position) {
        // Every child shares one view type; section and position are ignored.
        return CHILD_VIEW_TYPE;
    }

    /**
     * @return True if the passed in view type indicates the view holder is for a header,
     * otherwise false.
     */
    private boolean isHeaderViewType(int viewType) {
        return viewType == HEADER_VIEW_TYPE;
    }

    /**
     * @return The view type associated with a header, this is a constant value.
     */
    private int getHeaderViewType(int section) {
        return HEADER_VIEW_TYPE;
    }

    /**
     * @return True if the item is at the position of a header, otherwise false.
     */
    private boolean isHeaderPosition(int pos) {
        if (items.size() == 0) {
            rebuildItems();
        }

        SectionItem item = items.get(pos);
        return item.isHeader();
    }

    /**
     * Updates the items in the list each time the data set is rebuilt.
     */
    private void updateItemCount(int sections) {
        itemCount = 0;
        for (int i = 0; i < sections; i++) {
            // Example: sections with 2 and 0 children give (2 + 1) + (0 + 1) = 4 items.
            itemCount = itemCount + getChildCount(i) + 1;
        }
    }

    /**
     * Updates the list of items and sections.
     */
    private void rebuildItems() {
        int sections = getSectionCount();
        updateItemCount(sections);

        // Each section is laid out as its header followed by its children. Child counts [2, 1]
        // give H0, C0.0, C0.1, H1, C1.0.
        items.clear();
        int child = 0;
        for (int i = 0; i < sections; i++) {
            items.add(child, new SectionItem(true, i, 0));
            child++;
            for (int j = 0; j < getChildCount(i); j++) {
                items.add(child, new SectionItem(false, i, j));
                child++;
            }
        }
    }

    /**
     * One flattened list entry. position is the index within the section, and 0 for headers.
     */
    public class SectionItem {

        private boolean header;
        private int section;
        private int position;

        public SectionItem(boolean header, int section, int position) {
            this.header = header;
            this.section = section;
            this.position = position;
        }

        public boolean isHeader() {
            return header;
        }

        public int getSection() {
            return section;
        }

        public int getPositionInSection() {
            return position;
        }
    }
}
