/*
 * Wraps one row of the Mky profile fields table: a TableRow holding a name EditText and a value
 * EditText. inflate builds a row, and bind checks that both editors exist before returning
 * references to them.
 */
package com.fennoria.profile_edit_mky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.profile_edit_mky.ProfileEditMkyResources;

public final class ActivityMkyProfileEditProfileFieldsTableRowBinding implements ViewBinding {
  private final TableRow rootView;

  public final EditText nameEditText;

  public final EditText valueEditText;

  private ActivityMkyProfileEditProfileFieldsTableRowBinding(TableRow rootView,
      EditText nameEditText, EditText valueEditText) {
    this.rootView = rootView;
    this.nameEditText = nameEditText;
    this.valueEditText = valueEditText;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static ActivityMkyProfileEditProfileFieldsTableRowBinding inflate(
      LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached and adds the row by hand when attachToParent is true, so the returned
   * binding's root is the row, not the parent; a null parent with attachToParent true fails at
   * addView.
   */
  public static ActivityMkyProfileEditProfileFieldsTableRowBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(ProfileEditMkyResources.layout.activity_mky_profile_edit_profile_fields_table_row,
        parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks nameEditText first, then valueEditText, so if both are absent the message names
   * nameEditText. The root must be a TableRow or the final cast throws ClassCastException.
   */
  public static ActivityMkyProfileEditProfileFieldsTableRowBinding bind(View rootView) {
    int id;
    missingId: {
      id = ProfileEditMkyResources.id.nameEditText;
      EditText nameEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = ProfileEditMkyResources.id.valueEditText;
      EditText valueEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (valueEditText == null) {
        break missingId;
      }

      return new ActivityMkyProfileEditProfileFieldsTableRowBinding((TableRow) rootView,
          nameEditText, valueEditText);
    }
    // Reached only by a break. id then holds the missing view's id, and its resource name goes
    // into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
