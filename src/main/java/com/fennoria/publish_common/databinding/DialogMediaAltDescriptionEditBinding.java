/*
 * Binds the dialog_media_alt_description_edit layout. inflate builds the view tree and passes its
 * root to bind, which requires an EditText with id edit_text and a RoundAltImageView with id
 * image_view beneath a RelativeLayout root. The fields are final and set once in the private
 * constructor, so a binding always refers to the views of a single inflated tree.
 */
package com.fennoria.publish_common.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fennoria.publish_common.R_2;
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView;

public final class DialogMediaAltDescriptionEditBinding implements ViewBinding {
    public final EditText editText;
    public final RoundAltImageView imageView;
    private final RelativeLayout rootView;

    private DialogMediaAltDescriptionEditBinding(RelativeLayout relativeLayout, EditText editText, RoundAltImageView roundAltImageView) {
        this.rootView = relativeLayout;
        this.editText = editText;
        this.imageView = roundAltImageView;
    }

    /**
     * Checks edit_text before image_view, and whichever lookup returns null first leaves its id in
     * viewId, whose resource name goes into the NullPointerException message. A child with the
     * right id but a different view type fails the cast with a ClassCastException instead.
     */
    public static DialogMediaAltDescriptionEditBinding bind(View view) {
        int viewId = R_2.id.edit_text;
        EditText editText = (EditText) ViewBindings.findChildViewById(view, viewId);
        if (editText != null) {
            viewId = R_2.id.image_view;
            RoundAltImageView roundAltImageView = (RoundAltImageView) ViewBindings.findChildViewById(view, viewId);
            if (roundAltImageView != null) {
                return new DialogMediaAltDescriptionEditBinding((RelativeLayout) view, editText, roundAltImageView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    /**
     * Inflates without a parent, so the root gets no parent layout parameters and is not attached
     * anywhere.
     */
    public static DialogMediaAltDescriptionEditBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static DialogMediaAltDescriptionEditBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R_2.layout.dialog_media_alt_description_edit, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
