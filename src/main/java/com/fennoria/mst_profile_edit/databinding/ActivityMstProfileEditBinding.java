/*
 * Gives typed access to the fourteen required child views of the activity_mst_profile_edit layout,
 * whose root must be a ConstraintLayout. inflate creates the view tree unattached, adds it to a
 * parent only when asked, and calls bind. bind resolves each id through
 * ViewFinder.findChildViewById and treats a null result as a missing view. The first missing id
 * stops the work with a NullPointerException that carries the id's resource name. Otherwise, the
 * private constructor stores every found view in a public final field.
 */
package com.fennoria.mst_profile_edit.databinding;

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

import androidx.constraintlayout.widget.ConstraintLayout;

import b5.Binding;
import b5.ViewFinder;

import com.fennoria.mst_profile_edit.R;

/**
 * Instances come only from bind, which calls the private constructor after all fourteen lookups
 * have returned non-null views.
 */
@SuppressWarnings("ALL")
public final class ActivityMstProfileEditBinding implements Binding {
  
  /**
   * The view given to bind, cast to ConstraintLayout; getRoot hands it out as this binding's root.
   */
  private final ConstraintLayout rootView;
  
  public final LinearLayout LinearLayout01;
  
  public final LinearLayout LinearLayout02;
  
  public final ScrollView ScrollView01;
  
  /**
   * Buttons
   * 
   * <p>
   * banner_image_button
   */
  public final Button bannerImageButton;
  
  /**
   * ImageView
   * 
   * <p>
   * banner_image_view
   */
  public final ImageView bannerImageView;
  
  /**
   * EditText
   * 
   * <p>
   * description_edit
   */
  public final EditText descriptionEdit;
  
  /**
   * TextView
   * 
   * <p>
   * description_text
   */
  public final TextView descriptionText;
  
  /**
   * ImageButton
   * 
   * <p>
   * emoji_picker_button
   */
  public final ImageButton emojiPickerButton;
  
  /**
   * Table
   * 
   * <p>
   * fieldsTable
   */
  public final TableLayout fieldsTable;
  
  /**
   * TextView
   * 
   * <p>
   * fieldsText
   */
  public final TextView fieldsText;
  
  /**
   * EditText
   * 
   * <p>
   * name_edit
   */
  public final EditText nameEdit;
  
  /**
   * Buttons
   * 
   * <p>
   * saveButton
   */
  public final Button saveButton;
  
  /**
   * TextView
   * 
   * <p>
   * screen_name_text
   */
  public final TextView screenNameText;
  
  /**
   * ImageView
   * 
   * <p>
   * usericon_image_view
   */
  public final ImageView usericonImageView;
  
  /**
   * Delegates with a null parent and attachToParent false, so the result is the detached layout
   * root with no parent-derived layout params.
   */
  public static ActivityMstProfileEditBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMstProfileEditBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is kept false so that the inflater returns the layout root rather than the
    // parent; the parent, when present, only shapes the layout params.
    View view = inflater.inflate(R.layout.activity_mst_profile_edit, parent, false);
    // Adding the view by hand keeps the returned view the layout root; passing true with a null
    // parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Stores the arguments without checks; bind guarantees that none of them is null.
   */
  private ActivityMstProfileEditBinding(ConstraintLayout rootView, LinearLayout LinearLayout01,
      LinearLayout LinearLayout02, ScrollView ScrollView01, Button bannerImageButton,
      ImageView bannerImageView, EditText descriptionEdit, TextView descriptionText,
      ImageButton emojiPickerButton, TableLayout fieldsTable, TextView fieldsText,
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

  /**
   * Walks the fourteen ids in the ASCII order of their names, with uppercase names such as
   * LinearLayout01 first, and in the same order as the constructor parameters.
   */
  public static ActivityMstProfileEditBinding bind(View rootView) {
    // Updated before each lookup so that the throw below can name the id that was not found.
    int id;
    // A break from this labeled block jumps past the return to the throw. If, for example,
    // fieldsTable and saveButton are both absent, the break happens at fieldsTable and the later
    // ids are not checked.
    missingId: {
      id = R.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewFinder.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.LinearLayout02;
      LinearLayout LinearLayout02 = ViewFinder.findChildViewById(rootView, id);
      if (LinearLayout02 == null) {
        break missingId;
      }

      id = R.id.ScrollView01;
      ScrollView ScrollView01 = ViewFinder.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = R.id.banner_image_button;
      Button bannerImageButton = ViewFinder.findChildViewById(rootView, id);
      if (bannerImageButton == null) {
        break missingId;
      }

      id = R.id.banner_image_view;
      ImageView bannerImageView = ViewFinder.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = R.id.description_edit;
      EditText descriptionEdit = ViewFinder.findChildViewById(rootView, id);
      if (descriptionEdit == null) {
        break missingId;
      }

      id = R.id.description_text;
      TextView descriptionText = ViewFinder.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      // This ImageButton lookup has the same rule as the rest: a null result aborts the whole bind
      // rather than leaving a null field.
      id = R.id.emoji_picker_button;
      ImageButton emojiPickerButton = ViewFinder.findChildViewById(rootView, id);
      if (emojiPickerButton == null) {
        break missingId;
      }

      id = R.id.fieldsTable;
      TableLayout fieldsTable = ViewFinder.findChildViewById(rootView, id);
      if (fieldsTable == null) {
        break missingId;
      }

      id = R.id.fieldsText;
      TextView fieldsText = ViewFinder.findChildViewById(rootView, id);
      if (fieldsText == null) {
        break missingId;
      }

      id = R.id.name_edit;
      EditText nameEdit = ViewFinder.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewFinder.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.screen_name_text;
      TextView screenNameText = ViewFinder.findChildViewById(rootView, id);
      if (screenNameText == null) {
        break missingId;
      }

      id = R.id.usericon_image_view;
      ImageView usericonImageView = ViewFinder.findChildViewById(rootView, id);
      if (usericonImageView == null) {
        break missingId;
      }

      // Only a complete pass reaches this; the ConstraintLayout cast throws ClassCastException
      // when the layout root is some other type.
      return new ActivityMstProfileEditBinding((ConstraintLayout) rootView, LinearLayout01,
          LinearLayout02, ScrollView01, bannerImageButton, bannerImageView, descriptionEdit,
          descriptionText, emojiPickerButton, fieldsTable, fieldsText, nameEdit, saveButton,
          screenNameText, usericonImageView);
    }
    // The message uses the id's full package:type/entry name, for example one ending in
    // id/fieldsTable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
