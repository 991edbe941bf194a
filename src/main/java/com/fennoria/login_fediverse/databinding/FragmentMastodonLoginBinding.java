/*
 * Binds the seven views of the Mastodon login fragment layout to typed fields: the instruction
 * text, instance name field, progress bar, browser login button, two option check boxes and the
 * server list. inflate inflates with attach false and adds the root to the parent only when
 * attachToParent is true, which then requires a non-null parent; both paths end in bind. bind
 * looks the views up one by one and either returns a binding with every field non-null or throws,
 * so callers never see a partial binding.
 */
package com.fennoria.login_fediverse.databinding;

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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.login_fediverse.R;

/**
 * Views of fragment_mastodon_login: instructions, the instance name, options and the server list.
 */
public final class FragmentMastodonLoginBinding implements ViewBinding {
    /**
     * The root is kept private and reached through getRoot, which returns the ConstraintLayout
     * given to the constructor.
     */
    private final ConstraintLayout rootView;
    public final TextView instruction;
    public final EditText instanceName;
    public final ProgressBar loadingProgress;
    public final Button loginViaBrowserButton;
    public final CheckBox sameLanguageOnly;
    public final CheckBox forceRelogin;
    public final RecyclerView serverList;

    private FragmentMastodonLoginBinding(ConstraintLayout rootView, TextView instruction, EditText instanceName, ProgressBar loadingProgress, Button loginViaBrowserButton, CheckBox sameLanguageOnly, CheckBox forceRelogin, RecyclerView serverList) {
        this.rootView = rootView;
        this.instruction = instruction;
        this.instanceName = instanceName;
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

    public static FragmentMastodonLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMastodonLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent while not attaching lets the inflater use the parent's layout params
        // for the root without adding it twice.
        View root = inflater.inflate(R.layout.fragment_mastodon_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first view not found is named in the thrown exception.
     */
    public static FragmentMastodonLoginBinding bind(View rootView) {
        int id;
        // The labeled block lets any failed lookup jump past the return to the shared throw; id is
        // set before each lookup so that it names the view that failed.
        missingId: {
            id = R.id.instruction;
            TextView instruction = ViewBindings.findChildViewById(rootView, id);
            if (instruction == null) {
                break missingId;
            }

            id = R.id.instance_name;
            // Lookups run in field order; example: if instruction is found but instance_name is
            // not, the search stops here and the exception message carries the resource name of
            // instance_name.
            EditText instanceName = ViewBindings.findChildViewById(rootView, id);
            if (instanceName == null) {
                break missingId;
            }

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

            // Reached only when all seven lookups succeeded; the root must be a ConstraintLayout
            // or the cast throws.
            return new FragmentMastodonLoginBinding((ConstraintLayout) rootView, instruction, instanceName, loadingProgress, loginViaBrowserButton, sameLanguageOnly, forceRelogin, serverList);
        }
        // getResourceName gives the full resource name, so the message points at the layout id to
        // check.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
