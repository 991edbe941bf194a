/*
 * Binds the list_row_custom_emoji_picker layout, whose root is a FrameLayout, to an object with
 * seventeen view fields. These are a category title, two image buttons, ten FixedImageView slots,
 * the emojiLine container, a divider, the virtual_row ConstraintLayout, and the root again as
 * listRowRoot. bind looks up sixteen of them by id in declared order and takes the root by cast,
 * so only looked-up views can be reported missing. Instances come only from bind through the
 * private constructor, so every field is non-null once one exists.
 */
package com.fennoria.custom_emoji_picker.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.custom_emoji_picker.FixedImageView;
import com.fennoria.custom_emoji_picker.R;

public final class ListRowCustomEmojiPickerBinding implements ViewBinding {
  /**
   * The same object as listRowRoot; both refer to the FrameLayout passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView categoryNameText;

  @NonNull
  public final ImageButton deckEditModeButton;

  /**
   * The ten emoji fields are declared as emoji1, emoji10, emoji2 and on to emoji9. Lookup uses the
   * same order, so emoji10 comes second rather than last.
   */
  @NonNull
  public final FixedImageView emoji1;

  @NonNull
  public final FixedImageView emoji10;

  @NonNull
  public final FixedImageView emoji2;

  @NonNull
  public final FixedImageView emoji3;

  @NonNull
  public final FixedImageView emoji4;

  @NonNull
  public final FixedImageView emoji5;

  @NonNull
  public final FixedImageView emoji6;

  @NonNull
  public final FixedImageView emoji7;

  @NonNull
  public final FixedImageView emoji8;

  @NonNull
  public final FixedImageView emoji9;

  @NonNull
  public final LinearLayout emojiLine;

  /**
   * Not a separate child: bind assigns the root view here, so listRowRoot and getRoot() always
   * return the same object.
   */
  @NonNull
  public final FrameLayout listRowRoot;

  /**
   * Typed as plain View, so any view class carrying the my_list_divider id satisfies the lookup.
   */
  @NonNull
  public final View myListDivider;

  @NonNull
  public final ImageButton toggleCategoryButton;

  @NonNull
  public final ConstraintLayout virtualRow;

