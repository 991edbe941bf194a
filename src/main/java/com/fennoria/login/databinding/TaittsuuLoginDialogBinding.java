/*
 * Binds the views of the taittsuu_login_dialog layout into one object. inflate turns the layout
 * into a view tree and hands its root to bind, which looks up the web view, progress bar and text
 * by id and builds the binding from them. A missing view ends in a NullPointerException that names
 * its resource.
 */
package com.fennoria.login.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennoria.login.R;

/**
 * Typed handles to the web view and loading indicators of taittsuu_login_dialog. Every field is
 * checked non-null in bind.
 */
public final class TaittsuuLoginDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final WebView dialogWebView;

    @NonNull
    public final ProgressBar loadingProgressBar;

    @NonNull
    public final TextView loadingText;

    private TaittsuuLoginDialogBinding(@NonNull LinearLayout rootView,
            @NonNull WebView dialogWebView, @NonNull ProgressBar loadingProgressBar,
            @NonNull TextView loadingText) {
        this.rootView = rootView;
        this.dialogWebView = dialogWebView;
        this.loadingProgressBar = loadingProgressBar;
        this.loadingText = loadingText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TaittsuuLoginDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TaittsuuLoginDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated with attachToParent false, so the parent only supplies layout
        // params; it is added by hand afterwards when asked, so parent must not be null in that
        // case.
        View root = inflater.inflate(R.layout.taittsuu_login_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TaittsuuLoginDialogBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so breaking out of the labelled block leaves it holding
        // the first view that was not found; the lookups run in the order web view, progress bar,
        // text.
        missingId: {
            id = R.id.dialog_web_view;
            WebView dialogWebView = ViewBindings.findChildViewById(rootView, id);
            if (dialogWebView == null) {
                break missingId;
            }

            id = R.id.loading_progress_bar;
            ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgressBar == null) {
                break missingId;
            }

            id = R.id.loading_text;
            TextView loadingText = ViewBindings.findChildViewById(rootView, id);
            if (loadingText == null) {
                break missingId;
            }

            // The root must itself be a LinearLayout; any other root type fails here with a
            // ClassCastException rather than the missing-view error.
            return new TaittsuuLoginDialogBinding((LinearLayout) rootView, dialogWebView,
                    loadingProgressBar, loadingText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
