/*
 * Binds a profile-edit layout to a ProfileEditActivityViewModel. Seven string values from the view
 * model fill text views and set the visibility of two images. Four clickable views forward their
 * clicks to view model methods, and edits in descriptionEdit are written back into the view
 * model's description. All updates go through mDirtyFlags: setViewModel, invalidateAll and the
 * onChangeViewModel handlers set bits under a lock and request a rebind. executeBindings then
 * takes and clears those bits and refreshes only the views whose bits are set. Bits 0x1 to 0x40
 * belong to the seven observed values (local field ids 0 to 6), bit 0x80 to the view model
 * variable and bit 0x100 to a full refresh.
 */
package com.fennoria.profile_edit.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.fennoria.profile_edit.BR;
import com.fennoria.profile_edit.ProfileEditActivityViewModel;
import com.fennoria.profile_edit.R;

import g.l.e;
import g.l.g_2;
import g.l.n.c;
import g.r.u_2;

public class ActivityProfileEditBindingImpl extends ActivityProfileEditBinding implements com.fennoria.profile_edit.generated.callback.OnClickListener.Listener {
// Views
@Nullable
public static final ViewDataBinding.j_2 sIncludes = null;
@Nullable
public static final SparseIntArray sViewsWithIds = new SparseIntArray();
static {
    sViewsWithIds.put(R.id.ScrollView01, 10);
    sViewsWithIds.put(R.id.LinearLayout01, 11);
    sViewsWithIds.put(R.id.description_text, 12);
    }

// variables
@NonNull
public final android.widget.LinearLayout mboundView0;
/**
 * The four click listeners are built in the constructor with ids 1 to 4, and each id matches one
 * case in _internalCallbackOnClick.
 */
@Nullable
public final android.view.View.OnClickListener mCallback4;
@Nullable
public final android.view.View.OnClickListener mCallback2;
@Nullable
public final android.view.View.OnClickListener mCallback3;
@Nullable
public final android.view.View.OnClickListener mCallback1;
// Inverse Binding Event Handlers
@NonNull
public g_2 descriptionEditandroidTextAttrChanged = new g_2() {
    @Override
    public void onChange() {

            // Stores the value c.a gives for descriptionEdit into the view model's description. If
            // either the view model or its description is null, the edit is dropped and the view
            // model keeps its old value.
            String caption = c.a(descriptionEdit);

            ProfileEditActivityViewModel viewModel = mViewModel;
            final boolean viewModelJavaLangObjectNull = (viewModel) != null;
            if (viewModelJavaLangObjectNull) {


                u_2<String> description = viewModel.getDescription();

                final boolean descriptionJavaLangObjectNull = description != null;
                if (descriptionJavaLangObjectNull) {



                    description.setValue(((String) (caption)));
                }
            }
    }
};

/**
 * Starts with every bit set, so hasPendingBindings is true from construction; the constructor's
 * invalidateAll then narrows it to 0x100.
 */
public long mDirtyFlags = -1L;

public ActivityProfileEditBindingImpl(@NonNull e bindingComponent, @NonNull View root) {
    // 13 is the length of the bindings array, and the constructor below reads every slot from 0 to
    // 12.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
}
public ActivityProfileEditBindingImpl(e bindingComponent, View root, Object[] bindings) {
    // 7 is the number of observed local fields, matching ids 0 to 6 in onFieldChange and in the
    // updateLiveDataRegistration calls of executeBindings.
    super(bindingComponent, root, 7
        , (android.widget.LinearLayout) bindings[11]
        , (android.widget.ScrollView) bindings[10]
        , (android.widget.Button) bindings[3]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.EditText) bindings[6]
        , (android.widget.TextView) bindings[12]
        , (android.widget.EditText) bindings[7]
        , (android.widget.EditText) bindings[5]
        , (android.widget.Button) bindings[9]
        , (android.widget.TextView) bindings[4]
        , (android.widget.EditText) bindings[8]
        , (android.widget.ImageView) bindings[1]
        );
    // Clears the tags of the views in slots 0 to 9; the three views placed through sViewsWithIds
    // are left as they are.
    this.bannerImageButton.setTag(null);
    this.bannerImageView.setTag(null);
    this.descriptionEdit.setTag(null);
    this.locationEdit.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.nameEdit.setTag(null);
    this.saveButton.setTag(null);
    this.screenNameText.setTag(null);
    this.urlEdit.setTag(null);
    this.usericonImageView.setTag(null);
    setRootTag(root);
    // listeners
    mCallback4 = new com.fennoria.profile_edit.generated.callback.OnClickListener(this, 4);
    mCallback2 = new com.fennoria.profile_edit.generated.callback.OnClickListener(this, 2);
    mCallback3 = new com.fennoria.profile_edit.generated.callback.OnClickListener(this, 3);
    mCallback1 = new com.fennoria.profile_edit.generated.callback.OnClickListener(this, 1);
    // Marks everything dirty, so the first executeBindings attaches every listener and fills every
    // view.
    invalidateAll();
}

