/*
 * Renders one Misskey notification into a reused timeline row holder. render finds the
 * notification in FediverseDBCache, falls back to loading it with its neighbouring records,
 * applies the mute check and then branches on the notification type. Mentions and replies hand the
 * note to MkyNoteRenderer and add a notification line above it. The other types fill the row here,
 * with avatar, name line, date and either the linked note in a Compose quote area or the
 * notification's own text. Activity, config, theme, logger, delegate and image getter all come
 * from the parent TimelineRenderer, and every property is a val, so the class holds no per-row
 * state.
 */
package com.fennoria.timeline_renderer_impl

import com.fennoria.icon_api.toDrawableWithBounds
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.ui.EmojiImageGetterUtil
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.MkyNotificationType
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.getNotificationType
import com.fennoria.core_fediverse.listdata.loadMkyNotifications
import com.fennoria.core_fediverse.presenter.MkyRenderDelegate
import com.fennoria.core_fediverse.util.MkyMuteChecker
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.compose.MkyQuoteArea
import jp.quasatro.util.TkUtil
import misskey4j.entity.Note
import misskey4j.entity.Notification
import misskey4j.entity.User
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class MkyNotificationRenderer(
    private val parentRenderer: TimelineRenderer,
    private val noteRenderer: MkyNoteRenderer
) : KoinComponent {
    /**
     * Koin's inject is lazy, so this parameter lambda runs only on first use, after the
     * constructor has set logger below.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    private val mActivity = parentRenderer.mActivity
    private val config = parentRenderer.config
    private val logger = parentRenderer.logger
    private val theme = parentRenderer.theme
    private val muteChecker = MkyMuteChecker(logger)
    private val rendererDelegate = parentRenderer.rendererDelegate
    private val imageGetter = parentRenderer.config.mImageGetter

    /**
     * Created lazily, so a renderer is built only once a notification actually carries a reaction
     * to draw.
     */
    private val emojiReactionRenderer : EmojiReactionRenderer by lazy {
        EmojiReactionRenderer(parentRenderer, false)
    }

    @SuppressLint("SetTextI18n")
    fun render(
        i: Int,
        holder: TimelineAdapterViewHolder,
        data: ListData
    ) {
        // The cache is keyed by the list item id. On a miss the nearby records are loaded. If that
        // also yields nothing, the error row is shown, and because showError returns Unit it can
        // serve as the value of the return.
        val notification: Notification = FediverseDBCache.sMkyNotificationCache[data.id]
            ?: loadRawRecordWithAroundRecords(i)
            ?: return showError(holder, null, "cannot get notification")

        @Suppress("LocalVariableName")
        val user_ = notification.user

        // mute判定
        if (config.enableMute && user_ != null) {
            // A null note is passed, so only the sending user is checked. Any result other than
            // None collapses the row and skips all rendering.
            if (muteChecker.isMuteNote(null, user_, config.myUserId, parentRenderer.mAccountIdWIN.instanceName) != MuteCheckResult.None) {
                holder.mute()
                return
            }
        }

        // The when covers every MkyNotificationType, so each notification reaches exactly one
        // branch.
        when (notification.getNotificationType()) {
            MkyNotificationType.Mention, MkyNotificationType.Reply -> {
                // Noteを取得
                val note = notification.note
                if (note == null) {
                    showError(holder, notification, "Statusを取得できません")
                    return
                }

                // Note描画
                noteRenderer.renderNoteIn(holder, data, note)

                // 通知ラインを追加
                _renderNotificationLine(holder, notification, user_)
            }

            // These types are drawn entirely by renderNotification rather than by the note
            // renderer.
            MkyNotificationType.Follow,
            MkyNotificationType.Renote,
            MkyNotificationType.Quote,
            MkyNotificationType.Reaction,
            MkyNotificationType.PollEnded,
            MkyNotificationType.ReceiveFollowRequest,
            MkyNotificationType.FollowRequestAccepted,
            MkyNotificationType.AchievementEarned,
            -> {
                // userがnullの場合はNoteのユーザを使う
                val userOrNoteAuthor = when {
                    // The notification's own user wins. If it is null the note's author is used,
                    // and if both are null the row is drawn without a name line.
                    user_ != null -> user_
                    notification.note?.user != null -> notification.note?.user
                    else -> null
                }

                // 通知を描画
                renderNotification(holder, notification, userOrNoteAuthor)
            }

            // App notifications are drawn with a User whose avatar URL is the notification icon
            // and whose name and username are empty, so the icon view shows that image.
            MkyNotificationType.App -> {
                val user = User().also {
                    it.id = "dummy"
                    it.name = ""
                    it.username = ""
                    it.avatarUrl = notification.icon
                }

                // 通知を描画
                renderNotification(holder, notification, user)
            }

            // showError also mutes the holder, so only the error text stays visible.
            MkyNotificationType.Unknown -> {
                showError(holder, notification, "不明な通知です")
            }
        }
    }

    /**
     * Returns null when the parent reports no ids to fetch for position i. Otherwise the
     * repository is given the item's id, the needed ids and the shared cache, and its result is
     * returned.
     */
    private fun loadRawRecordWithAroundRecords(i: Int): Notification? {
        // The predicate tells getAroundIds which neighbouring records are already in the cache.
        val needRecordIdList = parentRenderer.getAroundIds(i) { recordId ->
            FediverseDBCache.sMkyNotificationCache[recordId] != null
        } ?: return null

        val id = parentRenderer.items[i].id
        return rawDataRepository.loadMkyNotifications(logger, id, needRecordIdList, FediverseDBCache.sMkyNotificationCache)
    }


    /**
     * Holders are reused across rows, so every view another row type may have shown is explicitly
     * set visible or gone here.
     */
    @SuppressLint("SetTextI18n")
    private fun renderNotification(
        holder: TimelineAdapterViewHolder,
        notification: Notification,
        user_: User?
    ) {
        // 通知ラインを追加
        _renderNotificationLine(holder, notification, user_)

        // Without a user the colour label indicator is given an empty id.
        with(rendererDelegate) {
            // Instanceカラーラベルインジケータ
            renderLeftColorLabelIndicator(
                parentRenderer.mAccountIdWIN.instanceName,
                user_?.id ?: "",
                holder.binding.leftColorLabelIndicator
            )

            // アイコン設定
            parentRenderer.___prepareIconImageViewForMisskey(holder.binding.thumbImage, user_, TPConfig.thumbnailSizeDip.value - 3) // サイズを微調整

            // RT元アイコンを消す
            holder.binding.replyUserThumbIcon.tag = null
            // The tag is cleared along with the visibility so this reused holder keeps nothing
            // from an earlier row.
            holder.binding.replyUserThumbIcon.visibility = View.GONE
        }

        // 名前ライン
        if (user_ == null) {
            holder.binding.nameLineText.visibility = View.GONE
            holder.binding.followersBar.visibility = View.GONE
            holder.binding.remoteInstanceBarText.visibility = View.GONE
        } else {
            _prepareNameLineText(user_, holder)
        }

        // 投稿日時
        holder.binding.dateText.apply {
            visibility = View.VISIBLE
            textSize = FontSize.listDateSize
            setTextColor(theme.dateTextColor.value)
            // The helper renders createdAt either as a date or as an elapsed time.
            text = TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(
                mActivity,
                notification.createdAt
            )
        }

        holder.binding.voteAreaBorder.visibility = View.GONE
        holder.binding.voteText.visibility = View.GONE
        holder.binding.favoriteSourceLineText.visibility = View.GONE

        // CW
        holder.binding.spoilerFlexbox.visibility = View.GONE

        // 画像を非表示にする
        holder.setDummyUrlTagsToPhotoImagesIfNull()
        holder.hidePhotoArea()

        // 本文以外の領域を非表示
        holder.showLinkImageTextArea(false)
        holder.binding.topRTAreaComposeView.visibility = View.GONE
        holder.binding.bottomRTAreaComposeView.visibility = View.GONE

        // Noteあり
        val renotedNoteOrNote = notification.note?.let {
            it.getRenotedNoteOrNote()  // RT元Statusを取得
        }

        if (renotedNoteOrNote != null) {
            _renderNoteOnQuoteArea(renotedNoteOrNote, holder)

            // 本文領域
            holder.binding.bodyText.visibility = View.GONE
        } else {
            // 引用部分を非表示にする
            holder.showQuoteArea(false)

            holder.binding.bodyText.apply {
                visibility = View.VISIBLE
                textSize = FontSize.listTitleSize
                setTextColor(theme.bodyTextColor.value)

                val body = notification.body
                // An empty or null body with no user hides the body. With a user the body stays
                // visible and holds a single newline.
                if (body.isNullOrEmpty()) {
                    if (user_ == null) {
                        // ユーザがnullの場合は非表示にする
                        holder.binding.bodyText.visibility = View.GONE
                    } else {
                        text = "\n"
                    }
                } else {
                    // A header goes on its own line before the body, so header "H" and body "B"
                    // become "H\nB".
                    val text = buildString {
                        if (notification.header != null) {
                            appendLine(notification.header)
                        }
                        append(body)
                    }
                    parentRenderer.setMisskeyTextWithSpans(this, text, null, null, null, null, null)
                }
            }
        }

        // メイン領域の展開ボタン
        holder.binding.showMoreBodyButton.visibility = View.GONE
    }

    // 通知ラインを追加
    //   通知の種類に応じたアイコン
    //   通知を行ったユーザの表示名
    @SuppressLint("SetTextI18n")
    private fun _renderNotificationLine(
        holder: TimelineAdapterViewHolder,
        notification: Notification,
        user_: User?
    ) {
        // Each branch yields an optional icon and a message. Reaction has neither here because the
        // reaction itself is appended further down.
        val type = notification.getNotificationType()
        val iconAndMessage = when (type) {
            MkyNotificationType.Follow -> {
                IconWithColor(EntypoIcon.ADD_USER, TPColor.COLOR_BLUE) to
                        mActivity.getString(R.string.notification_followed, user_?.getDisplayName().orEmpty())
            }
            MkyNotificationType.Reply -> {
                TPIcons.reply to ""
            }
            MkyNotificationType.Renote -> {
                IconWithColor(EntypoIcon.RETWEET, TPColor.COLOR_BLUE) to
                        mActivity.getString(R.string.notification_renoted, user_?.getDisplayName().orEmpty())
            }
            MkyNotificationType.Quote -> {
                TPIcons.quote to
                        mActivity.getString(R.string.notification_quoted, user_?.getDisplayName().orEmpty())
            }
            MkyNotificationType.Reaction -> {
                null to ""
            }
            MkyNotificationType.PollEnded -> {
                TPIcons.polls to mActivity.getString(R.string.notification_poll_ended)
            }
            MkyNotificationType.ReceiveFollowRequest -> {
                TPIcons.followRequest to mActivity.getString(R.string.notification_follow_requested, user_?.getDisplayName().orEmpty())
            }
            MkyNotificationType.FollowRequestAccepted -> {
                TPIcons.checkIconWithDefaultColor to mActivity.getString(R.string.notification_follow_accepted, user_?.getDisplayName().orEmpty())
            }
            MkyNotificationType.AchievementEarned -> {
                TPIcons.achievement to mActivity.getString(R.string.notification_achievement, notification.achievement.orEmpty())
            }
            // Mentions and App notifications hide the line and return before anything is built.
            // render still calls this method for mentions, so the line is hidden on their rows.
            MkyNotificationType.Mention, MkyNotificationType.App -> {
                // 通知ラインは表示しない
                holder.binding.pinnedTweetLineText.visibility = View.GONE
                return
            }
            MkyNotificationType.Unknown -> {
                // Unknown types show their raw type string as the message.
                TPIcons.unknownIcon to notification.type
            }
        }

        val sb = SpannableStringBuilder()

        // The icon is scaled to 1.2 times the title font size in pixels. For example 20 px becomes
        // 24 px.
        iconAndMessage.first?.let { iconWithColor ->
            sb.appendWith(" ").drawable(
                iconWithColor.toDrawableWithBounds(mActivity, (TkUtil.spToPixel(mActivity, FontSize.listTitleSize) * 1.2f).toInt())
            )
        }
        sb.appendWith(" ")

        // Lazy, so the fragment's view model is asked for the emoji map only when a reaction has
        // to be converted.
        val cachedEmojiMap by lazy { (parentRenderer.mFragment as? LegacyTimelineFragmentInterface)?.viewModel?.misskeyCachedEmojiMap }

        // 自分の通知かどうかで数値の非表示設定を切り替える
        val hideNumbers = (if (parentRenderer.config.myUserId.rawValue == user_?.id) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers).value

        sb.appendWith(iconAndMessage.second)
        // Custom emoji in the sender's display name are resolved using the sender's own emoji
        // list.
        parentRenderer.prepareEmojiForMisskey(sb, imageGetter, user_?.emojis, EmojiSizeType.Name)

        val emojiReaction = notification.reaction
        if (emojiReaction != null) {
            // ホスト部のないリアクションは :shortcode@.: の形式にする
            val emojiCodeForGetterImage = when {
                emojiReaction.contains("@") -> emojiReaction
                else -> emojiReaction.replace(
                    Regex(":$"),
                    "@.:"
                )
            }

            // A null result means the reaction could not be converted, and then only the "reacted"
            // message below is appended.
            val reaction = MkyUtil.convertToMastodonEmojiReaction(emojiCodeForGetterImage, cachedEmojiMap, notification.note?.reactionEmojis.orEmpty(), 0L, false)
            if (reaction != null) {
                // The callback URL carries the note id. It reads "null" when the notification has
                // no note.
                val callbackUrl =
                    "https://www.appsite.example/emoji-reaction-direct-action/?noteId=${notification.note?.id}"
                // The reaction is drawn only if the config provides an image getter for reactions.
                parentRenderer.config.mImageGetterForEmojiReactions?.let { imageGetterForEmojiReactions: EmojiImageGetter ->
                    emojiReactionRenderer.appendEmojiReaction(
                        sb,
                        callbackUrl,
                        reaction,
                        imageGetterForEmojiReactions,
                        null,
                        hideNumbers
                    )
                }
            }

            // The message is built in its own builder so that emoji processing runs over this
            // piece alone before it joins the line.
            val additionalMessage = SpannableStringBuilder().also { messageBuilder ->
                val message = mActivity.getString(R.string.notification_reactioned, user_?.getDisplayName().orEmpty())
                messageBuilder.append(" ").append(message)
                parentRenderer.prepareEmojiForMisskey(
                    messageBuilder,
                    imageGetter,
                    user_?.emojis,
                    EmojiSizeType.Name
                )
            }
            sb.append(additionalMessage)
        }

        with(holder.binding.pinnedTweetLineText) {
            // The base margin is three times the date font size in dip, converted to pixels. For
            // example, size 12 gives 36 dip. The delegate then shifts it to line up with the
            // avatar.
            val defaultLabelLeftMargin = TkUtil.dipToPixel(mActivity, FontSize.listDateSize * 3)
            val iconLeftMargin = rendererDelegate.calcThumbnailShiftLeftMargin(defaultLabelLeftMargin.toInt())

            // アイコンの位置に合わせる
            (layoutParams as ViewGroup.MarginLayoutParams).also {
                it.leftMargin = iconLeftMargin.coerceAtLeast(0)
                // Reassigning layoutParams makes the view request a new layout. Changing the
                // margin alone would not.
                layoutParams = it
            }

            visibility = View.VISIBLE
            setTextColor(theme.bodyTextColor.value)
            textSize = FontSize.listTitleSize
            text = sb
        }
    }

    @SuppressLint("SetTextI18n")
    private fun _prepareNameLineText(
        user: User,
        holder: TimelineAdapterViewHolder
    ) {
        val sb = SpannableStringBuilder()

        // フォロー状態マーク
        if (config.showMutualFollowMark) {
            // Fediverse相互フォローマーク
            val screenNameWIN =
                user.toScreenNameWIN(parentRenderer.mAccountIdWIN.instanceName)
            val markData =
                parentRenderer.getFediverseMutualFollowMarkIconAndDescriptionPair(screenNameWIN.toAcct, user.id)
            if (markData != null) {
                val (icon, description) = markData
                icon.setIconPadding(TkUtil.spToPixel(mActivity, 2f).toInt())
                rendererDelegate.addIcon(
                    sb,
                    icon,
                    description,
                    FontSize.listDateSize,
                    0
                )
            }
        }

        // ユーザ名
        user.getScreenNameWithHost().let {
            // An empty screen name adds nothing. Otherwise "@name" is drawn small, in the date
            // colour, and raised slightly.
            if (it.isNotEmpty()) {
                sb.appendWith("@$it").absoluteSize(mActivity, FontSize.listDateSize)
                    .foregroundColor(theme.dateTextColor).superscript(0.14)
            }
        }

        with(holder.binding.nameLineText) {
            visibility = View.VISIBLE
            rendererDelegate.setupNameLine(this)
            textSize = FontSize.listDateSize
            text = sb
        }

        // Notification rows never show these bars, but a reused holder may still have them
        // visible.
        holder.binding.followersBar.visibility = View.GONE
        holder.binding.remoteInstanceBarText.visibility = View.GONE
    }

    private fun _renderNoteOnQuoteArea(
        note: Note,
        holder: TimelineAdapterViewHolder
    ) {
        // The mute result is computed once, outside the composition, and handed to MkyQuoteArea.
        val muteCheckResult = muteChecker.isMuteNote(note, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)

        holder.binding.quoteAreaComposeView.also { composeView ->
            composeView.visibility = View.VISIBLE
            // With this strategy the composition survives the view being detached and reattached,
            // and is disposed only when the view tree's lifecycle is destroyed.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            composeView.setContent {
                MaterialTheme(Theme.currentTheme.myComposeTheme) {
                    val renderMediaEntities = MkyRenderDelegate.convertToRenderMediaEntities(note, parentRenderer.instanceName)
                    val cachedEmojiMap = (parentRenderer.mFragment as? LegacyTimelineFragmentInterface)?.viewModel?.misskeyCachedEmojiMap
                    MkyQuoteArea(
                        note,
                        true,
                        parentRenderer.emojiHelper,
                        cachedEmojiMap,
                        renderMediaEntities,
                        muteCheckResult,
                        {
                            // The position is read when the click happens rather than captured at
                            // render time, so a moved row still resolves to its current item.
                            val listData = parentRenderer.items[holder.currentPosition]
                            parentRenderer.config.onRowClickListeners
                                ?.onClickQuoteArea
                                ?.invoke(listData, holder.currentPosition)
                        },
                        false,
                        parentRenderer.instanceName,
                        {
                            // Emoji sizes are saved only while the fragment and its lifecycle
                            // scope exist.
                            parentRenderer.mFragment?.lifecycleScope?.let { scope ->
                                EmojiImageGetterUtil.misskeyEmojiImageSizeRepository
                                    .reserveToSave(
                                        scope
                                    )
                            }
                        }
                    )
                }
            }
            // The composed child, if one exists yet, is asked to lay itself out again after the
            // new content is set.
            composeView.getChildAt(0)?.requestLayout()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showError(holder: TimelineAdapterViewHolder, notification: Notification?, msg: String) {
        // The row is muted first, and then the pinned line is shown again to carry the message.
        holder.mute()

        holder.binding.pinnedTweetLineText.also {
            it.visibility = View.VISIBLE
            if (notification != null) {
                // With a notification the message is prefixed by its raw type, giving "[T] msg"
                // for type T.
                it.text = "[${notification.type}] $msg"
            } else {
                it.text = msg
            }
        }
    }
}
