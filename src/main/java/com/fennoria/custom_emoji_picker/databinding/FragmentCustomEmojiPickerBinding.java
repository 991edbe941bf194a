/*
 * Wraps the fragment_custom_emoji_picker layout, whose root is a ConstraintLayout, and exposes
 * three required children: floatingEmojiImageView, the RecyclerView list and the
 * SwipeRefreshLayout refresh. The inflate overloads pass the inflated root to bind. bind checks
 * the ids in that order and throws an error naming the first one that is absent.
 */
package com.fennoria.custom_emoji_picker.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennoria.custom_emoji_picker.R;

public final class FragmentCustomEmojiPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView floatingEmojiImageView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout refresh;

  /**
   * Private and called only from bind once all three views are found, so no field is ever null.
   */
  private FragmentCustomEmojiPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView floatingEmojiImageView, @NonNull RecyclerView list,
      @NonNull SwipeRefreshLayout refresh) {
    this.rootView = rootView;
    this.floatingEmojiImageView = floatingEmojiImageView;
    this.list = list;
    this.refresh = refresh;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the root is inflated with no container layout params and is left detached.
   */
  @NonNull
  public static FragmentCustomEmojiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attach false gives the root layout params derived from parent while still
   * returning the layout root itself. attachToParent true requires a non-null parent, because
   * addView is called on it directly.
   */
  @NonNull
  public static FragmentCustomEmojiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_custom_emoji_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomEmojiPickerBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    // Checks run in order, so a missing refresh is detected only after the other two are found,
    // and id then holds the refresh id.
    missingId: {
      id = R.id.floatingEmojiImageView;
      ImageView floatingEmojiImageView = ViewBindings.findChildViewById(rootView, id);
      if (floatingEmojiImageView == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentCustomEmojiPickerBinding((ConstraintLayout) rootView,
          floatingEmojiImageView, list, refresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
