/*
 * Wraps the inflated activity_main_drawer_layout_area_part_for_bottom_ad layout in an object that
 * holds typed references to its required views, so callers read fields instead of repeating id
 * lookups. Both inflate overloads end in bind. bind looks up every child in a fixed order and
 * either builds the instance through the private constructor or throws, naming the first id it
 * could not find. The root view must itself be a DrawerLayout, and that one object is stored
 * twice, as the private root and as the public drawerLayout field. Every field is final and set
 * once, in the constructor.
 */
package com.fennoria.main.databinding;

import android.view.View;

import b5.ViewBindings;

import com.fennoria.main.R;

public final class ActivityMainDrawerLayoutAreaPartForBottomAdBinding implements b5.ViewBinding {
  /**
   * Same instance as drawerLayout; getRoot hands it back as the top of the bound tree.
   */
  @androidx.annotation.NonNull
  private final androidx.drawerlayout.widget.DrawerLayout rootView;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout adArea;

  @androidx.annotation.NonNull
  public final com.google.android.material.appbar.AppBarLayout appBar;

  @androidx.annotation.NonNull
  public final com.fennoria.config_api.databinding.BottomToolbarPartBinding bottomToolbarLayout;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout bottomToolbarWrapper;

  @androidx.annotation.NonNull
  public final androidx.coordinatorlayout.widget.CoordinatorLayout coordinator;

  /**
   * Not found by id: bind fills it with the root view cast to DrawerLayout, so it is the same
   * object getRoot returns.
   */
  @androidx.annotation.NonNull
  public final androidx.drawerlayout.widget.DrawerLayout drawerLayout;

  @androidx.annotation.NonNull
  public final com.google.android.material.floatingactionbutton.FloatingActionButton fab;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout mainContent;

  @androidx.annotation.NonNull
  public final View myListDivider;

  @androidx.annotation.NonNull
  public final androidx.viewpager.widget.ViewPager pager;

  @androidx.annotation.NonNull
  public final androidx.viewpager.widget.PagerTabStrip pagerTabStrip;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.Toolbar toolbar1;

  private ActivityMainDrawerLayoutAreaPartForBottomAdBinding(
      @androidx.annotation.NonNull androidx.drawerlayout.widget.DrawerLayout rootView,
      @androidx.annotation.NonNull android.widget.RelativeLayout adArea,
      @androidx.annotation.NonNull com.google.android.material.appbar.AppBarLayout appBar,
      @androidx.annotation.NonNull com.fennoria.config_api.databinding.BottomToolbarPartBinding bottomToolbarLayout,
      @androidx.annotation.NonNull android.widget.LinearLayout bottomToolbarWrapper,
      @androidx.annotation.NonNull androidx.coordinatorlayout.widget.CoordinatorLayout coordinator,
      @androidx.annotation.NonNull androidx.drawerlayout.widget.DrawerLayout drawerLayout,
      @androidx.annotation.NonNull com.google.android.material.floatingactionbutton.FloatingActionButton fab,
      @androidx.annotation.NonNull android.widget.RelativeLayout mainContent,
      @androidx.annotation.NonNull View myListDivider,
      @androidx.annotation.NonNull androidx.viewpager.widget.ViewPager pager,
      @androidx.annotation.NonNull androidx.viewpager.widget.PagerTabStrip pagerTabStrip,
      @androidx.annotation.NonNull androidx.appcompat.widget.Toolbar toolbar1) {
    this.rootView = rootView;
    this.adArea = adArea;
    this.appBar = appBar;
    this.bottomToolbarLayout = bottomToolbarLayout;
    this.bottomToolbarWrapper = bottomToolbarWrapper;
    this.coordinator = coordinator;
    this.drawerLayout = drawerLayout;
    this.fab = fab;
    this.mainContent = mainContent;
    this.myListDivider = myListDivider;
    this.pager = pager;
    this.pagerTabStrip = pagerTabStrip;
    this.toolbar1 = toolbar1;
  }

  @Override
  @androidx.annotation.NonNull
  public androidx.drawerlayout.widget.DrawerLayout getRoot() {
    return rootView;
  }

  @androidx.annotation.NonNull
  public static ActivityMainDrawerLayoutAreaPartForBottomAdBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater) {
    // With no parent, the inflater has no container against which to read the root's layout_
    // attributes; use the three-argument form when the future parent is known.
    return inflate(inflater, null, false);
  }

  @androidx.annotation.NonNull
  public static ActivityMainDrawerLayoutAreaPartForBottomAdBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater,
      @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the parent
    // without adding the view. The call then returns the layout's own root rather than the parent,
    // which is the view bind needs.
    android.view.View root = inflater.inflate(R.layout.activity_main_drawer_layout_area_part_for_bottom_ad, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only when every lookup below succeeds; a partial binding is never built.
   */
  @androidx.annotation.NonNull
  public static ActivityMainDrawerLayoutAreaPartForBottomAdBinding bind(
      @androidx.annotation.NonNull android.view.View rootView) {
    // A missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // The order of the checks decides the report. For example, if both adArea and fab are
      // absent, the break happens here, the exception names adArea, and fab is never looked up.
      id = R.id.adArea;
      android.widget.RelativeLayout adArea = ViewBindings.findChildViewById(rootView, id);
      if (adArea == null) {
        break missingId;
      }

      id = R.id.appBar;
      com.google.android.material.appbar.AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottom_toolbar_layout;
      View bottomToolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbarLayout == null) {
        break missingId;
      }
      // Reached only after the included view was found. Any exception thrown by the nested bind
      // propagates as it is and does not go through the missing-id path below.
      com.fennoria.config_api.databinding.BottomToolbarPartBinding binding_bottomToolbarLayout = com.fennoria.config_api.databinding.BottomToolbarPartBinding.bind(bottomToolbarLayout);

      id = R.id.bottom_toolbar_wrapper;
      android.widget.LinearLayout bottomToolbarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbarWrapper == null) {
        break missingId;
      }

      id = R.id.coordinator;
      androidx.coordinatorlayout.widget.CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The drawer is the root itself, so there is no lookup and id keeps the value of the last
      // lookup. If the layout's root is some other type, this cast throws ClassCastException
      // before fab and the later ids are checked.
      androidx.drawerlayout.widget.DrawerLayout drawerLayout = (androidx.drawerlayout.widget.DrawerLayout) rootView;

      id = R.id.fab;
      com.google.android.material.floatingactionbutton.FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.mainContent;
      android.widget.RelativeLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.pager;
      androidx.viewpager.widget.ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pager_tab_strip;
      androidx.viewpager.widget.PagerTabStrip pagerTabStrip = ViewBindings.findChildViewById(rootView, id);
      if (pagerTabStrip == null) {
        break missingId;
      }

      id = R.id.toolbar1;
      androidx.appcompat.widget.Toolbar toolbar1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar1 == null) {
        break missingId;
      }

      // rootView is cast again for the root argument, so the first argument and drawerLayout are
      // the same object.
      return new ActivityMainDrawerLayoutAreaPartForBottomAdBinding((androidx.drawerlayout.widget.DrawerLayout) rootView, adArea,
          appBar, binding_bottomToolbarLayout, bottomToolbarWrapper, coordinator, drawerLayout, fab,
          mainContent, myListDivider, pager, pagerTabStrip, toolbar1);
    }
    // Reached only through a break, so id holds the first missing id. getResourceName turns it
    // into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and inflate declare nothing for it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
