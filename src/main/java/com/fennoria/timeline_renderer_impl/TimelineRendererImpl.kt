/*
 * Fills one row of a timeline list into a TimelineAdapterViewHolder, picking a layout mode and a
 * content preparer from the row's ListData type: tweets and retweets, direct messages and DM
 * threads, users, user lists, a dummy spacer, a "search around tweets" pager row and a generic
 * pager or progress row. render is the single entry point. It sets the selection mark and divider,
 * switches the holder mode, then dispatches to the _prepareViewFor* methods, which share helpers
 * for the name line, thumbnails, the photo area and the count lines built in
 * SpannableStringBuilder. Tweets are read from DBCache, with a batched repository load of
 * neighbouring rows on a miss, and counts prefer AppCache complementary data over the Status
 * fields. The mTweetForMe field is written while a status line is built and read at the end of
 * render. Image work goes through companion helpers that check ImageCache first and otherwise
 * start delayed async tasks registered on the holder.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AlignmentSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.AppInjector
import com.fennoria.common.ImageCache
import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.ImageLoadTaskForListView
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThemeColor
import com.fennoria.emoji_api.EmojiHelperInterface
import com.fennoria.icon_api.toDrawable
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity
import com.fennoria.shared_api.ImageLoadTaskConfig
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.orMainAccountId
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.ImageLoadTaskDelegate
import com.fennoria.shared_core.util.ProfileUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getOtherPersonUserId
import com.fennoria.pf_timeline_fragment_api.MessageTimelineFragmentInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.timeline_renderer_api.StatusFormatterInterface
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder
import com.fennoria.timeline_renderer_api.TimelineRenderer
import com.fennoria.timeline_renderer_impl.util.MuteChecker
import com.fennoria.timeline_renderer_impl.util.RendererUtil
import com.fennoria.timeline_renderer_impl.util.setAbsoluteSizeSpan
import com.fennoria.timeline_renderer_impl.util.setForegroundColorSpan
import com.fennoria.timeline_renderer_impl.util.setIconicFontDrawableIcon
import com.fennoria.timeline_renderer_impl.util.setSuperscriptSpanAdjuster

import e.r.e_2

import f.c.a.a.c.a

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedList

import javax.inject.Inject

import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import twitter4j.DirectMessage
import twitter4j.EntitySupport
import twitter4j.User
import twitter4j.UserList

/**
 * Renders rows of the shared items list. render reads items for dividers and for neighbour
 * loading, so the adapter's list and this one must be the same instance. mAccountId is resolved
 * through orMainAccountId whenever the current account is needed.
 */
