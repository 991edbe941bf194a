/*
 * Inflates or wraps the activity_custom_emoji_picker layout and gathers its fifteen required child
 * views into one object with final fields. Both inflate overloads end in bind. bind looks up each
 * view by id in a fixed order. It then either builds the binding through the private constructor
 * or throws an error naming the first id it could not find. Because the constructor is private and
 * bind calls it only after every lookup succeeds, each instance holds non-null references to all
 * its views. Its root is always the ConstraintLayout passed to bind.
 */
package com.fennoria.custom_emoji_picker.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fennoria.custom_emoji_picker.CustomEmojiPickerViewPager;
import com.fennoria.custom_emoji_picker.FixedImageView;
import com.fennoria.custom_emoji_picker.R;
import com.viewpagerindicator.TabPageIndicator;

public final class ActivityCustomEmojiPickerBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot, whose ConstraintLayout return type narrows the View
   * that ViewBinding declares.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout LinearLayoutForPreview;

  @NonNull
  public final FloatingActionButton checkFab;

  @NonNull
  public final ImageButton deleteImageButton;

  /**
   * The eight image fields are found by the ids image1 through image8, in that order. No array
   * groups them, so code that handles them together must name each one.
   */
  @NonNull
  public final FixedImageView image1;

  @NonNull
  public final FixedImageView image2;

  @NonNull
  public final FixedImageView image3;

  @NonNull
  public final FixedImageView image4;

  @NonNull
  public final FixedImageView image5;

  @NonNull
  public final FixedImageView image6;

  @NonNull
  public final FixedImageView image7;

  @NonNull
  public final FixedImageView image8;

  @NonNull
  public final TabPageIndicator indicator;

  @NonNull
  public final CustomEmojiPickerViewPager pager;

  @NonNull
  public final EditText searchEdit;

  @NonNull
  public final FloatingActionButton unicodeEmojiFab;

  private ActivityCustomEmojiPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout LinearLayoutForPreview, @NonNull FloatingActionButton checkFab,
      @NonNull ImageButton deleteImageButton, @NonNull FixedImageView image1,
      @NonNull FixedImageView image2, @NonNull FixedImageView image3, @NonNull FixedImageView image4,
      @NonNull FixedImageView image5, @NonNull FixedImageView image6, @NonNull FixedImageView image7,
      @NonNull FixedImageView image8, @NonNull TabPageIndicator indicator,
      @NonNull CustomEmojiPickerViewPager pager, @NonNull EditText searchEdit,
      @NonNull FloatingActionButton unicodeEmojiFab) {
    this.rootView = rootView;
    this.LinearLayoutForPreview = LinearLayoutForPreview;
    this.checkFab = checkFab;
    this.deleteImageButton = deleteImageButton;
    this.image1 = image1;
    this.image2 = image2;
    this.image3 = image3;
    this.image4 = image4;
    this.image5 = image5;
    this.image6 = image6;
    this.image7 = image7;
    this.image8 = image8;
    this.indicator = indicator;
    this.pager = pager;
    this.searchEdit = searchEdit;
    this.unicodeEmojiFab = unicodeEmojiFab;
  }

  /**
   * Returns the same ConstraintLayout that bind received, not a copy or a fresh inflation.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container
   * and the caller decides where to add getRoot().
   */
  @NonNull
  public static ActivityCustomEmojiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent with attachToRoot false. This lets parent supply layout params while
   * inflate still returns the layout's own root rather than parent. Attaching happens afterwards
   * through addView. With attachToParent true, parent must not be null, because addView is called
   * on it directly.
   */
  @NonNull
  public static ActivityCustomEmojiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_custom_emoji_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing, the throw happens with root already
    // added to parent.
    return bind(root);
  }

  /**
   * Wraps a view that already holds this layout. rootView must be a ConstraintLayout, or the cast
   * in the final return throws ClassCastException.
   */
  @NonNull
  public static ActivityCustomEmojiPickerBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    // A labeled block lets any failed lookup break straight to the error path with id still set to
    // the id that failed. Control never falls out of the block normally, because its last
    // statement returns.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing, the first one here is
      // the one named. For example, if both checkFab and pager are absent, the message names
      // checkFab.
      id = R.id.LinearLayoutForPreview;
      RelativeLayout LinearLayoutForPreview = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayoutForPreview == null) {
        break missingId;
      }

      id = R.id.checkFab;
      FloatingActionButton checkFab = ViewBindings.findChildViewById(rootView, id);
      if (checkFab == null) {
        break missingId;
      }

      id = R.id.deleteImageButton;
      ImageButton deleteImageButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteImageButton == null) {
        break missingId;
      }

      id = R.id.image1;
      FixedImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.image2;
      FixedImageView image2 = ViewBindings.findChildViewById(rootView, id);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.image3;
      FixedImageView image3 = ViewBindings.findChildViewById(rootView, id);
      if (image3 == null) {
        break missingId;
      }

      id = R.id.image4;
      FixedImageView image4 = ViewBindings.findChildViewById(rootView, id);
      if (image4 == null) {
        break missingId;
      }

      id = R.id.image5;
      FixedImageView image5 = ViewBindings.findChildViewById(rootView, id);
      if (image5 == null) {
        break missingId;
      }

      id = R.id.image6;
      FixedImageView image6 = ViewBindings.findChildViewById(rootView, id);
      if (image6 == null) {
        break missingId;
      }

      id = R.id.image7;
      FixedImageView image7 = ViewBindings.findChildViewById(rootView, id);
      if (image7 == null) {
        break missingId;
      }

      id = R.id.image8;
      FixedImageView image8 = ViewBindings.findChildViewById(rootView, id);
      if (image8 == null) {
        break missingId;
      }

      id = R.id.indicator;
      TabPageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      CustomEmojiPickerViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The field is searchEdit but the layout id is search_edit; the id, not the field name, must
      // match the XML.
      id = R.id.search_edit;
      EditText searchEdit = ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      id = R.id.unicodeEmojiFab;
      FloatingActionButton unicodeEmojiFab = ViewBindings.findChildViewById(rootView, id);
      if (unicodeEmojiFab == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups have succeeded, so no argument here is null.
      return new ActivityCustomEmojiPickerBinding((ConstraintLayout) rootView,
          LinearLayoutForPreview, checkFab, deleteImageButton, image1, image2, image3, image4,
          image5, image6, image7, image8, indicator, pager, searchEdit, unicodeEmojiFab);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException carrying that name, so no binding with a
    // null field is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