@Override
public void invalidateAll() {
    synchronized(this) {
            // Assigns rather than ORs the flags; 0x100 alone is enough because every mask tested
            // in executeBindings includes it.
            mDirtyFlags = 0x100L;
    }
    requestRebind();
}

@Override
public boolean hasPendingBindings() {
    synchronized(this) {
        // Any set bit, whether from a value change, a new view model or a full refresh, means a
        // rebind is still owed.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
}

@Override
public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
        // Only BR.viewModel is accepted; any other id stores nothing and returns false.
        if (BR.viewModel == variableId) {
            setViewModel((ProfileEditActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
    return variableSet;
}

@Override
public void setViewModel(@Nullable ProfileEditActivityViewModel ViewModel) {
    // Only mDirtyFlags is guarded by the lock, and the field itself is written before it. Bit 0x80
    // is part of every per-value mask, so a new view model re-reads all seven values and
    // re-registers their observers, but it does not repeat the listener setup tied to 0x100.
    this.mViewModel = ViewModel;
    synchronized(this) {
        mDirtyFlags |= 0x80L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
}

@Override
public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Routes a change from observed field id 0 to 6 to its handler; any other id returns false and
    // marks nothing.
    switch (localFieldId) {
        case 0 :
            return onChangeViewModelScreenName((u_2<String>) object, fieldId);
        case 1 :
            return onChangeViewModelBannerUrl((u_2<String>) object, fieldId);
        case 2 :
            return onChangeViewModelUrl((u_2<String>) object, fieldId);
        case 3 :
            return onChangeViewModelDescription((u_2<String>) object, fieldId);
        case 4 :
            return onChangeViewModelName((u_2<String>) object, fieldId);
        case 5 :
            return onChangeViewModelUserIconUrl((u_2<String>) object, fieldId);
        case 6 :
            return onChangeViewModelLocation((u_2<String>) object, fieldId);
    }
    return false;
}
private boolean onChangeViewModelScreenName(u_2<String> ViewModelScreenName, int fieldId) {
    // Only a whole-object change (BR._all) marks bit 0x1 and returns true; any other field id
    // leaves the flags alone. The six handlers below follow the same pattern with bits 0x2, 0x4,
    // 0x8, 0x10, 0x20 and 0x40.
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
}
private boolean onChangeViewModelBannerUrl(u_2<String> ViewModelBannerUrl, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
}
private boolean onChangeViewModelUrl(u_2<String> ViewModelUrl, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x4L;
        }
        return true;
    }
    return false;
}
private boolean onChangeViewModelDescription(u_2<String> ViewModelDescription, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x8L;
        }
        return true;
    }
    return false;
}
private boolean onChangeViewModelName(u_2<String> ViewModelName, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x10L;
        }
        return true;
    }
    return false;
}
private boolean onChangeViewModelUserIconUrl(u_2<String> ViewModelUserIconUrl, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x20L;
        }
        return true;
    }
    return false;
}
private boolean onChangeViewModelLocation(u_2<String> ViewModelLocation, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
                mDirtyFlags |= 0x40L;
        }
        return true;
    }
    return false;
}

