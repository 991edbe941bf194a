/*
 * Wraps the gallery_image_picker_item layout, whose RelativeLayout root holds two ImageViews,
 * checkMark and imageView. Either inflate overload feeds the new tree to bind. bind finds both
 * views or throws, so the fields are never null.
 */
package com.fennoria.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.gallery.GalleryResources;

public final class GalleryImagePickerItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView checkMark;

  @NonNull
  public final ImageView imageView;

  private GalleryImagePickerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView checkMark, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryImagePickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryImagePickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the item's own root as the return value. With attachToParent true, the
    // addView below needs a non-null parent.
    View root = inflater.inflate(GalleryResources.layout.gallery_image_picker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryImagePickerItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // checkMark is looked up first, so if both views are missing the exception names checkMark.
      id = GalleryResources.id.checkMark;
      ImageView checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = GalleryResources.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Unlike the other bindings here, this root is cast to RelativeLayout; a LinearLayout root
      // would throw ClassCastException.
      return new GalleryImagePickerItemBinding((RelativeLayout) rootView, checkMark, imageView);
    }
    // getResourceName renders the failing id as package:type/entry, so the name ends in
    // id/imageView when only imageView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
