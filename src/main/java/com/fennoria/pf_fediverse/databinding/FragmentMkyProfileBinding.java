/*
 * Maps the fragment_mky_profile layout, whose root must be a ConstraintLayout, onto 29 public
 * final view fields. inflate creates the tree without attaching it, optionally adds it to a
 * parent, and passes it to bind. bind looks up each id with ViewBindings.findChildViewById in a
 * fixed order. The first null result ends the lookup with a NullPointerException naming that id;
 * otherwise the private constructor fills every field. Callers then use the fields and getRoot
 * without any further view lookups.
 */
package com.fennoria.pf_fediverse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.pf_fediverse.R;

/**
 * Only bind creates instances, and only after all 29 lookups have returned views, so every public
 * field refers to a real view.
 */
@SuppressWarnings("ALL")
public final class FragmentMkyProfileBinding implements ViewBinding {
  
  /**
   * The root passed to bind, cast to ConstraintLayout; unlike the other fields it is private and
   * reached through getRoot.
   */
  private final ConstraintLayout rootView;
  
  /**
   * ScrollView
   * 
   * <p>
   * ScrollView01
   */
  public final ScrollView ScrollView01;
  
  /**
   * Buttons
   * 
   * <p>
   * another_button
   */
  public final Button anotherButton;
  
  /**
   * ImageView
   * 
   * <p>
   * background_image_view
   */
  public final ImageView backgroundImageView;
  
  /**
   * ImageView
   * 
   * <p>
   * blocking_icon
   */
  public final ImageView blockingIcon;
  
  /**
   * LinearLayout
   * 
   * <p>
   * count_linear_layout
   */
  public final LinearLayout countLinearLayout;
  
  /**
   * DateTime
   * 
   * <p>
   * created_date_text
   */
  public final TextView createdDateText;
  
  /**
   * Text
   * 
   * <p>
   * description_text
   */
  public final TextView descriptionText;
  
  /**
   * Table
   * 
   * <p>
   * fieldsTable
   */
  public final TableLayout fieldsTable;
  
  /**
   * Buttons
   * 
   * <p>
   * follow_button
   */
  public final Button followButton;
  
  /**
   * TextView
   * 
   * <p>
   * followed_text
   */
  public final TextView followedText;
  
  /**
   * TextView
   * 
   * <p>
   * follower_count_caption_text
   */
  public final TextView followerCountCaptionText;
  
  /**
   * LinearLayout
   * 
   * <p>
   * follower_count_linear_layout
   */
  public final LinearLayout followerCountLinearLayout;
  
  /**
   * Text
   * 
   * <p>
   * follower_count_text
   */
  public final TextView followerCountText;
  
  /**
   * TextView
   * 
   * <p>
   * following_count_caption_text
   */
  public final TextView followingCountCaptionText;
  
  /**
   * LinearLayout
   * 
   * <p>
   * following_count_linear_layout
   */
  public final LinearLayout followingCountLinearLayout;
  
  /**
   * Text
   * 
   * <p>
   * following_count_text
   */
  public final TextView followingCountText;
  
  /**
   * TextView
   * 
   * <p>
   * location_text
   */
  public final TextView locationText;
  
  /**
   * ImageView
   * 
   * <p>
   * mutual_icon
   */
  public final ImageView mutualIcon;
  
  /**
   * TextView
   * 
   * <p>
   * name_text
   */
  public final TextView nameText;
  
  /**
   * TextView
   * 
   * <p>
   * note_count_text
   */
  public final TextView noteCountText;
  
  /**
   * Buttons
   * 
   * <p>
   * profile_edit_button
   */
  public final Button profileEditButton;
  
  /**
   * ImageView
   * 
   * <p>
   * protected_icon
   */
  public final ImageView protectedIcon;
  
  /**
   * TextView
   * 
   * <p>
   * screen_name_text
   */
  public final TextView screenNameText;
  
  /**
   * Buttons
   * 
   * <p>
   * send_dm_button
   */
  public final Button sendDmButton;
  
  /**
   * Buttons
   * 
   * <p>
   * send_mention_button
   */
  public final Button sendMentionButton;
  
  /**
   * TextView
   * 
   * <p>
   * tweet_count_caption_text
   */
  public final TextView tweetCountCaptionText;
  
  /**
   * TextView
   * 
   * <p>
   * url_text
   */
  public final TextView urlText;
  
  /**
   * ImageView
   * 
   * <p>
   * usericon_image_view
   */
  public final ImageView usericonImageView;
  
  /**
   * ImageView
   * 
   * <p>
   * verified_icon
   */
  public final ImageView verifiedIcon;
  
