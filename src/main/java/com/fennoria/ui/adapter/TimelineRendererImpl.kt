/*
 * Renders one timeline row into a ViewHolder for each kind of ListData: tweets and retweets,
 * direct messages and threads, users, lists, spacers, a search-around panel and pager rows. render
 * picks a panel mode from the item type and hands off to a per-type builder. The builders share
 * helpers that compose spanned name, date, source and count lines and start asynchronous profile
 * and photo image loads. Because a holder may still carry state from an earlier row, the builders
 * set visibility on the views they use and hide the ones they skip. The status builder stores in
 * mTweetForMe whether the tweet mentions the user, and render reads it afterward for the custom
 * background, so that order matters. Image work goes through the companion, which checks the
 * in-memory cache, picks an animation delay and attaches failure and cancellation hooks held
 * through weak references.
 */
package com.fennoria.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.support.v4.content.res.ResourcesCompat
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.b.a.a.a.c_2
import com.b.a.a.a_2
import com.fennoria.PaneInfo
import com.fennoria.R
import com.fennoria.FennoRia
import com.fennoria.common.ImageCache
import com.fennoria.core.AppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.data.DMListData
import com.fennoria.core.data.DummySpacerListData
import com.fennoria.core.data.ListData
import com.fennoria.core.data.RetweetUserListData
import com.fennoria.core.data.ThreadData
import com.fennoria.core.data.ThreadListData
import com.fennoria.core.data.UserListData
import com.fennoria.core.data.UserlistListData
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.core.ui.ImageLoadTaskDelegate
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline.ViewHolder
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.core.ui.adapter.TimelineRenderer
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.core.util.FavLikeSelector
import com.fennoria.core.util.FontUtil
import com.fennoria.core.util.IconUtil
import com.fennoria.core.util.PrefUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.db.RawDataUtil
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ThemeColor
import com.fennoria.ui.EmojiImageSpan
import com.fennoria.ui.ImageLoadTaskForListView
import com.fennoria.ui.fragments.TimelineFragment
import com.fennoria.usecase.MuteChecker
import com.fennoria.util.ProfileUtil
import com.fennoria.util.TPUtil

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedList

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog

import twitter4a.DirectMessage
import twitter4a.EntitySupport
import twitter4a.Status
import twitter4a.User
import twitter4a.UserList

/**
 * Holds the activity, optional fragment, account id and shared item list, plus the adapter config
 * that switches marks, mute handling and image-only mode. An mAccountId of -1 means the timeline's
 * account is unknown; currentAccountId and getMutualFollowMarkIcon then fall back to the stored
 * "TwitterUserId" preference. items is read directly here by the on-demand loader that looks at
 * neighbouring rows, and is passed to the divider step.
 */
