/*
 * Concrete binding for bottom_toolbar: it finds the layout's views by id, hands them to
 * BottomToolbarBinding and keeps a dirty flag. The (component, root) constructor calls mapBindings
 * with sViewsWithIds to fill a 23-slot array, and the array constructor casts each slot to its
 * field's type. No variables or observed fields are handled, so setVariable, onFieldChange and
 * executeBindings touch no views. Only mDirtyFlags changes: invalidateAll sets it and
 * executeBindings clears it.
 */
package com.fennoria.config_api.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.fennoria.config_api.R;

import androidx.databinding.DataBindingComponent;

public class BottomToolbarBindingImpl extends BottomToolbarBinding {

    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array. Slots 1 to 21 go three per button, in
     * the order layout, ImageButton, ImageView, and menu_button takes slot 22. Slot 0 is not
     * listed here; the constructor casts it to LinearLayout for toolbar.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.button1layout, 1);
        sViewsWithIds.put(R.id.button1, 2);
        sViewsWithIds.put(R.id.button1new, 3);
        sViewsWithIds.put(R.id.button2layout, 4);
        sViewsWithIds.put(R.id.button2, 5);
        sViewsWithIds.put(R.id.button2new, 6);
        sViewsWithIds.put(R.id.button3layout, 7);
        sViewsWithIds.put(R.id.button3, 8);
        sViewsWithIds.put(R.id.button3new, 9);
        sViewsWithIds.put(R.id.button4layout, 10);
        sViewsWithIds.put(R.id.button4, 11);
        sViewsWithIds.put(R.id.button4new, 12);
        sViewsWithIds.put(R.id.button5layout, 13);
        sViewsWithIds.put(R.id.button5, 14);
        sViewsWithIds.put(R.id.button5new, 15);
        sViewsWithIds.put(R.id.button6layout, 16);
        sViewsWithIds.put(R.id.button6, 17);
        sViewsWithIds.put(R.id.button6new, 18);
        sViewsWithIds.put(R.id.button7layout, 19);
        sViewsWithIds.put(R.id.button7, 20);
        sViewsWithIds.put(R.id.button7new, 21);
        sViewsWithIds.put(R.id.menu_button, 22);
    }

    public BottomToolbarBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 23 is the slot count: slot 0 plus the 22 ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    public BottomToolbarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order. For example, button1 is
        // slot 2 and button1layout is slot 1, so any change to sViewsWithIds needs the matching
        // change to these indices.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageButton) bindings[5]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageButton) bindings[8]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageButton) bindings[11]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageButton) bindings[14]
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageButton) bindings[17]
            , (android.widget.RelativeLayout) bindings[16]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageButton) bindings[20]
            , (android.widget.RelativeLayout) bindings[19]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageButton) bindings[22]
            , (android.widget.LinearLayout) bindings[0]
            );
        // Clears the tag that DataBinderMapperImpl matched against "layout/bottom_toolbar_0",
        // before setRootTag attaches this binding to root.
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag used. hasPendingBindings reports true until
                // executeBindings resets it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        // Uses the same lock as invalidateAll and hasPendingBindings, which read and write the
        // same flag.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
