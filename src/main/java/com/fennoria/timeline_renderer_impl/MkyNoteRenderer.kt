/*
 * Renders Misskey notes, renotes, favorites and user-reaction records into recycled timeline rows,
 * taking the activity, fragment, settings, theme, logger and helpers from the parent
 * TimelineRenderer. Each public entry point looks its record up in the shared FediverseDBCache,
 * falls back to a repository load that also passes the ids around the row, and mutes the row when
 * nothing comes back. renderNoteIn sends renotes to renderForRenote and everything else to
 * renderForNote; both run the mute check and then renderForNoteLine, which fills the header, date,
 * body, poll, reaction line, CW, photo and quote areas. Each path then fills one of the two
 * Compose RT rows and hides the other. Most false results come right after holder.mute();
 * renderForNoteLine also returns false, without muting, when the note has no user.
 */
package com.fennoria.timeline_renderer_impl

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.colorAsARGB
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.loadMkyFavorites
import com.fennoria.core_fediverse.listdata.loadMkyNotes
import com.fennoria.core_fediverse.listdata.loadMkyUserReactions
import com.fennoria.core_fediverse.presenter.MkyRenderDelegate
import com.fennoria.core_fediverse.repository.MkyUserRepository
import com.fennoria.core_fediverse.util.MkyMuteChecker
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_api.MoreEmojiReactionsButtonSupportFragmentInterface
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.compose.MkyRenoteLine
import com.fennoria.timeline_renderer_impl.compose.MkySimpleRenoteLine

