/*
 * Looks up each child view of a timeline row once, when the holder is built, and stores it in the
 * fields inherited from TimelineAdapterViewHolder, so later binding code reuses them instead of
 * searching the view tree. Most lookups are cast to ImageView or TextView, while the rest keep the
 * type the base class declares for that field. The current theme's selectable background resource
 * ID is cached alongside them.
 */
package com.fennoria.timeline_renderer

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fennoria.core.util.TPCoreUtil
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder

class TimelineAdapterViewHolderImpl(v: View) : TimelineAdapterViewHolder(v) {

    /**
     * This block runs after the base constructor has taken the view. A cast fails with an
     * exception if an ID is missing from the inflated layout or names a view of another type, so
     * every layout used with this holder must contain all of these IDs.
     */
    init {
        // There is no cast here because findViewById's type parameter is inferred from the
        // declared type of the base-class field.
        pagerRefreshProgress = v.findViewById(R.id.pagerRefreshProgress)
        pagerMoreIcon = v.findViewById<View>(R.id.pagerMoreIcon) as ImageView
        tweetSelectedMark = v.findViewById<View>(R.id.tweet_select_mark) as ImageView
        leftLabelColorIndicator = v.findViewById(R.id.left_label_color_indicator)
        thumbImage = v.findViewById<View>(R.id.thumb_image) as ImageView
        replyUserIcon = v.findViewById<View>(R.id.reply_user_thumb_icon) as ImageView
        nameLineText = v.findViewById<View>(R.id.name_line_text) as TextView
        dateText = v.findViewById<View>(R.id.date_text) as TextView
        bodyText = v.findViewById<View>(R.id.body_text) as TextView
        favoriteSourceLineText = v.findViewById<View>(R.id.favorite_source_line_text) as TextView
        // There are five photo slots, each paired with its own video mark overlay further down.
        photoImage1 = v.findViewById<View>(R.id.photo_image1) as ImageView
        photoImage2 = v.findViewById<View>(R.id.photo_image2) as ImageView
        photoImage3 = v.findViewById<View>(R.id.photo_image3) as ImageView
        photoImage4 = v.findViewById<View>(R.id.photo_image4) as ImageView
        photoImage5 = v.findViewById<View>(R.id.photo_image5) as ImageView
        photoImage1VideoMark = v.findViewById<View>(R.id.photo_image1_video_mark) as ImageView
        photoImage2VideoMark = v.findViewById<View>(R.id.photo_image2_video_mark) as ImageView
        photoImage3VideoMark = v.findViewById<View>(R.id.photo_image3_video_mark) as ImageView
        photoImage4VideoMark = v.findViewById<View>(R.id.photo_image4_video_mark) as ImageView
        photoImage5VideoMark = v.findViewById<View>(R.id.photo_image5_video_mark) as ImageView
        retweetIcon = v.findViewById<View>(R.id.retweet_icon) as ImageView
        retweetUserIcon = v.findViewById<View>(R.id.retweet_user_icon) as ImageView
        retweetFollowCountLineText = v.findViewById<View>(R.id.retweet_follow_count_line_text) as TextView
        divider = v.findViewById(R.id.my_list_divider)
        linearLayoutForRTLine = v.findViewById(R.id.linearlayoutForRTLine)
        statusAreaLeftTopSpace = v.findViewById(R.id.status_area_left_top_space)
        statusAreaLeftBottomSpace = v.findViewById(R.id.status_area_left_bottom_space)
        quoteAreaBorder = v.findViewById(R.id.quote_area_border)
        quoteNameLineText = v.findViewById<View>(R.id.quote_name_line_text) as TextView
        quoteBodyText = v.findViewById<View>(R.id.quote_body_text) as TextView
        // The quoted tweet area has a single photo slot with one video mark.
        quotePhotoImage1 = v.findViewById<View>(R.id.quote_photo_image1) as ImageView
        quotePhotoImage1VideoMark = v.findViewById<View>(R.id.quote_photo_image1_video_mark) as ImageView
        dummySpacer = v.findViewById(R.id.dummy_spacer)

        // 現在のテーマの selectableItemBackground のリソースIDを取得
        selectableItemBackgroundId = TPCoreUtil.getSelectableItemBackgroundResourceId(v.context)
    }
}
