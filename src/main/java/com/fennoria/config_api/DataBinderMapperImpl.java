/*
 * Maps inflated layout roots to binding classes for the one layout this module handles,
 * bottom_toolbar. INTERNAL_LAYOUT_ID_LOOKUP turns the resource id into the local constant
 * LAYOUT_BOTTOMTOOLBAR. getDataBinder then checks the root view's tag before it builds a
 * BottomToolbarBindingImpl. getLayoutId works the other way, from a tag string to a resource id,
 * through InnerLayoutIdLookup. convertBrIdToString reads InnerBrLookup.
 */
package com.fennoria.config_api;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.fennoria.config_api.databinding.BottomToolbarBindingImpl;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  public static final int LAYOUT_BOTTOMTOOLBAR = 1;

  /**
   * Maps the resource layout id to the local constant. SparseIntArray.get returns 0 for an absent
   * key, and the > 0 checks below treat that as a layout this mapper does not handle.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fennoria.config_api.R.layout.bottom_toolbar, LAYOUT_BOTTOMTOOLBAR);
  }

  @Override
  public java.util.List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.fennoria.config_api.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // An unknown layoutId gives 0 here, so the method skips the tag check and returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BOTTOMTOOLBAR: {
          // The tag must equal "layout/bottom_toolbar_0" exactly. Any other non-null tag throws
          // instead of returning null.
          if ("layout/bottom_toolbar_0".equals(tag)) {
            return new BottomToolbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bottom_toolbar is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a known layout, only the first view's tag is checked, and a missing tag throws.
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
    if (tag == null) {
      return 0;
    }
    // A null tag, or a tag not in InnerLayoutIdLookup, gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than 0.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/bottom_toolbar_0", com.fennoria.config_api.R.layout.bottom_toolbar);
    }
  }
}
