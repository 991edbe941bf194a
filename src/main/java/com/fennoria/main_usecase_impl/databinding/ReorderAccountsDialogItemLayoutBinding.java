/*
 * Holds typed references to the four views of one account-reorder row under a FrameLayout root.
 * inflate builds the row from its layout and passes it to bind. bind looks the views up by id in a
 * fixed order and constructs the binding only when all four are found.
 */
package com.fennoria.main_usecase_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fennoria.main_usecase_impl.R;

/**
 * The views of one row of the account reorder dialog (reorder_accounts_dialog_item_layout).
 */
public final class ReorderAccountsDialogItemLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View backgroundColorView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final ImageView dragHandle;

  /**
   * The constructor is private, so instances come only from bind, which inflate also calls.
   */
  private ReorderAccountsDialogItemLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull View backgroundColorView, @NonNull ImageView icon, @NonNull TextView label,
      @NonNull ImageView dragHandle) {
    this.rootView = rootView;
    this.backgroundColorView = backgroundColorView;
    this.icon = icon;
    this.label = label;
    this.dragHandle = dragHandle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReorderAccountsDialogItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is always inflated unattached and then added by hand. A null parent with
    // attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.reorder_accounts_dialog_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first view the row lacks.
   */
  @NonNull
  public static ReorderAccountsDialogItemLayoutBinding bind(@NonNull View rootView) {
    String missingId;
    // Each failed lookup breaks out of this labeled block with that view's id. The views are
    // checked as backgroundColorView, icon, label, dragHandle, so only the first missing one is
    // reported.
    missingId: {
      View backgroundColorView = rootView.findViewById(R.id.backgroundColorView);
      if (backgroundColorView == null) {
        missingId = "backgroundColorView";
        break missingId;
      }
      ImageView icon = rootView.findViewById(R.id.icon);
      if (icon == null) {
        missingId = "icon";
        break missingId;
      }
      TextView label = rootView.findViewById(R.id.label);
      if (label == null) {
        missingId = "label";
        break missingId;
      }
      ImageView dragHandle = rootView.findViewById(R.id.dragHandle);
      if (dragHandle == null) {
        missingId = "dragHandle";
        break missingId;
      }
      // The cast throws ClassCastException if the root view is not a FrameLayout.
      return new ReorderAccountsDialogItemLayoutBinding((FrameLayout) rootView, backgroundColorView,
          icon, label, dragHandle);
    }
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
