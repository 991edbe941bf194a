/*
 * Binds the views of the Mastodon profile layout. inflate inflates R.layout.fragment_mst_profile
 * and passes the result to bind. bind looks up each child by id in a fixed order and hands all of
 * them to the private constructor. If any id is absent, bind throws a NullPointerException naming
 * the first missing one, so every view listed here must exist in each variant of the layout. The
 * root is cast to ConstraintLayout, and the public final fields are what callers read.
 */
package com.fennoria.pf_fediverse.mst_profile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.pf_fediverse.R;

/**
 * The view binding of R.layout.fragment_mst_profile (the Mastodon profile tab). No file held it;
 * written in the form of the generated view bindings beside it, with the views MstProfileFragment
 * reads.
 */
@SuppressWarnings("ALL")
public final class FragmentMstProfileBinding implements ViewBinding {

  /**
   * Private and returned through getRoot; the remaining fields are public so callers can read each
   * view directly.
   */
  private final ConstraintLayout rootView;
  /**
   * Each field below holds the view found for one id, and each one is non-null once bind has
   * returned.
   */
  public final Button anotherButton;
  public final ImageView backgroundImageView;
  public final ImageView blockingIcon;
  public final TextView createdDateText;
  public final TextView descriptionText;
  public final TableLayout fieldsTable;
  public final Button followButton;
  public final TextView followedText;
  public final TextView followerCountCaptionText;
  public final LinearLayout followerCountLinearLayout;
  public final TextView followerCountText;
  public final TextView followingCountCaptionText;
  public final TextView followingCountText;
  public final TextView locationText;
  public final ImageView mutualIcon;
  public final TextView nameText;
  public final Button profileEditButton;
  public final ImageView protectedIcon;
  public final TextView screenNameText;
  public final Button sendDmButton;
  public final Button sendMentionButton;
  public final TextView tootCountText;
  public final TextView tweetCountCaptionText;
  public final TextView urlText;
  public final ImageView usericonImageView;
  public final ImageView verifiedIcon;

  /**
   * The parent is null, so the layout_* attributes of the layout's root get no parent to apply
   * them against.
   */
  public static FragmentMstProfileBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing true for attachToParent requires a non-null parent, because addView is called on it.
   */
  public static FragmentMstProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflated unattached: the parent only supplies layout parameters, and attaching is
    // left to the step below.
    View view = inflater.inflate(R.layout.fragment_mst_profile, parent, false);
    // The view is added before bind runs, so a bind failure can leave an attached view that has no
    // binding.
    if (attachToParent) {
      parent.addView(view);
    }
    // All lookups and the root cast happen in bind, so both inflate forms fail in the same way.
    return bind(view);
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Private: instances come only from bind, which passes views it has already checked for null, in
   * this exact parameter order.
   */
  private FragmentMstProfileBinding(ConstraintLayout rootView, Button anotherButton,
      ImageView backgroundImageView, ImageView blockingIcon, TextView createdDateText,
      TextView descriptionText, TableLayout fieldsTable, Button followButton, TextView followedText,
      TextView followerCountCaptionText, LinearLayout followerCountLinearLayout,
      TextView followerCountText, TextView followingCountCaptionText, TextView followingCountText,
      TextView locationText, ImageView mutualIcon, TextView nameText, Button profileEditButton,
      ImageView protectedIcon, TextView screenNameText, Button sendDmButton,
      Button sendMentionButton, TextView tootCountText, TextView tweetCountCaptionText,
      TextView urlText, ImageView usericonImageView, ImageView verifiedIcon) {
    // Plain assignments; the binding holds references to the views and does nothing else with
    // them.
    this.rootView = rootView;
    this.anotherButton = anotherButton;
    this.backgroundImageView = backgroundImageView;
    this.blockingIcon = blockingIcon;
    this.createdDateText = createdDateText;
    this.descriptionText = descriptionText;
    this.fieldsTable = fieldsTable;
    this.followButton = followButton;
    this.followedText = followedText;
    this.followerCountCaptionText = followerCountCaptionText;
    this.followerCountLinearLayout = followerCountLinearLayout;
    this.followerCountText = followerCountText;
    this.followingCountCaptionText = followingCountCaptionText;
    this.followingCountText = followingCountText;
    this.locationText = locationText;
    this.mutualIcon = mutualIcon;
    this.nameText = nameText;
    this.profileEditButton = profileEditButton;
    this.protectedIcon = protectedIcon;
    this.screenNameText = screenNameText;
    this.sendDmButton = sendDmButton;
    this.sendMentionButton = sendMentionButton;
    this.tootCountText = tootCountText;
    this.tweetCountCaptionText = tweetCountCaptionText;
    this.urlText = urlText;
    this.usericonImageView = usericonImageView;
    this.verifiedIcon = verifiedIcon;
  }

