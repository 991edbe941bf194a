/*
 * Inflates the tweet preview dialog layout, a RelativeLayout root holding one RecyclerView, and
 * binds that list. With a single required child, bind checks it directly instead of using a
 * labeled block.
 */
package com.fennoria.publish_tw.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.publish_tw.AppResources;

public final class DialogTweetPreviewBinding implements ViewBinding {
    private final RelativeLayout rootView;

    /**
     * Assigned only after bind has found it, so it is non-null in every built binding.
     */
    public final RecyclerView list;

    private DialogTweetPreviewBinding(RelativeLayout rootView, RecyclerView list) {
        this.rootView = rootView;
        this.list = list;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static DialogTweetPreviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogTweetPreviewBinding inflate(LayoutInflater inflater,
                                                   ViewGroup parent,
                                                   boolean attachToParent) {
        // attachToParent is not forwarded; a true value adds the view afterwards and needs a
        // non-null parent.
        View root = inflater.inflate(AppResources.layout.dialog_tweet_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogTweetPreviewBinding bind(View rootView) {
        int id = AppResources.id.list;
        RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (list == null) {
            // Builds the message the same way as the compose binding: the fixed prefix followed by
            // the list id's resource name.
            String resName = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        // The root is cast only after the list check, so a missing list is reported before a wrong
        // root class would be.
        return new DialogTweetPreviewBinding((RelativeLayout) rootView, list);
    }
}
