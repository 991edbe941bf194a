/*
 * Declares the typed view references for the bottom_toolbar layout and the static entry points
 * that produce them. The fields hold seven button slots, each made of an ImageButton, a
 * RelativeLayout and an ImageView, plus menuButton and the root LinearLayout toolbar. A subclass
 * passes these views to the constructor, which only stores them. The inflate overloads that take
 * no component fill in DataBindingUtil.getDefaultComponent() and forward to the deprecated
 * overloads, which inflate R.layout.bottom_toolbar through ViewDataBinding.inflateInternal. bind
 * follows the same pattern for a view that is already inflated.
 */
package com.fennoria.config_api.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.fennoria.config_api.R;

import androidx.databinding.DataBindingUtil;

public abstract class BottomToolbarBinding extends ViewDataBinding {
  public final ImageButton button1;

  public final RelativeLayout button1layout;

  public final ImageView button1new;

  public final ImageButton button2;

  public final RelativeLayout button2layout;

  public final ImageView button2new;

  public final ImageButton button3;

  public final RelativeLayout button3layout;

  public final ImageView button3new;

  public final ImageButton button4;

  public final RelativeLayout button4layout;

  public final ImageView button4new;

  public final ImageButton button5;

  public final RelativeLayout button5layout;

  public final ImageView button5new;

  public final ImageButton button6;

  public final RelativeLayout button6layout;

  public final ImageView button6new;

  public final ImageButton button7;

  public final RelativeLayout button7layout;

  public final ImageView button7new;

  public final ImageButton menuButton;

  public final LinearLayout toolbar;

  /**
   * _localFieldCount goes straight to ViewDataBinding, and the implementation in this module
   * passes 0. The view arguments are matched by position, so a caller must pass them in this
   * order: button1 through button7, each followed by its layout and its ImageView, then menuButton
   * and toolbar.
   */
  public BottomToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton button1, RelativeLayout button1layout, ImageView button1new, ImageButton button2,
      RelativeLayout button2layout, ImageView button2new, ImageButton button3,
      RelativeLayout button3layout, ImageView button3new, ImageButton button4,
      RelativeLayout button4layout, ImageView button4new, ImageButton button5,
      RelativeLayout button5layout, ImageView button5new, ImageButton button6,
      RelativeLayout button6layout, ImageView button6new, ImageButton button7,
      RelativeLayout button7layout, ImageView button7new, ImageButton menuButton,
      LinearLayout toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button1 = button1;
    this.button1layout = button1layout;
    this.button1new = button1new;
    this.button2 = button2;
    this.button2layout = button2layout;
    this.button2new = button2new;
    this.button3 = button3;
    this.button3layout = button3layout;
    this.button3new = button3new;
    this.button4 = button4;
    this.button4layout = button4layout;
    this.button4new = button4new;
    this.button5 = button5;
    this.button5layout = button5layout;
    this.button5new = button5new;
    this.button6 = button6;
    this.button6layout = button6layout;
    this.button6new = button6new;
    this.button7 = button7;
    this.button7layout = button7layout;
    this.button7new = button7new;
    this.menuButton = menuButton;
    this.toolbar = toolbar;
  }

  /**
   * Inflates with no parent and attachToRoot false, the same as the component overload with a null
   * root.
   */
  public static BottomToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * root and attachToRoot keep their LayoutInflater meaning.
   */
  public static BottomToolbarBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BottomToolbarBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object component) {
    return ViewDataBinding.<BottomToolbarBinding>inflateInternal(inflater, R.layout.bottom_toolbar, root, attachToRoot, component);
  }

  @Deprecated
  public static BottomToolbarBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<BottomToolbarBinding>inflateInternal(inflater, R.layout.bottom_toolbar, null, false, component);
  }

  public static BottomToolbarBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BottomToolbarBinding bind(View view, Object component) {
    // The cast relies on the mapper returning a BottomToolbarBinding for R.layout.bottom_toolbar.
    // DataBinderMapperImpl in this module throws IllegalArgumentException when the root's tag is
    // not "layout/bottom_toolbar_0".
    return (BottomToolbarBinding)bind(component, view, R.layout.bottom_toolbar);
  }
}