  /**
   * Private. The argument order matches the field order, and bind passes rootView both as the root
   * and as listRowRoot.
   */
  private ListRowCustomEmojiPickerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView categoryNameText, @NonNull ImageButton deckEditModeButton,
      @NonNull FixedImageView emoji1, @NonNull FixedImageView emoji10,
      @NonNull FixedImageView emoji2, @NonNull FixedImageView emoji3,
      @NonNull FixedImageView emoji4, @NonNull FixedImageView emoji5,
      @NonNull FixedImageView emoji6, @NonNull FixedImageView emoji7,
      @NonNull FixedImageView emoji8, @NonNull FixedImageView emoji9,
      @NonNull LinearLayout emojiLine, @NonNull FrameLayout listRowRoot,
      @NonNull View myListDivider, @NonNull ImageButton toggleCategoryButton,
      @NonNull ConstraintLayout virtualRow) {
    this.rootView = rootView;
    this.categoryNameText = categoryNameText;
    this.deckEditModeButton = deckEditModeButton;
    this.emoji1 = emoji1;
    this.emoji10 = emoji10;
    this.emoji2 = emoji2;
    this.emoji3 = emoji3;
    this.emoji4 = emoji4;
    this.emoji5 = emoji5;
    this.emoji6 = emoji6;
    this.emoji7 = emoji7;
    this.emoji8 = emoji8;
    this.emoji9 = emoji9;
    this.emojiLine = emojiLine;
    this.listRowRoot = listRowRoot;
    this.myListDivider = myListDivider;
    this.toggleCategoryButton = toggleCategoryButton;
    this.virtualRow = virtualRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the row root gets no container layout params and is not attached anywhere.
   */
  @NonNull
  public static ListRowCustomEmojiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, when given, supplies layout params for the row root while inflate still returns that
   * root. addView attaches it only on request, and then parent must be non-null.
   */
  @NonNull
  public static ListRowCustomEmojiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_row_custom_emoji_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout. The cast for listRowRoot runs midway, after emojiLine is
   * found, so a wrong root type throws ClassCastException there even if later views are also
   * missing.
   */
  @NonNull
  public static ListRowCustomEmojiPickerBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // Some ids use underscores (category_name_text, deck_edit_mode_button, my_list_divider,
      // toggle_category_button, virtual_row) while others, such as emojiLine, do not. Each lookup
      // must keep the id exactly as written in the XML, whatever the field is called.
      id = R.id.category_name_text;
      TextView categoryNameText = ViewBindings.findChildViewById(rootView, id);
      if (categoryNameText == null) {
        break missingId;
      }

      id = R.id.deck_edit_mode_button;
      ImageButton deckEditModeButton = ViewBindings.findChildViewById(rootView, id);
      if (deckEditModeButton == null) {
        break missingId;
      }

      id = R.id.emoji1;
      FixedImageView emoji1 = ViewBindings.findChildViewById(rootView, id);
      if (emoji1 == null) {
        break missingId;
      }

      // Because emoji10 is checked second, a row missing both emoji10 and emoji2 reports emoji10
      // in the message.
      id = R.id.emoji10;
      FixedImageView emoji10 = ViewBindings.findChildViewById(rootView, id);
      if (emoji10 == null) {
        break missingId;
      }

      id = R.id.emoji2;
      FixedImageView emoji2 = ViewBindings.findChildViewById(rootView, id);
      if (emoji2 == null) {
        break missingId;
      }

      id = R.id.emoji3;
      FixedImageView emoji3 = ViewBindings.findChildViewById(rootView, id);
      if (emoji3 == null) {
        break missingId;
      }

      id = R.id.emoji4;
      FixedImageView emoji4 = ViewBindings.findChildViewById(rootView, id);
      if (emoji4 == null) {
        break missingId;
      }

      id = R.id.emoji5;
      FixedImageView emoji5 = ViewBindings.findChildViewById(rootView, id);
      if (emoji5 == null) {
        break missingId;
      }

      id = R.id.emoji6;
      FixedImageView emoji6 = ViewBindings.findChildViewById(rootView, id);
      if (emoji6 == null) {
        break missingId;
      }

      id = R.id.emoji7;
      FixedImageView emoji7 = ViewBindings.findChildViewById(rootView, id);
      if (emoji7 == null) {
        break missingId;
      }

      id = R.id.emoji8;
      FixedImageView emoji8 = ViewBindings.findChildViewById(rootView, id);
      if (emoji8 == null) {
        break missingId;
      }

      id = R.id.emoji9;
      FixedImageView emoji9 = ViewBindings.findChildViewById(rootView, id);
      if (emoji9 == null) {
        break missingId;
      }

      id = R.id.emojiLine;
      LinearLayout emojiLine = ViewBindings.findChildViewById(rootView, id);
      if (emojiLine == null) {
        break missingId;
      }

      // The root is taken by cast instead of a lookup, so it needs no id check and can never
      // trigger the missing-view error.
      FrameLayout listRowRoot = (FrameLayout) rootView;

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.toggle_category_button;
      ImageButton toggleCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleCategoryButton == null) {
        break missingId;
      }

      id = R.id.virtual_row;
      ConstraintLayout virtualRow = ViewBindings.findChildViewById(rootView, id);
      if (virtualRow == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups have succeeded. rootView is passed twice: once as
      // the binding root and once as listRowRoot.
      return new ListRowCustomEmojiPickerBinding((FrameLayout) rootView, categoryNameText,
          deckEditModeButton, emoji1, emoji10, emoji2, emoji3, emoji4, emoji5, emoji6, emoji7,
          emoji8, emoji9, emojiLine, listRowRoot, myListDivider, toggleCategoryButton, virtualRow);
    }
    // id still holds the value it had at the break, and getResourceName turns it into a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
