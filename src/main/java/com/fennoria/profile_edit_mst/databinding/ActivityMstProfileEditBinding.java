/*
 * Wraps the Mst profile edit screen layout. inflate creates the view tree, and bind searches it
 * once for each required child by id. The binding keeps direct references to those views and to
 * the ConstraintLayout root. Code either calls inflate, or calls bind on a tree inflated by other
 * means. In both cases every public field is non-null after a successful build, since bind throws
 * before the constructor when any view is absent.
 */
package com.fennoria.profile_edit_mst.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fennoria.profile_edit_mst.ProfileEditMstResources;

/**
 * Fixed after construction: every view reference is final and assigned only in the private
 * constructor, which is called only from bind.
 */
public final class ActivityMstProfileEditBinding implements ViewBinding {
  /**
   * Root of the bound tree, handed out by getRoot so the caller can show the whole screen.
   */
  private final ConstraintLayout rootView;

  public final LinearLayout LinearLayout01;

  public final LinearLayout LinearLayout02;

  public final ScrollView ScrollView01;

  public final Button bannerImageButton;

  public final ImageView bannerImageView;

  public final EditText descriptionEdit;

  public final TextView descriptionText;

  public final MaterialButton emojiPickerButton;

  public final TableLayout fieldsTable;

  public final TextView fieldsText;

  public final EditText nameEdit;

  public final Button saveButton;

  public final TextView screenNameText;

  public final ImageView usericonImageView;

  private ActivityMstProfileEditBinding(ConstraintLayout rootView, LinearLayout LinearLayout01,
      LinearLayout LinearLayout02, ScrollView ScrollView01, Button bannerImageButton,
      ImageView bannerImageView, EditText descriptionEdit, TextView descriptionText,
      MaterialButton emojiPickerButton, TableLayout fieldsTable, TextView fieldsText,
      EditText nameEdit, Button saveButton, TextView screenNameText, ImageView usericonImageView) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.LinearLayout02 = LinearLayout02;
    this.ScrollView01 = ScrollView01;
    this.bannerImageButton = bannerImageButton;
    this.bannerImageView = bannerImageView;
    this.descriptionEdit = descriptionEdit;
    this.descriptionText = descriptionText;
    this.emojiPickerButton = emojiPickerButton;
    this.fieldsTable = fieldsTable;
    this.fieldsText = fieldsText;
    this.nameEdit = nameEdit;
    this.saveButton = saveButton;
    this.screenNameText = screenNameText;
    this.usericonImageView = usericonImageView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, so layout_ attributes on the layout's root
   * element are not resolved against a container.
   */
  public static ActivityMstProfileEditBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Gives the parent to the inflater so layout parameters come from it, yet always passes attach
   * false and calls addView itself when attachToParent is true. That way root stays the layout's
   * own root instead of the parent, which inflate would return on attaching. A null parent
   * combined with attachToParent true throws a NullPointerException at addView.
   */
  public static ActivityMstProfileEditBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(ProfileEditMstResources.layout.activity_mst_profile_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds every required view in a set order and casts it to its field type. A view of another
   * type causes ClassCastException, as does a root that is not a ConstraintLayout at the final
   * cast.
   */
  public static ActivityMstProfileEditBinding bind(View rootView) {
    // Assigned before every lookup, so after a break it holds the id of the first view not found.
    int id;
    // Labeled block: a break skips the return and lands on the error path below, so the
    // constructor runs only if all lookups succeeded.
    missingId: {
      id = ProfileEditMstResources.id.LinearLayout01;
      LinearLayout LinearLayout01 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.LinearLayout02;
      LinearLayout LinearLayout02 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout02 == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.ScrollView01;
      ScrollView ScrollView01 = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.banner_image_button;
      Button bannerImageButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (bannerImageButton == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.banner_image_view;
      ImageView bannerImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.description_edit;
      EditText descriptionEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (descriptionEdit == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.description_text;
      TextView descriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.emoji_picker_button;
      MaterialButton emojiPickerButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (emojiPickerButton == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.fieldsTable;
      TableLayout fieldsTable = (TableLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldsTable == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.fieldsText;
      TextView fieldsText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fieldsText == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.name_edit;
      EditText nameEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.saveButton;
      Button saveButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.screen_name_text;
      TextView screenNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (screenNameText == null) {
        break missingId;
      }

      id = ProfileEditMstResources.id.usericon_image_view;
      ImageView usericonImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (usericonImageView == null) {
        break missingId;
      }

      return new ActivityMstProfileEditBinding((ConstraintLayout) rootView, LinearLayout01,
          LinearLayout02, ScrollView01, bannerImageButton, bannerImageView, descriptionEdit,
          descriptionText, emojiPickerButton, fieldsTable, fieldsText, nameEdit, saveButton,
          screenNameText, usericonImageView);
    }
    // Converts the id to its resource name, in package:type/entry form, for the message. For
    // example, if LinearLayout01 and LinearLayout02 are found but ScrollView01 is not, id holds
    // ScrollView01's value and the message names that entry. getResourceName throws on its own if
    // the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
