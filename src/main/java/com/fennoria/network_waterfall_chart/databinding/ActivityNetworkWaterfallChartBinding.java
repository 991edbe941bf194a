/*
 * Wraps the inflated network waterfall chart layout and exposes its five child views as fields, so
 * callers avoid repeated lookups. Callers either pass an already-inflated view to bind or let
 * inflate create one. Both routes end in bind, which looks up each view by the ids in
 * NetworkWaterfallChartResources and throws as soon as one is missing. The root is cast to
 * ConstraintLayout, so the layout's top element must be one.
 */
package com.fennoria.network_waterfall_chart.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.network_waterfall_chart.NetworkWaterfallChartResources;
import com.fennoria.network_waterfall_chart.NetworkWaterfallChartView;

public final class ActivityNetworkWaterfallChartBinding implements ViewBinding {
    public final Button backButton;
    public final LinearLayout footerToolbar;
    public final FrameLayout frameForVideoView;
    public final View myListDivider;
    public final NetworkWaterfallChartView networkWaterfallChartView;
    /**
     * Private and exposed only through getRoot; it is the same view that bind received.
     */
    private final ConstraintLayout rootView;

    private ActivityNetworkWaterfallChartBinding(
        ConstraintLayout rootView,
        Button backButton,
        LinearLayout footerToolbar,
        FrameLayout frameForVideoView,
        View myListDivider,
        NetworkWaterfallChartView networkWaterfallChartView) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.footerToolbar = footerToolbar;
        this.frameForVideoView = frameForVideoView;
        this.myListDivider = myListDivider;
        this.networkWaterfallChartView = networkWaterfallChartView;
    }

    /**
     * Looks up the children in a fixed order: back button, footer toolbar, video frame, divider,
     * chart view. The nested checks stop at the first null. Because id is reassigned before each
     * lookup, it still names the missing view when control falls through to the throw.
     */
    public static ActivityNetworkWaterfallChartBinding bind(View view) {
        int id = NetworkWaterfallChartResources.id.back_button;
        Button backButton = (Button) ViewBindings.findChildViewById(view, id);
        if (backButton != null) {
            id = NetworkWaterfallChartResources.id.footerToolbar;
            LinearLayout footerToolbar = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (footerToolbar != null) {
                id = NetworkWaterfallChartResources.id.frameForVideoView;
                FrameLayout frameForVideoView = (FrameLayout) ViewBindings.findChildViewById(view, id);
                if (frameForVideoView != null) {
                    id = NetworkWaterfallChartResources.id.my_list_divider;
                    View myListDivider = ViewBindings.findChildViewById(view, id);
                    if (myListDivider != null) {
                        id = NetworkWaterfallChartResources.id.networkWaterfallChartView;
                        NetworkWaterfallChartView networkWaterfallChartView = (NetworkWaterfallChartView) ViewBindings.findChildViewById(view, id);
                        if (networkWaterfallChartView != null) {
                            return new ActivityNetworkWaterfallChartBinding(
                                (ConstraintLayout) view,
                                backButton,
                                footerToolbar,
                                frameForVideoView,
                                myListDivider,
                                networkWaterfallChartView);
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. For example, if the divider is absent, id
        // still holds my_list_divider and the message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Inflates with no parent and without attaching, so the caller must place the returned root
     * itself.
     */
    public static ActivityNetworkWaterfallChartBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityNetworkWaterfallChartBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach false and then adds the view by hand, so bind receives the
        // inflated root; with attach true, LayoutInflater would return the parent instead. The
        // parent must be non-null whenever attachToParent is true.
        View view = inflater.inflate(NetworkWaterfallChartResources.layout.activity_network_waterfall_chart, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
