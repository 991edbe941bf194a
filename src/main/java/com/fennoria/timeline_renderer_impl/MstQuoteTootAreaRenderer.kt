/*
 * Renders the quoted-post area inside a Mastodon timeline row. renderQuoteTootArea puts the
 * embedded quote into FediverseDBCache.sMstStatusCache under its id, then hands only that id to
 * renderQuoteTootAreaIn. renderQuoteTootAreaIn reads the status back from the cache, or loads it
 * through loadMstStatuses, and hides the area when neither works. It then picks one of three
 * layouts: a mute label, a blocking label, or the name line, HTML body and photo area. The photo
 * area comes from prepareQuotePhotoArea, which passes the first attachment to PictureAreaRenderer.
 * In each layout the code sets the visibility of the quote name, body and image views itself.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View
import com.fennoria.core_fediverse.listdata.loadMstStatuses
import com.fennoria.core_fediverse.util.MstMuteChecker
import com.fennoria.core_fediverse.util.getHasQuote
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Status

/**
 * Takes logger, theme and config from the parent renderer, and builds its own MstMuteChecker from
 * that logger.
 */
internal class MstQuoteTootAreaRenderer(
    private val parentRenderer: TimelineRenderer
) {
    private val logger = parentRenderer.logger
    private val theme = parentRenderer.theme
    private val muteChecker = MstMuteChecker(logger)
    private val config = parentRenderer.config

    private fun prepareQuotePhotoArea(
        activity: Activity,
        status: Status,
        holder: TimelineAdapterViewHolder,
    ) {
        val quotePhotoImage1 = holder.binding.quotePhotoImage1
        val quotePhotoImage1VideoMark = holder.binding.quotePhotoImage1VideoMark
        // These calls run before either early return, so both image views get a tag whether or not
        // the photo area is shown.
        holder.setDummyUrlTagIfNull(quotePhotoImage1, 101)
        holder.setDummyUrlTagIfNull(quotePhotoImage1VideoMark, 111)

        // 写真エリアの表示サイズ割合を決定
        // 0なら表示しない
        val photoSizeInt = TPConfig.multiPhotoSizePercent.value
        // A percent of zero or below hides both views before any media conversion or size
        // calculation.
        if (photoSizeInt <= 0) {
            quotePhotoImage1.visibility = View.GONE
            quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        // 添付画像を取得
        val mediaList = MstRenderDelegate.convertToRenderMediaEntities(status, parentRenderer.instanceName)
        // A quote with no attachments hides the same two views and returns before
        // PictureAreaRenderer is created.
        if (mediaList.isEmpty()) {
            quotePhotoImage1.visibility = View.GONE
            quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }


        // 画像の表示エリアは、表示領域の幅から計算する（Zoom差し引く）
        val screenWidth = DisplayUtil.getApplicationAreaSize(activity).x
        // As a worked example, take a screen width of 1080 px and thumbnailSizeDip of 48: zoomDip
        // is 88, and if dipToPixel returns 176, mediaSizeDip is (1080 - 176) / 2 = 452.
        val zoomDip = (TPConfig.thumbnailSizeDip.value + 40) // +40は枠線など
        val zoomPx = TkUtil.dipToPixel(activity, zoomDip)

        val mediaSizeDip = (screenWidth - zoomPx) / 2
        logger.dd(
            "引用ツイートの添付画像描画[@" + (status.account?.acct ?: "") + "][" + mediaList[0].url + "] ",
            "tag[" + quotePhotoImage1.tag + "], visibility[" + TkUtil.visibilityToText(quotePhotoImage1.visibility) + "]"
        )
        quotePhotoImage1.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded())

        // Index 0 means only the first media entry is drawn into this one image view. Blur is on
        // when all images are set to blur, or when the status is sensitive and sensitive images
        // are set to blur.
        val renderer = PictureAreaRenderer(
            parentRenderer,
            status.id,
            quotePhotoImage1,
            quotePhotoImage1VideoMark,
            holder,
            mediaList,
            0,
            status.account?.acct ?: "",
            photoSizeInt,
            TPConfig.displayAllImagesAsBlur.value || (status.isSensitive && TPConfig.displaySensitiveImagesAsBlur.value),
        )

        // 画像を表示
        renderer.render(mediaSizeDip, mediaSizeDip)
    }

    // for detail and quote
    fun renderQuoteTootArea(
        forDetail: Boolean,
        originalStatus: Status,
        holder: TimelineAdapterViewHolder
    ) {
        // 元ツイートの引用ツイート有無をチェックして表示構成を変更する
        val quote = originalStatus.quote
        // The quote is cached before rendering because renderQuoteTootAreaIn receives only the id
        // and looks the status up again, so it finds it without a load.
        if (quote != null) {
            // 引用ツイートあり
            val quoteStatusId = quote.id
            FediverseDBCache.sMstStatusCache.put(quoteStatusId, quote)
            renderQuoteTootAreaIn(forDetail, holder, quoteStatusId)
        } else {
            // 引用ツイート無し
            holder.showQuoteArea(false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun renderQuoteTootAreaIn(
        forDetail: Boolean,
        holder: TimelineAdapterViewHolder,
        statusId: String
    ) {
        val activity = parentRenderer.mActivity

        // The border and spacers are shown first; if the load fails below, showQuoteArea(false) is
        // called to hide the area.
        holder.binding.quoteAreaBorder.visibility = View.VISIBLE
        holder.binding.quoteAreaTopSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaBottomSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaRightSpace.visibility = View.VISIBLE

        // 名前行
        val quoteNameLineText = holder.binding.quoteNameLineText

        // 本文
        val quoteBodyText = holder.binding.quoteBodyText
        quoteBodyText.visibility = View.VISIBLE

        quoteBodyText.setTextSize(FontSize.listTitleSize * 0.85f)

        // forDetail has no other effect in this method; it chooses the body color from the theme.
        quoteBodyText.setTextColor(if (forDetail) theme.bodyTextColor.value else theme.readTextColor.value)

        // get quote status
        var quoteStatus = FediverseDBCache.sMstStatusCache.get(statusId) as? Status
        if (quoteStatus == null) {
            // キャッシュにない場合、改めて取得を試みる
            val statusIdList: MutableList<String> = ArrayList()
            statusIdList.add(statusId)
            // The list holds only the requested id, so the load asks for this one status.
            quoteStatus = loadMstStatuses(parentRenderer.rawDataRepository, logger, statusId, statusIdList, FediverseDBCache.sMstStatusCache)
            if (quoteStatus == null) {
                // 取得失敗 → 引用エリアを表示しない
                holder.showQuoteArea(false)
                return
            }
        }
        // The account can be null; the normal branch then hides the name line but still draws the
        // body and photos.
        val user = quoteStatus.account

        // ミュートチェック
        val muteType: MuteCheckResult = muteChecker.isMuteToot(quoteStatus, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
        // Mute is checked before block, so a muted post from a blocked user shows the mute label.
        // User, Word and App get their own text, and any other non-None result shows "(Mute)".
        if (muteType != MuteCheckResult.None) {
            // user/word/app mute
            quoteNameLineText.visibility = View.GONE
            quoteBodyText.visibility = View.VISIBLE

            // overwrite body text
            val quoteBodyTextString = when (muteType) {
                MuteCheckResult.User -> "(Mute by user)"
                MuteCheckResult.Word -> "(Mute by word)"
                MuteCheckResult.App -> "(Mute by app)"
                else -> "(Mute)"
            }
            quoteBodyText.text = quoteBodyTextString

            // hide image area
            holder.binding.quotePhotoImage1.visibility = View.GONE
            holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE
        } else if (user != null && parentRenderer.blocksUserIdsRepository.isBlocking(user.idAsLong)) {
            // block user
            quoteNameLineText.visibility = View.GONE
            quoteBodyText.visibility = View.VISIBLE

            // overwrite body text
            val quoteBodyTextString = "(Blocking)"
            quoteBodyText.text = quoteBodyTextString

            // hide image area
            holder.binding.quotePhotoImage1.visibility = View.GONE
            holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE
        } else {
            // 名前領域
            if (user == null) {
                quoteNameLineText.visibility = View.GONE
            } else {
                val nameWithUsernameSpannedText = SpannableStringBuilder()
                val tpColor = ColorLabel.getUserColor(InstanceName.Twitter, user.id)
                // The display name is set at the date font size and the " @acct" part at 85% of
                // it, in the theme date color.
                nameWithUsernameSpannedText.appendWith(user.getDisplayNameOrUserName())
                    .absoluteSize(activity, FontSize.listDateSize)
                    .foregroundColor(tpColor.or(theme.titleTextColor))
                nameWithUsernameSpannedText.appendWith(" @" + user.acct)
                    .absoluteSize(activity, FontSize.listDateSize * 0.85f)
                    .foregroundColor(theme.dateTextColor)
                // This is called after both parts are appended, so it receives the whole name
                // line.
                parentRenderer.prepareEmojiForMastodon(
                    nameWithUsernameSpannedText,
                    config.mImageGetter,
                    user.emojis,
                    EmojiSizeType.Name
                )
                // 表示
                quoteNameLineText.visibility = View.VISIBLE
                quoteNameLineText.setTextSize(FontSize.listTitleSize * 0.85f)
                quoteNameLineText.text = nameWithUsernameSpannedText
            }

            // Mastodon用のhtmlを渡して描画する
            val bodyHtml =
                if (quoteStatus.spoilerText.isEmpty()) quoteStatus.content else quoteStatus.spoilerText
            parentRenderer.setHtmlTextWithSpansForMastodon(
                quoteBodyText,
                bodyHtml,
                quoteStatus.emojis,
                null,
                quoteStatus.getHasQuote()
            )

            // 引用Tootの画像エリア
            prepareQuotePhotoArea(parentRenderer.mActivity, quoteStatus, holder)
        }
    }
}
