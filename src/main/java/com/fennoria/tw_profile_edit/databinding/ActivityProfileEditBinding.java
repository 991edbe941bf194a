/*
 * Holds typed references to the profile-edit layout's views, including the banner and user icon
 * images and the name, location, URL and description fields. inflate creates the tree from the
 * layout resource and may add it to a parent before handing the root to bind. bind resolves twelve
 * child views by id in declaration order and either builds an instance from them or fails on the
 * first one not found, reporting its resource name. Fields are final and set once, so a bound
 * instance never changes which views it points to.
 */
package com.fennoria.tw_profile_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.tw_profile_edit.R;

public final class ActivityProfileEditBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed through getRoot; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final ScrollView ScrollView01;

  @NonNull
  public final Button bannerImageButton;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final EditText descriptionEdit;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final EditText locationEdit;

  @NonNull
  public final EditText nameEdit;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView screenNameText;

  @NonNull
  public final EditText urlEdit;

  @NonNull
  public final ImageView usericonImageView;

  /**
   * Only bind calls this, after every view argument has been found.
   */
  private ActivityProfileEditBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout01, @NonNull ScrollView ScrollView01,
      @NonNull Button bannerImageButton, @NonNull ImageView bannerImageView,
      @NonNull EditText descriptionEdit, @NonNull TextView descriptionText,
      @NonNull EditText locationEdit, @NonNull EditText nameEdit, @NonNull Button saveButton,
      @NonNull TextView screenNameText, @NonNull EditText urlEdit,
      @NonNull ImageView usericonImageView) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.ScrollView01 = ScrollView01;
    this.bannerImageButton = bannerImageButton;
    this.bannerImageView = bannerImageView;
    this.descriptionEdit = descriptionEdit;
    this.descriptionText = descriptionText;
    this.locationEdit = locationEdit;
    this.nameEdit = nameEdit;
    this.saveButton = saveButton;
    this.screenNameText = screenNameText;
    this.urlEdit = urlEdit;
    this.usericonImageView = usericonImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent, so nothing is attached and the root is returned on
    // its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here because with true the inflater would return parent instead of the new
    // root, which bind could not use; parent still lends its layout parameters to the root.
    View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
    if (attachToParent) {
      // Precondition: parent is non-null when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so a break leaves it holding the missing view's id: with
    // url_edit absent, ten lookups pass, id becomes R.id.url_edit, the lookup returns null and the
    // exception names it.
    missingId: {
      id = R.id.LinearLayout01;
      // Returns null rather than throwing when the id is not found under the root.
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.ScrollView01;
      ScrollView ScrollView01 = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = R.id.banner_image_button;
      Button bannerImageButton = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageButton == null) {
        break missingId;
      }

      id = R.id.banner_image_view;
      ImageView bannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = R.id.description_edit;
      EditText descriptionEdit = ViewBindings.findChildViewById(rootView, id);
      if (descriptionEdit == null) {
        break missingId;
      }

      id = R.id.description_text;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.location_edit;
      EditText locationEdit = ViewBindings.findChildViewById(rootView, id);
      if (locationEdit == null) {
        break missingId;
      }

      id = R.id.name_edit;
      EditText nameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.screen_name_text;
      TextView screenNameText = ViewBindings.findChildViewById(rootView, id);
      if (screenNameText == null) {
        break missingId;
      }

      id = R.id.url_edit;
      EditText urlEdit = ViewBindings.findChildViewById(rootView, id);
      if (urlEdit == null) {
        break missingId;
      }

      id = R.id.usericon_image_view;
      ImageView usericonImageView = ViewBindings.findChildViewById(rootView, id);
      if (usericonImageView == null) {
        break missingId;
      }

      // Runs only when all twelve views were found; a root that is not a LinearLayout fails here
      // with ClassCastException.
      return new ActivityProfileEditBinding((LinearLayout) rootView, LinearLayout01, ScrollView01,
          bannerImageButton, bannerImageView, descriptionEdit, descriptionText, locationEdit,
          nameEdit, saveButton, screenNameText, urlEdit, usericonImageView);
    }
    // Converts the id to its full resource name so the message is readable rather than a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time instead of leaving a null field to break later code.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
