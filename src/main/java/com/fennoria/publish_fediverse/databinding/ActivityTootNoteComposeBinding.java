/*
 * Turns the compose-screen layout into a set of typed view references, one final field per
 * required child view. The inflate overloads build the view tree from the layout resource, attach
 * it to a parent if asked, and then pass the root to bind. bind looks up each ID in a fixed order
 * and gives up at the first one it cannot find. On success it calls the private constructor, so an
 * instance only exists once every field has been found non-null. getRoot returns the top-level
 * LinearLayout.
 */
package com.fennoria.publish_fediverse.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.fennoria.publish_fediverse.R;
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView;

/**
 * Fields are final and set once in the constructor, so a binding keeps pointing at the same views
 * for as long as it lives; rebinding means calling bind again on a root.
 */
public final class ActivityTootNoteComposeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; typed as LinearLayout because bind casts the
   * root view to that type before constructing.
   */
  private final LinearLayout rootView;

  /**
   * Despite its name, this field holds a HorizontalScrollView, the type bind looks up for the
   * LinearLayoutForPicture ID.
   */
  public final HorizontalScrollView LinearLayoutForPicture;

  public final EditText bodyEdit;

  public final MaterialButton draftsButton;

  public final MaterialButton hashtagButton;

  public final RecyclerView list;

  public final MaterialButton localOnlyButton;

  public final MaterialButton mushButtonTop;

  /**
   * The four numbered picture slots each have three views sharing the same number: a
   * RoundAltImageView, an ImageView video mark and a RelativeLayout wrapper.
   */
  public final RoundAltImageView picture1ImageView;

  public final ImageView picture1ImageViewVideoMark;

  public final RelativeLayout picture1ImageViewWrapper;

  public final RoundAltImageView picture2ImageView;

  public final ImageView picture2ImageViewVideoMark;

  public final RelativeLayout picture2ImageViewWrapper;

  public final RoundAltImageView picture3ImageView;

  public final ImageView picture3ImageViewVideoMark;

  public final RelativeLayout picture3ImageViewWrapper;

  public final RoundAltImageView picture4ImageView;

  public final ImageView picture4ImageViewVideoMark;

  public final RelativeLayout picture4ImageViewWrapper;

  public final MaterialButton pictureSelectButton;

  public final MaterialButton screenNameSelectButton;

  public final MaterialButton sensitiveButton;

  public final MaterialButton spoilerButton;

  public final EditText spoilerEdit;

  /**
   * The only button typed as plain Button rather than MaterialButton, matching the type bind
   * requests for submit_button_top.
   */
  public final Button submitButtonTop;

  public final MaterialToolbar toolbar1;

  public final MaterialButton visibilityButton;

  private ActivityTootNoteComposeBinding(@NonNull LinearLayout rootView,
      @NonNull HorizontalScrollView LinearLayoutForPicture, @NonNull EditText bodyEdit,
      @NonNull MaterialButton draftsButton, @NonNull MaterialButton hashtagButton,
      @NonNull RecyclerView list, @NonNull MaterialButton localOnlyButton,
      @NonNull MaterialButton mushButtonTop, @NonNull RoundAltImageView picture1ImageView,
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
      @NonNull MaterialButton pictureSelectButton, @NonNull MaterialButton screenNameSelectButton,
      @NonNull MaterialButton sensitiveButton, @NonNull MaterialButton spoilerButton,
      @NonNull EditText spoilerEdit, @NonNull Button submitButtonTop,
      @NonNull MaterialToolbar toolbar1, @NonNull MaterialButton visibilityButton) {
    this.rootView = rootView;
    this.LinearLayoutForPicture = LinearLayoutForPicture;
    this.bodyEdit = bodyEdit;
    this.draftsButton = draftsButton;
    this.hashtagButton = hashtagButton;
    this.list = list;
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
    this.screenNameSelectButton = screenNameSelectButton;
    this.sensitiveButton = sensitiveButton;
    this.spoilerButton = spoilerButton;
    this.spoilerEdit = spoilerEdit;
    this.submitButtonTop = submitButtonTop;
    this.toolbar1 = toolbar1;
    this.visibilityButton = visibilityButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and never attaches, so with a null parent the inflater has no container to
   * build layout params for the root from.
   */
  @NonNull
  public static ActivityTootNoteComposeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTootNoteComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching is requested, because LayoutInflater
    // returns the parent instead of the new root when it attaches. Attaching by hand below keeps
    // root pointing at the layout's own top view, which bind needs.
    View root = inflater.inflate(R.layout.activity_toot_note_compose, parent, false);
    // When attachToParent is true the caller must supply a parent; a null parent here makes
    // addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTootNoteComposeBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID whose lookup
    // failed, which the error message below reads.
    int id;
    // Every lookup inside this block breaks out on null, and the block's only normal exit is the
    // return. For example, if body_edit is absent, id becomes R.id.body_edit, the check breaks,
    // and the code after the block reports that name.
    missingId: {
      // Lookups run in alphabetical order of field name, and only the first missing ID is
      // reported. If both drafts_button and list are absent, the error names drafts_button.
      id = R.id.LinearLayoutForPicture;
      // findChildViewById is generic, with the type inferred from this assignment. A view that
      // exists but has another type throws ClassCastException here instead of giving null.
      HorizontalScrollView LinearLayoutForPicture = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayoutForPicture == null) {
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

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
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

      // The slots are checked in order 1 to 4, each as view, video mark, then wrapper; a layout
      // with only three slots fails at picture4_image_view.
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

      id = R.id.spoiler_button;
      MaterialButton spoilerButton = ViewBindings.findChildViewById(rootView, id);
      if (spoilerButton == null) {
        break missingId;
      }

      id = R.id.spoiler_edit;
      EditText spoilerEdit = ViewBindings.findChildViewById(rootView, id);
      if (spoilerEdit == null) {
        break missingId;
      }

      id = R.id.submit_button_top;
      // Asking for Button accepts MaterialButton too, since MaterialButton is a Button subclass;
      // only a view outside that hierarchy fails.
      Button submitButtonTop = ViewBindings.findChildViewById(rootView, id);
      if (submitButtonTop == null) {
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

      // The cast of rootView to LinearLayout comes only after all lookups succeed. A complete
      // layout whose root is some other type therefore fails with ClassCastException, not with the
      // missing-view error.
      return new ActivityTootNoteComposeBinding((LinearLayout) rootView,
          LinearLayoutForPicture, bodyEdit, draftsButton, hashtagButton, list, localOnlyButton,
          mushButtonTop, picture1ImageView, picture1ImageViewVideoMark, picture1ImageViewWrapper,
          picture2ImageView, picture2ImageViewVideoMark, picture2ImageViewWrapper,
          picture3ImageView, picture3ImageViewVideoMark, picture3ImageViewWrapper,
          picture4ImageView, picture4ImageViewVideoMark, picture4ImageViewWrapper,
          pictureSelectButton, screenNameSelectButton, sensitiveButton, spoilerButton, spoilerEdit,
          submitButtonTop, toolbar1, visibilityButton);
    }
    // Converts the numeric ID into its resource name, so the message shows a readable entry name
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never get a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
