// Stand-in for Groupie's GroupAdapter (com.xwray.groupie): a RecyclerView adapter over groups of items.
package com.xwray.groupie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows the items of its groups in order; each item inflates its own layout (its view type) and
 * binds its views; clicks on a row go to the listeners with the row's item.
 */
public class GroupAdapter<VH extends GroupieViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<Group> groups = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /** The item whose view type was asked last, to create its view holder. */
    private Item lastItemForViewTypeLookup;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /**
     * Replaces the whole list with these groups.
     */
    public void update(@NonNull Collection<? extends Group> newGroups) {
        groups.clear();
        // Unlike Groupie, whose update diffs the old and new items with DiffUtil and sends
        // fine-grained change events, this stub swaps the whole list and redraws every row.
        groups.addAll(newGroups);
        notifyDataSetChanged();
    }

    public void add(@NonNull Group group) {
        int start = getItemCount();
        // Groupie also registers the adapter here as the group's data observer. This stub does
        // not, so later changes made inside a group never reach the RecyclerView.
        groups.add(group);
        notifyItemRangeInserted(start, group.getItemCount());
    }

    public void addAll(@NonNull Collection<? extends Group> newGroups) {
        int start = getItemCount();
        int count = 0;
        for (Group group : newGroups) {
            count += group.getItemCount();
        }
        groups.addAll(newGroups);
        notifyItemRangeInserted(start, count);
    }

    public void clear() {
        groups.clear();
        notifyDataSetChanged();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Group getGroup(int index) {
        return groups.get(index);
    }

    @NonNull
    public Item getItem(int position) {
        int offset = 0;
        for (Group group : groups) {
            int count = group.getItemCount();
            if (position < offset + count) {
                return group.getItem(position - offset);
            }
            offset += count;
        }
        throw new IndexOutOfBoundsException("Requested position " + position + " in group adapter but there are only " + offset + " items");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : groups) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = getItem(position);
        lastItemForViewTypeLookup = item;
        return item.getViewType();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Item item = itemForViewType(viewType);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(item.getLayout(), parent, false);
        return (VH) item.createViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull VH holder, int position) {
        getItem(position).bind(holder, position, onItemClickListener, onItemLongClickListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewRecycled(@NonNull VH holder) {
        Item item = holder.getItem();
        if (item != null) {
            item.unbind(holder);
        }
    }

    private Item itemForViewType(int viewType) {
        if (lastItemForViewTypeLookup != null && lastItemForViewTypeLookup.getViewType() == viewType) {
            return lastItemForViewTypeLookup;
        }
        for (int i = 0; i < getItemCount(); i++) {
            Item item = getItem(i);
            if (item.getViewType() == viewType) {
                return item;
            }
        }
        throw new IllegalStateException("Could not find model for view type: " + viewType);
    }
}
