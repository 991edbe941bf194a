/*
 * Turns each ListData row into the views of a TimelineAdapterViewHolder: render() first sets the
 * selection mark and divider, resets the mention flag, picks a row mode on the holder and hands
 * the row to the renderer for its type, then applies the row background when something was drawn.
 * Twitter statuses are read from TwitterDBCache, loading a batch of nearby rows from the raw-data
 * repository on a miss, and drawn here line by line: thumbnail, name, date, body, counts line,
 * pictures, error message and quote. The Mastodon, Misskey and other per-type renderers are
 * created lazily with this object and call back into its shared helpers for name lines, emoji,
 * content warnings and body colours. mTweetForMe is state shared across one render call: it is set
 * while a row is drawn and read both by applyColor and by the background step, so it must be set
 * before either runs.
 */
package com.fennoria.timeline_renderer_impl

import android.app.Activity
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.atermenji.android.iconicdroid.IconicFontDrawable
import com.fennoria.core.AppCache
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.core_fediverse.presenter.MkyRenderDelegate
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.core_tw.listdata.loadStatuses
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.core_tw.usecase.TwMuteChecker
import com.fennoria.db_api.FediverseRelationDataStore
import com.fennoria.db_api.FollowRelation
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.displayNameOrUserName
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.toDrawable
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.loadMstInstanceInfoFromFile
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_impl.compose.TwRetweetQuoteCountLine
import com.fennoria.timeline_renderer_impl.compose.TwSimpleRetweetFollowQuoteCountLine
import com.fennoria.timeline_renderer_impl.util.StatusFormatter
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.Instance
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList
import com.fennoria.mst_core.toTPEmoji as toTPEmojiOfMisskey
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder as ApiTimelineAdapterViewHolder
import com.fennoria.timeline_renderer_api.TimelineRenderer as ApiTimelineRenderer

/**
 * Draws the timeline rows of one adapter. render() picks the renderer of the row's type; the
 * renderers of each service reach the shared parts (activity, fragment, config, theme, the
 * repositories) and the helpers common to several row types through this object. Twitter statuses
 * are drawn here.
 */
