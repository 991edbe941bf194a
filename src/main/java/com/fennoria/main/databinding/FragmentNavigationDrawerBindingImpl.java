/*
 * Binds the navigation drawer view model to its header views (two background images, the profile
 * icon, name and screen name, and a page configuration button) and forwards their clicks. Setting
 * the view model, a LiveData change or invalidateAll each OR a bit into mDirtyFlags and request a
 * rebind. executeBindings later takes and clears those bits and refreshes only the views whose
 * bits are set. The user LiveData drives the icon's visibility and the two texts, and the
 * button-visibility LiveData drives the button. Six click listeners, created once in the
 * constructor, route every click through one callback switch to the view model.
 */
package com.fennoria.main.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.main.BR;
import com.fennoria.main.R;
import com.fennoria.main.generated.callback.OnClickListener;
import com.fennoria.side_navigation.NavigationDrawerViewModel;

import g.l.e;
import g.l.n.c;
import g.r.u_2;

import twitter4j.User;

public class FragmentNavigationDrawerBindingImpl extends FragmentNavigationDrawerBinding  implements OnClickListener.Listener {

    /**
     * There are no included layouts, so mapBindings receives null here.
     */
    public static final ViewDataBinding.j_2 sIncludes = null;
    /**
     * Views that have ids but no binding expression get slots 7 and 8 in the array that
     * mapBindings fills. Slots 0 to 6 hold the root and the six bound views, making 9 slots in
     * all.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.profileDivider, 7);
        sViewsWithIds.put(R.id.tab_list_recycler_view, 8);
    }
    /**
     * Dirty bits are: 0x1 for a button-visibility LiveData change, 0x2 for a user LiveData change,
     * 0x4 for a replaced view model, and 0x8 for full invalidation. The value -1 marks everything
     * pending until the constructor's invalidateAll replaces it with 0x8.
     */
    public long mDirtyFlags = -1L;
    // views
    public final ConstraintLayout mboundView0;
    // listeners
    public final View.OnClickListener mCallback8;
    /**
     * The number in each field name differs from the source id passed to it in the constructor.
     * _internalCallbackOnClick switches on the source id; for example, mCallback8 carries 6, the
     * page configuration button.
     */
    public final View.OnClickListener mCallback6;
    public final View.OnClickListener mCallback4;
    public final View.OnClickListener mCallback7;
    public final View.OnClickListener mCallback5;
    public final View.OnClickListener mCallback3;

