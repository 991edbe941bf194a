/*
 * Binds the views of the fragment_trend layout to typed fields, so callers reach the compass
 * button, list, place spinner and refresh layout without looking each one up again. The inflate
 * methods inflate the layout without attaching it, optionally add it to a given parent, and then
 * pass the new root to bind. bind searches for each child by ID in a fixed order and stops at the
 * first one it cannot find. The layout's root must be a RelativeLayout, because bind casts it to
 * that type and getRoot returns it.
 */
package com.fennoria.pf_tw.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennoria.pf_tw.R;

public final class FragmentTrendBinding implements ViewBinding {
    public final ImageButton compassButton;
    public final RecyclerView list;
    private final RelativeLayout rootView;
    public final Spinner placeSpinner;
    public final SwipeRefreshLayout refresh;

    private FragmentTrendBinding(RelativeLayout relativeLayout, ImageButton imageButton, RecyclerView recyclerView, Spinner spinner, SwipeRefreshLayout swipeRefreshLayout) {
        this.rootView = relativeLayout;
        this.compassButton = imageButton;
        this.list = recyclerView;
        this.placeSpinner = spinner;
        this.refresh = swipeRefreshLayout;
    }

    /**
     * id always holds the ID currently being searched, so a failed lookup is reported by its own
     * name; if the spinner is absent, id is R.id.place_spinner when the throw is reached.
     */
    public static FragmentTrendBinding bind(View view) {
        int id = R.id.compass_button;
        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, id);
        if (imageButton != null) {
            id = R.id.list;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (recyclerView != null) {
                id = R.id.place_spinner;
                Spinner spinner = (Spinner) ViewBindings.findChildViewById(view, id);
                if (spinner != null) {
                    id = R.id.refresh;
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, id);
                    if (swipeRefreshLayout != null) {
                        return new FragmentTrendBinding((RelativeLayout) view, imageButton, recyclerView, spinner, swipeRefreshLayout);
                    }
                }
            }
        }
        // Reached only when one of the four lookups returns null; getResourceName turns the int ID
        // into a readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static FragmentTrendBinding inflate(LayoutInflater layoutInflater) {
        // With no parent, the inflated root gets no layout params from a parent.
        return inflate(layoutInflater, null, false);
    }

    @Override // W3.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * viewGroup must be non-null whenever attachToParent is true, since addView is called on it.
     */
    public static FragmentTrendBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Passing false keeps bind working on the inflated root rather than on the parent that
        // inflate(…, true) would return, while a non-null parent still supplies layout params.
        View inflate = layoutInflater.inflate(R.layout.fragment_trend, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
