/*
 * Maps the two navigation-drawer layouts to their binding classes. A layout resource id is
 * translated to a local constant, the root view's tag is checked against the one expected tag
 * string, and the matching binding is constructed. Going the other way, tag strings map back to
 * layout ids and numeric variable ids map to names through the two nested lookup tables.
 */
package com.fennoria.main;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.fennoria.main.databinding.FragmentNavigationDrawerBindingImpl;
import com.fennoria.main.databinding.NavigationDrawerItemBindingImpl;

import g.l.c;
import g.l.e;
import g.l.o.b.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends c {
  public static final int LAYOUT_FRAGMENTNAVIGATIONDRAWER = 1;

  public static final int LAYOUT_NAVIGATIONDRAWERITEM = 2;

  /**
   * Maps layout resource ids to the local constants. SparseIntArray.get returns 0 for an unknown
   * id, which is why the constants start at 1.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_navigation_drawer, LAYOUT_FRAGMENTNAVIGATIONDRAWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.navigation_drawer_item, LAYOUT_NAVIGATIONDRAWERITEM);
  }

  @Override
  public List<c> collectDependencies() {
    ArrayList<c> result = new ArrayList<c>(1);
    result.add(new a());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(e bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Zero means the id is neither of the two layouts here, so the method falls through to null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view carries no tag is treated as an error, not as a miss.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTNAVIGATIONDRAWER: {
          // A tag that differs from the expected string throws instead of returning null.
          if ("layout/fragment_navigation_drawer_0".equals(tag)) {
            return new FragmentNavigationDrawerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_navigation_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_NAVIGATIONDRAWERITEM: {
          if ("layout/navigation_drawer_item_0".equals(tag)) {
            return new NavigationDrawerItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for navigation_drawer_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(e bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // This overload returns null for every layout, but for a known layout it first requires the
    // first view to have a tag.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, the same value the id lookup uses for a layout that is not
    // handled here.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An unknown id yields null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/fragment_navigation_drawer_0", R.layout.fragment_navigation_drawer);
      sKeys.put("layout/navigation_drawer_item_0", R.layout.navigation_drawer_item);
    }
  }
}