class TimelineRendererImpl(
    val mActivity: Activity,
    val mFragment: MyFragment?,
    val mAccountId: Long,
    override val items: LinkedList<ListData>,
    override val config: MyRowAdapterForTimeline.Config
) : TimelineRenderer {

    /**
     * Set per status row by __prepareViewForStatusLine when the tweet is not by the user but
     * mentions config.myUserId. It outlives that call: render reads it at the end for the custom
     * background, and only for STATUS rows, so a value left behind by an earlier row of another
     * type is not used.
     */
    private var mTweetForMe = false

    override val activity: Activity
        get() = mActivity

    override val fragment: MyFragment?
        get() = mFragment

    /**
     * Builds the small line under a tweet: a like icon with the like count, then the source app
     * and reply target. The icon appears when the user liked the tweet or it has any likes, and
     * its glyph and color depend on isFavorited. Sections are separated by a single space only
     * when both exist. Example: 3 likes, source shown, and a reply target give the icon, "3", a
     * space, then the two localized strings joined by a space.
     */
    private fun ___prepareFavoriteSourceLineText(status: Status, holder: ViewHolder) {
        val ssb = SpannableStringBuilder()

        // ふぁぼ数&ふぁぼ済み状態
        run {
            val favCount = status.favoriteCount
            if (status.isFavorited || favCount > 0) {
                val imageStart = ssb.length
                // The first character carries the image span. With a count, the digits follow
                // right after that one space; with no count, a second space keeps a gap between
                // the icon and any source text.
                ssb.append(if (favCount > 0) " " else "  ")
                val iconDrawable = IconUtil.createIconicFontDrawable(mActivity,
                    if (status.isFavorited) FavLikeSelector.getLikeIcon() else FavLikeSelector.getRemoveLikeIcon(),
                    32,
                    FavLikeSelector.getLikeIconColor(ThemeColor.dateTextColor, status.isFavorited))
                iconDrawable.b(DisplayUtil.dipToPixelF(mActivity, 2f).toInt()) // 位置調整

                // One dip below the date size. getMutualIconFontSize halves the value and adds
                // 7.5, e.g. listDateSize 12 gives 11, then 5.5 + 7.5 = 13 dip, converted to
                // pixels.
                val imageSize = getMutualIconFontSize((FontSize.listDateSize-1f).toDouble())
                iconDrawable.setBounds(0, 0, imageSize, imageSize)
                // The second argument grows with the list font percentage: at fontSizeList 100 it
                // is 0.17 - 0.14 = 0.03, at 200 it is 0.34 - 0.14 = 0.2.
                val imageSpan = EmojiImageSpan(iconDrawable, 0.17f* TPConfig.fontSizeList/100 - 0.14f)
                ssb.setSpan(imageSpan, imageStart, imageStart+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // ふぁぼ数
                if (favCount > 0) {
                    val countStart = ssb.length
                    ssb.append(favCount.toString())
                    // The count uses the same one-dip-smaller size as the icon, in the date color,
                    // with SuperscriptSpanAdjuster(0.08) over the same range.
                    val favCountFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize-1f).toInt()
                    ssb.setSpan(
                        AbsoluteSizeSpan(favCountFontSize), countStart, ssb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(
                        ForegroundColorSpan(ThemeColor.dateTextColor), countStart, ssb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(SuperscriptSpanAdjuster(0.08), countStart, ssb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // source(reply_to)
        run {
            val postMethod = StringBuilder()
            val rawSourceHtml = status.source
            val srcName = TPUtil.getSourceName(rawSourceHtml)
            // The source name is computed from status.source even when showSourceApp is off; it is
            // appended only when the option is on.
            if (TPConfig.showSourceApp) {
                postMethod.append(mActivity.getString(R.string.source_from, srcName))
            }

            // A reply target is shown regardless of showSourceApp; a null inReplyToScreenName
            // skips it.
            val replyTo = status.inReplyToScreenName
            if (replyTo != null) {
                if (postMethod.isNotEmpty()) {
                    postMethod.append(" ")
                }
                postMethod.append(mActivity.getString(R.string.reply_to, replyTo))
            }
            // When neither source nor reply applies nothing is appended, so a liked tweet keeps
            // only the icon and count.
            if (postMethod.isNotEmpty()) {
                if (ssb.isNotEmpty()) {
                    ssb.append(" ")
                }
                val start = ssb.length
                ssb.append(postMethod.toString())
                val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
                ssb.setSpan(AbsoluteSizeSpan(textFontSize), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        val textView = holder.favoriteSourceLineText
        // Characters outside the AbsoluteSizeSpan ranges, such as the separating spaces and the
        // icon placeholder, take this base size of one dip below the date size.
        textView.textSize = FontSize.listDateSize-1f
        FontUtil.setAppTypeface(textView)
        textView.text = ssb
    }

    private fun ___prepareNameLineText(unread: Boolean, user: User, holder: ViewHolder) {
        val ssb = SpannableStringBuilder()

        // ミュートマーク
        if (MuteChecker.isMuteUser(user)) {
            val iconDrawable = IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.MUTE, 32, -0xbbbc)
            iconDrawable.b(DisplayUtil.dipToPixelF(mActivity, 2f).toInt()) // 位置調整

            val imageStart = ssb.length
            // Two spaces: the image covers the first, the second leaves a gap before the next
            // item. The mute icon is sized from listDateSize + 1, one step larger than the other
            // marks.
            ssb.append("  ")
            val imageSize = getMutualIconFontSize((FontSize.listDateSize+1f).toDouble())
            iconDrawable.setBounds(0, 0, imageSize, imageSize)
            val imageSpan = ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE)
            ssb.setSpan(imageSpan, imageStart, imageStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // マークアイコン
        if (config.showMutualFollowMark) {
            // A null icon, meaning no known relation, adds no placeholder characters at all.
            val iconDrawable = getMutualFollowMarkIcon(user)
            if (iconDrawable != null) {
                iconDrawable.b(DisplayUtil.dipToPixelF(mActivity, 2f).toInt()) // 位置調整

                val imageStart = ssb.length
                ssb.append("  ")
                val imageSize = getMutualIconFontSize(FontSize.listDateSize.toDouble())
                iconDrawable.setBounds(0, 0, imageSize, imageSize)
                val imageSpan = ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE)
                ssb.setSpan(imageSpan, imageStart, imageStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // ユーザ色
        val userColor = LabelColor.getUserColor(user.id)
        // Any value other than -0x1000000 is treated as a manually chosen label color and wins
        // over read state; otherwise unread names get the title color and read ones the read
        // color.
        val userNameColor =
            when {
                userColor != -0x1000000 -> {
                    userColor // 手動で設定したユーザ色
                }
                unread -> {
                    // 未読の場合
                    ThemeColor.titleTextColor
                }
                else -> {
                    // 既読の場合
                    ThemeColor.readTextColor
                }
            }
        // ユーザ名(@無し)
        run {
            val start = ssb.length
            // The trailing space sits inside the name's spans, so it takes the name size and
            // color.
            ssb.append(user.name + " ")
            val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listTitleSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(textFontSize), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(userNameColor), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (user.isProtected) {
            ___prepareProtectedIcon(ssb)
        }

        // Verifiedマーク
        if (user.isVerified) {
            // If the drawable cannot be loaded the badge is skipped without appending text.
            val verifiedDrawable = ResourcesCompat.getDrawable(mActivity.resources, R.drawable.twitter_verified_mark, null)
            if (verifiedDrawable != null) {
                val imageStart = ssb.length
                // The image span stops before the last character, so " (verified)" is drawn as the
                // badge while those characters stay in the underlying text, and the final space
                // separates it from the @id.
                ssb.append(" (verified) ")
                val imageSize = getMutualIconFontSize(FontSize.listDateSize.toDouble())
                verifiedDrawable.setBounds(0, 0, imageSize, imageSize)
                val imageSpan = ImageSpan(verifiedDrawable, ImageSpan.ALIGN_BASELINE)
                ssb.setSpan(imageSpan, imageStart, ssb.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // ID(@付き)
        run {
            val start2 = ssb.length
            // The @screenName follows right after the previous item's trailing space, in date size
            // and color, shifted by SuperscriptSpanAdjuster(0.14).
            ssb.append("@" + user.screenName)
            val idFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(idFontSize), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(SuperscriptSpanAdjuster(0.14), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // 表示
        val nameLine = holder.nameLineText
        nameLine.visibility = View.VISIBLE
        FontUtil.setAppTypeface(nameLine)
        // Wrapping allows up to 100 lines with no ellipsis; otherwise the line is cut to one line
        // ending in an ellipsis. Both properties are written each time because the TextView may
        // still hold the other mode from an earlier row.
        if (TPConfig.wrapNameLine) {
            // 折り返す
            nameLine.maxLines = 100
            nameLine.ellipsize = null
        } else {
            nameLine.maxLines = 1
            nameLine.ellipsize = TextUtils.TruncateAt.END
        }
        // The base size is the date size; the larger name size comes from the name's own
        // AbsoluteSizeSpan.
        nameLine.textSize = FontSize.listDateSize
        nameLine.text = ssb
    }

    private fun ___prepareNameLineTextForList(user: User, userList: UserList, holder: ViewHolder) {
        val ssb = SpannableStringBuilder()

        if (!userList.isPublic) {
            ___prepareProtectedIcon(ssb)
        }

        // リスト名(@無し)
        run {
            val start = ssb.length
            ssb.append(userList.name + " ")
            val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listTitleSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(textFontSize), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(ThemeColor.titleTextColor), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // ID(@付き)
        run {
            val start2 = ssb.length
            ssb.append("@" + user.screenName)
            val idFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(idFontSize), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The superscript amount is derived from the two font sizes rather than fixed: title
            // 16 and date 12 give (16 - 12) / 16 = 0.25, and equal sizes give 0.
            val superscriptSpanReduceSize = ((FontSize.listTitleSize-FontSize.listDateSize)/FontSize.listTitleSize).toDouble()
            ssb.setSpan(SuperscriptSpanAdjuster(superscriptSpanReduceSize), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // 表示
        val nameLine = holder.nameLineText
        nameLine.visibility = View.VISIBLE
        FontUtil.setAppTypeface(nameLine)
        nameLine.textSize = FontSize.listDateSize
        nameLine.text = ssb
    }

    /**
     * Appends a lock icon in the date color at the end of ssb, so callers must call it at the
     * point where the icon belongs. The text " (protected) " is appended and the image span stops
     * one character before the end, so the image stands for " (protected)" and the last space
     * separates it from what follows.
     */
    private fun ___prepareProtectedIcon(ssb: SpannableStringBuilder) {
        val iconDrawable = IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.LOCK, 32, ThemeColor.dateTextColor)
        iconDrawable.b(DisplayUtil.dipToPixelF(mActivity, 2f).toInt()) // 位置調整

        val imageStart = ssb.length
        ssb.append(" (protected) ")
        val imageSize = getMutualIconFontSize(FontSize.listDateSize.toDouble())
        iconDrawable.setBounds(0, 0, imageSize, imageSize)

        val imageSpan = ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE)
        ssb.setSpan(imageSpan, imageStart, ssb.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Places the half-size reply-user icon over the thumbnail with equal top and left margins of
     * thumbnailSizeDip minus its integer half plus 4 dip. Example: 48 gives 48 - 24 + 4 = 28 dip;
     * 47 gives 47 - 23 + 4 = 28 dip. Width and height are set separately by __prepareImageView.
     */
    private fun ___setReplyUserIconMargin(replyUserIcon: ImageView) {
        val lpImage = replyUserIcon.layoutParams as ViewGroup.MarginLayoutParams
        val margin = DisplayUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip - TPConfig.thumbnailSizeDip / 2 + 4)
        lpImage.topMargin = margin
        lpImage.leftMargin = margin
        replyUserIcon.layoutParams = lpImage
    }

    /**
     * Shows the retweet/follow-count line only when the builder received text; an empty builder
     * sets it to GONE so an earlier row's text does not remain visible.
     */
    private fun ___setupRetweetFollowCountLineText(holder: ViewHolder, ssb: SpannableStringBuilder) {
        if (ssb.isNotEmpty()) {
            val textView = holder.retweetFollowCountLineText
            textView.visibility = View.VISIBLE
            textView.textSize = FontSize.listDateSize
            textView.text = ssb
            FontUtil.setAppTypeface(textView)
        } else {
            holder.retweetFollowCountLineText.visibility = View.GONE
        }
    }

    /**
     * Appends follows and followers counts, plus likes when withFavorites is set, as label:count
     * pairs joined by spaces, e.g. "<follows>:120 <followers>:45 <likes>:9" with labels from
     * string resources. A separating space is added first when ssb already holds text such as an
     * RT count. A null user leaves ssb untouched.
     */
    private fun __prepareFollowCountArea(
        user: User?, ssb: SpannableStringBuilder,
        withFavorites: Boolean
    ) {
        if (user != null) {
            val postMethod = StringBuilder()
            postMethod.append(mActivity.getString(R.string.profile_follows)).append(":").append(user.friendsCount)
            postMethod.append(" ")
            postMethod.append(mActivity.getString(R.string.profile_followers)).append(":").append(user.followersCount)
            if (withFavorites) {
                postMethod.append(" ")
                postMethod.append(mActivity.getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))).append(":").append(user.favouritesCount)
            }
            if (ssb.isNotEmpty()) {
                ssb.append(" ")
            }
            val start = ssb.length
            ssb.append(postMethod.toString())
            val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(textFontSize), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Colors the narrow strip on the row's left edge with the user's label color, or, when the
     * value is -0x1000000, with a color derived from the theme background by makeBottomGradColor.
     */
    private fun __prepareLeftLabelColorIndicator(user: User, holder: ViewHolder) {
        val userNameColor = LabelColor.getUserColor(user.id)
        if (userNameColor == -0x1000000) {
            val bottomGradColor = BackgroundDrawableHelper.makeBottomGradColor(ThemeColor.bgColor, 8)
            holder.leftLabelColorIndicator.setBackgroundColor(bottomGradColor)
        } else {
            holder.leftLabelColorIndicator.setBackgroundColor(userNameColor)
        }
    }

    /**
     * Fills up to five photo slots from the media URLs of a tweet, DM or other EntitySupport.
     * Dummy URLs are set on all slots first, then the area is hidden when photos are disabled
     * (photoSizePercent 0 or less) or there are no URLs. Otherwise the first N slots are filled in
     * order and each slot past N is hidden along with its video mark, so a reused holder shows no
     * leftover photos.
     */
    private fun __preparePhotoArea(media: EntitySupport?, holder: ViewHolder) {
        // 画像を設定
        holder.setDummyUrlToPhotoImages()
        if (TPConfig.photoSizePercent <= 0) {
            holder.hidePhotoArea()
        } else {
            val imageUrlResults = MediaUrlDispatcher.getMediaUrlsOrNull(media)
            if (imageUrlResults == null || imageUrlResults.isEmpty()) {
                // hide
                holder.hidePhotoArea()
            } else {
                val wm = mActivity.windowManager
                // The slot width below is the display width in pixels minus the thumbnail column
                // plus 40 dip. Example: 1080 px wide, thumbnail 48 dip at density 2 gives 1080 -
                // 176 = 904 px.
                val display: Display = wm.defaultDisplay
                // photoImage size
                val photoImageSize = display.width - DisplayUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip + 40)

                // Cases 1 to 4 fill that many slots and hide the rest; the else branch fills all
                // five and ignores URLs past the fifth. A count of 0 cannot arrive here because an
                // empty result is hidden above.
                when (imageUrlResults.size) {
                    1 -> {
                        // 1枚
                        __prepareOnePhotoArea(
                            mActivity, mFragment, imageUrlResults[0],
                            holder.photoImage1, holder.photoImage1VideoMark,
                            photoImageSize, holder)

                        holder.photoImage2.visibility = View.GONE
                        holder.photoImage3.visibility = View.GONE
                        holder.photoImage4.visibility = View.GONE
                        holder.photoImage5.visibility = View.GONE

                        holder.photoImage2VideoMark.visibility = View.GONE
                        holder.photoImage3VideoMark.visibility = View.GONE
                        holder.photoImage4VideoMark.visibility = View.GONE
                        holder.photoImage5VideoMark.visibility = View.GONE
                    }
                    2 -> {
                        // 2枚
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[0],
                            holder.photoImage1, holder.photoImage1VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[1],
                            holder.photoImage2, holder.photoImage2VideoMark,
                            photoImageSize, holder)

                        holder.photoImage3.visibility = View.GONE
                        holder.photoImage4.visibility = View.GONE
                        holder.photoImage5.visibility = View.GONE

                        holder.photoImage3VideoMark.visibility = View.GONE
                        holder.photoImage4VideoMark.visibility = View.GONE
                        holder.photoImage5VideoMark.visibility = View.GONE
                    }
                    3 -> {
                        // 3枚
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[0],
                            holder.photoImage1, holder.photoImage1VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[1],
                            holder.photoImage2, holder.photoImage2VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[2],
                            holder.photoImage3, holder.photoImage3VideoMark,
                            photoImageSize, holder)

                        holder.photoImage4.visibility = View.GONE
                        holder.photoImage5.visibility = View.GONE

                        holder.photoImage4VideoMark.visibility = View.GONE
                        holder.photoImage5VideoMark.visibility = View.GONE
                    }
                    4 -> {
                        // 4枚
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[0],
                            holder.photoImage1, holder.photoImage1VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[1],
                            holder.photoImage2, holder.photoImage2VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[2],
                            holder.photoImage3, holder.photoImage3VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment, imageUrlResults[3],
                            holder.photoImage4, holder.photoImage4VideoMark,
                            photoImageSize, holder)

                        holder.photoImage5.visibility = View.GONE

                        holder.photoImage5VideoMark.visibility = View.GONE
                    }
                    else -> {

                        // 5枚 (6枚以上は6枚目以下無視)
                        __prepareOnePhotoArea(
                            mActivity, mFragment, imageUrlResults[0],
                            holder.photoImage1, holder.photoImage1VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment,imageUrlResults[1],
                            holder.photoImage2, holder.photoImage2VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment, imageUrlResults[2],
                            holder.photoImage3, holder.photoImage3VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment, imageUrlResults[3],
                            holder.photoImage4, holder.photoImage4VideoMark,
                            photoImageSize, holder)
                        __prepareOnePhotoArea(
                            mActivity, mFragment, imageUrlResults[4],
                            holder.photoImage5, holder.photoImage5VideoMark,
                            photoImageSize, holder)
                    }
                }

            }
        }
    }

    /**
     * The main thumbnail is sized by thumbnailSizeDip and goes through the instance
     * __prepareImageView, which also hides the view when the user has no profile image URL.
     */
    private fun __prepareThumbArea(user: User, holder: ViewHolder) {
        val thumbSize = TPConfig.thumbnailSizeDip

        // prepare thumbImage
        val imageView = holder.thumbImage
        __prepareImageView(imageView, user, thumbSize, holder)
    }

    /**
     * Shared body for tweet rows and for the original tweet inside a retweet. Returns false
     * without drawing when the status has no user, and mutes the row and returns false in
     * image-only mode when the tweet has no media. Otherwise it fills label color, thumbnail,
     * reply-user icon, name line, date, body, like/source line, photos and quote area in that
     * order, returns true, and recomputes mTweetForMe for render.
     */
    private fun __prepareViewForStatusLine(unread: Boolean, status: Status, holder: ViewHolder): Boolean {
        val user = status.user ?: return false

        // The media check comes after the user check, so a userless status returns false without
        // muting the row.
        if (config.imageOnlyMode && !MediaUrlDispatcher.hasMediaUrl(status)) {
            holder.mute()
            return false
        }

        // 色付け
        __prepareLeftLabelColorIndicator(user, holder)

        // right view (thumbnail image or photo image)

        // prepare thumbImage
        __prepareThumbArea(user, holder)

        // replyUserIcon
        val replyUserScreenName = status.inReplyToScreenName
        // The reply icon needs the option on and a non-empty reply screen name. A cached user is
        // drawn at once at half thumbnail size; otherwise a ReplyUserInfoLoadTask fetches the user
        // in the background and is registered in holder.tasks. When no reply icon applies, the tag
        // is cleared and the view hidden.
        if (TPConfig.showReplyUserThumbnail && replyUserScreenName != null && replyUserScreenName.isNotEmpty()) {
            holder.replyUserIcon.tag = replyUserScreenName // 画面外に不要になった場合判定用
            ___setReplyUserIconMargin(holder.replyUserIcon) // set margin & size

            val replyUserInfo = AppCache.sUserCacheByScreenName.get(replyUserScreenName)
            if (replyUserInfo != null) {
                // cache exists
                __prepareImageView(holder.replyUserIcon, replyUserInfo, TPConfig.thumbnailSizeDip / 2, holder)
            } else {
                // request get user info to twitter background
                val task = ReplyUserInfoLoadTask(holder.replyUserIcon, replyUserScreenName, this)
                task.parallelExecute()
                holder.tasks.add(task)
            }
        } else {
            holder.replyUserIcon.tag = null
            holder.replyUserIcon.visibility = View.GONE
        }

        // 一行目の名前行を設定
        ___prepareNameLineText(unread, user, holder)


        // 二行目の日付・ID行を設定
        val dateText = holder.dateText
        dateText.visibility = View.VISIBLE
        // 日付は多少小さめ
        dateText.textSize = FontSize.listDateSize
        dateText.setTextColor(ThemeColor.dateTextColor)
        // For retweets this formats the original tweet's time, because the original status is what
        // gets passed in.
        dateText.text = TPUtil.myFormatDateText(mActivity, status.createdAt)
        FontUtil.setAppTypeface(dateText)

        // 本文
        val bodyText = holder.bodyText
        bodyText.visibility = View.VISIBLE
        bodyText.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(bodyText)
        FontUtil.setAppTypeface(bodyText)

        // bodyText の色
        mTweetForMe = false
        // mTweetForMe is reset above for every status so an earlier row's flag cannot carry over.
        // black is true when the author's id equals config.myUserId; in that case the mention scan
        // is skipped, so the user's own tweets never count as mentions. The loop stops at the
        // first mention of config.myUserId.
        val black = user.id == config.myUserId
        if (!black) {
            val userMentionEntities = status.userMentionEntities
            if (userMentionEntities != null) {
                for (m in userMentionEntities) {
                    if (m.id == config.myUserId) {
                        mTweetForMe = true
                        break
                    }
                }
            }
        }
        // Body color priority: own tweet, then a mention of the user, then unread, then read.
        // Example: an unread tweet that mentions the user gets mentionTextColor, not
        // bodyTextColor.
        if (black) {
            // 自分の書いたツイート
            bodyText.setTextColor(ThemeColor.mytweetTextColor)
        } else if (mTweetForMe) {
            // 自分宛てのツイート
            bodyText.setTextColor(ThemeColor.mentionTextColor)
        } else if (unread) {
            // 未読(通常の文字色)
            bodyText.setTextColor(ThemeColor.bodyTextColor)
        } else {
            // 既読
            bodyText.setTextColor(ThemeColor.readTextColor)
        }

        // 本文の設定
        StatusFormatter.setTextWithSpans(
            bodyText, status.text, status,
            config.mImageGetter, status.hashtagEntities.isNotEmpty(), null
        )

        // favorite & retweet & source 表示
        ___prepareFavoriteSourceLineText(status, holder)

        // photo image
        __preparePhotoArea(status, holder)

        // quote tweet
        QuoteTweetAreaRenderer.prepareQuoteTweetArea(mFragment, unread, status, holder)

        return true
    }

    /**
     * Fills a DM row: the other party's label color, thumbnail and name line, the DM's date and
     * body in the plain body color, and photos. The name line is always drawn with unread colors.
     * The reply-user icon and like/source line are hidden because this row type uses neither.
     */
    private fun _prepareViewForDM(dm: DirectMessage, holder: ViewHolder, user: User, type: ListData.Type) {
        // 色付け
        __prepareLeftLabelColorIndicator(user, holder)

        // right view (thumbnail image or photo image)

        // prepare thumbImage
        __prepareThumbArea(user, holder)

        // replyUserIcon
        holder.replyUserIcon.visibility = View.GONE

        // 一行目の名前行を設定
        ___prepareNameLineText(true, user, holder)


        // 二行目の日付・ID行を設定
        val dateText = holder.dateText
        dateText.visibility = View.VISIBLE
        // 日付は多少小さめ
        dateText.textSize = FontSize.listDateSize
        dateText.setTextColor(ThemeColor.dateTextColor)
        dateText.text = TPUtil.myFormatDateText(mActivity, dm.createdAt)
        FontUtil.setAppTypeface(dateText)

        // 本文
        val bodyText = holder.bodyText
        // 通常フォントサイズ
        bodyText.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(bodyText)
        FontUtil.setAppTypeface(bodyText)

        // bodyText の色
        bodyText.setTextColor(ThemeColor.bodyTextColor)

        // 本文の設定
        var text = dm.text
        // Only thread-list rows are shortened: text over 140 characters becomes its first 140 plus
        // "...", so a 200-character message shows 143 characters. Other DM types show the full
        // text.
        if (type == ListData.Type.DM_THREAD_LIST) {
            // 先頭140文字以降カット
            if (text.length > 140) {
                text = text.substring(0, 140) + "..."
            }
        }

        StatusFormatter.setTextWithSpans(
            bodyText, text, dm,
            config.mImageGetter, dm.hashtagEntities.isNotEmpty(), null
        )

        holder.favoriteSourceLineText.visibility = View.GONE

        // photo image
        __preparePhotoArea(dm, holder)
    }

    /**
     * Fills a list row from the list and its owner: the owner's label color and thumbnail, the
     * list-name line, the optional description, and a member/subscriber line placed in
     * favoriteSourceLineText. Date, reply icon and photos are hidden.
     */
    private fun _prepareViewForList(userList: UserList, holder: ViewHolder) {
        val user = userList.user

        // 色付け
        __prepareLeftLabelColorIndicator(user, holder)

        // right view (thumbnail image or photo image)

        // prepare thumbImage
        __prepareThumbArea(user, holder)

        // replyUserIcon
        holder.replyUserIcon.visibility = View.GONE

        // 一行目のリスト名行を設定
        ___prepareNameLineTextForList(user, userList, holder)

        // 二行目の日付・ID行を設定
        holder.dateText.visibility = View.GONE

        // 本文
        val bodyText = holder.bodyText
        // 通常フォントサイズ
        bodyText.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(bodyText)
        val description = userList.description
        // A null or empty description hides the body entirely.
        if (description != null && description.isNotEmpty()) {
            // 表示
            bodyText.visibility = View.VISIBLE
            bodyText.text = userList.description
            FontUtil.setAppTypeface(bodyText)

            // bodyText の色
            bodyText.setTextColor(ThemeColor.bodyTextColor)
        } else {
            bodyText.visibility = View.GONE
        }

        // メンバー数 (リストのフォロワー数(=subscriber)は任意表記＆0は非表示)
        val ssb = SpannableStringBuilder()
        // Counts are plain text without a space or localization: 1 member gives "1member", 5
        // members and 3 subscribers give "5members / 3subscribers". Subscribers are left out at 0,
        // and the plural s starts at 2, so 0 members read "0member".
        var favoriteSoureDateLine = userList.memberCount.toString() + "member" +
                (if (userList.memberCount >= 2) "s" else "")
        val subscriberCount = userList.subscriberCount
        if (subscriberCount > 0) {
            favoriteSoureDateLine += " / " + subscriberCount + "subscriber" +
                    (if (subscriberCount >= 2) "s" else "")
        }
        run {
            val size = ssb.length
            ssb.append(favoriteSoureDateLine)
            val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(textFontSize), size, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), size, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val textView = holder.favoriteSourceLineText
        textView.textSize = FontSize.listDateSize
        FontUtil.setAppTypeface(textView)
        textView.text = ssb


        // photo image
        holder.hidePhotoArea()
    }

    /**
     * Renders a retweet row: mute checks, then the original tweet through
     * __prepareViewForStatusLine, then the retweet icon, the retweeter's small icon and a
     * "retweeted by" line. status is the wrapper, so its id keys the mute cache and its user is
     * the retweeter, while originalStatus supplies the content. Returns false when the row is
     * muted or the status line cannot be drawn, which makes render skip the custom background.
     */
    private fun _prepareViewForRT(holder: ViewHolder, data: ListData, status: Status): Boolean {
        val user = status.user
        val originalStatus = status.retweetedStatus

        // mute
        if (!config.disableMute) {
            // The wrapper id is looked up first so a retweet already found muted skips the user
            // and word checks. Only positive results are cached, so an unmuted retweet is checked
            // again on each render.
            val originalUser = originalStatus.user

            // ステータスIDだけ先行判定(キャッシュしておいたミュート判定を流用する)
            if (AppCache.sMuteStatusIdCache.get(status.id) != null) {
                MyLog.debug("mute by cache[RT] [" + status.id + "]")
                holder.mute()
                return false
            } else if ((user != null && user.id == config.myUserId) || (originalUser != null && originalUser.id == config.myUserId)) {
                MyLog.debug("do not mute cause it's my tweet")
            } else if (MuteChecker.isMuteUser(user) || MuteChecker.isMuteUser(originalUser) || MuteChecker.isMuteClientWord(originalStatus)) {
                holder.mute()

                // ミュート判定はキャッシュしておく
                AppCache.sMuteStatusIdCache.put(status.id, true)
                MyLog.debug("put mute cache[RT] [" + status.id + "]")
                return false
            }
        }

        // StatusLine
        val unread = data.readStatus != ListData.ReadStatus.Read
        if (!__prepareViewForStatusLine(unread, originalStatus, holder)) {
            return false
        }

        // RT情報
        // retweeted by
        // retweet icon
        run {
            val retweetIcon = holder.retweetIcon
            retweetIcon.visibility = View.VISIBLE
            val lpImage = retweetIcon.layoutParams as ViewGroup.MarginLayoutParams
            // The icon side is 1.3 times the date size, truncated before dip conversion:
            // listDateSize 12 gives 15.6, so 15 dip for both width and height.
            lpImage.width = DisplayUtil.dipToPixel(mActivity, (FontSize.listDateSize*1.3).toInt())
            lpImage.height = lpImage.width
            retweetIcon.layoutParams = lpImage
        }
        run {
            val retweetUserIcon = holder.retweetUserIcon
            retweetUserIcon.visibility = View.VISIBLE
            // The retweeter's icon uses twice the truncated date size, e.g. 12 gives 24 dip, and
            // takes the tiny padding as right margin before the text.
            __prepareImageView(retweetUserIcon, user, FontSize.listDateSize.toInt() * 2, holder)
            val lpImage = retweetUserIcon.layoutParams as ViewGroup.MarginLayoutParams
            lpImage.rightMargin = mActivity.resources.getDimensionPixelSize(R.dimen.padding_tiny)
            retweetUserIcon.layoutParams = lpImage
        }
        run {
            val ssb = SpannableStringBuilder()

            val str = StringBuilder()
            if (user != null) {
                str.append(mActivity.getString(R.string.retweeted_by_user, user.name))
            }
            // The count comes from the wrapper status and is shown only from 2 up: 5 gives "
            // (5RT)" after the retweeted-by text, while 1 adds nothing.
            val rt_count = status.retweetCount
            if (rt_count >= 2) {
                str.append(" (").append(rt_count).append("RT)")
            }
            // The line uses the retweeter's label color when one is set and the date color
            // otherwise, including when the retweeter is null.
            var userColor = ThemeColor.dateTextColor
            if (user != null) {
                val userColorTmp = LabelColor.getUserColor(user.id)
                if (userColorTmp != -0x1000000) {
                    userColor = userColorTmp
                }
            }
            run {
                val start = ssb.length
                ssb.append(str.toString())
                val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
                ssb.setSpan(AbsoluteSizeSpan(textFontSize), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(ForegroundColorSpan(userColor), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            ___setupRetweetFollowCountLineText(holder, ssb)
        }

        return true
    }

    /**
     * Turns the row into the centered "search around tweets" panel: hides the indicator,
     * thumbnail, icons, name, date, retweet, count, like/source, quote and photo areas and shows
     * only the body text.
     */
    private fun _prepareViewForSearchAroundTweetsPager(holder: ViewHolder) {
        holder.leftLabelColorIndicator.visibility = View.GONE
        holder.thumbImage.visibility = View.GONE
        holder.replyUserIcon.visibility = View.GONE
        holder.nameLineText.visibility = View.GONE
        holder.dateText.visibility = View.GONE

        // 本文
        val bodyText = holder.bodyText
        // 通常フォントサイズ
        bodyText.textSize = FontSize.listTitleSize
        bodyText.visibility = View.VISIBLE
        FontUtil.setAppTypeface(bodyText)
        bodyText.setTextColor(ThemeColor.bodyTextColor)

        // 周辺ツイートを表示
        val string = mActivity.getString(R.string.menu_search_around_tweets)
        // The newline-and-space padding on both ends gives a blank line above and below the label;
        // the center alignment span covers the whole string.
        val ssb = SpannableStringBuilder("\n $string\n ")
        ssb.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            ssb.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        bodyText.text = ssb

        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetFollowCountLineText.visibility = View.GONE
        holder.favoriteSourceLineText.visibility = View.GONE

        // quote tweet area
        holder._showQuoteArea(false)

        // photo image
        holder.hidePhotoArea()
    }

    /**
     * Renders a plain tweet row. A mute match ends rendering with the row muted; unlike retweets,
     * the result is not cached. After the shared status line, the retweet icon and an "NRT" count
     * appear when the tweet has any retweets, and the author's follow counts are appended when
     * showFollowCount is on. The retweeter icon is hidden and its tag cleared in every drawn case.
     */
    private fun _prepareViewForStatus(holder: ViewHolder, data: ListData, status: Status): Boolean {
        // mute check
        if (!config.disableMute && MuteChecker.isMuteTweet(status, config.myUserId)) {
            // ミュート
            holder.mute()
            return false
        }

        // StatusLine
        val unread = data.readStatus != ListData.ReadStatus.Read
        if (!__prepareViewForStatusLine(unread, status, holder)) {
            return false
        }

        // RT情報
        val rt_count = status.retweetCount
        if (rt_count > 0) {
            // retweeted by
            // retweet icon
            run {
                val retweetIcon = holder.retweetIcon
                retweetIcon.visibility = View.VISIBLE
                val lpImage = retweetIcon.layoutParams as ViewGroup.MarginLayoutParams
                lpImage.width = DisplayUtil.dipToPixel(mActivity, (FontSize.listDateSize*1.3).toInt())
                lpImage.height = lpImage.width
                retweetIcon.layoutParams = lpImage
            }
        } else {
            holder.retweetIcon.visibility = View.GONE
        }
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetUserIcon.tag = null

        val ssb = SpannableStringBuilder()

        // rt count
        if (rt_count > 0) {
            val start2 = ssb.length
            // Example: 12 retweets give "12RT". If follow counts come next,
            // __prepareFollowCountArea inserts the separating space.
            ssb.append(rt_count.toString() + "RT")
            val textFontSize = DisplayUtil.dipToPixelF(mActivity, FontSize.listDateSize).toInt()
            ssb.setSpan(AbsoluteSizeSpan(textFontSize), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), start2, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        if (config.showFollowCount) {
            // follow count
            __prepareFollowCountArea(status.user, ssb, false)
        }

        ___setupRetweetFollowCountLineText(holder, ssb)

        return true
    }

    /**
     * Entry point for STATUS rows. The status is looked up in sStatusCache by the row id and, if
     * missing, loaded from storage together with nearby rows; a failed load mutes the row.
     * Retweets and plain tweets then go to their own renderers, whose result is returned.
     */
    private fun _prepareViewForStatusRT(position: Int, holder: ViewHolder, data: ListData): Boolean {
        // status
        var status: Status? = AppCache.sStatusCache.get(data.id)

        // loadStatus on demand
        if (status == null) {
            status = loadRawRecordWithAroundRecords(position)
            if (status == null) {
                // 読み込めなかった場合はミュート扱い
                holder.mute()
                return false
            }
        }

        if (status.isRetweet) {
            // RT
            return _prepareViewForRT(holder, data, status)

        } else {
            // not RT
            return _prepareViewForStatus(holder, data, status)
        }
    }

    /**
     * Fills a user row for USER and RT_USER items. The name line uses unread colors. The date
     * shows the user's latest status time, or is empty without a status. In profile mode the body
     * shows the description and photos are hidden; otherwise it shows the latest status text and
     * its photos, hiding the body when there is no status. Follows, followers and likes go to the
     * count line, and the like/source line is hidden.
     */
    private fun _prepareViewForUser(user: User, holder: ViewHolder) {
        // 色付け
        __prepareLeftLabelColorIndicator(user, holder)

        // right view (thumbnail image or photo image)

        // prepare thumbImage
        __prepareThumbArea(user, holder)

        // replyUserIcon
        holder.replyUserIcon.visibility = View.GONE

        // 一行目の名前行を設定
        // 未読(通常の文字色)
        ___prepareNameLineText(true, user, holder)

        // 二行目の日付・ID行を設定
        val status = user.status

        val dateText = holder.dateText
        dateText.visibility = View.VISIBLE
        // 日付は多少小さめ
        dateText.textSize = FontSize.listDateSize
        dateText.setTextColor(ThemeColor.dateTextColor)
        if (status == null) {
            dateText.text = ""
        } else {
            dateText.text = TPUtil.myFormatDateText(mActivity, status.createdAt)
        }
        FontUtil.setAppTypeface(dateText)

        // 本文
        val bodyText = holder.bodyText
        // 通常フォントサイズ
        bodyText.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(bodyText)

        // Read once so the body branch and the photo branch below agree.
        val profileMode = isProfileMode


        if (profileMode) {
            // プロフィールモード

            bodyText.visibility = View.VISIBLE

            FontUtil.setAppTypeface(bodyText)

            // bodyText の色
            bodyText.setTextColor(ThemeColor.bodyTextColor)

            // 本文の設定
            ProfileUtil.setDescriptionWithExpandedUrlsAndMentions(bodyText, user)

        } else {

            if (status == null) {
                // ステータス不明
                bodyText.visibility = View.GONE
            } else {
                // ステータステキスト

                bodyText.visibility = View.VISIBLE

                // 本文の設定
                StatusFormatter.setTextWithSpans(
                    bodyText, status.text, status,
                    config.mImageGetter, status.hashtagEntities.isNotEmpty(), null
                )

                FontUtil.setAppTypeface(bodyText)

                // bodyText の色
                bodyText.setTextColor(ThemeColor.bodyTextColor)
            }
        }


        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE

        val ssb = SpannableStringBuilder()

        // follows / follower count
        __prepareFollowCountArea(user, ssb, true)


        ___setupRetweetFollowCountLineText(holder, ssb)

        holder.favoriteSourceLineText.visibility = View.GONE


        // photo image
        if (profileMode) {
            holder.hidePhotoArea()
        } else {
            __preparePhotoArea(status, holder)
        }
    }

    /**
     * The account treated as "me" for DM rows. A known mAccountId is returned as is; -1 falls back
     * to the "TwitterUserId" preference, which defaults to 0 when absent, and stays -1 when the
     * preferences object is null.
     */
    private val currentAccountId: Long
        get() {
            var accountId = mAccountId
            if (accountId == -1L) {
                val prefs = PrefUtil.getSharedPreferences(mActivity)
                if (prefs != null) {
                    accountId = prefs.getLong("TwitterUserId", 0)
                }
            }
            return accountId
        }

    /**
     * Returns a mark for the active account's relation to user, in the same color for all three
     * cases: one glyph when both follow each other, another when the account follows only, a third
     * when the user only follows the account. Returns null for a null user, when the option is
     * off, or when there is no relation. The -1 fallback here reads the default SharedPreferences
     * directly rather than going through PrefUtil.
     */
    private fun getMutualFollowMarkIcon(user: User?): a_2? {
        if (user == null) {
            return null
        }

        // アクティブアカウントによるフォロー状態をマークする
        if (config.showMutualFollowMark) {
            val targetUserId = user.id
            var accountId = mAccountId
            if (accountId == -1L) {
                // タイムライン上でのアカウント不明の場合
                // 仕方が無いのでアクティブアカウントのフラグを表示
                accountId = PreferenceManager.getDefaultSharedPreferences(activity).getLong("TwitterUserId", 0)
            }
            // Without a cached follow list for the account no mark is returned.
            val friendFollowerIds = AppCache.getFriendFollowerIds(accountId)
            if (friendFollowerIds != null) {
                // 対象ユーザをフォローしている
                if (friendFollowerIds.isFollowing(targetUserId)) {
                    return if (friendFollowerIds.isFollowed(targetUserId)) {
                        // 相互フォロー
                        IconUtil.createIconicFontDrawable(mActivity, c_2.REFRESH, 32, -0xd8ce8)

                    } else {
                        // 片方向
                        IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.FORWARD, 32, -0xd8ce8)

                    }
                } else if (friendFollowerIds.isFollowed(targetUserId)) {
                    // フォローされているだけ
                    return IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.REPLY, 32, -0xd8ce8)
                }
            }
        }
        return null
    }

    /**
     * Maps a text size in dip to an icon size that grows at half rate: size * 0.5 + 7.5, truncated
     * to whole dip, then converted to pixels. Examples: 12 gives 13.5, so 13 dip; 14 gives 14.5,
     * so 14 dip; 20 gives 17.5, so 17 dip.
     */
    private fun getMutualIconFontSize(size: Double): Int {
        return DisplayUtil.dipToPixelF(mActivity, (size * 0.5 + 7.5).toInt().toFloat()).toInt()
    }

    /**
     * True for the retweet-users pane, and for user-list panes when showProfileOnUserListTimeline
     * is on; false otherwise, including when there is no fragment.
     */
    private val isProfileMode: Boolean
        get() {
            var profileMode = false
            if (mFragment != null) {
                val paneType = mFragment.paneType
                if (paneType === PaneType.RT_USERS) {
                    // リツイートユーザーはプロフィールモード
                    profileMode = true
                } else if (PaneInfo.isUserListType(paneType)) {
                    // ユーザリストでの設定値に応じてプロフィールモード切り替え
                    if (TPConfig.showProfileOnUserListTimeline) {
                        profileMode = true
                    }
                }
            }
            return profileMode
        }

    // This function is not thread safe(not synchronized).
    private fun loadRawRecordWithAroundRecords(position: Int): Status? {
        // Loads the status at position from stored raw records and collects uncached neighbours
        // into the same call. Returns null without loading when there is no fragment, its pane is
        // not storable, or position is outside items. RawDataUtil.loadStatuses receives the target
        // id, the neighbour ids and sStatusCache, and its result is returned as is.
        MyLog.debug("loadRawRecordWithAroundRecords:[$position]")
        if (mFragment == null || !mFragment.isDBStorableType) {
            return null
        }

        // $position を中心に前後raw_recordsを読み込む
        val count = items.size
        if (position < 0 || count <= position) {
            return null
        }

        // The target row; its id is passed separately from the list of neighbour ids.
        val itemsToLoad = items[position]

        val readAroundCount = 3

        // read ids for load
        val ids = ArrayList<Long>(9)
        // The window runs from three rows before position to two after it, since until excludes
        // the upper bound. Example: position 1 with 10 items visits -2 to 3; negatives are
        // skipped, leaving 0, 1, 2 and 3. Near the end the loop stops at count. Only ids missing
        // from sStatusCache are collected, so the target's own id is included only when it is
        // uncached.
        for (lpAround in position - readAroundCount until position + readAroundCount) {
            if (lpAround >= count) {
                break
            }
            if (lpAround >= 0) {
                val listData = items[lpAround]
                val tmpId = listData.id

                if (AppCache.sStatusCache.get(tmpId) == null) {
                    // 未読込なので対象追加
                    ids.add(tmpId)
                }
            }
        }

        // read
        val status = RawDataUtil.loadStatuses(mActivity, itemsToLoad.id, ids, AppCache.sStatusCache)
        return status
    }

    /**
     * Starts the profile image for user in imageView at thumbSize dip with rounding allowed, then
     * fixes the view to a square of that size. When ProfileImage finds no URL for the quality
     * setting, the tag is cleared and the view hidden instead. Used for the thumbnail, the
     * reply-user icon and the retweeter icon.
     */
    internal fun __prepareImageView(
        imageView: ImageView, user: User?,
        thumbSize: Int, holder: ViewHolder?
    ) {
        val profileImageUrl = ProfileImage.getUrlByQualitySetting(user)

        if (profileImageUrl != null) {
            // thumbSize is in dip; the pixel value is both the loader's size argument and the
            // final layout size, e.g. 48 dip at density 2 gives a 96 px square.
            val imageSize = DisplayUtil.dipToPixel(mActivity, thumbSize)
            __prepareImageView(mActivity, mFragment, user, profileImageUrl, imageView, imageSize, holder, true)

            // 最終的なサイズを設定
            val lpImage = imageView.layoutParams as ViewGroup.MarginLayoutParams
            lpImage.width = imageSize
            lpImage.height = lpImage.width
            imageView.layoutParams = lpImage
        } else {
            imageView.tag = null
            imageView.visibility = View.GONE
        }
    }

    /**
     * Renders one row. Order: selection mark, divider, panel mode by type, type-specific content,
     * then the custom background. Branches that cannot get their data (a missing DM, user or list)
     * or whose row is muted return early and so skip the custom background step.
     */
    @SuppressLint("SetTextI18n")
    override fun render(holder: ViewHolder, position: Int, data: ListData) {
        // 選択マーク
        val activity = this.activity
        // With selection on, only selected STATUS rows show the check mark; others use INVISIBLE
        // so the mark still takes its space. With selection off the mark is GONE and takes no
        // space.
        if (config.showSelection) {
            if (data.type == ListData.Type.STATUS && data.selected) {
                holder.tweetSelectedMark.visibility = View.VISIBLE
                holder.tweetSelectedMark.setImageDrawable(IconUtil.createIconicFontDrawable(activity, com.b.a.a.a.a_2.CHECK))
            } else {
                holder.tweetSelectedMark.visibility = View.INVISIBLE
            }
        } else {
            holder.tweetSelectedMark.visibility = View.GONE
        }


        ////////////////////////////////////////////////
        // divider

        if (holder.backgroundDrawableDivider == null) {
            // Created once per holder and then reused on every render: a state-list drawable when
            // a custom background is active, otherwise a plain color drawable of the divider
            // color.
            holder.backgroundDrawableDivider =
                if (ThemeColor.customBg) {
                    BackgroundDrawableHelper.createStateListDrawable(ThemeColor.listDividerColor, 0x100)
                } else {
                    ColorDrawable(ThemeColor.listDividerColor)
                }
        }
        MyRowAdapterUtil.prepareDivider(holder.divider, holder.backgroundDrawableDivider, position, data, items)

        ////////////////////////////////////////////////
        // パネル

        // ステータスモード／ページャーモード
        run {
            // Content types share the status layout with the quote area hidden;
            // __prepareViewForStatusLine can show it again for tweets. The search-around panel
            // uses the status layout but hides the quote area itself, spacers use their own mode,
            // and all remaining types are pager rows.
            data.type.let {
                when (it) {
                    ListData.Type.STATUS, ListData.Type.DM, ListData.Type.USER, ListData.Type.RT_USER,
                    ListData.Type.LIST, ListData.Type.DM_THREAD_LIST, ListData.Type.DM_THREAD_DATA -> {
                        holder.showAsStatusMode()
                        holder._showQuoteArea(false)
                    }
                    ListData.Type.DUMMY_SPACER -> {
                        holder.showAsDummySpacerMode()
                    }
                    ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                        holder.showAsStatusMode()
                    }
                    else -> {
                        holder.showAsPagerMode()
                    }
                }
            }
        }


        ////////////////////////////////////////////////
        // パネル以下

        data.type.let {
            when (it) {
                ListData.Type.STATUS -> {
                    // prepare views for status mode
                    if (!_prepareViewForStatusRT(position, holder, data)) {
                        return
                    }
                }

                ListData.Type.DM -> {
                    val dmData = data as DMListData
                    // A missing DM ends rendering with the row already switched to status mode
                    // above.
                    val dm = dmData.getDM(mActivity)?: return

                    // prepare views for dm mode

                    // 表示用ユーザを取得
                    val currentAccountId = currentAccountId
                    // Shows the other party: the recipient when the current account sent the DM,
                    // otherwise the sender.
                    val user = if (dm.senderId == currentAccountId) dm.recipient else dm.sender
                    if (user == null) {
                        return
                    }

                    _prepareViewForDM(dm, holder, user, data.type)

                    // DM rows carry no retweet data, so those views are hidden after the DM
                    // content is drawn.
                    holder.retweetIcon.visibility = View.GONE
                    holder.retweetUserIcon.visibility = View.GONE
                    holder.retweetFollowCountLineText.visibility = View.GONE
                }

                ListData.Type.DM_THREAD_LIST -> {
                    // prepare views for dm mode
                    val threadData = data as ThreadListData
                    val dm = threadData.getDM(mActivity)?: return

                    // 表示用ユーザを取得
                    val currentAccountId = currentAccountId
                    val user = if (dm.senderId == currentAccountId) dm.recipient else dm.sender
                    if (user == null) {
                        return
                    }

                    _prepareViewForDM(dm, holder, user, data.type)

                    // Replaces the spanned name line with plain text, dropping its marks and
                    // spans: the thread size in parentheses, "<-" when the current account
                    // received this DM and "->" otherwise, then the other party's name. Example: a
                    // thread of 4 whose DM was received reads "(4) <- " followed by the name. The
                    // size is raised to title size since the line has no size spans anymore.
                    holder.nameLineText.text = "(" + threadData.count + ") " + (if (dm.recipientId == currentAccountId) "<-" else "->") + " " + user.name
                    holder.nameLineText.textSize = FontSize.listTitleSize

                    holder.retweetIcon.visibility = View.GONE
                    holder.retweetUserIcon.visibility = View.GONE
                    holder.retweetFollowCountLineText.visibility = View.GONE
                }

                ListData.Type.DM_THREAD_DATA -> {
                    // prepare views for dm mode
                    val threadData = data as ThreadData
                    val dm = threadData.getDM(mActivity)?: return

                    // 表示用ユーザを取得
                    val user = dm.sender
                    // Inside a thread each message shows its sender rather than the other party.
                    if (user == null) {
                        return
                    }

                    _prepareViewForDM(dm, holder, user, data.type)

                    holder.retweetIcon.visibility = View.GONE
                    holder.retweetUserIcon.visibility = View.GONE
                    holder.retweetFollowCountLineText.visibility = View.GONE
                }

                ListData.Type.USER -> {
                    // prepare views for status mode
                    val userListData = data as UserListData
                    // A user row without a user ends rendering early.
                    val users = userListData.user?: return

                    _prepareViewForUser(users, holder)
                }

                ListData.Type.RT_USER -> {
                    // prepare views for status mode
                    val retweetUserListData = data as RetweetUserListData
                    val users = retweetUserListData.user?: return

                    _prepareViewForUser(users, holder)
                }

                ListData.Type.LIST -> {
                    // prepare views for status mode
                    val userlistListData = data as UserlistListData
                    val list = userlistListData.list?: return

                    _prepareViewForList(list, holder)

                    holder.retweetIcon.visibility = View.GONE
                    holder.retweetUserIcon.visibility = View.GONE
                    holder.retweetFollowCountLineText.visibility = View.GONE
                }

                ListData.Type.DUMMY_SPACER -> {
                    val dummySpacerListData = data as DummySpacerListData
                    holder.dummySpacer.setBackgroundColor(0)
                    val lp = holder.dummySpacer.layoutParams
                    // The spacer is transparent and its height is heightRatio times
                    // BottomToolbar.height + 2 converted from dip to pixels. Example: ratio 1.5,
                    // height 56, density 2 gives 1.5 × 116 = 174 px.
                    val screenHeightDp = DisplayUtil.convertDipToPixel(mActivity.resources, BottomToolbar.height + 2).toDouble()
                    lp.height = (dummySpacerListData.heightRatio*screenHeightDp).toInt()
                    holder.dummySpacer.layoutParams = lp
                }
                ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                    // 周辺ツイートを読み込むためのパネルを表示
                    _prepareViewForSearchAroundTweetsPager(holder)
                }
                else -> {
                    // ページャー行
                    if (data.pagerLoading) {
                        // Pager rows show a progress spinner while loading and the overflow icon
                        // otherwise; the icon variant follows the light or dark theme.
                        holder.pagerRefreshProgress.visibility = View.VISIBLE
                        holder.pagerMoreIcon.visibility = View.INVISIBLE
                    } else {
                        holder.pagerRefreshProgress.visibility = View.GONE
                        holder.pagerMoreIcon.visibility = View.VISIBLE
                        holder.pagerMoreIcon.setImageResource(
                            if (ThemeColor.isLightTheme(ThemeColor.theme))
                                R.drawable.ic_menu_moreoverflow_normal_holo_light
                            else
                                R.drawable.ic_menu_moreoverflow_normal_holo_dark
                        )
                    }
                }
            }
        }


        ////////////////////////////////////////////////
        // カスタムBG

        if (data.type !== ListData.Type.DUMMY_SPACER && ThemeColor.customBg) {
            // Skipped for spacers. The mention flag is passed only for STATUS rows, where
            // __prepareViewForStatusLine has just recomputed mTweetForMe for this row.
            BackgroundDrawableHelper.prepareBackgroundForCustomBG(holder, data, data.type == ListData.Type.STATUS && mTweetForMe)
        }
    }

    /**
     * Listener for profile image loads. When a load fails it deletes the cached profile JSON for
     * screenName under accountId and removes imageUrl from ImageCache, on a background task. The
     * context is held through a WeakReference, and nothing is done once it has been collected.
     */
    private class MyImageLoadListener(
        context: Context,
        private val screenName: String, private val imageUrl: String,
        private val accountId: Long
    ) : ImageLoadTaskDelegate.OnImageLoadListener {
        private val contextRef: WeakReference<Context> = WeakReference(context)

        /**
         * Runs the cleanup off the UI thread; the image cache entry is removed only when the
         * profile file was found.
         */
        @SuppressLint("StaticFieldLeak")
        inner class RemoveUserCacheTask : MyAsyncTask<Void, Void, Void>() {

            override fun doInBackground(vararg params: Void): Void? {
                if (contextRef.get() != null) {
                    // The file name is "profile_" plus the screen name plus ".json", looked up in
                    // that account's cache directory.
                    val targetFile = "profile_$screenName.json"
                    val file = TPCoreUtil.getAccountCacheFile(contextRef.get(), accountId, targetFile)
                    if (file != null && file.exists()) {
                        MyLog.info("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイル削除[" + targetFile + "]")
                        file.delete()

                        // 画像キャッシュもクリアする
                        ImageCache.removeImage(imageUrl)
                    } else {
                        MyLog.info("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイルなし[" + targetFile + "]")
                    }
                }
                return null
            }
        }

        override fun onBeforeDownload() {
            // nop
        }

        /**
         * Success needs no action. The cleanup task is started only while the context is still
         * reachable, and it checks the context again when it runs.
         */
        override fun onAfterLoaded(success: Boolean, resWidth: Int, resHeight: Int) {
            if (success) {
                // 画像ロードに成功したので何もしない
            } else {
                MyLog.warn("MyRowAdapterForTimeline: onAfterLoaded: 画像ロード失敗[" + screenName + "][" + imageUrl + "]")

                // 画像キャッシュだけでなくプロフィールのキャッシュも含めて破棄する
                if (contextRef.get() != null) {
                    RemoveUserCacheTask().parallelExecute()
                }
            }
        }
    }

    /**
     * Static image helpers: view sizing, load-task start, cache-first image preparation and
     * photo-slot filling. They receive the activity and fragment as parameters and keep no state
     * of their own.
     */
    companion object {
        /**
         * Sizes one photo view. GIFs get a fixed 48 dip square. Other images get a square of
         * itemTextHeight × photoSizePercent / 100 in integer math with a 1 dip margin on each
         * side, e.g. 904 px at 50 percent gives 452 px. myAdjustImageSize is then called with the
         * bitmap, or with null when none was ready. videoMark is not used here.
         */
        private fun ___setImageViewSize(activity: Activity, imageView: ImageView, videoMark: ImageView, itemTextHeight: Int, bitmap: Bitmap?, gif: Boolean) {
            if (gif) {
                // fixed small size image
                val lpImage = imageView.layoutParams as ViewGroup.MarginLayoutParams
                lpImage.width = DisplayUtil.convertDipToPixelF(activity, 48f).toInt()
                lpImage.height = lpImage.width

                imageView.layoutParams = lpImage
            } else {
                val lpImage = imageView.layoutParams as ViewGroup.MarginLayoutParams
                lpImage.width = itemTextHeight * TPConfig.photoSizePercent / 100
                lpImage.height = lpImage.width

                // Itemの中でのMarginを設定
                val margin = DisplayUtil.dipToPixel(activity, 1)
                lpImage.bottomMargin = margin
                lpImage.topMargin = lpImage.bottomMargin
                lpImage.rightMargin = lpImage.topMargin
                lpImage.leftMargin = lpImage.rightMargin

                imageView.layoutParams = lpImage
            }

            if (bitmap != null) {
                MyRowAdapterUtil.myAdjustImageSize(imageView, bitmap)
            } else {
                MyRowAdapterUtil.myAdjustImageSize(imageView, null)
            }
        }

        /**
         * Clears imageView and makes it invisible, then builds an ImageLoadTaskForListView for
         * imageUrl and starts it in parallel. The task is added to the holder's task list when
         * both exist, gets a performance-log title naming the pane, cut-to-fit mode, and the
         * fragment-liveness cancel checker when a fragment exists. Rounding is used only when both
         * the caller and TPConfig.useRoundedThumbnail allow it. Any Throwable during setup or
         * start is logged and swallowed, leaving the view cleared.
         */
        private fun startImageLoadTask(
            context: Context, fragment: MyFragment?, screenName: User?,
            imageUrl: String, imageView: ImageView, itemTextHeight: Int,
            holder: ViewHolder?, animationDuration: Int, roundedThumbnailEnabled: Boolean
        ) {
            // デフォルトは画像無しとする
            imageView.setImageBitmap(null)
            imageView.visibility = View.INVISIBLE

            try {
                val imageLoadTaskForListView = ImageLoadTaskForListView(context, imageView,
                    imageUrl, itemTextHeight, animationDuration,
                    roundedThumbnailEnabled && TPConfig.useRoundedThumbnail
                )

                if (holder != null) {
                    // register task to view holder
                    if (holder.tasks != null) {
                        holder.tasks.add(imageLoadTaskForListView)
                    }
                }

                imageLoadTaskForListView.setPerfLogEventTitle("ImageLoadTask [" + (if (fragment == null) "" else fragment.paneTitle) + "] [" + imageUrl + "]")

                // Photos pass a null user here, so only profile image failures clear the profile
                // cache; the pane's account id is used, or 0 without a fragment.
                if (screenName != null) {
                    imageLoadTaskForListView.delegate.setOnImageLoadListener(
                        MyImageLoadListener(
                            context, screenName.screenName, imageUrl,
                            fragment?.paneAccountId ?: 0
                        )
                    )
                }

                imageLoadTaskForListView.mInscribeCutMode = true

                // ImageLoadTaskのキャンセルチェッカー設定
                if (fragment != null) {
                    imageLoadTaskForListView.delegate.mImageLoadCancelChecker = MyImageLoadCancelChecker(fragment)
                }

                imageLoadTaskForListView.parallelExecute()
            } catch (e: Throwable) {
                MyLog.error(e)
            }
        }

        /**
         * Prepares imageView for imageUrl and returns the bitmap when it was ready at once,
         * otherwise null. Shortly after a tab jump on the FennoRia activity, a load starts with a
         * 1000 ms duration. Otherwise a cached bitmap is applied directly, an uncached GIF URL
         * recognized by the dispatcher is left blank with no load, and anything else starts a load
         * with a duration chosen below.
         */
        internal fun __prepareImageView(
            activity: Activity, fragment: MyFragment?, screenName: User?,
            imageUrl: String, imageView: ImageView, itemTextHeight: Int,
            holder: ViewHolder?, roundedThumbnailEnabled: Boolean
        ): Bitmap? {
            var bitmap: Bitmap?

            // set tag first
            imageView.tag = imageUrl

            // The tab-jump check comes before the cache lookup, so even cached images go through a
            // delayed load during that window.
            if (activity is FennoRia && activity.isTabJumpedRecently) {
                bitmap = null
                // タブジャンプしてページング中にもかかわらず激速スクロールが長時間
                // 続く場合はImageLoadTaskを大幅に遅延する
                val duration = 1000
                startImageLoadTask(
                    activity, fragment,
                    screenName, imageUrl, imageView,
                    itemTextHeight, holder, duration, roundedThumbnailEnabled
                )
            } else {

                // キャッシュチェック
                val bitmap_cached = ImageCache.getImage(imageUrl)
                // prepareImageViewByCache applies the cached bitmap, and its return value becomes
                // this method's result.
                if (bitmap_cached != null) {
                    // 画像ロード済み
                    bitmap = MyRowAdapterUtil.prepareImageViewByCache(
                        imageUrl,
                        imageView, bitmap_cached, roundedThumbnailEnabled
                    )

                } else {
                    if (MediaUrlDispatcher.isTwitterGifImageUrl(imageUrl)) {
                        // gif 画像はサムネイル表示しない
                        // デフォルトは画像無しとする
                        imageView.setImageBitmap(null)
                        imageView.visibility = View.INVISIBLE
                        bitmap = null

                    } else {
                        // 未ロード

                        // animation duration
                        var duration = 400

                        // Duration priority: rounded thumbnails always get 0 ms. Otherwise a
                        // FennoRia activity changing tabs quickly gets 600 ms. The fast-scroll
                        // check is reached only when the activity is not a FennoRia. Everything
                        // else gets 400 ms.
                        if (roundedThumbnailEnabled) {
                            // サムネイル画像は0固定
                            duration = 0
                        } else if (activity is FennoRia) {
                            if (activity.isFastTabChanging) {
                                // ガンガンタブ移動中の場合は画像ロードとアニメーションを遅延させる
                                duration = 600
                            }
                        } else if (fragment != null && fragment is TimelineFragment) {
                            // 高速スクロールしている場合は画像ロードを遅延させる
                            val detector = fragment.mScrollingSpeedDetector
                            if (detector.isFastScrolling) {
                                duration = 600
                            }
                        }

                        startImageLoadTask(
                            activity, fragment,
                            screenName, imageUrl, imageView,
                            itemTextHeight, holder, duration, roundedThumbnailEnabled
                        )
                        bitmap = null
                    }
                }
            }

            return bitmap
        }

        /**
         * Fills one photo slot from a URL result: shows the view, applies or starts its image with
         * rounding off, sets alt text, picks the play mark and sizes the view. With a media
         * entity, its type decides the mark: "animated_gif" and "video" get the play icon in two
         * different colors, other types none, and its alt text becomes the content description.
         * Without one, the URL's media type decides, and only OFFICIAL_OLD_GIF is sized as a fixed
         * small GIF.
         */
        fun __prepareOnePhotoArea(
            activity: Activity, fragment: MyFragment?,
            imageUrlResult: MediaUrlDispatcher.UrlEntityResult,
            photoImage: ImageView,
            videoMark: ImageView,
            photoImageSize: Int,
            holder: ViewHolder
        ) {
            // 画像を設定
            photoImage.visibility = View.VISIBLE
            // Half the slot width goes to the loader as itemTextHeight, e.g. 904 gives 452 px,
            // while ___setImageViewSize below works from the full width.
            val itemTextHeight = (photoImageSize * 0.5).toInt()
            val bitmap = __prepareImageView(
                activity, fragment, null,
                imageUrlResult.url, photoImage, itemTextHeight, holder, false
            )

            // Cleared first so a reused view does not keep the previous photo's description when
            // the new photo has none.
            photoImage.contentDescription = ""

            // gif または 動画
            val mediaEntity = imageUrlResult.mediaEntity
            if (mediaEntity != null) {
                // 動画再生マークの設定
                if ("animated_gif" == mediaEntity.type) {
                    // gif
                    videoMark.visibility = View.VISIBLE
                    videoMark.setImageDrawable(
                        IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE,
                            32, -0xff66bc))
                } else if ("video" == mediaEntity.type) {
                    // mp4 video
                    videoMark.visibility = View.VISIBLE
                    videoMark.setImageDrawable(
                        IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE,
                            32, -0xe54f2a))
                } else {
                    videoMark.visibility = View.GONE
                }

                // set image description
                if (mediaEntity.extAltText != null) {
                    MyLog.verbose("set extAltText[" + mediaEntity.extAltText + "]")
                    photoImage.contentDescription = mediaEntity.extAltText
                }

                ___setImageViewSize(activity, photoImage, videoMark, photoImageSize, bitmap, false)
            } else {
                // 非gif または 動画
                val mediaUrlType = MediaUrlDispatcher.getMediaUrlType_NonBlocking(imageUrlResult.url)
                // Old official GIFs get the play icon in the first color; internal-player,
                // internal-browser and external-browser movies get it in the second color; any
                // other type gets no mark.
                when (mediaUrlType) {
                    MediaUrlType.OFFICIAL_OLD_GIF -> {
                        // gif
                        videoMark.visibility = View.VISIBLE
                        videoMark.setImageDrawable(
                            IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE,
                                32, -0xff66bc))
                    }
                    MediaUrlType.MOVIE_INTERNAL_PLAYER, MediaUrlType.MOVIE_INTERNAL_BROWSER -> {
                        // mp4 video
                        videoMark.visibility = View.VISIBLE
                        videoMark.setImageDrawable(
                            IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE,
                                32, -0xe54f2a))
                    }
                    MediaUrlType.EX_BROWSER -> {
                        videoMark.visibility = View.VISIBLE
                        videoMark.setImageDrawable(
                            IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE,
                                32, -0xe54f2a))
                    }
                    else -> {
                        videoMark.visibility = View.GONE
                    }
                }

                ___setImageViewSize(activity, photoImage, videoMark, photoImageSize, bitmap, mediaUrlType === MediaUrlType.OFFICIAL_OLD_GIF)
            }
        }
    }

    /**
     * Cancels image loads once the fragment is gone or no longer alive. The fragment is held
     * through a WeakReference, so a pending load does not keep it reachable, and a collected
     * fragment counts as canceled.
     */
    private class MyImageLoadCancelChecker internal constructor(fragment: MyFragment) : ImageLoadTaskDelegate.ImageLoadCancelChecker {
        private val mFragmentRef: WeakReference<MyFragment> = WeakReference(fragment)

        override val isCanceled: Boolean
            get() {
                val fragment = mFragmentRef.get()
                if (fragment != null && fragment.isFragmentAlive) {
                    return false
                }

                // フラグメントが不在の場合はキャンセルとする
                MyLog.debug("MyRowAdapterForTimeline...ImageLoadCancelChecker.isCanceled: canceled by fragment dead")
                return true
            }
    }
}
