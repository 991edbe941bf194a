/*
 * Binds the post-compose layout, whose root is a ConstraintLayout, to typed view references.
 * inflate builds the tree from R.layout.activity_bluesky_post_compose and passes its root to bind.
 * bind looks up each child by id and hands the results, plus the root itself, to the private
 * constructor. An absent child stops binding with a NullPointerException naming the first missing
 * id in lookup order, so a returned instance never holds a null field. The fields cover toolbar
 * buttons, the body editor, four picture slots, an embedded ComposeView and a submit button.
 */
package com.fennoria.publish_bsky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.fennoria.publish_bsky.R;
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView;

public final class ActivityBlueskyPostComposeBinding implements ViewBinding {
  /**
   * The same object as the root field below, since both come from casting bind's argument to
   * ConstraintLayout. getRoot() returns this one.
   */
  private final ConstraintLayout rootView;

  /**
   * Typed as HorizontalScrollView, so the view with id LinearLayoutForPicture must be of that
   * class, or bind fails when it assigns the lookup result.
   */
  @NonNull public final HorizontalScrollView LinearLayoutForPicture;

  @NonNull public final LinearLayout MainLinearLayout;

  @NonNull public final LinearLayout ToolbarLinearLayout1;

  @NonNull public final LinearLayout ToolbarLinearLayout2;

  @NonNull public final EditText bodyEdit;

  /**
   * Every MaterialButton field requires the view under its id to be a MaterialButton or a
   * subclass. A plain Button in that place fails the cast in bind.
   */
  @NonNull public final MaterialButton draftsButton;

  @NonNull public final MaterialButton hashtagButton;

  @NonNull public final MaterialButton languageButton;

  @NonNull public final MaterialButton localOnlyButton;

  @NonNull public final MaterialButton mushButtonTop;

  /**
   * Pictures 1 to 4 each have three fields of the same types: a RoundAltImageView, an ImageView
   * named video mark and a RelativeLayout wrapper. The slots are separate fields, not an array, so
   * code that handles one slot must pick it by name.
   */
  @NonNull public final RoundAltImageView picture1ImageView;

  @NonNull public final ImageView picture1ImageViewVideoMark;

  @NonNull public final RelativeLayout picture1ImageViewWrapper;

  @NonNull public final RoundAltImageView picture2ImageView;

  @NonNull public final ImageView picture2ImageViewVideoMark;

  @NonNull public final RelativeLayout picture2ImageViewWrapper;

  @NonNull public final RoundAltImageView picture3ImageView;

  @NonNull public final ImageView picture3ImageViewVideoMark;

  @NonNull public final RelativeLayout picture3ImageViewWrapper;

  @NonNull public final RoundAltImageView picture4ImageView;

  @NonNull public final ImageView picture4ImageViewVideoMark;

  @NonNull public final RelativeLayout picture4ImageViewWrapper;

  @NonNull public final MaterialButton pictureSelectButton;

  @NonNull public final MaterialButton postgateButton;

  /**
   * ComposeView hosts Jetpack Compose content inside this view hierarchy. The binding only holds
   * the reference; setting its content is up to callers.
   */
  @NonNull public final ComposeView quoteComposeView;

  /**
   * An ImageButton, unlike the MaterialButton fields, so MaterialButton methods such as setIcon
   * are not available on it.
   */
  @NonNull public final ImageButton replyAreaToggleButton;

  /**
   * Not looked up by id: bind sets it to rootView cast to ConstraintLayout. As a result, root and
   * getRoot() return the same object.
   */
  @NonNull public final ConstraintLayout root;

  @NonNull public final MaterialButton screenNameSelectButton;

  @NonNull public final MaterialButton sensitiveButton;

  /**
   * A plain Button, while most other buttons here are MaterialButton. Its view in the layout
   * therefore only needs to be a Button.
   */
  @NonNull public final Button submitButtonTop;

  @NonNull public final MaterialButton threadgateButton;

  /**
   * A MaterialToolbar found among the root's children by id toolbar1, like the other views, not
   * the root itself.
   */
  @NonNull public final MaterialToolbar toolbar1;

  @NonNull public final MaterialButton visibilityButton;

  private ActivityBlueskyPostComposeBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull HorizontalScrollView linearLayoutForPicture,
      @NonNull LinearLayout mainLinearLayout,
      @NonNull LinearLayout toolbarLinearLayout1,
      @NonNull LinearLayout toolbarLinearLayout2,
      @NonNull EditText bodyEdit,
      @NonNull MaterialButton draftsButton,
      @NonNull MaterialButton hashtagButton,
      @NonNull MaterialButton languageButton,
      @NonNull MaterialButton localOnlyButton,
      @NonNull MaterialButton mushButtonTop,
      @NonNull RoundAltImageView picture1ImageView,
      @NonNull ImageView picture1ImageViewVideoMark,
      @NonNull RelativeLayout picture1ImageViewWrapper,
      @NonNull RoundAltImageView picture2ImageView,
      @NonNull ImageView picture2ImageViewVideoMark,
      @NonNull RelativeLayout picture2ImageViewWrapper,
      @NonNull RoundAltImageView picture3ImageView,
      @NonNull ImageView picture3ImageViewVideoMark,
      @NonNull RelativeLayout picture3ImageViewWrapper,
      @NonNull RoundAltImageView picture4ImageView,
      @NonNull ImageView picture4ImageViewVideoMark,
      @NonNull RelativeLayout picture4ImageViewWrapper,
      @NonNull MaterialButton pictureSelectButton,
      @NonNull MaterialButton postgateButton,
      @NonNull ComposeView quoteComposeView,
      @NonNull ImageButton replyAreaToggleButton,
      @NonNull ConstraintLayout root,
      @NonNull MaterialButton screenNameSelectButton,
      @NonNull MaterialButton sensitiveButton,
      @NonNull Button submitButtonTop,
      @NonNull MaterialButton threadgateButton,
      @NonNull MaterialToolbar toolbar1,
      @NonNull MaterialButton visibilityButton) {
    this.rootView = rootView;
    this.LinearLayoutForPicture = linearLayoutForPicture;
    this.MainLinearLayout = mainLinearLayout;
    this.ToolbarLinearLayout1 = toolbarLinearLayout1;
    this.ToolbarLinearLayout2 = toolbarLinearLayout2;
    this.bodyEdit = bodyEdit;
    this.draftsButton = draftsButton;
    this.hashtagButton = hashtagButton;
    this.languageButton = languageButton;
    this.localOnlyButton = localOnlyButton;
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
    this.postgateButton = postgateButton;
    this.quoteComposeView = quoteComposeView;
    this.replyAreaToggleButton = replyAreaToggleButton;
    this.root = root;
    this.screenNameSelectButton = screenNameSelectButton;
    this.sensitiveButton = sensitiveButton;
    this.submitButtonTop = submitButtonTop;
    this.threadgateButton = threadgateButton;
    this.toolbar1 = toolbar1;
    this.visibilityButton = visibilityButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBlueskyPostComposeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the tree is created detached and the root's layout params are not
    // derived from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlueskyPostComposeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the layout's root instead of parent. That
    // root is what bind needs, so attaching is done separately below.
    final View root =
        inflater.inflate(R.layout.activity_bluesky_post_compose, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlueskyPostComposeBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block, skipping the return and reaching the throw
    // at the end. id still holds the id that was being searched, which the message then names.
    missingId:
    {
      // Checks follow the alphabetical order of field names, and only the first failure is
      // reported. If both body_edit and toolbar1 are absent, body_edit is named because it is
      // checked earlier.
      id = R.id.LinearLayoutForPicture;
      // findChildViewById returns null when no matching view is found. The assignment to a typed
      // local casts the result, so a view of the wrong class throws ClassCastException here rather
      // than the missing-id NullPointerException.
      HorizontalScrollView linearLayoutForPicture = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutForPicture == null) {
        break missingId;
      }

      id = R.id.MainLinearLayout;
      LinearLayout mainLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLinearLayout == null) {
        break missingId;
      }

      id = R.id.ToolbarLinearLayout1;
      LinearLayout toolbarLinearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLinearLayout1 == null) {
        break missingId;
      }

      id = R.id.ToolbarLinearLayout2;
      LinearLayout toolbarLinearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLinearLayout2 == null) {
        break missingId;
      }

      id = R.id.body_edit;
      EditText bodyEdit = ViewBindings.findChildViewById(rootView, id);
      if (bodyEdit == null) {
        break missingId;
      }

      id = R.id.drafts_button;
      MaterialButton draftsButton = ViewBindings.findChildViewById(rootView, id);
      if (draftsButton == null) {
        break missingId;
      }

      id = R.id.hashtag_button;
      MaterialButton hashtagButton = ViewBindings.findChildViewById(rootView, id);
      if (hashtagButton == null) {
        break missingId;
      }

      id = R.id.language_button;
      MaterialButton languageButton = ViewBindings.findChildViewById(rootView, id);
      if (languageButton == null) {
        break missingId;
      }

      id = R.id.local_only_button;
      MaterialButton localOnlyButton = ViewBindings.findChildViewById(rootView, id);
      if (localOnlyButton == null) {
        break missingId;
      }

      id = R.id.mush_button_top;
      MaterialButton mushButtonTop = ViewBindings.findChildViewById(rootView, id);
      if (mushButtonTop == null) {
        break missingId;
      }

      id = R.id.picture1_image_view;
      RoundAltImageView picture1ImageView = ViewBindings.findChildViewById(rootView, id);
      if (picture1ImageView == null) {
        break missingId;
      }

      id = R.id.picture1_image_view_video_mark;
      ImageView picture1ImageViewVideoMark = ViewBindings.findChildViewById(rootView, id);
      if (picture1ImageViewVideoMark == null) {
        break missingId;
      }

      id = R.id.picture1_image_view_wrapper;
      RelativeLayout picture1ImageViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (picture1ImageViewWrapper == null) {
        break missingId;
      }

      id = R.id.picture2_image_view;
      RoundAltImageView picture2ImageView = ViewBindings.findChildViewById(rootView, id);
      if (picture2ImageView == null) {
        break missingId;
      }

      id = R.id.picture2_image_view_video_mark;
      ImageView picture2ImageViewVideoMark = ViewBindings.findChildViewById(rootView, id);
      if (picture2ImageViewVideoMark == null) {
        break missingId;
      }

      id = R.id.picture2_image_view_wrapper;
      RelativeLayout picture2ImageViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (picture2ImageViewWrapper == null) {
        break missingId;
      }

      id = R.id.picture3_image_view;
      RoundAltImageView picture3ImageView = ViewBindings.findChildViewById(rootView, id);
      if (picture3ImageView == null) {
        break missingId;
      }

      id = R.id.picture3_image_view_video_mark;
      ImageView picture3ImageViewVideoMark = ViewBindings.findChildViewById(rootView, id);
      if (picture3ImageViewVideoMark == null) {
        break missingId;
      }

      id = R.id.picture3_image_view_wrapper;
      RelativeLayout picture3ImageViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (picture3ImageViewWrapper == null) {
        break missingId;
      }

      id = R.id.picture4_image_view;
      RoundAltImageView picture4ImageView = ViewBindings.findChildViewById(rootView, id);
      if (picture4ImageView == null) {
        break missingId;
      }

      id = R.id.picture4_image_view_video_mark;
      ImageView picture4ImageViewVideoMark = ViewBindings.findChildViewById(rootView, id);
      if (picture4ImageViewVideoMark == null) {
        break missingId;
      }

      id = R.id.picture4_image_view_wrapper;
      RelativeLayout picture4ImageViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (picture4ImageViewWrapper == null) {
        break missingId;
      }

      id = R.id.picture_select_button;
      MaterialButton pictureSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (pictureSelectButton == null) {
        break missingId;
      }

      id = R.id.postgateButton;
      MaterialButton postgateButton = ViewBindings.findChildViewById(rootView, id);
      if (postgateButton == null) {
        break missingId;
      }

      id = R.id.quote_compose_view;
      ComposeView quoteComposeView = ViewBindings.findChildViewById(rootView, id);
      if (quoteComposeView == null) {
        break missingId;
      }

      id = R.id.reply_area_toggle_button;
      ImageButton replyAreaToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (replyAreaToggleButton == null) {
        break missingId;
      }

      // Sits where the root field falls in the alphabetical field order. If rootView is not a
      // ConstraintLayout, ClassCastException is thrown here, before any lookup from
      // screen_name_select_button onward, and no missing-id message is produced.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.screen_name_select_button;
      MaterialButton screenNameSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (screenNameSelectButton == null) {
        break missingId;
      }

      id = R.id.sensitive_button;
      MaterialButton sensitiveButton = ViewBindings.findChildViewById(rootView, id);
      if (sensitiveButton == null) {
        break missingId;
      }

      id = R.id.submit_button_top;
      Button submitButtonTop = ViewBindings.findChildViewById(rootView, id);
      if (submitButtonTop == null) {
        break missingId;
      }

      id = R.id.threadgateButton;
      MaterialButton threadgateButton = ViewBindings.findChildViewById(rootView, id);
      if (threadgateButton == null) {
        break missingId;
      }

      id = R.id.toolbar1;
      MaterialToolbar toolbar1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar1 == null) {
        break missingId;
      }

      id = R.id.visibility_button;
      MaterialButton visibilityButton = ViewBindings.findChildViewById(rootView, id);
      if (visibilityButton == null) {
        break missingId;
      }

      // rootView is cast again, which yields the same object as root. It is stored both as
      // rootView for getRoot() and as the public root field.
      return new ActivityBlueskyPostComposeBinding(
          (ConstraintLayout) rootView,
          linearLayoutForPicture,
          mainLinearLayout,
          toolbarLinearLayout1,
          toolbarLinearLayout2,
          bodyEdit,
          draftsButton,
          hashtagButton,
          languageButton,
          localOnlyButton,
          mushButtonTop,
          picture1ImageView,
          picture1ImageViewVideoMark,
          picture1ImageViewWrapper,
          picture2ImageView,
          picture2ImageViewVideoMark,
          picture2ImageViewWrapper,
          picture3ImageView,
          picture3ImageViewVideoMark,
          picture3ImageViewWrapper,
          picture4ImageView,
          picture4ImageViewVideoMark,
          picture4ImageViewWrapper,
          pictureSelectButton,
          postgateButton,
          quoteComposeView,
          replyAreaToggleButton,
          root,
          screenNameSelectButton,
          sensitiveButton,
          submitButtonTop,
          threadgateButton,
          toolbar1,
          visibilityButton);
    }
    // getResourceName gives the id as package:id/entry, for example ending in
    // id/visibility_button. It throws Resources.NotFoundException if rootView's resources do not
    // know the id.
    String unexpectedId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(unexpectedId));
  }
}
