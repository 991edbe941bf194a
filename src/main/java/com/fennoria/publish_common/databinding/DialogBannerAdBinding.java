/*
 * Binds the dialog_banner_ad layout to typed fields. inflate builds the view tree and hands its
 * root to bind, which finds the adArea and message children and wraps them together with the root.
 * The root must be a NestedScrollView and both children must be present, or bind throws instead of
 * returning a partial binding.
 */
package com.fennoria.publish_common.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.fennoria.publish_common.R_2;

public final class DialogBannerAdBinding implements ViewBinding {
    public final RelativeLayout adArea;
    public final TextView message;
    private final NestedScrollView rootView;

    private DialogBannerAdBinding(NestedScrollView nestedScrollView, RelativeLayout relativeLayout, TextView textView) {
        this.rootView = nestedScrollView;
        this.adArea = relativeLayout;
        this.message = textView;
    }

    /**
     * Looks up adArea first, then message, reassigning viewId before each lookup so the exception
     * names the first missing child. If adArea is absent, message is never searched.
     */
    public static DialogBannerAdBinding bind(View view) {
        int viewId = R_2.id.adArea;
        RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(view, viewId);
        if (relativeLayout != null) {
            viewId = R_2.id.message;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, viewId);
            if (textView != null) {
                return new DialogBannerAdBinding((NestedScrollView) view, relativeLayout, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    public static DialogBannerAdBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static DialogBannerAdBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflates with attachToRoot false, so the parent only supplies layout parameters; the
        // view is added by hand below when attachToParent is true.
        View inflate = layoutInflater.inflate(R_2.layout.dialog_banner_ad, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public NestedScrollView getRoot() {
        return this.rootView;
    }
}
