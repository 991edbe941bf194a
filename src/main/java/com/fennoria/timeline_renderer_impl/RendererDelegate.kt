/*
 * Renders the parts of a timeline row that a list adapter binds: the row background chosen from
 * cached post and notification data, the divider, profile icons loaded with Coil, inline icon
 * spans, and the name, pinned and spacer lines. The body-text "show more" button works in two
 * passes. prepareShowMoreButtonOfBodyText clamps the text and, for a row whose truncation is still
 * unknown, tags the TextView with the row id and queues a LineHeightCheckTarget, exposed through
 * getLineHeightCheckingTargets. onBodyTextDrawn then measures a laid-out TextView and records the
 * result in rowIdToTruncatedMap, so later binds of that row skip measurement. Background and
 * divider drawables are built lazily and kept in the caller's BackgroundHolder.
 */
package com.fennoria.timeline_renderer_impl

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.material.button.MaterialButton
import com.fennoria.core.R
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.core_fediverse.MkyNotificationType
import com.fennoria.core_fediverse.getNotificationType
import com.fennoria.core_fediverse.getVisibilityType
import com.fennoria.core_fediverse.presenter.DecorationRenderer
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.isCalckeyInstance
import com.fennoria.core_tw.getUrlByQualitySetting
import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_api.ShowMoreBodyTextSupportFragmentInterface
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TPIcons2
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.TextViewUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.BackgroundHolder
import java.lang.ref.WeakReference
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Notification
import misskey4j.entity.Note
import misskey4j.entity.User

