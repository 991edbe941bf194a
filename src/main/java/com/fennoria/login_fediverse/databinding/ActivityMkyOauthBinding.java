package com.fennoria.login_mastodon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import b5.a_2;
import b5.b_2;

import com.fennoria.login_mastodon.R;

/**
 * Binds only closeButton from activity_misskey_oauth. Construction through bind guarantees it is
 * non-null.
 */
public final class ActivityMisskeyOauthBinding implements a_2 {
    private final ConstraintLayout rootView;
    public final Button closeButton;

    private ActivityMisskeyOauthBinding(ConstraintLayout rootView, Button closeButton) {
        this.rootView = rootView;
        this.closeButton = closeButton;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMisskeyOauthBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is called with attach false, then addView attaches; attachToParent true
     * requires a non-null parent.
     */
    public static ActivityMisskeyOauthBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_misskey_oauth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Single lookup. A null result throws NullPointerException naming close_button, and the root
     * must be a ConstraintLayout or the cast fails.
     */
    public static ActivityMisskeyOauthBinding bind(View rootView) {
        int id = R.id_2.close_button;
        Button closeButton = (Button) b_2.a(rootView, id);
        if (closeButton != null) {
            return new ActivityMisskeyOauthBinding((ConstraintLayout) rootView, closeButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
