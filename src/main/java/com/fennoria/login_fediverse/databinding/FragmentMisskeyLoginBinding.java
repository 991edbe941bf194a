/*
 * Binds the six views of the Misskey login fragment layout, under a ConstraintLayout root: the
 * server name field, progress bar, browser login button, two option check boxes and the server
 * list. It follows the same path as the Mastodon binding, without the instruction text. inflate
 * inflates without attaching, adds the root only on request and then calls bind, which returns a
 * fully filled binding or throws.
 */
package com.fennoria.login_fediverse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.login_fediverse.R;

/**
 * Views of fragment_misskey_login: the server name, options and the server list.
 */
public final class FragmentMisskeyLoginBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final EditText serverName;
    public final ProgressBar loadingProgress;
    public final Button loginViaBrowserButton;
    public final CheckBox sameLanguageOnly;
    public final CheckBox forceRelogin;
    public final RecyclerView serverList;

    private FragmentMisskeyLoginBinding(ConstraintLayout rootView, EditText serverName, ProgressBar loadingProgress, Button loginViaBrowserButton, CheckBox sameLanguageOnly, CheckBox forceRelogin, RecyclerView serverList) {
        this.rootView = rootView;
        this.serverName = serverName;
        this.loadingProgress = loadingProgress;
        this.loginViaBrowserButton = loginViaBrowserButton;
        this.sameLanguageOnly = sameLanguageOnly;
        this.forceRelogin = forceRelogin;
        this.serverList = serverList;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static FragmentMisskeyLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMisskeyLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent, when given, supplies layout params to the inflated root; attachToParent true
        // with a null parent fails at addView.
        View root = inflater.inflate(R.layout.fragment_misskey_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first view not found is named in the thrown exception.
     */
    public static FragmentMisskeyLoginBinding bind(View rootView) {
        int id;
        // Each lookup sets id first, so leaving the block by break keeps the id of the view that
        // was not found.
        missingId: {
            // First lookup; example: a layout without server_name stops here, and the thrown
            // message names server_name before any other view is searched.
            id = R.id.server_name;
            EditText serverName = ViewBindings.findChildViewById(rootView, id);
            if (serverName == null) {
                break missingId;
            }

            // The remaining ids, loadingProgress, login_via_browser_button, same_language_only,
            // force_relogin and serverList, are the same ones the Mastodon layout requires.
            id = R.id.loadingProgress;
            ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgress == null) {
                break missingId;
            }

            id = R.id.login_via_browser_button;
            Button loginViaBrowserButton = ViewBindings.findChildViewById(rootView, id);
            if (loginViaBrowserButton == null) {
                break missingId;
            }

            id = R.id.same_language_only;
            CheckBox sameLanguageOnly = ViewBindings.findChildViewById(rootView, id);
            if (sameLanguageOnly == null) {
                break missingId;
            }

            id = R.id.force_relogin;
            CheckBox forceRelogin = ViewBindings.findChildViewById(rootView, id);
            if (forceRelogin == null) {
                break missingId;
            }

            id = R.id.serverList;
            RecyclerView serverList = ViewBindings.findChildViewById(rootView, id);
            if (serverList == null) {
                break missingId;
            }

            // Reached only when all six views were found; a root other than ConstraintLayout makes
            // the cast throw.
            return new FragmentMisskeyLoginBinding((ConstraintLayout) rootView, serverName, loadingProgress, loginViaBrowserButton, sameLanguageOnly, forceRelogin, serverList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
