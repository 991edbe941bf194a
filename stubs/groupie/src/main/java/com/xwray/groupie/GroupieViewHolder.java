// Stand-in for Groupie's GroupieViewHolder (com.xwray.groupie): the view holder of an item.
package com.xwray.groupie;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one item's views and sends clicks on them to the adapter's listeners with that item.
 */
public class GroupieViewHolder extends RecyclerView.ViewHolder {
    private Item item;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public GroupieViewHolder(View rootView) {
        super(rootView);
    }

    public void bind(Item item, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
        this.item = item;
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        if (onItemClickListener != null) {
            itemView.setOnClickListener(v -> {
                if (this.onItemClickListener != null && this.item != null) {
                    this.onItemClickListener.onItemClick(this.item, v);
                }
            });
        } else {
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
        if (onItemLongClickListener != null) {
            itemView.setOnLongClickListener(v -> this.onItemLongClickListener != null && this.item != null
                    && this.onItemLongClickListener.onItemLongClick(this.item, v));
        } else {
            itemView.setOnLongClickListener(null);
            itemView.setLongClickable(false);
        }
    }

    /**
     * Groupie's unbind also removes the click listeners from the view. Here they stay set, but
     * with these fields cleared they do nothing.
     */
    public void unbind() {
        item = null;
        onItemClickListener = null;
        onItemLongClickListener = null;
    }

    public Item getItem() {
        return item;
    }

    public View getRoot() {
        return itemView;
    }
}
