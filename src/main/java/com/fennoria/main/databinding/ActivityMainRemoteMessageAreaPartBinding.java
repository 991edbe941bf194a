/*
 * Builds a typed holder for the views of the remote message area layout. inflate turns the layout
 * into views and passes the root to bind, which looks up each required child by id in turn and
 * either returns the binding or throws, naming the first id it could not find. All fields are
 * final and set once in the private constructor, so a binding exists only when every view was
 * found.
 */
package com.fennoria.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.main.MainResourceIds;

/**
 * Binding for the remote message area inside activity_main: a ticker line and its detail button.
 */
public final class ActivityMainRemoteMessageAreaPartBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button remoteMessageDetailButton;

    @NonNull
    public final TextView remoteMessageTicker;

    private ActivityMainRemoteMessageAreaPartBinding(@NonNull LinearLayout rootView,
            @NonNull Button remoteMessageDetailButton, @NonNull TextView remoteMessageTicker) {
        this.rootView = rootView;
        this.remoteMessageDetailButton = remoteMessageDetailButton;
        this.remoteMessageTicker = remoteMessageTicker;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainRemoteMessageAreaPartBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the root is added at most once, by the step below.
        View root = inflater.inflate(MainResourceIds.layout.activity_main_remote_message_area_part, parent, false);
        // Only when attachToParent is true is parent used, so it must then be non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainRemoteMessageAreaPartBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this block to the one throw below, and id still holds
        // the id that failed.
        missingId: {
            id = MainResourceIds.id.remoteMessageDetailButton;
            Button remoteMessageDetailButton = ViewBindings.findChildViewById(rootView, id);
            if (remoteMessageDetailButton == null) {
                break missingId;
            }

            id = MainResourceIds.id.remoteMessageTicker;
            TextView remoteMessageTicker = ViewBindings.findChildViewById(rootView, id);
            if (remoteMessageTicker == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new ActivityMainRemoteMessageAreaPartBinding((LinearLayout) rootView,
                    remoteMessageDetailButton, remoteMessageTicker);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
