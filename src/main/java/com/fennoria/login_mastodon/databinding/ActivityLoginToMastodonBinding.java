/*
 * Binds the activity_login_to_mastodon layout: a ConstraintLayout root holding an instance-name
 * field and its label, an instruction text, a progress bar, a browser-login button, a
 * same-language checkbox and a RecyclerView of servers. inflate creates the tree, adds it to the
 * parent on request and then calls bind. bind fetches the seven children through b_2.a in
 * declaration order and builds the binding only when all seven are non-null. Otherwise it throws
 * NullPointerException carrying the first missing view's resource name.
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
 * The private constructor means instances exist only through inflate or bind, with every field
 * non-null.
 */
public final class ActivityLoginToMastodonBinding implements a_2 {
    private final ConstraintLayout rootView;
    public final EditText instanceName;
    public final TextView instanceNameLabel;
    public final TextView instruction;
    public final ProgressBar loadingProgress;
    public final Button loginViaBrowserButton;
    public final CheckBox sameLanguageOnly;
    public final RecyclerView serverList;

    private ActivityLoginToMastodonBinding(ConstraintLayout rootView, EditText instanceName,
            TextView instanceNameLabel, TextView instruction, ProgressBar loadingProgress,
            Button loginViaBrowserButton, CheckBox sameLanguageOnly, RecyclerView serverList) {
        this.rootView = rootView;
        this.instanceName = instanceName;
        this.instanceNameLabel = instanceNameLabel;
        this.instruction = instruction;
        this.loadingProgress = loadingProgress;
        this.loginViaBrowserButton = loginViaBrowserButton;
        this.sameLanguageOnly = sameLanguageOnly;
        this.serverList = serverList;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginToMastodonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent goes to the inflater only for layout params, and attaching happens through
     * addView; a true attachToParent needs a non-null parent.
     */
    public static ActivityLoginToMastodonBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login_to_mastodon, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginToMastodonBinding bind(View rootView) {
        // id is updated before each b_2.a call, so when one call returns null, the exception below
        // names exactly that view.
        int id = R.id_2.instance_name;
        EditText instanceName = (EditText) b_2.a(rootView, id);
        if (instanceName != null) {
            id = R.id_2.instance_name_label;
            TextView instanceNameLabel = (TextView) b_2.a(rootView, id);
            if (instanceNameLabel != null) {
                id = R.id_2.instruction;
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
                                    // The root cast needs a ConstraintLayout top element; any
                                    // other type fails here with ClassCastException, even after
                                    // all lookups succeeded.
                                    return new ActivityLoginToMastodonBinding((ConstraintLayout) rootView, instanceName,
                                            instanceNameLabel, instruction, loadingProgress, loginViaBrowserButton,
                                            sameLanguageOnly, serverList);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: with no loadingProgress in the layout, instance_name, instance_name_label and
        // instruction pass and id is R.id_2.loadingProgress. The later views are never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
