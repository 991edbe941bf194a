/*
 * Binds the drawer-area layout, whose DrawerLayout root contains an app bar, toolbar, pager with
 * tab strip, floating action button, ad areas, a bottom toolbar and the containers around them.
 * bind looks up each required child by ID in a fixed order, binds the bottom toolbar container
 * through BottomToolbarPartBinding, and builds the object only when every step succeeds.
 * ActivityMainBinding calls bind on its drawerLayoutArea container, so a failure here surfaces
 * from that call with this class's error message.
 */
package com.fennoria.main.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fennoria.config_api.databinding.BottomToolbarPartBinding;
import com.fennoria.main.MainResourceIds;

public final class ActivityMainDrawerLayoutAreaPartBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final RelativeLayout bottomAdArea;

    /**
     * Nested binding built from the view with ID bottom_toolbar_layout, so its own fields, not a
     * View, are exposed here.
     */
    @NonNull
    public final BottomToolbarPartBinding bottomToolbarLayout;

    @NonNull
    public final LinearLayout bottomToolbarWrapper;

    @NonNull
    public final CoordinatorLayout coordinator;

    /**
     * Same object as the root returned by getRoot; bind fills it by casting the root, not by
     * searching for the drawerLayout ID.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final ExtendedFloatingActionButton fab;

    @NonNull
    public final RelativeLayout mainContent;

    /**
     * Typed as plain View, so any view class in the layout satisfies it.
     */
    @NonNull
    public final View myListDivider;

    @NonNull
    public final ViewPager pager;

    @NonNull
    public final PagerTabStrip pagerTabStrip;

    @NonNull
    public final Toolbar toolbar1;

    @NonNull
    public final RelativeLayout topAdArea;

    private ActivityMainDrawerLayoutAreaPartBinding(@NonNull DrawerLayout rootView,
            @NonNull AppBarLayout appBar, @NonNull RelativeLayout bottomAdArea,
            @NonNull BottomToolbarPartBinding bottomToolbarLayout,
            @NonNull LinearLayout bottomToolbarWrapper, @NonNull CoordinatorLayout coordinator,
            @NonNull DrawerLayout drawerLayout, @NonNull ExtendedFloatingActionButton fab,
            @NonNull RelativeLayout mainContent, @NonNull View myListDivider,
            @NonNull ViewPager pager, @NonNull PagerTabStrip pagerTabStrip,
            @NonNull Toolbar toolbar1, @NonNull RelativeLayout topAdArea) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.bottomAdArea = bottomAdArea;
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
        this.topAdArea = topAdArea;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainDrawerLayoutAreaPartBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainDrawerLayoutAreaPartBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so bind always receives this layout's DrawerLayout root; when
        // attachToParent is true, parent must be non-null because addView is then called on it.
        View root = inflater.inflate(MainResourceIds.layout.activity_main_drawer_layout_area_part, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainDrawerLayoutAreaPartBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores the ID before its lookup, so after any break id names the first view
        // absent in this order: appBar, bottomAdArea, bottom_toolbar_layout,
        // bottom_toolbar_wrapper, coordinator, fab, mainContent, my_list_divider, pager,
        // pager_tab_strip, toolbar1, topAdArea. For example, with toolbar1 and appBar both absent,
        // the message names appBar.
        missingId: {
            id = MainResourceIds.id.appBar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = MainResourceIds.id.bottomAdArea;
            RelativeLayout bottomAdArea = ViewBindings.findChildViewById(rootView, id);
            if (bottomAdArea == null) {
                break missingId;
            }

            id = MainResourceIds.id.bottom_toolbar_layout;
            View bottomToolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomToolbarLayout == null) {
                break missingId;
            }
            // Binds the found container with the nested class; any exception it throws leaves this
            // method directly, skipping the missing-ID message at the end, and the remaining
            // lookups never run.
            BottomToolbarPartBinding bindingForBottomToolbarLayout = BottomToolbarPartBinding.bind(bottomToolbarLayout);

            id = MainResourceIds.id.bottom_toolbar_wrapper;
            LinearLayout bottomToolbarWrapper = ViewBindings.findChildViewById(rootView, id);
            if (bottomToolbarWrapper == null) {
                break missingId;
            }

            id = MainResourceIds.id.coordinator;
            CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
            if (coordinator == null) {
                break missingId;
            }

            // The drawerLayout field is filled here by casting the root; if the root is not a
            // DrawerLayout, a ClassCastException is thrown at this point, after the first five
            // lookups succeeded and before fab is checked.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = MainResourceIds.id.fab;
            ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = MainResourceIds.id.mainContent;
            RelativeLayout mainContent = ViewBindings.findChildViewById(rootView, id);
            if (mainContent == null) {
                break missingId;
            }

            id = MainResourceIds.id.my_list_divider;
            View myListDivider = ViewBindings.findChildViewById(rootView, id);
            if (myListDivider == null) {
                break missingId;
            }

            id = MainResourceIds.id.pager;
            ViewPager pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = MainResourceIds.id.pager_tab_strip;
            PagerTabStrip pagerTabStrip = ViewBindings.findChildViewById(rootView, id);
            if (pagerTabStrip == null) {
                break missingId;
            }

            id = MainResourceIds.id.toolbar1;
            Toolbar toolbar1 = ViewBindings.findChildViewById(rootView, id);
            if (toolbar1 == null) {
                break missingId;
            }

            id = MainResourceIds.id.topAdArea;
            RelativeLayout topAdArea = ViewBindings.findChildViewById(rootView, id);
            if (topAdArea == null) {
                break missingId;
            }

            // The root is cast again for rootView, so rootView and drawerLayout refer to the same
            // DrawerLayout.
            return new ActivityMainDrawerLayoutAreaPartBinding((DrawerLayout) rootView, appBar,
                    bottomAdArea, bindingForBottomToolbarLayout, bottomToolbarWrapper, coordinator,
                    drawerLayout, fab, mainContent, myListDivider, pager, pagerTabStrip, toolbar1,
                    topAdArea);
        }
        // Reached only through a break; getResourceName converts the stored numeric ID into the
        // resource's name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
