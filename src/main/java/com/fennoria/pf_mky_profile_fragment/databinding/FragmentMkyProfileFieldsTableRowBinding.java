/*
 * Binds the fragment_mky_profile_fields_table_row layout, whose root must be a TableRow, to two
 * required TextView fields. Both inflate overloads produce the row, add it to a parent only on
 * request, and delegate to bind. bind looks up each id via ViewFinder.findChildViewById and fails
 * with a NullPointerException naming the first id that gives null.
 */
package com.fennoria.pf_mky_profile_fragment.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import b5.Binding;
import b5.ViewFinder;

import com.fennoria.pf_mky_profile_fragment.R;

@SuppressWarnings("ALL")
public final class FragmentMkyProfileFieldsTableRowBinding implements Binding {
  
  private final TableRow rootView;
  
  /**
   * TextView
   * 
   * <p>
   * nameTextView
   */
  public final TextView nameTextView;
  
  /**
   * TextView
   * 
   * <p>
   * valueTextView
   */
  public final TextView valueTextView;
  
  public static FragmentMkyProfileFieldsTableRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMkyProfileFieldsTableRowBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached so the call returns the row itself; attaching to the parent,
    // which must then be non-null, is done by hand below.
    View view = inflater.inflate(R.layout.fragment_mky_profile_fields_table_row, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  private FragmentMkyProfileFieldsTableRowBinding(TableRow rootView, TextView nameTextView,
      TextView valueTextView) {
    this.rootView = rootView;
    this.nameTextView = nameTextView;
    this.valueTextView = valueTextView;
  }

  /**
   * The two lookups run in a fixed order, nameTextView before valueTextView, so a row missing both
   * is reported as missing nameTextView.
   */
  public static FragmentMkyProfileFieldsTableRowBinding bind(View rootView) {
    int id;
    // Only a complete pass reaches the return; any break falls through to the throw with id naming
    // the failed view.
    missingId: {
      id = R.id.nameTextView;
      TextView nameTextView = ViewFinder.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewFinder.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      // The root must be a TableRow; any other root type makes this cast throw ClassCastException.
      return new FragmentMkyProfileFieldsTableRowBinding((TableRow) rootView, nameTextView,
          valueTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
