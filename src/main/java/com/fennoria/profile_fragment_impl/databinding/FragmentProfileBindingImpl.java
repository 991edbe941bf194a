/*
 * Binds a profile view model to the fragment_profile views: three LiveData values (user,
 * relationship, isMe) plus a url value drive texts and visibilities. Each change is recorded as a
 * bit in mDirtyFlags: 0x1 user, 0x2 relationship, 0x4 isMe, 0x8 view model replaced, 0x10
 * everything. setViewModel, invalidateAll and onFieldChange set these bits under the object's lock
 * and request a rebind. executeBindings takes and clears the bits, recomputes only the values
 * whose inputs appear in that snapshot, and writes them to the views. Higher bits in its local
 * copy record which side of a condition was taken, so later steps can test them. The LiveData slot
 * numbers 0–2 used in executeBindings must match the cases in onFieldChange.
 */
package com.fennoria.profile_fragment_impl.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.fennoria.profile_fragment_impl.BR;
import com.fennoria.profile_fragment_impl.ProfileFragmentViewModel;
import com.fennoria.profile_fragment_impl.R;
import com.fennoria.profile_fragment_impl.util.ProfileFragmentUtil;
import com.fennoria.shared_core.util.ProfileUtil;
import com.fennoria.shared_core.util.TPDateTimeUtil;

import g.l.e;
import g.l.n.c;
import g.r.u_2;

import java.util.Date;

import twitter4j.Relationship;
import twitter4j.User;

public class FragmentProfileBindingImpl extends FragmentProfileBinding  {

