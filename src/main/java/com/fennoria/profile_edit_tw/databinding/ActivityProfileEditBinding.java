/*
 * Binds the profile-edit layout to typed view references. inflate builds the view tree from
 * R.layout.activity_profile_edit and hands its root to bind. bind looks up twelve child views by
 * id and passes them, with the root, to the private constructor. A missing child stops binding
 * with a NullPointerException that names the first absent id, so a returned instance never holds a
 * null field. Callers take getRoot() as the screen's view and use the public final fields for the
 * form's texts, images and buttons.
 */
package com.fennoria.profile_edit_tw.databinding;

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

import com.fennoria.profile_edit_tw.R;

public final class ActivityProfileEditBinding implements ViewBinding {
  /**
   * The same object that bind received, cast to LinearLayout. getRoot() returns it, and it is
   * never looked up among the children.
   */
  private final LinearLayout rootView;

  /**
   * Field names keep the ids' spelling when the id is already camel case, as with LinearLayout01
   * and saveButton. Snake_case ids such as banner_image_view become bannerImageView.
   */
  @NonNull public final LinearLayout LinearLayout01;
  @NonNull public final ScrollView ScrollView01;
  @NonNull public final Button bannerImageButton;
  @NonNull public final ImageView bannerImageView;
  @NonNull public final EditText descriptionEdit;
  @NonNull public final TextView descriptionText;
  @NonNull public final EditText locationEdit;
  @NonNull public final EditText nameEdit;
  @NonNull public final Button saveButton;
  @NonNull public final TextView screenNameText;
  @NonNull public final EditText urlEdit;
  @NonNull public final ImageView usericonImageView;

  private ActivityProfileEditBinding(
      @NonNull LinearLayout rootView,
      @NonNull LinearLayout linearLayout01,
      @NonNull ScrollView scrollView01,
      @NonNull Button bannerImageButton,
      @NonNull ImageView bannerImageView,
      @NonNull EditText descriptionEdit,
      @NonNull TextView descriptionText,
      @NonNull EditText locationEdit,
      @NonNull EditText nameEdit,
      @NonNull Button saveButton,
      @NonNull TextView screenNameText,
      @NonNull EditText urlEdit,
      @NonNull ImageView usericonImageView) {
    this.rootView = rootView;
    this.LinearLayout01 = linearLayout01;
    this.ScrollView01 = scrollView01;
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
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root rather than parent. A
    // non-null parent still supplies the root's layout params, and attaching is done by hand
    // below.
    final View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileEditBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block, which skips the return and falls through
    // to the throw below. id still holds the id that was being searched, so the message names that
    // view.
    missingId:
    {
      // Lookups run in the alphabetical order of field names. If several views are absent, only
      // the first in this order is reported: with both name_edit and url_edit gone, the message
      // names name_edit.
      id = R.id.LinearLayout01;
      LinearLayout linearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout01 == null) {
        break missingId;
      }

      id = R.id.ScrollView01;
      ScrollView scrollView01 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView01 == null) {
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

      // The cast needs the layout's root to be a LinearLayout. Any other root type throws
      // ClassCastException even when all twelve children were found.
      return new ActivityProfileEditBinding(
          (LinearLayout) rootView,
          linearLayout01,
          scrollView01,
          bannerImageButton,
          bannerImageView,
          descriptionEdit,
          descriptionText,
          locationEdit,
          nameEdit,
          saveButton,
          screenNameText,
          urlEdit,
          usericonImageView);
    }
    // getResourceName turns the int id into a readable name of the form package:id/entry, for
    // example one ending in id/url_edit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
