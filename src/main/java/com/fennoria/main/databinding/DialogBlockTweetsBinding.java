/*
 * Binds the dialog_block_tweets layout, whose RelativeLayout root must contain a RecyclerView with
 * id list. Both inflate overloads inflate the layout, attach it to the parent if asked, and hand
 * the root to bind. bind either returns the binding with that list or throws, naming the missing
 * id.
 */
package com.fennoria.main.databinding;

import androidx.viewbinding.ViewBindings;

import com.fennoria.main.R;

public final class DialogBlockTweetsBinding implements androidx.viewbinding.ViewBinding {
  @androidx.annotation.NonNull
  private final android.widget.RelativeLayout rootView;

  @androidx.annotation.NonNull
  public final androidx.recyclerview.widget.RecyclerView list;

  private DialogBlockTweetsBinding(@androidx.annotation.NonNull android.widget.RelativeLayout rootView,
      @androidx.annotation.NonNull androidx.recyclerview.widget.RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @androidx.annotation.NonNull
  public android.widget.RelativeLayout getRoot() {
    return rootView;
  }

  @androidx.annotation.NonNull
  public static DialogBlockTweetsBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are inflated without a container to resolve
    // them against.
    return inflate(inflater, null, false);
  }

  @androidx.annotation.NonNull
  public static DialogBlockTweetsBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
      @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching keeps the returned view the dialog's own
    // root. A true attachToParent needs a non-null parent for the addView below.
    android.view.View root = inflater.inflate(R.layout.dialog_block_tweets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @androidx.annotation.NonNull
  public static DialogBlockTweetsBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
    // A missing view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.list;
      // ViewBindings searches below rootView and returns null when no view there has this id.
      androidx.recyclerview.widget.RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type fails this cast with
      // ClassCastException.
      return new DialogBlockTweetsBinding((android.widget.RelativeLayout) rootView, list);
    }
    // Reached only after the break, with id still set to R.id.list, the one id checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
