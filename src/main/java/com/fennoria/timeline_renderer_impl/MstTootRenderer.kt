/*
 * Renders one Mastodon status into a recycled timeline view holder: boosts get the boosted post
 * plus a boost line, and ordinary posts get the post plus a count line. render() is the entry
 * point. It takes the status from the shared status cache, or loads it together with nearby
 * records. It then calls renderForRT or renderForStatus, and both of those go through
 * renderForStatusLine for the shared body. renderForStatusLine fills the header, body, poll,
 * reactions and footer, content warning, media, link card and quote, in an order some later steps
 * depend on. Muted, missing or author-less statuses end in holder.mute() or a false return so the
 * adapter can treat the row as not rendered.
 */
package com.fennoria.timeline_renderer_impl

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.material3.MaterialTheme
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.loadMstStatuses
import com.fennoria.core.repository.MstUserRepository
import com.fennoria.core_fediverse.util.MstMuteChecker
import com.fennoria.core_fediverse.util.hasQuote
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.pf_api.MoreEmojiReactionsButtonSupportFragmentInterface
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.compose.MstBoostLine
import com.fennoria.timeline_renderer_impl.compose.MstFollowCountLine
import com.fennoria.timeline_renderer_impl.util.MstRendererDelegate
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Holds per-timeline helpers and copies the parent renderer's activity, fragment, config, logger,
 * theme and emoji helper once, so every render call reuses them instead of reading them through
 * the parent each time.
 */
class MstTootRenderer(private val parentRenderer: TimelineRenderer) : KoinComponent {
    /**
     * Injected lazily by Koin with the logger as a parameter, so it is only created when a status
     * has to be loaded from raw records.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    /**
     * Created lazily because it is only needed once a status reaches the quote step of
     * renderForStatusLine.
     */
    private val quoteTootAreaRenderer by lazy { MstQuoteAreaRenderer(parentRenderer) }
    private val mActivity = parentRenderer.mActivity
    private val mFragment = parentRenderer.mFragment
    private val config = parentRenderer.config
    private val logger = parentRenderer.logger
    private val theme = parentRenderer.theme
    private val muteChecker: MstMuteChecker = MstMuteChecker(logger)
    private val rendererDelegate: RendererDelegate = parentRenderer.rendererDelegate
    private val mstRendererDelegate by lazy { MstRendererDelegate(mActivity) }
    /**
     * The false argument is fixed for this renderer; the helper is lazy because it is only built
     * when a status's footer line is rendered.
     */
    private val emojiReactionRenderer: EmojiReactionRenderer by lazy { EmojiReactionRenderer(parentRenderer, false) }
    private val emojiHelper = parentRenderer.emojiHelper

