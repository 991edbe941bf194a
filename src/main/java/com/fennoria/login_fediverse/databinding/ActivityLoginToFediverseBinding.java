/*
 * Binds the tab strip and view pager of the fediverse login layout, whose root is a LinearLayout.
 * inflate always inflates without attaching and then adds the root itself when asked, so a true
 * attachToParent needs a non-null parent. bind then looks up each required view and throws if one
 * is absent.
 */
package com.fennoria.login_fediverse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;

import com.fennoria.login_fediverse.R;

/**
 * Views of activity_login_to_fediverse: the service tabs above their pages.
 */
public final class ActivityLoginToFediverseBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TabLayout tabs;
    public final ViewPager viewPager;

    private ActivityLoginToFediverseBinding(LinearLayout rootView, TabLayout tabs, ViewPager viewPager) {
        this.rootView = rootView;
        this.tabs = tabs;
        this.viewPager = viewPager;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginToFediverseBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLoginToFediverseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login_to_fediverse, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first view not found is named in the thrown exception.
     */
    public static ActivityLoginToFediverseBinding bind(View rootView) {
        int id;
        missingId: {
            // id always holds the id last tried, so a break leaves the missing view's id for the
            // message below.
            id = R.id.tabs;
            TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.view_pager;
            ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new ActivityLoginToFediverseBinding((LinearLayout) rootView, tabs, viewPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
