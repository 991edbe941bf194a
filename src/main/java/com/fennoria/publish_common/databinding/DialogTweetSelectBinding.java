/*
 * Binds the dialog_tweet_select layout, whose RelativeLayout root must contain a RecyclerView with
 * id list. inflate produces the tree and bind wraps the root and the list, so callers reach them
 * through the list field and getRoot.
 */
package com.fennoria.publish_common.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.publish_common.R_2;

public final class DialogTweetSelectBinding implements ViewBinding {
    public final RecyclerView list;
    private final RelativeLayout rootView;

    private DialogTweetSelectBinding(RelativeLayout relativeLayout, RecyclerView recyclerView) {
        this.rootView = relativeLayout;
        this.list = recyclerView;
    }

    /**
     * Only one child is required, so viewId is never reassigned and a failed lookup always reports
     * the list id.
     */
    public static DialogTweetSelectBinding bind(View view) {
        int viewId = R_2.id.list;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, viewId);
        if (recyclerView != null) {
            return new DialogTweetSelectBinding((RelativeLayout) view, recyclerView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    public static DialogTweetSelectBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Passing viewGroup with attachToRoot false lets the inflater take layout parameters from the
     * parent without adding the view. addView runs only when attachToParent is true, which then
     * needs a non-null viewGroup.
     */
    public static DialogTweetSelectBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R_2.layout.dialog_tweet_select, viewGroup, false);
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
