/*
 * Wraps the OAuth screen's inflated layout in an object exposing its root ConstraintLayout and
 * four required children: two buttons, a caption text and a PIN edit field. Both inflate overloads
 * end in bind, and callers may also hand an already inflated view to bind directly. bind looks up
 * each child by ID in a fixed order and throws NullPointerException naming the first ID it cannot
 * find, so a built binding never holds a null view.
 */
package com.fennoria.login_tw.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.login_tw.LoginResourceIds;

public final class ActivityOauthBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button closeButton;

    @NonNull
    public final Button okButton;

    @NonNull
    public final TextView pinCaption;

    @NonNull
    public final EditText pinEdit;

    private ActivityOauthBinding(@NonNull ConstraintLayout rootView, @NonNull Button closeButton,
            @NonNull Button okButton, @NonNull TextView pinCaption, @NonNull EditText pinEdit) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.okButton = okButton;
        this.pinCaption = pinCaption;
        this.pinEdit = pinEdit;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityOauthBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOauthBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false and adds the view by hand afterwards, so bind always receives
        // the layout's own root rather than the parent. If attachToParent is true, parent must not
        // be null or addView throws NullPointerException.
        View root = inflater.inflate(LoginResourceIds.layout.activity_oauth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityOauthBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so that on a break it still holds the ID that failed, which
        // the code after the block turns into the error message.
        missingId: {
            id = LoginResourceIds.id.close_button;
            Button closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = LoginResourceIds.id.ok_button;
            Button okButton = ViewBindings.findChildViewById(rootView, id);
            if (okButton == null) {
                break missingId;
            }

            id = LoginResourceIds.id.pin_caption;
            TextView pinCaption = ViewBindings.findChildViewById(rootView, id);
            if (pinCaption == null) {
                break missingId;
            }

            id = LoginResourceIds.id.pin_edit;
            EditText pinEdit = ViewBindings.findChildViewById(rootView, id);
            if (pinEdit == null) {
                break missingId;
            }

            return new ActivityOauthBinding((ConstraintLayout) rootView, closeButton, okButton,
                    pinCaption, pinEdit);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
