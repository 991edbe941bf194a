/*
 * Wraps the fragment_profile layout so callers get typed, final references to its 31 child views
 * plus the root ConstraintLayout. inflate turns the layout into a view tree and passes it to bind,
 * which looks up every required view by its R_2.id value in a fixed order. The binding is built
 * only when all of them are found. The lookups are nested, so one missing view stops the chain,
 * and the shared local id still holds that view's identifier, which the final lines turn into a
 * resource name for the exception.
 */
package com.fennoria.pf_tw.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.pf_tw.R_2;

/**
 * Implements androidx ViewBinding; the getRoot contract is met by returning the ConstraintLayout
 * that bind received.
 */
public final class FragmentProfileBinding implements ViewBinding {
    /**
     * Each public view field is assigned once in the constructor and is never null, because bind
     * calls the constructor only after every lookup has returned a non-null view.
     */
    public final ScrollView ScrollView01;
    public final Button anotherButton;
    public final ImageView backgroundImageView;
    public final ImageView blockingIcon;
    public final LinearLayout countLinearLayout;
    public final TextView createdDateText;
    public final TextView descriptionText;
    public final TextView favoriteCountCaptionText;
    public final LinearLayout favoriteCountLinearLayout;
    public final TextView favoriteCountText;
    public final Button followButton;
    public final TextView followedText;
    public final TextView followerCountCaptionText;
    public final LinearLayout followerCountLinearLayout;
    public final TextView followerCountText;
    public final TextView followingCountCaptionText;
    public final LinearLayout followingCountLinearLayout;
    public final TextView followingCountText;
    public final TextView locationText;
    public final ImageView mutualIcon;
    public final TextView nameText;
    public final Button profileEditButton;
    public final ImageView protectedIcon;
    public final TextView screenNameText;
    public final Button sendDmButton;
    public final Button sendMentionButton;
    public final TextView tweetCountCaptionText;
    public final TextView tweetCountText;
    public final TextView urlText;
    public final ImageView usericonImageView;
    public final ImageView verifiedIcon;
    /**
     * Kept private and exposed only through getRoot, which returns it with its narrower
     * ConstraintLayout type.
     */
    private final ConstraintLayout rootView;

    /**
     * Private so that bind is the only way to build a binding. The argument order must match the
     * call in bind exactly: many parameters share a type such as TextView or Button, so swapping
     * two of them would still compile and bind the wrong views.
     */
    private FragmentProfileBinding(ConstraintLayout rootView, ScrollView scrollView01, Button anotherButton, ImageView backgroundImageView, ImageView blockingIcon, LinearLayout countLinearLayout, TextView createdDateText, TextView descriptionText, TextView favoriteCountCaptionText, LinearLayout favoriteCountLinearLayout, TextView favoriteCountText, Button followButton, TextView followedText, TextView followerCountCaptionText, LinearLayout followerCountLinearLayout, TextView followerCountText, TextView followingCountCaptionText, LinearLayout followingCountLinearLayout, TextView followingCountText, TextView locationText, ImageView mutualIcon, TextView nameText, Button profileEditButton, ImageView protectedIcon, TextView screenNameText, Button sendDmButton, Button sendMentionButton, TextView tweetCountCaptionText, TextView tweetCountText, TextView urlText, ImageView usericonImageView, ImageView verifiedIcon) {
        this.rootView = rootView;
        this.ScrollView01 = scrollView01;
        this.anotherButton = anotherButton;
        this.backgroundImageView = backgroundImageView;
        this.blockingIcon = blockingIcon;
        this.countLinearLayout = countLinearLayout;
        this.createdDateText = createdDateText;
        this.descriptionText = descriptionText;
        this.favoriteCountCaptionText = favoriteCountCaptionText;
        this.favoriteCountLinearLayout = favoriteCountLinearLayout;
        this.favoriteCountText = favoriteCountText;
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
        this.profileEditButton = profileEditButton;
        this.protectedIcon = protectedIcon;
        this.screenNameText = screenNameText;
        this.sendDmButton = sendDmButton;
        this.sendMentionButton = sendMentionButton;
        this.tweetCountCaptionText = tweetCountCaptionText;
        this.tweetCountText = tweetCountText;
        this.urlText = urlText;
        this.usericonImageView = usericonImageView;
        this.verifiedIcon = verifiedIcon;
    }

