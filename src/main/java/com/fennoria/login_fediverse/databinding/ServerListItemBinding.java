/*
 * Binds the server_list_item layout, whose root is a CardView, to typed views for one server
 * entry: description, icon, menu button, server name and user total. inflate builds the tree and
 * passes its root to bind. bind checks the root cast first, then looks up the five children in
 * that order with ViewBindings.findChildViewById. If a child is missing, it throws
 * NullPointerException with the first missing id's resource name.
 */
package com.fennoria.login_fediverse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.login_fediverse.R;

public final class ServerListItemBinding implements ViewBinding {
    private final CardView rootView;
    /**
     * Holds the same object as rootView, because bind casts the root itself instead of looking up
     * a child, so the layout needs no separate card view id.
     */
    public final CardView cardView;
    public final TextView description;
    public final ImageView icon;
    public final ImageButton menuButton;
    public final TextView serverName;
    public final TextView totalUsers;

    private ServerListItemBinding(CardView rootView, CardView cardView, TextView description, ImageView icon,
            ImageButton menuButton, TextView serverName, TextView totalUsers) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.description = description;
        this.icon = icon;
        this.menuButton = menuButton;
        this.serverName = serverName;
        this.totalUsers = totalUsers;
    }

    @Override
    public CardView getRoot() {
        return this.rootView;
    }

    public static ServerListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing the parent lets the inflater build layout params for the card, while addView does
     * any attaching; a true attachToParent needs a non-null parent.
     */
    public static ServerListItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.server_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ServerListItemBinding bind(View rootView) {
        // This cast runs before any lookup, so a root that is not a CardView fails with
        // ClassCastException even when all children exist.
        CardView cardView = (CardView) rootView;
        // id tracks the view being looked up. For example, if only totalUsers is missing, the four
        // earlier checks pass and the message names R.id.totalUsers.
        int id = R.id.description;
        TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (description != null) {
            id = R.id.icon;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon != null) {
                id = R.id.menu_button;
                ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                if (menuButton != null) {
                    id = R.id.server_name;
                    TextView serverName = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (serverName != null) {
                        id = R.id.totalUsers;
                        TextView totalUsers = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (totalUsers != null) {
                            // Reached only when all five findChildViewById calls returned views,
                            // so no public field of the binding is null.
                            return new ServerListItemBinding((CardView) rootView, cardView, description, icon, menuButton,
                                    serverName, totalUsers);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