    public FragmentNavigationDrawerBindingImpl(e bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    public FragmentNavigationDrawerBindingImpl(e bindingComponent, View root, Object[] bindings) {
        // The 2 matches the two observed local field ids, 0 and 1, used by
        // updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root, 2
            , (ImageView) bindings[1]
            , (ImageView) bindings[5]
            , (AppCompatButton) bindings[6]
            , (View) bindings[7]
            , (ImageView) bindings[2]
            , (AppCompatTextView) bindings[3]
            , (AppCompatTextView) bindings[4]
            , (RecyclerView) bindings[8]
            );
        this.backgroundImageBackgroundOfProfile.setTag(null);
        this.backgroundImageBelowProfile.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.pageConfigButton.setTag(null);
        this.profileIcon.setTag(null);
        this.profileName.setTag(null);
        this.profileScreenName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 6);
        mCallback6 = new OnClickListener(this, 4);
        mCallback4 = new OnClickListener(this, 2);
        mCallback7 = new OnClickListener(this, 5);
        mCallback5 = new OnClickListener(this, 3);
        mCallback3 = new OnClickListener(this, 1);
        // Sets 0x8 after all listeners exist, so the first executeBindings attaches them and reads
        // every view-model value.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment replaces any pending bits, since 0x8 falls inside both masks and so
                // already covers every view.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any dirty bit is waiting for executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.viewModel is accepted; any other id returns false and changes nothing. A value of
     * the wrong type throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((NavigationDrawerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(NavigationDrawerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x4 falls under both masks 0xd and 0xe, so a new view model rereads both
            // LiveData values and re-registers both observed slots.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids follow the updateLiveDataRegistration slots in executeBindings: 0 is the
        // button visibility and 1 is the user.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelVisiblePageConfigButton((u_2<Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelUser((u_2<User>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelVisiblePageConfigButton(u_2<Boolean> ViewModelVisiblePageConfigButton, int fieldId) {
        // Only a BR._all notification marks the field dirty; any other field id returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUser(u_2<User> ViewModelUser, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags under the lock means a change that arrives while views are
        // being updated sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LiveData<Boolean> viewModelVisiblePageConfigButton = null;
        int viewModelVisiblePageConfigButtonVISIBLEViewGONE = 0;
        Boolean viewModelVisiblePageConfigButtonGetValue = null;
        boolean viewModelVisiblePageConfigButtonSafeUnbox = false;
        LiveData<User> viewModelUser = null;
        User viewModelUserGetValue = null;
        String viewModelUserName = null;
        String viewModelUserScreenName = null;
        int viewModelUserVISIBLEViewINVISIBLE = 0;
        String viewModelUserNameText = null;
        String viewModelUserScreenNameText = null;
        NavigationDrawerViewModel viewModel = mViewModel;

        // Example: a user update on its own gives dirtyFlags 0x2. Since 0x2 & 0xd is 0, the button
        // block is skipped, while 0x2 & 0xe is nonzero, so the user block runs.
        if ((dirtyFlags & 0xfL) != 0) {


                if ((dirtyFlags & 0xdL) != 0) {
                        if (viewModel != null) {
                            // read viewModel.visiblePageConfigButton
                            viewModelVisiblePageConfigButton = viewModel.getVisiblePageConfigButton();
                        }
                        // Points local field 0 at the current view model's LiveData, or at null
                        // when there is no view model, so slot 0 follows whichever view model is
                        // set.
                        updateLiveDataRegistration(0, viewModelVisiblePageConfigButton);


                        // safeUnbox below turns a missing value into false, so with no view model
                        // or no value yet, the button is GONE.
                        if (viewModelVisiblePageConfigButton != null) {
                            // read viewModel.visiblePageConfigButton.getValue()
                            viewModelVisiblePageConfigButtonGetValue = viewModelVisiblePageConfigButton.getValue();
                        }
                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.visiblePageConfigButton.getValue())
                        viewModelVisiblePageConfigButtonSafeUnbox = ViewDataBinding.safeUnbox(viewModelVisiblePageConfigButtonGetValue);

                    if((dirtyFlags & 0xdL) != 0) {
                        if(viewModelVisiblePageConfigButtonSafeUnbox) {
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }


                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.visiblePageConfigButton.getValue()) ? View.VISIBLE : View.GONE
                        viewModelVisiblePageConfigButtonVISIBLEViewGONE = ((viewModelVisiblePageConfigButtonSafeUnbox) ? (View.VISIBLE) : (View.GONE));
                }
                // A null view model, LiveData or user leaves the name and screen name null and the
                // icon INVISIBLE. Unlike GONE, INVISIBLE keeps the icon's space in the layout.
                if ((dirtyFlags & 0xeL) != 0) {
                        if (viewModel != null) {
                            // read viewModel.user
                            viewModelUser = viewModel.getUser();
                        }
                        // Slot 1 follows the user LiveData of the current view model, just as slot
                        // 0 does for the button.
                        updateLiveDataRegistration(1, viewModelUser);


                        if (viewModelUser != null) {
                            // read viewModel.user.getValue()
                            viewModelUserGetValue = viewModelUser.getValue();
                        }

                        if (viewModelUserGetValue != null) {
                            // read viewModel.user.getValue().getName()
                            viewModelUserName = viewModelUserGetValue.getName();
                            // read viewModel.user.getValue().getScreenName()
                            viewModelUserScreenName = viewModelUserGetValue.getScreenName();
                        }

                    if((dirtyFlags & 0xeL) != 0) {
                        if(viewModelUserGetValue != null) {
                                dirtyFlags |= 0x80L;
                        }
                        else {
                                dirtyFlags |= 0x40L;
                        }
                    }


                    if((dirtyFlags & 0xeL) != 0) {
                        if(viewModelUserName == null) {
                                dirtyFlags |= 0x20L;
                        }
                        else {
                                dirtyFlags |= 0x10L;
                        }
                    }


                    if((dirtyFlags & 0xeL) != 0) {
                        if(viewModelUserScreenName != null) {
                                dirtyFlags |= 0x800L;
                        }
                        else {
                                dirtyFlags |= 0x400L;
                        }
                    }


                    if((dirtyFlags & 0xeL) != 0) {
                        if(viewModelUserScreenName == null) {
                                dirtyFlags |= 0x200L;
                        }
                        else {
                                dirtyFlags |= 0x100L;
                        }
                    }


                        // read (viewModel.user.getValue() != null) ? View.VISIBLE : View.INVISIBLE
                        viewModelUserVISIBLEViewINVISIBLE = ((viewModelUserGetValue != null) ? (View.VISIBLE) : (View.INVISIBLE));
                }
        }

        // Null texts become empty strings. The screen name gets an @ prefix only when it is
        // present, so xyz shows as @xyz and null shows as nothing.
        if ((dirtyFlags & 0xeL) != 0) {
                // read viewModel.user.getValue().getName() == null ? "" : viewModel.user.getValue().getName()
                viewModelUserNameText = ((viewModelUserName == null) ? ("") : (viewModelUserName));
                // read (screenName != null ? "@" : "") + (screenName == null ? "" : screenName)
                viewModelUserScreenNameText = ((viewModelUserScreenName != null) ? ("@") : ("")) + ((viewModelUserScreenName == null) ? ("") : (viewModelUserScreenName));
        }

        // Listeners are attached only on full invalidation. Replacing the view model does not
        // reattach them, because they read mViewModel at click time.
        if ((dirtyFlags & 0x8L) != 0) {

            this.backgroundImageBackgroundOfProfile.setOnClickListener(mCallback3);
            this.backgroundImageBelowProfile.setOnClickListener(mCallback7);
            this.pageConfigButton.setOnClickListener(mCallback8);
            this.profileIcon.setOnClickListener(mCallback4);
            this.profileName.setOnClickListener(mCallback5);
            this.profileScreenName.setOnClickListener(mCallback6);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            this.pageConfigButton.setVisibility(viewModelVisiblePageConfigButtonVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            this.profileIcon.setVisibility(viewModelUserVISIBLEViewINVISIBLE);
            c.c(this.profileName, viewModelUserNameText);
            c.c(this.profileScreenName, viewModelUserScreenNameText);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // Ids 1 and 5, the two background images, both call onBackgroundImageClicked. Each case
        // reads mViewModel once, and a click with no view model set is ignored.
        switch(sourceId) {
            case 6: {
                // localize variables for thread safety
                NavigationDrawerViewModel viewModel3 = mViewModel;

                viewModelJavaLangObjectNull = (viewModel3) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel3.onPageConfigButtonClicked();
                }
                break;
            }
            case 4: {
                NavigationDrawerViewModel viewModel3 = mViewModel;

                viewModelJavaLangObjectNull = (viewModel3) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel3.onProfileScreenNameClicked();
                }
                break;
            }
            case 2: {
                NavigationDrawerViewModel viewModel3 = mViewModel;

                viewModelJavaLangObjectNull = (viewModel3) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel3.onProfileIconClicked();
                }
                break;
            }
            case 5: {
                NavigationDrawerViewModel viewModel3 = mViewModel;

                viewModelJavaLangObjectNull = (viewModel3) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel3.onBackgroundImageClicked();
                }
                break;
            }
            case 1: {
                NavigationDrawerViewModel viewModel3 = mViewModel;

                viewModelJavaLangObjectNull = (viewModel3) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel3.onBackgroundImageClicked();
                }
                break;
            }
            case 3: {
                NavigationDrawerViewModel viewModel3 = mViewModel;

                viewModelJavaLangObjectNull = (viewModel3) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel3.onProfileNameClicked();
                }
                break;
            }
        }
    }
}
