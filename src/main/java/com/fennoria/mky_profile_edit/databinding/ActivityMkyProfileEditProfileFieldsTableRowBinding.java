/*
 * Binds one table row holding two EditTexts, nameEditText and valueEditText. inflate expands the
 * row layout, and bind looks up both inputs under the TableRow root. If one cannot be found, bind
 * throws a NullPointerException named after the first one missing.
 */
package com.fennoria.mky_profile_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.mky_profile_edit.R;

@SuppressWarnings("all")
public final class ActivityMkyProfileEditProfileFieldsTableRowBinding implements ViewBinding {
  /**
   * bind casts its argument to TableRow, so the layout root must be a TableRow for binding to
   * succeed.
   */
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final EditText valueEditText;

  private ActivityMkyProfileEditProfileFieldsTableRowBinding(@NonNull TableRow rootView,
      @NonNull EditText nameEditText, @NonNull EditText valueEditText) {
    this.rootView = rootView;
    this.nameEditText = nameEditText;
    this.valueEditText = valueEditText;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMkyProfileEditProfileFieldsTableRowBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMkyProfileEditProfileFieldsTableRowBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached. With attachToParent true it is then added to parent, which
    // must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_mky_profile_edit_profile_fields_table_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMkyProfileEditProfileFieldsTableRowBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. A missing valueEditText breaks out with id still set to
    // R.id.valueEditText, which the code after the block turns into a resource name for the
    // message.
    missingId: {
      id = R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.valueEditText;
      EditText valueEditText = ViewBindings.findChildViewById(rootView, id);
      if (valueEditText == null) {
        break missingId;
      }

      return new ActivityMkyProfileEditProfileFieldsTableRowBinding((TableRow) rootView,
          nameEditText, valueEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
