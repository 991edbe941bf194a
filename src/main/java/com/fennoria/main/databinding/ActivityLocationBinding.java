/*
 * Binds the location screen's layout, exposing its root RelativeLayout and a single required
 * progress bar, waitBar. With only one child to find, bind checks it directly and throws
 * NullPointerException naming the ID when it is absent.
 */
package com.fennoria.main.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fennoria.main.MainResourceIds;

public final class ActivityLocationBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ProgressBar waitBar;

    private ActivityLocationBinding(@NonNull RelativeLayout rootView,
            @NonNull ProgressBar waitBar) {
        this.rootView = rootView;
        this.waitBar = waitBar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLocationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLocationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(MainResourceIds.layout.activity_location, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLocationBinding bind(@NonNull View rootView) {
        // Without a labeled block the missing ID is already in id, so the error path can use it
        // directly; getResourceName turns it into a readable resource name for the message.
        int id = MainResourceIds.id.waitBar;
        ProgressBar waitBar = ViewBindings.findChildViewById(rootView, id);
        if (waitBar == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Cast after the lookup, so a missing waitBar is reported before a wrong root type would
        // raise ClassCastException.
        return new ActivityLocationBinding((RelativeLayout) rootView, waitBar);
    }
}
