/*
 * Binds the activity_login_to_misskey layout: a ConstraintLayout root with an instruction text, a
 * progress bar, a browser-login button, a same-language checkbox, a RecyclerView of servers and a
 * server-name field with its label. inflate builds the tree, attaches it through addView when
 * asked, and calls bind. bind fetches the seven children through b_2.a in a fixed order and
 * creates the binding only if none is null. Otherwise it throws NullPointerException naming the
 * first missing id.
 */
package com.fennoria.login_mastodon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import b5.a_2;
import b5.b_2;

import com.fennoria.login_mastodon.R;

/**
 * Only inflate and bind create instances, because the constructor is private, so a built binding
 * never holds a null view.
 */
public final class ActivityLoginToMisskeyBinding implements a_2 {
    private final ConstraintLayout rootView;
    public final TextView instruction;
    public final ProgressBar loadingProgress;
    public final Button loginViaBrowserButton;
    public final CheckBox sameLanguageOnly;
    public final RecyclerView serverList;
    public final EditText serverName;
    public final TextView serverNameLabel;

    private ActivityLoginToMisskeyBinding(ConstraintLayout rootView, TextView instruction,
            ProgressBar loadingProgress, Button loginViaBrowserButton, CheckBox sameLanguageOnly,
            RecyclerView serverList, EditText serverName, TextView serverNameLabel) {
        this.rootView = rootView;
        this.instruction = instruction;
        this.loadingProgress = loadingProgress;
        this.loginViaBrowserButton = loginViaBrowserButton;
        this.sameLanguageOnly = sameLanguageOnly;
        this.serverList = serverList;
        this.serverName = serverName;
        this.serverNameLabel = serverNameLabel;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginToMisskeyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater receives the parent only to build layout params; attaching is left to addView,
     * which needs a non-null parent when attachToParent is true.
     */
    public static ActivityLoginToMisskeyBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login_to_misskey, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginToMisskeyBinding bind(View rootView) {
        // id is reassigned before every lookup, so after a null result it still holds the id of
        // the view that failed.
        int id = R.id_2.instruction;
        TextView instruction = (TextView) b_2.a(rootView, id);
        if (instruction != null) {
            id = R.id_2.loadingProgress;
            ProgressBar loadingProgress = (ProgressBar) b_2.a(rootView, id);
            if (loadingProgress != null) {
                id = R.id_2.login_via_browser_button;
                Button loginViaBrowserButton = (Button) b_2.a(rootView, id);
                if (loginViaBrowserButton != null) {
                    id = R.id_2.same_language_only;
                    CheckBox sameLanguageOnly = (CheckBox) b_2.a(rootView, id);
                    if (sameLanguageOnly != null) {
                        id = R.id_2.serverList;
                        RecyclerView serverList = (RecyclerView) b_2.a(rootView, id);
                        if (serverList != null) {
                            id = R.id_2.server_name;
                            EditText serverName = (EditText) b_2.a(rootView, id);
                            if (serverName != null) {
                                id = R.id_2.server_name_label;
                                TextView serverNameLabel = (TextView) b_2.a(rootView, id);
                                if (serverNameLabel != null) {
                                    // The root is cast to ConstraintLayout only after all seven
                                    // lookups pass, so a root of another type fails here with
                                    // ClassCastException.
                                    return new ActivityLoginToMisskeyBinding((ConstraintLayout) rootView, instruction,
                                            loadingProgress, loginViaBrowserButton, sameLanguageOnly, serverList,
                                            serverName, serverNameLabel);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if serverList is missing, instruction, loadingProgress,
        // login_via_browser_button and same_language_only pass, and id is R.id_2.serverList.
        // server_name and server_name_label are then never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
