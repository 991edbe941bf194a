/*
 * Holds activity_theme_config's root LinearLayout, its toolbar1 Toolbar and its main_nav_host
 * FragmentContainerView. Both inflate overloads inflate the layout and pass the root to bind,
 * which looks each view up by id and throws if one is missing; the constructor is private, so bind
 * is the only way to get an instance.
 */
package com.fennoria.config_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fennoria.config_impl.R;

/**
 * Typed references to the theme settings screen (activity_theme_config): its toolbar and the host of
 * its page.
 */
public final class ActivityThemeConfigBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar1;

  public final FragmentContainerView mainNavHost;

  private ActivityThemeConfigBinding(LinearLayout rootView, Toolbar toolbar1, FragmentContainerView mainNavHost) {
    this.rootView = rootView;
    this.toolbar1 = toolbar1;
    this.mainNavHost = mainNavHost;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityThemeConfigBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityThemeConfigBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach set to false even when attaching, because inflate would then return the
    // parent rather than this layout's root.
    View root = inflater.inflate(R.layout.activity_theme_config, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the first missing view is reported; rootView must be the layout's LinearLayout.
   */
  public static ActivityThemeConfigBinding bind(View rootView) {
    int id;
    // A missing view breaks out of this labeled block with id still naming it, skipping the return
    // below.
    missingId: {
      id = R.id.toolbar1;
      Toolbar toolbar1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar1 == null) {
        break missingId;
      }

      id = R.id.main_nav_host;
      FragmentContainerView mainNavHost = ViewBindings.findChildViewById(rootView, id);
      if (mainNavHost == null) {
        break missingId;
      }

      return new ActivityThemeConfigBinding((LinearLayout) rootView, toolbar1, mainNavHost);
    }
    // getResourceName turns the int id into a readable package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