  /**
   * Shortcut for a detached inflate: null parent and no attaching.
   */
  public static FragmentMkyProfileBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMkyProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout root itself; a non-null parent is
    // used only to generate layout params for that root.
    View view = inflater.inflate(R.layout.fragment_mky_profile, parent, false);
    // Attaching happens by hand after inflation so the returned binding still wraps the layout
    // root; a true flag needs a non-null parent or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Returns the same object bind received; calling this never repeats a lookup.
   */
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Many parameters share a type, such as TextView, ImageView and Button, so the compiler cannot
   * catch two of them being swapped; bind passes them in the declared order.
   */
  private FragmentMkyProfileBinding(ConstraintLayout rootView, ScrollView ScrollView01,
      Button anotherButton, ImageView backgroundImageView, ImageView blockingIcon,
      LinearLayout countLinearLayout, TextView createdDateText, TextView descriptionText,
      TableLayout fieldsTable, Button followButton, TextView followedText,
      TextView followerCountCaptionText, LinearLayout followerCountLinearLayout,
      TextView followerCountText, TextView followingCountCaptionText,
      LinearLayout followingCountLinearLayout, TextView followingCountText,
      TextView locationText, ImageView mutualIcon, TextView nameText, TextView noteCountText,
      Button profileEditButton, ImageView protectedIcon, TextView screenNameText,
      Button sendDmButton, Button sendMentionButton, TextView tweetCountCaptionText,
      TextView urlText, ImageView usericonImageView, ImageView verifiedIcon) {
    this.rootView = rootView;
    this.ScrollView01 = ScrollView01;
    this.anotherButton = anotherButton;
    this.backgroundImageView = backgroundImageView;
    this.blockingIcon = blockingIcon;
    this.countLinearLayout = countLinearLayout;
    this.createdDateText = createdDateText;
    this.descriptionText = descriptionText;
    this.fieldsTable = fieldsTable;
    this.followButton = followButton;
    this.followedText = followedText;
    this.followerCountCaptionText = followerCountCaptionText;
    this.followerCountLinearLayout = followerCountLinearLayout;
    this.followerCountText = followerCountText;
    this.followingCountCaptionText = followingCountCaptionText;
    this.followingCountLinearLayout = followingCountLinearLayout;
    this.followingCountText = followingCountText;
    this.locationText = locationText;
    this.mutualIcon = mutualIcon;
    this.nameText = nameText;
    this.noteCountText = noteCountText;
    this.profileEditButton = profileEditButton;
    this.protectedIcon = protectedIcon;
    this.screenNameText = screenNameText;
    this.sendDmButton = sendDmButton;
    this.sendMentionButton = sendMentionButton;
    this.tweetCountCaptionText = tweetCountCaptionText;
    this.urlText = urlText;
    this.usericonImageView = usericonImageView;
    this.verifiedIcon = verifiedIcon;
  }

  /**
   * Resolves 29 ids. Their order follows the ASCII order of the id names, which is also the order
   * of the constructor parameters and therefore decides which id is reported when several are
   * missing.
   */
  public static FragmentMkyProfileBinding bind(View rootView) {
    // Set before every lookup, so on a break it holds exactly the id that came back null.
    int id;
    // Each break leaves this labeled block, skips the return and falls to the throw below; nothing
    // after the failed lookup is checked.
    missingId: {
      // ScrollView01 comes first because uppercase letters sort before lowercase ones in ASCII.
      id = R.id.ScrollView01;
      ScrollView ScrollView01 = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = R.id.another_button;
      Button anotherButton = ViewBindings.findChildViewById(rootView, id);
      if (anotherButton == null) {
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

      id = R.id.count_linear_layout;
      LinearLayout countLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (countLinearLayout == null) {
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

      id = R.id.fieldsTable;
      TableLayout fieldsTable = ViewBindings.findChildViewById(rootView, id);
      if (fieldsTable == null) {
        break missingId;
      }

      // follow_button precedes followed_text because the underscore sorts before the letter e; if
      // both are missing, follow_button is the id reported.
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

      // The follower group needs its caption, layout and count text; losing any one of the three
      // fails the whole bind, not just that group.
      id = R.id.follower_count_caption_text;
      TextView followerCountCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (followerCountCaptionText == null) {
        break missingId;
      }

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

      // The following group has the same rule as the follower group above: caption, layout and
      // count text are each required.
      id = R.id.following_count_caption_text;
      TextView followingCountCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (followingCountCaptionText == null) {
        break missingId;
      }

      id = R.id.following_count_linear_layout;
      LinearLayout followingCountLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (followingCountLinearLayout == null) {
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

      id = R.id.note_count_text;
      TextView noteCountText = ViewBindings.findChildViewById(rootView, id);
      if (noteCountText == null) {
        break missingId;
      }

      // Buttons are held to the same rule as display views: a missing profile_edit_button aborts
      // binding like any other id.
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

      // This is the last of the 29 checks; getting past it means every required view was found.
      id = R.id.verified_icon;
      ImageView verifiedIcon = ViewBindings.findChildViewById(rootView, id);
      if (verifiedIcon == null) {
        break missingId;
      }

      // The arguments mirror the constructor's parameter order. Because several share a type,
      // putting two in the wrong place would still compile but would leave fields pointing at the
      // wrong views. The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentMkyProfileBinding((ConstraintLayout) rootView, ScrollView01, anotherButton,
          backgroundImageView, blockingIcon, countLinearLayout, createdDateText, descriptionText,
          fieldsTable, followButton, followedText, followerCountCaptionText,
          followerCountLinearLayout, followerCountText, followingCountCaptionText,
          followingCountLinearLayout, followingCountText, locationText, mutualIcon, nameText,
          noteCountText, profileEditButton, protectedIcon, screenNameText, sendDmButton,
          sendMentionButton, tweetCountCaptionText, urlText, usericonImageView, verifiedIcon);
    }
    // The message carries the id's package:type/entry name. For example, if both follow_button and
    // url_text are missing, the break happens at follow_button and the message ends with
    // id/follow_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
