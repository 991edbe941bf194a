/*
 * Data binding for the main activity layout. It maps 14 view slots into the base binding's fields:
 * the root, a wrapper, an included bottom toolbar binding and eleven views with ids. The included
 * toolbar binding is its only observed field. Rebinding is driven by mDirtyFlags, which starts
 * with every bit set and is reset to 0x4 by invalidateAll in the constructor. It gains bit 0x1
 * when the toolbar binding reports a change and is cleared by executeBindings, which then rebinds
 * only the toolbar. The view model is stored but bound to no view.
 */
package com.fennoria.main.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.fennoria.config_api.R;
import com.fennoria.main.BR;

public class ActivityMainBindingImpl extends ActivityMainBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        // Slot 1, the wrapper RelativeLayout, includes the bottom_toolbar layout, whose binding
        // goes into slot 2. The 14 matches the slot count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(1, new String[] {"bottom_toolbar"}, new int[] {2}, new int[] {R.layout.bottom_toolbar});
        // Each id maps to its slot in the bindings array, and the constructor casts slot n to that
        // view's type. An index changed here must also change there.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.fennoria.main.R.id.debugGraphView, 3);
        sViewsWithIds.put(com.fennoria.main.R.id.drawerLayout, 4);
        sViewsWithIds.put(com.fennoria.main.R.id.coordinator, 5);
        sViewsWithIds.put(com.fennoria.main.R.id.appBar, 6);
        sViewsWithIds.put(com.fennoria.main.R.id.toolbar1, 7);
        sViewsWithIds.put(com.fennoria.main.R.id.adArea, 8);
        sViewsWithIds.put(com.fennoria.main.R.id.adAreaDummyFrameLayout, 9);
        sViewsWithIds.put(com.fennoria.main.R.id.pager, 10);
        sViewsWithIds.put(com.fennoria.main.R.id.pager_tab_strip, 11);
        sViewsWithIds.put(com.fennoria.main.R.id.mainContent, 12);
        sViewsWithIds.put(com.fennoria.main.R.id.my_list_divider, 13);
    }

    public ActivityMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view and fills a 14-entry array using the include table and
        // the id table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields; field 0 is bottomToolbarLayout, which
        // onFieldChange handles.
        super(bindingComponent, root, 1
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[9]
            , (com.google.android.material.appbar.AppBarLayout) bindings[6]
            , (com.fennoria.config_api.databinding.BottomToolbarBinding) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[5]
            , (com.fennoria.main.debug.DebugGraphView) bindings[3]
            , (com.fennoria.common.ui.view.MyDrawerLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.view.View) bindings[13]
            , (androidx.viewpager.widget.ViewPager) bindings[10]
            , (androidx.viewpager.widget.PagerTabStrip) bindings[11]
            , (android.widget.RelativeLayout) bindings[0]
            , (androidx.appcompat.widget.Toolbar) bindings[7]
            );
        this.bottomToolbarWrapper.setTag(null);
        this.root.setTag(null);
        // setRootTag links the root view to this binding. invalidateAll then marks the binding
        // dirty so the first pass binds everything.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigned rather than OR-ed, so any pending 0x1 bit is replaced by 0x4.
                mDirtyFlags = 0x4L;
        }
        // The included binding keeps its own dirty state, so it has to be invalidated separately.
        bottomToolbarLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This binding's own flags are checked under the lock first; the toolbar's pending
            // state is checked outside it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (bottomToolbarLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Only BR.viewModel is accepted. Any other id returns false, so the caller learns the
            // variable does not belong to this layout.
            if (BR.viewModel == variableId) {
                setViewModel((com.fennoria.core.MainActivityViewModel) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    public void setViewModel(@Nullable com.fennoria.core.MainActivityViewModel ViewModel) {
        // Stores the model only; mDirtyFlags is not changed and no rebind is requested.
        this.mViewModel = ViewModel;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeBottomToolbarLayout((com.fennoria.config_api.databinding.BottomToolbarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBottomToolbarLayout(com.fennoria.config_api.databinding.BottomToolbarBinding BottomToolbarLayout, int fieldId) {
        // Only a whole-object change (BR._all) sets bit 0x1. Any other field id returns false and
        // leaves the flags as they are.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed down so the included toolbar binding observes the same lifecycle as this one.
        this.bottomToolbarLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Flags are cleared before the included binding runs. A change reported during that
            // run therefore marks this binding dirty again.
            mDirtyFlags = 0;
        }
        executeBindingsOn(bottomToolbarLayout);
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bottomToolbarLayout
    flag mapping end*/
}
