/*
 * Binds the activity_misskey_oauth layout. inflate builds the tree, optionally adds it to a parent
 * and passes the root to bind. bind needs a ConstraintLayout root with a close_button Button, and
 * throws NullPointerException naming that id if the child is absent.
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

public final class ActivityMkyOauthBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final Button closeButton;

    private ActivityMkyOauthBinding(ConstraintLayout rootView, Button closeButton) {
        this.rootView = rootView;
        this.closeButton = closeButton;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMkyOauthBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params to the inflater; addView does the attaching, so the
     * returned root stays the inflated ConstraintLayout. A true attachToParent needs a non-null
     * parent.
     */
    public static ActivityMkyOauthBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_misskey_oauth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMkyOauthBinding bind(View rootView) {
        int id = R.id.close_button;
        Button closeButton = (Button) ViewBindings.findChildViewById(rootView, id);
        if (closeButton != null) {
            return new ActivityMkyOauthBinding((ConstraintLayout) rootView, closeButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
