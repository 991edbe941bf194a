/*
 * Connects one timeline row's child views to the holder fields inherited from
 * TimelineAdapterViewHolder, all inside init, so every field is set once the holder is
 * constructed. Each child is found by id only once per holder, and the selectable-item background
 * resource id is resolved once from the row's context.
 */
package com.fennoria.timeline_renderer_impl

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder

internal class TimelineAdapterViewHolderImpl(v: View) : TimelineAdapterViewHolder(v) {

    /**
     * Each cast to ImageView or TextView throws if the row layout lacks that id or has another
     * view type there, so the layout must contain all of these views.
     */
    init{
        // Lines without a cast take the view type from the inherited field's declared type.
        pagerRefreshProgress = v.findViewById(R.id.pagerRefreshProgress)
        pagerMoreIcon = v.findViewById(R.id.pagerMoreIcon) as ImageView
        tweetSelectedMark = v.findViewById(R.id.tweet_select_mark) as ImageView
        leftLabelColorIndicator = v.findViewById(R.id.left_label_color_indicator)
        thumbImage = v.findViewById(R.id.thumb_image) as ImageView
        replyUserIcon = v.findViewById(R.id.reply_user_thumb_icon) as ImageView
        nameLineText = v.findViewById(R.id.name_line_text) as TextView
        dateText = v.findViewById(R.id.date_text) as TextView
        bodyText = v.findViewById(R.id.body_text) as TextView
        favoriteSourceLineText = v.findViewById(R.id.favorite_source_line_text) as TextView
        // Photo slots 1 to 5 pair by number with the video marks below.
        photoImage1 = v.findViewById(R.id.photo_image1) as ImageView
        photoImage2 = v.findViewById(R.id.photo_image2) as ImageView
        photoImage3 = v.findViewById(R.id.photo_image3) as ImageView
        photoImage4 = v.findViewById(R.id.photo_image4) as ImageView
        photoImage5 = v.findViewById(R.id.photo_image5) as ImageView
        photoImage1VideoMark = v.findViewById(R.id.photo_image1_video_mark) as ImageView
        photoImage2VideoMark = v.findViewById(R.id.photo_image2_video_mark) as ImageView
        photoImage3VideoMark = v.findViewById(R.id.photo_image3_video_mark) as ImageView
        photoImage4VideoMark = v.findViewById(R.id.photo_image4_video_mark) as ImageView
        photoImage5VideoMark = v.findViewById(R.id.photo_image5_video_mark) as ImageView
        retweetIcon = v.findViewById(R.id.retweet_icon) as ImageView
        retweetUserIcon = v.findViewById(R.id.retweet_user_icon) as ImageView
        retweetFollowCountLineText = v.findViewById(R.id.retweet_follow_count_line_text) as TextView
        divider = v.findViewById(R.id.my_list_divider)
        linearLayoutForRTLine = v.findViewById(R.id.linearlayoutForRTLine)
        statusAreaLeftTopSpace = v.findViewById(R.id.status_area_left_top_space)
        statusAreaLeftBottomSpace = v.findViewById(R.id.status_area_left_bottom_space)
        quoteAreaBorder = v.findViewById(R.id.quote_area_border)
        quoteNameLineText = v.findViewById(R.id.quote_name_line_text) as TextView
        quoteBodyText = v.findViewById(R.id.quote_body_text) as TextView
        // The quote area has a single photo slot and its video mark.
        quotePhotoImage1 = v.findViewById(R.id.quote_photo_image1) as ImageView
        quotePhotoImage1VideoMark = v.findViewById(R.id.quote_photo_image1_video_mark) as ImageView
        dummySpacer = v.findViewById(R.id.dummy_spacer)

        val context = v.context
        // Stored on the holder so that binding can reuse the id without resolving it again.
        selectableItemBackgroundId = SharedUtil.getSelectableItemBackgroundResourceId(context)
    }
}
