/*
 * Base binding type for the config activity layout, holding that layout's frame, root LinearLayout
 * and toolbar, plus the view model variable. The static inflate and bind methods pass the layout
 * id R.layout.activity_config to the ViewDataBinding machinery, and that machinery picks the
 * concrete class through the module's mapper. The subclass must supply setViewModel, and
 * getViewModel reads the mViewModel field it fills.
 */
package com.fennoria.config.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fennoria.config.R;
import com.fennoria.config.ui.ConfigActivityViewModel;

public abstract class ActivityConfigBinding extends ViewDataBinding {

  public final FrameLayout frameForFakeShadow;

  public final LinearLayout root;

  public final Toolbar toolbar1;

  /**
   * Written by the subclass's setViewModel; it stays null until a model is set.
   */
  public ConfigActivityViewModel mViewModel;

  public ActivityConfigBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frameForFakeShadow, LinearLayout root, Toolbar toolbar1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameForFakeShadow = frameForFakeShadow;
    this.root = root;
    this.toolbar1 = toolbar1;
  }

  public abstract void setViewModel(ConfigActivityViewModel viewModel);

  public ConfigActivityViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default binding component; if attachToRoot is true, root must be a non-null parent.
   */
  public static ActivityConfigBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityConfigBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object component) {
    return ViewDataBinding.<ActivityConfigBinding>inflateInternal(inflater, R.layout.activity_config, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, so the caller must add the returned root view to a
   * hierarchy.
   */
  public static ActivityConfigBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityConfigBinding inflate(LayoutInflater inflater, Object component) {
    return ViewDataBinding.<ActivityConfigBinding>inflateInternal(inflater, R.layout.activity_config, null, false, component);
  }

  public static ActivityConfigBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The view must be the root of an inflated activity_config layout with the expected tag,
   * otherwise the mapper throws or returns null and the cast yields null.
   */
  @Deprecated
  public static ActivityConfigBinding bind(View view, Object component) {
    return (ActivityConfigBinding)bind(component, view, R.layout.activity_config);
  }
}
