/*
 * Binds the main screen's top layout, whose RelativeLayout root holds a DebugGraphView and two
 * container views that are bound in turn by their own binding classes. bind finds each container
 * by ID and passes it to the nested class's bind, so one call builds the whole tree of bindings,
 * and a failure at any level stops the build with an exception. The root field and getRoot return
 * the same RelativeLayout.
 */
package com.fennoria.main.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fennoria.main.MainResourceIds;
import com.fennoria.main.debug.DebugGraphView;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final DebugGraphView debugGraphView;

    /**
     * Nested binding over the drawer-area container; its own fields give access to the views
     * inside it.
     */
    @NonNull
    public final ActivityMainDrawerLayoutAreaPartBinding drawerLayoutArea;

    @NonNull
    public final ActivityMainRemoteMessageAreaPartBinding remoteMessageArea;

    /**
     * Same object as rootView: bind casts the root itself rather than searching for the root ID
     * below it.
     */
    @NonNull
    public final RelativeLayout root;

    private ActivityMainBinding(@NonNull RelativeLayout rootView,
            @NonNull DebugGraphView debugGraphView,
            @NonNull ActivityMainDrawerLayoutAreaPartBinding drawerLayoutArea,
            @NonNull ActivityMainRemoteMessageAreaPartBinding remoteMessageArea,
            @NonNull RelativeLayout root) {
        this.rootView = rootView;
        this.debugGraphView = debugGraphView;
        this.drawerLayoutArea = drawerLayoutArea;
        this.remoteMessageArea = remoteMessageArea;
        this.root = root;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(MainResourceIds.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = MainResourceIds.id.debugGraphView;
            DebugGraphView debugGraphView = ViewBindings.findChildViewById(rootView, id);
            if (debugGraphView == null) {
                break missingId;
            }

            id = MainResourceIds.id.drawerLayoutArea;
            View drawerLayoutArea = ViewBindings.findChildViewById(rootView, id);
            if (drawerLayoutArea == null) {
                break missingId;
            }
            // The nested bind throws its own NullPointerException, which leaves this method
            // directly rather than through the break, so the message then names the inner view
            // that was missing, for example appBar, not drawerLayoutArea.
            ActivityMainDrawerLayoutAreaPartBinding bindingForDrawerLayoutArea = ActivityMainDrawerLayoutAreaPartBinding.bind(drawerLayoutArea);

            id = MainResourceIds.id.remoteMessageArea;
            View remoteMessageArea = ViewBindings.findChildViewById(rootView, id);
            if (remoteMessageArea == null) {
                break missingId;
            }
            ActivityMainRemoteMessageAreaPartBinding bindingForRemoteMessageArea = ActivityMainRemoteMessageAreaPartBinding.bind(remoteMessageArea);

            // Taken from the root by cast; a root that is not a RelativeLayout throws
            // ClassCastException only after both nested bindings were built.
            RelativeLayout root = (RelativeLayout) rootView;

            return new ActivityMainBinding((RelativeLayout) rootView, debugGraphView,
                    bindingForDrawerLayoutArea, bindingForRemoteMessageArea, root);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
