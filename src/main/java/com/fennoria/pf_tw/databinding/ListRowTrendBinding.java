/*
 * Binds the views of the list_row_trend layout to typed fields, so a caller can set a row's name
 * and tweet count text without repeated lookups. The inflate methods inflate the row without
 * attaching it, optionally add it to a parent, and hand the root to bind. bind checks four
 * children in order and throws on the first one that is missing. The root FrameLayout is exposed
 * twice: once through getRoot and once as listRowRoot.
 */
package com.fennoria.pf_tw.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.pf_tw.R;

public final class ListRowTrendBinding implements ViewBinding {
    /**
     * Always refers to the same FrameLayout as rootView, because bind passes the root view for
     * both.
     */
    public final FrameLayout listRowRoot;
    public final View myListDivider;
    public final TextView nameText;
    private final FrameLayout rootView;
    public final TextView tweetCountText;
    public final ConstraintLayout virtualRow;

    private ListRowTrendBinding(FrameLayout frameLayout, FrameLayout frameLayout2, View view, TextView textView, TextView textView2, ConstraintLayout constraintLayout) {
        this.rootView = frameLayout;
        this.listRowRoot = frameLayout2;
        this.myListDivider = view;
        this.nameText = textView;
        this.tweetCountText = textView2;
        this.virtualRow = constraintLayout;
    }

    public static ListRowTrendBinding bind(View view) {
        // The cast happens before any lookup, so a root that is not a FrameLayout fails with
        // ClassCastException before any missing child is reported.
        FrameLayout frameLayout = (FrameLayout) view;
        // id tracks the ID being searched, so the exception below names the first missing child;
        // if tweet_count_text is absent, the message names it.
        int id = R.id.my_list_divider;
        View findChildViewById = ViewBindings.findChildViewById(view, id);
        if (findChildViewById != null) {
            id = R.id.name_text;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView != null) {
                id = R.id.tweet_count_text;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                if (textView2 != null) {
                    id = R.id.virtual_row;
                    ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                    if (constraintLayout != null) {
                        // frameLayout is passed for both rootView and listRowRoot.
                        return new ListRowTrendBinding(frameLayout, frameLayout, findChildViewById, textView, textView2, constraintLayout);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static ListRowTrendBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @Override // W3.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * viewGroup must be non-null when attachToParent is true, since addView is called on it.
     */
    public static ListRowTrendBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Passing false returns the row itself rather than the parent, which bind needs, while a
        // non-null parent still supplies layout params.
        View inflate = layoutInflater.inflate(R.layout.list_row_trend, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
