/*
 * Holds typed references to the list_row_mst_trend row layout: a FrameLayout root containing a
 * divider View, two TextViews and a ConstraintLayout. Both inflate overloads inflate that layout
 * and hand the root to bind, which resolves each child by ID and builds the binding. bind also
 * accepts a root inflated elsewhere. getRoot and listRowRoot return the same FrameLayout.
 */
package com.fennoria.pf_fediverse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.pf_fediverse.R;

public final class ListRowMstTrendBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout listRowRoot;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView tweetCountText;

  @NonNull
  public final ConstraintLayout virtualRow;

  private ListRowMstTrendBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout listRowRoot,
      @NonNull View myListDivider, @NonNull TextView nameText, @NonNull TextView tweetCountText,
      @NonNull ConstraintLayout virtualRow) {
    this.rootView = rootView;
    this.listRowRoot = listRowRoot;
    this.myListDivider = myListDivider;
    this.nameText = nameText;
    this.tweetCountText = tweetCountText;
    this.virtualRow = virtualRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListRowMstTrendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowMstTrendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params that match it, but attaching is
    // done by the addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.list_row_mst_trend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListRowMstTrendBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root itself fills listRowRoot by a cast, not a lookup, because findChildViewById
      // searches only descendants. The cast comes first, so a root that is not a FrameLayout
      // throws ClassCastException before any lookup runs.
      FrameLayout listRowRoot = (FrameLayout) rootView;

      // id is set before each lookup, so a break leaves it naming the first missing view in this
      // order.
      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.tweet_count_text;
      TextView tweetCountText = ViewBindings.findChildViewById(rootView, id);
      if (tweetCountText == null) {
        break missingId;
      }

      id = R.id.virtual_row;
      ConstraintLayout virtualRow = ViewBindings.findChildViewById(rootView, id);
      if (virtualRow == null) {
        break missingId;
      }

      return new ListRowMstTrendBinding((FrameLayout) rootView, listRowRoot, myListDivider,
          nameText, tweetCountText, virtualRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
