/*
 * Inflates the message compose layout, whose root is a LinearLayout, and wraps it; no child views
 * are looked up, so bind only checks for null and casts.
 */
package com.fennoria.publish_tw.databinding;

import androidx.viewbinding.ViewBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennoria.publish_tw.AppResources;

public final class ActivityMessageComposeBinding implements ViewBinding {
    private final android.widget.LinearLayout rootView;

    /**
     * Same object as rootView, because bind passes the inflated view for both.
     */
    public final android.widget.LinearLayout root;

    private ActivityMessageComposeBinding(android.widget.LinearLayout rootView,
                                         android.widget.LinearLayout root) {
        this.rootView = rootView;
        this.root = root;
    }

    @Override
    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMessageComposeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMessageComposeBinding inflate(LayoutInflater inflater,
                                                       ViewGroup parent,
                                                       boolean attachToParent) {
        // The inflater is never asked to attach, so a true attachToParent needs a non-null parent
        // for the later addView call.
        View root = inflater.inflate(AppResources.layout.activity_message_compose, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMessageComposeBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the view is not a LinearLayout.
        return new ActivityMessageComposeBinding((android.widget.LinearLayout) rootView,
                (android.widget.LinearLayout) rootView);
    }
}
