/*
 * Inflates the tweet compose layout and binds twenty-six required child views, plus the
 * ConstraintLayout root, to public final fields. Both inflate overloads only produce a view and
 * hand it to bind. bind looks up each id under the root in a fixed sequence inside a labeled
 * block. The first lookup that returns null breaks out of the block, and the shared id variable,
 * which still holds that view's id, is turned into a resource name for the thrown
 * NullPointerException. The constructor is called only after every lookup succeeds, so each
 * looked-up field of a built binding is non-null.
 */
package com.fennoria.publish_tw.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennoria.publish_tw.AppResources;

/**
 * Every field is set once in the private constructor, and only bind calls that constructor.
 */
public final class ActivityTweetComposeBinding implements ViewBinding {
    /**
     * Returned by getRoot; kept private while the public root field exposes the same view.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout rootView;

    public final android.widget.LinearLayout LinearLayoutForPicture;

    public final android.widget.LinearLayout MainLinearLayout;

    public final android.widget.LinearLayout ToolbarLinearLayout;

    public final android.widget.EditText bodyEdit;

    /**
     * All MaterialButton fields share one class, so in bind only their ids tell them apart.
     */
    public final com.google.android.material.button.MaterialButton draftsButton;

    public final com.google.android.material.button.MaterialButton hashtagButton;

    public final androidx.recyclerview.widget.RecyclerView list;

    public final com.google.android.material.button.MaterialButton mushButtonTop;

    /**
     * Each of the four picture slots binds three views: an ImageView, a second ImageView for the
     * video mark and a RelativeLayout wrapper. bind checks all three in one slot before moving on
     * to the next.
     */
    public final ImageView picture1ImageView;

    public final ImageView picture1ImageViewVideoMark;

    public final RelativeLayout picture1ImageViewWrapper;

    public final ImageView picture2ImageView;

    public final ImageView picture2ImageViewVideoMark;

    public final RelativeLayout picture2ImageViewWrapper;

    public final ImageView picture3ImageView;

    public final ImageView picture3ImageViewVideoMark;

    public final RelativeLayout picture3ImageViewWrapper;

    public final ImageView picture4ImageView;

    public final ImageView picture4ImageViewVideoMark;

    public final RelativeLayout picture4ImageViewWrapper;

    public final com.google.android.material.button.MaterialButton pictureSelectButton;

    public final com.google.android.material.button.MaterialButton pluginButton;

    public final android.widget.ImageButton replyAreaToggleButton;

    /**
     * Not found through findChildViewById; bind casts the inflated view itself, so this is the
     * same object as rootView.
     */
    public final androidx.constraintlayout.widget.ConstraintLayout root;

    public final com.google.android.material.button.MaterialButton screenNameSelectButton;

    public final com.google.android.material.button.MaterialButton submitButtonTop;

    public final com.google.android.material.appbar.MaterialToolbar toolbar1;