@Override
public void executeBindings() {
    long dirtyFlags = 0;
    // Takes a snapshot of the flags and clears them under the lock. A handler that sets a bit
    // while the views are being updated writes into the fresh mDirtyFlags, which leads to a later
    // pass instead of being lost.
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }

    LiveData<String> viewModelScreenName = null;
    java.lang.String viewModelScreenNameGetValue = null;
    boolean viewModelScreenNameGetValueGetValueNull = false;
    LiveData<String> viewModelBannerUrl = null;
    java.lang.String viewModelBannerUrlGetValue = null;
    boolean viewModelBannerUrlGetValueGetValueNull = false;
    int viewModelBannerUrlGetValueViewVISIBLEVISIBLEGONE = 0;
    LiveData<String> viewModelUrl = null;
    java.lang.String viewModelUrlGetValue = null;
    LiveData<String> viewModelDescription = null;
    java.lang.String viewModelDescriptionGetValue = null;
    LiveData<String> viewModelName = null;
    java.lang.String viewModelNameGetValue = null;
    LiveData<String> viewModelUserIconUrl = null;
    java.lang.String viewModelUserIconUrlGetValue = null;
    boolean viewModelUserIconUrlGetValueGetValueNull = false;
    int viewModelUserIconUrlGetValueViewVISIBLEVISIBLEINVISIBLE = 0;
    LiveData<String> viewModelLocation = null;
    java.lang.String viewModelLocationGetValue = null;
    java.lang.String caption = null;
    java.lang.String screenNameTextDummyOrCaption = null;
    com.fennoria.profile_edit.ProfileEditActivityViewModel viewModel = mViewModel;

    // 0x1ff covers all nine bits. Each group below tests its own bit plus 0x80 and 0x100; for
    // example 0x181 is 0x100 | 0x80 | 0x1, so the screen name group runs on a full refresh, on a
    // new view model, or when the screen name changes.
    if ((dirtyFlags & 0x1ffL) != 0) {


        if ((dirtyFlags & 0x181L) != 0) {
                if (viewModel != null) {
                    // read viewModel.screenName
                    viewModelScreenName = viewModel.getScreenName();
                }
                // Runs even when viewModel is null; registering null for id 0 drops any earlier
                // observer for that slot.
                updateLiveDataRegistration(0, viewModelScreenName);

                if (viewModelScreenName != null) {
                    // read viewModel.screenName.getValue()
                    viewModelScreenNameGetValue = viewModelScreenName.getValue();
                }

                // read viewModel.screenName.getValue() == null
                viewModelScreenNameGetValueGetValueNull = (viewModelScreenNameGetValue) == null;
            if((dirtyFlags & 0x181L) != 0) {
                // Bits 0x200 and 0x400 live only in the local dirtyFlags, and 0x200 turns on the
                // caption step below. For example, screen name "abc" sets 0x200 and the text
                // becomes "@abc", while a null screen name sets 0x400 and the text becomes the
                // profile_edit_screen_name_text_dummy string.
                if(viewModelScreenNameGetValueGetValueNull) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
        }
        // batch finished

        if ((dirtyFlags & 0x182L) != 0) {
                if (viewModel != null) {
                    // read viewModel.bannerUrl
                    viewModelBannerUrl = viewModel.getBannerUrl();
                }
                updateLiveDataRegistration(1, viewModelBannerUrl);

                if (viewModelBannerUrl != null) {
                    // read viewModel.bannerUrl.getValue()
                    viewModelBannerUrlGetValue = viewModelBannerUrl.getValue();
                }

                // read viewModel.bannerUrl.getValue() != null
                viewModelBannerUrlGetValueGetValueNull = (viewModelBannerUrlGetValue) != null;
            // A non-null banner URL shows bannerImageView. A null one hides it with GONE, so the
            // view takes no layout space.
            if((dirtyFlags & 0x182L) != 0) {
                if(viewModelBannerUrlGetValueGetValueNull) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
                // read viewModel.bannerUrl.getValue() != null ? View.VISIBLE : View.GONE
                viewModelBannerUrlGetValueViewVISIBLEVISIBLEGONE = ((viewModelBannerUrlGetValueGetValueNull) ? (View.VISIBLE) : (View.GONE));
        }
        // batch finished

        if ((dirtyFlags & 0x184L) != 0) {

                if (viewModel != null) {
                    // read viewModel.url
                    viewModelUrl = viewModel.getUrl();
                }
                updateLiveDataRegistration(2, viewModelUrl);

                if (viewModelUrl != null) {
                    // read viewModel.url.getValue()
                    viewModelUrlGetValue = viewModelUrl.getValue();
                }
        }
        // batch finished

        if ((dirtyFlags & 0x188L) != 0) {

                if (viewModel != null) {
                    // read viewModel.description
                    viewModelDescription = viewModel.getDescription();
                }
                // Registering id 3 lets a change to the description, including one stored by the
                // descriptionEdit change hook, mark bit 0x8 through onFieldChange.
                updateLiveDataRegistration(3, viewModelDescription);

                if (viewModelDescription != null) {
                    // read viewModel.description.getValue()
                    viewModelDescriptionGetValue = viewModelDescription.getValue();
                }
        }
        // batch finished

        if ((dirtyFlags & 0x190L) != 0) {

                if (viewModel != null) {
                    // read viewModel.name
                    viewModelName = viewModel.getName();
                }
                updateLiveDataRegistration(4, viewModelName);

                if (viewModelName != null) {
                    // read viewModel.name.getValue()
                    viewModelNameGetValue = viewModelName.getValue();
                }
        }
        // batch finished

        if ((dirtyFlags & 0x1a0L) != 0) {

                if (viewModel != null) {
                    // read viewModel.userIconUrl
                    viewModelUserIconUrl = viewModel.getUserIconUrl();
                }
                updateLiveDataRegistration(5, viewModelUserIconUrl);

                if (viewModelUserIconUrl != null) {
                    // read viewModel.userIconUrl.getValue()
                    viewModelUserIconUrlGetValue = viewModelUserIconUrl.getValue();
                }

                // read viewModel.userIconUrl.getValue() != null
                viewModelUserIconUrlGetValueGetValueNull = (viewModelUserIconUrlGetValue) != null;
            // A null user icon URL hides usericonImageView with INVISIBLE rather than GONE, so the
            // view keeps its space in the layout.
            if((dirtyFlags & 0x1a0L) != 0) {
                if(viewModelUserIconUrlGetValueGetValueNull) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
            }
                // read viewModel.userIconUrl.getValue() != null ? View.VISIBLE : View.INVISIBLE
                viewModelUserIconUrlGetValueViewVISIBLEVISIBLEINVISIBLE = ((viewModelUserIconUrlGetValueGetValueNull) ? (View.VISIBLE) : (View.INVISIBLE));
        }
        // batch finished

        if ((dirtyFlags & 0x1c0L) != 0) {

                if (viewModel != null) {
                    // read viewModel.location
                    viewModelLocation = viewModel.getLocation();
                }
                updateLiveDataRegistration(6, viewModelLocation);

                if (viewModelLocation != null) {
                    // read viewModel.location.getValue()
                    viewModelLocationGetValue = viewModelLocation.getValue();
                }
        }
    }
    // batch finished
    if ((dirtyFlags & 0x200L) != 0) {

        // read "@" + viewModel.screenName.getValue()
        caption = ("@") + (viewModelScreenNameGetValue);
    }
    // batch finished

    if (((dirtyFlags & 0x181L) != 0)) {

            // read (viewModel.screenName.getValue() == null) ? @string/profile_edit_screen_name_text_dummy : "@" + viewModel.screenName.getValue()
            screenNameTextDummyOrCaption = ((viewModelScreenNameGetValueGetValueNull) ? ((this.screenNameText.getResources().getString(R.string.profile_edit_screen_name_text_dummy))) : (caption));
    }
    // batch finished
    if ((dirtyFlags & 0x100L) != 0) {

            // The listeners and the descriptionEdit change hook passed to c.d are attached only on
            // a full refresh (0x100), not when the view model changes. Each click callback reads
            // mViewModel at the moment of the click, and the hook does the same at the moment of
            // the change.
            this.bannerImageButton.setOnClickListener(mCallback3);
            this.bannerImageView.setOnClickListener(mCallback2);
            c.d(this.descriptionEdit, (null), (null), (null), descriptionEditandroidTextAttrChanged);
            this.saveButton.setOnClickListener(mCallback4);
            this.usericonImageView.setOnClickListener(mCallback1);
    }
    // Every view write below repeats the mask of the group that computed its value. A value whose
    // group did not run stays null and is never applied, so unchanged views are not cleared.
    if ((dirtyFlags & 0x182L) != 0) {

            this.bannerImageView.setVisibility(viewModelBannerUrlGetValueViewVISIBLEVISIBLEGONE);
    }
    if ((dirtyFlags & 0x188L) != 0) {

            c.c(this.descriptionEdit, viewModelDescriptionGetValue);
    }
    if ((dirtyFlags & 0x1c0L) != 0) {

            c.c(this.locationEdit, viewModelLocationGetValue);
    }
    if ((dirtyFlags & 0x190L) != 0) {

            c.c(this.nameEdit, viewModelNameGetValue);
    }
    if ((dirtyFlags & 0x181L) != 0) {

            // Gets either the dummy resource string or the "@"-prefixed caption chosen above.
            c.c(this.screenNameText, screenNameTextDummyOrCaption);
    }
    if ((dirtyFlags & 0x184L) != 0) {

            c.c(this.urlEdit, viewModelUrlGetValue);
    }
    if ((dirtyFlags & 0x1a0L) != 0) {

            // Uses the VISIBLE or INVISIBLE value computed under the same 0x1a0 mask.
            this.usericonImageView.setVisibility(viewModelUserIconUrlGetValueViewVISIBLEVISIBLEINVISIBLE);
    }
}
// Listener Stub Implementations
@Override
public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // sourceId is the id given to each listener in the constructor: 1 is usericonImageView, 2 is
    // bannerImageView, 3 is bannerImageButton and 4 is saveButton. An id outside 1 to 4 falls
    // through the switch and does nothing, and a null view model turns the click into a no-op.
    switch(sourceId) {
        case 1: {
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.fennoria.profile_edit.ProfileEditActivityViewModel viewModel = mViewModel;


            viewModelJavaLangObjectNull = (viewModel) != null;
            if (viewModelJavaLangObjectNull) {




                // Reached from usericonImageView through mCallback1.
                viewModel.onUserIconClicked();
            }
            break;
        }
        case 2: {
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.fennoria.profile_edit.ProfileEditActivityViewModel viewModel = mViewModel;


            viewModelJavaLangObjectNull = (viewModel) != null;
            if (viewModelJavaLangObjectNull) {




                // Reached from bannerImageView through mCallback2.
                viewModel.onBannerImageClicked();
            }
            break;
        }
        case 3: {
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.fennoria.profile_edit.ProfileEditActivityViewModel viewModel = mViewModel;


            viewModelJavaLangObjectNull = (viewModel) != null;
            if (viewModelJavaLangObjectNull) {




                // Reached from bannerImageButton through mCallback3.
                viewModel.onBannerImageButtonClicked();
            }
            break;
        }
        case 4: {
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.fennoria.profile_edit.ProfileEditActivityViewModel viewModel = mViewModel;


            viewModelJavaLangObjectNull = (viewModel) != null;
            if (viewModelJavaLangObjectNull) {




                // Reached from saveButton through mCallback4.
                viewModel.onSaveButtonClicked();
            }
            break;
        }
    }
}
}
