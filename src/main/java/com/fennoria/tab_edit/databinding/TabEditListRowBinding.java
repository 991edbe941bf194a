/*
 * Wraps a view tree inflated from the tab_edit_list_row layout, exposing its root and four child
 * views. The inflate overloads build the tree and pass it to bind. bind resolves the children by
 * ID in order and throws, naming the first unresolved ID, if any of them is absent.
 */
package com.fennoria.tab_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.tab_edit.R;

public final class TabEditListRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View backgroundColorView;

  @NonNull
  public final ImageView dragHandle;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final RelativeLayout listRowRoot;

  private TabEditListRowBinding(@NonNull RelativeLayout rootView,
      @NonNull View backgroundColorView, @NonNull ImageView dragHandle, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull RelativeLayout listRowRoot) {
    this.rootView = rootView;
    this.backgroundColorView = backgroundColorView;
    this.dragHandle = dragHandle;
    this.icon = icon;
    this.label = label;
    this.listRowRoot = listRowRoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabEditListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabEditListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in ActivityTabEditBinding, attaching happens through addView rather than the inflater.
    View root = inflater.inflate(R.layout.tab_edit_list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabEditListRowBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id still set to the ID that failed, and the exception message
    // turns that ID into a resource name.
    missingId: {
      id = R.id.background_color_view;
      View backgroundColorView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundColorView == null) {
        break missingId;
      }

      // This ID comes from the com.fennoria.common R class rather than this module's own, so the
      // drag handle resolves through that class's ID.
      id = com.fennoria.common.R.id.drag_handle;
      ImageView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // No lookup is made for the root. listRowRoot and getRoot() return the same view, and this
      // cast requires the passed view to be a RelativeLayout.
      RelativeLayout listRowRoot = (RelativeLayout) rootView;

      return new TabEditListRowBinding((RelativeLayout) rootView, backgroundColorView, dragHandle,
          icon, label, listRowRoot);
    }
    // Example: with background_color_view and drag_handle found but icon absent, id is R.id.icon
    // and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
