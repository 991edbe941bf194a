/*
 * Wraps the dialog_block_tweets layout: inflate builds the view tree and passes it to bind. bind
 * extracts the one required RecyclerView and wraps it together with the root, or throws a
 * NullPointerException naming the id when it is absent.
 */
package com.fennoria.pf_tw.databinding;

import T3.a_2;
import T3.b_2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.pf_tw.R_2;

public final class DialogBlockTweetsBinding implements a_2 {
    public final RecyclerView list;
    private final RelativeLayout rootView;

    private DialogBlockTweetsBinding(RelativeLayout rootView, RecyclerView list) {
        this.rootView = rootView;
        this.list = list;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static DialogBlockTweetsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToParent false so that bind always receives the layout's own root, then
     * adds it by hand; parent must be non-null whenever attachToParent is true.
     */
    public static DialogBlockTweetsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R_2.layout.dialog_block_tweets, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogBlockTweetsBinding bind(View rootView) {
        int id = R_2.id.list;
        // The result of b_2.a is cast, so a view with this id but another type fails with
        // ClassCastException before the null check runs.
        RecyclerView list = (RecyclerView) b_2.a(rootView, id);
        if (list != null) {
            return new DialogBlockTweetsBinding((RelativeLayout) rootView, list);
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
