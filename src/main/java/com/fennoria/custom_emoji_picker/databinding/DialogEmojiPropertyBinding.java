/*
 * Wraps the dialog_emoji_property layout, whose root is a RelativeLayout, in an object that
 * exposes its six required child views. Both inflate overloads hand the inflated root to bind.
 * bind looks up debugButton, imageView, nextButton, pinImageButton, prevButton and text by id, in
 * that order. It builds the binding only when all six are found; otherwise it throws an error
 * naming the first missing id.
 */
package com.fennoria.custom_emoji_picker.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.custom_emoji_picker.FixedImageView;
import com.fennoria.custom_emoji_picker.R;

public final class DialogEmojiPropertyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button debugButton;

  @NonNull
  public final FixedImageView imageView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final ImageButton pinImageButton;

  @NonNull
  public final Button prevButton;

  @NonNull
  public final TextView text;

  /**
   * Private, so the only way to get an instance is through bind after every lookup has succeeded.
   */
  private DialogEmojiPropertyBinding(@NonNull RelativeLayout rootView,
      @NonNull Button debugButton, @NonNull FixedImageView imageView, @NonNull Button nextButton,
      @NonNull ImageButton pinImageButton, @NonNull Button prevButton, @NonNull TextView text) {
    this.rootView = rootView;
    this.debugButton = debugButton;
    this.imageView = imageView;
    this.nextButton = nextButton;
    this.pinImageButton = pinImageButton;
    this.prevButton = prevButton;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root stays detached and gets no layout params from a
   * container.
   */
  @NonNull
  public static DialogEmojiPropertyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, when given, only supplies layout params during inflation; addView attaches the root
   * only on request. attachToParent true needs a non-null parent, and bind runs after the attach.
   */
  @NonNull
  public static DialogEmojiPropertyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_emoji_property, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout; otherwise the cast in the return throws ClassCastException.
   */
  @NonNull
  public static DialogEmojiPropertyBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    // Any null lookup breaks here with id still holding the failing id. For example, a layout
    // lacking pinImageButton stops there after three successful lookups and never checks
    // prevButton or text.
    missingId: {
      id = R.id.debugButton;
      Button debugButton = ViewBindings.findChildViewById(rootView, id);
      if (debugButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      FixedImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pinImageButton;
      ImageButton pinImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pinImageButton == null) {
        break missingId;
      }

      id = R.id.prevButton;
      Button prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new DialogEmojiPropertyBinding((RelativeLayout) rootView, debugButton, imageView,
          nextButton, pinImageButton, prevButton, text);
    }
    // Turns the failed numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