  /**
   * Can also bind a view that was inflated elsewhere, as long as it has every id below and a
   * ConstraintLayout root.
   */
  public static FragmentMstProfileBinding bind(View rootView) {
    // Holds the id being looked up, so after a break it names the view that was not found.
    int id;
    // Any break leaves this block and goes to the throw; the return is reached only if every
    // lookup succeeds.
    missingId: {
      // The order of these lookups decides which id is reported: if both follow_button and
      // url_text are missing, follow_button is named.
      id = R.id.another_button;
      // The result is cast to the declared type at the assignment, so a view of another class with
      // this id throws ClassCastException rather than breaking out.
      Button anotherButton = ViewBindings.findChildViewById(rootView, id);
      if (anotherButton == null) {
        // A missing view stops the lookups at once; the ids after it are never searched.
        break missingId;
      }

      id = R.id.background_image_view;
      ImageView backgroundImageView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImageView == null) {
        break missingId;
      }

      id = R.id.blocking_icon;
      ImageView blockingIcon = ViewBindings.findChildViewById(rootView, id);
      if (blockingIcon == null) {
        break missingId;
      }

      id = R.id.created_date_text;
      TextView createdDateText = ViewBindings.findChildViewById(rootView, id);
      if (createdDateText == null) {
        break missingId;
      }

      id = R.id.description_text;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      // This id is written in camel case, unlike the others, and it must match the layout's id
      // exactly as spelled.
      id = R.id.fieldsTable;
      TableLayout fieldsTable = ViewBindings.findChildViewById(rootView, id);
      if (fieldsTable == null) {
        break missingId;
      }

      id = R.id.follow_button;
      Button followButton = ViewBindings.findChildViewById(rootView, id);
      if (followButton == null) {
        break missingId;
      }

      id = R.id.followed_text;
      TextView followedText = ViewBindings.findChildViewById(rootView, id);
      if (followedText == null) {
        break missingId;
      }

      id = R.id.follower_count_caption_text;
      TextView followerCountCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (followerCountCaptionText == null) {
        break missingId;
      }

      // Declared as a LinearLayout, so the layout must use exactly that class, or a subclass of
      // it, for this id.
      id = R.id.follower_count_linear_layout;
      LinearLayout followerCountLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (followerCountLinearLayout == null) {
        break missingId;
      }

      id = R.id.follower_count_text;
      TextView followerCountText = ViewBindings.findChildViewById(rootView, id);
      if (followerCountText == null) {
        break missingId;
      }

      id = R.id.following_count_caption_text;
      TextView followingCountCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (followingCountCaptionText == null) {
        break missingId;
      }

      id = R.id.following_count_text;
      TextView followingCountText = ViewBindings.findChildViewById(rootView, id);
      if (followingCountText == null) {
        break missingId;
      }

      id = R.id.location_text;
      TextView locationText = ViewBindings.findChildViewById(rootView, id);
      if (locationText == null) {
        break missingId;
      }

      id = R.id.mutual_icon;
      ImageView mutualIcon = ViewBindings.findChildViewById(rootView, id);
      if (mutualIcon == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.profile_edit_button;
      Button profileEditButton = ViewBindings.findChildViewById(rootView, id);
      if (profileEditButton == null) {
        break missingId;
      }

      id = R.id.protected_icon;
      ImageView protectedIcon = ViewBindings.findChildViewById(rootView, id);
      if (protectedIcon == null) {
        break missingId;
      }

      id = R.id.screen_name_text;
      TextView screenNameText = ViewBindings.findChildViewById(rootView, id);
      if (screenNameText == null) {
        break missingId;
      }

      id = R.id.send_dm_button;
      Button sendDmButton = ViewBindings.findChildViewById(rootView, id);
      if (sendDmButton == null) {
        break missingId;
      }

      id = R.id.send_mention_button;
      Button sendMentionButton = ViewBindings.findChildViewById(rootView, id);
      if (sendMentionButton == null) {
        break missingId;
      }

      id = R.id.toot_count_text;
      TextView tootCountText = ViewBindings.findChildViewById(rootView, id);
      if (tootCountText == null) {
        break missingId;
      }

      // This caption's id has the tweet name while the count beside it has the toot name; both
      // must match the layout as spelled.
      id = R.id.tweet_count_caption_text;
      TextView tweetCountCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (tweetCountCaptionText == null) {
        break missingId;
      }

      id = R.id.url_text;
      TextView urlText = ViewBindings.findChildViewById(rootView, id);
      if (urlText == null) {
        break missingId;
      }

      id = R.id.usericon_image_view;
      ImageView usericonImageView = ViewBindings.findChildViewById(rootView, id);
      if (usericonImageView == null) {
        break missingId;
      }

      id = R.id.verified_icon;
      ImageView verifiedIcon = ViewBindings.findChildViewById(rootView, id);
      if (verifiedIcon == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has succeeded, so a root of another class
      // throws ClassCastException here instead of the missing-view error.
      return new FragmentMstProfileBinding((ConstraintLayout) rootView, anotherButton,
          backgroundImageView, blockingIcon, createdDateText, descriptionText, fieldsTable,
          followButton, followedText, followerCountCaptionText, followerCountLinearLayout,
          followerCountText, followingCountCaptionText, followingCountText, locationText,
          mutualIcon, nameText, profileEditButton, protectedIcon, screenNameText, sendDmButton,
          sendMentionButton, tootCountText, tweetCountCaptionText, urlText, usericonImageView,
          verifiedIcon);
    }
    // Resolves the id to its full resource name, in the form package:id/name, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException with the resource name appended, e.g. "Missing required
    // view with ID: …:id/url_text".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
