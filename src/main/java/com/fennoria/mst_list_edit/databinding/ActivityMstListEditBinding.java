/*
 * Gives typed access to the views of the activity_mst_list_edit layout, whose root must be a
 * LinearLayout. Both inflate overloads build the view tree and hand it to bind. bind looks up each
 * required child id with ViewBindings.findChildViewById and builds the instance only when every
 * lookup returns a view. The first id that is not found ends the lookup with a
 * NullPointerException naming that id.
 */
package com.fennoria.mst_list_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.mst_list_edit.R;

/**
 * The constructor is private and is called only from bind after every lookup has succeeded, so no
 * public field of an instance is ever null.
 */
@SuppressWarnings("ALL")
public final class ActivityMstListEditBinding implements ViewBinding {
  
  /**
   * Holds the view passed to bind, cast to LinearLayout; getRoot returns it unchanged.
   */
  private final LinearLayout rootView;
  
  public final LinearLayout LinearLayout01;
  
  public final ScrollView ScrollView01;
  
  public final TextView listNameText;
  
  public final EditText nameEdit;
  
  public final RadioButton repliesPolicyFollowed;
  
  public final RadioButton repliesPolicyList;
  
  public final RadioButton repliesPolicyNone;
  
  public final Button save;
  
  public final TextView showReplies;
  
  public final RadioGroup showRepliesRadiogroup;
  
  public static ActivityMstListEditBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMstListEditBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's own root rather
    // than the parent. A non-null parent still supplies layout params, and attaching is done by
    // hand below.
    View view = inflater.inflate(R.layout.activity_mst_list_edit, parent, false);
    // A true flag with a null parent fails here with a NullPointerException, so attaching requires
    // a parent.
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  private ActivityMstListEditBinding(LinearLayout rootView, LinearLayout LinearLayout01,
      ScrollView ScrollView01, TextView listNameText, EditText nameEdit,
      RadioButton repliesPolicyFollowed, RadioButton repliesPolicyList,
      RadioButton repliesPolicyNone, Button save, TextView showReplies,
      RadioGroup showRepliesRadiogroup) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.ScrollView01 = ScrollView01;
    this.listNameText = listNameText;
    this.nameEdit = nameEdit;
    this.repliesPolicyFollowed = repliesPolicyFollowed;
    this.repliesPolicyList = repliesPolicyList;
    this.repliesPolicyNone = repliesPolicyNone;
    this.save = save;
    this.showReplies = showReplies;
    this.showRepliesRadiogroup = showRepliesRadiogroup;
  }

  /**
   * Checks ten ids in the ASCII order of their names, which is also the constructor's parameter
   * order; the first id not found decides the error.
   */
  public static ActivityMstListEditBinding bind(View rootView) {
    // Assigned before each lookup, so after a break it still holds the id whose lookup returned
    // null.
    int id;
    // Any break leaves this labeled block, skips the return and falls through to the throw. For
    // example, if name_edit and save are both missing, the break comes at name_edit and save is
    // never looked up.
    missingId: {
      id = R.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.ScrollView01;
      ScrollView ScrollView01 = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = R.id.list_name_text;
      TextView listNameText = ViewBindings.findChildViewById(rootView, id);
      if (listNameText == null) {
        break missingId;
      }

      id = R.id.name_edit;
      EditText nameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.replies_policy_followed;
      RadioButton repliesPolicyFollowed = ViewBindings.findChildViewById(rootView, id);
      if (repliesPolicyFollowed == null) {
        break missingId;
      }

      id = R.id.replies_policy_list;
      RadioButton repliesPolicyList = ViewBindings.findChildViewById(rootView, id);
      if (repliesPolicyList == null) {
        break missingId;
      }

      id = R.id.replies_policy_none;
      RadioButton repliesPolicyNone = ViewBindings.findChildViewById(rootView, id);
      if (repliesPolicyNone == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.show_replies;
      TextView showReplies = ViewBindings.findChildViewById(rootView, id);
      if (showReplies == null) {
        break missingId;
      }

      id = R.id.show_replies_radiogroup;
      RadioGroup showRepliesRadiogroup = ViewBindings.findChildViewById(rootView, id);
      if (showRepliesRadiogroup == null) {
        break missingId;
      }

      // Reached only when all ten views were found; the cast still throws ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityMstListEditBinding((LinearLayout) rootView, LinearLayout01, ScrollView01,
          listNameText, nameEdit, repliesPolicyFollowed, repliesPolicyList, repliesPolicyNone, save,
          showReplies, showRepliesRadiogroup);
    }
    // getResourceName yields the full package:type/entry name, so in the example above the message
    // ends with id/name_edit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