class TimelineRenderer(
    val mActivity: Activity,
    val mFragment: PagerFragment?,
    val mAccountIdWIN: AccountIdWIN,
    override val items: LinkedList<ListData>,
    override val config: TimelineAdapterConfig,
    val logger: MyLogger,
    val theme: Theme,
    private val tweetComplementaryDataFetcher: TweetComplementaryDataFetcher?,
) : ApiTimelineRenderer, KoinComponent {

    /**
     * Resolved through Koin on first access, not at construction; the emoji helper is shared by
     * the formatter, the name lines and the body texts.
     */
    val emojiHelper: EmojiHelper by inject()
    /**
     * parametersOf hands this renderer's logger to the Koin definition, so the dispatcher that
     * picks the media of each tweet logs with it.
     */
    val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }
    /**
     * Used only when a Twitter status is not in TwitterDBCache: renderTwitterStatus asks it to
     * load the row and its neighbours into the cache.
     */
    val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    /**
     * Converts Misskey MFM text into styled text in setMisskeyTextWithSpans, using the text view's
     * current text size.
     */
    private val mfmToSpannedConverter: MfmToSpannedConverter by inject { parametersOf(logger) }

    /**
     * Created eagerly with the object, since every row uses it for the divider and the background.
     */
    val rendererDelegate = RendererDelegate(mActivity, logger, theme)
    /**
     * Built on first use with the injected emoji helper and the theme; only
     * renderTwitterStatusLine calls it here.
     */
    val statusFormatter by lazy { StatusFormatter(logger, emojiHelper, theme) }

    override val activity: Activity
        get() = mActivity

    override val fragment: PagerFragment?
        get() = mFragment

    val instanceName: InstanceName
        get() = mAccountIdWIN.instanceName

    val currentAccountId: AccountId
        get() = mAccountIdWIN.accountId

    /**
     * A getter, so the repository is looked up again for the current account on each access rather
     * than being held.
     */
    val blocksUserIdsRepository
        get() = AppCache.getTwBlocksUserIdsRepository(currentAccountId)

    /**
     * The Mastodon instance of the account, as last saved; null for other services or before it
     * was ever loaded.
     */
    val mInstanceInfo: Instance? by lazy {
        // Lazy, so the file is read at most once per renderer; a null result is kept too and not
        // retried.
        if (instanceName.isTwitter) null else loadMstInstanceInfoFromFile(instanceName, logger)
    }

    /**
     * Work for the rows ends with the fragment's view; without a fragment, with the activity.
     */
    val lifecycleOwner: LifecycleOwner
        get() = mFragment?.viewLifecycleOwner ?: (mActivity as LifecycleOwner)

    /**
     * Width in pixels the pictures of a row may take: the screen less the thumbnail column and
     * the row's margins.
     */
    val pictureAreaWidth: Int by lazy {
        val screenWidth = mActivity.resources.displayMetrics.widthPixels
        screenWidth - TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip.value + 10 + 30)
    }

    /**
     * Start padding of the retweet/boost/renote line shown above the body, so that it begins
     * where the name line does, right of the thumbnail.
     */
    val rtLeftPadding: Dp
        get() = (TPConfig.thumbnailSizeDip.value + 8).dp

    /**
     * Whether the row drawn last mentions the account; read for its background at the end of
     * render.
     */
    var mTweetForMe: Boolean = false

    /**
     * Each per-type renderer below is built only when the first row of its type is drawn, and each
     * receives this object to reach the shared state and helpers.
     */
    private val twMuteChecker by lazy { TwMuteChecker(logger) }
    private val twUserRenderer by lazy { TwUserRenderer(this) }
    private val twTweet2Renderer by lazy { TwTweet2Renderer(this) }
    private val twQuoteAreaRenderer by lazy { TwQuoteAreaRenderer(this) }
    private val mstTootRenderer by lazy { MstTootRenderer(this) }
    private val mstUserRenderer by lazy { MstUserRenderer(this) }
    private val mstTagRenderer by lazy { MstTagRenderer(this) }
    private val mkyNoteRenderer by lazy { MkyNoteRenderer(this) }
    /**
     * The notification renderer is given the note renderer, so both draw notes with one and the
     * same instance.
     */
    private val mkyNotificationRenderer by lazy { MkyNotificationRenderer(this, mkyNoteRenderer) }

    /**
     * The cast requires holders of this module's TimelineAdapterViewHolder type; any other holder
     * type throws ClassCastException here.
     */
    override fun render(holder: ApiTimelineAdapterViewHolder, position: Int, listData: ListData) {
        render(holder as TimelineAdapterViewHolder, position, listData)
    }

    /**
     * The order of steps matters: selection and divider first, then the mode and content of the
     * row type, then the background, which reads mTweetForMe as the content step left it.
     */
    fun render(holder: TimelineAdapterViewHolder, i: Int, data: ListData) {
        // 選択状態
        if (config.showSelection) {
            // INVISIBLE keeps the mark's space on unselected rows so every row lines up while
            // selection is on; with selection off the mark takes no space at all.
            if (data.selected) {
                holder.binding.tweetSelectMark.visibility = View.VISIBLE
                holder.binding.tweetSelectMark.setImageDrawable(IconWithColor(TPIcons.checkIcon).toDrawable(mActivity))
            } else {
                holder.binding.tweetSelectMark.visibility = View.INVISIBLE
            }
        } else {
            holder.binding.tweetSelectMark.visibility = View.GONE
        }

        // 区切り線
        rendererDelegate.prepareDivider(holder.binding.myListDivider, holder.backgroundHolder, i, data, items)

        // Reset per row, since a recycled row of another type would otherwise inherit the previous
        // row's mention colour and background.
        mTweetForMe = false
        // Each branch yields whether the row was drawn; false means it was muted (or left
        // undrawn), and then no background is applied.
        val drawn = when (data.type) {
            ListData.Type.DUMMY_SPACER -> {
                // Spacer rows draw only the spacer; they skip the background step below, so their
                // background is left as it is.
                holder.showAsDummySpacerMode()
                rendererDelegate.renderDummySpacer(holder.binding.dummySpacer, data as DummySpacerListData)
                true
            }
            // Every status-like branch calls showAsStatusMode first, which resets all optional
            // areas, so the renderer then only needs to show what it fills.
            ListData.Type.TW_STATUS -> {
                holder.showAsStatusMode()
                renderTwitterStatus(i, holder, data)
            }
            ListData.Type.TW_TWEET -> {
                holder.showAsStatusMode()
                twTweet2Renderer.render(i, holder, data)
            }
            ListData.Type.TW_USER, ListData.Type.TW_RT_USER -> {
                holder.showAsStatusMode()
                // TW_USER rows hold a UserListData and TW_RT_USER rows a RetweetUserListData; the
                // safe casts take the user from whichever class the row is.
                val user = (data as? UserListData)?.user ?: (data as? RetweetUserListData)?.user
                if (user != null) {
                    twUserRenderer.render(user, holder)
                    true
                } else {
                    holder.mute()
                    false
                }
            }
            ListData.Type.MST_STATUS -> {
                holder.showAsStatusMode()
                mstTootRenderer.render(i, holder, data)
            }
            ListData.Type.MST_USER -> {
                holder.showAsStatusMode()
                // A hard cast: a MST_USER row must be an MstUserListData, otherwise
                // ClassCastException is thrown; only its user may be null, which mutes the row.
                val account = (data as MstUserListData).user
                if (account != null) {
                    mstUserRenderer.render(account, holder)
                    true
                } else {
                    holder.mute()
                    false
                }
            }
            ListData.Type.MST_TAG -> {
                holder.showAsStatusMode()
                mstTagRenderer.render(i, holder, data)
            }
            ListData.Type.MKY_NOTE -> {
                holder.showAsStatusMode()
                mkyNoteRenderer.renderNote(i, holder, data)
            }
            ListData.Type.MKY_FAVORITE -> {
                holder.showAsStatusMode()
                mkyNoteRenderer.renderFavorite(i, holder, data)
            }
            ListData.Type.MKY_USER_REACTION -> {
                holder.showAsStatusMode()
                mkyNoteRenderer.renderUserReaction(i, holder, data)
            }
            ListData.Type.MKY_NOTIFICATION -> {
                holder.showAsStatusMode()
                // This branch counts as drawn whatever the notification renderer does, so its rows
                // always get a background.
                mkyNotificationRenderer.render(i, holder, data)
                true
            }
            else -> {
                // Any pager row type falls here; the remaining types are muted so a recycled
                // holder shows nothing of its previous row.
                if (data.type.isPager()) {
                    holder.showAsPagerMode()
                    renderPager(holder, data)
                } else {
                    // A row type these renderers don't draw.
                    holder.mute()
                    false
                }
            }
        }

        // 背景
        if (drawn && data.type != ListData.Type.DUMMY_SPACER) {
            // The background depends on the row data and on mTweetForMe, which
            // renderTwitterStatusLine may have set during the content step above.
            rendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, data, mTweetForMe, theme.bgGradDiffLevel)
        }
    }

    /**
     * Always returns true, so pager rows also get the custom background in render.
     */
    private fun renderPager(holder: TimelineAdapterViewHolder, data: ListData): Boolean {
        // The more icon stays INVISIBLE while loading so the progress takes its place.
        if (data.pagerLoading) {
            holder.binding.pagerRefreshProgress.visibility = View.VISIBLE
            holder.binding.pagerMoreIcon.visibility = View.INVISIBLE
        } else {
            holder.binding.pagerRefreshProgress.visibility = View.GONE
            holder.binding.pagerMoreIcon.visibility = View.VISIBLE
            holder.binding.pagerMoreIcon.setImageResource(TPIcons.mainToolbarDotsIconResId)
        }
        return true
    }

    /**
     * Nearby rows (three before, two after) whose records are not cached yet, so that their
     * stored data is read in one pass with the row at i; null where the rows are not stored (no
     * fragment, or a tab whose rows are not kept in the database) or i is out of the list.
     */
    fun getAroundIds(i: Int, isCached: (String) -> Boolean): List<String>? {
        // Without a fragment there is no pane to tell whether the rows are stored, so no batch
        // load is attempted.
        val fragment = mFragment ?: return null
        if (!fragment.paneInfo.isDBStorableType) return null
        val size = items.size
        // Guards the index before items[j] is read; an i outside the list yields null, not an
        // empty list.
        if (i !in 0 until size) return null
        val ids = ArrayList<String>(6)
        // The window is i-3 through i+2, clipped to the list: e.g. i = 1 in a list of 10 gives j =
        // -2..3, of which -2 and -1 are skipped, leaving rows 0 to 3.
        for (j in (i - 3)..(i + 2)) {
            if (j < 0 || j >= size) continue
            val id = items[j].id
            // Only uncached ids are listed, so the batch load reads just what is missing; the
            // result may be empty when all six rows are cached.
            if (!isCached(id)) {
                ids.add(id)
            }
        }
        return ids
    }

    //--------------------------------------------------------------------------------------------
    // Twitter
    //--------------------------------------------------------------------------------------------

    private fun renderTwitterStatus(i: Int, holder: TimelineAdapterViewHolder, data: ListData): Boolean {
        // Statuses are cached by their numeric id, so the row id is taken as a Long.
        val id = data.idAsLong
        // On a cache miss the nearby rows are read in one batch; a row still missing is muted.
        val status = TwitterDBCache.sStatusCache.get(id) ?: run {
            // The predicate gets the string ids from getAroundIds and converts each back to Long
            // to check the same cache.
            val aroundIds = getAroundIds(i) { TwitterDBCache.sStatusCache.get(it.toLong()) != null }
            // Loads the row's own id together with the listed neighbours into sStatusCache, so the
            // next rows usually hit the cache.
            aroundIds?.let { rawDataRepository.loadStatuses(logger, id, it.map { s -> s.toLong() }, TwitterDBCache.sStatusCache) }
        } ?: run {
            holder.mute()
            return false
        }

        // The fetcher is reserved the id whose counts the row shows: for a retweet the original
        // tweet, the same id under which sTweetComplementaryDataCache is read below.
        if (tweetComplementaryDataFetcher != null) {
            val targetId = if (status.isRetweet) status.retweetedStatus.id else status.id
            tweetComplementaryDataFetcher.reserve(mActivity, targetId)
        }

        return if (status.isRetweet) {
            // With retweets disabled the row is muted and drawn as nothing, not as the original
            // tweet.
            if (config.disableRetweets) {
                holder.mute()
                false
            } else {
                renderTwitterRetweet(holder, data, status)
            }
        } else {
            renderTwitterTweet(holder, data, status)
        }
    }

    private fun renderTwitterRetweet(holder: TimelineAdapterViewHolder, data: ListData, status: twitter4j.Status): Boolean {
        val rtUser = status.user
        val originalStatus = status.retweetedStatus

        // The retweet is muted when the retweeter or the retweeted tweet is.
        if (config.enableMute) {
            // Either check that returns anything other than MuteCheckResult.None mutes the row, so
            // a muted retweeter hides the retweet of an unmuted tweet and the reverse.
            val muted = twMuteChecker.isMuteTweet(status, config.myUserId) != MuteCheckResult.None ||
                    twMuteChecker.isMuteTweet(originalStatus, config.myUserId) != MuteCheckResult.None
            if (muted) {
                holder.mute()
                return false
            }
        }

        // The body is the retweeted tweet.
        if (!renderTwitterStatusLine(data.readStatus != ListData.ReadStatus.Read, originalStatus, holder)) {
            return false
        }

        // [RT]行
        val composeView = if (TPConfig.showRTOnTop.value) {
            holder.binding.bottomRTAreaComposeView.visibility = View.GONE
            holder.binding.topRTAreaComposeView
        } else {
            holder.binding.topRTAreaComposeView.visibility = View.GONE
            holder.binding.bottomRTAreaComposeView
        }
        // Counts come from the complementary-data cache when present, falling back to the status's
        // own retweet count; the quote count has no such fallback and is 0 until fetched.
        val complementaryData = AppCache.sTweetComplementaryDataCache.get(originalStatus.id)
        // Whether counts are hidden follows the original author: own tweets use hideMyNumbers,
        // others hideOtherNumbers, compared by id as a string.
        val hideNumbers = (if (originalStatus.user?.id?.toString() == config.myUserId.value) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers).value
        // The else branch covers the whole Elvis: hidden gives 0; otherwise the cached count, or
        // the status's count when nothing is cached.
        val retweetCount = if (hideNumbers) 0 else complementaryData?.retweetCount ?: originalStatus.retweetCount
        val quoteCount = if (hideNumbers) 0 else complementaryData?.quoteCount ?: 0
        setComposeContent(composeView) {
            val modifier = if (TPConfig.showRTOnTop.value) {
                // On top, the line is indented by rtLeftPadding so it starts under the name line
                // rather than under the thumbnail, with 6 dp below it before the body.
                Modifier.padding(start = rtLeftPadding, top = 0.dp, end = 0.dp, bottom = 6.dp)
            } else {
                Modifier.padding()
            }
            Box(modifier = modifier) {
                TwRetweetQuoteCountLine(true, rtUser, retweetCount, quoteCount, emojiHelper)
            }
        }
        return true
    }

    private fun renderTwitterTweet(holder: TimelineAdapterViewHolder, data: ListData, status: twitter4j.Status): Boolean {
        // Mute is checked before anything is drawn, so a muted tweet leaves no partly drawn row.
        if (config.enableMute && twMuteChecker.isMuteTweet(status, config.myUserId) != MuteCheckResult.None) {
            holder.mute()
            return false
        }

        // A false result here is returned as is; renderTwitterStatusLine has already muted the row
        // or found no user.
        if (!renderTwitterStatusLine(data.readStatus != ListData.ReadStatus.Read, status, holder)) {
            return false
        }

        // RT数・フォロー数の行
        val complementaryData = AppCache.sTweetComplementaryDataCache.get(status.id)
        // Same rule as for retweets: the author decides which hide setting applies, and hidden
        // counts are passed as 0.
        val hideNumbers = (if (status.user?.id?.toString() == config.myUserId.value) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers).value
        val retweetCount = if (hideNumbers) 0 else complementaryData?.retweetCount ?: status.retweetCount
        val quoteCount = if (hideNumbers) 0 else complementaryData?.quoteCount ?: 0
        // Plain tweets use only the bottom compose view for their counts line, so the top one is
        // hidden.
        holder.binding.topRTAreaComposeView.visibility = View.GONE
        setComposeContent(holder.binding.bottomRTAreaComposeView) {
            // The user is passed only when follow counts are enabled; null leaves the follow count
            // out of the line.
            TwSimpleRetweetFollowQuoteCountLine(retweetCount, quoteCount, if (config.showFollowCount) status.user else null, false)
        }
        return true
    }

    /**
     * Shows the view and replaces its whole content, so the same ComposeView can be reused for
     * each row the holder draws.
     */
    private fun setComposeContent(composeView: ComposeView, content: @androidx.compose.runtime.Composable () -> Unit) {
        composeView.visibility = View.VISIBLE
        // The composition is disposed when the lifecycle of the view tree is destroyed, not when
        // the view is detached, so it survives the RecyclerView detaching and reattaching rows.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            // The content is wrapped in the Material theme of the current app theme, read at each
            // call, so a changed theme applies on the next bind.
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                content()
            }
        }
        // A reused row measures its new content again.
        composeView.getChildAt(0)?.requestLayout()
    }

    /**
     * Thumbnail, name, date, body, reactions line, pictures and quote of one tweet. Returns false
     * without drawing when the tweet has no user, or when only rows with media are shown and it
     * has none (the row is then muted).
     */
    private fun renderTwitterStatusLine(unread: Boolean, status: twitter4j.Status, holder: TimelineAdapterViewHolder): Boolean {
        // A status without a user returns false without muting; the caller passes that false on,
        // so the row gets no background.
        val user = status.user ?: return false
        // In image-only mode a tweet whose dispatcher finds no media is muted; the same media list
        // is computed again in the photo area step.
        if (config.imageOnlyMode && getMediaOfTwitterStatus(status).isEmpty()) {
            holder.mute()
            return false
        }

        // The colour label is looked up under the Twitter instance name and the author's numeric
        // id as a string.
        rendererDelegate.renderLeftColorLabelIndicator(InstanceName.twitter, user.id.toString(), holder.binding.leftColorLabelIndicator)
        __prepareThumbArea(user, holder)

        // 返信先ユーザのアイコン
        val replyScreenName = status.inReplyToScreenName
        // The reply target's icon is shown only when that user is already in the screen-name
        // cache; nothing is fetched for it here.
        val replyUser = replyScreenName?.let { TwitterDBCache.sUserCacheByScreenName.get(com.fennoria.domain.ScreenName(it)) }
        if (TPConfig.showReplyUserThumbnail.value && replyUser != null) {
            // The screen name is kept on the view's tag when the icon is shown; it is cleared to
            // null otherwise so a recycled view carries no stale name.
            holder.binding.replyUserThumbIcon.tag = replyScreenName
            rendererDelegate.setReplyUserIconMargin(holder.binding.replyUserThumbIcon)
            // The reply icon is half the thumbnail size, e.g. a 48 dip thumbnail gives a 24 dip
            // icon, with its margin set before the icon is drawn.
            rendererDelegate.prepareIconImageViewForTwitter(holder.binding.replyUserThumbIcon, replyUser, TPConfig.thumbnailSizeDip.value / 2, lifecycleOwner, mFragment)
        } else {
            holder.binding.replyUserThumbIcon.tag = null
            holder.binding.replyUserThumbIcon.visibility = View.GONE
        }

        // Tweets drawn here never show the pinned line; it is hidden again because the holder may
        // have shown it for a previous row.
        holder.binding.pinnedTweetLineText.visibility = View.GONE
        // The name line shows "@screen_name" after a plain space, since showConnector is false.
        ___prepareNameLineTextForTwitter(holder, user, showAcct = true, showConnector = false)

        holder.binding.dateText.apply {
            visibility = View.VISIBLE
            textSize = FontSize.listDateSize
            setTextColor(theme.dateTextColor.value)
            // The date is passed through TPDateTimeUtil, which picks either a date text or an
            // elapsed-time text from createdAt.
            text = TPDateTimeUtil.formatDateTextOrElapsedTime(mActivity, status.createdAt)
        }

        // 本文: own tweets and mentions of the account get their own colours
        val isMine = user.id.toString() == config.myUserId.value
        // Set before applyColor reads it and before render's background step; own tweets never
        // count as mentions, even when they mention the account.
        mTweetForMe = !isMine && status.userMentionEntities.any { it.id.toString() == config.myUserId.value }
        val bodyText = holder.binding.bodyText
        bodyText.visibility = View.VISIBLE
        bodyText.textSize = FontSize.listTitleSize
        applyColor(isMine, bodyText, unread)
        // The trailing lambda receives the built text before it is set, so the translation link or
        // translated text is appended to the same body.
        statusFormatter.setTextWithSpans(bodyText, status.text, status, config.mImageGetter, status.hashtagEntities.isNotEmpty(), null) { ssb ->
            // 発言インライン翻訳リンク: the translations are kept under the id of the tweet drawn (a retweet's original);
            // its language is the one Twitter reports, which the translation takes as its source
            if (mFragment != null && TPConfig.showInlineTranslationLink.value) {
                // Only fragments implementing LegacyTimelineFragmentInterface provide the
                // translated-text maps; for others each map lookup is null and only the link is
                // added.
                val viewModel = (mFragment as? LegacyTimelineFragmentInterface)?.viewModel
                InlineTranslationDelegate.addTranslationLinkOrTranslatedText(
                    ssb, theme, status.lang, status.id, viewModel?.translatedTextByMLKitMap?.get(status.id),
                    viewModel?.translatedTextByGoogleCloudMap?.get(status.id), viewModel?.translatedTextByDeepLMap?.get(status.id), mActivity
                )
            }
        }
        // The button is tied to the tweet id and the holder's current position, so opening the
        // full body is kept per tweet rather than per holder.
        rendererDelegate.prepareShowMoreButtonOfBodyText(
            config.initialMaxLinesOfBodyText, bodyText, holder.binding.showMoreBodyButton, mFragment,
            status.id.toString(), false, holder.currentPosition
        )

        // Counts and the source line are drawn after the body, reading the same complementary-data
        // cache and hide settings as the counts line.
        renderTwitterFavoriteSourceLine(status, holder)

        __preparePhotoAreaForTwitter(status.id, status, holder, user.screenName)
        // Tweets drawn here never use the link card, so it is hidden for recycled holders that
        // showed one.
        holder.showLinkImageTextArea(false)
        // Errors are looked up by the drawn status id, so a retweet shows the errors recorded for
        // the original tweet.
        renderErrorMessage(holder, status.id.toString())

        // The quote area is drawn last and decides on its own whether the tweet has a quote to
        // show.
        twQuoteAreaRenderer.renderQuoteTweetArea(mFragment, unread, status, holder)
        return true
    }

    private fun renderTwitterFavoriteSourceLine(status: twitter4j.Status, holder: TimelineAdapterViewHolder) {
        val builder = SpannableStringBuilder()
        val complementaryData = AppCache.sTweetComplementaryDataCache.get(status.id)
        // For a hidden author the reply and like counts become 0, so no count text is appended,
        // but the liked icon can still show.
        val hideNumbers = (if (status.user?.id?.toString() == config.myUserId.value) TPConfig.hideMyNumbers else TPConfig.hideOtherNumbers).value

        // 返信数
        val replyCount = complementaryData?.replyCount ?: 0
        // E.g. a cached reply count of 3 appends the reply icon and "3 ", one size below the date
        // text and raised slightly.
        if (!hideNumbers && replyCount > 0) {
            rendererDelegate.addIcon(builder, IconWithColor(TPIcons.reply.icon, theme.dateTextColor), "reply", FontSize.listDateSize - 1)
            builder.appendWith("$replyCount ")
                .absoluteSize(mActivity, FontSize.listDateSize - 1)
                .foregroundColor(theme.dateTextColor)
                .superscript(0.08)
        }

        // いいね: the icon shows when the account liked it, even with no count
        val favoriteCount = if (hideNumbers) 0 else complementaryData?.likeCount ?: status.favoriteCount
        // The icon appears when the account has liked the tweet or the count is positive; a liked
        // tweet with hidden numbers shows the icon alone.
        if (status.isFavorited || favoriteCount > 0) {
            val icon = if (status.isFavorited) FavLikeSelector.getTimelineLikedIcon(theme) else FavLikeSelector.getTimelineNonLikeIcon(theme)
            rendererDelegate.addIcon(builder, icon, "like", FontSize.listDateSize - 1)
            if (favoriteCount > 0) {
                builder.appendWith("$favoriteCount")
                    .absoluteSize(mActivity, FontSize.listDateSize - 1)
                    .foregroundColor(theme.dateTextColor)
                    .superscript(0.08)
            }
        }

        // クライアント・返信先
        val sourceText = StringBuilder()
        if (TPConfig.showSourceApp.value) {
            // The client name is taken from the status's source field by Twitter4JUtil and
            // formatted with the source_from string.
            sourceText.append(mActivity.getString(R.string.source_from, Twitter4JUtil.getSourceName(status.source)))
        }
        val replyScreenName = status.inReplyToScreenName
        if (replyScreenName != null) {
            // Parts are joined with single spaces, and the whole source text is separated from any
            // icons and counts before it.
            if (sourceText.isNotEmpty()) sourceText.append(" ")
            sourceText.append(mActivity.getString(R.string.reply_to, "@$replyScreenName"))
        }
        if (sourceText.isNotEmpty()) {
            if (builder.isNotEmpty()) builder.append(" ")
            builder.appendWith(sourceText.toString())
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)
        }

        val textView = holder.binding.favoriteSourceLineText
        textView.textSize = FontSize.listDateSize - 1
        textView.text = builder
        // An empty builder hides the line so the row takes no extra height for it.
        textView.visibility = if (builder.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun getMediaOfTwitterStatus(status: twitter4j.Status) =
        mediaUrlDispatcher.getRenderMediaEntities(status)

    /**
     * Shows the message of a media load that failed for this post, if any.
     */
    private fun renderErrorMessage(holder: TimelineAdapterViewHolder, entityId: String) {
        // The cache is per holder and keyed by post id, so a holder reused for another post shows
        // only that post's errors.
        val message = holder.errorMessageByStatusIdCache[entityId]
        if (message != null) {
            holder.showErrorMessageArea(true)
            holder.binding.errorMessageText.text = message
        } else {
            holder.showErrorMessageArea(false)
        }
    }

    fun __prepareThumbArea(user: twitter4j.User?, holder: TimelineAdapterViewHolder) {
        // The thumbnail is drawn at the configured size and bound to lifecycleOwner, so its load
        // ends with the fragment view or activity.
        rendererDelegate.prepareIconImageViewForTwitter(holder.binding.thumbImage, user, TPConfig.thumbnailSizeDip.value, lifecycleOwner, mFragment)
    }

    /**
     * Name line of a Twitter user: mute mark, mutual-follow mark, name in the user's label colour,
     * protected and verified marks, then "@screen_name" when showAcct.
     */
    fun ___prepareNameLineTextForTwitter(holder: TimelineAdapterViewHolder, user: twitter4j.User, showAcct: Boolean, showConnector: Boolean) {
        val builder = SpannableStringBuilder()
        // The mute check here is by screen name only, apart from the tweet mute checks in the
        // renderers.
        if (twMuteChecker.isMuteUser(com.fennoria.domain.ScreenName(user.screenName))) {
            rendererDelegate.addIcon(builder, TPIcons.mute, "mute", FontSize.listDateSize + 1)
        }
        getTwitterMutualFollowMarkIcon(user)?.let { icon ->
            rendererDelegate.addIcon(builder, icon, "follow", FontSize.listDateSize)
        }
        // The user's colour label wins; without one the theme's title colour is used.
        val color = ColorLabel.getUserColor(InstanceName.twitter, user.id.toString()).or(theme.titleTextColor)
        builder.appendWith(user.name)
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(color)
        if (user.isProtected) {
            rendererDelegate.addProtectedIcon(builder)
        }
        if (showAcct) {
            // With showConnector the acct is joined with " - ", otherwise with a space; e.g. a
            // user named N with screen name s shows "N @s" here.
            builder.append(if (showConnector) " - " else " ")
            builder.appendWith("@" + user.screenName)
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)
                .superscript(0.14)
        }
        holder.binding.nameLineText.apply {
            visibility = View.VISIBLE
            rendererDelegate.setupNameLine(this)
            textSize = FontSize.listDateSize
            text = builder
        }
    }

    private fun getTwitterMutualFollowMarkIcon(user: twitter4j.User): IconWithColor? {
        // With the mark off no follow repository is read.
        if (!config.showMutualFollowMark) return null
        val ids = AppCache.getTwFollowFollowerIdsRepository(currentAccountId)
        val isFollowing = ids.isFollowing(user.id)
        val isFollowed = ids.isFollowed(user.id)
        // Mutual follow is checked first, so a user both followed and following gets the mutual
        // mark, not one of the single ones.
        return when {
            isFollowing && isFollowed -> TPIcons.mutualFollow
            isFollowing -> TPIcons.following
            isFollowed -> TPIcons.followed
            else -> null
        }
    }

    fun __preparePhotoAreaForTwitter(id: Long, status: twitter4j.Status, holder: TimelineAdapterViewHolder, screenName: String) {
        // The media list is taken from the dispatcher again here, and the tweet's
        // possibly-sensitive flag decides the blur together with the settings.
        preparePhotoArea(id.toString(), getMediaOfTwitterStatus(status), holder, screenName, status.isPossiblySensitive)
    }

    /**
     * Lays the media out in the picture area: a single picture at half the single-photo size,
     * several at the multi-photo size; nothing at 0%.
     */
    private fun preparePhotoArea(
        entityId: String,
        mediaList: List<com.fennoria.shared_api.RenderMediaEntity>,
        holder: TimelineAdapterViewHolder,
        screenName: String,
        sensitive: Boolean,
    ) {
        // Dummy tags are set before any early return, so the views keep a non-null tag even when
        // the row has no pictures.
        holder.setDummyUrlTagsToPhotoImagesIfNull()
        if (mediaList.isEmpty()) {
            holder.hidePhotoArea()
            return
        }
        // E.g. with singlePhotoSizePercent 100 one picture is drawn at 50, while two or more use
        // multiPhotoSizePercent unchanged.
        val photoSizePercent = if (mediaList.size >= 2) {
            TPConfig.multiPhotoSizePercent.value
        } else {
            TPConfig.singlePhotoSizePercent.value / 2
        }
        // A size of 0 or below hides all slots and skips the layout step.
        if (photoSizePercent <= 0) {
            holder.hidePhotoArea()
            return
        }
        // The layout is computed for the whole area width once, then each of the holder's slots
        // reads its own spec by index.
        val layout = PictureAreaLayoutAdjustor.adjust(mediaList, TPConfig.thumbnailLayoutTypeValue, pictureAreaWidth)
        val displayAsBlur = TPConfig.displayAllImagesAsBlur.value || (sensitive && TPConfig.displaySensitiveImagesAsBlur.value)
        holder.photoImages.forEachIndexed { index, imageViews ->
            val spec = layout.imageViewSpecs[index]
            // A slot without a spec is not used by this layout, so both its image and its video
            // mark are hidden.
            if (spec == null) {
                imageViews.photoImage.visibility = View.GONE
                imageViews.videoMark.visibility = View.GONE
            } else {
                // Rounding follows the layout-type setting and is applied before the slot's
                // picture is drawn.
                imageViews.photoImage.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded)
                // A new PictureAreaRenderer per slot gets the media list, the slot index and the
                // blur decision, and draws into the width and height given by the layout.
                PictureAreaRenderer(
                    this, entityId, imageViews.photoImage, imageViews.videoMark,
                    holder, mediaList, index, screenName, photoSizePercent, displayAsBlur
                ).render(spec.width, spec.height)
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // shared by the renderers
    //--------------------------------------------------------------------------------------------

    /**
     * Body text colour: own posts, then posts mentioning the account (mTweetForMe), then unread,
     * then read.
     */
    fun applyColor(isMine: Boolean, textView: TextView, unread: Boolean) {
        // isMine is tested first, so own posts keep their colour even if mTweetForMe were set;
        // mTweetForMe must already be set for the current row.
        textView.setTextColor(
            when {
                isMine -> theme.mytweetTextColor.value
                mTweetForMe -> theme.mentionTextColor.value
                unread -> theme.bodyTextColor.value
                else -> theme.readTextColor.value
            }
        )
    }

    /**
     * Content warning: with one, the spoiler text is drawn by renderSpoilerText and a button
     * opens the body; the body is shown once opened (the fragment keeps which rows were opened).
     * Returns whether the body is to be shown.
     */
    fun renderContentWarning(hasCw: Boolean, holder: TimelineAdapterViewHolder, rowId: String, renderSpoilerText: () -> Unit): Boolean {
        val binding = holder.binding
        // Without a warning all three spoiler views are hidden and the body is always shown.
        if (!hasCw) {
            binding.spoilerFlexbox.visibility = View.GONE
            binding.spoilerText.visibility = View.GONE
            binding.spoilerButton.visibility = View.GONE
            return true
        }
        binding.spoilerFlexbox.visibility = View.VISIBLE
        binding.spoilerText.visibility = View.VISIBLE
        binding.spoilerText.textSize = FontSize.listTitleSize
        // The caller's lambda fills the spoiler text after the text view is made visible and
        // sized.
        renderSpoilerText()

        // The state is read from this renderer's set by row id, so it holds across recycling but
        // only as long as this renderer lives.
        val opened = openedContentWarningRowIds.contains(rowId)
        binding.spoilerButton.visibility = View.VISIBLE
        binding.spoilerButton.setText(if (opened) R.string.spoiler_less else R.string.spoiler_more)
        rendererDelegate.fixMoreButtonSize(binding.spoilerButton)
        rendererDelegate.setShowMoreButtonBackgroundAndTextColor(binding.spoilerButton, theme.moreButtonBgColor.value)
        // Clicking toggles the row id: remove returns true when it was open, closing it; otherwise
        // the id is added, opening it.
        binding.spoilerButton.setOnClickListener {
            // The position is read at click time from the holder, since the holder may have moved
            // since it was bound.
            val position = holder.currentPosition
            if (!openedContentWarningRowIds.remove(rowId)) {
                openedContentWarningRowIds.add(rowId)
            }
            // The click listener gets a call only for positions inside the list; the fragment and
            // the adapter notifier are called either way.
            if (position in items.indices) {
                config.onRowClickListeners?.onCwButtonClick?.invoke(items[position], position)
            }
            mFragment?.notifyItemChanged()
            bindingAdapterNotifier?.invoke(position)
        }
        // A row with a warning shows its body only after opening; the caller uses this to hide or
        // draw the body.
        return opened
    }

    /**
     * Rows whose content warning was opened.
     */
    val openedContentWarningRowIds = HashSet<String>()

    /**
     * Set by the adapter: redraws the row at a position (after its content warning was opened or
     * closed).
     */
    internal var bindingAdapterNotifier: ((Int) -> Unit)? = null

    //--------------------------------------------------------------------------------------------
    // Mastodon
    //--------------------------------------------------------------------------------------------

    fun ___prepareIconImageViewForMastodon(imageView: ImageView, account: Account?, iconSize: Int) {
        // Icons are bound to lifecycleOwner, so their loads end with the fragment view, or the
        // activity without a fragment.
        rendererDelegate.prepareIconImageViewForMastodon(imageView, account, iconSize, lifecycleOwner, mFragment)
    }

    /**
     * Name line of a Mastodon account: name (custom emojis drawn) in its label colour, "@acct",
     * bold when unread.
     */
    fun ___prepareNameLineTextForMastodon(bold: Boolean, account: Account, holder: TimelineAdapterViewHolder, pinned: Boolean) {
        val builder = SpannableStringBuilder()
        // Locked accounts get the protected mark before the name, the same mark as protected
        // Twitter users.
        if (account.isLocked) {
            rendererDelegate.addProtectedIcon(builder)
        }
        // A colour label, when set, overrides both the unread (title) and read colours.
        val color = ColorLabel.getUserColor(instanceName, account.id)
            .or(if (bold) theme.titleTextColor else theme.readTextColor)
        builder.appendWith(account.displayNameOrUserName)
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(color)
        // Custom emoji shortcodes in the display name are replaced with images after the name is
        // appended and before the acct is added.
        prepareEmojiForMastodon(builder, config.mImageGetter, account.emojis, EmojiSizeType.Name)
        builder.append(" ")
        builder.appendWith("@" + account.acct)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
            .superscript(0.14)
        holder.binding.nameLineText.apply {
            visibility = View.VISIBLE
            rendererDelegate.setupNameLine(this)
            textSize = FontSize.listDateSize
            text = builder
        }
    }

    /**
     * Draws HTML content of Mastodon into the text view, with its custom emojis. A quoted post's
     * trailing link ("RE: url") is left out when the quote is drawn below.
     */
    fun setHtmlTextWithSpansForMastodon(textView: TextView, html: String, emojis: List<Emoji>?, imageGetter: Html.ImageGetter?, hasQuote: Boolean) {
        // Each quote-inline paragraph is removed separately, since the match is non-greedy;
        // without a quote the HTML is left whole.
        val content = if (hasQuote) html.replace(Regex("<p class=\"quote-inline\">.*?</p>"), "") else html
        val ssb = SpannableStringBuilder(TPHtmlUtil.fromHtmlCompatWithTrimTrailingWhitespace(content))
        // Custom emojis are drawn first, with the given image getter or the config's, then
        // remaining emoji are turned into Twitter-style images if that option is on.
        prepareEmojiForMastodon(ssb, imageGetter ?: config.mImageGetter, emojis, EmojiSizeType.Body)
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, imageGetter ?: config.mImageGetter)
        textView.setLinkTextColor(theme.urlColor.value)
        textView.text = ssb
    }

    fun prepareEmojiForMastodon(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?, emojis: List<Emoji>?, sizeType: EmojiSizeType) {
        // Null or empty emoji lists leave the text unchanged.
        if (emojis.isNullOrEmpty()) return
        CoreEmojiUtil.replaceTPEmojiToImageSpan(ssb, emojiHelper, imageGetter, emojis.map { it.toTPEmoji }, sizeType)
    }

    //--------------------------------------------------------------------------------------------
    // Misskey
    //--------------------------------------------------------------------------------------------

    fun ___prepareIconImageViewForMisskey(imageView: ImageView, user: misskey4j.entity.User?, iconSize: Int) {
        rendererDelegate.prepareIconImageViewForMisskey(imageView, user, iconSize, lifecycleOwner, mFragment)
    }

    fun ___prepareNameLineTextForMisskey(unread: Boolean, user: misskey4j.entity.User, holder: TimelineAdapterViewHolder, pinned: Boolean) {
        val builder = SpannableStringBuilder()
        // The colour label, when set, overrides the unread and read colours, as on the Mastodon
        // name line.
        val color = ColorLabel.getUserColor(instanceName, user.id)
            .or(if (unread) theme.titleTextColor else theme.readTextColor)
        // The display name falls back to the username when the user has none.
        builder.appendWith(user.name ?: user.username)
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(color)
        prepareEmojiForMisskey(builder, config.mImageGetter, user.emojis, EmojiSizeType.Name)
        builder.append(" ")
        // Remote users carry their host: username u on host h gives "@u@h"; a user with a null
        // host is shown as "@u".
        val acct = if (user.host != null) "@${user.username}@${user.host}" else "@${user.username}"
        builder.appendWith(acct)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
            .superscript(0.14)
        holder.binding.nameLineText.apply {
            visibility = View.VISIBLE
            rendererDelegate.setupNameLine(this)
            textSize = FontSize.listDateSize
            text = builder
        }
    }

    /**
     * Misskey text: MFM drawn as styled text, then links, hashtags and mentions made tappable and
     * custom emojis drawn.
     */
    fun setMisskeyTextWithSpans(
        textView: TextView,
        text: String?,
        tags: List<String>?,
        host: String?,
        emojis: List<misskey4j.entity.Emoji>?,
        renoteUri: String?,
        mentions: List<String>?,
    ) {
        // The steps run in order: MFM to styled text, the renote URI, then link, tag and mention
        // spans, then custom and Twitter-style emoji, so the spans see the final text.
        val ssb = SpannableStringBuilder()
        if (text != null) {
            // The MFM text is converted at the text view's current size, so the view's size must
            // be set before this call.
            ssb.append(mfmToSpannedConverter.convertMfmToSpanned(text, textView.textSize))
        }
        if (renoteUri != null) {
            // The renote URI goes on its own line, with no leading newline when the text is empty.
            if (ssb.isNotEmpty()) ssb.append("\n")
            ssb.append(renoteUri)
        }
        // Links are made tappable before emoji images replace any text, so the spans are computed
        // on the plain characters.
        MkyRenderDelegate.applyUrlSpanToLinks(ssb)
        MkyRenderDelegate.applyUrlSpanToTags(ssb, tags, host, instanceName)
        MkyRenderDelegate.applyUrlSpanToUserMentions(ssb, mentions, instanceName)
        prepareEmojiForMisskey(ssb, config.mImageGetter, emojis, EmojiSizeType.Body)
        CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, config.mImageGetter)
        textView.setLinkTextColor(theme.urlColor.value)
        textView.text = ssb
    }

    fun prepareEmojiForMisskey(ssb: SpannableStringBuilder, imageGetter: Html.ImageGetter?, emojis: List<misskey4j.entity.Emoji>?, sizeType: EmojiSizeType) {
        // Null or empty lists leave the text unchanged; otherwise Misskey emojis are converted
        // with the Misskey toTPEmoji before replacement.
        if (emojis.isNullOrEmpty()) return
        CoreEmojiUtil.replaceTPEmojiToImageSpan(ssb, emojiHelper, imageGetter, emojis.map { it.toTPEmojiOfMisskey }, sizeType)
    }

    /**
     * Resolved through Koin on first access, with this renderer's logger as its parameter.
     */
    private val fediverseRelationDataStore: FediverseRelationDataStore by inject { parametersOf(logger) }

    /**
     * The account's stored follow relations by the users' full acct, read once.
     */
    private val fediverseFollowRelations: HashMap<String, FollowRelation> by lazy {
        // getAllRelations fills the map passed to it; being lazy, the store is read on the first
        // follow-mark request of this renderer.
        HashMap<String, FollowRelation>().also { fediverseRelationDataStore.getAllRelations(mAccountIdWIN, it) }
    }

    /**
     * The follow mark of a Misskey/Mastodon user by the account's stored relations, with its
     * description; null when the marks are off or there is no relation.
     */
    fun getFediverseMutualFollowMarkIconAndDescriptionPair(acct: String, userId: String): Pair<IconicFontDrawable, String>? {
        if (!config.showMutualFollowMark) return null
        // Relations are keyed by the full acct string; a user with no stored relation gets no
        // mark.
        val relation = fediverseFollowRelations[acct] ?: return null
        val (icon, description) = when {
            relation.following && relation.followed -> TPIcons.mutualFollow to "mutual"
            relation.following -> TPIcons.following to "following"
            relation.followed -> TPIcons.followed to "followed"
            else -> return null
        }
        // The icon is turned into a drawable for the activity, and the description goes with it as
        // the second value of the pair.
        return icon.toDrawable(mActivity) to description
    }
}
