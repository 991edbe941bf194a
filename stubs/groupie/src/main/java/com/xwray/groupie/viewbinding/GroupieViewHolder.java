// Stand-in for Groupie's view binding view holder (com.xwray.groupie.viewbinding.GroupieViewHolder).
package com.xwray.groupie.viewbinding;

import androidx.viewbinding.ViewBinding;

/**
 * A view holder that keeps its item's view binding.
 */
public class GroupieViewHolder<T extends ViewBinding> extends com.xwray.groupie.GroupieViewHolder {
    public final T binding;

    public GroupieViewHolder(T binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
