/*
 * Maps the views of the list_row_fennoria1_timeline layout to typed final fields, so callers reach
 * each child without their own findViewById calls. Callers either inflate the layout through one
 * of the inflate overloads or pass an already inflated root to bind; both paths end in bind. bind
 * looks up each child by id and passes all results to the private constructor. If any lookup
 * returns null, bind throws a NullPointerException naming that id. So a binding object exists only
 * when every child it looks up was found. The object holds no state besides these view references,
 * and the views stay owned by the view tree they came from.
 */
package com.fennoria.timeline_renderer_impl.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.fennoria.core.ui.MyClickableTextView;
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView;
import com.fennoria.timeline_renderer_impl.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * That means no binding object can be created without its views having been looked up first.
 */
public final class ListRowFennoria1TimelineBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. It holds the same FrameLayout object as
     * listRowRoot, since bind passes that one reference for both constructor parameters.
     */
    private final FrameLayout rootView;

    /**
     * Each public view field below is assigned once in the constructor. Every field except
     * listRowRoot holds a child that bind found by id, so none of them is null on a constructed
     * binding.
     */
    public final MyClickableTextView bodyText;

    public final ComposeView bottomRTAreaComposeView;

    public final TextView dateText;

    public final View dummySpacer;

    public final View errorMessageAreaBorder;

    public final TextView errorMessageText;

    public final MyClickableTextView favoriteSourceLineText;

    public final View followersBar;

    public final View leftColorLabelIndicator;

    public final View leftColorLabelIndicator2;

    public final View linkUrlBorder;

    public final ImageView linkUrlImage;

    public final TextView linkUrlText;

    /**
     * This is not looked up by id; bind fills it by casting the root view itself. It is therefore
     * identical to getRoot(), and changes made through either reference act on the same view.
     */
    public final FrameLayout listRowRoot;

    public final View myListDivider;

    public final TextView nameLineText;

    public final ImageView pagerMoreIcon;

    public final ProgressBar pagerRefreshProgress;

    /**
     * The five photo slots come in pairs, an image view followed by a matching video mark image
     * view. bind looks each pair up in order 1 to 5, so a layout missing photo_image3 fails before
     * any slot 4 or 5 lookup runs.
     */
    public final RoundAltImageView photoImage1;

    public final ImageView photoImage1VideoMark;

    public final RoundAltImageView photoImage2;

    public final ImageView photoImage2VideoMark;

    public final RoundAltImageView photoImage3;

    public final ImageView photoImage3VideoMark;

    public final RoundAltImageView photoImage4;

    public final ImageView photoImage4VideoMark;

    public final RoundAltImageView photoImage5;

    public final ImageView photoImage5VideoMark;

    public final TextView pinnedTweetLineText;

    public final ComposeView quoteAreaComposeView;

    public final TextView remoteInstanceBarText;

    public final ImageView replyUserThumbIcon;

    public final Button showMoreBodyButton;

    public final Button spoilerButton;

    public final FlexboxLayout spoilerFlexbox;

    public final TextView spoilerText;

    public final View statusAreaLeftBottomSpace;

    public final View statusAreaLeftTopSpace;

    public final ImageView thumbImage;

    public final ComposeView topRTAreaComposeView;

    public final ImageView tweetSelectMark;

    /**
     * Found by id like the other children. It is a ConstraintLayout inside the root FrameLayout,
     * not the root itself.
     */
    public final ConstraintLayout virtualRow;

    public final View voteAreaBorder;

    public final TextView voteText;

    /**
     * Stores each reference without checks. The non-null guarantee comes from bind, which calls
     * this only after every lookup has succeeded. Parameter order must match the argument order in
     * bind exactly, because many parameters share the types View, TextView or ImageView. A swapped
     * pair would still compile but would bind the wrong views.
     */
    private ListRowFennoria1TimelineBinding(
            FrameLayout rootView,
            MyClickableTextView bodyText,
            ComposeView bottomRTAreaComposeView,
            TextView dateText,
            View dummySpacer,
            View errorMessageAreaBorder,
            TextView errorMessageText,
            MyClickableTextView favoriteSourceLineText,
            View followersBar,
            View leftColorLabelIndicator,
            View leftColorLabelIndicator2,
            View linkUrlBorder,
            ImageView linkUrlImage,
            TextView linkUrlText,
            FrameLayout listRowRoot,
            View myListDivider,
            TextView nameLineText,
            ImageView pagerMoreIcon,
            ProgressBar pagerRefreshProgress,
            RoundAltImageView photoImage1,
            ImageView photoImage1VideoMark,
            RoundAltImageView photoImage2,
            ImageView photoImage2VideoMark,
            RoundAltImageView photoImage3,
            ImageView photoImage3VideoMark,
            RoundAltImageView photoImage4,
            ImageView photoImage4VideoMark,
            RoundAltImageView photoImage5,
            ImageView photoImage5VideoMark,
            TextView pinnedTweetLineText,
            ComposeView quoteAreaComposeView,
            TextView remoteInstanceBarText,
            ImageView replyUserThumbIcon,
            Button showMoreBodyButton,
            Button spoilerButton,
            FlexboxLayout spoilerFlexbox,
            TextView spoilerText,
            View statusAreaLeftBottomSpace,
            View statusAreaLeftTopSpace,
            ImageView thumbImage,
            ComposeView topRTAreaComposeView,
            ImageView tweetSelectMark,
            ConstraintLayout virtualRow,
            View voteAreaBorder,
            TextView voteText) {
        // rootView and listRowRoot receive the same argument from bind, so the two assignments
        // store one object twice.
        this.rootView = rootView;
        this.bodyText = bodyText;
        this.bottomRTAreaComposeView = bottomRTAreaComposeView;
        this.dateText = dateText;
        this.dummySpacer = dummySpacer;
        this.errorMessageAreaBorder = errorMessageAreaBorder;
        this.errorMessageText = errorMessageText;
        this.favoriteSourceLineText = favoriteSourceLineText;
        this.followersBar = followersBar;
        this.leftColorLabelIndicator = leftColorLabelIndicator;
        this.leftColorLabelIndicator2 = leftColorLabelIndicator2;
        this.linkUrlBorder = linkUrlBorder;
        this.linkUrlImage = linkUrlImage;
        this.linkUrlText = linkUrlText;
        this.listRowRoot = listRowRoot;
        this.myListDivider = myListDivider;
        this.nameLineText = nameLineText;
        this.pagerMoreIcon = pagerMoreIcon;
        this.pagerRefreshProgress = pagerRefreshProgress;
        this.photoImage1 = photoImage1;
        this.photoImage1VideoMark = photoImage1VideoMark;
        this.photoImage2 = photoImage2;
        this.photoImage2VideoMark = photoImage2VideoMark;
        this.photoImage3 = photoImage3;
        this.photoImage3VideoMark = photoImage3VideoMark;
        this.photoImage4 = photoImage4;
        this.photoImage4VideoMark = photoImage4VideoMark;
        this.photoImage5 = photoImage5;
        this.photoImage5VideoMark = photoImage5VideoMark;
        this.pinnedTweetLineText = pinnedTweetLineText;
        this.quoteAreaComposeView = quoteAreaComposeView;
        this.remoteInstanceBarText = remoteInstanceBarText;
        this.replyUserThumbIcon = replyUserThumbIcon;
        this.showMoreBodyButton = showMoreBodyButton;
        this.spoilerButton = spoilerButton;
        this.spoilerFlexbox = spoilerFlexbox;
        this.spoilerText = spoilerText;
        this.statusAreaLeftBottomSpace = statusAreaLeftBottomSpace;
        this.statusAreaLeftTopSpace = statusAreaLeftTopSpace;
        this.thumbImage = thumbImage;
        this.topRTAreaComposeView = topRTAreaComposeView;
        this.tweetSelectMark = tweetSelectMark;
        this.virtualRow = virtualRow;
        this.voteAreaBorder = voteAreaBorder;
        this.voteText = voteText;
    }

    /**
     * Satisfies the ViewBinding contract. The return type is narrowed to FrameLayout, which is
     * safe because bind already cast the root to that type. Callers hand this view to a container
     * or adapter holder; the binding itself never attaches it anywhere.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment. Without a parent, LayoutInflater cannot build
     * layout params for the root from a parent, so the root's layout_width and layout_height
     * attributes are not turned into layout params until a container assigns some.
     */
    @NonNull
    public static ListRowFennoria1TimelineBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null; otherwise the addView call throws a
     * NullPointerException after inflation. When attachToParent is false, parent may be null, or
     * it may be given only to supply layout params for the root.
     */
    @NonNull
    public static ListRowFennoria1TimelineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false for attachment even when the caller asked to attach. LayoutInflater returns
        // the inflated root in this mode, rather than the parent, so bind below always receives
        // the layout's own root FrameLayout. A non-null parent still supplies layout params for
        // that root.
        View root = inflater.inflate(R.layout.list_row_fennoria1_timeline, parent, false);
        // Attachment happens by hand after inflation. This ordering ensures the view added to
        // parent is the layout root, and that the returned binding describes that same root.
        if (attachToParent) {
            parent.addView(root);
        }
        // If any required child is missing, bind throws. With attachToParent true, the root has
        // already been added to parent when that happens.
        return bind(root);
    }

    /**
     * Works on any view tree with the expected ids, whether inflated here or elsewhere. rootView
     * must be a FrameLayout or the cast further down throws ClassCastException. Lookups run in a
     * fixed order, and the first one that returns null stops the process, so at most one missing
     * id is ever reported per call.
     */
    @NonNull
    public static ListRowFennoria1TimelineBinding bind(@NonNull View rootView) {
        // Updated before each lookup so that, on failure, it still holds the id of the lookup that
        // just came back null. The error message after the block depends on this.
        int id;
        // The labeled block turns every failed lookup into a single exit. Each break missingId
        // skips the rest of the block, including the return, and lands on the exception code after
        // it.
        missingId:
        {
            // Example: if body_text exists but bottomRTAreaComposeView does not, the next step
            // sets id to R.id.bottomRTAreaComposeView, finds null, and breaks. The exception then
            // names that id and no later lookups run.
            id = R.id.body_text;
            // The result type comes from the variable declaration through a generic cast in
            // ViewBindings. A view that has this id but a different class therefore fails with
            // ClassCastException, not with the missing-view exception below.
            MyClickableTextView bodyText = ViewBindings.findChildViewById(rootView, id);
            if (bodyText == null) {
                break missingId;
            }

            id = R.id.bottomRTAreaComposeView;
            ComposeView bottomRTAreaComposeView = ViewBindings.findChildViewById(rootView, id);
            if (bottomRTAreaComposeView == null) {
                break missingId;
            }

            id = R.id.date_text;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = R.id.dummy_spacer;
            View dummySpacer = ViewBindings.findChildViewById(rootView, id);
            if (dummySpacer == null) {
                break missingId;
            }

            id = R.id.error_message_area_border;
            View errorMessageAreaBorder = ViewBindings.findChildViewById(rootView, id);
            if (errorMessageAreaBorder == null) {
                break missingId;
            }

            id = R.id.error_message_text;
            TextView errorMessageText = ViewBindings.findChildViewById(rootView, id);
            if (errorMessageText == null) {
                break missingId;
            }

            id = R.id.favorite_source_line_text;
            MyClickableTextView favoriteSourceLineText = ViewBindings.findChildViewById(rootView, id);
            if (favoriteSourceLineText == null) {
                break missingId;
            }

            id = R.id.followers_bar;
            View followersBar = ViewBindings.findChildViewById(rootView, id);
            if (followersBar == null) {
                break missingId;
            }

            id = R.id.left_color_label_indicator;
            View leftColorLabelIndicator = ViewBindings.findChildViewById(rootView, id);
            if (leftColorLabelIndicator == null) {
                break missingId;
            }

            id = R.id.left_color_label_indicator2;
            View leftColorLabelIndicator2 = ViewBindings.findChildViewById(rootView, id);
            if (leftColorLabelIndicator2 == null) {
                break missingId;
            }

            id = R.id.link_url_border;
            View linkUrlBorder = ViewBindings.findChildViewById(rootView, id);
            if (linkUrlBorder == null) {
                break missingId;
            }

            id = R.id.link_url_image;
            ImageView linkUrlImage = ViewBindings.findChildViewById(rootView, id);
            if (linkUrlImage == null) {
                break missingId;
            }

            id = R.id.link_url_text;
            TextView linkUrlText = ViewBindings.findChildViewById(rootView, id);
            if (linkUrlText == null) {
                break missingId;
            }

            // No id lookup is done for the root; it is cast directly. This step sits in the middle
            // of the sequence and cannot break out of the block, so it has no null check.
            FrameLayout listRowRoot = (FrameLayout) rootView;

            id = R.id.my_list_divider;
            View myListDivider = ViewBindings.findChildViewById(rootView, id);
            if (myListDivider == null) {
                break missingId;
            }

            id = R.id.name_line_text;
            TextView nameLineText = ViewBindings.findChildViewById(rootView, id);
            if (nameLineText == null) {
                break missingId;
            }

            id = R.id.pagerMoreIcon;
            ImageView pagerMoreIcon = ViewBindings.findChildViewById(rootView, id);
            if (pagerMoreIcon == null) {
                break missingId;
            }

            id = R.id.pagerRefreshProgress;
            ProgressBar pagerRefreshProgress = ViewBindings.findChildViewById(rootView, id);
            if (pagerRefreshProgress == null) {
                break missingId;
            }

            // photo_image1 through photo_image5 are declared as RoundAltImageView while the video
            // marks are plain ImageView, so the layout must use those classes for the casts to
            // hold.
            id = R.id.photo_image1;
            RoundAltImageView photoImage1 = ViewBindings.findChildViewById(rootView, id);
            if (photoImage1 == null) {
                break missingId;
            }

            id = R.id.photo_image1_video_mark;
            ImageView photoImage1VideoMark = ViewBindings.findChildViewById(rootView, id);
            if (photoImage1VideoMark == null) {
                break missingId;
            }

            id = R.id.photo_image2;
            RoundAltImageView photoImage2 = ViewBindings.findChildViewById(rootView, id);
            if (photoImage2 == null) {
                break missingId;
            }

            id = R.id.photo_image2_video_mark;
            ImageView photoImage2VideoMark = ViewBindings.findChildViewById(rootView, id);
            if (photoImage2VideoMark == null) {
                break missingId;
            }

            id = R.id.photo_image3;
            RoundAltImageView photoImage3 = ViewBindings.findChildViewById(rootView, id);
            if (photoImage3 == null) {
                break missingId;
            }

            id = R.id.photo_image3_video_mark;
            ImageView photoImage3VideoMark = ViewBindings.findChildViewById(rootView, id);
            if (photoImage3VideoMark == null) {
                break missingId;
            }

            id = R.id.photo_image4;
            RoundAltImageView photoImage4 = ViewBindings.findChildViewById(rootView, id);
            if (photoImage4 == null) {
                break missingId;
            }

            id = R.id.photo_image4_video_mark;
            ImageView photoImage4VideoMark = ViewBindings.findChildViewById(rootView, id);
            if (photoImage4VideoMark == null) {
                break missingId;
            }

            id = R.id.photo_image5;
            RoundAltImageView photoImage5 = ViewBindings.findChildViewById(rootView, id);
            if (photoImage5 == null) {
                break missingId;
            }

            id = R.id.photo_image5_video_mark;
            ImageView photoImage5VideoMark = ViewBindings.findChildViewById(rootView, id);
            if (photoImage5VideoMark == null) {
                break missingId;
            }

            id = R.id.pinnedTweetLineText;
            TextView pinnedTweetLineText = ViewBindings.findChildViewById(rootView, id);
            if (pinnedTweetLineText == null) {
                break missingId;
            }

            id = R.id.quote_area_compose_view;
            ComposeView quoteAreaComposeView = ViewBindings.findChildViewById(rootView, id);
            if (quoteAreaComposeView == null) {
                break missingId;
            }

            id = R.id.remote_instance_bar_text;
            TextView remoteInstanceBarText = ViewBindings.findChildViewById(rootView, id);
            if (remoteInstanceBarText == null) {
                break missingId;
            }

            id = R.id.reply_user_thumb_icon;
            ImageView replyUserThumbIcon = ViewBindings.findChildViewById(rootView, id);
            if (replyUserThumbIcon == null) {
                break missingId;
            }

            id = R.id.show_more_body_button;
            Button showMoreBodyButton = ViewBindings.findChildViewById(rootView, id);
            if (showMoreBodyButton == null) {
                break missingId;
            }

            id = R.id.spoiler_button;
            Button spoilerButton = ViewBindings.findChildViewById(rootView, id);
            if (spoilerButton == null) {
                break missingId;
            }

            id = R.id.spoiler_flexbox;
            FlexboxLayout spoilerFlexbox = ViewBindings.findChildViewById(rootView, id);
            if (spoilerFlexbox == null) {
                break missingId;
            }

            id = R.id.spoiler_text;
            TextView spoilerText = ViewBindings.findChildViewById(rootView, id);
            if (spoilerText == null) {
                break missingId;
            }

            id = R.id.status_area_left_bottom_space;
            View statusAreaLeftBottomSpace = ViewBindings.findChildViewById(rootView, id);
            if (statusAreaLeftBottomSpace == null) {
                break missingId;
            }

            id = R.id.status_area_left_top_space;
            View statusAreaLeftTopSpace = ViewBindings.findChildViewById(rootView, id);
            if (statusAreaLeftTopSpace == null) {
                break missingId;
            }

            id = R.id.thumb_image;
            ImageView thumbImage = ViewBindings.findChildViewById(rootView, id);
            if (thumbImage == null) {
                break missingId;
            }

            id = R.id.topRTAreaComposeView;
            ComposeView topRTAreaComposeView = ViewBindings.findChildViewById(rootView, id);
            if (topRTAreaComposeView == null) {
                break missingId;
            }

            id = R.id.tweet_select_mark;
            ImageView tweetSelectMark = ViewBindings.findChildViewById(rootView, id);
            if (tweetSelectMark == null) {
                break missingId;
            }

            id = R.id.virtual_row;
            ConstraintLayout virtualRow = ViewBindings.findChildViewById(rootView, id);
            if (virtualRow == null) {
                break missingId;
            }

            id = R.id.vote_area_border;
            View voteAreaBorder = ViewBindings.findChildViewById(rootView, id);
            if (voteAreaBorder == null) {
                break missingId;
            }

            // This is the last lookup. Reaching the return below means all 43 id lookups
            // succeeded.
            id = R.id.vote_text;
            TextView voteText = ViewBindings.findChildViewById(rootView, id);
            if (voteText == null) {
                break missingId;
            }

            // listRowRoot appears twice in the argument list, once for the private rootView and
            // once for the public field of the same name. The remaining arguments follow the
            // constructor's parameter order one for one.
            return new ListRowFennoria1TimelineBinding(
                    listRowRoot,
                    bodyText,
                    bottomRTAreaComposeView,
                    dateText,
                    dummySpacer,
                    errorMessageAreaBorder,
                    errorMessageText,
                    favoriteSourceLineText,
                    followersBar,
                    leftColorLabelIndicator,
                    leftColorLabelIndicator2,
                    linkUrlBorder,
                    linkUrlImage,
                    linkUrlText,
                    listRowRoot,
                    myListDivider,
                    nameLineText,
                    pagerMoreIcon,
                    pagerRefreshProgress,
                    photoImage1,
                    photoImage1VideoMark,
                    photoImage2,
                    photoImage2VideoMark,
                    photoImage3,
                    photoImage3VideoMark,
                    photoImage4,
                    photoImage4VideoMark,
                    photoImage5,
                    photoImage5VideoMark,
                    pinnedTweetLineText,
                    quoteAreaComposeView,
                    remoteInstanceBarText,
                    replyUserThumbIcon,
                    showMoreBodyButton,
                    spoilerButton,
                    spoilerFlexbox,
                    spoilerText,
                    statusAreaLeftBottomSpace,
                    statusAreaLeftTopSpace,
                    thumbImage,
                    topRTAreaComposeView,
                    tweetSelectMark,
                    virtualRow,
                    voteAreaBorder,
                    voteText);
        }

        // Reached only through a break, so id is the first id that failed. getResourceName turns
        // it into the full resource name in Android's package:type/entry form. It throws
        // Resources.NotFoundException if the id is not known to these resources.
        String missingResourceName = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown rather than returning null, so callers never receive a
        // partial binding. The message ends with the resource name from the previous step, which
        // points to the view that the layout lacks.
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
