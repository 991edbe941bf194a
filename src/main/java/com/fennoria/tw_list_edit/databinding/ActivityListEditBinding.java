/*
 * Binds the list-edit layout's views to typed final fields so the screen can use them without
 * further lookups. Both inflate overloads build the view tree from the layout resource, may add it
 * to a parent, and pass the root to bind. bind looks up each required child by id in a fixed order
 * and either returns an instance holding all of them or throws, naming the first id not found. The
 * root itself must be a LinearLayout, since bind casts it.
 */
package com.fennoria.tw_list_edit.databinding;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.tw_list_edit.R;

public final class ActivityListEditBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to LinearLayout; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final ScrollView ScrollView01;

  @NonNull
  public final EditText descriptionEdit;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView listNameText;

  @NonNull
  public final EditText nameEdit;

  @NonNull
  public final RadioButton privacyPrivate;

  @NonNull
  public final RadioButton privacyPublic;

  @NonNull
  public final RadioGroup privacyRadiogroup;

  @NonNull
  public final TextView privacyText;

  @NonNull
  public final Button save;

  /**
   * Private, so instances come only from bind, after each argument has been checked for null.
   */
  private ActivityListEditBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout01, @NonNull ScrollView ScrollView01,
      @NonNull EditText descriptionEdit, @NonNull TextView descriptionText,
      @NonNull TextView listNameText, @NonNull EditText nameEdit, @NonNull RadioButton privacyPrivate,
      @NonNull RadioButton privacyPublic, @NonNull RadioGroup privacyRadiogroup,
      @NonNull TextView privacyText, @NonNull Button save) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.ScrollView01 = ScrollView01;
    this.descriptionEdit = descriptionEdit;
    this.descriptionText = descriptionText;
    this.listNameText = listNameText;
    this.nameEdit = nameEdit;
    this.privacyPrivate = privacyPrivate;
    this.privacyPublic = privacyPublic;
    this.privacyRadiogroup = privacyRadiogroup;
    this.privacyText = privacyText;
    this.save = save;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller places the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout's own root, not parent;
    // parent, when given, only supplies layout parameters, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_list_edit, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step stores its id before the lookup, so after a break id names the failing view: if
    // description_edit is absent, the two earlier lookups pass, id is set to
    // R.id.description_edit, the search returns null, and the error message names that resource.
    missingId: {
      id = R.id.LinearLayout01;
      // Searches below the root for the id and yields null when no such view exists.
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.ScrollView01;
      ScrollView ScrollView01 = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView01 == null) {
        break missingId;
      }

      id = R.id.description_edit;
      EditText descriptionEdit = ViewBindings.findChildViewById(rootView, id);
      if (descriptionEdit == null) {
        break missingId;
      }

      id = R.id.description_text;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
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

      id = R.id.privacy_private;
      RadioButton privacyPrivate = ViewBindings.findChildViewById(rootView, id);
      if (privacyPrivate == null) {
        break missingId;
      }

      id = R.id.privacy_public;
      RadioButton privacyPublic = ViewBindings.findChildViewById(rootView, id);
      if (privacyPublic == null) {
        break missingId;
      }

      id = R.id.privacy_radiogroup;
      RadioGroup privacyRadiogroup = ViewBindings.findChildViewById(rootView, id);
      if (privacyRadiogroup == null) {
        break missingId;
      }

      id = R.id.privacy_text;
      TextView privacyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyText == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast of rootView throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityListEditBinding((LinearLayout) rootView, LinearLayout01, ScrollView01,
          descriptionEdit, descriptionText, listNameText, nameEdit, privacyPrivate, privacyPublic,
          privacyRadiogroup, privacyText, save);
    }
    // getResourceName turns the numeric id into its package:type/entry name for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
