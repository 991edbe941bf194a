/*
 * Holds typed references to the navigation drawer's views. Either inflate overload builds the view
 * tree and passes its root to bind; the one-argument form uses no parent and never attaches. bind
 * looks up the nine required children in a fixed order, stopping at the first that is absent and
 * throwing with its resource name, so a layout that drops or renames one of these ids fails at
 * bind time rather than later at use. All fields are final and assigned once in the private
 * constructor.
 */
package com.fennoria.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.main.MainResourceIds;

/**
 * Binding for fragment_navigation_drawer: the profile header (banner images, icon, names), the tab
 * list and the support text with the version.
 */
public final class FragmentNavigationDrawerBinding implements ViewBinding {
    /**
     * The layout's top view; getRoot returns it, and bind requires it to be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView backgroundImageBackgroundOfProfile;

    @NonNull
    public final ImageView backgroundImageBelowProfile;

    @NonNull
    public final Button pageConfigButton;

    @NonNull
    public final View profileDivider;

    @NonNull
    public final ImageView profileIcon;

    @NonNull
    public final TextView profileName;

    @NonNull
    public final TextView profileScreenName;

    @NonNull
    public final TextView supportText;

    @NonNull
    public final RecyclerView tabListRecyclerView;

    private FragmentNavigationDrawerBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView backgroundImageBackgroundOfProfile,
            @NonNull ImageView backgroundImageBelowProfile, @NonNull Button pageConfigButton,
            @NonNull View profileDivider, @NonNull ImageView profileIcon,
            @NonNull TextView profileName, @NonNull TextView profileScreenName,
            @NonNull TextView supportText, @NonNull RecyclerView tabListRecyclerView) {
        this.rootView = rootView;
        this.backgroundImageBackgroundOfProfile = backgroundImageBackgroundOfProfile;
        this.backgroundImageBelowProfile = backgroundImageBelowProfile;
        this.pageConfigButton = pageConfigButton;
        this.profileDivider = profileDivider;
        this.profileIcon = profileIcon;
        this.profileName = profileName;
        this.profileScreenName = profileScreenName;
        this.supportText = supportText;
        this.tabListRecyclerView = tabListRecyclerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater builds no parent layout params for the root, and the root
        // stays detached until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when attaching, so the view is added exactly once below and
        // bind receives the layout's own root rather than the parent.
        View root = inflater.inflate(MainResourceIds.layout.fragment_navigation_drawer, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentNavigationDrawerBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress, so after a break it names the missing view.
        int id;
        missingId: {
            // Lookups run in this order; when several views are absent, only the first in this
            // order is reported.
            id = MainResourceIds.id.background_image_background_of_profile;
            ImageView backgroundImageBackgroundOfProfile = ViewBindings.findChildViewById(rootView, id);
            if (backgroundImageBackgroundOfProfile == null) {
                break missingId;
            }

            id = MainResourceIds.id.background_image_below_profile;
            ImageView backgroundImageBelowProfile = ViewBindings.findChildViewById(rootView, id);
            if (backgroundImageBelowProfile == null) {
                break missingId;
            }

            id = MainResourceIds.id.page_config_button;
            Button pageConfigButton = ViewBindings.findChildViewById(rootView, id);
            if (pageConfigButton == null) {
                break missingId;
            }

            id = MainResourceIds.id.profileDivider;
            // This one only has to exist; any View type is accepted.
            View profileDivider = ViewBindings.findChildViewById(rootView, id);
            if (profileDivider == null) {
                break missingId;
            }

            id = MainResourceIds.id.profileIcon;
            ImageView profileIcon = ViewBindings.findChildViewById(rootView, id);
            if (profileIcon == null) {
                break missingId;
            }

            id = MainResourceIds.id.profileName;
            TextView profileName = ViewBindings.findChildViewById(rootView, id);
            if (profileName == null) {
                break missingId;
            }

            id = MainResourceIds.id.profileScreenName;
            TextView profileScreenName = ViewBindings.findChildViewById(rootView, id);
            if (profileScreenName == null) {
                break missingId;
            }

            id = MainResourceIds.id.supportText;
            TextView supportText = ViewBindings.findChildViewById(rootView, id);
            if (supportText == null) {
                break missingId;
            }

            id = MainResourceIds.id.tab_list_recycler_view;
            RecyclerView tabListRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (tabListRecyclerView == null) {
                break missingId;
            }

            // Reached only when all nine views were found; the root is cast to LinearLayout,
            // throwing ClassCastException otherwise.
            return new FragmentNavigationDrawerBinding((LinearLayout) rootView,
                    backgroundImageBackgroundOfProfile, backgroundImageBelowProfile,
                    pageConfigButton, profileDivider, profileIcon, profileName, profileScreenName,
                    supportText, tabListRecyclerView);
        }
        // getResourceName gives the full resource name of the failing id for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers get a NullPointerException, never a null binding, for any missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
