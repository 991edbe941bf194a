/*
 * Holds references to the views of one timeline row, along with the row's per-bind state, for a
 * RecyclerView adapter. Every view reference has a getter that throws
 * UninitializedPropertyAccessException, naming the property, while the field is null. Its setter
 * rejects null before storing. The four background drawables, the position and the background id
 * have plain accessors with no checks. Because every field is public, callers can also bypass
 * these accessors. The tasks list gathers AsyncTasks that belong to this holder so that whoever
 * owns them can reach them through the holder.
 */
package com.fennoria.timeline_renderer_api;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Subclasses supply the root view and assign the view fields, either through the setters or
 * directly. Until a field is assigned, reading it through its getter throws, so binding code can
 * only use views that have been set.
 */
public abstract class TimelineAdapterViewHolder extends RecyclerView.ViewHolder {
    /**
     * The list is created once with the holder and can't be replaced. getTasks hands out this same
     * instance, so callers add and remove entries on it directly.
     */
    public final ArrayList<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    /**
     * These three views and favoriteSourceLineText are declared apart from the other fields below,
     * but they follow the same rule: they are null until assigned, and their getters throw while
     * null.
     */
    public View statusAreaLeftTopSpace;
    public View statusAreaLeftBottomSpace;
    public View dummySpacer;

    public TextView favoriteSourceLineText;
    /**
     * Returns the field as it is, which may be null. None of the four drawable getters check for
     * null, unlike the view getters.
     */
    public final Drawable getBackgroundDrawableDivider() {
        return backgroundDrawableDivider;
    }

    /**
     * Accepts null, so a drawable can be cleared here, while the view setters refuse that.
     */
    public final void setBackgroundDrawableDivider(Drawable drawable) {
        this.backgroundDrawableDivider = drawable;
    }

    /**
     * Follows the same unchecked pattern as the divider accessors. A StateListDrawable changes its
     * image with the view's state, such as pressed.
     */
    public final StateListDrawable getBackgroundDrawableMention() {
        return backgroundDrawableMention;
    }

    public final void setBackgroundDrawableMention(StateListDrawable stateListDrawable) {
        this.backgroundDrawableMention = stateListDrawable;
    }

    public final StateListDrawable getBackgroundDrawableNormal() {
        return backgroundDrawableNormal;
    }

    public final void setBackgroundDrawableNormal(StateListDrawable stateListDrawable) {
        this.backgroundDrawableNormal = stateListDrawable;
    }

    public final StateListDrawable getBackgroundDrawableRT() {
        return backgroundDrawableRT;
    }

    public final void setBackgroundDrawableRT(StateListDrawable stateListDrawable) {
        this.backgroundDrawableRT = stateListDrawable;
    }

    /**
     * Every view getter follows this pattern: read the field once into a local, return it if it is
     * non-null, otherwise throw with the property name.
     */
    public final TextView getBodyText() {
        TextView textView = this.bodyText;
        if (textView != null) {
            return textView;
        }
        // That call always throws. The throw null after it is never reached; it is there only
        // because Java requires every path of a non-void method to return or throw.
        Intrinsics.throwUninitializedPropertyAccessException("bodyText");
        throw null;
    }

