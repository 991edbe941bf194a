/*
 * Wraps the activity_gallery_image_picker layout so callers reach its LinearLayout root and six
 * required child views as typed final fields. Both inflate overloads build the view tree and pass
 * its root to bind, which looks up each child by id in a fixed order. The binding is created only
 * when every lookup succeeds. The first missing view ends the search and makes bind throw, so a
 * returned binding never holds a null view.
 */
package com.fennoria.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.fennoria.gallery.GalleryResources;

public final class ActivityGalleryImagePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final Button okButton;

  @NonNull
  public final MaterialToolbar toolbar1;

  private ActivityGalleryImagePickerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout01, @NonNull Button cancelButton,
      @NonNull LinearLayout mainContent, @NonNull View myListDivider, @NonNull Button okButton,
      @NonNull MaterialToolbar toolbar1) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.cancelButton = cancelButton;
    this.mainContent = mainContent;
    this.myListDivider = myListDivider;
    this.okButton = okButton;
    this.toolbar1 = toolbar1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryImagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the layout's own root comes back for bind. The parent only
    // supplies layout params here and is attached just below.
    View root = inflater.inflate(GalleryResources.layout.activity_gallery_image_picker, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryImagePickerBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose view
    // was not found.
    int id;
    missingId: {
      // Each id is set before its lookup, so the first absent view in this order is the one
      // reported. If both cancel_button and ok_button are missing, the message names
      // cancel_button.
      id = GalleryResources.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = GalleryResources.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = GalleryResources.id.mainContent;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = GalleryResources.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = GalleryResources.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = GalleryResources.id.toolbar1;
      MaterialToolbar toolbar1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar1 == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityGalleryImagePickerBinding((LinearLayout) rootView, LinearLayout01,
          cancelButton, mainContent, myListDivider, okButton, toolbar1);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
