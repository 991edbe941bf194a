/*
 * Binds one row of the draft list. inflate creates the layout_draft_list_item tree, and bind
 * collects its five required children, two text views and three image views, under a
 * RelativeLayout root. Each inflate call returns a new binding over a new view tree. The fields
 * are final, so a binding never switches to another tree.
 */
package com.fennoria.publish_common.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.publish_common.R_2;

public final class LayoutDraftListItemBinding implements ViewBinding {
    public final ImageView accountIcon;
    public final ImageView pinImageView;
    private final RelativeLayout rootView;
    public final TextView text1;
    public final TextView text2;
    public final ImageView tweetSelectMark;

    /**
     * Arguments arrive in the order bind finds them: account icon, pin image, text1, text2, then
     * the select mark.
     */
    private LayoutDraftListItemBinding(RelativeLayout relativeLayout, ImageView imageView, ImageView imageView2, TextView textView, TextView textView2, ImageView imageView3) {
        this.rootView = relativeLayout;
        this.accountIcon = imageView;
        this.pinImageView = imageView2;
        this.text1 = textView;
        this.text2 = textView2;
        this.tweetSelectMark = imageView3;
    }

    /**
     * Lookups are nested in a fixed order (accountIcon, pin_image_view, text1, text2,
     * tweet_select_mark) and stop at the first null, so viewId holds the id of the lookup that
     * failed. For example, if text2 is absent, control falls through with viewId set to text2, the
     * message names it, and tweet_select_mark is never searched.
     */
    public static LayoutDraftListItemBinding bind(View view) {
        int viewId = R_2.id.accountIcon;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, viewId);
        if (imageView != null) {
            viewId = R_2.id.pin_image_view;
            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, viewId);
            if (imageView2 != null) {
                viewId = R_2.id.text1;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, viewId);
                if (textView != null) {
                    viewId = R_2.id.text2;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, viewId);
                    if (textView2 != null) {
                        viewId = R_2.id.tweet_select_mark;
                        ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, viewId);
                        if (imageView3 != null) {
                            return new LayoutDraftListItemBinding((RelativeLayout) view, imageView, imageView2, textView, textView2, imageView3);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    public static LayoutDraftListItemBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * With attachToParent true, viewGroup must be non-null or addView throws a
     * NullPointerException; the view is built with attachToRoot false so that it is added only
     * here.
     */
    public static LayoutDraftListItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R_2.layout.layout_draft_list_item, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
