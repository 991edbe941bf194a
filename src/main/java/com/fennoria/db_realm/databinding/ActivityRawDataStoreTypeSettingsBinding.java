/*
 * Holds the screen's message and statistics text views and its three buttons for typed access.
 * inflate builds the layout and hands its root to bind. bind looks up each view by id and either
 * packs them all into a new instance or throws. The fields are final and set only by the private
 * constructor, so every instance comes from bind with all five views found.
 */
package com.fennoria.db_realm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fennoria.db_realm.R;

/**
 * The views of the raw data store type screen (activity_raw_data_store_type_settings).
 */
public final class ActivityRawDataStoreTypeSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView statisticsInfo;

  @NonNull
  public final Button convertToAnotherMethodButton;

  @NonNull
  public final Button clearAndSwitchToAnotherMethodButton;

  @NonNull
  public final Button okButton;

  /**
   * Only bind calls this, and only after every lookup returned a view, so no field is ever null.
   */
  private ActivityRawDataStoreTypeSettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextView message, @NonNull TextView statisticsInfo,
      @NonNull Button convertToAnotherMethodButton,
      @NonNull Button clearAndSwitchToAnotherMethodButton, @NonNull Button okButton) {
    this.rootView = rootView;
    this.message = message;
    this.statisticsInfo = statisticsInfo;
    this.convertToAnotherMethodButton = convertToAnotherMethodButton;
    this.clearAndSwitchToAnotherMethodButton = clearAndSwitchToAnotherMethodButton;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRawDataStoreTypeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the inflated root stands alone until the caller adds
    // it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRawDataStoreTypeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the root itself below. With attach true, inflate
    // would return the parent rather than the layout's root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_raw_data_store_type_settings, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first view the screen lacks.
   */
  @NonNull
  public static ActivityRawDataStoreTypeSettingsBinding bind(@NonNull View rootView) {
    String missingId;
    // The labeled block lets each failed lookup break out with missingId set. Only when all five
    // views are found does the return inside the block run; otherwise control falls through to the
    // throw.
    missingId: {
      // Lookups run in field order, so the first absent id is the one reported. For example, if
      // statisticsInfo and okButton are both absent, the message names statisticsInfo.
      TextView message = rootView.findViewById(R.id.message);
      if (message == null) {
        missingId = "message";
        break missingId;
      }
      TextView statisticsInfo = rootView.findViewById(R.id.statisticsInfo);
      if (statisticsInfo == null) {
        missingId = "statisticsInfo";
        break missingId;
      }
      Button convertToAnotherMethodButton = rootView.findViewById(R.id.convertToAnotherMethodButton);
      if (convertToAnotherMethodButton == null) {
        missingId = "convertToAnotherMethodButton";
        break missingId;
      }
      Button clearAndSwitchToAnotherMethodButton = rootView.findViewById(R.id.clearAndSwitchToAnotherMethodButton);
      if (clearAndSwitchToAnotherMethodButton == null) {
        missingId = "clearAndSwitchToAnotherMethodButton";
        break missingId;
      }
      Button okButton = rootView.findViewById(R.id.okButton);
      if (okButton == null) {
        missingId = "okButton";
        break missingId;
      }
      // The cast throws ClassCastException if the layout's root view is not a ScrollView.
      return new ActivityRawDataStoreTypeSettingsBinding((ScrollView) rootView, message,
          statisticsInfo, convertToAnotherMethodButton, clearAndSwitchToAnotherMethodButton, okButton);
    }
    // Reached only through a break, so missingId is always assigned here.
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
