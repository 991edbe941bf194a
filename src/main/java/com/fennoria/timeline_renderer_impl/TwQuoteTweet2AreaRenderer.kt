/*
 * Draws the quoted-tweet block of a timeline row into a view holder, using the parent
 * TimelineRenderer's logger, theme, config, repositories and formatters. renderQuoteTweetArea is
 * the entry point: it hides the quote area when there is no quoted tweet, and otherwise passes the
 * quoted tweet to renderQuoteTweetAreaIn. That method shows the border and spacers and styles the
 * body text. It then either shows a blocking placeholder or builds the name line, formats the body
 * and calls prepareQuotePhotoArea. prepareQuotePhotoArea draws the first media item through
 * PictureAreaRenderer.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View

import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TweetWrap
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil

class TwQuoteTweet2AreaRenderer(private val parentRenderer: TimelineRenderer) {

    private val logger = parentRenderer.logger
    private val theme = parentRenderer.theme
    private val config = parentRenderer.config

    private fun prepareQuotePhotoArea(activity: Activity, tweet: TweetWrap, holder: TimelineAdapterViewHolder) {

        val photoImageView = holder.binding.quotePhotoImage1
        val videoMark = holder.binding.quotePhotoImage1VideoMark

        // These tags are set before the early returns below, so a view gets a tag even when it
        // ends up hidden.
        holder.setDummyUrlTagIfNull(photoImageView, 101)
        holder.setDummyUrlTagIfNull(videoMark, 111)

        // A size percent of zero or less turns quote thumbnails off. Both views are hidden
        // explicitly because a reused holder may still show them from an earlier bind.
        if (TPConfig.multiPhotoSizePercent.value <= 0) {
            photoImageView.visibility = View.GONE
            videoMark.visibility = View.GONE
            return
        }
        val mediaEntities = parentRenderer.mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweet)
        if (mediaEntities.isEmpty()) {
            photoImageView.visibility = View.GONE
            videoMark.visibility = View.GONE
            return
        }

        val screenWidth = DisplayUtil.getApplicationAreaSize(activity).x
        val thumbnailSizeForTalk = TkUtil.dipToPixel(activity, TPConfig.thumbnailSizeDip.value + 40)

        // Example: a 1080 px screen with thumbnailSizeDip 48 gives 88 dp, or 264 px at density 3.
        // That yields (1080 - 264) / 2 = 408 px, which is passed as both width and height, so the
        // thumbnail is square.
        val imageWidth = (screenWidth - thumbnailSizeForTalk) / 2 // 半々

        val prefixLog = "引用ツイートの添付画像描画[@${tweet.author.screenName}][${mediaEntities[0].url}] "
        logger.dd(prefixLog, "tag[${photoImageView.tag}], visibility[${TkUtil.visibilityToText(photoImageView.visibility)}]")

        photoImageView.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded())

        // Index 0 means only the first media entity is drawn. Blur applies when all images are set
        // to blur, or when the tweet is possibly sensitive and sensitive blurring is on. The true
        // == comparisons treat a null setting as off.
        PictureAreaRenderer(
            parentRenderer,
            tweet.tweet.id.toString(),
            photoImageView,
            videoMark,
            holder,
            mediaEntities,
            0,
            tweet.author.screenName,
            TPConfig.multiPhotoSizePercent.value,
            true == TPConfig.displayAllImagesAsBlur.value || (tweet.tweet.possiblySensitive && true == TPConfig.displaySensitiveImagesAsBlur.value),
        ).render(imageWidth, imageWidth)
    }

    fun renderQuoteTweetArea(
        displayAsSelected: Boolean,
        originalStatus: TweetWrap,
        holder: TimelineAdapterViewHolder
    ) {
        val quoteTweet = originalStatus.quotedTweet
        if (quoteTweet != null) {
            renderQuoteTweetAreaIn(displayAsSelected, holder, quoteTweet)
        } else {
            // quoted_status要素なし
            holder.showQuoteArea(false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun renderQuoteTweetAreaIn(
        displayAsSelected: Boolean,
        holder: TimelineAdapterViewHolder,
        tweet: TweetWrap
    ) {
        val activity = parentRenderer.mActivity

        // Visibility is set on every bind so that a recycled row always shows the border and
        // spacers.
        holder.binding.quoteAreaBorder.visibility = View.VISIBLE

        holder.binding.quoteAreaTopSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaBottomSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaRightSpace.visibility = View.VISIBLE

        val nameLineText = holder.binding.quoteNameLineText
        val bodyText = holder.binding.quoteBodyText
        bodyText.visibility = View.VISIBLE
        // The body uses 0.85 of the list title size, so a title size of 16 gives 13.6.
        bodyText.textSize = FontSize.listTitleSize * 0.85f

        // A selected row uses the normal body color, and other rows use the read-text color.
        bodyText.setTextColor(if (displayAsSelected) theme.bodyTextColor.value else theme.readTextColor.value)

        // author
        val user = tweet.author
        when {
            // For a blocked author the name line is hidden and the body shows a placeholder. The
            // photo views are hidden directly, so prepareQuotePhotoArea never runs and no media is
            // loaded.
            parentRenderer.blocksUserIdsRepository.isBlocking(user.id) -> {
                nameLineText.visibility = View.GONE

                // ブロック中
                bodyText.visibility = View.VISIBLE
                bodyText.text = "(Blocking)"

                holder.binding.quotePhotoImage1.visibility = View.GONE
                holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE
            }

            else -> {
                // 表示名 + ユーザID
                val nameLineTextBuilder = SpannableStringBuilder()
                val userColor = ColorLabel.getUserColor(InstanceName.twitter, user.id.toString())
                nameLineTextBuilder.appendWith(user.name)
                    .absoluteSize(activity, FontSize.listDateSize)
                    .foregroundColor(userColor.or(theme.titleTextColor))
                nameLineTextBuilder.appendWith(" @${user.screenName}")
                    .absoluteSize(activity, FontSize.listDateSize * 0.85f)
                    .foregroundColor(theme.dateTextColor)
                // Emoji replacement runs after both parts are appended, so it covers the display
                // name and the screen name.
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
                    nameLineTextBuilder,
                    parentRenderer.emojiHelper,
                    config.mImageGetter
                )
                nameLineText.visibility = View.VISIBLE
                nameLineText.textSize = FontSize.listTitleSize * 0.85f
                nameLineText.text = nameLineTextBuilder

                // body
                val textFormatter = parentRenderer.statusFormatter
                textFormatter.setTextWithSpansForTweet(bodyText, tweet.tweet.text, tweet, parentRenderer.config.mImageGetter, tweet.tweet.hashtags.isNotEmpty(), null)

                // The photo area is prepared last, and only for authors who are not blocked.
                prepareQuotePhotoArea(parentRenderer.mActivity, tweet, holder)
            }
        }
    }
}