import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class MkyNoteRenderer(private val parentRenderer: TimelineRenderer) : KoinComponent {
    /**
     * Koin's inject resolves on first access, so reading logger here works even though logger is
     * declared further down.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * Built on first use, so rows without a quote area never create the quote renderer.
     */
    private val quoteAreaRenderer by lazy {
        MkyQuoteAreaRenderer(parentRenderer)
    }
    private val mActivity = parentRenderer.mActivity
    private val mFragment = parentRenderer.mFragment
    private val config = parentRenderer.config
    private val logger = parentRenderer.logger
    private val theme = parentRenderer.theme
    /**
     * Each note renderer has its own mute checker; it is used for both plain notes and renotes.
     */
    private val muteChecker = MkyMuteChecker(logger)
    private val rendererDelegate = parentRenderer.rendererDelegate
    /**
     * Created lazily on the first reaction line; it draws into the builder that
     * renderEmojiReactions passes in.
     */
    private val emojiReactionRenderer by lazy {
        EmojiReactionRenderer(parentRenderer, true)
    }
    private val emojiHelper = parentRenderer.emojiHelper

    /**
     * Fills the holder's photo slots for one note. forTag is the note id from renderForNoteLine.
     * doNotUseTwitterStyleLayout gets that method's showThisStatus flag, which feeds only the blur
     * decision.
     */
    private fun __preparePhotoAreaForMisskey(
        forTag: String,
        status: Note,
        holder: TimelineAdapterViewHolder,
        statusUserScreenName: String,
        doNotUseTwitterStyleLayout: Boolean,
    ) {
        // Runs before either early return, so the photo images have their placeholder url tags
        // even when the area ends up hidden.
        holder.setDummyUrlTagsToPhotoImagesIfNull()

        // 画像取得
        val list = MkyRenderDelegate.convertToRenderMediaEntities(status, parentRenderer.instanceName)

        // A note without media hides the whole area and skips the layout work.
        if (list.isEmpty()) {
            // no media
            holder.hidePhotoArea()
            return
        }

        // 1枚なら設定値の半分、複数枚は設定値
        var imageRate =
                if (list.size >= 2) (TPConfig.multiPhotoSizePercent.value as Int) else (TPConfig.singlePhotoSizePercent.value as Int / 2)
        // A single image uses half of its setting, with integer division: 80 gives 40, and 1 gives
        // 0. Two or more images use the multi-photo setting unchanged. A result of zero or below
        // lands here, so nothing is laid out or loaded.
        if (imageRate <= 0) {
            // important! NOT pre-load image because of "image saving rate" = 0%!
            holder.hidePhotoArea()
            return
        }

        val pictureAreaWidth = parentRenderer.pictureAreaWidth
        // Works out how big each slot should be from the media list, the configured layout type
        // and the width the parent renderer reports for the picture area.
        val layout = PictureAreaLayoutAdjustor.adjust(
            list,
            TPConfig.thumbnailLayoutTypeValue,
            pictureAreaWidth
        )

        // Walks the holder's fixed set of photo slots, not the media list, so slots that the
        // layout leaves empty are visited as well.
        for ((index, target) in holder.photoImages.withIndex()) {
            val spec = layout.imageViewSpecs[index]
            // A slot with no spec has both its image and its video mark hidden. A holder reused
            // from a note with more images then shows no extra slots.
            if (spec == null) {
                target.photoImage.visibility = View.GONE
                target.videoMark.visibility = View.GONE
                continue
            }

            target.photoImage.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded)
            // センシティブメディアの隠蔽
            val shouldHideImages = (TPConfig.displayAllImagesAsBlur.value as Boolean) ||
                    ((list[index].sensitive == true || doNotUseTwitterStyleLayout.not()) &&
                            (TPConfig.displaySensitiveImagesAsBlur.value as Boolean))
            // Images blur when the blur-all setting is on. Otherwise they blur when the
            // sensitive-blur setting is on and the media is sensitive or the flag is false. So
            // while a CW hides the body, every image blurs as long as sensitive-blur is enabled.
            PictureAreaRenderer(
                parentRenderer,
                forTag,
                target.photoImage,
                target.videoMark,
                holder,
                list,
                index,
                statusUserScreenName,
                imageRate,
                shouldHideImages,
            ).render(spec.width, spec.height)
        }
    }

    /**
     * Used when the note cache misses. The predicate tells getAroundIds which ids are already
     * cached. A null from getAroundIds ends the lookup with null, and the row's id plus the ids
     * around it go to the repository together with the note cache.
     */
    private fun loadRawRecordWithAroundRecords(i: Int): Note? {
        val aroundIds = parentRenderer.getAroundIds(i) {
            FediverseDBCache.sMkyNoteCache.get(it) != null
        } ?: return null
        val data = parentRenderer.items[i]

        return rawDataRepository.loadMkyNotes(logger, data.id, aroundIds, FediverseDBCache.sMkyNoteCache)
    }

    /**
     * Same lookup as for notes, but against the favorite cache and the favorite loader.
     */
    private fun loadRawRecordWithAroundRecordsForFavorite(i: Int): IFavoritesResponse? {
        val aroundIds = parentRenderer.getAroundIds(i) {
            FediverseDBCache.sMkyFavoriteCache.get(it) != null
        } ?: return null
        val data = parentRenderer.items[i]

        return rawDataRepository.loadMkyFavorites(logger, data.id, aroundIds, FediverseDBCache.sMkyFavoriteCache)
    }

    /**
     * Same lookup again, against the user-reaction cache and its loader.
     */
    private fun loadRawRecordWithAroundRecordsForUserReaction(i: Int): UsersReactionsResponse? {
        val aroundIds = parentRenderer.getAroundIds(i) {
            FediverseDBCache.sMkyUserReactionCache.get(it) != null
        } ?: return null
        val data = parentRenderer.items[i]

        return rawDataRepository.loadMkyUserReactions(logger, data.id, aroundIds, FediverseDBCache.sMkyUserReactionCache)
    }

    /**
     * For each mentioned user id with no entry in the user cache, starts a background fetch so the
     * row can be drawn again later with that user known.
     */
    private fun prepareMentions(
        note: Note,
        holder: TimelineAdapterViewHolder
    ) {
        // ユーザ情報がないメンションのフェッチ
        note.mentions?.forEach { mention ->
            if (FediverseDBCache.sMkyUserCacheByUserId.get(mention) == null) {
                // 無い場合はフェッチ
                parentRenderer.lifecycleOwner.lifecycleScope.launch(Dispatchers.Main + holder.job) {
                    // The existing wait runs before the IO fetch; each missing mention gets its
                    // own coroutine and its own wait.
                    delay(300) // 少し待ってから取得する
                    logger.dd { "返信ユーザー取得[$mention]" }
                    // The network lookup runs on the IO dispatcher, and the result comes back to
                    // Main for the redraw request.
                    val user = withContext(Dispatchers.IO) {
                        MkyUserRepository(logger, parentRenderer.mAccountIdWIN).getAsync(mention)
                    }
                    // On success, asks the fragment's view model to report a list change so the
                    // row is bound again. This only happens when the fragment implements
                    // LegacyTimelineFragmentInterface; otherwise the user is fetched but no redraw
                    // is asked for.
                    if (user != null) {
                        logger.dd { "成功したのでこの行を再描画[${holder.currentPosition}][$mention]" }
                        (mFragment as? LegacyTimelineFragmentInterface)?.viewModel?.notifyListDataChanged()
                    } else {
                        logger.ww("not found[$mention]")
                    }
                }
            }
        }
    }

    /**
     * Builds the small line under the body: reactions first, then the channel name unless the pane
     * is itself a channel pane, then the reply count. The view is hidden when the result is empty.
     */
    private fun renderEmojiReactionFavoriteSourceLineText(
        note: Note,
        holder: TimelineAdapterViewHolder
    ) {
        val builder = SpannableStringBuilder()

        // Emoji Reactions 行の挿入
        renderEmojiReactions(builder, note)

        // channel 名の表示
        if (mFragment?.paneType != PaneType.MKY_CHANNEL) {
            // The channel part ends with a newline, so the reply count that may follow starts on a
            // line of its own.
            note.channel?.let { channel ->
                // channel アイコン
                builder.appendWith(" ")
                    .iconicFontDrawableIcon(
                        mActivity,
                        TPIcons.channelIcon,
                        theme.dateTextColor,
                        FontSize.listDateSize - 1,
                        emojiHelper = emojiHelper,
                    )
                // channel 名
                builder.appendWith(channel.name)
                builder.append("\n")
            }
        }

        // Reply 数の挿入
        val userId = note.user?.id
        // Whether counts are hidden depends on who wrote the note: the author being the logged-in
        // user selects hideMyNumbers, and anyone else selects hideOtherNumbers.
        val isMyReaction = (config.myUserId.rawValue == userId)
        val hideNumbers = if (isMyReaction) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers
        val hideNumbersValue = hideNumbers.value as Boolean

        val repliesCount = note.repliesCount
        // Counts are drawn only when they are not hidden and non-zero. With 3 replies this adds
        // the comment icon and then "3 " in the small date style.
        if (!hideNumbersValue && repliesCount > 0) {
            builder.appendWith(" ")
                .iconicFontDrawableIcon(
                    mActivity,
                    EntypoIcon.COMMENT,
                    theme.dateTextColor,
                    FontSize.listDateSize - 1,
                    emojiHelper = emojiHelper,
                )
            // replies 数
            builder.appendWith("$repliesCount ")
                .absoluteSize(mActivity, FontSize.listDateSize - 1)
                .foregroundColor(theme.dateTextColor)
                .superscript(0.08)
        }

        // Drops a trailing newline, for example when the channel line is the last thing added
        // because there are no replies.
        if (builder.isNotEmpty() && builder.last() == '\n') {
            // 最終の改行を削除
            builder.delete(builder.length - 1, builder.length)
        }

        // 構築結果の反映
        val textView = holder.binding.favoriteSourceLineText
        textView.setTextSize(FontSize.listDateSize - 1)
        textView.text = builder
        // Empty means there were no reactions, no shown channel and no shown reply count, so the
        // line takes up no space.
        textView.visibility = if (builder.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Turns the note's reactions, together with the view model's cached custom emojis, into
     * entries for emojiReactionRenderer and appends them to builder with or without the display
     * limit.
     */
    private fun renderEmojiReactions(builder: SpannableStringBuilder, note: Note) {
        val viewModel = (mFragment as? LegacyTimelineFragmentInterface)?.viewModel
        val customEmojis = viewModel?.misskeyCachedEmojiMap
        val allReactions =
            MkyUtil.convertToMastodonEmojiReactions(note, customEmojis, logger)

        // The action uri carries the note id and is handed to the reaction renderer along with the
        // entries.
        val uri = "https://www.app.example/emoji-reaction-direct-action/?noteId=${note.id}"

        // Emoji Reaction
        val limit = (TPConfig.emojiReactionsDefaultDisplayLimit.value as Int)
        // The fragment can mark this note as expanded. A fragment that lacks the interface counts
        // as not expanded.
        val showAllReactions = (mFragment as? MoreEmojiReactionsButtonSupportFragmentInterface)
            ?.isShowAllReactions(note.id)
            ?: false
        val userId = note.user?.id
        val isMyReaction = (parentRenderer.config.myUserId.rawValue == userId)
        val hideNumbers = if (isMyReaction) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers
        val hideNumbersValue = hideNumbers.value as Boolean
        // With a limit of 10, 15 reactions and no expansion, this branch passes 10 as the cap.
        // With 8 reactions, or once the note is expanded, the else branch passes null, and its
        // sixth argument is true only when the note has no own reaction.
        if (allReactions.size > limit && !showAllReactions) {
            // 表示数を制限する
            emojiReactionRenderer.renderEmojiReactions(
                builder,
                uri,
                allReactions,
                limit,
                emptyList(),
                false,
                true,
                hideNumbersValue,
            )
        } else {
            // すべて表示する
            emojiReactionRenderer.renderEmojiReactions(
                builder,
                uri,
                allReactions,
                null,
                emptyList(),
                note.myReaction.isNullOrEmpty(),
                false,
                hideNumbersValue,
            )
        }
    }

    // ----------------------------------------------------------------------
    //
    // public function
    //
    // ----------------------------------------------------------------------

    fun renderNote(
        i: Int,
        holder: TimelineAdapterViewHolder,
        data: ListData
    ): Boolean {
        // A cache hit skips the repository. If both the cache and the load come back null, the row
        // is muted and false is returned.
        val status = FediverseDBCache.sMkyNoteCache.get(data.id) ?: loadRawRecordWithAroundRecords(i) ?: run {
            holder.mute()
            return false
        }
        // Hands the note to the shared renderer, which decides between the renote and plain paths.
        return renderNoteIn(holder, data, status)
    }

    fun renderUserReaction(
        i: Int,
        holder: TimelineAdapterViewHolder,
        data: ListData
    ): Boolean {
        // User-reaction records wrap a note and have their own cache and loader.
        val status = FediverseDBCache.sMkyUserReactionCache.get(data.id) ?: loadRawRecordWithAroundRecordsForUserReaction(i) ?: run {
            holder.mute()
            return false
        }

        // A reaction record without a note cannot be drawn, so it is logged as an error and muted.
        if (status.note == null) {
            // Note 無しは表示しない
            logger.ee("なぜか note が含まれない[$i]")
            holder.mute()
            return false
        }

        // Only the wrapped note is drawn; nothing from the reaction record wrapper itself is
        // shown.
        return renderNoteIn(holder, data, status.note)
    }

    fun renderFavorite(
        i: Int,
        holder: TimelineAdapterViewHolder,
        data: ListData
    ): Boolean {
        // Favorite records follow the same cache-then-load path with the favorite cache.
        val status = FediverseDBCache.sMkyFavoriteCache.get(data.id) ?: loadRawRecordWithAroundRecordsForFavorite(i) ?: run {
            holder.mute()
            return false
        }

        // A favorite with no note is logged and muted, just like a reaction record.
        if (status.note == null) {
            // Note 無しは表示しない
            logger.ee("なぜか note が含まれない[$i]")
            holder.mute()
            return false
        }

        return renderNoteIn(holder, data, status.note)
    }

    /**
     * The common entry for every record type. It returns true only when the row was actually
     * drawn.
     */
    fun renderNoteIn(
        holder: TimelineAdapterViewHolder,
        data: ListData,
        status: Note
    ): Boolean {
        if (isRenote(status)) {
            // RT 表示 -----------------------------
            if (config.disableRetweets) {
                holder.mute() // RT 非表示
                return false
            }

            return renderForRenote(holder, data, status)

        } else {
            // 通常ツイート表示(1段目から) -----------------------------
            return renderForNote(holder, data, status)
        }
    }

    /**
     * Draws a plain note: mute rules, channel exclusion, the main note area and then the bottom RT
     * row.
     */
    private fun renderForNote(
        holder: TimelineAdapterViewHolder,
        data: ListData,
        status: Note,
    ): Boolean {
        // ミュート判定
        if (config.enableMute) {
            // Any result other than None mutes the row. The instance name is passed with the user
            // id.
            val result = muteChecker.isMuteNote(status, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
            if (result != MuteCheckResult.None) {
                // ミュート対象
                holder.mute()
                return false
            }
        }

        // Pane 除外判定
        val paneInfo = (mFragment as? LegacyTimelineFragmentInterface)?.viewModel?.pagerFragmentViewModel?.paneInfo
        // When the pane is set to exclude channel notes, any note that belongs to a channel is
        // muted. A pane with no info or no param excludes nothing.
        if (paneInfo?.param?.excludeChannelNotes == true) {
            if (status.channel != null) {
                holder.mute()
                return false
            }
        }

        // タイムライン本体(最初の１行目が出る場所)の表示
        val isUnread = data.readStatus != ListData.ReadStatus.Read
        // Only MkyNoteListData carries the pinned flag; other list data is treated as not pinned.
        val isPinnedNote = (data as? MkyNoteListData)?.pinnedNote ?: false
        // A false return here means the note had no user; the RT row is then left as it was.
        if (!renderForNoteLine(data, isUnread, isPinnedNote, status, holder)) {
            return false
        }
        // Plain notes always use the bottom RT row, showing just the renote count.
        renderRetweetFollowCountLine(holder, status)
        return true
    }

    /**
     * Fills every part of the row that plain notes and renotes share, from the note given. For a
     * renote that is the renoted note, not the wrapper.
     */
    private fun renderForNoteLine(
        data: ListData,
        isUnread: Boolean,
        isPinnedTweet: Boolean,
        status: Note,
        holder: TimelineAdapterViewHolder
    ): Boolean {
        // A note with no user returns false straight away, without muting and before any view is
        // touched.
        val statusUser = status.user ?: return false
        val statusUserScreenName = getScreenName(statusUser)

        // カラーラベル
        rendererDelegate.renderLeftColorLabelIndicator(
            parentRenderer.mAccountIdWIN.instanceName,
            statusUser.id,
            holder.binding.leftColorLabelIndicator
        )

        // カラーラベル表示
        val channel = status.channel
        // The second label strip shows the channel colour when there is one. It is hidden
        // otherwise, so a reused row doesn't keep the colour of an earlier note.
        val channelColorAsArgb = channel?.colorAsARGB
        if (channelColorAsArgb != null) {
            holder.binding.leftColorLabelIndicator2.visibility = View.VISIBLE
            holder.binding.leftColorLabelIndicator2.setBackgroundColor(channelColorAsArgb)
        } else {
            holder.binding.leftColorLabelIndicator2.visibility = View.GONE
        }

        // アイコン画像の表示
        parentRenderer.___prepareIconImageViewForMisskey(
            holder.binding.thumbImage,
            statusUser,
            (TPConfig.thumbnailSizeDip.value as Int)
        )

        val replyUser = status.reply?.user
        // The reply target's icon uses half the thumbnail size, so a 48 dip setting gives 24 dip.
        if ((TPConfig.showReplyUserThumbnail.value as Boolean) && replyUser != null) {
            // 返信先ユーザアイコン
            holder.binding.replyUserThumbIcon.tag = replyUser.id
            rendererDelegate.setReplyUserIconMargin(holder.binding.replyUserThumbIcon)
            parentRenderer.___prepareIconImageViewForMisskey(
                holder.binding.replyUserThumbIcon,
                replyUser,
                (TPConfig.thumbnailSizeDip.value as Int) / 2
            )
        } else {
            // 表示しない
            holder.binding.replyUserThumbIcon.tag = null
            // Clearing the tag as well as hiding the view keeps a reused holder from keeping the
            // previous reply user's id.
            holder.binding.replyUserThumbIcon.visibility = View.GONE
        }

        // [pinned note] 行
        renderPinnedTootText(holder, isPinnedTweet)

        // 「名前と種類」行
        parentRenderer.___prepareNameLineTextForMisskey(
            isUnread,
            statusUser,
            holder,
            isPinnedTweet,
        )

        // 日付行
        holder.binding.dateText.run {
            visibility = View.VISIBLE
            textSize = FontSize.listDateSize
            setTextColor(theme.dateTextColor.value)
            // The visibility icon goes in before the formatted creation date, so both share one
            // text.
            text = SpannableStringBuilder().also { builder ->
                rendererDelegate.appendMisskeyVisibilityIcon(builder, status)
                builder.append(
                    TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(
                        mActivity,
                        status.createdAt
                    )
                )
            }
        }

        holder.binding.bodyText.run {
            visibility = View.VISIBLE
            textSize = FontSize.listTitleSize
        }

        // 自分のツイート、自分宛のツイートの色付け
        var myTweet = false
        // mTweetForMe lives on the parent renderer and is set here, before applyColor runs: false
        // for your own notes, true for others only when your user id is among the mentions.
        if (statusUser.id == config.myUserId.rawValue) {
            // 自分のツイート
            myTweet = true
            parentRenderer.mTweetForMe = false
        } else {
            // 自分宛のツイート(メンションあり)は色を変える
            val isMention = status.mentions?.contains(config.myUserId.rawValue) ?: false
            parentRenderer.mTweetForMe = isMention
        }
        val bodyTextView = holder.binding.bodyText
        parentRenderer.applyColor(myTweet, bodyTextView, isUnread)

        // メンション先ユーザーの取得
        prepareMentions(status, holder)

        // MisskeyのMFMテキスト等の処理
        parentRenderer.setMisskeyTextWithSpans(
            bodyTextView,
            status.text,
            status.tags,
            status.user?.host,
            status.emojis,
            null,
            status.mentions,
        )

        // CW があるとき
        val hasCw = status.cw != null
        // Show More ボタンの設定
        rendererDelegate.prepareShowMoreButtonOfBodyText(
            config.initialMaxLinesOfBodyText,
            bodyTextView,
            holder.binding.showMoreBodyButton,
            mFragment,
            data.id,
            hasCw,
            holder.currentPosition
        )

        // 投票表示
        val poll = status.poll
        // A poll makes the border and text visible and renders the choices as spans sized one step
        // below the title size.
        if (poll != null) {
            holder.binding.voteAreaBorder.visibility = View.VISIBLE
            holder.binding.voteText.visibility = View.VISIBLE
            holder.binding.voteText.run {
                val size = FontSize.listTitleSize - 1
                val text = SpannableStringBuilder().also { builder ->
                    val pictureAreaWidth = parentRenderer.pictureAreaWidth
                    MkyPollsRenderer(parentRenderer).appendPollsAsText(
                        mActivity,
                        builder,
                        poll,
                        theme,
                        emojiHelper,
                        pictureAreaWidth,
                        size,
                        status.emojis,
                    )
                }
                // Any error while setting the link colour, size or text is logged and the row
                // keeps rendering.
                try {
                    this.setLinkTextColor(theme.urlColor.value)
                    this.textSize = size
                    this.text = text
                } catch (throwable: Throwable) {
                    logger.w(throwable)
                }
            }
        } else {
            // Hidden explicitly so a reused holder doesn't show an earlier note's poll.
            holder.binding.voteAreaBorder.visibility = View.GONE
            holder.binding.voteText.visibility = View.GONE
        }

        // リアクションの追加
        renderEmojiReactionFavoriteSourceLineText(status, holder)

        // CW を含むテキスト表示設定
        val showThisStatus = parentRenderer.renderContentWarning(
            hasCw,
            holder,
            data.id
        ) {
            // CW付きの場合のテキスト
            val spoilerTextView = holder.binding.spoilerText
            // MisskeyのMFMテキスト等の処理
            parentRenderer.setMisskeyTextWithSpans(
                spoilerTextView,
                status.cw,
                status.tags,
                status.user?.host,
                status.emojis,
                null,
                status.mentions,
            )
            parentRenderer.applyColor(myTweet, spoilerTextView, isUnread)
        }
        // The CW renderer's result decides whether the body is visible. The same flag goes on to
        // the photo area as its blur input.
        if (showThisStatus) {
            // 表示する場合は本文テキストを表示する
            bodyTextView.visibility = View.VISIBLE
        } else {
            // 非表示状態の場合、本文テキストは非表示にする
            bodyTextView.visibility = View.GONE
        }

        // 画像
        __preparePhotoAreaForMisskey(status.id, status, holder, statusUserScreenName, showThisStatus)
        // Notes never use the link image area, so it is switched off on every render.
        holder.showLinkImageTextArea(false)
        // Drawn last, after the body and photos, using the same unread state.
        quoteAreaRenderer.renderQuoteNoteArea(isUnread, status, holder)
        return true
    }

    /**
     * Draws a renote: the renote mute rules, the renoted note in the main area, and the renoter in
     * the chosen RT row.
     */
    private fun renderForRenote(
        holder: TimelineAdapterViewHolder,
        data: ListData,
        status: Note,
    ): Boolean {
        // ミュート判定
        if (config.enableMute) {
            // Renotes have their own mute check; the plain-note check is not run on this path.
            val result = muteChecker.isMuteRN(status, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
            if (result != MuteCheckResult.None) {
                // ミュート対象
                holder.mute()
                return false
            }
        }

        // user is whoever renoted. The main area is drawn from renotedStatus, which the non-null
        // assertion requires to exist.
        val user = status.user
        val renotedStatus = status.renote!!

        // タイムライン本体(最初の１行目が出る場所)の表示
        val topRTAreaComposeView: ComposeView
        // Returning inside run returns from renderForRenote itself, so a missing user on the
        // renoted note stops here.
        run {
            val isUnread = data.readStatus != ListData.ReadStatus.Read
            val isPinnedNote = (data as? MkyNoteListData)?.pinnedNote ?: false
            // The header, body and media come from the renoted note, not from the wrapper.
            if (!renderForNoteLine(data, isUnread, isPinnedNote, renotedStatus, holder)) {
                return false
            }

            // [RT]行の位置
            if (TPConfig.showRTOnTop.value as Boolean) {
                // 上部に表示する
                holder.binding.bottomRTAreaComposeView.visibility = View.GONE
                // The showRTOnTop setting picks the row; the other one is hidden, so only one RT
                // row is visible.
                topRTAreaComposeView = holder.binding.topRTAreaComposeView
            } else {
                // 下部に表示する
                holder.binding.topRTAreaComposeView.visibility = View.GONE
                topRTAreaComposeView = holder.binding.bottomRTAreaComposeView
            }
        }
        topRTAreaComposeView.visibility = View.VISIBLE
        // The composition is disposed when the view tree's lifecycle is destroyed, not when the
        // view is detached.
        topRTAreaComposeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        topRTAreaComposeView.setContent {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                // Counts are hidden according to whether the renoter, not the original author, is
                // the logged-in user.
                val userId = status.user?.id
                val isMyReaction = (config.myUserId.rawValue == userId)
                val hideNumbers =
                    if (isMyReaction) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers
                val hideNumbersValue = hideNumbers.value as Boolean
                // Start and bottom padding are added only when the row sits on top; the bottom row
                // gets Modifier.padding() with no arguments.
                val modifier = if (TPConfig.showRTOnTop.value as Boolean) {
                    Modifier
                        .padding(start = parentRenderer.rtLeftPadding, top = 0.dp, end = 0.dp, bottom = 6.dp)
                } else {
                    Modifier.padding()
                }
                Box(
                    modifier = modifier,
                ) {
                    // Shows the renoter with the renoted note's renote count and the view model's
                    // cached emojis, if there is a view model.
                    MkyRenoteLine(
                        parentRenderer.mAccountIdWIN.instanceName,
                        hideNumbersValue.not(),
                        user,
                        renotedStatus.renoteCount.toLong(),
                        emojiHelper,
                        (mFragment as? LegacyTimelineFragmentInterface)?.viewModel?.misskeyCachedEmojiMap,
                    )
                }
            }
        }
        // Asks the Compose host's first child for a new layout pass; when setContent has not
        // created a child yet, this does nothing.
        topRTAreaComposeView.getChildAt(0)?.requestLayout()
        return true
    }

    /**
     * Shows or hides the pinned label line above the name line.
     */
    private fun renderPinnedTootText(holder: TimelineAdapterViewHolder, isPinned: Boolean) {
        if (isPinned) {
            // The pin icon is one size step larger than the date text.
            val iconSizeDip = FontSize.listDateSize + 1
            val text = SpannableStringBuilder().also { builder ->
                // pin アイコン
                rendererDelegate.addIcon(
                    builder,
                    TPIcons.pinnedTweet,
                    "pin",
                    iconSizeDip,
                )

                // pin 文字列
                builder.appendWith(SSUtil.replaceToMisskeyStyle(mActivity, R.string.pinned_tweet))
                    .absoluteSize(mActivity, FontSize.listDateSize)
                    .foregroundColor(theme.readTextColor)
            }

            holder.binding.pinnedTweetLineText.apply {
                val params = layoutParams as ViewGroup.MarginLayoutParams
                val pixel = TkUtil.dipToPixel(mActivity, iconSizeDip).toInt()
                // The left margin comes from the icon size in pixels, passed through the
                // delegate's thumbnail shift calculation.
                params.leftMargin = rendererDelegate.calcThumbnailShiftLeftMargin(pixel)
                layoutParams = params
                visibility = View.VISIBLE
                textSize = FontSize.listDateSize
                this.text = text
            }
        } else {
            // Hidden for unpinned notes so a reused holder doesn't keep the label.
            holder.binding.pinnedTweetLineText.visibility = View.GONE
        }
    }

    /**
     * Fills the bottom RT row for plain notes with only a renote count and hides the top row.
     */
    private fun renderRetweetFollowCountLine(holder: TimelineAdapterViewHolder, status: Note) {
        // リツイート数・フォロー関係行
        val userId = status.user?.id
        // As with the reply count, the author's identity picks hideMyNumbers or hideOtherNumbers.
        val isMyReaction = (config.myUserId.rawValue == userId)
        val hideNumbers =
            if (isMyReaction) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers
        val hideNumbersValue = hideNumbers.value as Boolean

        // [RT]行
        holder.binding.topRTAreaComposeView.visibility = View.GONE // 上部の[RT]行は未使用
        val composeView = holder.binding.bottomRTAreaComposeView
        composeView.visibility = View.VISIBLE
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // When counts are hidden the row gets 0, whatever the real renote count is.
        composeView.setContent {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MkySimpleRenoteLine(
                    (if (hideNumbersValue) 0L else status.renoteCount).toLong(),
                )
            }
        }
        // Same layout request as for renotes; it does nothing when the host has no child yet.
        composeView.getChildAt(0)?.requestLayout()
    }
}
