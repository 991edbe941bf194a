/*
 * Maps data-binding layouts and binding ids for this package through static lookup tables. With
 * the layout tables empty, getDataBinder returns null for any layout and getLayoutId returns 0 for
 * any tag. convertBrIdToString maps ids 0 and 1 to "_all" and "viewModel". collectDependencies
 * returns an empty list.
 */
package com.fennoria;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Maps layout ids to internal ids. It is created empty, and SparseIntArray.get returns 0 for a
   * missing key, so the tag checks below are skipped while it stays empty.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 5 is only a size hint; nothing is added, so the list returned is empty.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(5);
    // Comes with the databinding-adapters library: result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // Left out with main's older data-binding copies (the main screen uses view bindings): result.add(new com.fennoria.main.DataBinderMapperImpl());
    // Comes with movieplayer: result.add(new com.fennoria.movieplayer.DataBinderMapperImpl());
    // Comes with profile_edit: result.add(new com.fennoria.profile_edit.DataBinderMapperImpl());
    // Comes with profile_fragment_impl: result.add(new com.fennoria.profile_fragment_impl.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only a positive internal id requires a tag. A null tag then throws, and otherwise the method
    // still returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Returns null before views[0] is read, so a null or empty array cannot cause an index error.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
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
    // Any tag not in the map gives null here and 0 below; the map starts empty.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an unknown id, while for example 1 gives "viewModel".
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
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