    /**
     * Fills the up-to-N image slots of the holder with the status's media, or hides the whole
     * photo area when there is nothing to show.
     */
    private fun __preparePhotoAreaForMastodon(
        listId: String,
        status: Status,
        holder: TimelineAdapterViewHolder,
        screenName: String,
    ) {
        holder.setDummyUrlTagsToPhotoImagesIfNull()

        // Media attachments become render entities relative to the current instance; an empty list
        // means no photo area at all.
        val photoImageList = MstRenderDelegate.convertToRenderMediaEntities(status, parentRenderer.instanceName)
        if (photoImageList.isEmpty()) {
            holder.hidePhotoArea()
            return
        }

        // Size depends on the attachment count. With singlePhotoSizePercent at 100, a single image
        // renders at 50 percent, while two or more images use multiPhotoSizePercent unchanged.
        val photoSizePercent = if (photoImageList.size >= 2) {
            // 2枚以上
            TPConfig.multiPhotoSizePercent.value
        } else {
            // 1枚の場合は半分
            TPConfig.singlePhotoSizePercent.value / 2
        }

        // 画像サイズ0%ではサムネイル非表示
        if (photoSizePercent <= 0) {
            holder.hidePhotoArea()
            return
        }

        val areaWidth = parentRenderer.pictureAreaWidth
        // Computes one spec per image slot from the media list, the configured layout type and the
        // available width. Slots beyond what the layout uses come back null.
        val layout = PictureAreaLayoutAdjustor.adjust(
            photoImageList, TPConfig.thumbnailLayoutTypeValue, areaWidth
        )
        // Blurred when the user blurs all images, or when the post is marked sensitive and the
        // sensitive-blur option is on.
        val displayAsBlur = TPConfig.displayAllImagesAsBlur.value || (status.isSensitive && TPConfig.displaySensitiveImagesAsBlur.value)
        holder.photoImages.forEachIndexed { index, viewHolderOfImageView ->
            val spec = layout.imageViewSpecs[index]
            // Slots without a spec are hidden, including their video marker, so stale thumbnails
            // from a recycled row do not stay visible.
            if (spec == null) {
                viewHolderOfImageView.photoImage.visibility = View.GONE
                viewHolderOfImageView.videoMark.visibility = View.GONE
            } else {
                viewHolderOfImageView.photoImage.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded)
                // Each visible slot gets its own renderer carrying the full media list and its
                // index, drawn at the width and height the layout computed.
                PictureAreaRenderer(
                    parentRenderer, listId,
                    viewHolderOfImageView.photoImage, viewHolderOfImageView.videoMark,
                    holder, photoImageList, index, screenName, photoSizePercent, displayAsBlur
                ).render(spec.width, spec.height)
            }
        }
    }

    /**
     * Builds the footer line of a status as one spannable: edited marker, emoji reactions, reply
     * count, bookmark, favourites, then source app and reply target. The line is hidden when the
     * result is empty.
     */
    private fun renderEmojiReactionFavoriteSourceLineText(status: Status, holder: TimelineAdapterViewHolder) {
        val builder = SpannableStringBuilder()
        val aMstActivity = mActivity

        // The edited marker ends with a newline so the reactions and counts start on their own
        // line below it.
        if (config.showEditedHistoryInfo && status.isEdited) {
            val iconRange = builder.appendWith(" ")
            iconRange.iconicFontDrawableIcon(
                mActivity,
                TPIcons.editedTweet.icon,
                theme.dateTextColor,
                FontSize.listDateSize - 1,
                emojiHelper
            )

            builder.append(aMstActivity.getString(R.string.edited)).append("\n")
        }
        // リアクション
        renderEmojiReactions(status, builder)

        // 数値表示フラグ
        val hideNumbers = if (config.myUserId.rawValue == status.account?.id) {
            TPConfig.hideMyNumbers
        } else {
            TPConfig.hideOtherNumbers
        }.value

        // ステータス（返信数と⭐、あとブクマ）
        val repliesCount = status.repliesCount
        // The reply icon and count only appear for a positive count, drawn one size smaller and
        // slightly raised to match the date text.
        if (!hideNumbers && repliesCount > 0L) {
            val iconRange = builder.appendWith(" ")
            iconRange.iconicFontDrawableIcon(
                mActivity,
                EntypoIcon.COMMENT,
                theme.dateTextColor,
                FontSize.listDateSize - 1,
                emojiHelper
            )
            builder.appendWith("$repliesCount ")
                .absoluteSize(mActivity, FontSize.listDateSize - 1)
                .foregroundColor(theme.dateTextColor)
                .superscript(0.08)
        }
        // The bookmark icon is shown whenever the viewer bookmarked the post, regardless of the
        // hide-numbers setting, because it carries no number.
        if (status.isBookmarked) {
            val icon = IconWithColor(EntypoIcon.BOOKMARK, theme.dateTextColor)
            val iconRange = builder.appendWith(" ")
            iconRange.iconicFontDrawableIcon(
                mActivity,
                icon.icon,
                icon.color,
                FontSize.listDateSize - 1,
                emojiHelper
            )
        }
        val favouritesCount = status.favouritesCount
        // A star is shown when the viewer favourited the post or anyone did. It is filled only for
        // the viewer's own favourite, so with 0 favourites and not favourited nothing is drawn.
        if (!hideNumbers && (status.isFavourited || favouritesCount > 0L)) {
            val icon = if (status.isFavourited) {
                IconWithColor(EntypoIcon.STAR, theme.dateTextColor)
            } else {
                IconWithColor(EntypoIcon.STAR_EMPTY, theme.dateTextColor)
            }
            val iconRange = builder.appendWith(" ")
            iconRange.iconicFontDrawableIcon(
                mActivity,
                icon.icon,
                icon.color,
                FontSize.listDateSize - 1,
                emojiHelper
            )
            // When the count is zero (a favourited post still reporting 0), a plain space stands
            // in for the number to keep spacing.
            if (favouritesCount > 0L) {
                builder
                    .appendWith("$favouritesCount")
                    .absoluteSize(mActivity, FontSize.listDateSize - 1)
                    .foregroundColor(theme.dateTextColor)
                    .superscript(0.08)
            } else {
                builder.append(" ")
            }
        }

        // ソースアプリ名
        val sourceAppText = StringBuilder()
        val sourceName = status.application?.name
        // The application name is only shown when enabled and non-empty; a post without
        // application data contributes nothing here.
        if (TPConfig.showSourceApp.value && sourceName != null && sourceName.isNotEmpty()) {
            sourceAppText.append(aMstActivity.getString(R.string.source_from, sourceName))
        }
        val inReplyToAccountId = status.inReplyToAccountId
        if (inReplyToAccountId != null) {
            // For a self-reply the author's own acct is used. Otherwise the target is looked up
            // among the mentions, and when no mention matches, the result stays null and the reply
            // label is skipped.
            val screenName =
                if (status.account?.id == inReplyToAccountId) {
                    "@" + status.account?.acct
                } else {
                    status.mentions
                        .firstOrNull { it.id == inReplyToAccountId }
                        ?.let { "@" + it.acct }
                }
            if (screenName != null) {
                if (sourceAppText.isNotEmpty()) {
                    sourceAppText.append(" ")
                }
                sourceAppText.append(aMstActivity.getString(R.string.reply_to, screenName))
            }
        }
        if (sourceAppText.isNotEmpty()) {
            // A space separates the source text from earlier content only when something was
            // already appended.
            builder.append(if (builder.isNotEmpty()) " " else "")
                .appendWith(sourceAppText.toString())
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)
        }

        // 末尾の改行は削除
        if (builder.isNotEmpty() && builder[builder.length - 1] == '\n') {
            builder.delete(builder.length - 1, builder.length)
        }

        // テキスト表示
        val textView = holder.binding.favoriteSourceLineText
        // Set on every bind, so a recycled row never keeps a previous status's text or visibility.
        textView.textSize = FontSize.listDateSize - 1
        textView.text = builder
        textView.visibility = if (builder.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Appends emoji reactions to the footer, either cut to the default limit or in full with the
     * add-reaction option decided by instance capabilities.
     */
    private fun renderEmojiReactions(
        status: Status,
        builder: SpannableStringBuilder,
    ) {
        // The per-status action URL is built from the status id and handed to the reaction
        // renderer for every reaction span.
        val reactionTootUrl =
            "https://www.app.example/emoji-reaction-direct-action/?statusId=${status.id}"

        val defaultDisplayLimit = TPConfig.emojiReactionsDefaultDisplayLimit.value
        // The fragment may track which statuses were expanded to show all reactions. Fragments
        // that do not implement the interface are treated as not expanded.
        val isShowAllReactions = (mFragment as? MoreEmojiReactionsButtonSupportFragmentInterface)
            ?.isShowAllReactions(status.id) ?: false

        val hideNumbers = if (parentRenderer.config.myUserId.rawValue == status.account?.id) {
            TPConfig.hideMyNumbers
        } else {
            TPConfig.hideOtherNumbers
        }.value

        // With 12 reactions and a limit of 10 on a non-expanded status, only the first branch
        // runs: the limit is passed, adding reactions is off and the following flag is true.
        if (status.emojiReactions.count() > defaultDisplayLimit && !isShowAllReactions) {
            emojiReactionRenderer.renderEmojiReactions(
                builder, reactionTootUrl, status.emojiReactions, defaultDisplayLimit, status.emojis,
                false,
                true,
                hideNumbers,
            )
        } else {
            // Adding reactions is only offered when the instance supports emoji reactions at all
            // and the status can still accept more.
            val checker = MstInstanceCompatChecker(logger, parentRenderer.mInstanceInfo)
            val isAddEmojiReactionsEnabled =
                checker.canEmojiReaction && checker.isAbleToAddMoreEmojiReactions(status)

            emojiReactionRenderer.renderEmojiReactions(
                builder, reactionTootUrl, status.emojiReactions, null, status.emojis,
                isAddEmojiReactionsEnabled,
                false,
                hideNumbers,
            )
        }
    }

    // リツイートの場合
    private fun renderForRT(holder: TimelineAdapterViewHolder, data: ListData, status: Status): Boolean {
        // Check mute
        if (config.enableMute) {
            // Uses the boost-specific mute check; any result other than None hides the row and
            // reports it as not rendered.
            val result = muteChecker.isMuteBT(status, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
            if (result != MuteCheckResult.None) {
                // ミュート！
                holder.mute()
                return false
            }
        }

        val userStatus = status.account
        // Non-null is asserted; render() only sends statuses here after isBoost(), and a boost
        // without a reblog would throw here.
        val rebloggedStatus = status.reblog!!

        //--------------------------------------------------------------------------
        // 1行目（名前+投稿日時）
        //--------------------------------------------------------------------------
        // リツイートバー以外の出力処理（本体）
        if (!renderForStatusLine(
                data,
                data.readStatus != ListData.ReadStatus.Read,
                data is MstStatusListData && data.pinnedToot,
                rebloggedStatus, holder
            )
        ) {
            return false
        }

        //--------------------------------------------------------------------------
        // リツイートバーの内容表示
        //--------------------------------------------------------------------------
        @Suppress("LocalVariableName")
        val ComposeView = if (TPConfig.showRTOnTop.value) {
            holder.binding.bottomRTAreaComposeView.visibility = View.GONE
            holder.binding.topRTAreaComposeView
        } else {
            holder.binding.topRTAreaComposeView.visibility = View.GONE
            holder.binding.bottomRTAreaComposeView
        }
        ComposeView.visibility = View.VISIBLE
        // Disposing on view-tree lifecycle destruction keeps the composition alive across rebinds
        // of the same recycled view.
        ComposeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        ComposeView.setContent {
            MaterialTheme(
                Theme.currentTheme.myComposeTheme,
            ) {
                // The own/other choice is made against the booster's account, while the count
                // shown is the boosted post's reblog count.
                val hideNumbers = if (config.myUserId.rawValue == status.account?.id) {
                    TPConfig.hideMyNumbers
                } else {
                    TPConfig.hideOtherNumbers
                }.value

                // Only the on-top layout gets the left indent and bottom gap that separate the
                // boost line from the header below it.
                val modifier =
                    if (TPConfig.showRTOnTop.value) {
                        Modifier.padding(
                            start = parentRenderer.rtLeftPadding,
                            top = 0.dp, end = 0.dp, bottom = 6.dp
                        )
                    } else {
                        Modifier.padding()
                    }
                Box(modifier = modifier) {
                    // Receives the booster's account, so the line shows who boosted rather than
                    // the original author.
                    MstBoostLine(
                        parentRenderer.mAccountIdWIN.instanceName,
                        !hideNumbers,
                        userStatus,
                        rebloggedStatus.reblogsCount,
                        emojiHelper,
                    )
                }
            }
        }

        // ラップされたビューを再レイアウトする
        val wrappedView = ComposeView.getChildAt(0)
        wrappedView?.requestLayout()

        return true
    }

    /**
     * Renders everything except the boost line, in a fixed order. It returns false only when the
     * status has no account, before anything has been drawn.
     */
    private fun renderForStatusLine(
        data: ListData,
        bold: Boolean,
        pinnedToot: Boolean,
        status: Status,
        holder: TimelineAdapterViewHolder,
    ): Boolean {
        val userStatus = status.account ?: return false
        // アイコンイメージ
        // ラベルがある場合はその色でカバー表示
        rendererDelegate.renderLeftColorLabelIndicator(
            parentRenderer.mAccountIdWIN.instanceName,
            userStatus.id,
            holder.binding.leftColorLabelIndicator
        )
        // The author avatar is drawn at the configured thumbnail size; the reply avatar further
        // down uses half of it.
        parentRenderer.___prepareIconImageViewForMastodon(
            holder.binding.thumbImage,
            userStatus,
            TPConfig.thumbnailSizeDip.value
        )

        // reply
        val inReplyToAccountId = status.inReplyToAccountId
        // The tag records which account the small reply avatar belongs to. The async path compares
        // against it later, so it has to be set before any branch.
        if (TPConfig.showReplyUserThumbnail.value && inReplyToAccountId != null) {
            holder.binding.replyUserThumbIcon.tag = inReplyToAccountId
            rendererDelegate.setReplyUserIconMargin(holder.binding.replyUserThumbIcon)
            // A cache hit draws the reply avatar immediately; a miss falls through to a delayed
            // network lookup.
            val replyUserStatus = FediverseDBCache.sMstUserCacheByUserId.get(inReplyToAccountId)
            if (replyUserStatus != null) {
                parentRenderer.___prepareIconImageViewForMastodon(holder.binding.replyUserThumbIcon, replyUserStatus, TPConfig.thumbnailSizeDip.value / 2)
            } else {
                // Runs in the holder's job so cancelling that job stops the lookup. The icon is
                // made invisible rather than gone so the layout does not jump while waiting.
                parentRenderer.lifecycleOwner.lifecycleScope.launch(Dispatchers.Main + holder.job) {
                    holder.binding.replyUserThumbIcon.visibility = View.INVISIBLE
                    delay(300L) // 300ms待つ
                    logger.dd { "返信ユーザー取得[$inReplyToAccountId]" }
                    // The repository call runs off the main thread; the result is applied back on
                    // Main.
                    val replyTargetUser = withContext(Dispatchers.Default) {
                        MstUserRepository(
                            logger,
                            parentRenderer.mAccountIdWIN
                        ).getAsync(inReplyToAccountId)
                    }
                    val iconImageView = holder.binding.replyUserThumbIcon
                    if (replyTargetUser != null) {
                        // If the holder was rebound to another status during the delay or the
                        // fetch, its tag no longer matches and the fetched avatar is discarded.
                        if (inReplyToAccountId == iconImageView.tag) {
                            logger.dd { "render[$inReplyToAccountId]" }
                            parentRenderer.___prepareIconImageViewForMastodon(iconImageView, replyTargetUser, TPConfig.thumbnailSizeDip.value / 2)
                        } else {
                            // 別の画像が設定されていれば何もしない
                            logger.dd { "another tag[$inReplyToAccountId]" }
                        }
                    } else {
                        // 返信ユーザー情報の取得に失敗
                        logger.ww("not found[$inReplyToAccountId]")
                        // A failed lookup only hides the icon when the holder still belongs to the
                        // same reply target.
                        if (inReplyToAccountId == iconImageView.tag) {
                            iconImageView.visibility = View.GONE
                        }
                    }
                }
            }
        } else {
            // Clearing the tag makes any lookup still in flight for this holder drop its result.
            holder.binding.replyUserThumbIcon.tag = null
            holder.binding.replyUserThumbIcon.visibility = View.GONE
        }

        // Pinned toot
        renderPinnedTootText(holder, pinnedToot)

        // 1行目タイトル（表示名+スクリーンネーム）
        parentRenderer.___prepareNameLineTextForMastodon(bold, userStatus, holder, pinnedToot)

        // 投稿日時＋投稿元のライン
        holder.binding.dateText.let { textView ->
            textView.visibility = View.VISIBLE
            textView.textSize = FontSize.listDateSize
            textView.setTextColor(theme.dateTextColor.value)

            val ssb = SpannableStringBuilder()
            mstRendererDelegate.appendMastodonVisibilityIconAndDate(ssb, status)

            textView.text = ssb
        }


        // テキスト表示
        val isMine = userStatus.id == config.myUserId.rawValue
        holder.binding.bodyText.let { textView ->
            textView.visibility = View.VISIBLE
            textView.textSize = FontSize.listTitleSize

            // The shared flag is reset for every status, so a mention of the viewer from a
            // previous row does not carry over. It is only true for other people's posts that
            // mention the viewer's id.
            parentRenderer.mTweetForMe = false
            if (!isMine) {
                parentRenderer.mTweetForMe = status.mentions.any { it.id == config.myUserId.rawValue }
            }
            parentRenderer.applyColor(isMine, textView, bold)
            val content = rendererDelegate.getMastodonContent(status.content, parentRenderer.mInstanceInfo)
            parentRenderer.setHtmlTextWithSpansForMastodon(textView, content, status.emojis, null, status.hasQuote)
        }

        // 本文&投票が長い場合の「すべて表示」ボタン
        val isHideBodyText = status.spoilerText.isNotEmpty()
        rendererDelegate.prepareShowMoreButtonOfBodyText(
            parentRenderer.config.initialMaxLinesOfBodyText,
            holder.binding.bodyText,
            holder.binding.showMoreBodyButton,
            mFragment,
            data.id,
            isHideBodyText,
            holder.currentPosition
        )

        // vote
        val poll = status.poll
        // The poll is drawn as text inside the poll area, one size below the body text and sized
        // to the picture-area width. Without a poll both the rule and the text are hidden.
        if (poll != null) {
            holder.binding.voteAreaBorder.visibility = View.VISIBLE // 罫線

            holder.binding.voteText.let { textView ->
                textView.visibility = View.VISIBLE
                val ssb = SpannableStringBuilder()
                val areaWidth = parentRenderer.pictureAreaWidth
                val pollsRenderer = MstPollsRenderer(parentRenderer)
                val fontSize = FontSize.listTitleSize - 1
                pollsRenderer.appendPollsAsText(
                    mActivity, ssb, poll, theme, emojiHelper,
                    areaWidth,
                    fontSize
                )
                // Failures while applying the poll text are logged and swallowed so the rest of
                // the row still renders.
                try {
                    textView.setLinkTextColor(theme.urlColor.value)
                    textView.textSize = fontSize
                    textView.text = ssb
                } catch (e: Throwable) {
                    logger.w(e)
                }
            }
        } else {
            holder.binding.voteAreaBorder.visibility = View.GONE // 罫線
            holder.binding.voteText.visibility = View.GONE
        }

        // 絵文字リアクション追加
        renderEmojiReactionFavoriteSourceLineText(status, holder)

        // content warnings
        val isShowSpoilerText = parentRenderer.renderContentWarning(isHideBodyText, holder, data.id) {
            val spoilerText = holder.binding.spoilerText
            parentRenderer.setHtmlTextWithSpansForMastodon(spoilerText, status.spoilerText, status.emojis, null, false)
            parentRenderer.applyColor(isMine, spoilerText, bold)
        }
        if (isShowSpoilerText) {
            holder.binding.bodyText.visibility = View.VISIBLE
        } else {
            holder.binding.bodyText.visibility = View.GONE
        }

        // 画像(1枚分)
        __preparePhotoAreaForMastodon(status.id, status, holder, userStatus.acct)

        // リンク情報
        renderLinkArea(status, holder)

        // 引用
        quoteTootAreaRenderer.renderQuoteTootArea(bold, status, holder)

        return true
    }

    /**
     * Shows the link preview card only when it is enabled, no media thumbnail is visible, the
     * status has a card and no quote is shown.
     */
    private fun renderLinkArea(
        status: Status,
        holder: TimelineAdapterViewHolder,
    ) {
        val card = status.card
        if (TPConfig.showLinkArea.value &&
            holder.binding.photoImage1.visibility == View.GONE &&
            card != null &&
            status.quote == null // 引用トゥート表示時はエリア非表示
        ) {
            holder.showLinkImageTextArea(true)

            // イメージ情報準備
            val photoImageList = mutableListOf<RenderMediaEntity>()
            logger.dd { "card: $card" }
            val imageUrl = card.image
            if (imageUrl != null) {
                // The card image, if any, becomes a single web media entity. Its size is only
                // known when the card gives both width and height.
                photoImageList.add(
                    RenderMediaEntity(
                        imageUrl, imageUrl,
                        RenderMediaEntity.Type.Web,
                        if (card.width != null && card.height != null) {
                            RenderMediaEntity.Size(card.width!!, card.height!!)
                        } else null,
                        card.title,
                        card.blurhash,
                        TPConfig.displayAllImagesAsBlur.value
                    )
                )
            }
            // A card URL that parses as a Twitter status gives a screen name, which changes the
            // thumbnail percent, the caption and the text height below.
            val twitterScreenName = TwitterUrlUtil.extractScreenNameFromStatusUrl(card.url)
            val isTwitterScreenNameExists = twitterScreenName != null

            // サムネイル描画
            val urlImage = holder.binding.linkUrlImage
            run {
                holder.setDummyUrlTagIfNull(urlImage, 1001)
                // Width example: an 800px area minus 14dp (about 42px at 3x) is 758px. At 50
                // percent that is 379px wide, and 379/16 = 23, times 9 gives 207px high. Integer
                // division makes the height slightly under 16:9.
                val imageWidth = parentRenderer.pictureAreaWidth - TkUtil.dipToPixel(mActivity, 14)
                val sizePercent = TPConfig.linkThumbnailSizePercent.value
                // A percent of 0 is treated as 100 for the layout sizes, but the thumbnail is then
                // hidden by the next check.
                val adjustedImageWidth = (imageWidth * (if (sizePercent == 0) 100 else sizePercent) / 100.0).toInt()
                val adjustedImageHeight = adjustedImageWidth / 16 * 9
                holder.binding.linkUrlBorder.updateLayoutParams<ViewGroup.LayoutParams> {
                    width = adjustedImageWidth
                }
                urlImage.updateLayoutParams<ViewGroup.LayoutParams> {
                    width = adjustedImageWidth
                    height = adjustedImageHeight
                }

                if (sizePercent <= 0) {
                    // サムネイルなし設定
                    urlImage.visibility = View.GONE
                } else {
                    // サムネイルあり
                    if (photoImageList.isNotEmpty()) {
                        urlImage.visibility = View.VISIBLE
                        val acct = status.account?.acct ?: ""
                        logger.dd(
                            "リンク先の画像描画[@$acct][${imageUrl}] ",
                            "tag[${urlImage.tag}], visibility[${TkUtil.visibilityToText(urlImage.visibility)}]"
                        )
                        val displayAsBlur = TPConfig.displayAllImagesAsBlur.value
                        // The Twitter case draws at 80 percent, everything else at 100; the image
                        // is always blurred or not according to the global blur setting only.
                        PictureAreaRenderer(
                            parentRenderer, status.id,
                            urlImage, null, holder,
                            photoImageList, 0, acct, if (isTwitterScreenNameExists) 80 else 100,
                            displayAsBlur
                        ).render(adjustedImageWidth, adjustedImageHeight)
                    } else {
                        // イメージなし
                        urlImage.visibility = View.GONE
                    }
                }
            }

            // グレーテキスト
            logger.dd { "card: title[${card.title}], url[${card.url}], twitterScreenName[${twitterScreenName}]" }
            holder.binding.linkUrlText.let { textView ->
                val ssb = SpannableStringBuilder()

                // For Twitter links the title loses its trailing " on Twitter", followed by the
                // screen name in date color and the description on a second line at 90 percent
                // size.
                if (isTwitterScreenNameExists) {
                    // Twitter URLの場合はタイトルとTwitterのユーザー名を表示する
                    ssb.append(card.title.removeSuffix(" on Twitter"))
                    ssb.appendWith(" @$twitterScreenName")
                        .foregroundColor(theme.dateTextColor)
                    ssb.append("\n")
                    ssb.appendWith(card.description).relativeSize(0.9f)
                } else {
                    // タイトル
                    ssb.append(card.title)
                    // The description is only added for other links when no thumbnail is visible,
                    // which leaves the text room the image would take.
                    if (urlImage.visibility == View.GONE) {
                        // 画像表示されていない場合は説明文を表示
                        if (card.description.isNotEmpty()) {
                            ssb.append("\n").appendWith(card.description).relativeSize(0.9f)
                        }
                    }
                }

                textView.text = ssb
                val fontSize = FontSize.listTitleSize * 0.85f
                textView.textSize = fontSize
                textView.setBackgroundColor(0x909090)
                textView.setTextColor(theme.readTextColor.value)
                val borderMargin = TkUtil.dipToPixel(mActivity, 8)
                // The height is reserved for a fixed number of lines: 4.5 lines with 3 max lines
                // for Twitter, 3.5 with 2 otherwise. At a 12sp font, 3.5 lines is 42sp converted
                // to pixels, plus an 8dp border margin.
                val minHeightLines = if (isTwitterScreenNameExists) {
                    textView.maxLines = 3
                    4.5f
                } else {
                    textView.maxLines = 2
                    3.5f
                }
                textView.updateLayoutParams<ViewGroup.LayoutParams> {
                    val textHeight = (TkUtil.spToPixel(mActivity, fontSize) * minHeightLines).toInt()
                    height = textHeight + borderMargin
                }
            }
        } else {
            holder.showLinkImageTextArea(false)
        }
    }

    /**
     * Shows or hides the pinned label above the header; the label uses Mastodon wording and a pin
     * icon.
     */
    private fun renderPinnedTootText(
        holder: TimelineAdapterViewHolder,
        pinnedToot: Boolean,
    ) {
        if (pinnedToot) {
            val ssb = SpannableStringBuilder()
            val fontSize = FontSize.listDateSize + 1
            rendererDelegate.addIcon(ssb, TPIcons.pinnedTweet, "pin", fontSize)
            ssb
                .appendWith(SSUtil.replaceToMastodonStyle(mActivity, R.string.pinned_tweet))
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.readTextColor)

            val textView = holder.binding.pinnedTweetLineText

            // 左端をシフトする
            val layoutParams = textView.layoutParams as ViewGroup.MarginLayoutParams
            // The base margin converts the icon font size, treated as dp, to pixels. The delegate
            // then adjusts it for the thumbnail position so the label lines up with the name.
            val leftMarginBase = TkUtil.dipToPixel(mActivity, fontSize).toInt()
            layoutParams.leftMargin = rendererDelegate.calcThumbnailShiftLeftMargin(leftMarginBase)
            textView.layoutParams = layoutParams

            textView.visibility = View.VISIBLE
            textView.textSize = FontSize.listDateSize
            textView.text = ssb
        } else {
            holder.binding.pinnedTweetLineText.visibility = View.GONE
        }
    }

    /**
     * Puts the reblog count and optional follow counts in the bottom compose slot under the
     * reactions, always hiding the top slot.
     */
    private fun renderRetweetFollowCountLine(
        holder: TimelineAdapterViewHolder, status: Status
    ) {

        // 数値表示フラグ
        val hideNumbers = if (config.myUserId.rawValue == status.account?.id) {
            TPConfig.hideMyNumbers
        } else {
            TPConfig.hideOtherNumbers
        }.value

        run {
            // リアクションの下に移動
            holder.binding.topRTAreaComposeView.visibility = View.GONE
            holder.binding.bottomRTAreaComposeView.visibility = View.VISIBLE

            holder.binding.bottomRTAreaComposeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            holder.binding.bottomRTAreaComposeView.setContent {
                MaterialTheme(
                    Theme.currentTheme.myComposeTheme,
                ) {
                    // Hidden numbers are passed as a 0 count. The account is only passed when
                    // follow counts are enabled, otherwise null.
                    MstFollowCountLine(
                        if (hideNumbers) 0L else status.reblogsCount,
                        if (config.showFollowCount) status.account else null,
                    )
                }
            }

            // ラップされたビューを再レイアウトする
            val wrappedView = holder.binding.bottomRTAreaComposeView.getChildAt(0)
            wrappedView?.requestLayout()
        }
    }

    /**
     * Entry point for one row: i is the adapter position used to load nearby records when the
     * status is not cached. It returns false after hiding the row when nothing was drawn.
     */
    fun render(
        i: Int,
        holder: TimelineAdapterViewHolder,
        data: ListData,
    ): Boolean {
        // The shared cache is keyed by the list item id. A miss triggers a batch load of this row
        // and its neighbours, and if that still finds nothing the row is muted.
        var status: Status? = FediverseDBCache.sMstStatusCache.get(data.id)
        if (status == null) {

            // ステータスが取得できるまで先読み
            status = loadRawRecordWithAroundRecords(i)
            if (status == null) {
                holder.mute()
                return false
            }
        }
        // check RT
        return if (status.isBoost()) {
            // Boosts are dropped entirely when boosts are disabled, before any mute check.
            if (config.disableRetweets) {
                holder.mute()
                false
            } else {
                renderForRT(holder, data, status)
            }
        } else {
            // RTでないときの表示(リプライ表示を含む)
            renderForStatus(holder, data, status)
        }
    }

    // 周辺のレコードと一緒に読み込む
    private fun loadRawRecordWithAroundRecords(i: Int): Status? {
        // The predicate tells the parent which ids are already cached so they can be skipped; a
        // null result means there is nothing to load and the row ends up muted.
        val aroundIds = parentRenderer.getAroundIds(i) { id -> FediverseDBCache.sMstStatusCache.get(id) != null }
                ?: return null

        val id = parentRenderer.items[i].id
        // Loads by the id at position i, which assumes i indexes the parent's items.
        val status = rawDataRepository.loadMstStatuses(logger, id, aroundIds, FediverseDBCache.sMstStatusCache)
        return status
    }

    /**
     * Renders an ordinary post or reply: mute check, common body, then the count line in the
     * bottom slot.
     */
    fun renderForStatus(
        holder: TimelineAdapterViewHolder,
        data: ListData,
        status: Status
    ): Boolean {
        // Check mute
        if (config.enableMute) {
            // Uses the post-specific mute check; any match hides the row and returns false before
            // anything is drawn.
            val result = muteChecker.isMuteToot(status, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
            if (result != MuteCheckResult.None) {
                // ミュート！
                holder.mute()
                return false
            }
        }

        //------------------------------------------------------------------------------
        // 1行目（名前+投稿日時）
        //------------------------------------------------------------------------------
        // リツイートバー以外の出力処理（本体）
        if (!renderForStatusLine(
                data,
                data.readStatus != ListData.ReadStatus.Read,
                data is MstStatusListData && data.pinnedToot || status.pinned == true,
                status, holder
            )
        ) {
            return false
        }

        // Runs after the body, because it takes over the bottom compose slot that a previous boost
        // binding of this recycled holder may have filled.
        renderRetweetFollowCountLine(holder, status)

        return true
    }
}
