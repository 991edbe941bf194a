/*
 * Renders the quoted-tweet box inside a timeline row. renderQuoteTweetArea finds the quoted status
 * id, either from an embedded quotedStatus (which it caches) or through Twitter4JUtil, and passes
 * it to renderQuoteTweetAreaIn. That method looks the status up in TwitterDBCache.sStatusCache and
 * then in the raw data repository, and fills in the name line, the body and the first photo. When
 * no status is found, it shows a cached error, an internal error on a retry, or "Loading..." while
 * requestQuoteTweet fetches in the background. After the fetch, requestQuoteTweet renders again
 * with isRetryReason set, or stores an error message per status id in the holder.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_tw.listdata.loadStatuses
import com.fennoria.core_tw.repository.TwStatusDataStore
import com.fennoria.core_tw.usecase.TwMuteChecker
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.pf_api.PagerFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

/**
 * Shares the parent renderer's logger, theme and config, so the quote box is styled the same way
 * as the row that contains it.
 */
class TwQuoteTweetAreaRenderer internal constructor(private val parentRenderer: TimelineRenderer) {
    private val logger: MyLogger = parentRenderer.logger
    private val theme: Theme = parentRenderer.theme
    private val muteChecker = TwMuteChecker(parentRenderer.logger)
    private val config: TimelineAdapterConfig = parentRenderer.config

