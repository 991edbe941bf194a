/*
 * Binds the fragment_timeline layout to typed fields. The inflate overloads inflate the layout,
 * optionally add it to a parent, then hand the root to bind, and bind can also be called directly
 * on a view inflated elsewhere. bind looks up each child id in turn inside a labelled block, and
 * only when every lookup succeeds does it call the private constructor, which just stores the
 * references. Leaving the block early falls through to an error message built from the last id
 * tried. The binding holds no other state, and getRoot returns the same RelativeLayout that bind
 * received.
 */
package com.fennoria.pf_legacy_timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.pf_legacy_timeline.R;
import com.fennoria.main.ui.view.MyRecyclerView;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Typed references to the eighteen views of fragment_timeline exposed here. All are required: bind
 * either fills every field or throws, so no field is ever null after construction.
 */
public final class FragmentTimelineBinding implements ViewBinding {
  /**
   * The view bind was given, cast to RelativeLayout; it is not one of the looked-up children.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton doubleQuoteButton;

  /**
   * Field names are the layout ids in camel case, so the id fast_scroller becomes fastScroller,
   * while the id doubleQuoteButton is already camel case.
   */
  @NonNull
  public final VerticalRecyclerViewFastScroller fastScroller;

  @NonNull
  public final ImageButton floatingCommandButton;

  @NonNull
  public final ImageButton hashtagButton;

  @NonNull
  public final MyRecyclerView list;

  @NonNull
  public final ImageButton maximizeSearchAreaButton;

  @NonNull
  public final ImageButton minimizeSearchAreaButton;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final RelativeLayout searchAreaClosed;

  @NonNull
  public final RelativeLayout searchAreaOpened;

  @NonNull
  public final AppCompatButton searchButton;

  @NonNull
  public final ImageButton searchClearButton;

  @NonNull
  public final AppCompatButton searchConfigButton;

  @NonNull
  public final AppCompatEditText searchEdit;

  @NonNull
  public final AppCompatButton searchSaveDeleteButton;

  @NonNull
  public final AppCompatButton searchSaveToTabButton;

  @NonNull
  public final AppCompatButton searchSaveToTabButtonOnClosed;

  @NonNull
  public final ImageButton userMenuButton;