    /**
     * There are no included layouts, so mapBindings receives null for includes.
     */
    @Nullable
    public static final ViewDataBinding.j_2 sIncludes = null;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        // These are views that have an id but no binding tag. They take array slots 22 to 31,
        // after the root at slot 0 and the tagged views at 1 to 21. This is why mapBindings is
        // asked for 32 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.screen_name_linear_layout, 22);
        sViewsWithIds.put(R.id.ScrollView01, 23);
        sViewsWithIds.put(R.id.count_linear_layout, 24);
        sViewsWithIds.put(R.id.tweet_count_caption_text, 25);
        sViewsWithIds.put(R.id.following_count_linear_layout, 26);
        sViewsWithIds.put(R.id.following_count_caption_text, 27);
        sViewsWithIds.put(R.id.follower_count_linear_layout, 28);
        sViewsWithIds.put(R.id.follower_count_caption_text, 29);
        sViewsWithIds.put(R.id.favorite_count_linear_layout, 30);
        sViewsWithIds.put(R.id.favorite_count_caption_text, 31);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    /**
     * Resolves every view under root into one array of 32 entries, then hands that array to the
     * array constructor.
     */
    public FragmentProfileBindingImpl(@Nullable e bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }
    /**
     * The array index decides each field: slot 0 is the root ConstraintLayout, slots 1–21 are the
     * tagged views that executeBindings updates, and slots 22–31 are the views found by id. The 3
     * passed to super matches the three local field ids 0, 1 and 2 that updateLiveDataRegistration
     * and onFieldChange use.
     */
    public FragmentProfileBindingImpl(e bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 3
            , (android.widget.ScrollView) bindings[23]
            , (android.widget.Button) bindings[21]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[31]
            , (android.widget.LinearLayout) bindings[30]
            , (android.widget.TextView) bindings[15]
            , (android.widget.Button) bindings[17]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[29]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[27]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.Button) bindings[18]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.TextView) bindings[7]
            , (android.widget.Button) bindings[20]
            , (android.widget.Button) bindings[19]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[11]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[6]
            );
        // Once each bound view is held in a field, the binding tag that let mapBindings find it is
        // no longer needed, so it is cleared here.
        this.anotherButton.setTag(null);
        this.backgroundImageView.setTag(null);
        this.createdDateText.setTag(null);
        this.descriptionText.setTag(null);
        this.favoriteCountText.setTag(null);
        this.followButton.setTag(null);
        this.followedText.setTag(null);
        this.followerCountText.setTag(null);
        this.followingCountText.setTag(null);
        this.locationText.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mutualIcon.setTag(null);
        this.nameText.setTag(null);
        this.profileEditButton.setTag(null);
        this.protectedIcon.setTag(null);
        this.screenNameText.setTag(null);
        this.sendDmButton.setTag(null);
        this.sendMentionButton.setTag(null);
        this.tweetCountText.setTag(null);
        this.urlText.setTag(null);
        this.usericonImageView.setTag(null);
        this.verifiedIcon.setTag(null);
        setRootTag(root);
        // mDirtyFlags starts with every bit set, and invalidateAll replaces that with 0x10. The
        // first executeBindings therefore fills every view even if no view model is ever set; with
        // a null view model, the texts are written from null or empty values.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The flags are assigned rather than ORed. 0x10 is part of every mask that
                // executeBindings tests (0x18, 0x19, 0x1a, 0x1c, 0x1d, 0x1e), so this bit alone
                // forces every value to be recomputed and every view to be written.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including a change that arrived while a pass was
            // running. executeBindings clears the field at its start.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.viewModel is accepted. For any other id nothing is stored and false is returned,
     * which tells the caller that this layout has no such variable.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.fennoria.profile_fragment_impl.ProfileFragmentViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.fennoria.profile_fragment_impl.ProfileFragmentViewModel ViewModel) {
        // The field is written before the flag is set, so the rebind this triggers reads the new
        // view model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x8 is in every mask. A new view model therefore recomputes every value, re-reads
            // url, and moves all three LiveData registrations to the new model's LiveData objects.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot number that executeBindings passes to updateLiveDataRegistration: 0
     * for user, 1 for relationship, 2 for isMe. A return of true reports that a rebind is needed;
     * any other slot returns false.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelUser((u_2<twitter4j.User>) object, fieldId);
            case 1 :
                return onChangeViewModelRelationship((u_2<twitter4j.Relationship>) object, fieldId);
            case 2 :
                return onChangeViewModelIsMe((u_2<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelUser(u_2<twitter4j.User> ViewModelUser, int fieldId) {
        // Only a change of the whole value (BR._all) marks the user bit 0x1. Any other field id is
        // ignored and returns false, and the two handlers below follow the same rule.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRelationship(u_2<twitter4j.Relationship> ViewModelRelationship, int fieldId) {
        // 0x2 appears only in masks 0x1a and 0x1e. A relationship change therefore touches only
        // the follow button's label and visibility, the followed text, the mutual icon and the DM
        // button.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsMe(u_2<java.lang.Boolean> ViewModelIsMe, int fieldId) {
        // 0x4 appears in masks 0x1c, 0x1d and 0x1e, which cover the mention, profile-edit, follow
        // and DM buttons. The user texts are not recomputed, because mask 0x19 does not contain
        // 0x4.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Taking and clearing the flags in one locked step means a change that arrives while views
        // are being written sets fresh bits in mDirtyFlags and triggers another pass, instead of
        // being wiped out by a later clear.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The field is read once into a local, so the whole pass works against one view model even
        // if setViewModel runs at the same time.
        ProfileFragmentViewModel viewModel = mViewModel;
        boolean viewModelRelationshipSourceFollowingTarget;
        boolean viewModelRelationshipSourceFollowedByTarget;
        boolean viewModelIsMeUnboxed;
        String followButtonText;
        int followedTextVisibility;
        int sendMentionButtonVisibility;
        CharSequence viewModelUrl;
        String viewModelUserName;
        Boolean viewModelIsMeValue;
        User viewModelUserValue;
        String screenNameString;
        CharSequence favoriteCountString;
        String viewModelUserLocation;
        int verifiedIconVisibility;
        int protectedIconVisibility;
        int userInfoVisibility;
        CharSequence followerCountString;
        boolean viewModelUserNotNull;
        String createdDateString;
        CharSequence followingCountString;
        int userOnlyVisibility;
        CharSequence tweetCountString;
        LiveData viewModelIsMe;
        boolean viewModelRelationshipNull;

        // Each mask lists the inputs a value depends on; for example, 0x19 = all | view model |
        // user and 0x1a = all | view model | relationship. When none of the five low bits is set,
        // no view is written, because every write at the end is gated on one of these masks.
        if ((dirtyFlags & 0x1fL) != 0) {
            // 0x1d also includes isMe (0x4), because the profile-edit button must know whether a
            // user is loaded even when only isMe changed.
            if ((dirtyFlags & 0x1dL) != 0) {
                LiveData viewModelUser;
                if (viewModel != null) {
                    // read viewModel.user
                    viewModelUser = viewModel.getUser();
                } else {
                    viewModelUser = null;
                }
                // The registration is refreshed on every pass that reaches here, so if the view
                // model now returns a different LiveData, later changes come from that one. They
                // arrive in onFieldChange with localFieldId 0.
                updateLiveDataRegistration(0, viewModelUser);
                if (viewModelUser != null) {
                    // read viewModel.user.value
                    viewModelUserValue = (User) viewModelUser.getValue();
                } else {
                    viewModelUserValue = null;
                }
                // User-derived texts and icons depend only on the user, view model or all bits. An
                // isMe-only pass (0x4) reads the user but leaves these values null and 0, and the
                // matching write block is skipped as well.
                long userFlags = dirtyFlags & 0x19L;
                if (userFlags != 0) {
                    int viewModelUserFavouritesCount;
                    int viewModelUserFriendsCount;
                    int viewModelUserStatusesCount;
                    int viewModelUserFollowersCount;
                    boolean viewModelUserVerified;
                    String viewModelUserScreenName;
                    Date viewModelUserCreatedAt;
                    boolean viewModelUserProtected;
                    // With no user, the counts become 0 and the strings null, and they are still
                    // formatted below. The views that show them are then made INVISIBLE through
                    // userInfoVisibility.
                    if (viewModelUserValue != null) {
                        viewModelUserFavouritesCount = viewModelUserValue.getFavouritesCount();
                        viewModelUserFriendsCount = viewModelUserValue.getFriendsCount();
                        viewModelUserStatusesCount = viewModelUserValue.getStatusesCount();
                        viewModelUserName = viewModelUserValue.getName();
                        viewModelUserScreenName = viewModelUserValue.getScreenName();
                        viewModelUserFollowersCount = viewModelUserValue.getFollowersCount();
                        viewModelUserLocation = viewModelUserValue.getLocation();
                        viewModelUserCreatedAt = viewModelUserValue.getCreatedAt();
                        viewModelUserProtected = viewModelUserValue.isProtected();
                        viewModelUserVerified = viewModelUserValue.isVerified();
                    } else {
                        viewModelUserScreenName = null;
                        viewModelUserCreatedAt = null;
                        viewModelUserName = null;
                        viewModelUserLocation = null;
                        viewModelUserFavouritesCount = 0;
                        viewModelUserFriendsCount = 0;
                        viewModelUserProtected = false;
                        viewModelUserStatusesCount = 0;
                        viewModelUserFollowersCount = 0;
                        viewModelUserVerified = false;
                    }
                    if (userFlags != 0) {
                        dirtyFlags |= viewModelUserProtected ? 0x40000L : 0x20000L;
                    }
                    if ((dirtyFlags & 0x19L) != 0) {
                        dirtyFlags |= viewModelUserVerified ? 0x100L : 0x80L;
                    }
                    favoriteCountString = ProfileFragmentUtil.formatCountText(viewModelUserFavouritesCount);
                    followingCountString = ProfileFragmentUtil.formatCountText(viewModelUserFriendsCount);
                    tweetCountString = ProfileFragmentUtil.formatCountText(viewModelUserStatusesCount);
                    // Example: a screen name of "abc" produces "@abc".
                    screenNameString = "@" + viewModelUserScreenName;
                    followerCountString = ProfileFragmentUtil.formatCountText(viewModelUserFollowersCount);
                    CharSequence createdAtText = TPDateTimeUtil.formatDateTextOrElapsedTime(getRoot().getContext(), viewModelUserCreatedAt);
                    protectedIconVisibility = viewModelUserProtected ? android.view.View.VISIBLE : android.view.View.GONE;
                    verifiedIconVisibility = viewModelUserVerified ? android.view.View.VISIBLE : android.view.View.GONE;
                    // The fixed prefix "since: " is joined to whatever TPDateTimeUtil returns for
                    // the creation date and the root view's context.
                    createdDateString = "since: " + createdAtText;
                } else {
                    favoriteCountString = null;
                    screenNameString = null;
                    followingCountString = null;
                    createdDateString = null;
                    followerCountString = null;
                    tweetCountString = null;
                    viewModelUserName = null;
                    viewModelUserLocation = null;
                    protectedIconVisibility = 0;
                    verifiedIconVisibility = 0;
                }
                // When a user is present, 0x4000000 is recorded, and later that bit alone decides
                // whether ProfileUtil builds the description. As a result, ProfileUtil is only
                // called with a non-null user.
                viewModelUserNotNull = viewModelUserValue != null;
                if ((dirtyFlags & 0x19L) != 0) {
                    if (viewModelUserNotNull) {
                        dirtyFlags |= 0x40L | 0x4000000L | 0x40000000L;
                    } else {
                        dirtyFlags |= 0x20L | 0x2000000L | 0x20000000L;
                    }
                }
                if ((dirtyFlags & 0x1dL) != 0) {
                    // 0x1000 (user present) is one of the two bits in mask 0x3000 that make the
                    // later block read isMe again.
                    dirtyFlags |= viewModelUserNotNull ? 0x1000L : 0x800L;
                }
                if ((dirtyFlags & 0x19L) != 0) {
                    // INVISIBLE keeps the space of the info views in the layout while no user is
                    // loaded. GONE removes the user-only views, such as the background image and
                    // anotherButton, completely.
                    userInfoVisibility = viewModelUserNotNull ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
                    userOnlyVisibility = viewModelUserNotNull ? android.view.View.VISIBLE : android.view.View.GONE;
                } else {
                    userInfoVisibility = 0;
                    userOnlyVisibility = 0;
                }
            } else {
                viewModelUserValue = null;
                favoriteCountString = null;
                screenNameString = null;
                followingCountString = null;
                createdDateString = null;
                followerCountString = null;
                tweetCountString = null;
                viewModelUserName = null;
                viewModelUserLocation = null;
                viewModelUserNotNull = false;
                userInfoVisibility = 0;
                protectedIconVisibility = 0;
                verifiedIconVisibility = 0;
                userOnlyVisibility = 0;
            }
            // Relationship and isMe are read together, since mask 0x1e contains both bit 0x2 and
            // bit 0x4.
            if ((dirtyFlags & 0x1eL) != 0) {
                LiveData viewModelRelationship;
                if (viewModel != null) {
                    // read viewModel.relationship
                    viewModelRelationship = viewModel.getRelationship();
                    // read viewModel.isMe
                    viewModelIsMe = viewModel.isMe();
                } else {
                    viewModelRelationship = null;
                    viewModelIsMe = null;
                }
                // Slots 1 and 2 must match onFieldChange cases 1 and 2; if they are swapped, each
                // change is routed to the wrong dirty bit.
                updateLiveDataRegistration(1, viewModelRelationship);
                updateLiveDataRegistration(2, viewModelIsMe);
                Relationship viewModelRelationshipValue;
                if (viewModelRelationship != null) {
                    viewModelRelationshipValue = (Relationship) viewModelRelationship.getValue();
                } else {
                    viewModelRelationshipValue = null;
                }
                if (viewModelIsMe != null) {
                    viewModelIsMeValue = (Boolean) viewModelIsMe.getValue();
                } else {
                    viewModelIsMeValue = null;
                }
                // The follow label and the followed text depend only on relationship, view model
                // or all (0x1a). A null relationship counts as neither following nor followed by.
                long relationshipFlags = dirtyFlags & 0x1aL;
                if (relationshipFlags != 0) {
                    if (viewModelRelationshipValue != null) {
                        viewModelRelationshipSourceFollowingTarget = viewModelRelationshipValue.isSourceFollowingTarget();
                        viewModelRelationshipSourceFollowedByTarget = viewModelRelationshipValue.isSourceFollowedByTarget();
                    } else {
                        viewModelRelationshipSourceFollowingTarget = false;
                        viewModelRelationshipSourceFollowedByTarget = false;
                    }
                    if (relationshipFlags != 0) {
                        dirtyFlags |= viewModelRelationshipSourceFollowingTarget ? 0x100000000L : 0x80000000L;
                    }
                    if ((dirtyFlags & 0x1aL) != 0) {
                        if (viewModelRelationshipSourceFollowedByTarget) {
                            dirtyFlags |= 0x10000000L | 0x1000000000L;
                        } else {
                            dirtyFlags |= 0x8000000L | 0x800000000L;
                        }
                    }
                    // Example: if the source follows the target, the label is the following string
                    // resource; otherwise it is the follow string resource.
                    followButtonText = followButton.getResources()
                            .getString(viewModelRelationshipSourceFollowingTarget ? R.string.following : R.string.follow);
                    followedTextVisibility = viewModelRelationshipSourceFollowedByTarget ? android.view.View.VISIBLE : android.view.View.GONE;
                } else {
                    followButtonText = null;
                    followedTextVisibility = 0;
                    viewModelRelationshipSourceFollowingTarget = false;
                    viewModelRelationshipSourceFollowedByTarget = false;
                }
                // A null relationship sets bit 0x4000, and later this hides both the follow and DM
                // buttons. A non-null relationship sets 0x2000, which lets the later block read
                // isMe.
                viewModelRelationshipNull = viewModelRelationshipValue == null;
                // safeUnbox turns a null Boolean into false, so an isMe that is not yet set is
                // treated as not being the viewer's own profile.
                viewModelIsMeUnboxed = ViewDataBinding.safeUnbox(viewModelIsMeValue);
                if ((dirtyFlags & 0x1eL) != 0) {
                    if (viewModelRelationshipNull) {
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                if ((dirtyFlags & 0x1cL) != 0) {
                    if (viewModelIsMeUnboxed) {
                        dirtyFlags |= 0x400L;
                    } else {
                        dirtyFlags |= 0x200L;
                    }
                }
                if ((dirtyFlags & 0x1eL) != 0) {
                    if (viewModelIsMeUnboxed) {
                        dirtyFlags |= 0x10000L;
                    } else {
                        dirtyFlags |= 0x8000L;
                    }
                }
                // Example: with isMe true and flags including 0x1c, the mention button becomes
                // GONE. With isMe false or unset it is VISIBLE.
                if ((dirtyFlags & 0x1cL) != 0 && viewModelIsMeUnboxed) {
                    sendMentionButtonVisibility = android.view.View.GONE;
                } else {
                    sendMentionButtonVisibility = android.view.View.VISIBLE;
                }
            } else {
                viewModelIsMe = null;
                viewModelIsMeValue = null;
                followButtonText = null;
                viewModelRelationshipNull = false;
                followedTextVisibility = 0;
                viewModelRelationshipSourceFollowingTarget = false;
                viewModelRelationshipSourceFollowedByTarget = false;
                viewModelIsMeUnboxed = false;
                sendMentionButtonVisibility = 0;
            }
            // url is a plain value read from the view model, not a registered LiveData. It is
            // re-read only when the view model is replaced or everything is invalidated (0x18), so
            // any other change to it is not shown.
            if ((dirtyFlags & 0x18L) != 0 && viewModel != null) {
                // read viewModel.url
                viewModelUrl = viewModel.getUrl();
            } else {
                viewModelUrl = null;
            }
        } else {
            // Defaults for a pass with none of the five low bits set; none of these values reach a
            // view.
            viewModelUserName = null;
            viewModelUserValue = null;
            viewModelUserLocation = null;
            favoriteCountString = null;
            followingCountString = null;
            createdDateString = null;
            followerCountString = null;
            viewModelIsMe = null;
            viewModelIsMeValue = null;
            tweetCountString = null;
            screenNameString = null;
            followButtonText = null;
            viewModelUrl = null;
            viewModelRelationshipNull = false;
            userOnlyVisibility = 0;
            viewModelUserNotNull = false;
            userInfoVisibility = 0;
            protectedIconVisibility = 0;
            verifiedIconVisibility = 0;
            viewModelRelationshipSourceFollowingTarget = false;
            viewModelRelationshipSourceFollowedByTarget = false;
            viewModelIsMeUnboxed = false;
            followedTextVisibility = 0;
            sendMentionButtonVisibility = 0;
        }

        CharSequence viewModelUserDescription;
        // The description is built only when user inputs changed and a user is present. When
        // inputs changed but no user is loaded, descriptionText gets "" instead, which overwrites
        // any older description.
        if ((dirtyFlags & 0x4000000L) != 0) {
            viewModelUserDescription = ProfileUtil.makeDescriptionWithExpandedUrlsAndMentions(viewModelUserValue);
        } else {
            viewModelUserDescription = null;
        }

        long mutualIconFlags = dirtyFlags & 0x1aL;
        int mutualIconVisibility;
        if (mutualIconFlags != 0) {
            if (viewModelRelationshipSourceFollowedByTarget) {
                viewModelRelationshipSourceFollowingTarget = true;
            }
            if (mutualIconFlags != 0) {
                dirtyFlags |= viewModelRelationshipSourceFollowingTarget ? 0x400000000L : 0x200000000L;
            }
            mutualIconVisibility = viewModelRelationshipSourceFollowingTarget ? android.view.View.VISIBLE : android.view.View.GONE;
        } else {
            mutualIconVisibility = 0;
        }

        boolean hideFollowButton;
        // Runs when a user is present (0x1000) or a relationship is present (0x2000). isMe is read
        // again here because the earlier isMe block is skipped when only the user changed.
        // Example: with dirtyFlags 0x1 and a loaded user, 0x1000 is set, isMe is read here, and
        // the profile-edit button reflects it.
        if ((dirtyFlags & 0x3000L) != 0) {
            if (viewModel != null) {
                // read viewModel.isMe
                viewModelIsMe = viewModel.isMe();
            }
            updateLiveDataRegistration(2, viewModelIsMe);
            // The LiveData's current value is preferred; the value read earlier is used only when
            // there is no isMe LiveData.
            viewModelIsMeUnboxed = ViewDataBinding.safeUnbox(viewModelIsMe != null ? (Boolean) viewModelIsMe.getValue() : viewModelIsMeValue);
            if ((dirtyFlags & 0x1cL) != 0) {
                dirtyFlags |= viewModelIsMeUnboxed ? 0x400L : 0x200L;
            }
            if ((dirtyFlags & 0x1eL) != 0) {
                if (viewModelIsMeUnboxed) {
                    dirtyFlags |= 0x10000L;
                } else {
                    dirtyFlags |= 0x8000L;
                }
            }
            // The follow button is hidden for the viewer's own profile only when a relationship
            // exists. When the relationship is null, the step further below hides the button
            // anyway.
            if ((dirtyFlags & 0x2000L) != 0) {
                hideFollowButton = viewModelIsMeUnboxed;
            } else {
                hideFollowButton = false;
            }
        } else {
            hideFollowButton = false;
        }

        long profileEditButtonFlags = dirtyFlags & 0x1dL;
        int profileEditButtonVisibility;
        if (profileEditButtonFlags != 0) {
            boolean showProfileEditButton;
            // Example: user loaded and isMe true gives VISIBLE; with no user the button is GONE,
            // whatever isMe holds.
            if (viewModelUserNotNull) {
                showProfileEditButton = viewModelIsMeUnboxed;
            } else {
                showProfileEditButton = false;
            }
            if (profileEditButtonFlags != 0) {
                dirtyFlags |= showProfileEditButton ? 0x400000L : 0x200000L;
            }
            profileEditButtonVisibility = showProfileEditButton ? android.view.View.VISIBLE : android.view.View.GONE;
        } else {
            profileEditButtonVisibility = 0;
        }

        long followButtonFlags = dirtyFlags & 0x1eL;
        int followButtonVisibility;
        if (followButtonFlags != 0) {
            // Example: with no relationship the follow button is GONE regardless of isMe. With a
            // relationship and isMe false it is VISIBLE, and with a relationship and isMe true it
            // is GONE.
            if (viewModelRelationshipNull) {
                hideFollowButton = true;
            }
            if (followButtonFlags != 0) {
                dirtyFlags |= hideFollowButton ? 0x100000L : 0x80000L;
            }
            followButtonVisibility = hideFollowButton ? android.view.View.GONE : android.view.View.VISIBLE;
        } else {
            followButtonVisibility = 0;
        }

        // read viewModel.user.value != null ? description : ''
        CharSequence descriptionTextValue = (dirtyFlags & 0x19L) != 0 ? (viewModelUserNotNull ? viewModelUserDescription : "") : null;

        long sendDmButtonFlags = dirtyFlags & 0x1eL;
        int sendDmButtonVisibility;
        if (sendDmButtonFlags != 0) {
            // The DM button is hidden when there is no relationship or when isMe is true. It is
            // VISIBLE only when a relationship exists and isMe is false or unset.
            boolean hideSendDmButton = viewModelRelationshipNull;
            if (viewModelIsMeUnboxed) {
                hideSendDmButton = true;
            }
            if (sendDmButtonFlags != 0) {
                dirtyFlags |= hideSendDmButton ? 0x1000000L : 0x800000L;
            }
            sendDmButtonVisibility = hideSendDmButton ? android.view.View.GONE : android.view.View.VISIBLE;
        } else {
            sendDmButtonVisibility = 0;
        }

                // Each write block uses the same mask its values were computed under. A value left
                // at its default null or 0 because its inputs did not change is therefore never
                // written over a view's current state.
                if((dirtyFlags & 0x19L) != 0) {
                    anotherButton.setVisibility(userOnlyVisibility);
                    backgroundImageView.setVisibility(userOnlyVisibility);
                    createdDateText.setVisibility(userInfoVisibility);
                        c.c(createdDateText, createdDateString);
                    descriptionText.setVisibility(userInfoVisibility);
                        c.c(descriptionText, descriptionTextValue);
                    favoriteCountText.setVisibility(userInfoVisibility);
                        c.c(favoriteCountText, favoriteCountString);
                    followerCountText.setVisibility(userInfoVisibility);
                        c.c(followerCountText, followerCountString);
                    followingCountText.setVisibility(userInfoVisibility);
                        c.c(followingCountText, followingCountString);
                    locationText.setVisibility(userInfoVisibility);
                        c.c(locationText, viewModelUserLocation);
                    nameText.setVisibility(userInfoVisibility);
                        c.c(nameText, viewModelUserName);
                    protectedIcon.setVisibility(protectedIconVisibility);
                    screenNameText.setVisibility(userInfoVisibility);
                        c.c(screenNameText, screenNameString);
                    tweetCountText.setVisibility(userInfoVisibility);
                        c.c(tweetCountText, tweetCountString);
                    urlText.setVisibility(userInfoVisibility);
                    // usericonImageView and urlText follow userInfoVisibility. urlText's content,
                    // however, is written only under mask 0x18.
                    usericonImageView.setVisibility(userInfoVisibility);
                    verifiedIcon.setVisibility(verifiedIconVisibility);
                }
                if((dirtyFlags & 0x1aL) != 0) {
                        c.c(followButton, followButtonText);
                    followedText.setVisibility(followedTextVisibility);
                    mutualIcon.setVisibility(mutualIconVisibility);
                }
                // Follow and DM visibility also depend on isMe, so they are written under 0x1e,
                // while the follow button's label depends only on the relationship and is written
                // under 0x1a.
                if((dirtyFlags & 0x1eL) != 0) {
                    followButton.setVisibility(followButtonVisibility);
                    sendDmButton.setVisibility(sendDmButtonVisibility);
                }
                if((dirtyFlags & 0x1dL) != 0) {
                    profileEditButton.setVisibility(profileEditButtonVisibility);
                }
                if((dirtyFlags & 0x1cL) != 0) {
                    sendMentionButton.setVisibility(sendMentionButtonVisibility);
                }
                if((dirtyFlags & 0x18L) != 0) {
                        c.c(urlText, viewModelUrl);
                }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