    /**
     * Draws only the first media entity of the quoted status, as a square. Both views are hidden
     * when multiPhotoSizePercent is zero or less, or when there is no media to render.
     */
    private fun prepareQuotePhotoArea(activity: Activity, quoteTo: twitter4j.Status, holder: TimelineAdapterViewHolder) {
        val quotePhotoImage1 = holder.binding.quotePhotoImage1
        val quotePhotoImage1VideoMark = holder.binding.quotePhotoImage1VideoMark

        // 未設定ならダミーのURLタグを設定する
        holder.setDummyUrlTagIfNull(quotePhotoImage1, 101)
        holder.setDummyUrlTagIfNull(quotePhotoImage1VideoMark, 111)

        val photoSizePercent = TPConfig.multiPhotoSizePercent.value
        if (photoSizePercent <= 0) {
            quotePhotoImage1.visibility = View.GONE
            quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        val mediaEntities = parentRenderer.mediaUrlDispatcher.getRenderMediaEntities(quoteTo)
        if (mediaEntities.isEmpty()) {
            quotePhotoImage1.visibility = View.GONE
            quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        // 2カラム用のサイズ計算
        val totalWidth = DisplayUtil.getApplicationAreaSize(activity).x
        // Takes half of the width left after the thumbnail and 40dip of padding. For example, with
        // a width of 1080px, a 48dip thumbnail and a density of 3: 88dip is 264px, and (1080 -
        // 264) / 2 = 408px, which is used for both the width and the height.
        val singleWidth = (totalWidth - TkUtil.dipToPixel(
            activity,
            TPConfig.thumbnailSizeDip.value + 20 * 2
        )) / 2
        val singleWidthPx = singleWidth
        val singleHeightPx = singleWidth

        logger.dd(
            "引用ツイートの添付画像描画[@" + (quoteTo.user?.screenName ?: "") + "][" + mediaEntities[0].url + "] ",
            "tag[" + quotePhotoImage1.tag + "], "
                    + "visibility[" + TkUtil.visibilityToText(quotePhotoImage1.visibility) + "]"
        )

        // 角丸になるようにカスタムImageViewの状態を更新
        quotePhotoImage1.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded())

        val mediaEntityIndex = 0
        val listItemKeyId = quoteTo.id // 引用先ツイートの場合はstatusIdをキーにする
        val screenNameCode = quoteTo.user?.screenName ?: ""
        val displayAsSquare = TPConfig.multiPhotoSizePercent.value
        // && binds tighter than ||, so displayAllImagesAsBlur blurs the image whatever its
        // sensitive flag is.
        val isSensitive = (quoteTo.isPossiblySensitive
                && TPConfig.displaySensitiveImagesAsBlur.value
                || TPConfig.displayAllImagesAsBlur.value)
        val renderer = PictureAreaRenderer(
            parentRenderer,
            listItemKeyId.toString(),
            quotePhotoImage1,
            quotePhotoImage1VideoMark,
            holder,
            mediaEntities,
            mediaEntityIndex,
            screenNameCode,
            displayAsSquare,
            isSensitive
        )
        renderer.render(singleWidthPx, singleHeightPx)
    }

    /**
     * Does nothing without a fragment, because the account used for the fetch comes from
     * fragment.tabAccountId. The coroutine runs in holder.job, so cancelling that job stops a
     * fetch that is still pending.
     */
    private fun requestQuoteTweet(
        holder: TimelineAdapterViewHolder,
        statusId: Long,
        fragment: PagerFragment?
    ) {
        if (fragment == null) return

        val scope = parentRenderer.lifecycleOwner.lifecycleScope
        scope.launch(holder.job) job@{
            try {
                // Records which row the holder is bound to, so the code can tell afterwards
                // whether the view was recycled during the delay and fetch.
                val startPosition = holder.currentPosition

                // 取得前に少しdelay(swipe中の場合は少しきれいに表示できる)
                withContext(Dispatchers.Default) {
                    delay(300)

                    // 取得する
                    TwStatusDataStore(logger).fetchAsync(statusId, fragment.tabAccountId)
                }

                // If the holder now shows another row, rendering here would put this quote into
                // the wrong tweet, so the result is dropped.
                if (holder.currentPosition != startPosition) {
                    logger.ww(
                        "skip c/s changed pos[" + holder.currentPosition + "], ["
                                + startPosition + "]"
                    )
                    return@job
                }

                // 更新する
                logger.dd("found result, update quote area")
                // isRetryReason is true. If the fetch still left no status in the cache,
                // renderQuoteTweetAreaIn shows "[Internal error]" instead of starting another
                // request, which stops an endless fetch loop.
                renderQuoteTweetAreaIn(fragment, false, holder, statusId, true)
            } catch (e: IllegalStateException) {
                logger.ee(e)
            } catch (e: TwitterException) {
                // ツイートが存在しない場合など取得に失敗
                logger.ee("catch")
                logger.ee(e)

                val message: String
                // Only these exact status and error code pairs get a fixed text. For example, 404
                // with 144 gives "[Tweet Removed]", while 404 with any other code falls to the
                // generic text that includes the message and both codes.
                if (e.statusCode == 401 && e.errorCode == 136) {
                    // 401 136: User has been blocked from the authors
                    logger.ww("You have been blocked from the author of this tweet.[$statusId]")
                    message = "[You have been blocked from the author of this tweet.]"
                } else if (e.statusCode == 404 && e.errorCode == 144) {
                    // 404 144: No status found (ユーザーが存在しない)
                    logger.ww("user not found[$statusId]")
                    message = "[Tweet Removed]"
                } else {
                    logger.ww("unknown error[$statusId]")
                    message =
                        "[Error]\n" + e.errorMessage + " (" + e.statusCode + ", " + e.errorCode + ")"
                }

                // エラーメッセージをセット
                setQuoteMessage(holder, message)

                // 取得に失敗した場合のエラーをキャッシュに保存
                holder.quoteTweetAreaErrorMessageByStatusIdCache.put(statusId.toString(), message)
            }
        }
    }

    /**
     * Entry point for each row. It either renders the quote box or hides it when the tweet quotes
     * nothing.
     */
    fun renderQuoteTweetArea(
        fragment: PagerFragment?,
        useCache: Boolean,
        originalStatus: twitter4j.Status,
        holder: TimelineAdapterViewHolder
    ) {
        // Both checks must pass: the status already carries the quoted tweet, so no lookup is
        // needed.
        if (originalStatus.quotedStatusId >= 0 // 旧リツイートＵＩ
            && originalStatus.quotedStatus != null // 旧リツイートＵＩ
        ) {
            // 引用ツイートの表示
            val statusId = originalStatus.quotedStatusId
            val status = originalStatus.quotedStatus!!

            // キャッシュにステータスを保存しておく
            TwitterDBCache.sStatusCache.put(statusId, status)
            // Because the status was cached just above, the cache lookup in renderQuoteTweetAreaIn
            // succeeds and no fetch starts.
            renderQuoteTweetAreaIn(fragment, useCache, holder, statusId)
        } else {
            // 新・引用ツイートの表示
            val statusId = Twitter4JUtil.getQuoteTweetStatusId(originalStatus)
            // -1 from getQuoteTweetStatusId means the tweet quotes nothing.
            if (statusId == -1L) {
                // 引用ツイートなし
                holder.showQuoteArea(false)
            } else {
                // 引用ツイートあり
                renderQuoteTweetAreaIn(fragment, useCache, holder, statusId)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun renderQuoteTweetAreaIn(
        fragment: PagerFragment?,
        useCache: Boolean,
        holder: TimelineAdapterViewHolder,
        statusId: Long,
        isRetryReason: Boolean = false,
    ) {
        val activity = parentRenderer.mActivity

        holder.binding.quoteAreaBorder.visibility = View.VISIBLE
        holder.binding.quoteAreaTopSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaBottomSpace.visibility = View.VISIBLE
        holder.binding.quoteAreaRightSpace.visibility = View.VISIBLE

        // 引用ツイート
        val quoteTweetAreaName = holder.binding.quoteNameLineText
        val quoteTweetAreaBody = holder.binding.quoteBodyText
        quoteTweetAreaBody.visibility = View.VISIBLE
        quoteTweetAreaBody.setTextSize(FontSize.listTitleSize * 0.85f)

        // useCache true selects bodyTextColor. The refresh after a fetch passes false, so that
        // text is drawn in readTextColor.
        quoteTweetAreaBody.setTextColor(if (useCache) theme.bodyTextColor.value else theme.readTextColor.value)

        // 参照ツイートを取得する
        var status = TwitterDBCache.sStatusCache[statusId]
        if (status == null) {
            // キャッシュに存在しない場合は元ツイート(原文)を検索して見つけてみる
            val ids = ArrayList<Long>()
            ids.add(statusId)   // キャッシュを更新するstatusIdは1つだけにしぼる
            // Only statusId is listed in ids, so only that entry of sStatusCache can be filled by
            // this call. A null result means the status is not stored locally.
            status = parentRenderer.rawDataRepository.loadStatuses(
                logger,
                statusId,
                ids,
                TwitterDBCache.sStatusCache
            )
            if (status == null) {
                // 見つからない場合は初期化処理をする
                quoteTweetAreaName.visibility = View.GONE
                holder.binding.quotePhotoImage1.visibility = View.GONE
                holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE

                // 取得に失敗した場合のエラーチェック
                val cachedErrorMessage =
                    holder.quoteTweetAreaErrorMessageByStatusIdCache[statusId.toString()]
                // The error cache is checked before the retry flag, so a known failure shows its
                // message even on the call made after a fetch.
                if (cachedErrorMessage != null) {
                    logger.ii("エラー検出済みなのでエラーメッセージを再表示: $statusId, $cachedErrorMessage")
                    // エラーメッセージのみ表示する
                    quoteTweetAreaBody.text = cachedErrorMessage
                } else if (isRetryReason) {
                    // 検索中に１回呼び出しているのにnullである＝おかしい
                    logger.ee("リクエストループ検出: $statusId")
                    quoteTweetAreaBody.text = "[Internal error]"
                } else {
                    // キャッシュに保存されていないもの ... サーバ問い合わせ中とみなす
                    quoteTweetAreaBody.text = "Loading..."

                    // 参照ツイートを取得する
                    requestQuoteTweet(holder, statusId, fragment)
                }
                return
            }
        }
        val user = status.user

        // Mute
        val muteResult = muteChecker.isMuteTweet(status, config.myUserId)
        // The mute check comes before the block check, and any result other than None replaces the
        // content with a short label.
        if (muteResult != MuteCheckResult.None) {
            quoteTweetAreaName.visibility = View.GONE
            quoteTweetAreaBody.visibility = View.VISIBLE
            quoteTweetAreaBody.text = when (muteResult) {
                MuteCheckResult.User -> "(Mute by user)"
                MuteCheckResult.Word -> "(Mute by word)"
                MuteCheckResult.App -> "(Mute by app)"
                else -> "(Mute)"
            }
            holder.binding.quotePhotoImage1.visibility = View.GONE
            holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        // ブロック
        if (if (user != null) parentRenderer.blocksUserIdsRepository.isBlocking(user.id) else false) {
            quoteTweetAreaName.visibility = View.GONE
            quoteTweetAreaBody.visibility = View.VISIBLE
            quoteTweetAreaBody.text = "(Blocking)"
            holder.binding.quotePhotoImage1.visibility = View.GONE
            holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        // 引用先ツイートのユーザー情報を設定
        if (user == null) {
            quoteTweetAreaName.visibility = View.GONE
        } else {
            val stringBuilder = SpannableStringBuilder()
            run {
                // name
                val color = ColorLabel.getUserColor(
                    InstanceName.twitter,
                    user.id.toString()
                )
                // The display name uses the user's color label when one is set. Otherwise `or`
                // falls back to the theme's title color.
                stringBuilder
                    .appendWith(user.name)
                    .absoluteSize(activity, FontSize.listDateSize)
                    .foregroundColor(color.or(theme.titleTextColor))
                val userIdStr = "@" + user.screenName
                stringBuilder
                    .appendWith(" $userIdStr")
                    .absoluteSize(activity, FontSize.listDateSize * 0.85f)
                    .foregroundColor(theme.dateTextColor)

                // This runs after both the name and the screen name are appended, so emoji in
                // either part are replaced.
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(
                    stringBuilder,
                    parentRenderer.emojiHelper,
                    config.mImageGetter
                )
            }

            quoteTweetAreaName.visibility = View.VISIBLE
            // 文字サイズのカスタマイズ
            quoteTweetAreaName.setTextSize(FontSize.listTitleSize * 0.85f)

            quoteTweetAreaName.text = stringBuilder
        }
        // The body goes through the same span formatter as ordinary tweets. Whether the status has
        // hashtags is passed along as a flag.
        parentRenderer.statusFormatter.setTextWithSpans(
            quoteTweetAreaBody,
            status.text,
            status,
            parentRenderer.config.mImageGetter,
            status.hashtagEntities.isNotEmpty(),
            null
        )

        // The photo is prepared last, and only for a status that passed the mute and block checks.
        prepareQuotePhotoArea(parentRenderer.mActivity, status, holder)
    }

    companion object {
        /**
         * Kept in the companion so that callers without a renderer instance can show a plain
         * message. It hides the name line and the photo views but leaves the body's visibility and
         * color as they are.
         */
        fun setQuoteMessage(
            holder: TimelineAdapterViewHolder,
            text: String,
        ) {
            holder.showQuoteArea(true)

            holder.binding.quoteNameLineText.visibility = View.GONE
            holder.binding.quotePhotoImage1.visibility = View.GONE
            holder.binding.quotePhotoImage1VideoMark.visibility = View.GONE
            holder.binding.quoteBodyText.text = text
        }
    }

}
