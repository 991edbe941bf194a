/*
 * Binds the about screen's inflated layout to fields for its root LinearLayout and six children:
 * an image, an inner LinearLayout, a name text, a back button, a divider and a WebView. Both
 * inflate overloads end in bind, which finds each child by ID, and a binding exists only when all
 * six were found.
 */
package com.fennoria.main.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennoria.main.MainResourceIds;

public final class ActivityAboutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ImageView01;

    @NonNull
    public final LinearLayout LinearLayout01;

    @NonNull
    public final TextView appNameText;

    @NonNull
    public final Button backButton;

    /**
     * Typed as plain View, so the divider can be any view class in the layout without bind failing
     * on the assignment.
     */
    @NonNull
    public final View myListDivider;

    @NonNull
    public final WebView webView;

    private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView ImageView01,
            @NonNull LinearLayout LinearLayout01, @NonNull TextView appNameText,
            @NonNull Button backButton, @NonNull View myListDivider, @NonNull WebView webView) {
        this.rootView = rootView;
        this.ImageView01 = ImageView01;
        this.LinearLayout01 = LinearLayout01;
        this.appNameText = appNameText;
        this.backButton = backButton;
        this.myListDivider = myListDivider;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given to the inflater only for layout parameters; when attachToParent is
        // true it must be non-null, because addView is then called on it.
        View root = inflater.inflate(MainResourceIds.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAboutBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order and the first failure leaves the block, so only one ID is
        // reported: if back_button and web_view were both absent, id would still hold back_button
        // when the break fires, and the message names back_button.
        missingId: {
            id = MainResourceIds.id.ImageView01;
            ImageView ImageView01 = ViewBindings.findChildViewById(rootView, id);
            if (ImageView01 == null) {
                break missingId;
            }

            id = MainResourceIds.id.LinearLayout01;
            LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
            if (LinearLayout01 == null) {
                break missingId;
            }

            id = MainResourceIds.id.app_name_text;
            TextView appNameText = ViewBindings.findChildViewById(rootView, id);
            if (appNameText == null) {
                break missingId;
            }

            id = MainResourceIds.id.back_button;
            Button backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = MainResourceIds.id.my_list_divider;
            View myListDivider = ViewBindings.findChildViewById(rootView, id);
            if (myListDivider == null) {
                break missingId;
            }

            id = MainResourceIds.id.web_view;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The root is cast, not looked up, so a layout whose top view is not a LinearLayout
            // passes every lookup and then throws ClassCastException here.
            return new ActivityAboutBinding((LinearLayout) rootView, ImageView01, LinearLayout01,
                    appNameText, backButton, myListDivider, webView);
        }
        // Reached only by a break from the block above; the success path has already returned.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