  private FragmentTimelineBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton doubleQuoteButton,
      @NonNull VerticalRecyclerViewFastScroller fastScroller,
      @NonNull ImageButton floatingCommandButton, @NonNull ImageButton hashtagButton,
      @NonNull MyRecyclerView list, @NonNull ImageButton maximizeSearchAreaButton,
      @NonNull ImageButton minimizeSearchAreaButton, @NonNull SwipeRefreshLayout refresh,
      @NonNull RelativeLayout searchAreaClosed, @NonNull RelativeLayout searchAreaOpened,
      @NonNull AppCompatButton searchButton, @NonNull ImageButton searchClearButton,
      @NonNull AppCompatButton searchConfigButton, @NonNull AppCompatEditText searchEdit,
      @NonNull AppCompatButton searchSaveDeleteButton,
      @NonNull AppCompatButton searchSaveToTabButton,
      @NonNull AppCompatButton searchSaveToTabButtonOnClosed,
      @NonNull ImageButton userMenuButton) {
    this.rootView = rootView;
    this.doubleQuoteButton = doubleQuoteButton;
    this.fastScroller = fastScroller;
    this.floatingCommandButton = floatingCommandButton;
    this.hashtagButton = hashtagButton;
    this.list = list;
    this.maximizeSearchAreaButton = maximizeSearchAreaButton;
    this.minimizeSearchAreaButton = minimizeSearchAreaButton;
    this.refresh = refresh;
    this.searchAreaClosed = searchAreaClosed;
    this.searchAreaOpened = searchAreaOpened;
    this.searchButton = searchButton;
    this.searchClearButton = searchClearButton;
    this.searchConfigButton = searchConfigButton;
    this.searchEdit = searchEdit;
    this.searchSaveDeleteButton = searchSaveDeleteButton;
    this.searchSaveToTabButton = searchSaveToTabButton;
    this.searchSaveToTabButtonOnClosed = searchSaveToTabButtonOnClosed;
    this.userMenuButton = userMenuButton;
  }

  /**
   * Returns the view bind received, not a new one, so binding.getRoot() and the inflated view are
   * the same object.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate with a null parent and false, so the root gets no layout params from a
   * parent and is not attached anywhere.
   */
  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so LayoutInflater returns the inflated root, not parent.
    // parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_timeline, parent, false);
    // Passing true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      // The view is added before bind runs, so if a required child is missing, the exception is
      // thrown with root already inside parent.
      parent.addView(root);
    }
    // bind turns the inflated tree into a binding, and inflate adds no checks of its own.
    return bind(root);
  }

  /**
   * Each lookup uses ViewBindings.findChildViewById, which searches only the descendants of
   * rootView, so rootView's own id is never matched and the root need not have one. If rootView is
   * not a ViewGroup, every lookup returns null, so the error names doubleQuoteButton.
   */
  @NonNull
  public static FragmentTimelineBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. When a lookup fails, the block is left with id unchanged, and
    // the message below reports that view's resource name.
    int id;
    // A break leaves the block and skips the return, so the code after the block runs only on a
    // failed lookup.
    missingId: {
      // Lookups run in field order, so when several views are missing only the first one is
      // reported.
      id = R.id.doubleQuoteButton;
      ImageButton doubleQuoteButton = ViewBindings.findChildViewById(rootView, id);
      if (doubleQuoteButton == null) {
        break missingId;
      }

      id = R.id.fast_scroller;
      VerticalRecyclerViewFastScroller fastScroller = ViewBindings.findChildViewById(rootView, id);
      if (fastScroller == null) {
        break missingId;
      }

      id = R.id.floating_command_button;
      ImageButton floatingCommandButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingCommandButton == null) {
        break missingId;
      }

      id = R.id.hashtag_button;
      ImageButton hashtagButton = ViewBindings.findChildViewById(rootView, id);
      if (hashtagButton == null) {
        break missingId;
      }

      // Typed as MyRecyclerView, so the view with id list in this layout must be that class or a
      // subclass. Otherwise the assignment throws ClassCastException.
      id = R.id.list;
      MyRecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.maximize_search_area_button;
      ImageButton maximizeSearchAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (maximizeSearchAreaButton == null) {
        break missingId;
      }

      id = R.id.minimize_search_area_button;
      ImageButton minimizeSearchAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (minimizeSearchAreaButton == null) {
        break missingId;
      }

      id = R.id.refresh;
      // Like every other child, refresh is required, so a layout without a view of this id cannot
      // be bound even though nothing else here uses it.
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.search_area_closed;
      RelativeLayout searchAreaClosed = ViewBindings.findChildViewById(rootView, id);
      if (searchAreaClosed == null) {
        break missingId;
      }

      id = R.id.search_area_opened;
      RelativeLayout searchAreaOpened = ViewBindings.findChildViewById(rootView, id);
      if (searchAreaOpened == null) {
        break missingId;
      }

      id = R.id.search_button;
      AppCompatButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.search_clear_button;
      ImageButton searchClearButton = ViewBindings.findChildViewById(rootView, id);
      if (searchClearButton == null) {
        break missingId;
      }

      id = R.id.search_config_button;
      AppCompatButton searchConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (searchConfigButton == null) {
        break missingId;
      }

      id = R.id.search_edit;
      // As with list, the declared type is checked only by the assignment's implicit cast, so a
      // view of another class with this id would throw ClassCastException.
      AppCompatEditText searchEdit = ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      id = R.id.search_save_delete_button;
      AppCompatButton searchSaveDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (searchSaveDeleteButton == null) {
        break missingId;
      }

      id = R.id.search_save_to_tab_button;
      AppCompatButton searchSaveToTabButton = ViewBindings.findChildViewById(rootView, id);
      if (searchSaveToTabButton == null) {
        break missingId;
      }

      id = R.id.search_save_to_tab_button_on_closed;
      AppCompatButton searchSaveToTabButtonOnClosed = ViewBindings.findChildViewById(rootView, id);
      if (searchSaveToTabButtonOnClosed == null) {
        break missingId;
      }

      // This is the last lookup, so reaching the return below means all eighteen children were
      // found.
      id = R.id.user_menu_button;
      ImageButton userMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (userMenuButton == null) {
        break missingId;
      }

      // The root cast comes only after all child lookups succeed. A root that is not a
      // RelativeLayout therefore gives ClassCastException instead of the missing-view error.
      return new FragmentTimelineBinding((RelativeLayout) rootView, doubleQuoteButton, fastScroller,
          floatingCommandButton, hashtagButton, list, maximizeSearchAreaButton,
          minimizeSearchAreaButton, refresh, searchAreaClosed, searchAreaOpened, searchButton,
          searchClearButton, searchConfigButton, searchEdit, searchSaveDeleteButton,
          searchSaveToTabButton, searchSaveToTabButtonOnClosed, userMenuButton);
    }
    // The resource name has the form package:id/entry. A layout without search_edit, for example,
    // yields "Missing required view with ID: <package>:id/search_edit".
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view surfaces as NullPointerException, and inflate lets it pass to its caller
    // unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
