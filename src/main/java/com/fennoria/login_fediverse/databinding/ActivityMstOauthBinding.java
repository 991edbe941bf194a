/*
 * Binds the activity_mst_oauth layout. inflate creates the tree, adds it to the parent on request
 * and calls bind. bind looks for a close_button Button under a ConstraintLayout root and throws
 * NullPointerException with that id's resource name when it is missing.
 */
package com.fennoria.login_fediverse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.login_fediverse.R;

public final class ActivityMstOauthBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final Button closeButton;

    private ActivityMstOauthBinding(ConstraintLayout rootView, Button closeButton) {
        this.rootView = rootView;
        this.closeButton = closeButton;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMstOauthBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater gets the parent only for layout params; attaching is done afterwards with
     * addView, which requires a non-null parent whenever attachToParent is true.
     */
    public static ActivityMstOauthBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_mst_oauth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMstOauthBinding bind(View rootView) {
        int id = R.id.close_button;
        Button closeButton = (Button) ViewBindings.findChildViewById(rootView, id);
        if (closeButton != null) {
            return new ActivityMstOauthBinding((ConstraintLayout) rootView, closeButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
