/*
 * Wraps the fragment_mst_trend layout: a RelativeLayout root with a RecyclerView and a
 * SwipeRefreshLayout, exposed as public final fields. inflate creates the layout and delegates to
 * bind, which resolves both children and returns the binding, or throws if either is absent.
 */
package com.fennoria.pf_mst_trend_fragment.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.pf_mst_trend_fragment.R;

public final class FragmentMstTrendBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout refresh;

  private FragmentMstTrendBinding(@NonNull RelativeLayout rootView, @NonNull RecyclerView list,
      @NonNull SwipeRefreshLayout refresh) {
    this.rootView = rootView;
    this.list = list;
    this.refresh = refresh;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMstTrendBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so layout params declared on the XML root are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMstTrendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_mst_trend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMstTrendBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.list;
      // The lookup searches the root's descendants, not the root itself. list is checked before
      // refresh, so if both are missing only list's ID is reported.
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      return new FragmentMstTrendBinding((RelativeLayout) rootView, list, refresh);
    }
    // getResourceName turns the numeric ID still held in id into its full resource name for the
    // message, and the failure is raised as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
