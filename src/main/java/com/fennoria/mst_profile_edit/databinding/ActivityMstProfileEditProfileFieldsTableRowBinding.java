/*
 * Binds one table-row layout, activity_mst_profile_edit_profile_fields_table_row, whose root must
 * be a TableRow, to two required EditText fields. inflate creates the row and optionally adds it
 * to a parent, then calls bind. bind checks both ids through ViewFinder.findChildViewById and
 * throws a NullPointerException naming the first one that is missing.
 */
package com.fennoria.mst_profile_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;

import b5.Binding;
import b5.ViewFinder;

import com.fennoria.mst_profile_edit.R;

@SuppressWarnings("ALL")
public final class ActivityMstProfileEditProfileFieldsTableRowBinding implements Binding {
  
  private final TableRow rootView;
  
  public final EditText nameEditText;
  
  public final EditText valueEditText;
  
  public static ActivityMstProfileEditProfileFieldsTableRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMstProfileEditProfileFieldsTableRowBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the row itself is returned; with attachToParent true, the row is
    // then added to the parent, which must be non-null.
    View view = inflater.inflate(R.layout.activity_mst_profile_edit_profile_fields_table_row, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  private ActivityMstProfileEditProfileFieldsTableRowBinding(TableRow rootView,
      EditText nameEditText, EditText valueEditText) {
    this.rootView = rootView;
    this.nameEditText = nameEditText;
    this.valueEditText = valueEditText;
  }

  /**
   * nameEditText is checked first, so if both ids are missing the message names nameEditText.
   */
  public static ActivityMstProfileEditProfileFieldsTableRowBinding bind(View rootView) {
    int id;
    // Breaking out of this block skips the return and reaches the throw with id still set to the
    // failed lookup.
    missingId: {
      id = R.id.nameEditText;
      EditText nameEditText = ViewFinder.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.valueEditText;
      EditText valueEditText = ViewFinder.findChildViewById(rootView, id);
      if (valueEditText == null) {
        break missingId;
      }

      // The cast requires the row's root to be a TableRow; otherwise it throws ClassCastException
      // after both lookups succeed.
      return new ActivityMstProfileEditProfileFieldsTableRowBinding((TableRow) rootView,
          nameEditText, valueEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
