/*
 * Turns a layout resource id and its root view into a binding object for one layout,
 * fragment_profile, and maps binding tags and variable ids to their names. getDataBinder first
 * converts the resource id into a local constant through INTERNAL_LAYOUT_ID_LOOKUP. It then checks
 * the root view's tag and only after that constructs FragmentProfileBindingImpl. getLayoutId and
 * convertBrIdToString answer from the two nested static tables.
 */
package com.fennoria.profile_fragment_impl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.fennoria.profile_fragment_impl.databinding.FragmentProfileBindingImpl;

import g.l.c;
import g.l.e;
import g.l.o.b.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends c {
  public static final int LAYOUT_FRAGMENTPROFILE = 1;

  /**
   * SparseIntArray.get returns 0 for any key that was never put, so the local constants start at 1
   * and getDataBinder treats only values above 0 as known layouts.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fennoria.profile_fragment_impl.R.layout.fragment_profile, LAYOUT_FRAGMENTPROFILE);
  }

  @Override
  public List<c> collectDependencies() {
    ArrayList<c> result = new ArrayList<c>(1);
    result.add(new a());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(e bindingComponent, View view, int layoutId) {
    // Example: a layout id that is not fragment_profile looks up as 0, so the method returns null
    // for it instead of throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTPROFILE: {
          // The tag must equal the same string that InnerLayoutIdLookup maps back to the layout.
          // Any other non-null tag throws, while a null tag has already thrown above.
          if ("layout/fragment_profile_0".equals(tag)) {
            return new FragmentProfileBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_profile is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(e bindingComponent, View[] views, int layoutId) {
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
    // For every layout id the multi-root variant returns null; the only thing it can do besides
    // that is throw when the first view has no tag.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unknown tags and a null tag both give 0, the same "not found" value that
    // INTERNAL_LAYOUT_ID_LOOKUP uses.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only ids 0 and 1 are registered in InnerBrLookup; SparseArray.get returns null for any other
    // id.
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
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/fragment_profile_0", com.fennoria.profile_fragment_impl.R.layout.fragment_profile);
    }
  }
}