// 描画周りのロジック切り出し
@Suppress("unused")
class RendererDelegate(
    private val context: Context,
    internal val logger: MyLogger,
    private val theme: Theme,
) {

    // 背景判定用
    enum class BackgroundType {
        RETWEET, // リツイートなどの背景
        FOR_ME, // 自分宛の背景
        OTHER, // その他
    }

    /**
     * Chooses the background class from the cached entity for the row; a cache miss or an unlisted
     * type falls through to OTHER. Within each branch a retweet or boost wins over forMe, and
     * forMe wins over visibility, so a boosted direct message still gets RETWEET. Twitter statuses
     * are looked up by idAsLong, the others by id.
     */
    private fun guessBackgroundType(data: ListData, forMe: Boolean): BackgroundType {
        when (data.type) {
            ListData.Type.TW_STATUS -> {
                TwitterDBCache.sStatusCache.get(data.idAsLong)?.let { status ->
                    if (status.isRetweet) return BackgroundType.RETWEET

                    if (forMe) return BackgroundType.FOR_ME
                }
            }
            ListData.Type.MST_STATUS -> {
                FediverseDBCache.sMstStatusCache.get(data.id)?.let { status ->
                    if (status.isBoost) return BackgroundType.RETWEET

                    if (forMe) return BackgroundType.FOR_ME

                    // Direct and Personal visibility count as addressed to the user even when
                    // forMe is false.
                    when (status.visibilityEx) {
                        mastodon4j.api.entity.Status.Visibility.Direct -> return BackgroundType.FOR_ME
                        mastodon4j.api.entity.Status.Visibility.Personal -> return BackgroundType.FOR_ME
                        else -> {}
                    }
                }
            }
            // Conversations always count as addressed to the user, with no cache lookup.
            ListData.Type.MST_CONVERSATION -> {
                return BackgroundType.FOR_ME
            }
            // forMe is not consulted for notifications; only a Mention notification gets FOR_ME,
            // and every other type ends as OTHER.
            ListData.Type.MST_NOTIFICATION -> {
                FediverseDBCache.sMstNotificationCache.get(data.id)?.let { notification ->
                    when (notification.type) {
                        Notification.Type.Mention -> return BackgroundType.FOR_ME
                        else -> {}
                    }
                }
            }
            ListData.Type.MKY_NOTIFICATION -> {
                // Both Mention and Reply notifications are treated as addressed to the user.
                FediverseDBCache.sMkyNotificationCache.get(data.id)?.let { notification ->
                    when (notification.getNotificationType()) {
                        MkyNotificationType.Mention,
                        MkyNotificationType.Reply -> return BackgroundType.FOR_ME
                        else -> {}
                    }
                }
            }
            ListData.Type.MKY_NOTE -> {
                FediverseDBCache.sMkyNoteCache.get(data.id)?.let { note ->
                    return guessBackgroundTypeOfNote(note, forMe)
                }
            }
            // Favorites and user reactions wrap a note, which is classified like a plain note; a
            // missing wrapper or note falls through to OTHER.
            ListData.Type.MKY_FAVORITE -> {
                val favoritesResponse = FediverseDBCache.sMkyFavoriteCache.get(data.id)
                val note = favoritesResponse?.note
                if (note != null) {
                    return guessBackgroundTypeOfNote(note, forMe)
                }
            }
            ListData.Type.MKY_USER_REACTION -> {
                val usersReactionsResponse = FediverseDBCache.sMkyUserReactionCache.get(data.id)
                val note = usersReactionsResponse?.note
                if (note != null) {
                    return guessBackgroundTypeOfNote(note, forMe)
                }
            }
            else -> {}
        }
        return BackgroundType.OTHER
    }

    /**
     * Same precedence as statuses: renote first, then forMe, then Specified visibility, which
     * marks a direct note.
     */
    private fun guessBackgroundTypeOfNote(note: Note, forMe: Boolean): BackgroundType {
        if (note.isRenote) return BackgroundType.RETWEET

        if (forMe) return BackgroundType.FOR_ME

        // 自分あてDMかどうかの判定
        when (note.getVisibilityType()) {
            MkyVisibilityType.Specified -> return BackgroundType.FOR_ME
            else -> {}
        }

        return BackgroundType.OTHER
    }

    /**
     * Pending truncation check for one bound row. Weak references let the TextView and button be
     * collected while the entry sits in lineHeightCheckingTargets; position is the adapter
     * position passed in at bind time.
     */
    data class LineHeightCheckTarget(
        val bodyText: WeakReference<TextView>,
        val showMoreButton: WeakReference<Button>,
        val position: Int,
    )

    // 行IDと「さらに表示」有無のマップ (true:さらに表示あり)
    private val rowIdToTruncatedMap = mutableMapOf<String, Boolean>()

    // LineHeight取得が必要な行のリスト
    private val lineHeightCheckingTargets = mutableListOf<LineHeightCheckTarget>()

    /**
     * Returns the live backing list, not a copy, so entries added by later
     * prepareShowMoreButtonOfBodyText calls show up in it.
     */
    fun getLineHeightCheckingTargets(): List<LineHeightCheckTarget> {
        return lineHeightCheckingTargets
    }

    /**
     * Does nothing unless the theme uses a custom background. Each of the three state-list
     * drawables is built once per BackgroundHolder on first need and reused afterwards, so one
     * holder can end up caching all three.
     */
    @Suppress("LocalVariableName")
    fun prepareBackgroundForCustomBG(
        itemView: View,
        bgHolder: BackgroundHolder,
        data: ListData,
        forMe: Boolean,
        _iconSizeDip: Int
    ) {
        if (!theme.customBg) return

        // A dummy spacer skips classification and gets the holder's normal drawable as it stands,
        // which is null until a normal row has gone through the same holder.
        if (data.type != ListData.Type.DUMMY_SPACER) {
            // 背景のリツイートなどの判定
            when (guessBackgroundType(data, forMe)) {
                BackgroundType.RETWEET -> {
                    if (bgHolder.backgroundDrawableRT == null) {
                        bgHolder.backgroundDrawableRT =
                            BackgroundDrawableHelper.createStateListDrawable(theme.bgRtColor, _iconSizeDip)
                    }
                    @Suppress("DEPRECATION")
                    itemView.background = bgHolder.backgroundDrawableRT
                }
                BackgroundType.FOR_ME -> {
                    if (bgHolder.backgroundDrawableMention == null) {
                        bgHolder.backgroundDrawableMention =
                            BackgroundDrawableHelper.createStateListDrawable(
                                theme.bgMentionColor,
                                _iconSizeDip
                            )
                    }
                    @Suppress("DEPRECATION")
                    itemView.background = bgHolder.backgroundDrawableMention
                }
                else -> {
                    if (bgHolder.backgroundDrawableNormal == null) {
                        bgHolder.backgroundDrawableNormal = BackgroundDrawableHelper.createStateListDrawable(
                            theme.bgColor,
                            _iconSizeDip
                        )
                    }
                    @Suppress("DEPRECATION")
                    itemView.background = bgHolder.backgroundDrawableNormal
                }
            }
        } else {
            // dummy spacer
            @Suppress("DEPRECATION")
            itemView.background = bgHolder.backgroundDrawableNormal
        }
    }

    // 線を描画する領域の高さを設定 and 最終項目の下線を消す
    fun prepareDivider(
        itemBottomSpaceView: View?,
        backgroundHolder: BackgroundHolder,
        position: Int,
        data: ListData,
        items: LinkedList<ListData>
    ) {
        // Nothing happens when the row has no bottom space view. The divider drawable is created
        // once per holder: a state-list drawable under a custom background, otherwise a plain
        // ColorDrawable of the divider color.
        itemBottomSpaceView?.let { bottomSpace ->
            if (backgroundHolder.backgroundDrawableDivider == null) {
                if (theme.customBg) {
                    backgroundHolder.backgroundDrawableDivider = BackgroundDrawableHelper.createStateListDrawable(theme.listDividerColor, 256) // FIXME: 256決め打ち
                } else {
                    backgroundHolder.backgroundDrawableDivider = ColorDrawable(theme.listDividerColor.value)
                }
            }

            // 線を描画する領域の高さを設定
            val layoutParams = bottomSpace.layoutParams as ConstraintLayout.LayoutParams
            // The divider strip height is reset to 1 dip each time this runs.
            layoutParams.height = TkUtil.dipToPixel(context, 1)
            bottomSpace.layoutParams = layoutParams

            // Hides the divider of the row just above a trailing spacer: with 5 items and a spacer
            // at index 4, position 3 matches. The size check comes first, so items[position + 1]
            // is only read when it exists.
            if (position == items.size - 2 && items[position + 1].type == ListData.Type.DUMMY_SPACER) {
                // 最終項目の下線を消す
                bottomSpace.visibility = View.INVISIBLE
            } else if (position == items.size - 1 && data.type == ListData.Type.DUMMY_SPACER) {
                // spacer の場合は下線を消す // 念のため
                bottomSpace.visibility = View.INVISIBLE
            } else {
                // The divider must be made VISIBLE again here, since an earlier call on the same
                // view may have left it INVISIBLE.
                @Suppress("DEPRECATION")
                bottomSpace.background = backgroundHolder.backgroundDrawableDivider
                bottomSpace.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Restores unlimited lines and clears the click listener, so the button keeps no handler from
     * an earlier showMoreButton call.
     */
    private fun hideMoreButton(showMoreButton: Button, bodyText: TextView) {
        bodyText.setMaxLines(Int.MAX_VALUE)
        showMoreButton.visibility = View.GONE
        showMoreButton.setOnClickListener(null)
    }

    /**
     * Shows and styles the button. A click expands the text in place and reports the row id to the
     * fragment when it implements ShowMoreBodyTextSupportFragmentInterface, which
     * prepareShowMoreButtonOfBodyText later checks through isShowMoreBodyText. The click leaves
     * rowIdToTruncatedMap unchanged.
     */
    private fun showMoreButton(rowIdStr: String, bodyText: TextView, showMoreButton: Button, fragment: PagerFragment?) {
        showMoreButton.visibility = View.VISIBLE
        fixMoreButtonSize(showMoreButton)

        setShowMoreButtonBackgroundAndTextColor(showMoreButton, theme.moreButtonBgColor.value)

        // click to full text
        showMoreButton.setOnClickListener {
            bodyText.setMaxLines(Int.MAX_VALUE)
            showMoreButton.visibility = View.GONE
            // マーク
            val smbtsfi = fragment as? ShowMoreBodyTextSupportFragmentInterface
            smbtsfi?.onShowMoreBodyText(rowIdStr)
        }
    }

    /**
     * Left margin that lines text up with a thumbnail shifted by the name line height: thumbnail
     * size in px, minus that height, plus half of padding_medium. With a 96 px thumbnail, a 30 px
     * name layout and 16 px padding, the result is 96 - 30 + 8 = 74.
     */
    fun calcThumbnailShiftLeftMargin(twitterNameLayoutHeight: Int): Int {
        return (TkUtil.dipToPixel(context, TPConfig.thumbnailSizeDip.value) - twitterNameLayoutHeight
                + context.resources.getDimensionPixelSize(com.fennoria.shared_core.R.dimen.padding_medium) / 2)
    }

    /**
     * Second pass of the show-more check, meant for a body text already laid out with the max
     * lines set by prepareShowMoreButtonOfBodyText. Without the row-id tag it returns at once. The
     * measured result is cached per row id, so later calls for that row go straight to show or
     * hide.
     */
    fun onBodyTextDrawn(bodyText: TextView, showMoreButton: Button, fragment: PagerFragment?) {
        val tag = bodyText.getTag(R.id.TAG_ROW_ID_OF_BODY_TEXT)
        val rowIdStr = tag as? String ?: return

        if (TextViewUtil.isTextTruncated(bodyText)) {
            // さらに表示あり
            showMoreButton(rowIdStr, bodyText, showMoreButton, fragment)
            rowIdToTruncatedMap[rowIdStr] = true
        } else {
            // さらに表示なし
            hideMoreButton(showMoreButton, bodyText)
            rowIdToTruncatedMap[rowIdStr] = false
        }
    }

    /**
     * Text size is 60% of the list title size with a floor of 7.2 sp, and the height is four times
     * that size: a 15 sp title gives 9 sp text and a 36 sp high button, while a 10 sp title is
     * raised to 7.2 sp text and a 28.8 sp height.
     */
    fun fixMoreButtonSize(showMoreButton: Button) {
        // ボタンサイズ調整
        val size = (FontSize.listTitleSize * 0.6f).coerceAtLeast(12 * 0.6f)
        showMoreButton.textSize = size

        val layoutParams = showMoreButton.layoutParams
        layoutParams.height = TkUtil.spToPixel(context, size * 4f).toInt()
        showMoreButton.layoutParams = layoutParams
    }

    /**
     * Loads an icon URL into imageView through the context's Coil image loader. The URL is stored
     * in the view tag, so a result that arrives after the view has been given another URL, or
     * cleared, is dropped. The view stays INVISIBLE, keeping its space, until the load succeeds.
     * onFailed runs on every error, even when the view has moved on.
     */
    private fun prepareIconImageViewIn(
        imageView: ImageView,
        imageUrl: String?,
        iconSize: Int,
        lifecycleOwner: LifecycleOwner,
        onFailed: () -> Unit,
        onSuccess: (Drawable) -> Unit = { drawable ->
            imageView.visibility = View.VISIBLE
            imageView.setImageDrawable(drawable)
        }
    ) {
        logger.d("url[$imageUrl]")

        if (imageUrl != null) {
            imageView.visibility = View.INVISIBLE
            imageView.tag = imageUrl

            val sizePixel = TkUtil.dipToPixel(context, iconSize)
            // The same pixel size is used for the decode request and, below, for the view's width
            // and height; the request is bound to lifecycleOwner.
            val requestBuilder = ImageRequest.Builder(context)
                .data(imageUrl)
                .lifecycle(lifecycleOwner)
                .size(sizePixel)
                .target(
                    onSuccess = { drawable ->
                        // 読み込み中に別の画像に差し替えられていなければ反映する
                        if (imageView.tag == imageUrl) {
                            onSuccess(drawable)
                        }
                    }
                )
            // Circle cropping is decided when the request is built, from the rounded-thumbnail
            // setting.
            if (TPConfig.useRoundedThumbnail.value) {
                requestBuilder.transformations(CircleCropTransformation())
            }
            requestBuilder.listener(object : ImageRequest.Listener {
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    val e = result.throwable
                    logger.ee("load error [$imageUrl]", e)
                    logger.ee(e)
                    // 読み込み中に別の画像に差し替えられていなければ反映する
                    if (imageView.tag == imageUrl) {
                        imageView.visibility = View.INVISIBLE
                    }
                    onFailed()
                }
            })
            context.imageLoader.enqueue(requestBuilder.build())

            // 描画サイズの整形
            val layoutParams = imageView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.width = sizePixel
            layoutParams.height = sizePixel
            imageView.layoutParams = layoutParams
        } else {
            // A null URL clears the tag, so a pending load for this view no longer applies, and
            // the view is removed from layout.
            imageView.tag = null
            imageView.visibility = View.GONE
        }
    }

    /**
     * The icon URL comes from the quality setting. On a failed load with a known user, the cached
     * lookup file for that screen name is deleted on the IO dispatcher, under the fragment's tab
     * account, or AccountId.DEFAULT when there is no fragment.
     */
    fun prepareIconImageViewForTwitter(
        imageView: ImageView,
        user: twitter4j.User?,
        iconSize: Int,
        lifecycleOwner: LifecycleOwner,
        fragment: PagerFragment?
    ) {
        val url = ProfileImage.getUrlByQualitySetting(user)
        prepareIconImageViewIn(
            imageView, url, iconSize, lifecycleOwner,
            onFailed = {
                // プロフキャッシュファイル削除
                user ?: return@prepareIconImageViewIn // user非nullで処理続行
                lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val screenName = ScreenName(user.screenName)
                    val tabAccountId = fragment?.tabAccountId ?: AccountId.DEFAULT
                    TwGraphQLUserByScreenNameRepository(tabAccountId, logger, screenName.rawValue).deleteCacheFile()
                }
            }
        )
    }

    /**
     * Same flow for an account avatar. On failure, the profile JSON cache file named from the user
     * name is deleted and the outcome is logged; delete reports whether a file existed.
     */
    fun prepareIconImageViewForMastodon(
        imageView: ImageView,
        account: Account?,
        iconSize: Int,
        lifecycleOwner: LifecycleOwner,
        fragment: PagerFragment?
    ) {
        prepareIconImageViewIn(
            imageView, account?.avatar, iconSize, lifecycleOwner,
            onFailed = {
                // プロフキャッシュファイル削除
                account ?: return@prepareIconImageViewIn // account非nullで処理続行
                lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val screenName = ScreenName(account.userName)
                    val tabAccountId = fragment?.tabAccountId ?: AccountId.DEFAULT
                    val cacheFileName = CoreProfileUtil.makeMastodonProfileJsonFilename(screenName.rawValue)
                    val store = AccountCacheFileDataStore(tabAccountId, cacheFileName)
                    val exists = store.delete()
                    if (exists) {
                        logger.ii("プロフィールキャッシュファイル削除[$cacheFileName]")
                    } else {
                        logger.ii("プロフィールキャッシュファイルなし[$cacheFileName]")
                    }
                }
            }
        )
    }

    /**
     * Without avatar decorations this behaves like the other icon loaders, including cache
     * deletion on failure. With decorations, the view is sized here and drawing goes to
     * DecorationRenderer; on that path this method sets no URL tag and no failure handler.
     */
    fun prepareIconImageViewForMisskey(
        imageView: ImageView,
        user: User?,
        iconSize: Int,
        lifecycleOwner: LifecycleOwner,
        fragment: PagerFragment?
    ) {
        // アバター装飾のアイコン描画
        val avatarUrl = user?.avatarUrl
        val avatarDecorations = user?.avatarDecorations
        if (avatarDecorations.isNullOrEmpty()) {
            prepareIconImageViewIn(
                imageView, avatarUrl, iconSize, lifecycleOwner,
                onFailed = {
                    // プロフキャッシュファイル削除
                    user ?: return@prepareIconImageViewIn // user非nullで処理続行
                    lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        val screenName = ScreenName(user.username)
                        val tabAccountId = fragment?.tabAccountId ?: AccountId.DEFAULT
                        val cacheFileName = CoreProfileUtil.makeMisskeyProfileJsonFilename(screenName.rawValue)
                        val store = AccountCacheFileDataStore(tabAccountId, cacheFileName)
                        val exists = store.delete()
                        if (exists) {
                            logger.ii("プロフィールキャッシュファイル削除[$cacheFileName]")
                        } else {
                            logger.ii("プロフィールキャッシュファイルなし[$cacheFileName]")
                        }
                    }
                },
                onSuccess = { drawable ->
                    // IconImageView に画像を設定
                    imageView.visibility = View.VISIBLE
                    imageView.setImageDrawable(drawable)
                }
            )
        } else {
            // Decorations without an avatar URL draw nothing.
            if (avatarUrl == null) {
                // 描画なし
                imageView.tag = null
                imageView.visibility = View.GONE
                return
            }

            // 描画サイズの整形
            val renderSizePixel = TkUtil.dipToPixel(context, iconSize)
            val layoutParams = imageView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.width = renderSizePixel
            layoutParams.height = renderSizePixel
            imageView.layoutParams = layoutParams

            val decorationRenderer = DecorationRenderer(
                logger,
                context,
                lifecycleOwner,
                avatarUrl,
                avatarDecorations,
                imageView,
                iconSize,
                1.5F
            )
            decorationRenderer.render()
        }
    }

    /**
     * Colors the left indicator with the label assigned to this user on this instance, resolved
     * against the theme.
     */
    fun renderLeftColorLabelIndicator(instanceName: InstanceName, userId: String, leftColorLabelIndicator: View) {
        val leftColorLabelColor = ColorLabel.getUserColor(instanceName, userId)
        leftColorLabelIndicator.setBackgroundColor(
            BackgroundDrawableHelper.resolveLeftColorLabelColor(leftColorLabelColor, theme)
        )
    }

    /**
     * showMoreButton must be a MaterialButton, otherwise the cast throws. The text color is picked
     * from the background color.
     */
    fun setShowMoreButtonBackgroundAndTextColor(showMoreButton: Button, @ColorInt backgroundColor: Int) {
        (showMoreButton as MaterialButton).setBackgroundColor(backgroundColor)
        showMoreButton.setTextColor(
            SharedResourceUtil.getTextColorOfBackgroundColor(
                context,
                backgroundColor
            )
        )
    }

    /**
     * Places the reply icon at half the thumbnail size plus 4 dip on both axes. Integer division
     * rounds the offset down, so a 48 dip thumbnail gives 48 - 24 + 4 = 28 dip and a 49 dip one
     * gives 29 dip.
     */
    fun setReplyUserIconMargin(replyUserIcon: ImageView) {
        val offset = (TPConfig.thumbnailSizeDip.value / 2)
        val margin = TkUtil.dipToPixel(context, TPConfig.thumbnailSizeDip.value - offset + 4)
        val layoutParams = replyUserIcon.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = margin
        layoutParams.leftMargin = margin
        replyUserIcon.layoutParams = layoutParams
    }

    /**
     * First pass of the show-more check. Rows with removeTruncatedFlag, rows the fragment reports
     * as already expanded, and the 99999 max-lines value all get the button hidden and unlimited
     * lines. Otherwise the text is clamped and ellipsized, and then the cached result decides.
     */
    fun prepareShowMoreButtonOfBodyText(
        maxBodyLines: Int,
        bodyText: TextView,
        showMoreButton: Button,
        fragment: PagerFragment?,
        rowId: String,
        removeTruncatedFlag: Boolean,
        position: Int
    ) {
        if (removeTruncatedFlag) {
            hideMoreButton(showMoreButton, bodyText)
            return
        }

        val smbtsfi = fragment as? ShowMoreBodyTextSupportFragmentInterface
        if (smbtsfi != null && smbtsfi.isShowMoreBodyText(rowId)) {
            // さらに表示済みは対象外
            hideMoreButton(showMoreButton, bodyText)
            return
        }

        if (maxBodyLines == 99999) {
            // さらに表示チェック対象外
            hideMoreButton(showMoreButton, bodyText)
            return
        }

        // Clamping has to happen before onBodyTextDrawn measures, since truncation is only
        // detected against these max lines.
        bodyText.setMaxLines(maxBodyLines)
        bodyText.ellipsize = TextUtils.TruncateAt.END

        when (rowIdToTruncatedMap[rowId]) {
            true -> {
                // さらに表示あり
                showMoreButton(rowId, bodyText, showMoreButton, fragment)
            }
            false -> {
                // さらに表示なし
                hideMoreButton(showMoreButton, bodyText)
            }
            null -> {
                // まだ未確定
                // 一旦非表示にしておいて、描画後に再表示する
                showMoreButton.visibility = View.GONE

                // onBodyTextDrawn reads this tag to find the row id; without it that call returns
                // early.
                bodyText.setTag(R.id.TAG_ROW_ID_OF_BODY_TEXT, rowId)
                lineHeightCheckingTargets.add(LineHeightCheckTarget(WeakReference(bodyText), WeakReference(showMoreButton), position))
            }
        }
    }

    /**
     * Builds the drawable from the icon and color, adds 2 sp padding, then appends it through the
     * overload below.
     */
    fun addIcon(ssb: SpannableStringBuilder, iconWithColor: IconWithColor, dummyCaption: String, iconSize: Float) {
        val drawable = iconWithColor.toDrawable(context)
        drawable.setIconPadding(TkUtil.spToPixel(context, 2F).toInt())
        addIcon(ssb, drawable, dummyCaption, iconSize)
    }

    /**
     * Appends the caption in parentheses as placeholder text and covers it with an ImageSpan, so
     * the drawable shows in place of that text. The drawable is resized to iconSize first and is
     * aligned to the baseline unless told otherwise.
     */
    fun addIcon(
        ssb: SpannableStringBuilder,
        d: Drawable,
        dummyCaption: String,
        iconSize: Float,
        alignment: Int = ImageSpan.ALIGN_BASELINE
    ) {
        // アイコンサイズリセット
        CoreRendererDelegate.setDrawableIconSize(context, d, iconSize)
        // append
        ssb.appendWith(" ($dummyCaption) ").apply(ImageSpan(d, alignment))
    }

    /**
     * Transparent spacer whose height is (bottom toolbar height + 2) dip scaled by heightRatio: if
     * that dip value is 100 px and the ratio is 0.5, the spacer is 50 px high.
     */
    fun renderDummySpacer(dummySpacer: View, dummySpacerListData: DummySpacerListData) {
        dummySpacer.setBackgroundColor(Color.TRANSPARENT)

        // 高さ設定
        val layoutParams = dummySpacer.layoutParams
        layoutParams.height = (TkUtil.dipToPixel(
            context.resources,
            (BottomToolbarConfig.height + 2).toFloat()
        ) * dummySpacerListData.heightRatio).toInt()
        dummySpacer.layoutParams = layoutParams
    }

    /**
     * Public notes get no visibility icon. Other visibilities append their raw name drawn as an
     * icon at 70% of the date font size in px, followed by a half-size space. A local-only icon
     * follows when localOnly is true; null counts as not local-only.
     */
    fun appendMisskeyVisibilityIcon(ssb: SpannableStringBuilder, note: Note) {
        val visibilityType = note.getVisibilityType()
        if (visibilityType != MkyVisibilityType.Public) {
            val icon = Misskey4jUtil.getVisibilityIcon(visibilityType)
            ssb
                .appendWith(visibilityType.rawValue)
                .drawable(IconWithColor(icon, TPColor.ICON_DEFAULT_COLOR).toDrawableWithBounds(context, (TkUtil.spToPixel(context, FontSize.listDateSize) * 0.7f).toInt()))
            ssb.appendWith(" ").relativeSize(0.5f) // スペースを挟むための余白
        }
        if (note.localOnly == true) {
            val localOnlyIcon = TPIcons2.localOnlyOnIcon(context)
            ssb
                .appendWith("LocalOnly")
                .drawable(localOnlyIcon)
            ssb.appendWith(" ").relativeSize(0.5f) // スペースを挟むための余白
        }
    }

    /**
     * Shows a pin icon 1 unit larger than the date font size, followed by the localized label in
     * the date size and read-text color; otherwise the line is removed from layout.
     */
    fun renderPinnedTweet(pinnedTweetLineText: TextView, show: Boolean) {
        if (show) {
            // 小さめの固定アイコン表示
            val iconSize = FontSize.listDateSize + 1f

            val pinnedTweetText = run {
                val ssb = SpannableStringBuilder()

                addIcon(ssb, TPIcons.pinnedTweet, "pin", iconSize)

                // 文言
                val str = context.getString(com.fennoria.public_resource.R.string.pinned_tweet)
                ssb.appendWith(str)
                    .absoluteSize(context, FontSize.listDateSize)
                    .foregroundColor(theme.readTextColor)

                ssb
            }

            // ThumbnailLayout はアイコン高さ分ずらしてあるので、
            // その分左マージンを入れる
            val iconHeight = TkUtil.dipToPixel(context, iconSize)
            val layoutParams = pinnedTweetLineText.layoutParams as ViewGroup.MarginLayoutParams
            // The icon height in px goes into calcThumbnailShiftLeftMargin, so the line starts
            // where the shifted thumbnail layout leaves room.
            layoutParams.leftMargin = calcThumbnailShiftLeftMargin(iconHeight.toInt())
            pinnedTweetLineText.layoutParams = layoutParams

            // 設定
            pinnedTweetLineText.visibility = View.VISIBLE
            pinnedTweetLineText.textSize = FontSize.listDateSize
            pinnedTweetLineText.text = pinnedTweetText
        } else {
            // 非表示
            pinnedTweetLineText.visibility = View.GONE
        }
    }

    /**
     * Applies the bold-name setting to the typeface, then either lets the name wrap up to 100
     * lines with no ellipsis or keeps it to one line ending in an ellipsis.
     */
    fun setupNameLine(nameLineText: TextView) {
        // 太字設定
        if (TPConfig.boldName.value) {
            FontUtil.setAppTypeface(nameLineText, Typeface.BOLD)
        } else {
            FontUtil.setAppTypeface(nameLineText, Typeface.NORMAL)
        }

        // 折り返し設定
        if (TPConfig.wrapNameLine.value) {
            nameLineText.maxLines = 100
            nameLineText.ellipsize = null
        } else {
            // 1行に固定
            nameLineText.maxLines = 1
            nameLineText.ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * When isCalckeyInstance is true, the final paragraph of the HTML is dropped, so
     * "<p>a</p><p>b</p>" becomes "<p>a</p>". The pattern only matches at the end, and the dot
     * skips line breaks, so a final paragraph containing a newline is kept. Other instances get
     * the content unchanged.
     */
    fun getMastodonContent(content: String, instance: Instance?): String {
        return if (instance?.isCalckeyInstance == true) {
            // 本文末尾の段落を除去する
            val pattern = "</p><p>(?:(?!</p>).)+</p>$"
            content.replace(pattern.toRegex(), "</p>")
        } else content
    }

    fun addProtectedIcon(ssb: SpannableStringBuilder) {
        // Protected marker at the date font size.
        addIcon(ssb, TPIcons.`protected`, "protected", FontSize.listDateSize)
    }

    /**
     * Retweet mark from resources at 1.3 times the date font size, bottom-aligned; nothing is
     * appended if the drawable cannot be loaded.
     */
    fun addRetweetIcon(ssb: SpannableStringBuilder) {
        val drawable =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.twitter_retweet_mark,
                null
            )
        drawable?.let {
            addIcon(ssb, it, "retweet", FontSize.listDateSize * 1.3f, ImageSpan.ALIGN_BOTTOM)
        }
    }
}
