/*
 * Binds the list_row_lists layout to typed view fields. inflate builds the view tree and hands its
 * root to bind, which finds each child by id and creates the binding through the private
 * constructor. The fields are final and set once there, so a binding keeps the views found at bind
 * time. A missing child ends bind with a NullPointerException naming the id's resource, so bind
 * never returns a partly filled binding.
 */
package com.fennoria.pf_timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.core.ui.MyClickableTextView;
import com.fennoria.pf_timeline.R;

/**
 * Row binding for list_row_lists. listRowRoot is the root FrameLayout itself, so listRowRoot and
 * getRoot() return the same object.
 */
public final class ListRowListsBinding implements ViewBinding {
  /**
   * Kept private and read through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView addToTabImageView;

  @NonNull
  public final MyClickableTextView bodyText;

  @NonNull
  public final View dummySpacer;

  @NonNull
  public final View leftColorLabelIndicator;

  @NonNull
  public final FrameLayout listRowRoot;

  @NonNull
  public final MyClickableTextView memberCountLineText;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final TextView nameLineText;

  @NonNull
  public final View statusAreaLeftBottomSpace;

  @NonNull
  public final View statusAreaLeftTopSpace;

  @NonNull
  public final ImageView thumbImage;

  @NonNull
  public final ConstraintLayout virtualRow;

  /**
   * Private, so only bind creates bindings. Several arguments share the type View, so swapping two
   * of them in the call from bind would still compile and give the wrong views to fields, so keep
   * that call in this parameter order.
   */
  private ListRowListsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView addToTabImageView, @NonNull MyClickableTextView bodyText,
      @NonNull View dummySpacer, @NonNull View leftColorLabelIndicator,
      @NonNull FrameLayout listRowRoot, @NonNull MyClickableTextView memberCountLineText,
      @NonNull View myListDivider, @NonNull TextView nameLineText,
      @NonNull View statusAreaLeftBottomSpace, @NonNull View statusAreaLeftTopSpace,
      @NonNull ImageView thumbImage, @NonNull ConstraintLayout virtualRow) {
    this.rootView = rootView;
    this.addToTabImageView = addToTabImageView;
    this.bodyText = bodyText;
    this.dummySpacer = dummySpacer;
    this.leftColorLabelIndicator = leftColorLabelIndicator;
    this.listRowRoot = listRowRoot;
    this.memberCountLineText = memberCountLineText;
    this.myListDivider = myListDivider;
    this.nameLineText = nameLineText;
    this.statusAreaLeftBottomSpace = statusAreaLeftBottomSpace;
    this.statusAreaLeftTopSpace = statusAreaLeftTopSpace;
    this.thumbImage = thumbImage;
    this.virtualRow = virtualRow;
  }

  /**
   * Returns the view that was passed to bind, unchanged.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the row is never attached and LayoutInflater gives its root
   * no LayoutParams from the XML.
   */
  @NonNull
  public static ListRowListsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowListsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout root rather than parent. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.list_row_lists, parent, false);
    // The row is added as the last child of parent only after inflation finishes, before bind
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind gets the inflated root, not parent, so the id lookups search only the new row's subtree
    // even after it was added to parent.
    return bind(root);
  }

  @NonNull
  public static ListRowListsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the failure path after it can still read the id of the
    // lookup that missed.
    int id;
    // Each lookup stores its id first. On a miss the block exits and the exception names that id,
    // so only the first missing view in this order is reported.
    missingId: {
      // findChildViewById is generic, so each result is cast to the declared field type at
      // assignment, and each view with these ids must have that type or bind throws
      // ClassCastException.
      id = R.id.add_to_tab_image_view;
      ImageView addToTabImageView = ViewBindings.findChildViewById(rootView, id);
      if (addToTabImageView == null) {
        break missingId;
      }

      id = R.id.body_text;
      // bodyText and memberCountLineText must be MyClickableTextView in the layout, or the
      // assignment throws ClassCastException.
      MyClickableTextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.dummy_spacer;
      View dummySpacer = ViewBindings.findChildViewById(rootView, id);
      if (dummySpacer == null) {
        break missingId;
      }

      id = R.id.left_color_label_indicator;
      View leftColorLabelIndicator = ViewBindings.findChildViewById(rootView, id);
      if (leftColorLabelIndicator == null) {
        break missingId;
      }

      // No lookup for the row root: it is the passed view cast to FrameLayout, so it can never be
      // missing. A root of another type throws ClassCastException here, before the remaining
      // lookups run.
      FrameLayout listRowRoot = (FrameLayout) rootView;

      id = R.id.member_count_line_text;
      MyClickableTextView memberCountLineText = ViewBindings.findChildViewById(rootView, id);
      if (memberCountLineText == null) {
        break missingId;
      }

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.name_line_text;
      TextView nameLineText = ViewBindings.findChildViewById(rootView, id);
      if (nameLineText == null) {
        break missingId;
      }

      id = R.id.status_area_left_bottom_space;
      View statusAreaLeftBottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (statusAreaLeftBottomSpace == null) {
        break missingId;
      }

      id = R.id.status_area_left_top_space;
      View statusAreaLeftTopSpace = ViewBindings.findChildViewById(rootView, id);
      if (statusAreaLeftTopSpace == null) {
        break missingId;
      }

      id = R.id.thumb_image;
      ImageView thumbImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbImage == null) {
        break missingId;
      }

      id = R.id.virtual_row;
      ConstraintLayout virtualRow = ViewBindings.findChildViewById(rootView, id);
      if (virtualRow == null) {
        break missingId;
      }

      // Reached only when all eleven lookups found a view; the first argument casts rootView
      // again, the same object as listRowRoot.
      return new ListRowListsBinding((FrameLayout) rootView, addToTabImageView, bodyText,
          dummySpacer, leftColorLabelIndicator, listRowRoot, memberCountLineText, myListDivider,
          nameLineText, statusAreaLeftBottomSpace, statusAreaLeftTopSpace, thumbImage, virtualRow);
    }
    // Runs only after a break, with id still holding the missed lookup's id; getResourceName
    // returns it in package:type/entry form and throws Resources.NotFoundException if the id has
    // no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
