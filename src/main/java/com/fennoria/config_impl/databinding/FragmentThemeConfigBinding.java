/*
 * Gathers the 44 views of fragment_theme_config, plus its root LinearLayout, into one object.
 * inflate inflates the layout, optionally adds it to a parent, and hands the root to bind; bind
 * looks each id up in a fixed order, keeps the id it is trying in one local, and on the first miss
 * throws with that id's resource name instead of building the object. The fields are final and set
 * once by the private constructor, whose parameters follow the same order as bind's lookups.
 */
package com.fennoria.config_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fennoria.config_impl.R;

/**
 * Typed references to the views of the theme settings page (fragment_theme_config): its toolbar,
 * theme spinners, colour labels and buttons, and the preview list. Every field is non-null, because
 * an instance exists only after bind has found every view.
 */
public final class FragmentThemeConfigBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, as ViewBinding requires; the other views are public
   * fields.
   */
  private final LinearLayout rootView;

  /**
   * It is a LinearLayout in this class, not a Toolbar widget; bind throws ClassCastException if
   * the view under this id is of an unrelated class.
   */
  public final LinearLayout toolbar;

  public final ImageButton menuButton;

  /**
   * menuButton is an ImageButton and okButton a plain Button; both are looked up right after
   * toolbar.
   */
  public final Button okButton;

  public final ScrollView fragmentThemeConfigScrollView;

  /**
   * Both spinners are only found by id here; their entries and listeners are not set by this
   * class.
   */
  public final Spinner themeSpinner;

  public final Spinner darkThemeSpinner;

  public final ImageView darkThemeInfoImage;

  /**
   * The check box and bgButton are the only background controls without a paired label field.
   */
  public final CheckBox customBgCheck;

  public final Button bgButton;

  /**
   * From here to tabButton the fields come in label/button pairs, a TextView followed by a Button,
   * fifteen pairs in all.
   */
  public final TextView bgMentionLabel;

  public final Button bgMentionButton;

  public final TextView bgRtLabel;

  public final Button bgRtButton;

  public final TextView bgGradLabel;

  public final Button bgGradButton;

  public final TextView nameLabel;

  public final Button nameButton;

  public final TextView dateLabel;

  public final Button dateButton;

  public final TextView bodyLabel;

  public final Button bodyButton;

  public final TextView mentionLabel;

  public final Button mentionButton;

  public final TextView mytweetLabel;

  public final Button mytweetButton;

  public final TextView readLabel;

  public final Button readButton;

  public final TextView urlLabel;

  public final Button urlButton;

  /**
   * The cw and more pairs keep Button in their label names, matching the ids cw_button_label and
   * more_button_label.
   */
  public final TextView cwButtonLabel;

  public final Button cwButton;

  public final TextView moreButtonLabel;

  public final Button moreButton;

  public final TextView statusbarLabel;

  public final Button statusbarButton;

  public final TextView actionbarLabel;

  public final Button actionbarButton;

  public final TextView tabLabel;

  public final Button tabButton;

  /**
   * Declared as plain View, so any view class with this id passes bind's lookup.
   */
  public final View myListDivider;

  public final TextView textPreview;

  public final TextView tabPreview;

  /**
   * refresh and previewList are the last two lookups in bind, so a layout lacking both reports
   * refresh.
   */
  public final SwipeRefreshLayout refresh;

  /**
   * previewList is a RecyclerView; this class only finds it and sets no adapter or layout manager.
   */
  public final RecyclerView previewList;

  /**
   * Parameter order is the same as bind's lookup order and the field order; a new view must be
   * added in all three places, plus the call in bind.
   */
  private FragmentThemeConfigBinding(LinearLayout rootView, LinearLayout toolbar, ImageButton menuButton, Button okButton, ScrollView fragmentThemeConfigScrollView, Spinner themeSpinner, Spinner darkThemeSpinner, ImageView darkThemeInfoImage, CheckBox customBgCheck, Button bgButton, TextView bgMentionLabel, Button bgMentionButton, TextView bgRtLabel, Button bgRtButton, TextView bgGradLabel, Button bgGradButton, TextView nameLabel, Button nameButton, TextView dateLabel, Button dateButton, TextView bodyLabel, Button bodyButton, TextView mentionLabel, Button mentionButton, TextView mytweetLabel, Button mytweetButton, TextView readLabel, Button readButton, TextView urlLabel, Button urlButton, TextView cwButtonLabel, Button cwButton, TextView moreButtonLabel, Button moreButton, TextView statusbarLabel, Button statusbarButton, TextView actionbarLabel, Button actionbarButton, TextView tabLabel, Button tabButton, View myListDivider, TextView textPreview, TextView tabPreview, SwipeRefreshLayout refresh, RecyclerView previewList) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.menuButton = menuButton;
    this.okButton = okButton;
    this.fragmentThemeConfigScrollView = fragmentThemeConfigScrollView;
    this.themeSpinner = themeSpinner;
    this.darkThemeSpinner = darkThemeSpinner;
    this.darkThemeInfoImage = darkThemeInfoImage;
    this.customBgCheck = customBgCheck;
    this.bgButton = bgButton;
    this.bgMentionLabel = bgMentionLabel;
    this.bgMentionButton = bgMentionButton;
    this.bgRtLabel = bgRtLabel;
    this.bgRtButton = bgRtButton;
    this.bgGradLabel = bgGradLabel;
    this.bgGradButton = bgGradButton;
    this.nameLabel = nameLabel;
    this.nameButton = nameButton;
    this.dateLabel = dateLabel;
    this.dateButton = dateButton;
    this.bodyLabel = bodyLabel;
    this.bodyButton = bodyButton;
    this.mentionLabel = mentionLabel;
    this.mentionButton = mentionButton;
    this.mytweetLabel = mytweetLabel;
    this.mytweetButton = mytweetButton;
    this.readLabel = readLabel;
    this.readButton = readButton;
    this.urlLabel = urlLabel;
    this.urlButton = urlButton;
    this.cwButtonLabel = cwButtonLabel;
    this.cwButton = cwButton;
    this.moreButtonLabel = moreButtonLabel;
    this.moreButton = moreButton;
    this.statusbarLabel = statusbarLabel;
    this.statusbarButton = statusbarButton;
    this.actionbarLabel = actionbarLabel;
    this.actionbarButton = actionbarButton;
    this.tabLabel = tabLabel;
    this.tabButton = tabButton;
    this.myListDivider = myListDivider;
    this.textPreview = textPreview;
    this.tabPreview = tabPreview;
    this.refresh = refresh;
    this.previewList = previewList;
  }

  /**
   * Returns the same view bind was given, cast to LinearLayout.
   */
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with no parent and no attaching; with a null parent the layout's root gets
   * no layout params from its XML.
   */
  public static FragmentThemeConfigBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentThemeConfigBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is always false here so that inflate returns this layout's root rather than
    // parent; the root is added below if asked.
    View root = inflater.inflate(R.layout.fragment_theme_config, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the first missing view is reported; rootView must be the layout's LinearLayout.
   */
  public static FragmentThemeConfigBinding bind(View rootView) {
    // Holds the id of the view being looked up, so after a break it names the first missing one.
    int id;
    // Labeled block: each break skips the return and falls through to the throw below.
    missingId: {
      id = R.id.toolbar;
      // The generic result is cast to the declared type here, so a view of an unrelated class
      // under this id throws ClassCastException rather than taking the missing-view path.
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      // A null result stops the whole bind; no later id is looked up.
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.menu_button;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.fragment_theme_config_scroll_view;
      ScrollView fragmentThemeConfigScrollView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeConfigScrollView == null) {
        break missingId;
      }

      id = R.id.theme_spinner;
      Spinner themeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (themeSpinner == null) {
        break missingId;
      }

      id = R.id.dark_theme_spinner;
      Spinner darkThemeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (darkThemeSpinner == null) {
        break missingId;
      }

      id = R.id.dark_theme_info_image;
      ImageView darkThemeInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (darkThemeInfoImage == null) {
        break missingId;
      }

      // Worked case: if custom_bg_check is absent, the seven earlier lookups succeed, id is
      // R.id.custom_bg_check at the break, and the message ends in id/custom_bg_check.
      id = R.id.custom_bg_check;
      CheckBox customBgCheck = ViewBindings.findChildViewById(rootView, id);
      if (customBgCheck == null) {
        break missingId;
      }

      id = R.id.bg_button;
      Button bgButton = ViewBindings.findChildViewById(rootView, id);
      if (bgButton == null) {
        break missingId;
      }

      // Label and button of each pair are checked separately, label first, so a missing label is
      // reported even when its button is missing too.
      id = R.id.bg_mention_label;
      TextView bgMentionLabel = ViewBindings.findChildViewById(rootView, id);
      if (bgMentionLabel == null) {
        break missingId;
      }

      id = R.id.bg_mention_button;
      Button bgMentionButton = ViewBindings.findChildViewById(rootView, id);
      if (bgMentionButton == null) {
        break missingId;
      }

      id = R.id.bg_rt_label;
      TextView bgRtLabel = ViewBindings.findChildViewById(rootView, id);
      if (bgRtLabel == null) {
        break missingId;
      }

      id = R.id.bg_rt_button;
      Button bgRtButton = ViewBindings.findChildViewById(rootView, id);
      if (bgRtButton == null) {
        break missingId;
      }

      id = R.id.bg_grad_label;
      TextView bgGradLabel = ViewBindings.findChildViewById(rootView, id);
      if (bgGradLabel == null) {
        break missingId;
      }

      id = R.id.bg_grad_button;
      Button bgGradButton = ViewBindings.findChildViewById(rootView, id);
      if (bgGradButton == null) {
        break missingId;
      }

      id = R.id.name_label;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.name_button;
      Button nameButton = ViewBindings.findChildViewById(rootView, id);
      if (nameButton == null) {
        break missingId;
      }

      id = R.id.date_label;
      TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      id = R.id.date_button;
      Button dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }

      id = R.id.body_label;
      TextView bodyLabel = ViewBindings.findChildViewById(rootView, id);
      if (bodyLabel == null) {
        break missingId;
      }

      id = R.id.body_button;
      Button bodyButton = ViewBindings.findChildViewById(rootView, id);
      if (bodyButton == null) {
        break missingId;
      }

      id = R.id.mention_label;
      TextView mentionLabel = ViewBindings.findChildViewById(rootView, id);
      if (mentionLabel == null) {
        break missingId;
      }

      id = R.id.mention_button;
      Button mentionButton = ViewBindings.findChildViewById(rootView, id);
      if (mentionButton == null) {
        break missingId;
      }

      id = R.id.mytweet_label;
      TextView mytweetLabel = ViewBindings.findChildViewById(rootView, id);
      if (mytweetLabel == null) {
        break missingId;
      }

      id = R.id.mytweet_button;
      Button mytweetButton = ViewBindings.findChildViewById(rootView, id);
      if (mytweetButton == null) {
        break missingId;
      }

      id = R.id.read_label;
      TextView readLabel = ViewBindings.findChildViewById(rootView, id);
      if (readLabel == null) {
        break missingId;
      }

      id = R.id.read_button;
      Button readButton = ViewBindings.findChildViewById(rootView, id);
      if (readButton == null) {
        break missingId;
      }

      id = R.id.url_label;
      TextView urlLabel = ViewBindings.findChildViewById(rootView, id);
      if (urlLabel == null) {
        break missingId;
      }

      id = R.id.url_button;
      Button urlButton = ViewBindings.findChildViewById(rootView, id);
      if (urlButton == null) {
        break missingId;
      }

      id = R.id.cw_button_label;
      TextView cwButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (cwButtonLabel == null) {
        break missingId;
      }

      id = R.id.cw_button;
      Button cwButton = ViewBindings.findChildViewById(rootView, id);
      if (cwButton == null) {
        break missingId;
      }

      id = R.id.more_button_label;
      TextView moreButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreButtonLabel == null) {
        break missingId;
      }

      id = R.id.more_button;
      Button moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.statusbar_label;
      TextView statusbarLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusbarLabel == null) {
        break missingId;
      }

      id = R.id.statusbar_button;
      Button statusbarButton = ViewBindings.findChildViewById(rootView, id);
      if (statusbarButton == null) {
        break missingId;
      }

      id = R.id.actionbar_label;
      TextView actionbarLabel = ViewBindings.findChildViewById(rootView, id);
      if (actionbarLabel == null) {
        break missingId;
      }

      id = R.id.actionbar_button;
      Button actionbarButton = ViewBindings.findChildViewById(rootView, id);
      if (actionbarButton == null) {
        break missingId;
      }

      id = R.id.tab_label;
      TextView tabLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabLabel == null) {
        break missingId;
      }

      id = R.id.tab_button;
      Button tabButton = ViewBindings.findChildViewById(rootView, id);
      if (tabButton == null) {
        break missingId;
      }

      // Looked up as View, so only absence, never the view's class, can fail this step.
      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.text_preview;
      TextView textPreview = ViewBindings.findChildViewById(rootView, id);
      if (textPreview == null) {
        break missingId;
      }

      id = R.id.tab_preview;
      TextView tabPreview = ViewBindings.findChildViewById(rootView, id);
      if (tabPreview == null) {
        break missingId;
      }

      // SwipeRefreshLayout and RecyclerView come from AndroidX libraries, so both dependencies are
      // needed for this class to compile.
      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      // Last lookup; passing it means all 44 views were found.
      id = R.id.preview_list;
      RecyclerView previewList = ViewBindings.findChildViewById(rootView, id);
      if (previewList == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout; the lookups above never check
      // the root's own class.
      return new FragmentThemeConfigBinding((LinearLayout) rootView, toolbar, menuButton, okButton, fragmentThemeConfigScrollView, themeSpinner, darkThemeSpinner, darkThemeInfoImage, customBgCheck, bgButton, bgMentionLabel, bgMentionButton, bgRtLabel, bgRtButton, bgGradLabel, bgGradButton, nameLabel, nameButton, dateLabel, dateButton, bodyLabel, bodyButton, mentionLabel, mentionButton, mytweetLabel, mytweetButton, readLabel, readButton, urlLabel, urlButton, cwButtonLabel, cwButton, moreButtonLabel, moreButton, statusbarLabel, statusbarButton, actionbarLabel, actionbarButton, tabLabel, tabButton, myListDivider, textPreview, tabPreview, refresh, previewList);
    }
    // Reached only through a break; getResourceName turns the int id into a package:id/name
    // string.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a view therefore fails at bind time with NullPointerException, before
    // any field can be read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
