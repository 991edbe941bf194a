/*
 * Renders a quoted Misskey note inside a timeline row. renderQuoteNoteArea takes the outer note's
 * renote or hides the quote area. renderQuoteNoteAreaIn shows the quote frame and runs the mute
 * check, then builds the name line with emoji and hands the body to the parent renderer. It ends
 * with the first attachment thumbnail. A muted quote stops at a label, with its photo views
 * hidden; theme, config and logger all come from the parent TimelineRenderer.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View

import com.fennoria.core_fediverse.presenter.MkyRenderDelegate
import com.fennoria.core_fediverse.util.MkyMuteChecker
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import misskey4j.entity.Note

class MkyQuoteNoteAreaRenderer(private val parentRenderer: TimelineRenderer) {
    private val logger: MyLogger = parentRenderer.logger
    private val theme: Theme = parentRenderer.theme
    private val config: TimelineAdapterConfig = parentRenderer.config
    private val muteChecker = MkyMuteChecker(logger)

    /**
     * Shows at most the first media entity, in quotePhotoImage1. The photo and the video mark are
     * hidden when the multi-photo size setting is zero or below, or when the note has no media.
     */
    private fun prepareQuotePhotoArea(
        activity: Activity,
        status: Note,
        holder: TimelineAdapterViewHolder,
    ) {
        val photo1 = holder.binding.quotePhotoImage1
        val videoMark = holder.binding.quotePhotoImage1VideoMark
        // Runs before the early returns, so both views are handled even when they end up hidden.
        setDummyUrlTagIfNull(holder, photo1, pictureIndex = 101)
        setDummyUrlTagIfNull(holder, videoMark, pictureIndex = 111)

        val multiPhotoSizePercent = TPConfig.multiPhotoSizePercent.value
        if (multiPhotoSizePercent <= 0) {
            photo1.visibility = View.GONE
            videoMark.visibility = View.GONE
            return
        }

        val entities = MkyRenderDelegate.convertToRenderMediaEntities(status, parentRenderer.instanceName)

        // 画像がない場合はそのまま終了
        if (entities.isEmpty()) {
            photo1.visibility = View.GONE
            videoMark.visibility = View.GONE
            return
        }

        val size = DisplayUtil.getApplicationAreaSize(activity)

        // 画像は複数あっても最初の1枚だけ表示

        // 最大サイズ
        val maxImageSizePixel = size.x - TkUtil.dipToPixel(activity, 40 + TPConfig.thumbnailSizeDip.value)
        val imageWidthPixel = maxImageSizePixel / 2

        // 単一画像
        val quoteUserScreenName = status.user?.getScreenNameWithHost()
        val cause = "引用ツイートの添付画像描画[@$quoteUserScreenName][${entities[0].url}] "
        logger.dd(cause, "tag[${photo1.tag}], visibility[${TkUtil.visibilityToText(photo1.visibility)}]")

        photo1.setRoundImage(roundImage = TPConfig.isThumbnailLayoutTypeRounded)
        // Blur applies when all images are forced to blur, or when the first entity is flagged
        // sensitive and sensitive blurring is on; a null flag counts as not sensitive.
        val isSensitive = TPConfig.displayAllImagesAsBlur.value ||
            (entities[0].sensitive == true && TPConfig.displaySensitiveImagesAsBlur.value)

        // Passing the same value for width and height gives a square thumbnail, and a missing
        // screen name is passed as an empty string.
        PictureAreaRenderer(
            parentRenderer,
            status.id,
            photo1,
            videoMark,
            holder,
            entities,
            pictureIndex = 0,
            quoteUserScreenName ?: "",
            multiPhotoSizePercent,
            isSensitive,
        ).render(imageWidthPixel, imageWidthPixel)
    }

    /**
     * Only an outer note whose renote is non-null shows a quote; otherwise the holder hides the
     * whole area.
     */
    fun renderQuoteNoteArea(
        limitBodyTextMaxLines: Boolean,
        originalStatus: Note,
        holder: TimelineAdapterViewHolder,
    ) {
        val quotedNote = originalStatus.renote
        if (quotedNote != null) {
            renderQuoteNoteAreaIn(limitBodyTextMaxLines, holder, quotedNote)
        } else {
            holder.showQuoteArea(false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun renderQuoteNoteAreaIn(
        limitBodyTextMaxLines: Boolean,
        holder: TimelineAdapterViewHolder,
        quotedNote: Note,
    ) {
        val activity = parentRenderer.mActivity

        // Set on every call, so a row whose quote area was hidden earlier shows it again.
        holder.binding.quoteAreaBorder.visibility = View.VISIBLE
        holder.binding.quoteAreaTopSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaBottomSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaRightSpace.visibility = View.VISIBLE

        // 引用ユーザ部分
        val nameText = holder.binding.quoteNameLineText

        // 引用本文部分
        val bodyText = holder.binding.quoteBodyText
        bodyText.visibility = View.VISIBLE
        bodyText.textSize = FontSize.listTitleSize * 0.85f
        // Uses the body colour when lines are limited and the read colour otherwise.
        bodyText.setTextColor(if (limitBodyTextMaxLines) theme.bodyTextColor.value else theme.readTextColor.value)

        val quotedUser = quotedNote.user
        // Both values hold quotedNote.user: quotedUser supplies the host for body spans and
        // quoteNameLine builds the name line.
        val quoteNameLine = quotedNote.user

        // Mute 判定
        val muteCheckResult = muteChecker.isMuteNote(quotedNote, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
        if (muteCheckResult != MuteCheckResult.None) {
            nameText.visibility = View.GONE // ユーザ名は非表示
            // mute処理
            bodyText.visibility = View.VISIBLE // 本文表示にする
            val muteLabel = when (muteCheckResult) {
                MuteCheckResult.User -> "(Mute by user)"
                MuteCheckResult.Word -> "(Mute by word)"
                MuteCheckResult.App -> "(Mute by app)"
                else -> "(Mute)"
            }
            bodyText.text = muteLabel
            holder.binding.quotePhotoImage1.visibility = View.GONE // 添付画像は非表示
            holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE // 添付画像上の動画マークも非表示

            // Returning here skips prepareQuotePhotoArea, which is why the photo views were hidden
            // just above.
            return
        }

        if (quoteNameLine == null) {
            nameText.visibility = View.GONE
        } else {
            val nameSpannableText = SpannableStringBuilder()
            // The colour label is looked up with InstanceName.twitter and the user id, with the
            // theme title colour passed to or.
            val userColor = ColorLabel.getUserColor(InstanceName.twitter, quoteNameLine.id)
            nameSpannableText
                .appendWith(quoteNameLine.getDisplayName())
                .absoluteSize(activity, FontSize.listDateSize)
                .foregroundColor(userColor.or(theme.titleTextColor))
            nameSpannableText
                .appendWith(" @${quoteNameLine.getScreenNameWithHost()}")
                .absoluteSize(activity, FontSize.listDateSize * 0.85f)
                .foregroundColor(theme.dateTextColor)

            // Runs after both parts are appended, using the user's own emoji list.
            parentRenderer.prepareEmojiForMisskey(
                nameSpannableText,
                config.mImageGetter,
                quoteNameLine.emojis,
                EmojiSizeType.Name,
            )

            nameText.visibility = View.VISIBLE
            nameText.textSize = FontSize.listTitleSize * 0.85f
            nameText.text = nameSpannableText
        }

        // 引用本文設定
        val textRaw = if (quotedNote.cw.isNullOrEmpty()) {
            quotedNote.text
        } else {
            quotedNote.cw
        }

        // No renote URI is passed for the quoted body.
        parentRenderer.setMisskeyTextWithSpans(
            quoteTextView = bodyText,
            textRaw = textRaw,
            tags = quotedNote.tags,
            hostInThisInstance = quotedUser?.host,
            emojis = quotedNote.emojis,
            renoteUri = null,
            mentions = quotedNote.mentions,
        )

        // 画像
        prepareQuotePhotoArea(parentRenderer.mActivity, quotedNote, holder)
    }
}
