/*
 * Binds the dialog_universal_post_select layout, a FrameLayout root that holds a ComposeView with
 * id compose_view. Unlike the other bindings, this class implements a_2 and passes the root and id
 * to b_2.a, casting the result. It follows the same steps as the rest: inflate builds the tree,
 * and bind checks the child and wraps it with the root.
 */
package com.fennoria.publish_common.databinding;

import T3.a_2;
import T3.b_2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.compose.ui.platform.ComposeView;

import com.fennoria.publish_common.R_2;

public final class DialogUniversalPostSelectBinding implements a_2 {
    public final ComposeView composeView;
    private final FrameLayout rootView;

    private DialogUniversalPostSelectBinding(FrameLayout frameLayout, ComposeView composeView) {
        this.rootView = frameLayout;
        this.composeView = composeView;
    }

    public static DialogUniversalPostSelectBinding bind(View view) {
        int viewId = R_2.id.compose_view;
        // A null result from b_2.a is treated as a missing view and raises the
        // NullPointerException naming compose_view. A non-null result of another type fails the
        // cast.
        ComposeView composeView = (ComposeView) b_2.a(view, viewId);
        if (composeView != null) {
            return new DialogUniversalPostSelectBinding((FrameLayout) view, composeView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    public static DialogUniversalPostSelectBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static DialogUniversalPostSelectBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R_2.layout.dialog_universal_post_select, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
