/*
 * Holds direct references to the views of the list-edit screen layout. inflate loads the layout
 * resource and hands its root to bind, which looks up each required child by ID and either builds
 * the binding or throws. A returned binding never changes, and getRoot gives back the top
 * LinearLayout.
 */
package com.fennoria.mky_list_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.mky_list_edit.R;

@SuppressWarnings("all")
public final class ActivityMkyListEditBinding implements ViewBinding {
  /**
   * Top of the inflated layout. bind casts the passed view to LinearLayout, so a layout whose root
   * is another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final ScrollView ScrollView01;

  @NonNull
  public final TextView listNameText;

  @NonNull
  public final EditText nameEdit;

  @NonNull
  public final Button save;

  private ActivityMkyListEditBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout01, @NonNull ScrollView ScrollView01,
      @NonNull TextView listNameText, @NonNull EditText nameEdit, @NonNull Button save) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.ScrollView01 = ScrollView01;
    this.listNameText = listNameText;
    this.nameEdit = nameEdit;
    this.save = save;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMkyListEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMkyListEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so that parent only supplies layout params, then adds the
    // view itself below. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_mky_list_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMkyListEditBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. A break out of this labeled block
    // therefore leaves id pointing at the first missing view, and the code after the block can
    // name it.
    missingId: {
      id = R.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.ScrollView01;
      ScrollView ScrollView01 = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = R.id.list_name_text;
      TextView listNameText = ViewBindings.findChildViewById(rootView, id);
      if (listNameText == null) {
        break missingId;
      }

      id = R.id.name_edit;
      EditText nameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      return new ActivityMkyListEditBinding((LinearLayout) rootView, LinearLayout01, ScrollView01,
          listNameText, nameEdit, save);
    }
    // Turns the numeric ID into its full package:type/name resource string for the message. For
    // example, a missing save button is reported by its id/save name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
