/*
 * Binds one tab-list row to its TabListItemViewModel: the icon, the text and its colour come from
 * plain getters, and the row root forwards clicks and long clicks to the view model. Dirty bit 0x1
 * means a new view model and 0x2 a full invalidation. executeBindings refreshes the three views
 * when either bit is set, and attaches the two listeners only on full invalidation.
 */
package com.fennoria.main.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.fennoria.main.BR;
import com.fennoria.main.generated.callback.OnClickListener;
import com.fennoria.main.generated.callback.OnLongClickListener;
import com.fennoria.side_navigation.TabListItemViewModel;

import g.l.e;
import g.l.n.a;
import g.l.n.c;

public class NavigationDrawerItemBindingImpl extends NavigationDrawerItemBinding  implements OnClickListener.Listener, OnLongClickListener.Listener {

    public static final ViewDataBinding.j_2 sIncludes = null;
    public static final SparseIntArray sViewsWithIds;
    static {
        // No views need id-only slots, so mapBindings fills 3 slots: the root, the icon and the
        // text.
        sViewsWithIds = null;
    }
    public long mDirtyFlags = -1L;
    // views
    public final ConstraintLayout mboundView0;
    // listeners
    public final View.OnClickListener mCallback1;
    public final View.OnLongClickListener mCallback2;

    public NavigationDrawerItemBindingImpl(e bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    public NavigationDrawerItemBindingImpl(e bindingComponent, View root, Object[] bindings) {
        // The 0 means no observed fields; nothing here is LiveData, so onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tabIcon.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        mCallback2 = new OnLongClickListener(this, 2);
        // Sets 0x2 so the first pass attaches both listeners and reads the view model.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((TabListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(TabListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Flags are taken and cleared under the lock, so a change made during binding sets bits
        // for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelGetColor = 0;
        String viewModelGetText = null;
        Drawable viewModelGetTabIcon = null;
        TabListItemViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {



                // Values are read once per pass, so a later change inside the same view model
                // shows only after setViewModel or invalidateAll. With no view model, the icon and
                // text are null and the colour is 0, which as an ARGB int is fully transparent.
                if (viewModel != null) {
                    // read viewModel.tabIcon
                    viewModelGetTabIcon = viewModel.getTabIcon();
                    // read viewModel.text
                    viewModelGetText = viewModel.getText();
                    // read viewModel.color
                    viewModelGetColor = viewModel.getColor();
                }
        }

        // Only full invalidation attaches listeners. They read mViewModel at click time, so a new
        // view model needs no reattachment.
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            a.a(this.tabIcon, viewModelGetTabIcon);
            c.c(this.textView, viewModelGetText);
            this.textView.setTextColor(viewModelGetColor);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        TabListItemViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // A click with no view model set is ignored.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClicked();
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // viewModel.onLongClicked()
        boolean viewModelOnLongClickedJavaLangObjectNull = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        TabListItemViewModel viewModel = mViewModel;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {



            // Returns whatever onLongClicked returns, or false when there is no view model, in
            // which case the long click is reported as not consumed.
            viewModelOnLongClickedJavaLangObjectNull = viewModel.onLongClicked();
        }
        return viewModelOnLongClickedJavaLangObjectNull;
    }
}