    /**
     * Returns the same root that bind was given; the covariant ConstraintLayout return type spares
     * callers their own cast.
     */
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes a null parent and false, so the inflated root comes back detached and its layout
     * parameters are not resolved against any container; the caller must add getRoot to a parent
     * itself.
     */
    public static FragmentProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToParent false, because attaching through the inflater would
     * return the parent rather than the layout root that bind needs. When attachToParent is true,
     * parent must be non-null or the addView call throws a NullPointerException.
     */
    public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R_2.layout.fragment_profile, parent, false);
        // Added after inflation, so the view becomes the last child of parent; the binding is
        // built from root in either case.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every lookup follows the same steps: store the id in the shared local, search, cast, and go
     * one level deeper only on a non-null result. The order follows the declared id order,
     * alphabetical by resource name, so an error reports the first missing view in that order, not
     * necessarily the only one.
     */
    public static FragmentProfileBinding bind(View rootView) {
        // id is declared once and reassigned before each lookup; that single variable is what lets
        // the one throw at the end report whichever lookup failed.
        int id = R_2.id.ScrollView01;
        // A view whose id matches but whose class is not ScrollView throws ClassCastException here
        // instead of the missing-view error; every cast below behaves the same way.
        ScrollView scrollView01 = (ScrollView) ViewBindings.findChildViewById(rootView, id);
        if (scrollView01 != null) {
            id = R_2.id.another_button;
            // Worked case: if ScrollView01 is found but another_button is not, id now holds
            // R_2.id.another_button. The next if is false, no deeper lookup runs, and control
            // falls through every closing brace to the throw with that id.
            Button anotherButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (anotherButton != null) {
                id = R_2.id.background_image_view;
                ImageView backgroundImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (backgroundImageView != null) {
                    id = R_2.id.blocking_icon;
                    ImageView blockingIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (blockingIcon != null) {
                        id = R_2.id.count_linear_layout;
                        // Container layouts are required just like the text views, so a layout
                        // variant that lacks this LinearLayout fails bind even if the views placed
                        // inside it exist.
                        LinearLayout countLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (countLinearLayout != null) {
                            id = R_2.id.created_date_text;
                            TextView createdDateText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (createdDateText != null) {
                                id = R_2.id.description_text;
                                TextView descriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (descriptionText != null) {
                                    id = R_2.id.favorite_count_caption_text;
                                    TextView favoriteCountCaptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (favoriteCountCaptionText != null) {
                                        id = R_2.id.favorite_count_linear_layout;
                                        LinearLayout favoriteCountLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (favoriteCountLinearLayout != null) {
                                            id = R_2.id.favorite_count_text;
                                            TextView favoriteCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (favoriteCountText != null) {
                                                id = R_2.id.follow_button;
                                                // Buttons are only looked up here; bind attaches no
                                                // listeners, so click handling is left to whatever
                                                // code holds the binding.
                                                Button followButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                if (followButton != null) {
                                                    id = R_2.id.followed_text;
                                                    TextView followedText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (followedText != null) {
                                                        id = R_2.id.follower_count_caption_text;
                                                        TextView followerCountCaptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (followerCountCaptionText != null) {
                                                            id = R_2.id.follower_count_linear_layout;
                                                            LinearLayout followerCountLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                            if (followerCountLinearLayout != null) {
                                                                id = R_2.id.follower_count_text;
                                                                TextView followerCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (followerCountText != null) {
                                                                    id = R_2.id.following_count_caption_text;
                                                                    TextView followingCountCaptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (followingCountCaptionText != null) {
                                                                        id = R_2.id.following_count_linear_layout;
                                                                        LinearLayout followingCountLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                        if (followingCountLinearLayout != null) {
                                                                            id = R_2.id.following_count_text;
                                                                            TextView followingCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (followingCountText != null) {
                                                                                id = R_2.id.location_text;
                                                                                TextView locationText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                if (locationText != null) {
                                                                                    id = R_2.id.mutual_icon;
                                                                                    ImageView mutualIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (mutualIcon != null) {
                                                                                        id = R_2.id.name_text;
                                                                                        TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (nameText != null) {
                                                                                            id = R_2.id.profile_edit_button;
                                                                                            Button profileEditButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (profileEditButton != null) {
                                                                                                id = R_2.id.protected_icon;
                                                                                                ImageView protectedIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (protectedIcon != null) {
                                                                                                    id = R_2.id.screen_name_text;
                                                                                                    TextView screenNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (screenNameText != null) {
                                                                                                        id = R_2.id.send_dm_button;
                                                                                                        // There is no optional branch anywhere in the chain,
                                                                                                        // so a layout variant that drops any single id, such
                                                                                                        // as send_dm_button, can never be bound by this
                                                                                                        // class.
                                                                                                        Button sendDmButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (sendDmButton != null) {
                                                                                                            id = R_2.id.send_mention_button;
                                                                                                            Button sendMentionButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (sendMentionButton != null) {
                                                                                                                id = R_2.id.tweet_count_caption_text;
                                                                                                                TextView tweetCountCaptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (tweetCountCaptionText != null) {
                                                                                                                    id = R_2.id.tweet_count_text;
                                                                                                                    TextView tweetCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (tweetCountText != null) {
                                                                                                                        id = R_2.id.url_text;
                                                                                                                        TextView urlText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (urlText != null) {
                                                                                                                            id = R_2.id.usericon_image_view;
                                                                                                                            ImageView usericonImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (usericonImageView != null) {
                                                                                                                                id = R_2.id.verified_icon;
                                                                                                                                // This is the deepest possible miss: if
                                                                                                                                // verified_icon is absent, all thirty earlier views
                                                                                                                                // were found and are then discarded when the method
                                                                                                                                // throws.
                                                                                                                                ImageView verifiedIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (verifiedIcon != null) {
                                                                                                                                    // Reached only when all 31 lookups succeed. rootView
                                                                                                                                    // is cast to ConstraintLayout here, so a tree whose
                                                                                                                                    // root has another type passes every lookup and then
                                                                                                                                    // fails with ClassCastException.
                                                                                                                                    return new FragmentProfileBinding((ConstraintLayout) rootView, scrollView01, anotherButton, backgroundImageView, blockingIcon, countLinearLayout, createdDateText, descriptionText, favoriteCountCaptionText, favoriteCountLinearLayout, favoriteCountText, followButton, followedText, followerCountCaptionText, followerCountLinearLayout, followerCountText, followingCountCaptionText, followingCountLinearLayout, followingCountText, locationText, mutualIcon, nameText, profileEditButton, protectedIcon, screenNameText, sendDmButton, sendMentionButton, tweetCountCaptionText, tweetCountText, urlText, usericonImageView, verifiedIcon);
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached after any failed lookup, since every if falls through to this point. id holds
        // the identifier of that lookup, and getResourceName turns it into a package:type/name
        // string; an id unknown to the resources would make this call throw
        // Resources.NotFoundException instead.
        String resourceName = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly bound object;
        // for a missing another_button, the message is the fixed prefix followed by that id's full
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
