/*
 * Wraps a view tree inflated from the activity_tab_edit layout and exposes its seven required
 * child views as final fields. Both inflate overloads build the tree and hand it to bind. bind
 * resolves each child by ID in a fixed order and constructs the instance only when all of them are
 * found. Otherwise it throws, naming the first ID that resolved to nothing.
 */
package com.fennoria.tab_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fennoria.tab_edit.R;

public final class ActivityTabEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final Button okButton;

  @NonNull
  public final LinearLayout toolbar;

  private ActivityTabEditBinding(@NonNull ConstraintLayout rootView, @NonNull Button cancelButton,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView list,
      @NonNull ImageButton menuButton, @NonNull View myListDivider, @NonNull Button okButton,
      @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.fab = fab;
    this.list = list;
    this.menuButton = menuButton;
    this.myListDivider = myListDivider;
    this.okButton = okButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. When parent is given it only supplies layout
    // parameters for the root, and any attaching happens through addView below.
    View root = inflater.inflate(R.layout.activity_tab_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabEditBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup. When a lookup yields null and breaks out of this
    // block, id still holds that view's ID for the error message.
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.menu_button;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // bind also requires the passed view itself to be a ConstraintLayout, or this cast throws
      // ClassCastException.
      return new ActivityTabEditBinding((ConstraintLayout) rootView, cancelButton, fab, list,
          menuButton, myListDivider, okButton, toolbar);
    }
    // Example: if cancel_button and fab are found but list is absent, id equals R.id.list. The
    // message then ends with that resource's full name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