    /**
     * Parameters are positional and several share a type: each picture slot has two ImageView
     * parameters and most buttons are MaterialButton. Swapping two of them in the call from bind
     * would still compile but would bind the wrong views. The order matches the lookup order in
     * bind.
     */
    private ActivityTweetComposeBinding(androidx.constraintlayout.widget.ConstraintLayout rootView,
                                       android.widget.LinearLayout LinearLayoutForPicture,
                                       android.widget.LinearLayout MainLinearLayout,
                                       android.widget.LinearLayout ToolbarLinearLayout,
                                       android.widget.EditText bodyEdit,
                                       com.google.android.material.button.MaterialButton draftsButton,
                                       com.google.android.material.button.MaterialButton hashtagButton,
                                       androidx.recyclerview.widget.RecyclerView list,
                                       com.google.android.material.button.MaterialButton mushButtonTop,
                                       ImageView picture1ImageView,
                                       ImageView picture1ImageViewVideoMark,
                                       RelativeLayout picture1ImageViewWrapper,
                                       ImageView picture2ImageView,
                                       ImageView picture2ImageViewVideoMark,
                                       RelativeLayout picture2ImageViewWrapper,
                                       ImageView picture3ImageView,
                                       ImageView picture3ImageViewVideoMark,
                                       RelativeLayout picture3ImageViewWrapper,
                                       ImageView picture4ImageView,
                                       ImageView picture4ImageViewVideoMark,
                                       RelativeLayout picture4ImageViewWrapper,
                                       com.google.android.material.button.MaterialButton pictureSelectButton,
                                       com.google.android.material.button.MaterialButton pluginButton,
                                       android.widget.ImageButton replyAreaToggleButton,
                                       androidx.constraintlayout.widget.ConstraintLayout root,
                                       com.google.android.material.button.MaterialButton screenNameSelectButton,
                                       com.google.android.material.button.MaterialButton submitButtonTop,
                                       com.google.android.material.appbar.MaterialToolbar toolbar1) {
        this.rootView = rootView;
        this.LinearLayoutForPicture = LinearLayoutForPicture;
        this.MainLinearLayout = MainLinearLayout;
        this.ToolbarLinearLayout = ToolbarLinearLayout;
        this.bodyEdit = bodyEdit;
        this.draftsButton = draftsButton;
        this.hashtagButton = hashtagButton;
        this.list = list;
        this.mushButtonTop = mushButtonTop;
        this.picture1ImageView = picture1ImageView;
        this.picture1ImageViewVideoMark = picture1ImageViewVideoMark;
        this.picture1ImageViewWrapper = picture1ImageViewWrapper;
        this.picture2ImageView = picture2ImageView;
        this.picture2ImageViewVideoMark = picture2ImageViewVideoMark;
        this.picture2ImageViewWrapper = picture2ImageViewWrapper;
        this.picture3ImageView = picture3ImageView;
        this.picture3ImageViewVideoMark = picture3ImageViewVideoMark;
        this.picture3ImageViewWrapper = picture3ImageViewWrapper;
        this.picture4ImageView = picture4ImageView;
        this.picture4ImageViewVideoMark = picture4ImageViewVideoMark;
        this.picture4ImageViewWrapper = picture4ImageViewWrapper;
        this.pictureSelectButton = pictureSelectButton;
        this.pluginButton = pluginButton;
        this.replyAreaToggleButton = replyAreaToggleButton;
        this.root = root;
        this.screenNameSelectButton = screenNameSelectButton;
        this.submitButtonTop = submitButtonTop;
        this.toolbar1 = toolbar1;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout, so callers get the layout type
     * without a cast.
     */
    @Override
    public androidx.constraintlayout.widget.ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityTweetComposeBinding inflate(LayoutInflater inflater) {
        // A null parent with no attaching inflates the view on its own, without adding it
        // anywhere.
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent lets the inflated root receive layout parameters from it, while attaching is
     * left to the explicit addView below.
     */
    public static ActivityTweetComposeBinding inflate(LayoutInflater inflater,
                                                     ViewGroup parent,
                                                     boolean attachToParent) {
        // attachToParent is never forwarded here, so a true value requires a non-null parent for
        // addView.
        View root = inflater.inflate(AppResources.layout.activity_tweet_compose, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Expects a view inflated from the tweet compose layout. A missing id ends in a
     * NullPointerException naming that id, and a found view of the wrong class ends in a
     * ClassCastException at its cast.
     */
    public static ActivityTweetComposeBinding bind(View rootView) {
        // Declared outside the labeled block so its last value survives a break and identifies the
        // missing view.
        int id;
        // Breaking out skips the return and lands on the error path after the block; the block
        // itself can only end in that return or a break.
        missingId: {
            id = AppResources.id.LinearLayoutForPicture;
            // findChildViewById searches inside the children of rootView rather than rootView
            // itself, which is why the root is cast directly instead of being looked up.
            android.widget.LinearLayout LinearLayoutForPicture = (android.widget.LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (LinearLayoutForPicture == null) {
                break missingId;
            }

            // Example: if the picture container exists but MainLinearLayout does not, the break
            // leaves id at AppResources.id.MainLinearLayout, and the exception message ends with
            // that id's resource name.
            id = AppResources.id.MainLinearLayout;
            android.widget.LinearLayout MainLinearLayout = (android.widget.LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (MainLinearLayout == null) {
                break missingId;
            }

            id = AppResources.id.ToolbarLinearLayout;
            android.widget.LinearLayout ToolbarLinearLayout = (android.widget.LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ToolbarLinearLayout == null) {
                break missingId;
            }

            // Cast to EditText; a view of another class under this id throws ClassCastException
            // here instead of taking the missing-id path.
            id = AppResources.id.body_edit;
            android.widget.EditText bodyEdit = (android.widget.EditText) ViewBindings.findChildViewById(rootView, id);
            if (bodyEdit == null) {
                break missingId;
            }

            id = AppResources.id.drafts_button;
            com.google.android.material.button.MaterialButton draftsButton = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (draftsButton == null) {
                break missingId;
            }

            id = AppResources.id.hashtag_button;
            com.google.android.material.button.MaterialButton hashtagButton = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (hashtagButton == null) {
                break missingId;
            }

            id = AppResources.id.list;
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = AppResources.id.mush_button_top;
            com.google.android.material.button.MaterialButton mushButtonTop = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (mushButtonTop == null) {
                break missingId;
            }

            // Picture slot 1: image, video mark, then wrapper. A miss in any of the three stops
            // before later slots are checked.
            id = AppResources.id.picture1_image_view;
            ImageView picture1ImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture1ImageView == null) {
                break missingId;
            }

            id = AppResources.id.picture1_image_view_video_mark;
            ImageView picture1ImageViewVideoMark = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture1ImageViewVideoMark == null) {
                break missingId;
            }

            id = AppResources.id.picture1_image_view_wrapper;
            RelativeLayout picture1ImageViewWrapper = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (picture1ImageViewWrapper == null) {
                break missingId;
            }

            id = AppResources.id.picture2_image_view;
            ImageView picture2ImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture2ImageView == null) {
                break missingId;
            }

            id = AppResources.id.picture2_image_view_video_mark;
            ImageView picture2ImageViewVideoMark = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture2ImageViewVideoMark == null) {
                break missingId;
            }

            id = AppResources.id.picture2_image_view_wrapper;
            RelativeLayout picture2ImageViewWrapper = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (picture2ImageViewWrapper == null) {
                break missingId;
            }

            id = AppResources.id.picture3_image_view;
            ImageView picture3ImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture3ImageView == null) {
                break missingId;
            }

            // Slots 2 to 4 repeat the slot 1 pattern. A missing slot 3 video mark, for example,
            // leaves id at picture3_image_view_video_mark, and the slot 4 views are never
            // searched.
            id = AppResources.id.picture3_image_view_video_mark;
            ImageView picture3ImageViewVideoMark = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture3ImageViewVideoMark == null) {
                break missingId;
            }

            id = AppResources.id.picture3_image_view_wrapper;
            RelativeLayout picture3ImageViewWrapper = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (picture3ImageViewWrapper == null) {
                break missingId;
            }

            id = AppResources.id.picture4_image_view;
            ImageView picture4ImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture4ImageView == null) {
                break missingId;
            }

            id = AppResources.id.picture4_image_view_video_mark;
            ImageView picture4ImageViewVideoMark = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (picture4ImageViewVideoMark == null) {
                break missingId;
            }

            id = AppResources.id.picture4_image_view_wrapper;
            RelativeLayout picture4ImageViewWrapper = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (picture4ImageViewWrapper == null) {
                break missingId;
            }

            id = AppResources.id.picture_select_button;
            com.google.android.material.button.MaterialButton pictureSelectButton = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (pictureSelectButton == null) {
                break missingId;
            }

            id = AppResources.id.plugin_button;
            com.google.android.material.button.MaterialButton pluginButton = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (pluginButton == null) {
                break missingId;
            }

            // This is an ImageButton, not a MaterialButton, so its cast differs from the buttons
            // around it.
            id = AppResources.id.reply_area_toggle_button;
            android.widget.ImageButton replyAreaToggleButton = (android.widget.ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (replyAreaToggleButton == null) {
                break missingId;
            }

            // The root id belongs to the inflated view itself.
            androidx.constraintlayout.widget.ConstraintLayout root = (androidx.constraintlayout.widget.ConstraintLayout) rootView;

            // After the root cast, id still holds the reply toggle's id, but it is reassigned here
            // before any later break can read it.
            id = AppResources.id.screen_name_select_button;
            com.google.android.material.button.MaterialButton screenNameSelectButton = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (screenNameSelectButton == null) {
                break missingId;
            }

            id = AppResources.id.submit_button_top;
            com.google.android.material.button.MaterialButton submitButtonTop = (com.google.android.material.button.MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (submitButtonTop == null) {
                break missingId;
            }

            // Last lookup; once it passes, every local is non-null and the binding can be built.
            id = AppResources.id.toolbar1;
            com.google.android.material.appbar.MaterialToolbar toolbar1 = (com.google.android.material.appbar.MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar1 == null) {
                break missingId;
            }

            // The argument order must mirror the constructor's parameter list: root appears first
            // as rootView, and again between replyAreaToggleButton and screenNameSelectButton.
            return new ActivityTweetComposeBinding(root, LinearLayoutForPicture,
                    MainLinearLayout, ToolbarLinearLayout, bodyEdit, draftsButton,
                    hashtagButton, list, mushButtonTop, picture1ImageView,
                    picture1ImageViewVideoMark, picture1ImageViewWrapper, picture2ImageView,
                    picture2ImageViewVideoMark, picture2ImageViewWrapper, picture3ImageView,
                    picture3ImageViewVideoMark, picture3ImageViewWrapper, picture4ImageView,
                    picture4ImageViewVideoMark, picture4ImageViewWrapper, pictureSelectButton,
                    pluginButton, replyAreaToggleButton, root, screenNameSelectButton,
                    submitButtonTop, toolbar1);
        }
        // Reached only through a break. getResourceName turns the failing integer id back into its
        // resource name, and it throws Resources.NotFoundException itself if the view's resources
        // do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
