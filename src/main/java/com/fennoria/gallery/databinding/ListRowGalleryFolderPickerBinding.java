/*
 * Wraps the list_row_gallery_folder_picker layout, exposing a LinearLayout root, the TextViews
 * folderName and photoCount, and an ImageView. inflate creates the tree, and bind looks up all
 * three children in order. bind builds the binding only when each child is present and otherwise
 * throws with the missing id's name.
 */
package com.fennoria.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.gallery.GalleryResources;

public final class ListRowGalleryFolderPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderName;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView photoCount;

  private ListRowGalleryFolderPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView folderName, @NonNull ImageView imageView, @NonNull TextView photoCount) {
    this.rootView = rootView;
    this.folderName = folderName;
    this.imageView = imageView;
    this.photoCount = photoCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListRowGalleryFolderPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowGalleryFolderPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the row's own root is returned for bind. With attachToParent true,
    // addView then needs a non-null parent.
    View root = inflater.inflate(GalleryResources.layout.list_row_gallery_folder_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListRowGalleryFolderPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order is folder_name, imageView, photo_count. If only photo_count is missing, the
      // first two succeed and the message names photo_count.
      id = GalleryResources.id.folder_name;
      TextView folderName = ViewBindings.findChildViewById(rootView, id);
      if (folderName == null) {
        break missingId;
      }

      // The same id field as in the picker item binding, resolved here inside this row's tree.
      id = GalleryResources.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = GalleryResources.id.photo_count;
      TextView photoCount = ViewBindings.findChildViewById(rootView, id);
      if (photoCount == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise.
      return new ListRowGalleryFolderPickerBinding((LinearLayout) rootView, folderName, imageView,
          photoCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
