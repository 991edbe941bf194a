/*
 * Binds the profile-edit screen. inflate expands the layout and passes its root to bind, which
 * resolves fourteen child views by ID in a fixed order and stores them in final fields. If any
 * lookup fails, bind stops at the first missing one and throws a NullPointerException naming that
 * resource. A binding that is returned therefore has every field non-null. The root is a
 * ConstraintLayout exposed through getRoot.
 */
package com.fennoria.mky_profile_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.mky_profile_edit.R;

@SuppressWarnings("all")
public final class ActivityMkyProfileEditBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts its argument to ConstraintLayout, so the layout's root view
   * must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final LinearLayout LinearLayout02;

  @NonNull
  public final ScrollView ScrollView01;

  /**
   * Declared as a plain Button, while emojiPickerButton is an ImageButton. Each field's type must
   * match the view class in the layout, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final Button bannerImageButton;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final EditText descriptionEdit;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final ImageButton emojiPickerButton;

  @NonNull
  public final TableLayout fieldsTable;

  @NonNull
  public final TextView fieldsText;

  @NonNull
  public final EditText nameEdit;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView screenNameText;

  @NonNull
  public final ImageView usericonImageView;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded, so callers cannot
   * obtain a binding with missing views.
   */
  private ActivityMkyProfileEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout LinearLayout01, @NonNull LinearLayout LinearLayout02,
      @NonNull ScrollView ScrollView01, @NonNull Button bannerImageButton,
      @NonNull ImageView bannerImageView, @NonNull EditText descriptionEdit,
      @NonNull TextView descriptionText, @NonNull ImageButton emojiPickerButton,
      @NonNull TableLayout fieldsTable, @NonNull TextView fieldsText, @NonNull EditText nameEdit,
      @NonNull Button saveButton, @NonNull TextView screenNameText,
      @NonNull ImageView usericonImageView) {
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
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMkyProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMkyProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater so that parent only supplies layout params. The view is added
    // below when attachToParent is set, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_mky_profile_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMkyProfileEditBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the ID that was not found.
    // Lookups run top to bottom and stop at the first miss. For example, if the layout lacks both
    // description views, only description_edit is reported because it is checked first.
    missingId: {
      id = R.id.LinearLayout01;
      // findChildViewById searches below rootView, not rootView itself. Views nested inside
      // ScrollView01 or the LinearLayouts are found, but the root's own ID is never matched.
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.LinearLayout02;
      LinearLayout LinearLayout02 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout02 == null) {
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

      id = R.id.emoji_picker_button;
      ImageButton emojiPickerButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiPickerButton == null) {
        break missingId;
      }

      id = R.id.fieldsTable;
      TableLayout fieldsTable = ViewBindings.findChildViewById(rootView, id);
      if (fieldsTable == null) {
        break missingId;
      }

      id = R.id.fieldsText;
      TextView fieldsText = ViewBindings.findChildViewById(rootView, id);
      if (fieldsText == null) {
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

      id = R.id.usericon_image_view;
      ImageView usericonImageView = ViewBindings.findChildViewById(rootView, id);
      if (usericonImageView == null) {
        break missingId;
      }

      // The root cast happens only after all children are found, so a wrong root type surfaces as
      // a ClassCastException rather than as the missing-view error.
      return new ActivityMkyProfileEditBinding((ConstraintLayout) rootView, LinearLayout01,
          LinearLayout02, ScrollView01, bannerImageButton, bannerImageView, descriptionEdit,
          descriptionText, emojiPickerButton, fieldsTable, fieldsText, nameEdit, saveButton,
          screenNameText, usericonImageView);
    }
    // getResourceName yields the full package:type/name string, which is appended to the message.
    // The thrown NullPointerException propagates out through inflate to its caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
