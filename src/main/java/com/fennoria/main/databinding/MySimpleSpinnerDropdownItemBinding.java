/*
 * Binds my_simple_spinner_dropdown_item, a layout whose root is itself the only view, a TextView.
 * bind therefore does no child lookup: it casts the root and stores it both as the root and as
 * text1. inflate creates the view, attaches it to the parent if asked, and passes it to bind.
 */
package com.fennoria.main.databinding;

import com.fennoria.main.R;

public final class MySimpleSpinnerDropdownItemBinding implements androidx.viewbinding.ViewBinding {
  @androidx.annotation.NonNull
  private final android.widget.TextView rootView;

  /**
   * Same instance as the root; bind passes one object for both.
   */
  @androidx.annotation.NonNull
  public final android.widget.TextView text1;

  private MySimpleSpinnerDropdownItemBinding(@androidx.annotation.NonNull android.widget.TextView rootView,
      @androidx.annotation.NonNull android.widget.TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @androidx.annotation.NonNull
  public android.widget.TextView getRoot() {
    return rootView;
  }

  @androidx.annotation.NonNull
  public static MySimpleSpinnerDropdownItemBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater) {
    // Inflates with no parent, so the TextView's layout_ attributes have no container to be
    // resolved against.
    return inflate(inflater, null, false);
  }

  @androidx.annotation.NonNull
  public static MySimpleSpinnerDropdownItemBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater,
      @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false returns the TextView itself rather than the parent. A
    // true attachToParent needs a non-null parent.
    android.view.View root = inflater.inflate(R.layout.my_simple_spinner_dropdown_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @androidx.annotation.NonNull
  public static MySimpleSpinnerDropdownItemBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
    // Checked explicitly because the annotation does not stop a caller from passing null; the
    // message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails this cast with ClassCastException, so no binding is created.
    android.widget.TextView text1 = (android.widget.TextView) rootView;

    return new MySimpleSpinnerDropdownItemBinding((android.widget.TextView) rootView, text1);
  }
}
