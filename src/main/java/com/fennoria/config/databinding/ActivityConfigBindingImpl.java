/*
 * Concrete binding for the config activity layout, built by the module's mapper. The constructor
 * collects the layout's three views into an array, hands them to the base class, clears the tags
 * the runtime used to find them and marks the binding dirty. The mDirtyFlags field, read and
 * written under a lock on this, is the only state tracked: invalidateAll sets it,
 * hasPendingBindings tests it and executeBindings clears it. The view model is stored but never
 * written into any view.
 */
package com.fennoria.config.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fennoria.config.BR;
import com.fennoria.config.R;
import com.fennoria.config.ui.ConfigActivityViewModel;

public class ActivityConfigBindingImpl extends ActivityConfigBinding {

  public static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Views found by id rather than by tag go into slot 2 of the bindings array (the toolbar); slots
   * 0 and 1 are filled from tagged views.
   */
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar1, 2);
  }

  public long mDirtyFlags = -1L;

  public ActivityConfigBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The 3 is the size of the bindings array and must match the highest slot index used below
    // plus one.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  public ActivityConfigBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[1]
        , (android.widget.LinearLayout) bindings[0]
        , (androidx.appcompat.widget.Toolbar) bindings[2]
        );
    // The tags were only needed so mapBindings could find these views, and clearing them stops a
    // later lookup from matching these views again.
    this.frameForFakeShadow.setTag(null);
    this.root.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Any nonzero value makes hasPendingBindings report true until executeBindings resets it
        // to 0.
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
      setViewModel((com.fennoria.config.ui.ConfigActivityViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(ConfigActivityViewModel ViewModel) {
    // Only stores the model; it sets no dirty flag and requests no rebind.
    this.mViewModel = ViewModel;
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The binding observes no fields (local field count 0), so a change never triggers a rebind.
    return false;
  }

  @Override
  public void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