    /**
     * Every view setter follows this pattern: a null argument throws before the field is touched.
     * After a successful call, the matching getter returns normally until someone writes null to
     * the public field directly.
     */
    public final void setBodyText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.bodyText = textView;
    }

    /**
     * This is a plain int read with no check, so it returns 0 until setCurrentPosition has run.
     */
    public final int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Stores whatever index the caller passes. Nothing in this class keeps it in step with the
     * adapter position RecyclerView tracks for the holder.
     */
    public final void setCurrentPosition(int i) {
        this.currentPosition = i;
    }

    public final TextView getDateText() {
        TextView textView = this.dateText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("dateText");
        throw null;
    }

    public final void setDateText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.dateText = textView;
    }

    public final View getDivider() {
        View view = this.divider;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("divider");
        throw null;
    }

    public final void setDivider(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.divider = view;
    }

    /**
     * dummySpacer is public, so a direct assignment of null bypasses the setter's check, and the
     * next call here throws.
     */
    public final View getDummySpacer() {
        View view = this.dummySpacer;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("dummySpacer");
        throw null;
    }

    public final void setDummySpacer(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.dummySpacer = view;
    }

    /**
     * favoriteSourceLineText likewise lives with the spacer fields at the top of the class and has
     * the same throwing getter.
     */
    public final TextView getFavoriteSourceLineText() {
        TextView textView = this.favoriteSourceLineText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("favoriteSourceLineText");
        throw null;
    }

    public final void setFavoriteSourceLineText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.favoriteSourceLineText = textView;
    }

    public final View getLeftLabelColorIndicator() {
        View view = this.leftLabelColorIndicator;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("leftLabelColorIndicator");
        throw null;
    }

    public final void setLeftLabelColorIndicator(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.leftLabelColorIndicator = view;
    }

    /**
     * Returns the row's retweet-line container. As with the other views, reading it before
     * assignment throws rather than handing out null.
     */
    public final View getLinearLayoutForRTLine() {
        View view = this.linearLayoutForRTLine;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutForRTLine");
        throw null;
    }

    public final void setLinearLayoutForRTLine(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.linearLayoutForRTLine = view;
    }

    public final TextView getNameLineText() {
        TextView textView = this.nameLineText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("nameLineText");
        throw null;
    }

    public final void setNameLineText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.nameLineText = textView;
    }

    /**
     * The pager icon and progress view are separate fields, and each getter checks only its own
     * field. Assigning one does not make the other readable.
     */
    public final ImageView getPagerMoreIcon() {
        ImageView imageView = this.pagerMoreIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("pagerMoreIcon");
        throw null;
    }

    public final void setPagerMoreIcon(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.pagerMoreIcon = imageView;
    }

    /**
     * This is typed as a plain View, so any view class can be stored. Callers that need
     * progress-specific methods must cast it themselves.
     */
    public final View getPagerRefreshProgress() {
        View view = this.pagerRefreshProgress;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("pagerRefreshProgress");
        throw null;
    }

    public final void setPagerRefreshProgress(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.pagerRefreshProgress = view;
    }

    /**
     * There are five image slots, photoImage1 to photoImage5, and each has its own VideoMark
     * partner. Every getter checks only its own field, so binding code must assign each slot and
     * its mark before reading them.
     */
    public final ImageView getPhotoImage1() {
        ImageView imageView = this.photoImage1;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage1");
        throw null;
    }

    public final void setPhotoImage1(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage1 = imageView;
    }

    /**
     * The mark is a separate field from photoImage1. Setting the image does not set its mark, and
     * the reverse is also true.
     */
    public final ImageView getPhotoImage1VideoMark() {
        ImageView imageView = this.photoImage1VideoMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage1VideoMark");
        throw null;
    }

    public final void setPhotoImage1VideoMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage1VideoMark = imageView;
    }

    public final ImageView getPhotoImage2() {
        ImageView imageView = this.photoImage2;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage2");
        throw null;
    }

    public final void setPhotoImage2(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage2 = imageView;
    }

    public final ImageView getPhotoImage2VideoMark() {
        ImageView imageView = this.photoImage2VideoMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage2VideoMark");
        throw null;
    }

    public final void setPhotoImage2VideoMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage2VideoMark = imageView;
    }

    public final ImageView getPhotoImage3() {
        ImageView imageView = this.photoImage3;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage3");
        throw null;
    }

    public final void setPhotoImage3(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage3 = imageView;
    }

    public final ImageView getPhotoImage3VideoMark() {
        ImageView imageView = this.photoImage3VideoMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage3VideoMark");
        throw null;
    }

    public final void setPhotoImage3VideoMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage3VideoMark = imageView;
    }

    public final ImageView getPhotoImage4() {
        ImageView imageView = this.photoImage4;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage4");
        throw null;
    }

    public final void setPhotoImage4(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage4 = imageView;
    }

    public final ImageView getPhotoImage4VideoMark() {
        ImageView imageView = this.photoImage4VideoMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage4VideoMark");
        throw null;
    }

    public final void setPhotoImage4VideoMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage4VideoMark = imageView;
    }

    /**
     * photoImage5 is the last main slot. No sixth image field exists, so binding code can show at
     * most five images in the main area.
     */
    public final ImageView getPhotoImage5() {
        ImageView imageView = this.photoImage5;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage5");
        throw null;
    }

    public final void setPhotoImage5(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage5 = imageView;
    }

    public final ImageView getPhotoImage5VideoMark() {
        ImageView imageView = this.photoImage5VideoMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("photoImage5VideoMark");
        throw null;
    }

    public final void setPhotoImage5VideoMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.photoImage5VideoMark = imageView;
    }

    /**
     * The quote area has its own border, name line, body and one image, kept apart from the main
     * status views.
     */
    public final View getQuoteAreaBorder() {
        View view = this.quoteAreaBorder;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("quoteAreaBorder");
        throw null;
    }

    public final void setQuoteAreaBorder(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.quoteAreaBorder = view;
    }

    /**
     * This is a separate TextView from bodyText. Text written to one never appears in the other.
     */
    public final TextView getQuoteBodyText() {
        TextView textView = this.quoteBodyText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("quoteBodyText");
        throw null;
    }

    public final void setQuoteBodyText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.quoteBodyText = textView;
    }

    public final TextView getQuoteNameLineText() {
        TextView textView = this.quoteNameLineText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("quoteNameLineText");
        throw null;
    }

    public final void setQuoteNameLineText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.quoteNameLineText = textView;
    }

    /**
     * Quoted content has a single image slot with one VideoMark, unlike the five slots of the main
     * status.
     */
    public final ImageView getQuotePhotoImage1() {
        ImageView imageView = this.quotePhotoImage1;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("quotePhotoImage1");
        throw null;
    }

    public final void setQuotePhotoImage1(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.quotePhotoImage1 = imageView;
    }

    public final ImageView getQuotePhotoImage1VideoMark() {
        ImageView imageView = this.quotePhotoImage1VideoMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("quotePhotoImage1VideoMark");
        throw null;
    }

    public final void setQuotePhotoImage1VideoMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.quotePhotoImage1VideoMark = imageView;
    }

    /**
     * The reply icon and the two retweet icons below are three independent fields, each guarded
     * only by its own null check.
     */
    public final ImageView getReplyUserIcon() {
        ImageView imageView = this.replyUserIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("replyUserIcon");
        throw null;
    }

    public final void setReplyUserIcon(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.replyUserIcon = imageView;
    }

    public final TextView getRetweetFollowCountLineText() {
        TextView textView = this.retweetFollowCountLineText;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("retweetFollowCountLineText");
        throw null;
    }

    public final void setRetweetFollowCountLineText(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
        this.retweetFollowCountLineText = textView;
    }

    public final ImageView getRetweetIcon() {
        ImageView imageView = this.retweetIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("retweetIcon");
        throw null;
    }

    public final void setRetweetIcon(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.retweetIcon = imageView;
    }

    public final ImageView getRetweetUserIcon() {
        ImageView imageView = this.retweetUserIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("retweetUserIcon");
        throw null;
    }

    public final void setRetweetUserIcon(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.retweetUserIcon = imageView;
    }

    /**
     * This resource id is stored without checks. It reads 0 until set, and Android never assigns 0
     * to a real resource.
     */
    public final int getSelectableItemBackgroundId() {
        return selectableItemBackgroundId;
    }

    public final void setSelectableItemBackgroundId(int i) {
        this.selectableItemBackgroundId = i;
    }

    public final View getStatusAreaLeftBottomSpace() {
        View view = this.statusAreaLeftBottomSpace;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("statusAreaLeftBottomSpace");
        throw null;
    }

    public final void setStatusAreaLeftBottomSpace(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.statusAreaLeftBottomSpace = view;
    }

    public final View getStatusAreaLeftTopSpace() {
        View view = this.statusAreaLeftTopSpace;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("statusAreaLeftTopSpace");
        throw null;
    }

    public final void setStatusAreaLeftTopSpace(View view) {
        Intrinsics.checkParameterIsNotNull(view, "<set-?>");
        this.statusAreaLeftTopSpace = view;
    }

    /**
     * Returns the live list, not a copy. Nothing in this class clears or cancels the tasks, so
     * whoever adds them also has to finish them.
     */
    public final ArrayList<AsyncTask<?, ?, ?>> getTasks() {
        return tasks;
    }

    /**
     * thumbImage is a separate field from the five photo slots and follows the same throwing
     * getter.
     */
    public final ImageView getThumbImage() {
        ImageView imageView = this.thumbImage;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("thumbImage");
        throw null;
    }

    public final void setThumbImage(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.thumbImage = imageView;
    }

    /**
     * Returns the selection mark view; the getter throws until the mark has been assigned.
     */
    public final ImageView getTweetSelectedMark() {
        ImageView imageView = this.tweetSelectedMark;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tweetSelectedMark");
        throw null;
    }

    public final void setTweetSelectedMark(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "<set-?>");
        this.tweetSelectedMark = imageView;
    }

    /**
     * Java runs super(view) first, so RecyclerView.ViewHolder receives the argument before this
     * null check runs. After construction the view is the holder's itemView, and every field here
     * starts as null, 0 or the empty tasks list.
     */
    public TimelineAdapterViewHolder(View view) {
        super(view);
        Intrinsics.checkParameterIsNotNull(view, "v");
    }

    /**
     * The fields from here on back the accessors above. Since they are public, code may read or
     * write them without going through the getters' and setters' null checks.
     */
    public View leftLabelColorIndicator;
    public TextView bodyText;
    public TextView dateText;
    public ImageView replyUserIcon;
    public View divider;
    /**
     * The five image slots are stored in pairs with their VideoMark fields. Their declaration
     * order has no effect on behaviour.
     */
    public ImageView photoImage1;
    public ImageView photoImage1VideoMark;
    public ImageView photoImage2;
    public ImageView photoImage2VideoMark;
    public ImageView photoImage3;
    public ImageView photoImage3VideoMark;
    public ImageView photoImage4;
    public ImageView photoImage4VideoMark;
    public ImageView photoImage5;
    public ImageView photoImage5VideoMark;
    /**
     * These are the retweet-line views; they are null until assigned, like the rest.
     */
    public TextView retweetFollowCountLineText;
    public ImageView retweetUserIcon;
    public ImageView retweetIcon;
    public View linearLayoutForRTLine;
    public ImageView tweetSelectedMark;
    public ImageView pagerMoreIcon;
    public View pagerRefreshProgress;
    /**
     * The default is 0, so an unset position reads as the first row rather than as a missing one.
     */
    public int currentPosition;
    /**
     * The default is 0 until setSelectableItemBackgroundId is called.
     */
    public int selectableItemBackgroundId;
    public ImageView thumbImage;
    /**
     * The drawable fields may stay null, and their getters pass null through unchanged.
     */
    public Drawable backgroundDrawableDivider;
    public StateListDrawable backgroundDrawableMention;
    public StateListDrawable backgroundDrawableNormal;
    /**
     * backgroundDrawableRT is the last of the four drawables, and like the others it has no null
     * check on either side.
     */
    public StateListDrawable backgroundDrawableRT;
    /**
     * The name line of the main status; it is separate from quoteNameLineText.
     */
    public TextView nameLineText;
    public TextView quoteNameLineText;
    public TextView quoteBodyText;
    /**
     * The quote border is a plain View, stored and checked like the other views.
     */
    public View quoteAreaBorder;
    public ImageView quotePhotoImage1;
    /**
     * This is the only video mark for quoted content. It pairs with quotePhotoImage1.
     */
    public ImageView quotePhotoImage1VideoMark;
}
