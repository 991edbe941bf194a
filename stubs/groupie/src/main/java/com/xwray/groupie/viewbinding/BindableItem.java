// Stand-in for Groupie's BindableItem (com.xwray.groupie.viewbinding): an item bound through a view binding.
package com.xwray.groupie.viewbinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.xwray.groupie.Item;

/**
 * An item whose views are reached through the view binding it makes of its layout.
 */
public abstract class BindableItem<T extends ViewBinding> extends Item<GroupieViewHolder<T>> {

    public BindableItem() {
        super();
    }

    public BindableItem(long id) {
        super(id);
    }

    @Override
    public GroupieViewHolder<T> createViewHolder(View itemView) {
        return new GroupieViewHolder<>(initializeViewBinding(itemView));
    }

    @Override
    public void bind(GroupieViewHolder<T> viewHolder, int position) {
        bind(viewHolder.binding, position);
    }

    public abstract void bind(T viewBinding, int position);

    protected abstract T initializeViewBinding(View view);
}