class TimelineRendererImpl(
    val mActivity: Activity,
    private val mFragment: PagerFragment?,
    val mAccountId: AccountId,
    override val items: LinkedList<ListData>,
    override val config: TimelineAdapterConfig,
    private val tweetComplementaryDataFetcher: TweetComplementaryDataFetcher?,
) : TimelineRenderer {

    /**
     * Passed on to image load listeners and reply-user tasks so they can find per-account cache
     * files. Like the other injected fields it is set only by the injector call in init.
     */
    @Inject
    lateinit var accountProvider: AccountProvider
    /**
     * Used by setIconicFontDrawableIcon when building the reply and like icons of the
     * favorite/source line.
     */
    @Inject
    lateinit var emojiHelper: EmojiHelperInterface
    /**
     * Decides whether a status has media in image-only mode, which media URLs fill the photo
     * slots, and the URL type that picks the video mark.
     */
    @Inject
    lateinit var mediaUrlDispatcher: MediaUrlDispatcherInterface
    /**
     * Writes body text with spans for statuses, latest user statuses and direct messages.
     */
    @Inject
    lateinit var statusFormatter: StatusFormatterInterface

    /**
     * Loads users and statuses that are not in the in-memory caches: DM thread partners, DM
     * senders and recipients, and batches of neighbouring tweets.
     */
    @Inject
    lateinit var rawDataRepository: RawDataRepository

    override val activity: Activity
        get() = mActivity

    override val fragment: PagerFragment?
        get() = mFragment

    /**
     * Reset to false and then possibly set true by __prepareViewForStatusLine for each status it
     * builds. render reads it at the very end to choose the custom background, and it counts only
     * for STATUS rows.
     */
    private var mTweetForMe: Boolean = false // true=自分宛てのメンションを含む


    init {
        // Must run before any render call, because every @Inject field is lateinit and throws if
        // read before the injector sets it.
        AppInjector.inject(this, mActivity.application)
    }

    /**
     * Renders row i in two passes: the first when picks the holder mode, the second fills content
     * for that type. Any preparer that fails returns from render early, which also skips the
     * custom-background step at the end, so muted or unrenderable rows get no background
     * decoration.
     */
    @SuppressLint("SetTextI18n")
    override fun render(holder: TimelineAdapterViewHolder, i: Int, data: ListData) {
        // 選択状態の設定
        if (config.showSelection) {
            // Only STATUS rows can carry a check mark. Other rows in selection mode use INVISIBLE,
            // so the mark's space stays reserved and columns line up. With selection off the mark
            // is GONE and takes no space.
            if (data.type == ListData.Type.STATUS && data.selected) {
                holder.tweetSelectedMark.visibility = View.VISIBLE
                holder.tweetSelectedMark.setImageDrawable(
                    IconWithColor(TPIcons.checkIcon).toDrawable(mActivity)
                )
            } else {
                holder.tweetSelectedMark.visibility = View.INVISIBLE
            }
        } else {
            holder.tweetSelectedMark.visibility = View.GONE
        }

        //  区切り線表示
        if (holder.backgroundDrawableDivider == null) {
            // The divider drawable is built once per holder and kept on it. A holder that already
            // has one keeps it even if ThemeColor values change later.
            holder.backgroundDrawableDivider = if (ThemeColor.customBg) {
                BackgroundDrawableHelper.createStateListDrawable(ThemeColor.listDividerColor, TPColor.GRAD_DIFF_NONE)
            } else {
                ColorDrawable(ThemeColor.listDividerColor.value)
            }
        }
        // prepareDivider receives the position and the whole items list along with the row, not
        // just the row itself.
        MyRowAdapterUtil.prepareDivider(holder.divider, holder.backgroundDrawableDivider, i, data, items)

        // モード設定
        when (data.type) {
            // All these types use the status layout with the quote area turned off. For tweets,
            // QuoteTweetAreaRenderer later decides whether to show it again, so this reset keeps a
            // recycled holder from showing a previous row's quote.
            ListData.Type.STATUS, ListData.Type.USER, ListData.Type.RT_USER, ListData.Type.LIST,
            ListData.Type.DM_EVENT,
            ListData.Type.DM_EVENT_THREAD_DATA,
            ListData.Type.DM_EVENT_THREAD_LIST
                -> {
                holder.showAsStatusMode()
                holder.showQuoteArea(false) //ラッピングと解除
            }
            // This row uses the status layout too, but its own preparer hides the quote area
            // itself.
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                holder.showAsStatusMode()
            }
            ListData.Type.DUMMY_SPACER -> {
                holder.showAsDummySpacerMode()
            }
            else -> {
                // Any type not listed above (pager, progress and so on) gets the pager layout.
                // This must stay in step with the else branch of the second when, which fills the
                // pager widgets.
                holder.showAsPagerMode()
            }
        }

        // 各行の表示処理
        when (data.type) {
            ListData.Type.STATUS -> {
                // A false result means the holder was muted or the status line could not be built.
                // Returning here leaves the custom background unset.
                if (!_prepareViewForStatusRT(i, holder, data)) {
                    return
                }
            }
            ListData.Type.DM_EVENT -> {
                // The cast depends on the type tag matching the concrete class. A mismatched pair
                // throws ClassCastException here.
                val d = data as DMEventListData
                d.dmEvent?.let { dm ->
                    _prepareViewForMessage(dm, holder)
                } ?: run {
                    // A missing event returns at once, so none of the content or background below
                    // is applied for this row.
                    return
                }
            }
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                val d = data as DMEventThreadListData
                d.dm?.let { dm ->
                    _prepareViewForMessage(dm, holder)

                    val nameLine = holder.nameLineText
                    // The partner is whichever side of the DM is not the current account.
                    // leftRight is "<-" when the current account is the recipient and "->" when it
                    // sent the message.
                    val personUserId = getOtherPersonUserId(dm, currentAccountId)
                    val personUser = rawDataRepository.loadUser(personUserId)
                    val leftRight = if (dm.recipientId == currentAccountId.value) {
                        "<-"
                    } else {
                        "->"
                    }
                    // Replaces the name line that _prepareViewForMessage just built, so it must
                    // come after that call. For example, a thread of 3 whose latest message was
                    // received reads "(3) <- " followed by the partner's name. An unknown partner
                    // leaves the name empty.
                    nameLine.text = "(${d.count}) $leftRight ${personUser?.name ?: ""}"
                    nameLine.setTextSize(FontSize.listTitleSize)
                } ?: run {
                    return
                }
            }
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                val d = data as DMEventThreadData
                d.dm?.let { dm ->
                    _prepareViewForMessage(dm, holder)
                } ?: run {
                    return
                }
            }
            // Users and retweeting users share one preparer. A null user stops render before the
            // background step.
            ListData.Type.USER -> {
                val d = data as UserListData
                d.user?.let { user ->
                    _prepareViewForUser(user, holder)
                } ?: run {
                    return
                }
            }
            ListData.Type.RT_USER -> {
                val d = data as RetweetUserListData
                d.user?.let { user ->
                    _prepareViewForUser(user, holder)
                } ?: run {
                    return
                }
            }
            ListData.Type.LIST -> {
                val d = data as UserlistListData
                d.list?.let { list ->
                    _prepareViewForList(list, holder)
                    // RT非対応
                    holder.retweetIcon.visibility = View.GONE
                    holder.retweetUserIcon.visibility = View.GONE
                    holder.retweetFollowCountLineText.visibility = View.GONE
                } ?: run {
                    return
                }
            }
            ListData.Type.DUMMY_SPACER -> {
                val d = data as DummySpacerListData
                holder.dummySpacer.setBackgroundColor(Color.TRANSPARENT)
                val lp = holder.dummySpacer.layoutParams
                // The height is the toolbar height plus 2 dp, converted to pixels and scaled by
                // heightRatio. For example, if dipToPixel gives 100 for that sum and heightRatio
                // is 0.5, the spacer is 50 pixels tall.
                lp.height = (TkUtil.dipToPixel(mActivity.resources, BottomToolbar.height + 2).toDouble() * d.heightRatio).toInt()
                holder.dummySpacer.layoutParams = lp
            }
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                _prepareViewForSearchAroundTweetsPager(holder)
            }
            else -> {
                // pager mode, progress, etc
                if (data.pagerLoading) {
                    // While loading, the more icon is INVISIBLE rather than GONE, so it keeps its
                    // space and the row does not change width when loading ends.
                    holder.pagerRefreshProgress.visibility = View.VISIBLE
                    holder.pagerMoreIcon.visibility = View.INVISIBLE
                } else {
                    holder.pagerRefreshProgress.visibility = View.GONE
                    holder.pagerMoreIcon.visibility = View.VISIBLE
                    // The overflow drawable is picked by whether the current theme counts as
                    // light.
                    holder.pagerMoreIcon.setImageResource(if (ThemeColor.isLightTheme(ThemeColor.theme)) R.drawable.ic_menu_moreoverflow_normal_holo_light else R.drawable.ic_menu_moreoverflow_normal_holo_dark)
                }
            }
        }

        // リスト区切り装飾の準備
        if (data.type != ListData.Type.DUMMY_SPACER && ThemeColor.customBg) {
            // Spacers get no background. mTweetForMe is passed only for STATUS rows, and at this
            // point it holds the value computed for this row's status, or for a retweet's original
            // status.
            BackgroundDrawableHelper.prepareBackgroundForCustomBG(holder, data, data.type == ListData.Type.STATUS && mTweetForMe)
        }
    }

    /**
     * Fills a user row. The thumbnail and name line come from the user. The body is either the
     * profile description (profile mode) or the text of the user's latest status. The third line
     * shows follow, follower and favourite counts.
     */
    private fun _prepareViewForUser(user: User, holder: TimelineAdapterViewHolder) {
        // 左端ラベル色の表示
        __prepareLeftLabelColorIndicator(user.id, holder)

        // 左端のサムネイル画像
        __prepareThumbArea(user, holder)

        // 左端の返信先ユーザサムネイル画像
        holder.replyUserIcon.visibility = View.GONE

        // user.status may be null when the user has no latest tweet. The date is then empty, the
        // body is hidden outside profile mode, and a null is passed to the photo area.
        val status = user.status

        // 右側の文字列の準備
        run {
            // 1段目: ユーザ名@ユーザID 最終ツイート時間(相対時間)

            ___prepareNameLineText(true, user, holder)

            // 1段目: 最終ツイート時間(相対時間)

            run {
                holder.dateText.visibility = View.VISIBLE
                holder.dateText.setTextSize(FontSize.listDateSize)
                holder.dateText.setTextColor(ThemeColor.dateTextColor.value)
                // Uses the latest status's creation time, formatted as a date or an elapsed time.
                // With no status the date view stays visible but empty.
                holder.dateText.text = if (status == null) "" else TPDateTimeUtil.formatDateTextOrElapsedTime(
                    mActivity,
                    status.createdAt
                )
                FontUtil.setAppTypeface(holder.dateText)
            }

            // 2段目: プロフィール(またはメッセージ)
            run {
                holder.bodyText.setTextSize(FontSize.listTitleSize)
                MyRowAdapterUtil.setBodyTextLineSpacing(holder.bodyText)

                // Profile mode shows the description with expanded URLs and mentions in place of
                // the latest tweet's text.
                if (isProfileMode) {
                    holder.bodyText.visibility = View.VISIBLE
                    FontUtil.setAppTypeface(holder.bodyText)
                    holder.bodyText.setTextColor(ThemeColor.bodyTextColor.value)
                    ProfileUtil.setDescriptionWithExpandedUrlsAndMentions(holder.bodyText, user)
                } else {
                    if (status == null) {
                        holder.bodyText.visibility = View.GONE
                    } else {
                        holder.bodyText.visibility = View.VISIBLE
                        val originalText = status.text
                        // No complementary data is passed for the user's latest status. The
                        // hashtag flag is true only when the status carries hashtag entities.
                        statusFormatter.setTextWithSpans(
                            holder.bodyText,
                            originalText,
                            status,
                            null,
                            config.mImageGetter,
                            status.hashtagEntities.isNotEmpty(),
                            null
                        )
                        FontUtil.setAppTypeface(holder.bodyText)
                        holder.bodyText.setTextColor(ThemeColor.bodyTextColor.value)
                    }
                }
            }
        }

        // 3段目(フォロー数・フォロワー数・お気に入り数)
        run {
            // RT非対応
            holder.retweetIcon.visibility = View.GONE
            holder.retweetUserIcon.visibility = View.GONE

            // 3段目
            val builder = SpannableStringBuilder()

            // With a non-null user this always appends text, so the count line is always visible
            // on user rows.
            __prepareFollowCountArea(user, builder, true)

            ___setupRetweetFollowCountLineText(holder, builder)
        }

        holder.favoriteSourceLineText.visibility = View.GONE
        // TL画像はプロフィールには表示しない
        if (isProfileMode) {
            holder.hidePhotoArea()
        } else {
            __preparePhotoArea(status, holder)
        }
    }

    /**
     * True for RT_USERS panes, and for user-list-type panes only when
     * showProfileOnUserListTimeline is on. && binds tighter than ||, so the config flag gates only
     * the user-list case. With no fragment it is false.
     */
    private val isProfileMode: Boolean
        get() = mFragment?.let { fragment ->
            fragment.paneType == PaneType.RT_USERS ||
                    fragment.paneType.isUserListType &&
                    TPConfig.showProfileOnUserListTimeline.value
        } ?: false

    /**
     * Re-resolved on every read, so it follows orMainAccountId's current answer and is not a value
     * fixed at construction.
     */
    private val currentAccountId: AccountId
        get() = mAccountId.orMainAccountId(mActivity)

    /**
     * Fills a plain (non-retweet) tweet row. It returns false when the tweet is muted or the
     * status line refuses it, and true after filling the retweet count and optional follow counts
     * into the third line.
     */
    private fun _prepareViewForStatus(holder: TimelineAdapterViewHolder, data: ListData, status: twitter4j.Status): Boolean {
        // Mute checking is skipped entirely when the config disables it. A muted tweet is shown
        // through holder.mute() and render stops.
        if (!config.disableMute && MuteChecker.isMuteTweet(status, config.myUserId)) {
            holder.mute()
            return false
        }

        // ステータス行の準備
        if (!__prepareViewForStatusLine(data.readStatus != ListData.ReadStatus.Read, status, holder)) {
            return false
        }

        // RTアイコンの表示

        val cachedTweetComplementaryData = AppCache.sTweetComplementaryDataCache.get(status.id)
        // A cached complementary retweet count wins over the count stored in the Status. The
        // Status value is used only before complementary data for this id has been cached.
        val retweetCount = cachedTweetComplementaryData?.retweetCount
            ?: status.retweetCount
        val iconRetweet = holder.retweetIcon
        if (retweetCount > 0) {
            // RT有り
            iconRetweet.visibility = View.VISIBLE
            val lp = iconRetweet.layoutParams as ViewGroup.MarginLayoutParams
            // The icon is a square 1.3 times the date font size in dp, truncated. For example, a
            // date size of 12 gives 15.6, truncated to 15 dp.
            lp.width = TkUtil.dipToPixel(mActivity, (FontSize.listDateSize.toDouble() * 1.3).toInt())
            lp.height = lp.width
            iconRetweet.layoutParams = lp
        } else {
            // RT無し
            iconRetweet.visibility = View.GONE
        }
        // RTユーザアイコンの表示
        holder.retweetUserIcon.visibility = View.GONE
        // Plain tweets have no retweeter, so the icon is hidden and its tag cleared, so a recycled
        // holder carries no previous retweeter.
        holder.retweetUserIcon.tag = null

        // RTアイコンの右に文字列の表示
        val builder = SpannableStringBuilder()
        if (retweetCount > 0) {
            val start = builder.length
            // For example, 5 retweets appends "5RT", styled with the date size and date colour
            // from its start.
            builder.append("" + retweetCount + "RT")
            builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
            builder.setForegroundColorSpan(ThemeColor.dateTextColor, start)
        }

        if (config.showFollowCount) {
            // Follow counts here omit the favourite count, unlike user rows. They are separated
            // from any "RT" text by a space.
            __prepareFollowCountArea(status.user, builder, false)
        }

        // フォロー数・フォロワー数 と RT数 を一行に表示する
        ___setupRetweetFollowCountLineText(holder, builder)

        // The count line is hidden when neither a retweet count nor follow counts were appended.
        return true
    }

    private fun _prepareViewForStatusRT(i: Int, holder: TimelineAdapterViewHolder, data: ListData): Boolean {
        // Uses the cached status for the row id. On a miss it tries a batched load around position
        // i, and a null result mutes the row and stops render.
        val status = DBCache.sStatusCache[data.id] ?: run {
            val s = loadRawRecordWithAroundRecords(i)
            if (s == null) {
                holder.mute()
                return false
            }
            s
        }

        // 特定アカウントのタブでのみ補足データの取得を予約する
        mFragment?.takeIf { it is TimelineFragmentInterface }?.let { fragment ->
            (fragment as TimelineFragmentInterface).let { timelineFragment ->
                if (timelineFragment.tabAccountUserId.value == 8379212L && tweetComplementaryDataFetcher != null) {
                    // For a retweet the original tweet's id is reserved, matching the id under
                    // which _prepareViewForRT reads the cached complementary data.
                    val id = if (status.isRetweet) {
                        status.retweetedStatus.id
                    } else {
                        status.id
                    }
                    tweetComplementaryDataFetcher.reserve(mActivity, id)
                }
            }
        }

        // Retweets render the original tweet with a retweeter line; everything else goes through
        // the plain status path.
        return if (status.isRetweet) {
            _prepareViewForRT(holder, data, status)
        } else {
            _prepareViewForStatus(holder, data, status)
        }
    }

    // 前後のレコードもまとめてロードする
    private fun loadRawRecordWithAroundRecords(i: Int): twitter4j.Status? {
        MyLog.d("loadRawRecordWithAroundRecords:[$i]")
        return mFragment?.let {
            if (it.isDBStorableType) {
                val size = items.size
                if (i in 0 until size) {
                    val id0 = items[i].id
                    // 影響のある要素を列挙
                    val ids = ArrayList<Long>(9)
                    // The window runs from three rows before to two rows after i. For example, i =
                    // 1 in a list of 10 visits j = -2..3, skips the negatives and considers rows 0
                    // to 3.
                    for (delta in -3..2) {
                        val j = i + delta
                        // The upper bound is checked first and negative indices are skipped, so
                        // near either end of the list only rows that exist are considered.
                        if (j < size) {
                            if (j < 0) {
                                continue
                            }
                            val id = items[j].id
                            // すでに読み込み済のものは除外する
                            // もしかすると別インスタンスかもしれないけどとりあえずOK
                            if (DBCache.sStatusCache.get(id) == null) {
                                ids.add(id)
                            }
                        }
                    }
                    // id0 is the id of row i itself, and the returned status is the one this row
                    // renders.
                    return rawDataRepository.loadStatuses(id0, ids, DBCache.sStatusCache)
                }
            }
            null
        }
    }

    /**
     * Fills a retweet row. Mute checks cover the retweeter and the original, the status line is
     * built from the original tweet, and the retweet icon, the retweeter's avatar and a "retweeted
     * by" line are added. It returns false when muted or when the status line fails.
     */
    private fun _prepareViewForRT(holder: TimelineAdapterViewHolder, data: ListData, status: twitter4j.Status): Boolean {
        // RTユーザ
        val rtUser = status.user
        // オリジナル部分のStatus取得
        val originalStatus = status.retweetedStatus

        // RT側をミュートチェック
        if (!config.disableMute) {
            val originalUser = originalStatus.user

            // The mute cache is keyed by the retweet's own id and only ever stores positive
            // results. A hit mutes at once, before the own-tweet exemption below is checked.
            if (AppCache.sMuteStatusIdCache.get(status.id) != null) {
                // ミュート対象のキャッシュあり
                MyLog.d("mute by cache[RT] [" + status.id + "]")
                holder.mute()
                return false
            }

            // If either the retweeter or the original author is the current user, no mute rule
            // applies. Otherwise the retweeter, the original author, or the original's client/word
            // rules can mute the row.
            if ((rtUser != null && rtUser.id == config.myUserId.value) ||
                (originalUser != null && originalUser.id == config.myUserId.value)
            ) {
                MyLog.d("do not mute cause it's my tweet")
            } else if (MuteChecker.isMuteUser(rtUser) || MuteChecker.isMuteUser(originalUser) || MuteChecker.isMuteClientWord(originalStatus)) {
                holder.mute()
                // The result is cached so later renders of the same retweet skip the checks.
                AppCache.sMuteStatusIdCache.put(status.id, true)
                MyLog.d("put mute cache[RT] [" + status.id + "]")
                return false
            }
        }

        // ステータス行準備
        val shouldFilterQuoteReply = data.readStatus != ListData.ReadStatus.Read
        // The status line is built from the original tweet, so name, body, photos and quote all
        // belong to the original author. The retweeter appears only in the icon and text below.
        if (!__prepareViewForStatusLine(shouldFilterQuoteReply, originalStatus, holder)) {
            return false
        }

        // オリジナル側 --- (ここまで)

        // RT側
        // RTアイコンの表示

        run {
            val retweetIcon = holder.retweetIcon
            retweetIcon.visibility = View.VISIBLE
            val lp = retweetIcon.layoutParams as ViewGroup.MarginLayoutParams
            // Same 1.3 × date size square as the plain-tweet retweet icon.
            lp.width = TkUtil.dipToPixel(mActivity, (FontSize.listDateSize.toDouble() * 1.3).toInt())
            lp.height = lp.width
            retweetIcon.layoutParams = lp
        }

        // RTユーザアイコンの表示

        run {
            val rtUserIcon = holder.retweetUserIcon
            // The retweeter's avatar is sized at twice the date font size in dp and gets a small
            // right margin from padding_tiny.
            rtUserIcon.visibility = View.VISIBLE
            // 画像の表示
            __prepareImageView(rtUserIcon, rtUser, FontSize.listDateSize.toInt() * 2)

            // 右にマージンを入れる
            val lp = rtUserIcon.layoutParams as ViewGroup.MarginLayoutParams
            lp.rightMargin = mActivity.resources.getDimensionPixelSize(R.dimen.padding_tiny)
            rtUserIcon.layoutParams = lp
        }

        // 文字列の表示
        val builder = SpannableStringBuilder()
        run {
            val sb = StringBuilder()
            if (rtUser != null) {
                // A null retweeter leaves the text empty apart from any count.
                sb.append(mActivity.getString(R.string.retweeted_by_user, rtUser.name))
            }

            // The cache is read by the original tweet's id, while the fallback count comes from
            // the retweet status itself.
            val cachedTweetComplementaryData = AppCache.sTweetComplementaryDataCache.get(originalStatus.id)
            val retweetCount = cachedTweetComplementaryData?.retweetCount
                ?: status.retweetCount


            // A count is appended only from 2 upward. For example, 3 adds " (3RT)", while 1 adds
            // nothing.
            if (retweetCount >= 2) {
                sb.append(" (")
                sb.append(retweetCount)
                sb.append("RT)")
            }

            // The text uses the retweeter's label colour when one is set, and the date colour
            // otherwise.
            var color: TPColor = ThemeColor.dateTextColor
            if (rtUser != null) {
                val labelColor = LabelColor.getUserColor(rtUser.id)
                if (labelColor != LabelColor.LABEL_COLOR_NONE) {
                    color = labelColor
                }
            }
            val start = builder.length
            builder.append(sb.toString())
            builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
            builder.setForegroundColorSpan(color, start)
        }

        // The builder is never filled with follow counts here, so this line holds only the
        // retweeter text and count.
        ___setupRetweetFollowCountLineText(holder, builder)

        return true
    }

    /**
     * Fills a DM row, used for single events, thread entries and thread list heads. The sender
     * gives the thumbnail and name, the recipient gets the small reply-position icon, and the
     * message text and media fill the body and photos. Retweet widgets and the favorite/source
     * line are hidden.
     */
    private fun _prepareViewForMessage(message: DirectMessage, holder: TimelineAdapterViewHolder) {
        // 左端ラベル色の表示
        __prepareLeftLabelColorIndicator(message.senderId, holder)

        // 左端のサムネイル画像(送信メッセージ)
        val fragment = mFragment
        // Either user may be null when neither the message fragment nor the repository has it. The
        // recipient case is handled explicitly below.
        val sender = loadDmUser(fragment, message.senderId)
        __prepareThumbArea(sender, holder)

        // 左端の返信先ユーザサムネイル画像(受信メッセージ)
        run {
            // The recipient is shown at half the thumbnail size in the reply-user slot, with its
            // screen name stored as the tag. With no recipient the tag is cleared and the icon
            // hidden.
            val receiver = loadDmUser(fragment, message.recipientId)
            if (receiver != null) {
                holder.replyUserIcon.tag = receiver.screenName
                ___setReplyUserIconMargin(holder.replyUserIcon)
                __prepareImageView(holder.replyUserIcon, receiver, TPConfig.thumbnailSizeDip.value / 2)
            } else {
                holder.replyUserIcon.tag = null
                holder.replyUserIcon.visibility = View.GONE
            }
        }

        // 名前行
        run {
            // A missing sender hides the name line. The date and body are still shown.
            if (sender == null) {
                holder.nameLineText.visibility = View.GONE
            } else {
                ___prepareNameLineText(true, sender, holder)
            }

            // 日付
            holder.dateText.run {
                visibility = View.VISIBLE
                setTextSize(FontSize.listDateSize)
                setTextColor(ThemeColor.dateTextColor.value)
                text = TPDateTimeUtil.formatDateTextOrElapsedTime(mActivity, message.createdAt)
                FontUtil.setAppTypeface(this)
            }
        }

        // 文字列の準備
        run {
            holder.bodyText.run {
                setTextSize(FontSize.listTitleSize)
                MyRowAdapterUtil.setBodyTextLineSpacing(this)
                FontUtil.setAppTypeface(this)
                setTextColor(ThemeColor.bodyTextColor.value)
            }
            val originalText = message.text
            // The plain text is set first, then setTextWithSpans writes the formatted version over
            // it.
            holder.bodyText.text = originalText
            statusFormatter.setTextWithSpans(
                holder.bodyText,
                originalText,
                message,
                null,
                config.mImageGetter,
                message.hashtagEntities.isNotEmpty(),
                null
            )
        }

        // お気に入り・クライアント情報（メッセージでは表示しない）
        holder.favoriteSourceLineText.visibility = View.GONE

        // The DirectMessage itself is passed as the entity source, so a DM's media fill the photo
        // slots the same way a tweet's do.
        __preparePhotoArea(message, holder)

        // RT非対応
        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetFollowCountLineText.visibility = View.GONE
    }

    /**
     * Asks a message fragment first, since it can load users itself. The repository is the
     * fallback when the fragment is not a message fragment or returns null.
     */
    private fun loadDmUser(fragment: PagerFragment?, userId: Long): User? {
        (fragment as? MessageTimelineFragmentInterface)?.let {
            val user = it.getOrLoadUser(mActivity, userId)
            user?.let {
                return user
            }
        }
        return rawDataRepository.loadUser(userId)
    }

    /**
     * Fills a user list row: the owner's label colour and thumbnail, a name line with the list
     * name and the owner's screen name, the description as body, and member and subscriber counts.
     * list.user is dereferenced directly, so it must be non-null here.
     */
    private fun _prepareViewForList(list: UserList, holder: TimelineAdapterViewHolder) {
        val user = list.user

        // 左端ラベル色の表示
        __prepareLeftLabelColorIndicator(user.id, holder)

        // 左端のサムネイル画像
        __prepareThumbArea(user, holder)

        // 左端の返信先ユーザサムネイル画像
        holder.replyUserIcon.visibility = View.GONE

        // 右側の文字列の準備
        ///////////////////////////////////////////////////////////////////////////
        // 1段目: ユーザ名@ユーザID
        ___prepareNameLineTextForList(user, list, holder)

        // 1段目: 最終ツイート時間(相対時間)
        holder.dateText.visibility = View.GONE

        // 2段目: プロフィール(またはメッセージ)
        run {
            holder.bodyText.setTextSize(FontSize.listTitleSize)
            MyRowAdapterUtil.setBodyTextLineSpacing(holder.bodyText)

            val desc = list.description
            // A null or empty description hides the body entirely.
            if (desc != null && desc.isNotEmpty()) {
                holder.bodyText.visibility = View.VISIBLE
                holder.bodyText.text = list.description
                FontUtil.setAppTypeface(holder.bodyText)
                holder.bodyText.setTextColor(ThemeColor.bodyTextColor.value)
            } else {
                holder.bodyText.visibility = View.GONE
            }
        }

        // 3段目 リストメンバー数/購読者数

        run {
            // 文字列
            val builder = SpannableStringBuilder()
            // The number and word are joined without a space and pluralised from 2 upward. For
            // example, 1 member and 0 subscribers gives "1member", and 5 members with 2
            // subscribers gives "5members / 2subscribers".
            var text = list.memberCount.toString() + "member" + (if (list.memberCount >= 2) "s" else "")
            val subscriberCount = list.subscriberCount
            if (subscriberCount >= 1) {
                text += " / $subscriberCount"
                text += "subscriber" + if (subscriberCount < 2) "" else "s"
            }
            val start = builder.length
            builder.append(text)
            builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
            builder.setForegroundColorSpan(ThemeColor.dateTextColor, start)

            // Counts go in favoriteSourceLineText, whose size and typeface are set here.
            // Visibility is not changed here.
            holder.favoriteSourceLineText.setTextSize(FontSize.listDateSize)
            FontUtil.setAppTypeface(holder.favoriteSourceLineText)
            holder.favoriteSourceLineText.text = builder
        }

        // リストでは画像表示対象外
        holder.hidePhotoArea()
    }

    // 「検索」画面で、「前後のツイートを見る」ページを表示するためのもの
    private fun _prepareViewForSearchAroundTweetsPager(holder: TimelineAdapterViewHolder) {
        // 各種情報を非表示
        holder.leftLabelColorIndicator.visibility = View.GONE
        // The row shows only a centred label, so every identity and date widget is hidden.
        holder.thumbImage.visibility = View.GONE
        holder.replyUserIcon.visibility = View.GONE
        holder.nameLineText.visibility = View.GONE
        holder.dateText.visibility = View.GONE

        // 文字列の準備
        holder.bodyText.setTextSize(FontSize.listTitleSize)
        holder.bodyText.visibility = View.VISIBLE
        FontUtil.setAppTypeface(holder.bodyText)
        holder.bodyText.setTextColor(ThemeColor.bodyTextColor.value)
        val message = mActivity.getString(R.string.menu_search_around_tweets)
        // The leading and trailing newline-space pairs pad the label vertically. The centre
        // alignment span covers the whole text.
        val builder = SpannableStringBuilder("\n $message\n ")
        builder.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.bodyText.text = builder

        // RT非対応

        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetFollowCountLineText.visibility = View.GONE

        // RTなし・お気に入りなし・返信なし・画像なし
        holder.favoriteSourceLineText.visibility = View.GONE
        // Called here as well as in render's mode switch, so this preparer leaves the quote area
        // off on its own.
        holder.showQuoteArea(false) // ラッピングと解除
        holder.hidePhotoArea()
    }

    /**
     * Fills one photo slot and its video mark. A slot already tagged with the URL plus "(success)"
     * and visible is left as is, apart from refreshing the mark. Otherwise it loads the image at
     * half the given width and sizes the view. No user is passed, so no profile-cache listener is
     * attached, and icon is false, so no rounded corners are requested.
     */
    fun __prepareOnePhotoArea(
        imageUrlResult: MediaUrlWithEntity,
        photoImage: ImageView,
        videoMark: ImageView,
        mcWidth: Int,
        holder: TimelineAdapterViewHolder
    ) {
        val fragment = mFragment
        if (photoImage.tag == imageUrlResult.url + "(success)" && photoImage.visibility == View.VISIBLE) {
            // 完了済みタグがあって、かつ表示状態になっているならスキップ
            MyLog.dd("完了済みタグなのでスキップ(" + imageUrlResult.url + ")")

            // 動画・GIFカバー表示だけ設定しておく
            ___setVideoMark(imageUrlResult, videoMark)

            return
        }

        photoImage.visibility = View.VISIBLE

        // The description is cleared first. setExtAltText then sets the entity's alt text where
        // the entity provides one.
        val photoImageViewAlt = ""
        photoImage.contentDescription = photoImageViewAlt

        // The load size is half the slot width. For example, a width of 816 pixels requests 408.
        val mcHeight = (1.0 * mcWidth.toDouble() * 0.5).toInt()

        // 画像表示
        val cachedBitmap =
            __prepareImageViewWithSize(mActivity, fragment, null, imageUrlResult.url, photoImage, mcHeight, holder, false, accountProvider)

        RendererUtil.setExtAltText(imageUrlResult.mediaEntity, photoImage)

        // The returned type is non-null only for URLs without a media entity. So only that path
        // can flag OFFICIAL_OLD_GIF and trigger the small square size.
        val mediaType = ___setVideoMark(imageUrlResult, videoMark)

        ___setImageViewSize(mActivity, photoImage, videoMark, mcWidth, cachedBitmap, mediaType == MediaUrlType.OFFICIAL_OLD_GIF)
    }

    private fun __prepareThumbArea(user: User?, holder: TimelineAdapterViewHolder) {
        // Main thumbnails use the configured thumbnail size in dp. Reply-user and recipient icons
        // use half of it.
        __prepareImageView(holder.thumbImage, user, TPConfig.thumbnailSizeDip.value)
    }

    /**
     * Builds the shared tweet layout for one status: label colour, thumbnail, reply-user icon,
     * name line, date, body with colour rules, favourite/source line, photos and quote area. It
     * returns false when the status has no user, or when image-only mode is on and the status has
     * no media URL.
     */
    private fun __prepareViewForStatusLine(
        shouldFilterQuoteReply: Boolean,
        status: twitter4j.Status,
        holder: TimelineAdapterViewHolder
    ): Boolean {
        // メイン画像表示モードでの表示対象チェック
        val user = status.user ?: return false
        // メイン画像表示モード
        if (config.imageOnlyMode) {
            // In image-only mode, tweets without media are muted and stop render.
            if (!mediaUrlDispatcher.hasMediaUrl(status)) {
                holder.mute()
                return false
            }
        }

        // 左端ラベル色の表示
        __prepareLeftLabelColorIndicator(user.id, holder)

        // 左端のサムネイル画像
        __prepareThumbArea(user, holder)

        // 左端の返信先ユーザサムネイル画像
        val replyScreenName = status.inReplyToScreenName
        // The reply icon needs the config switch and a non-empty reply screen name. Its tag holds
        // the screen name.
        if (TPConfig.showReplyUserThumbnail.value &&
            replyScreenName != null && replyScreenName.isNotEmpty()
        ) {
            holder.replyUserIcon.tag = replyScreenName
            ___setReplyUserIconMargin(holder.replyUserIcon)
            // 画像の表示
            val replyTargetUser = DBCache.sUserCacheByScreenName[replyScreenName]
            // A cache hit by screen name shows the icon at once. Otherwise a ReplyUserInfoLoadTask
            // runs in parallel and is added to holder.tasks.
            if (replyTargetUser != null) {
                __prepareImageView(holder.replyUserIcon, replyTargetUser, TPConfig.thumbnailSizeDip.value / 2)
            } else {
                val task = ReplyUserInfoLoadTask(holder.replyUserIcon, replyScreenName, this, accountProvider)
                task.parallelExecute()
                holder.tasks.add(task)
            }
        } else {
            // Clearing the tag and hiding the icon keeps a recycled holder from showing a previous
            // row's reply target.
            holder.replyUserIcon.tag = null
            holder.replyUserIcon.visibility = View.GONE
        }

        // 名前行
        ___prepareNameLineText(shouldFilterQuoteReply, user, holder)

        // 日付の表示
        holder.dateText.run {
            visibility = View.VISIBLE
            setTextSize(FontSize.listDateSize)
            setTextColor(ThemeColor.dateTextColor.value)
            text = TPDateTimeUtil.formatDateTextOrElapsedTime(
                mActivity,
                status.createdAt
            )

            FontUtil.setAppTypeface(this)
        }

        // ツイート本文の表示
        holder.bodyText.run {
            visibility = View.VISIBLE
            setTextSize(FontSize.listTitleSize)
            MyRowAdapterUtil.setBodyTextLineSpacing(this)
            FontUtil.setAppTypeface(this)
            // Reset for every status so a mention flag from a previous row never carries over.
            mTweetForMe = false
            // 自分のツイートか、自分宛てのメンションだったら色を変える
            var isMytweet = user.id == config.myUserId.value
            if (!isMytweet) {
                // ユーザIDが一致しなければ、自分宛てのメンションを調べる
                val mentionEntities = status.userMentionEntities
                if (mentionEntities != null) {
                    for (entity in mentionEntities) {
                        if (entity.id == config.myUserId.value) {
                            mTweetForMe = true
                            break
                        }
                    }
                }
            }

            // Colour priority: own tweet, then a mention of the current user, then the unread body
            // colour, then the read colour.
            setTextColor(
                when {
                    isMytweet -> ThemeColor.mytweetTextColor.value
                    mTweetForMe -> ThemeColor.mentionTextColor.value
                    else
                    -> if (shouldFilterQuoteReply) {
                        ThemeColor.bodyTextColor.value
                    } else {
                        ThemeColor.readTextColor.value
                    }
                }
            )
            // Unlike the user-row and DM paths, this passes any cached complementary data for the
            // status to the formatter.
            val data = AppCache.sTweetComplementaryDataCache.get(status.id)
            val originalText = status.getText()
            statusFormatter.setTextWithSpans(
                this,
                originalText,
                status,
                data,
                config.mImageGetter,
                status.hashtagEntities.isNotEmpty(),
                null
            )
        }

        // 左下にお気に入りとクライアント表示
        ___prepareFavoriteSourceLineText(status, holder)

        // 次に画像
        __preparePhotoArea(status, holder)

        // 引用ツイート
        QuoteTweetAreaRenderer(this).prepareQuoteTweetArea(mFragment, shouldFilterQuoteReply, status, holder)

        return true
    }

    /**
     * Builds the line under the body: reply count, like icon and count, then source app and
     * reply-to text. Counts come from complementary data when it is cached. The reply count needs
     * it, while the like count falls back to the Status.
     */
    private fun ___prepareFavoriteSourceLineText(status: twitter4j.Status, holder: TimelineAdapterViewHolder) {
        val builder = SpannableStringBuilder()

        // 返信数
        val cachedTweetComplementaryData = AppCache.sTweetComplementaryDataCache.get(status.id)
        // Without cached complementary data the reply count is 0, so no reply icon is shown.
        val replyCount = cachedTweetComplementaryData?.replyCount ?: 0
        if (replyCount > 0) {
            val start = builder.length
            builder.append(" ")
            builder.setIconicFontDrawableIcon(
                mActivity, a.COMMENT, ThemeColor.dateTextColor,
                FontSize.listDateSize - 1, emojiHelper, start
            )
            if (replyCount > 0) {
                val countStart = builder.length
                builder.append(replyCount.toString() + " ")

                builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize - 1, countStart)
                builder.setForegroundColorSpan(ThemeColor.dateTextColor, countStart)
                // The count is drawn smaller than the date by one size unit and raised with a
                // superscript adjuster of 0.08.
                builder.setSuperscriptSpanAdjuster(0.08, countStart)

            }
        }


        // お気に入り数
        val favoriteCount =
            if (cachedTweetComplementaryData != null) {
                // TCD参照（非同期処理）が完了済み
                cachedTweetComplementaryData.likeCount
            } else {
                // TCD参照（非同期処理）が未完了 → Statusを参照
                status.favoriteCount
            }

        // The like icon is shown when the current user liked the tweet or the count is positive.
        // The liked and non-liked icons come from FavLikeSelector.
        if (status.isFavorited || favoriteCount > 0) {
            val start0 = builder.length
            // With no count following, two spaces are appended instead of one before the icon span
            // is set from start0.
            builder.append(if (favoriteCount > 0) " " else "  ")
            val targetIcon: IconWithColor
            if (status.isFavorited) {
                targetIcon = FavLikeSelector.getTimelineLikedIcon()
            } else {
                targetIcon = FavLikeSelector.getTimelineNonLikeIcon()
            }
            builder.setIconicFontDrawableIcon(
                mActivity, targetIcon,
                FontSize.listDateSize - 1, emojiHelper, start0
            )
            if (favoriteCount > 0) {
                val countStart = builder.length
                builder.append("" + favoriteCount)
                builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize - 1, countStart)
                builder.setForegroundColorSpan(ThemeColor.dateTextColor, countStart)
                builder.setSuperscriptSpanAdjuster(0.08, countStart)
            }
        }

        // クライアント・返信
        val sourceBuilder = StringBuilder()
        // The source name is computed even when showSourceApp is off. It is used only when that
        // setting is on.
        val sourceName = Twitter4JUtil.getSourceName(status.source)
        if (TPConfig.showSourceApp.value) {
            sourceBuilder.append(mActivity.getString(R.string.source_from, sourceName))
        }
        val screenName = status.inReplyToScreenName
        // Reply-to text is added whenever the tweet replies to someone, separated from the source
        // text by a space.
        if (screenName != null) {
            if (sourceBuilder.isNotEmpty()) {
                sourceBuilder.append(" ")
            }
            sourceBuilder.append(mActivity.getString(R.string.reply_to, screenName))
        }
        // The source/reply block is separated from the counts by a space and uses the full date
        // size, one unit larger than the counts.
        if (sourceBuilder.isNotEmpty()) {
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            val start = builder.length
            builder.append(sourceBuilder.toString())
            builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
            builder.setForegroundColorSpan(ThemeColor.dateTextColor, start)
        }
        // The base size is one unit below the date size. Spans above set the sizes actually used
        // for each part.
        holder.favoriteSourceLineText.setTextSize(FontSize.listDateSize - 1)
        FontUtil.setAppTypeface(holder.favoriteSourceLineText)
        holder.favoriteSourceLineText.text = builder
    }

    /**
     * Users without a label colour get a colour derived from the theme background by
     * makeBottomGradColor with 8, so the indicator strip stays present but tinted.
     */
    private fun __prepareLeftLabelColorIndicator(userId: Long, holder: TimelineAdapterViewHolder) {
        val labelColor = LabelColor.getUserColor(userId)
        val color: Int
        color = if (labelColor == LabelColor.LABEL_COLOR_NONE) {
            BackgroundDrawableHelper.makeBottomGradColor(ThemeColor.bgColor, 8)
        } else {
            labelColor.value
        }
        holder.leftLabelColorIndicator.setBackgroundColor(color)
    }

    /**
     * An empty builder hides the whole line, so a row with nothing to show takes no vertical
     * space.
     */
    private fun ___setupRetweetFollowCountLineText(holder: TimelineAdapterViewHolder, builder: SpannableStringBuilder) {
        val hasText = builder.isNotEmpty()
        val tv = holder.retweetFollowCountLineText
        if (hasText) {
            tv.visibility = View.VISIBLE
            tv.setTextSize(FontSize.listDateSize)
            tv.text = builder
            FontUtil.setAppTypeface(tv)
        } else {
            tv.visibility = View.GONE
        }
    }

    /**
     * Appends "<follows>:N <followers>:M" and, when asked, the favourite/like count, using
     * resource labels. For example, 10 friends and 20 followers give the two labels followed by
     * ":10" and ":20". A space is inserted first if the builder already has text. A null user
     * appends nothing.
     */
    private fun __prepareFollowCountArea(user: User?, builder: SpannableStringBuilder, showFavoriteCount: Boolean) {
        if (user == null) {
            return
        }

        // フォロー数・フォロワー数(・お気に入り数)
        val sb = StringBuilder()
        sb.append(mActivity.getString(R.string.profile_follows))
        sb.append(":")
        sb.append(user.friendsCount)
        sb.append(" ")
        sb.append(mActivity.getString(R.string.profile_followers))
        sb.append(":")
        sb.append(user.followersCount)
        if (showFavoriteCount) {
            sb.append(" ")
            sb.append(mActivity.getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite)))
            sb.append(":")
            sb.append(user.favouritesCount)
        }

        if (builder.isNotEmpty()) {
            builder.append(" ")
        }
        val start = builder.length
        builder.append(sb.toString())
        builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
        builder.setForegroundColorSpan(ThemeColor.dateTextColor, start)
    }

    /**
     * Loads a user's profile image into imageView at a square of sizeInDp. The URL follows the
     * image quality setting. With a URL the request is built and started through the helper
     * objects, with an extra step applied only when useRoundedThumbnail is on. With no URL the tag
     * is cleared and the view hidden.
     */
    internal fun __prepareImageView(imageView: ImageView, user: User?, sizeInDp: Int) {
        val url = ProfileImage.getUrlByQualitySetting(user)
        MyLog.d("url[$url]")

        if (url != null) {
            imageView.visibility = View.VISIBLE
            val builder = e.a.b()
            val request = e_2(imageView.context, builder.a())
            request.b(url)
            request.a(imageView)
            if (TPConfig.useRoundedThumbnail.value) {
                request.a(e.u.a())
            }
            builder.a(request.p())
            // The layout size is set after the request is started, as a square converted from dp.
            val wh = TkUtil.dipToPixel(mActivity, sizeInDp)
            val lp = imageView.layoutParams as ViewGroup.MarginLayoutParams
            lp.width = wh
            lp.height = lp.width
            imageView.layoutParams = lp
        } else {
            // URLがnullならViewを表示しない
            imageView.tag = null
            imageView.visibility = View.GONE
        }
    }

    /**
     * Listens for profile-image load results. On failure it removes the user's cached profile JSON
     * and the image from ImageCache in the background. The context is held weakly, so the listener
     * does not keep it alive, and nothing is done once it is gone.
     */
    class MyImageLoadListener(
        context: Context, private val screenName: String,
        private val imageUrl: String, private val accountId: AccountId,
        private val accountProvider: AccountProvider
    ) : ImageLoadTaskDelegate.OnImageLoadListener {
        private val contextRef: WeakReference<Context> = WeakReference(context)

        override fun onBeforeDownload() {
            // nop
        }

        override fun onAfterLoaded(success: Boolean, sizeBytes: Int, elapsedMills: Int) {
            if (!success) {
                MyLog.e("MyRowAdapterForTimeline: onAfterLoaded: 画像ロード失敗[$screenName][$imageUrl]")

                // Checked again inside the background task, since the context may be collected
                // between scheduling and running.
                if (contextRef.get() == null) {
                    return
                }

                RemoveUserCacheTask().parallelExecute()
            }
        }

        @SuppressLint("StaticFieldLeak")
        inner class RemoveUserCacheTask : MyAsyncTask<Void, Void, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                if (contextRef.get() == null) {
                    return null
                }

                // The cache file name is "profile_" plus the screen name plus ".json", looked up
                // in the account's cache directory.
                val filename = "profile_$screenName.json"
                val jsonFile = accountProvider.getAccountCacheFile(accountId, filename)
                // The image is removed from ImageCache only when the profile file existed and was
                // deleted. A missing file only logs.
                if (jsonFile != null && jsonFile.exists()) {
                    MyLog.i("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイル削除[$filename]")
                    jsonFile.delete()
                    ImageCache.removeImage(imageUrl)
                } else {
                    MyLog.i("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイルなし[$filename]")
                }
                return null
            }
        }
    }

    /**
     * Tells an image load task to stop once the fragment has been collected or reports itself not
     * alive. The weak reference keeps pending tasks from holding the fragment.
     */
    class MyImageLoadCancelChecker(fragment: PagerFragment) :
        ImageLoadTaskDelegate.ImageLoadCancelChecker {
        private val mFragmentRef: WeakReference<PagerFragment> = WeakReference(fragment)

        override fun isCanceled(): Boolean {
            val fragment = mFragmentRef.get()
            if (fragment == null || !fragment.isFragmentAlive) {
                MyLog.d("MyRowAdapterForTimeline...ImageLoadCancelChecker.isCanceled: canceled by fragment dead")
                return true
            }
            return false
        }
    }

    private fun __preparePhotoArea(
        support: EntitySupport?,
        holder: TimelineAdapterViewHolder
    ) {
        // Runs before any early return, so slots that never had a tag get one, which the
        // "(success)" tag check in __prepareOnePhotoArea can compare against.
        holder.setDummyUrlTagsToPhotoImagesIfNull()

        // A size percentage of 0 or less turns timeline photos off altogether.
        if (TPConfig.photoSizePercent.value <= 0) {
            holder.hidePhotoArea()
            return
        }

        // URL取得
        val imageURLs = mediaUrlDispatcher.getMediaUrls(support)

        if (imageURLs.isEmpty()) {
            // 画像なし
            holder.hidePhotoArea()
            return
        }

        // 画像あり
        val display = (mActivity.windowManager.defaultDisplay)
        // Slot width is the screen width minus the thumbnail size plus 40 dp. For example, a
        // 1080-pixel screen with a 48 dp thumbnail subtracts 88 dp; if that converts to 264
        // pixels, the width is 816.
        val screenWidth = display.width
        val mcWidth = (screenWidth
                - TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip.value + 10 + 30))

        // Five slots exist. Each branch fills the first N slots and hides the rest together with
        // their video marks, so recycled holders never show stale images.
        when (imageURLs.size) {
            1 -> {
                __prepareOnePhotoArea(imageURLs[0], holder.photoImage1, holder.photoImage1VideoMark, mcWidth, holder)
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
                __prepareOnePhotoArea(imageURLs[0], holder.photoImage1, holder.photoImage1VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[1], holder.photoImage2, holder.photoImage2VideoMark, mcWidth, holder)
                holder.photoImage3.visibility = View.GONE
                holder.photoImage4.visibility = View.GONE
                holder.photoImage5.visibility = View.GONE
                holder.photoImage3VideoMark.visibility = View.GONE
                holder.photoImage4VideoMark.visibility = View.GONE
                holder.photoImage5VideoMark.visibility = View.GONE
            }
            3 -> {
                __prepareOnePhotoArea(imageURLs[0], holder.photoImage1, holder.photoImage1VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[1], holder.photoImage2, holder.photoImage2VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[2], holder.photoImage3, holder.photoImage3VideoMark, mcWidth, holder)
                holder.photoImage4.visibility = View.GONE
                holder.photoImage5.visibility = View.GONE
                holder.photoImage4VideoMark.visibility = View.GONE
                holder.photoImage5VideoMark.visibility = View.GONE
            }
            4 -> {
                __prepareOnePhotoArea(imageURLs[0], holder.photoImage1, holder.photoImage1VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[1], holder.photoImage2, holder.photoImage2VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[2], holder.photoImage3, holder.photoImage3VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[3], holder.photoImage4, holder.photoImage4VideoMark, mcWidth, holder)
                holder.photoImage5.visibility = View.GONE
                holder.photoImage5VideoMark.visibility = View.GONE
            }
            else -> {
                // 5 or more
                __prepareOnePhotoArea(imageURLs[0], holder.photoImage1, holder.photoImage1VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[1], holder.photoImage2, holder.photoImage2VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[2], holder.photoImage3, holder.photoImage3VideoMark, mcWidth, holder)
                __prepareOnePhotoArea(imageURLs[3], holder.photoImage4, holder.photoImage4VideoMark, mcWidth, holder)
                // With more than five URLs only the first five are shown.
                __prepareOnePhotoArea(imageURLs[4], holder.photoImage5, holder.photoImage5VideoMark, mcWidth, holder)
            }
        }
    }

    /**
     * Returns an icon for mutual follow, following only, or followed only, based on the current
     * account's cached friend and follower ids. It returns null for a null user, when the mark is
     * disabled, or when there is no relation.
     */
    private fun getMutualFollowMarkIcon(user: User?): f.c.a.a.a? {
        user ?: return null

        if (config.showMutualFollowMark) {
            val targetUserId = user.id

            val currentAccountId = currentAccountId
            val friendFollowerIds = AppCache.getFriendFollowerIds(currentAccountId)

            val isFollowing = friendFollowerIds.isFollowing(targetUserId)
            val isFollowed = friendFollowerIds.isFollowed(targetUserId)

            if (isFollowing) {
                return (
                    if (isFollowed)
                        TPIcons.mutualFollow
                    else
                        TPIcons.following
                    ).toDrawable(mActivity)
            }

            if (isFollowed) {
                return TPIcons.followed.toDrawable(mActivity)
            }
        }
        return null
    }

    private fun ___prepareNameLineText(shouldFilterQuoteReply: Boolean, user: User, holder: TimelineAdapterViewHolder) {
        val builder = SpannableStringBuilder()
        // ミュート対象
        if (MuteChecker.isMuteUser(user)) {
            val muteIcon = TPIcons.mute.toDrawable(mActivity)
            muteIcon.b(TkUtil.spToPixel(mActivity, 2f).toInt())

            val start = builder.length
            // 第1アイコン
            builder.append("  ")
            RendererUtil.setDrawableIconSize(mActivity, muteIcon, FontSize.listDateSize + 1)
            val iconBottomAlign = ImageSpan(muteIcon, ImageSpan.ALIGN_BASELINE)
            builder.setSpan(iconBottomAlign, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // 第1アイコン（相互フォロー）
        if (config.showMutualFollowMark) {
            val mutualFollowMarkIcon = getMutualFollowMarkIcon(user)
            if (mutualFollowMarkIcon != null) {
                mutualFollowMarkIcon.b(TkUtil.spToPixel(mActivity, 2f).toInt())

                val start = builder.length
                // 第1アイコン
                builder.append("  ")
                RendererUtil.setDrawableIconSize(mActivity, mutualFollowMarkIcon, FontSize.listDateSize)
                val iconBottomAlign = ImageSpan(mutualFollowMarkIcon, ImageSpan.ALIGN_BASELINE)
                builder.setSpan(iconBottomAlign, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // ユーザ名
        var color: TPColor = LabelColor.getUserColor(user.id)
        // The user's label colour is combined through or() with the title colour for unread rows
        // and with the read colour otherwise.
        if (shouldFilterQuoteReply) {
            color = color.or(ThemeColor.titleTextColor)
        } else {
            color = color.or(ThemeColor.readTextColor)
        }

        var start = builder.length
        builder.append(user.name + " ")
        builder.setAbsoluteSizeSpan(mActivity, FontSize.listTitleSize, start)
        builder.setForegroundColorSpan(color, start)
        // 2.1 プロテクトアイコン
        if (user.isProtected) {
            ___prepareProtectedIcon(builder)
        }
        // 2.2 verified バッジ
        if (user.isVerified) {
            val verifiedBadge = ResourcesCompat.getDrawable(
                mActivity.resources,
                R.drawable.twitter_verified_mark,
                null
            )
            if (verifiedBadge != null) {
                start = builder.length
                // The placeholder text is " (verified) ". The image span covers all but the final
                // character, so the badge replaces the text and the trailing space stays visible.
                builder.append(" (verified) ")
                RendererUtil.setDrawableIconSize(mActivity, verifiedBadge, FontSize.listDateSize)
                val iconAlign = ImageSpan(verifiedBadge, ImageSpan.ALIGN_BASELINE)
                builder.setSpan(iconAlign, start, builder.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // ユーザID
        start = builder.length
        builder.append("@" + user.screenName)
        builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
        builder.setForegroundColorSpan(ThemeColor.dateTextColor, start)
        // The screen name uses the smaller date size and is raised by a superscript adjuster of
        // 0.14.
        builder.setSuperscriptSpanAdjuster(0.14, start)

        holder.nameLineText.run {
            visibility = View.VISIBLE
            FontUtil.setAppTypeface(this)
            // With wrapNameLine on, the line may grow to 100 lines without an ellipsis. Otherwise
            // it is cut to one line ending in an ellipsis.
            if (TPConfig.wrapNameLine.value) {
                maxLines = 100
                ellipsize = null
            } else {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            setTextSize(FontSize.listDateSize)
            text = builder
        }
    }

    private fun ___prepareNameLineTextForList(user: User, list: UserList, holder: TimelineAdapterViewHolder) {
        val builder = SpannableStringBuilder()

        // 1.1 プロテクトアイコン
        if (!list.isPublic) {
            ___prepareProtectedIcon(builder)
        }

        // 1.2 リスト名
        var start = builder.length
        builder.append(list.name + " ")
        builder.setAbsoluteSizeSpan(mActivity, FontSize.listTitleSize, start)
        builder.setForegroundColorSpan(ThemeColor.titleTextColor, start)

        // 2.2 ユーザID
        start = builder.length
        builder.append("@" + user.screenName)
        builder.setAbsoluteSizeSpan(mActivity, FontSize.listDateSize, start)
        builder.setForegroundColorSpan(ThemeColor.dateTextColor, start)
        // The raise is the relative difference between the title and date sizes. For example, a
        // title size of 16 and a date size of 12 give (16 − 12) / 16 = 0.25.
        val ratio = (FontSize.listTitleSize - FontSize.listDateSize) / FontSize.listTitleSize
        builder.setSuperscriptSpanAdjuster(ratio, start)

        holder.nameLineText.run {
            visibility = View.VISIBLE
            FontUtil.setAppTypeface(this)
            setTextSize(FontSize.listDateSize)
            text = builder
        }
    }

    /**
     * Appends " (protected) " and covers all but its trailing space with the lock icon, sized to
     * the date font. It is shared by the user and list name lines.
     */
    private fun ___prepareProtectedIcon(builder: SpannableStringBuilder) {
        val bmp = TPIcons.protected.toDrawable(mActivity)
        bmp.b(TkUtil.spToPixel(mActivity, 2f).toInt())

        val start = builder.length
        builder.append(" (protected) ")
        RendererUtil.setDrawableIconSize(mActivity, bmp, FontSize.listDateSize)
        val iconBottomAlign = ImageSpan(bmp, ImageSpan.ALIGN_BASELINE)
        builder.setSpan(iconBottomAlign, start, builder.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun ___setReplyUserIconMargin(view: ImageView) {
        // Offsets the reply icon down and right by the thumbnail size plus 4 minus half the
        // thumbnail, in dp, using integer halving. For example, a 48 dp thumbnail gives 48 + 4 −
        // 24 = 28 dp, so the half-size icon overlaps the main thumbnail's lower right.
        val marginPx = TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip.value + 4 - TPConfig.thumbnailSizeDip.value / 2)
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = marginPx
        lp.leftMargin = lp.topMargin
        view.layoutParams = lp
    }

    /**
     * Shows or hides a slot's video mark. With a media entity it goes by the entity type ("video"
     * or "animated_gif") and returns null. Without one it asks the dispatcher for the URL type,
     * shows a YouTube or normal video mark for movie and browser types or a GIF mark for
     * OFFICIAL_OLD_GIF, and returns that type.
     */
    private fun ___setVideoMark(imageUrlResult: MediaUrlWithEntity, videoMark: ImageView): MediaUrlType? {
        var mediaType: MediaUrlType? = null

        val entity = imageUrlResult.mediaEntity
        if (entity != null) {
            when (entity.type) {
                "video" -> {
                    videoMark.visibility = View.VISIBLE
                    videoMark.setImageDrawable(
                        TPIcons.videoMarkNormal.toDrawable(
                            mActivity
                        )
                    )
                }
                "animated_gif" -> {
                    videoMark.visibility = View.VISIBLE
                    videoMark.setImageDrawable(TPIcons.videoMarkGif.toDrawable(mActivity))
                }
                else -> videoMark.visibility = View.GONE
            }
        } else {
            // The non-blocking lookup is used because this runs while binding a row.
            mediaType = mediaUrlDispatcher.getMediaUrlType_NonBlocking(imageUrlResult.url)
            when (mediaType) {
                MediaUrlType.MOVIE_INTERNAL_PLAYER, MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.EX_BROWSER -> {
                    videoMark.visibility = View.VISIBLE
                    val iconWithColor = if (mediaUrlDispatcher.isYoutubeUrl(imageUrlResult.url)) {
                        TPIcons.videoMarkYoutube
                    } else {
                        TPIcons.videoMarkNormal
                    }
                    videoMark.setImageDrawable(iconWithColor.toDrawable(mActivity))
                }
                MediaUrlType.OFFICIAL_OLD_GIF -> {
                    videoMark.visibility = View.VISIBLE
                    videoMark.setImageDrawable(
                        TPIcons.videoMarkGif.toDrawable(mActivity)
                    )
                }
                else -> videoMark.visibility = View.GONE
            }
        }
        return mediaType
    }

    companion object {

        /**
         * Sizes a photo slot. GIFs get a fixed 48 dp square and keep their existing margins. Other
         * images get a square of photoSizePercent of the slot width with 1 dp margins all round.
         * For example, 816 pixels at 50 percent gives 408 × 408. The size is then adjusted to the
         * cached bitmap's aspect ratio when one is given.
         */
        private fun ___setImageViewSize(
            activity: Activity,
            photoImage: ImageView,
            videoMark: ImageView,
            mcWidth: Int,
            cachedBitmap: Bitmap?,
            isGif: Boolean
        ) {
            val lp = photoImage.layoutParams as ViewGroup.MarginLayoutParams
            if (isGif) {
                // 面積節約のため、GIFは小サイズ表示とする
                lp.width = TkUtil.dipToPixel(activity, 48f).toInt()
                lp.height = lp.width
            } else {
                lp.width = mcWidth * TPConfig.photoSizePercent.value / 100
                lp.height = lp.width
                lp.bottomMargin = TkUtil.dipToPixel(activity, 1)
                lp.topMargin = lp.bottomMargin
                lp.rightMargin = lp.topMargin
                lp.leftMargin = lp.rightMargin
            }
            photoImage.layoutParams = lp

            // 縦横比の調整
            val imageUtil = TPImageUtil
            if (cachedBitmap != null) {
                // ダウンロード済みの場合
                imageUtil.adjustImageViewSize(photoImage, cachedBitmap)
            } else {
                // 未ダウンロードの場合
                imageUtil.adjustImageViewSize(photoImage, null)
            }
        }

        /**
         * Clears the view, makes it INVISIBLE so it keeps its space, and starts an
         * ImageLoadTaskForListView with the given delay. The task is added to the holder's tasks
         * when a holder is given, gets a profile-cache listener when a user is given, and gets a
         * cancel checker when a fragment is given. Any error while setting up is caught and
         * logged.
         */
        private fun startImageLoadTask(
            context: Context, fragment: PagerFragment?, user: User?, imageUrl: String, imageView: ImageView,
            mcWidth: Int, holder: TimelineAdapterViewHolder?, delayMills: Int, useCache: Boolean, accountProvider: AccountProvider
        ) {
            imageView.setImageBitmap(null) // クリア
            imageView.visibility = View.INVISIBLE // 非表示（見えないが領域はある）にしておく

            // ImageLoader のタスクを生成する
            try {
                val debugInfo = "ImageLoadTask [" + (fragment?.paneTitle ?: null) + "] [" + imageUrl + ']'
                val config = ImageLoadTaskConfig(context, imageUrl, mcWidth, delayMills, true, debugInfo)
                // Rounded corners are requested only when useCache is true and the
                // rounded-thumbnail setting is on. __prepareImageViewWithSize passes its icon flag
                // in this position.
                val setRoundedCorner = useCache && TPConfig.useRoundedThumbnail.value
                val imageLoadTask = ImageLoadTaskForListView(config, imageView, setRoundedCorner)
                holder?.tasks?.add(imageLoadTask)

                // 保存先のアカウントIDを渡しておく
                if (user != null) {
                    val screenName = user.screenName
                    // With no fragment, the cache listener uses AccountId.DEFAULT as the account.
                    val accountId = fragment?.paneAccountId ?: AccountId.DEFAULT
                    imageLoadTask.delegate.setOnImageLoadListener(MyImageLoadListener(context, screenName, imageUrl, accountId, accountProvider))
                }

                // FragmentがDead状態なら動作停止させる
                if (fragment != null) {
                    imageLoadTask.delegate.setMImageLoadCancelChecker(MyImageLoadCancelChecker(fragment))
                }

                // 画像のロードを開始！
                imageLoadTask.parallelExecute()
            } catch (ignore: Throwable) {
                MyLog.e(ignore)
            }

        }

        /**
         * Shows imageUrl in photoImage, returning the cached bitmap when one was used and null
         * when loading is deferred. The tag is set to the URL first, so later tag checks see which
         * URL the view was last asked to show. Right after a tab jump every load waits 1000 ms.
         */
        internal fun __prepareImageViewWithSize(
            activity: Activity,
            fragment: PagerFragment?,
            user: User?,
            imageUrl: String,
            photoImage: ImageView,
            mcWidth: Int,
            holder: TimelineAdapterViewHolder?,
            icon: Boolean,
            accountProvider: AccountProvider
        ): Bitmap? {
            photoImage.tag = imageUrl

            // During a recent tab jump the cache is not consulted; the load is always scheduled
            // after 1000 ms.
            if (activity is FennoRiaInterface && (activity as FennoRiaInterface).viewModel.isTabJumpedRecently) {
                startImageLoadTask(activity, fragment, user, imageUrl, photoImage, mcWidth, holder, 1000, icon, accountProvider)
                return null
            }

            // A cache hit is applied at once through prepareImageViewByCache, and no task is
            // started.
            val cachedBitmap: Bitmap? = ImageCache.getImage(imageUrl)
            if (cachedBitmap != null) {
                // 表示すべきものが決まった
                return MyRowAdapterUtil.prepareImageViewByCache(imageUrl, photoImage, cachedBitmap, icon)
            }

            // For URLs that isTwitterGifImageUrl accepts, the view is cleared and left INVISIBLE,
            // and no load task is started.
            if (TkUtil.isTwitterGifImageUrl(imageUrl)) {
                photoImage.setImageBitmap(null)
                photoImage.visibility = View.INVISIBLE // 非表示（見えないが領域はある）にしておく

                return null
            }

            // 表示対象なしなので非同期ロード(Bitmapがnullの状態でタスクを起動)

            val isFastTabChange = if (activity !is FennoRiaInterface) {
                // TwitPane以外から呼ばれた場合は高速切り替え状態ではない扱い
                false
            } else {
                (activity as FennoRiaInterface).viewModel.isFastTabChanging
            }

            // 高速スクロール判定はTwitPane以外から呼ばれた場合のみ行う
            val imageViewInitDefered =
                activity !is FennoRiaInterface && fragment != null && fragment is TimelineFragmentInterface && fragment.isFastScrolling
            // The delay is 0 ms for icons, 600 ms during fast tab changes or, outside
            // FennoRiaInterface activities, while the timeline fragment is fast-scrolling, and 400
            // ms otherwise.
            val delayMills = if (icon) {
                // プロフィールアイコンはすぐに表示する
                0
            } else if (isFastTabChange || imageViewInitDefered) {
                600 // スクロール中はロードを抑制する
            } else {
                400 // 基本的には400msの遅延を見る
            }
            startImageLoadTask(
                activity,
                fragment,
                user,
                imageUrl,
                photoImage,
                mcWidth,
                holder,
                delayMills,
                icon,
                accountProvider
            )

            return null
        }
    }
}
