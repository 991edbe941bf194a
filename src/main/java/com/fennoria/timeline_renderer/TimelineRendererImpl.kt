/*
 * Binds one timeline row by filling a TimelineAdapterViewHolder from a ListData item, which may be
 * a tweet, user, list, direct message, spacer or pager row. render first sets the selection mark,
 * divider and display mode, then sends the item to a type-specific filler; all of these share the
 * helpers for the name line, count line, label bar and photos. A tweet is read from
 * DBCache.sStatusCache, or else from rawDataRepository together with nearby uncached rows; if it
 * is muted or cannot be loaded, holder.mute() is called and render stops early. Images go through
 * the companion object, which serves cached bitmaps directly or starts delayed
 * ImageLoadTaskForListView loads whose listener and cancel checker hold the context and fragment
 * only through weak references. The mTweetForMe field passes the "mentions me" result from the
 * status line builder back to render, so it only means something after a status has been prepared
 * in the same render call.
 */
package com.fennoria.timeline_renderer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import b.h.b.a.h as ResourcesCompat

import c.b.a.a.a.a_2 as IconEnumA
import c.b.a.a.a.c_2 as IconEnumC
import c.b.a.a.a.d_2 as IconResource
import c.b.a.a.a_2 as IconDrawable

import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.AppInjector
import com.fennoria.common.ImageCache
import com.fennoria.core.AppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.ImageLoadTaskDelegate
import com.fennoria.core.ui.ImageLoadTaskForListView
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.core.util.FavLikeSelector
import com.fennoria.core.util.FontUtil
import com.fennoria.core.util.ProfileUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.core.util.TPDateTimeUtil
import com.fennoria.core.util.orMainAccountId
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
import com.fennoria.domain.IconSize
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.TPColor
import com.fennoria.domain.ThemeColor
import com.fennoria.emoji_api.EmojiHelperInterface
import com.fennoria.icon_api.IconUtil
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity
import com.fennoria.timeline_fragment_api.MessageEventTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.timeline_renderer.util.MuteChecker
import com.fennoria.timeline_renderer_api.StatusFormatterInterface
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder
import com.fennoria.timeline_renderer_api.TimelineRenderer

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
 * Renderer bound to one activity, an optional fragment and an account. The items list is the
 * adapter's list: divider preparation and neighbour prefetching index into it, so the index passed
 * to render must be a position in this same list.
 */
class TimelineRendererImpl(
    val mActivity: Activity,
    private val mFragment: MyFragment?,
    val mAccountId: AccountId,
    override val items: LinkedList<ListData>,
    override val config: TimelineAdapterConfig
) : TimelineRenderer {

    @Inject
    lateinit var accountProvider: AccountProvider

    @Inject
    lateinit var emojiHelper: EmojiHelperInterface

    @Inject
    lateinit var mediaUrlDispatcher: MediaUrlDispatcherInterface

    /**
     * Serves two jobs here: loading a tweet that is not cached together with its neighbours, and
     * looking up users for DM rows and DM thread headers.
     */
    @Inject
    lateinit var rawDataRepository: RawDataRepository

    @Inject
    lateinit var statusFormatter: StatusFormatterInterface

    /**
     * Injection runs during construction, so every lateinit field is set before the first render
     * call can reach it.
     */
    init {
        AppInjector.inject(this, mActivity.application)
    }

    override val activity: Activity
        get() = mActivity

    override val fragment: MyFragment?
        get() = mFragment

    /**
     * Reset and possibly set by __prepareViewForStatusLine each time it builds a tweet, then read
     * at the end of render to choose the custom background. Because it is instance state, rows
     * that never reach the status line leave the previous value in place; render only reads it for
     * STATUS rows that were not stopped early.
     */
    private var mTweetForMe: Boolean = false        // 自分宛てのリプライ

    /**
     * 振り分け
     */
    @SuppressLint("SetTextI18n")
    override fun render(holder: TimelineAdapterViewHolder, index: Int, item: ListData) {
        // Per-row entry point. The order is: selection mark, divider, display mode, then
        // type-specific content, and finally the custom background. A STATUS row that comes back
        // muted or unloadable returns before the background step.
        val activity = mActivity

        // チェックボックス（選択マーク）
        if (config.showSelection) {
            // With selection enabled, an unselected row's mark is INVISIBLE, so it still occupies
            // its space. With selection disabled the mark is GONE and takes no space at all.
            if (item.type == ListData.Type.STATUS && item.selected) {
                holder.tweetSelectedMark.visibility = View.VISIBLE
                holder.tweetSelectedMark.setImageDrawable(
                    IconUtil.createIconicFontDrawable(
                        activity, IconEnumA.CHECK
                    )
                )
            } else {
                holder.tweetSelectedMark.visibility = View.INVISIBLE
            }
        } else {
            holder.tweetSelectedMark.visibility = View.GONE
        }

        // Built lazily once per holder and reused on later binds. With custom backgrounds it is a
        // state-list drawable from BackgroundDrawableHelper; otherwise it is a plain ColorDrawable
        // of the divider colour.
        if (holder.backgroundDrawableDivider == null) {
            holder.backgroundDrawableDivider = if (ThemeColor.customBg) {
                BackgroundDrawableHelper.createStateListDrawable(
                    ThemeColor.listDividerColor, TPColor.GRAD_DIFF_NONE
                )
            } else {
                ColorDrawable(ThemeColor.listDividerColor.value)
            }
        }
        // Receives the position and the whole items list as well as the item itself, not just the
        // current row.
        MyRowAdapterUtil.prepareDivider(
            holder.divider, holder.backgroundDrawableDivider,
            index, item, items
        )

        // 表示モードの切り替え
        if (item.type != null) {
            // Every data row type uses the status layout with the quote area hidden; the tweet
            // path later calls QuoteTweetAreaRenderer for that area. The search-around pager also
            // uses status mode, but its own filler hides the quote area. Unknown types and a null
            // type fall back to pager mode.
            when (item.type) {
                ListData.Type.STATUS, ListData.Type.USER,
                ListData.Type.RT_USER, ListData.Type.LIST,
                ListData.Type.DM_EVENT,
                ListData.Type.DM_EVENT_THREAD_DATA, ListData.Type.DM_EVENT_THREAD_LIST -> {
                    holder.showAsStatusMode()
                    holder.showQuoteArea(false)
                }
                ListData.Type.DUMMY_SPACER -> {
                    holder.showAsDummySpacerMode()
                }
                ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                    holder.showAsStatusMode()
                }
                else -> holder.showAsPagerMode()
            }
        } else {
            holder.showAsPagerMode()
        }

        // View：ステータスデータ or ページャー
        when (item.type) {
            // Content is filled by a second switch on the same type. A null item.type does not
            // match any branch and reaches the pager branch at the end.
            ListData.Type.STATUS -> {
                // False means the row was muted or its tweet could not be loaded. In that case
                // render returns without applying the custom background.
                if (!_prepareViewForStatusRT(index, holder, item)) {
                    return
                }
            }
            ListData.Type.USER -> {
                val userListData = item as UserListData
                // A null user ends render here. The holder keeps only what was set above: the
                // selection mark, the divider, status mode and the hidden quote area.
                val user = userListData.user ?: return
                _prepareViewForUser(user, holder)
            }
            ListData.Type.RT_USER -> {
                val userListData = item as RetweetUserListData
                val user = userListData.user ?: return
                _prepareViewForUser(user, holder)
            }
            // A list row reuses the status layout but hides all three retweet parts, because
            // _prepareViewForList does not touch them.
            ListData.Type.LIST -> {
                val listListData = item as UserlistListData
                val list = listListData.list ?: return
                _prepareViewForList(list, holder)

                // ＲＴ関連部分は消す
                holder.retweetIcon.visibility = View.GONE
                holder.retweetUserIcon.visibility = View.GONE
                holder.retweetFollowCountLineText.visibility = View.GONE
            }
            ListData.Type.DUMMY_SPACER -> {
                // The spacer height is a fraction of the bottom toolbar height plus 2 dip. For
                // example, if dipToPixel turns that into 100 px and heightRatio is 0.5,
                // layoutParams.height becomes 50.
                val dummySpacerListData = item as DummySpacerListData
                // 0 is a fully transparent ARGB colour, so the spacer shows whatever lies behind
                // the row.
                holder.dummySpacer.setBackgroundColor(0)
                val layoutParams = holder.dummySpacer.layoutParams
                val spacerHeightRatio = dummySpacerListData.heightRatio
                val bottomToolbarHeight = TkUtil.dipToPixel(
                    activity.resources,
                    BottomToolbar.height + 2
                )
                // heightRatio is widened to Double before multiplying, and the result is truncated
                // toward zero by toInt.
                layoutParams.height = (bottomToolbarHeight *
                        spacerHeightRatio.toDouble())
                    .toInt()
                // The params object is assigned back to the view, because setLayoutParams is the
                // call that requests a new layout; changing the object alone would not.
                holder.dummySpacer.layoutParams =
                    layoutParams
            }
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                _prepareViewForSearchAroundTweetsPager(holder)
            }
            ListData.Type.DM_EVENT -> {
                val dmEventData = item as DMEventListData
                val directMessage = dmEventData.dmEvent ?: return
                _prepareViewForDMEvent(directMessage, holder)

                // ＲＴ関連部分は消す
                holder.retweetIcon.visibility = View.GONE
                holder.retweetUserIcon.visibility = View.GONE
                holder.retweetFollowCountLineText.visibility = View.GONE
            }
            // Thread-list rows show the latest DM with a header naming the other party, meaning
            // whichever of sender and recipient is not the current account.
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                val dmEventThreadListData = item as DMEventThreadListData
                val directMessage = dmEventThreadListData.dm ?: return
                _prepareViewForDMEvent(directMessage, holder)
                // ヘッダ表示部
                val myAccountId = currentAccountId
                // If the account sent the message, the other party is the recipient; otherwise it
                // is the sender. loadUser may return null, and then the name part below is empty.
                val otherUser = rawDataRepository.loadUser(
                    if (directMessage.senderId == myAccountId.value) // 自分から相手
                        directMessage.recipientId
                    else
                        directMessage.senderId
                )
                // Overwrites the name line that _prepareViewForDMEvent just built, so it must come
                // after that call. For example, count 3 and a message sent by the account to user
                // X gives "(3) -> " followed by X's name; when the account is the recipient the
                // arrow is "<-".
                holder.nameLineText.text =
                    "(" + dmEventThreadListData.count + ") " +
                    (if (directMessage.recipientId == myAccountId.value) "<-" else "->") + " " +
                    (otherUser?.name ?: "")
                // Sets the title size on the whole TextView, because this plain string carries no
                // size spans.
                holder.nameLineText.textSize = FontSize.listTitleSize

                // ＲＴ関連部分は消す
                holder.retweetIcon.visibility = View.GONE
                holder.retweetUserIcon.visibility = View.GONE
                holder.retweetFollowCountLineText.visibility = View.GONE
            }
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                val data = item as DMEventThreadData
                val directMessage = data.dm ?: return
                _prepareViewForDMEvent(directMessage, holder)

                // ＲＴ関連部分は消す
                holder.retweetIcon.visibility = View.GONE
                holder.retweetUserIcon.visibility = View.GONE
                holder.retweetFollowCountLineText.visibility = View.GONE
            }
            else -> {
                // ページャー
                if (item.pagerLoading) {
                    // While loading, the more icon is INVISIBLE rather than GONE, so the pager row
                    // keeps its layout while the progress indicator shows.
                    holder.pagerRefreshProgress.visibility = View.VISIBLE
                    holder.pagerMoreIcon.visibility = View.INVISIBLE
                } else {
                    holder.pagerRefreshProgress.visibility = View.GONE
                    holder.pagerMoreIcon.visibility = View.VISIBLE
                    holder.pagerMoreIcon.setImageResource(
                        if (ThemeColor.isLightTheme(ThemeColor.theme))
                            R.drawable.ic_menu_moreoverflow_normal_holo_light
                        else
                            R.drawable.ic_menu_moreoverflow_normal_holo_dark
                    )
                }
            }
        }

        // Runs last, so it sees the final holder state. The third argument is true only for a
        // STATUS row whose tweet mentioned the current user, which depends on mTweetForMe having
        // been set earlier in this same call.
        if (item.type != ListData.Type.DUMMY_SPACER && ThemeColor.customBg) {
            BackgroundDrawableHelper.prepareBackgroundForCustomBG(
                holder,
                item,
                item.type == ListData.Type.STATUS && mTweetForMe
            )
        }
    }

    /**
     * Fills a user row: label bar, thumbnail, name line, and the time of the user's last tweet.
     * The body shows either the profile description (profile mode) or the last tweet's text. Below
     * that come the follow, follower and favourite counts, and photos from the last tweet unless
     * profile mode is on.
     */
    private fun _prepareViewForUser(user: User, holder: TimelineAdapterViewHolder) {
        // 左端の色インジケータ
        __prepareLeftLabelColorIndicator(user.id, holder)

        // 共通部品
        __prepareThumbArea(user, holder)
        holder.replyUserIcon.visibility = View.GONE
        // User rows always use the unread name colour, because isUnread is passed as true.
        ___prepareNameLineText(true, user, holder)

        val status = user.status

        // 時刻部分は最終ツイート日時にする
        holder.dateText.visibility = View.VISIBLE
        holder.dateText.textSize = FontSize.listDateSize
        holder.dateText.setTextColor(ThemeColor.dateTextColor.value)
        // The date is empty when the user object carries no embedded latest status.
        holder.dateText.text = if (status == null) "" else TPDateTimeUtil.formatDateTextOrElapsedTime(
            mActivity,
            status.createdAt
        )
        FontUtil.setAppTypeface(holder.dateText)

        // テキスト表示部分
        val favoriteSourceBox = holder.bodyText
        favoriteSourceBox.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(favoriteSourceBox)
        // Computed once and used twice: to pick the body content and to decide whether the photo
        // area is shown.
        val profileMode = isProfileMode()
        if (profileMode) {
            favoriteSourceBox.visibility = View.VISIBLE
            FontUtil.setAppTypeface(favoriteSourceBox)
            favoriteSourceBox.setTextColor(ThemeColor.bodyTextColor.value)
            ProfileUtil.setDescriptionWithExpandedUrlsAndMentions(
                favoriteSourceBox,
                user
            )
        } else {
            if (status == null) {
                favoriteSourceBox.visibility = View.GONE
            } else {
                favoriteSourceBox.visibility = View.VISIBLE
                statusFormatter.setTextWithSpans(
                    favoriteSourceBox,
                    status.text,
                    status,
                    config.mImageGetter,
                    status.hashtagEntities.isNotEmpty(),
                    null
                )
                FontUtil.setAppTypeface(favoriteSourceBox)
                favoriteSourceBox.setTextColor(ThemeColor.bodyTextColor.value)
            }
        }

        // ＲＴ関連部分は消す
        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE

        val builder = SpannableStringBuilder()
        // The builder starts empty, so __prepareFollowCountArea adds no leading separator; passing
        // true also appends the favourites count.
        __prepareFollowCountArea(user, builder, true)
        ___setupRetweetFollowCountLineText(holder, builder)

        // favLineは表示しない
        holder.favoriteSourceLineText.visibility = View.GONE

        if (profileMode) {
            holder.hidePhotoArea()
        } else {
            __preparePhotoArea(status, holder)
        }
    }

    /**
     * Without a fragment this is false. RT_USERS panes always use profile mode; other panes use it
     * only when they are user-list types and TPConfig.showProfileOnUserListTimeline is set.
     */
    private fun isProfileMode(): Boolean {
        if (mFragment == null) {
            return false
        }
        val paneType = mFragment.paneType
        return when (paneType) {
            PaneType.RT_USERS -> true
            else -> paneType.isUserListType && TPConfig.showProfileOnUserListTimeline
        }
    }

    private fun _prepareViewForList(list: UserList, holder: TimelineAdapterViewHolder) {
        val user = list.user
        // 左端の色インジケータ
        __prepareLeftLabelColorIndicator(user.id, holder)

        // 共通部品
        __prepareThumbArea(user, holder)
        holder.replyUserIcon.visibility = View.GONE
        ___prepareNameLineTextForList(user, list, holder)

        // 時刻部分は表示しない
        holder.dateText.visibility = View.GONE

        // テキスト表示部分
        val favoriteSourceBox = holder.bodyText
        favoriteSourceBox.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(favoriteSourceBox)
        // A null or empty description hides the body entirely rather than showing a blank line.
        if (list.description != null && list.description.isNotEmpty()) {
            favoriteSourceBox.visibility = View.VISIBLE
            favoriteSourceBox.text = list.description
            FontUtil.setAppTypeface(favoriteSourceBox)
            favoriteSourceBox.setTextColor(ThemeColor.bodyTextColor.value)
        } else {
            favoriteSourceBox.visibility = View.GONE
        }

        // メンバー数、購読者数
        val builder = SpannableStringBuilder()
        // English counts with simple plurals and no space before the word. memberCount 1 with 0
        // subscribers gives "1member"; memberCount 0 also gives "0member"; memberCount 5 with 2
        // subscribers gives "5members / 2subscribers".
        val memberInfo = StringBuilder()
        memberInfo.append(list.memberCount.toString())
        memberInfo.append("member")
        if (list.memberCount >= 2) {
            memberInfo.append("s")
        }
        val subscriberCount = list.subscriberCount
        if (subscriberCount >= 1) {
            memberInfo
                .append(" / ")
                .append(subscriberCount)
                .append("subscriber")
            if (subscriberCount >= 2) {
                memberInfo.append("s")
            }
        }

        // The builder is still empty, so start is 0 and both spans cover the whole count text.
        val start = builder.length
        builder.append(memberInfo.toString())
        val size = TkUtil.spToPixel(mActivity, FontSize.listDateSize.toFloat())
        builder.setSpan(
            AbsoluteSizeSpan(size.toInt()),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(ThemeColor.dateTextColor.value),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // For lists the counts go into favoriteSourceLineText, because render hides
        // retweetFollowCountLineText for this type.
        val favoriteSourceLine = holder.favoriteSourceLineText
        favoriteSourceLine.textSize = FontSize.listDateSize
        FontUtil.setAppTypeface(favoriteSourceLine)
        favoriteSourceLine.text = builder

        // 画像URLは表示しない
        holder.hidePhotoArea()
    }

    /**
     * Turns the row into a single centred "search around" message: every other part is hidden,
     * including the quote and photo areas.
     */
    private fun _prepareViewForSearchAroundTweetsPager(holder: TimelineAdapterViewHolder) {
        // 共通部品
        holder.leftLabelColorIndicator.visibility = View.GONE
        holder.thumbImage.visibility = View.GONE
        holder.replyUserIcon.visibility = View.GONE
        holder.nameLineText.visibility = View.GONE
        holder.dateText.visibility = View.GONE

        // テキスト表示部分
        val favoriteSourceBox = holder.bodyText
        favoriteSourceBox.textSize = FontSize.listTitleSize
        favoriteSourceBox.visibility = View.VISIBLE
        FontUtil.setAppTypeface(favoriteSourceBox)
        favoriteSourceBox.setTextColor(ThemeColor.bodyTextColor.value)
        val message = mActivity.getString(R.string.menu_search_around_tweets)
        // Pads the message with a leading newline and spaces, and centres the whole text with one
        // AlignmentSpan over its full length.
        val builder = SpannableStringBuilder(
            "\n" +
            " " + message + "\n" + " "
        )
        builder.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        favoriteSourceBox.text = builder

        // ＲＴ関連部分は消す
        holder.retweetIcon.visibility = View.GONE
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetFollowCountLineText.visibility = View.GONE

        // favLineは表示しない
        holder.favoriteSourceLineText.visibility = View.GONE

        // 引用ツイート部分は消す
        holder.showQuoteArea(false)

        // 画像URLは表示しない
        holder.hidePhotoArea()
    }

    /**
     * Fills a DM row: the sender's label bar and icon, the recipient's small icon, the sender's
     * name line, the date, the spanned text and photos. The favourite and source line is always
     * hidden.
     */
    private fun _prepareViewForDMEvent(message: DirectMessage, holder: TimelineAdapterViewHolder) {
        // 左端の色インジケータ
        __prepareLeftLabelColorIndicator(message.senderId, holder)

        // 共通部品（アイコン+名前＋日付）
        val user = loadDmUser(mFragment, message.senderId)
        // loadDmUser may return null; the thumbnail helper is still called with null and hides the
        // view when it gets no image URL.
        __prepareThumbArea(user, holder)
        // 返信先ユーザを読み込む
        val recipientUser = loadDmUser(mFragment, message.recipientId)
        // The recipient icon is half the thumbnail size, for example 48 dip gives 24 dip. Its tag
        // holds the recipient's screen name, and it is cleared when the recipient is unknown.
        if (recipientUser != null) {
            holder.replyUserIcon.tag = recipientUser.screenName
            ___setReplyUserIconMargin(holder.replyUserIcon)
            __prepareImageView(
                holder.replyUserIcon, recipientUser,
                TPConfig.thumbnailSizeDip / 2, holder
            )
        } else {
            holder.replyUserIcon.tag = null
            holder.replyUserIcon.visibility = View.GONE
        }

        // With no sender user the name line is hidden, because there is no name to build.
        if (user == null) {
            holder.nameLineText.visibility = View.GONE
        } else {
            ___prepareNameLineText(true, user, holder)
        }

        holder.dateText.visibility = View.VISIBLE
        holder.dateText.textSize = FontSize.listDateSize
        holder.dateText.setTextColor(ThemeColor.dateTextColor.value)
        holder.dateText.text = TPDateTimeUtil.formatDateTextOrElapsedTime(
            mActivity,
            message.createdAt
        )
        FontUtil.setAppTypeface(holder.dateText)

        // TextView で表示
        val textTextView = holder.bodyText
        textTextView.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(textTextView)
        FontUtil.setAppTypeface(textTextView)
        textTextView.setTextColor(ThemeColor.bodyTextColor.value)
        // The plain text is set first, then setTextWithSpans receives the same text along with the
        // message and its hashtag flag.
        val text = message.text
        textTextView.text = text
        statusFormatter.setTextWithSpans(
            textTextView,
            text,
            message,
            config.mImageGetter,
            message.hashtagEntities.isNotEmpty(),
            null
        )

        // DM はお気に入りline 設定しない
        val favoriteSourceBox = holder.favoriteSourceLineText
        favoriteSourceBox.visibility = View.GONE

        // DMs use the same photo logic as tweets, because __preparePhotoArea accepts any
        // EntitySupport.
        __preparePhotoArea(message, holder)
    }

    /**
     * Resolves the tweet for a STATUS row and dispatches on isRetweet. The cache is looked up by
     * item.id first. On a miss, the DB is tried together with neighbouring rows. If the tweet is
     * still missing, the row is muted and false is returned.
     */
    private fun _prepareViewForStatusRT(
        index: Int,
        holder: TimelineAdapterViewHolder,
        item: ListData
    ): Boolean {
        // Keyed by the row's id, which is the same id that loadRawRecordWithAroundRecords passes
        // as the target.
        var status = DBCache.sStatusCache[item.id]

        if (status == null) {
            // キャッシュにない場合は前後のレコードも含めてDBから読み込む
            status = loadRawRecordWithAroundRecords(index)
            if (status == null) {
                holder.mute()
                return false
            }
        }

        // retweet 部分の表示
        return if (status!!.isRetweet) {
            _prepareViewForRT(holder, item, status)
        } else _prepareViewForStatus(holder, item, status)
    }

    /**
     * Shows the retweeted original as the main row, plus a line with the retweeter's icon,
     * "retweeted by" text and RT count. Mute is checked against the retweeter, the original author
     * and the original's client or words, and a positive result is cached under the wrapper
     * tweet's id.
     */
    private fun _prepareViewForRT(holder: TimelineAdapterViewHolder, item: ListData, status: twitter4j.Status): Boolean {
        val retweetStatus = status.retweetedStatus
        val user = status.user

        // ＜ステータス共通＞
        // リツイートしたユーザでミュート判定
        // リツイートされたユーザでミュート判定
        // リツイート元コメントでミュート判定

        if (!config.disableMute) {
            val retweetUser = retweetStatus.user
            // ポスト元IDでミュートチェック（キャッシュがあれば使用する）
            val muteStatus = AppCache.sMuteStatusIdCache[status.id]
            // Only positive results are cached, so retweets that are not muted are checked again
            // on every bind. A cache hit mutes the row even before the own-tweet exemption below
            // is considered.
            if (muteStatus != null) {
                MyLog.d("mute by cache[RT] [" + status.id + "]")
                holder.mute()
                return false
            } else {
                // 自分のツイートはミュートチェックを行わない
                if ((user != null && user.id == config.myUserId.value)
                    || (retweetUser != null && retweetUser.id == config.myUserId.value)
                ) {
                    MyLog.d("do not mute cause it's my tweet")
                } else {
                    // Reached only when neither the retweeter nor the original author is the
                    // current user. The OR stops at the first rule that matches.
                    val mute = (MuteChecker.isMuteUser(user)
                            || MuteChecker.isMuteUser(retweetUser)
                            || MuteChecker.isMuteClientWord(retweetStatus))
                    if (mute) {
                        holder.mute()
                        AppCache.sMuteStatusIdCache.put(status.id, true)    // キャッシュに保存
                        MyLog.d("put mute cache[RT] [" + status.id + "]")
                        return false
                    }
                }
            }
        }

        // 未読判定
        val isUnread = item.readStatus != ListData.ReadStatus.Read

        // Any read status other than Read counts as unread. The status line is built from
        // retweetStatus, so the name, date, body, photos, quote area and mTweetForMe all describe
        // the original tweet, not the retweet.
        val result = __prepareViewForStatusLine(isUnread, retweetStatus, holder)
        if (!result) {
            return false
        }

        // retweet
        holder.retweetIcon.visibility = View.VISIBLE
        var marginLayoutParams = holder.retweetIcon.layoutParams as ViewGroup.MarginLayoutParams
        // The icon size follows the date font size: listDateSize 12 × 1.3 = 15.6, truncated to 15
        // dip before conversion to pixels.
        val wh = TkUtil.dipToPixel(mActivity, (FontSize.listDateSize * 1.3).toInt())
        marginLayoutParams.width = wh
        marginLayoutParams.height = marginLayoutParams.width
        holder.retweetIcon.layoutParams = marginLayoutParams
        val retweetUserIcon = holder.retweetUserIcon
        retweetUserIcon.visibility = View.VISIBLE
        // The retweeter icon is twice the date size in dip, for example 12 gives 24 dip, with a
        // small right margin set just below.
        __prepareImageView(retweetUserIcon, user, FontSize.listDateSize.toInt() * 2, holder)
        marginLayoutParams = holder.retweetUserIcon.layoutParams as ViewGroup.MarginLayoutParams
        marginLayoutParams.rightMargin =
            mActivity.resources.getDimensionPixelSize(R.dimen.padding_tiny)
        holder.retweetUserIcon.layoutParams = marginLayoutParams

        val builder = SpannableStringBuilder()
        val retweetedBy = StringBuilder()
        if (user != null) {
            retweetedBy.append(mActivity.getString(R.string.retweeted_by_user, user.name))
        }
        // The count only appears from 2 upward: retweetCount 5 appends " (5RT)", while 0 or 1
        // appends nothing.
        val retweetCount = status.retweetCount
        if (retweetCount >= 2) {
            retweetedBy.append(" (").append(retweetCount).append("RT)")
        }
        // ユーザ色を適用
        var labelColor: TPColor? = ThemeColor.dateTextColor
        // The retweeter's label colour replaces the date colour only when the user has one
        // assigned.
        if (user != null) {
            val color = LabelColor.getUserColor(user.id)
            if (color != LabelColor.LABEL_COLOR_NONE) {
                labelColor = color
            }
        }

        val start = builder.length
        builder.append(retweetedBy.toString())
        val size = TkUtil.spToPixel(mActivity, FontSize.listDateSize)
        builder.setSpan(
            AbsoluteSizeSpan(size.toInt()),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(labelColor!!.value),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        ___setupRetweetFollowCountLineText(holder, builder)

        return true
    }

    /**
     * Plain tweet path: mute check, status line, then an RT count and optional follow counts on
     * the small line.
     */
    private fun _prepareViewForStatus(holder: TimelineAdapterViewHolder, item: ListData, status: twitter4j.Status): Boolean {
        // ポスト元IDでミュートチェック
        if (!config.disableMute) {
            // Unlike the retweet path, the result here is not cached, so the check runs on every
            // bind.
            if (MuteChecker.isMuteTweet(status, config.myUserId)) {
                holder.mute()
                return false
            }
        }

        val isUnread = item.readStatus != ListData.ReadStatus.Read
        val result = __prepareViewForStatusLine(isUnread, status, holder)
        if (!result) {
            return false
        }

        // ＲＴボタン
        val retweetCount = status.retweetCount

        // The RT icon is shown only for a positive count and uses the same 1.3 × date-size formula
        // as the retweet path.
        if (retweetCount > 0) {
            holder.retweetIcon.visibility = View.VISIBLE
            val params = holder.retweetIcon.layoutParams as ViewGroup.MarginLayoutParams
            val wh = TkUtil.dipToPixel(mActivity, (FontSize.listDateSize * 1.3).toInt())
            params.width = wh
            params.height = params.width
            holder.retweetIcon.layoutParams = params
        } else {
            holder.retweetIcon.visibility = View.GONE
        }
        // Clears the tag that __prepareImageView may have set on this view during an earlier
        // retweet bind of the same holder.
        holder.retweetUserIcon.visibility = View.GONE
        holder.retweetUserIcon.tag = null

        // ステータス数
        val builder = SpannableStringBuilder()
        // For example, count 5 gives "5RT"; when follow counts are enabled,
        // __prepareFollowCountArea appends them after a single space.
        if (retweetCount > 0) {
            val start = builder.length
            builder.append("" + retweetCount + "RT")
            val size = TkUtil.spToPixel(mActivity, FontSize.listDateSize)
            builder.setSpan(
                AbsoluteSizeSpan(size.toInt()),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                ForegroundColorSpan(ThemeColor.dateTextColor.value), start, builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // フォロー、フォロワー
        if (config.showFollowCount) {
            // A null tweet user appends nothing, and the line may then end up empty and hidden.
            __prepareFollowCountArea(status.user, builder, false)
        }

        ___setupRetweetFollowCountLineText(holder, builder)

        return true
    }

    /**
     * Returns null when there is no fragment, when the pane is not DB-storable, or when index is
     * outside items. Otherwise it collects the uncached ids in a small window around index and
     * asks rawDataRepository for the target, passing that id list and the shared cache.
     */
    private fun loadRawRecordWithAroundRecords(index: Int): twitter4j.Status? {
        MyLog.d("loadRawRecordWithAroundRecords:[$index]")
        // fragment がnullの場合
        if (mFragment == null) {
            return null
        }

        // DB保存可能なパネルではない場合
        if (!mFragment.isDBStorableType) {
            return null
        }

        // items is read live, so the bounds are checked against its size at the moment of this
        // call.
        val count = items.size
        if (index < 0 || index >= count) {
            // アダプタの位置外
            return null
        }

        // 対象IDをリストに登録
        val targetId = items[index].id
        val notCachedIdList = ArrayList<Long>(9)
        // until excludes the upper bound, so i covers index−3 through index+2. For index 1 in a
        // 10-item list, i runs from −2 to 3, the negatives are skipped, and rows 0 to 3 are
        // checked, including the target itself.
        for (i in index - 3 until (index + 3)) {

            // break rather than continue, because i only increases: once it reaches count, every
            // later value is out of range too.
            if (i >= count) {
                // リストの範囲外
                break
            }
            if (i < 0) {
                continue
            }

            val id = items[i].id
            // mStatusCache にないものだけ追加
            if (DBCache.sStatusCache[id] == null) {
                notCachedIdList.add(id)
            }
        }

        // 読み込み実行
        return rawDataRepository.loadStatuses(
            targetId,
            notCachedIdList,
            DBCache.sStatusCache
        )
    }

    /**
     * Builds a full tweet row: label bar, thumbnail, reply icon, name line, date, coloured body,
     * favourite/source line, photos, and finally the quote area through a new
     * QuoteTweetAreaRenderer. It returns false without muting when the tweet has no user, and
     * mutes and returns false in image-only mode when there is no media URL.
     */
    private fun __prepareViewForStatusLine(isUnread: Boolean, status: twitter4j.Status, holder: TimelineAdapterViewHolder): Boolean {
        val user = status.user ?: return false

        // 画像表示のみモード
        if (config.imageOnlyMode) {
            if (!mediaUrlDispatcher.hasMediaUrl(status)) {
                holder.mute()
                return false
            }
        }

        // 左端の色インジケータ
        __prepareLeftLabelColorIndicator(user.id, holder)

        // 共通部品（アイコン+名前＋日付）
        __prepareThumbArea(user, holder)

        // 返信先ユーザ
        val screenName = status.inReplyToScreenName
        // The reply icon needs the option on and a non-empty reply-to screen name; otherwise its
        // tag is cleared and it is hidden.
        if (TPConfig.showReplyUserThumbnail && screenName != null && 0 < screenName.length) {
            holder.replyUserIcon.tag = screenName
            ___setReplyUserIconMargin(holder.replyUserIcon)
            // 人物アイコンのメモリキャッシュを探す
            val replyUser = DBCache.sUserCacheByScreenName[screenName]
            if (replyUser != null) {
                // あったのでViewにセット
                __prepareImageView(
                    holder.replyUserIcon, replyUser,
                    TPConfig.thumbnailSizeDip / 2, holder
                )
            } else {
                // ReplyIconLoadTask
                val asyncTask = ReplyUserInfoLoadTask(
                    holder.replyUserIcon, screenName, this, accountProvider
                )
                // The task is kept in holder.tasks, next to the image load tasks the same holder
                // collects.
                asyncTask.parallelExecute()
                holder.tasks.add(asyncTask)
            }

        } else {
            holder.replyUserIcon.tag = null
            holder.replyUserIcon.visibility = View.GONE
        }

        // Uses the caller's isUnread, so for retweets the original author's name is drawn in read
        // or unread colour.
        ___prepareNameLineText(isUnread, user, holder)

        // 時刻部分
        holder.dateText.visibility = View.VISIBLE
        holder.dateText.textSize = FontSize.listDateSize
        holder.dateText.setTextColor(ThemeColor.dateTextColor.value)
        holder.dateText.text = TPDateTimeUtil.formatDateTextOrElapsedTime(
            mActivity,
            status.createdAt
        )
        FontUtil.setAppTypeface(holder.dateText)

        // テキスト表示部分
        val favoriteSourceBox = holder.bodyText
        favoriteSourceBox.visibility = View.VISIBLE
        favoriteSourceBox.textSize = FontSize.listTitleSize
        MyRowAdapterUtil.setBodyTextLineSpacing(favoriteSourceBox)
        FontUtil.setAppTypeface(favoriteSourceBox)
        // 文字色設定
        mTweetForMe = false
        // Colour priority: own tweet, then a mention of the current user, then unread, then read.
        // An own tweet never sets mTweetForMe, because the mention scan runs only in the else
        // branch.
        val letterColorId: TPColor
        if (user.id == config.myUserId.value) {
            letterColorId = ThemeColor.mytweetTextColor
        } else {
            val userMentionEntities = status.userMentionEntities
            // The scan stops at the first mention of the current user; a null entity array is
            // treated as no mentions.
            if (userMentionEntities != null) for (entity in userMentionEntities) {
                if (entity.id == config.myUserId.value) {
                    mTweetForMe = true
                    break
                }
            }
            letterColorId = if (mTweetForMe) {
                ThemeColor.mentionTextColor
            } else if (isUnread) {
                ThemeColor.bodyTextColor
            } else {
                ThemeColor.readTextColor
            }
        }
        // The colour is set before the spanned text is applied; spans from the formatter may still
        // colour parts of the text differently.
        favoriteSourceBox.setTextColor(letterColorId.value)
        statusFormatter.setTextWithSpans(
            favoriteSourceBox,
            status.text,
            status,
            config.mImageGetter,
            status.hashtagEntities.isNotEmpty(),
            null
        )

        // お気に入り・返信情報など
        ___prepareFavoriteSourceLineText(status, holder)

        // 画像URL
        __preparePhotoArea(status, holder)

        // 引用ツイート
        QuoteTweetAreaRenderer(this).prepareQuoteTweetArea(mFragment, isUnread, status, holder)
        // Every path that reaches this point has filled the whole row, so the caller may go on to
        // the retweet or count line.
        return true
    }

    /**
     * The thumbnail always uses the configured thumbnail size and passes the holder, so the load
     * task is kept in holder.tasks.
     */
    private fun __prepareThumbArea(user: User?, holder: TimelineAdapterViewHolder) {
        __prepareImageView(holder.thumbImage, user, TPConfig.thumbnailSizeDip, holder)
    }

    /**
     * Gets the user's profile image URL according to the quality setting. With a URL, it loads
     * through the companion helper and forces a sizeDip square in pixels; with no URL, it clears
     * the tag and hides the view. It is internal, so other classes in the module can call it.
     */
    internal fun __prepareImageView(imageView: ImageView, user: User?, sizeDip: Int, holder: TimelineAdapterViewHolder?) {
        val imageUrl = ProfileImage.getUrlByQualitySetting(user)
        if (imageUrl != null) {
            val sizePx = TkUtil.dipToPixel(mActivity, sizeDip)
            Companion.__prepareImageView(
                mActivity, mFragment, user,
                imageUrl, imageView, sizePx, holder, true,
                accountProvider
            )
            // The square size is set after the load call, so it holds even when the load is
            // deferred and the view is still invisible.
            val params = imageView.layoutParams as ViewGroup.MarginLayoutParams
            params.width = sizePx
            params.height = params.width
            imageView.layoutParams = params
        } else {
            imageView.tag = null
            imageView.visibility = View.GONE
        }
    }

    /**
     * Fills up to five photo slots from the media URLs of a tweet or DM. With N URLs the first N
     * slots are filled and the rest are hidden along with their video marks; with more than five
     * URLs, only the first five are shown.
     */
    private fun __preparePhotoArea(status: EntitySupport, holder: TimelineAdapterViewHolder) {
        // Runs on every bind before any early return, so all photo views start from the dummy URL
        // state.
        holder.setDummyUrlToPhotoImages()
        if (TPConfig.photoSizePercent <= 0) {
            holder.hidePhotoArea()
            return
        }
        val mediaUrls = mediaUrlDispatcher.getMediaUrls(status)
        if (mediaUrls.isEmpty()) {
            // 画像URLなし
            holder.hidePhotoArea()
            return
        }

        // 幅を調整してセット
        val display = mActivity.windowManager.defaultDisplay
        // Screen width minus the thumbnail column and fixed padding. For example, on a 1080 px
        // screen where the 88 dip (48+30+10) conversion gives 264 px, halfPhotoSize is 816.
        val halfPhotoSize =
            display.width - TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip + 30 + 10/*UIパーツ*/)

        // Each branch lists its slots explicitly; adding a sixth slot would need a new branch and
        // a change to the else branch.
        when (mediaUrls.size) {
            1 -> {
                __prepareOnePhotoArea(
                    mediaUrls[0],
                    holder.photoImage1,
                    holder.photoImage1VideoMark,
                    halfPhotoSize,
                    holder
                )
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
                __prepareOnePhotoArea(
                    mediaUrls[0],
                    holder.photoImage1,
                    holder.photoImage1VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[1],
                    holder.photoImage2,
                    holder.photoImage2VideoMark,
                    halfPhotoSize,
                    holder
                )
                holder.photoImage3.visibility = View.GONE
                holder.photoImage4.visibility = View.GONE
                holder.photoImage5.visibility = View.GONE
                holder.photoImage3VideoMark.visibility = View.GONE
                holder.photoImage4VideoMark.visibility = View.GONE
                holder.photoImage5VideoMark.visibility = View.GONE
            }
            3 -> {
                __prepareOnePhotoArea(
                    mediaUrls[0],
                    holder.photoImage1,
                    holder.photoImage1VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[1],
                    holder.photoImage2,
                    holder.photoImage2VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[2],
                    holder.photoImage3,
                    holder.photoImage3VideoMark,
                    halfPhotoSize,
                    holder
                )
                holder.photoImage4.visibility = View.GONE
                holder.photoImage5.visibility = View.GONE
                holder.photoImage4VideoMark.visibility = View.GONE
                holder.photoImage5VideoMark.visibility = View.GONE
            }
            4 -> {
                __prepareOnePhotoArea(
                    mediaUrls[0],
                    holder.photoImage1,
                    holder.photoImage1VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[1],
                    holder.photoImage2,
                    holder.photoImage2VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[2],
                    holder.photoImage3,
                    holder.photoImage3VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[3],
                    holder.photoImage4,
                    holder.photoImage4VideoMark,
                    halfPhotoSize,
                    holder
                )
                holder.photoImage5.visibility = View.GONE
                holder.photoImage5VideoMark.visibility = View.GONE
            }
            else -> {
                __prepareOnePhotoArea(
                    mediaUrls[0],
                    holder.photoImage1,
                    holder.photoImage1VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[1],
                    holder.photoImage2,
                    holder.photoImage2VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[2],
                    holder.photoImage3,
                    holder.photoImage3VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[3],
                    holder.photoImage4,
                    holder.photoImage4VideoMark,
                    halfPhotoSize,
                    holder
                )
                __prepareOnePhotoArea(
                    mediaUrls[4],
                    holder.photoImage5,
                    holder.photoImage5VideoMark,
                    halfPhotoSize,
                    holder
                )
            }
        }
    }

    /**
     * Loads one media image and picks its video mark. With a media entity, the mark follows the
     * entity type and the alt text becomes the contentDescription. Without one, the mark follows
     * the dispatcher's non-blocking URL type. The view is sized last.
     */
    fun __prepareOnePhotoArea(
        imageUrlResult: MediaUrlWithEntity,
        photoImage: ImageView,
        videoMark: ImageView,
        halfPhotoSize: Int,
        holder: TimelineAdapterViewHolder
    ) {
        val activity = mActivity
        val fragment = mFragment

        photoImage.visibility = View.VISIBLE
        var _halfPhotoSize = halfPhotoSize
        val mediaEntity = imageUrlResult.mediaEntity

        // 画像のロード
        _halfPhotoSize = (_halfPhotoSize * 0.5).toInt()
        // The decode target is half of halfPhotoSize, so 816 becomes 408 px, while the sizing call
        // below still receives the full 816. A bitmap comes back only when the image was served
        // from cache.
        val bitmap = Companion.__prepareImageView(
            activity, fragment, null,
            imageUrlResult.url, photoImage, _halfPhotoSize, holder, false,
            accountProvider
        )
        // Cleared first so that a recycled view does not keep the previous row's alt text when
        // this entity has none.
        photoImage.contentDescription = ""

        val isTwitterGifImage: Boolean
        // With an entity, "video" gets a sky-blue mark, "animated_gif" gets a green mark, and any
        // other type or a null type gets no mark.
        if (mediaEntity != null) { // MediaEntity あり
            // MediaEntity.type が video / animated_gif の場合は動画再生マークを表示する
            if (mediaEntity.type != null) {
                when (mediaEntity.type) {
                    "video" -> {
                        // 動画再生マークを表示する
                        videoMark.visibility = View.VISIBLE
                        videoMark.setImageDrawable(createVideoIcon(TPColor.COLOR_SKYBLUE))
                    }
                    "animated_gif" -> {
                        // 動画再生マークを表示する
                        videoMark.visibility = View.VISIBLE
                        videoMark.setImageDrawable(createVideoIcon(TPColor.COLOR_GREEN))
                    }
                    else -> {
                        videoMark.visibility = View.GONE
                    }
                }
            } else {
                videoMark.visibility = View.GONE
            }

            // 代替テキストを ContentDescription に設定する
            if (mediaEntity.extAltText != null && mediaEntity.extAltText != "null") {
                // Only reached when the alt text is neither null nor the literal string "null";
                // both count as having no alt text.
                MyLog.dd("set extAltText[" + mediaEntity.extAltText + "]")
                photoImage.contentDescription = mediaEntity.extAltText
            }

            isTwitterGifImage = false
        } else {
            // メディアURL（NonBlocking版）
            val type = mediaUrlDispatcher.getMediaUrlType_NonBlocking(imageUrlResult.url)
            // The URL type is only looked up when there is no media entity, and the lookup does
            // not block.
            when (type) {
                MediaUrlType.OFFICIAL_OLD_GIF -> {
                    // 旧動画再生対応 公式GIF
                    // 動画再生マークを表示する
                    videoMark.visibility = View.VISIBLE
                    videoMark.setImageDrawable(createVideoIcon(TPColor.COLOR_GREEN))
                    // The only case that sets isTwitterGifImage to true, which gives the slot the
                    // fixed 48 dip size.
                    isTwitterGifImage = true
                }
                MediaUrlType.EX_BROWSER,
                MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                    // 動画再生マークを表示する
                    videoMark.visibility = View.VISIBLE
                    // Red when mediaUrlDispatcher.isYoutubeUrl matches the URL, sky blue
                    // otherwise.
                    videoMark.setImageDrawable(
                        createVideoIcon(
                            if (mediaUrlDispatcher.isYoutubeUrl(imageUrlResult.url))
                                TPColor.COLOR_RED1
                            else
                                TPColor.COLOR_SKYBLUE
                        )
                    )
                    isTwitterGifImage = false
                }
                else -> {
                    videoMark.visibility = View.GONE
                    isTwitterGifImage = false
                }
            }
        }

        // Receives the undivided halfPhotoSize; the bitmap is null whenever the load was deferred.
        ___setImageViewSize(activity, photoImage, videoMark, halfPhotoSize, bitmap, isTwitterGifImage)
    }

    /**
     * Every video mark uses the same play-circle glyph at the default icon size; only the colour
     * varies.
     */
    private fun createVideoIcon(color: TPColor): Drawable {
        return IconUtil.createIconicFontDrawable(
            mActivity, IconEnumC.PLAY_CIRCLE, IconSize.DEFAULT_DIP, color
        )
    }

    /**
     * Colours the left edge bar with the user's assigned label colour, or otherwise with a colour
     * derived from the theme background.
     */
    private fun __prepareLeftLabelColorIndicator(userId: Long, holder: TimelineAdapterViewHolder) {
        val backgroundColor: Int
        val color = LabelColor.getUserColor(userId)
        if (color == LabelColor.LABEL_COLOR_NONE) {
            // 未設定: 背景色をもとにした色
            val bgColor = ThemeColor.bgColor
            // Without an assigned colour, every user gets the same background-derived colour.
            backgroundColor = BackgroundDrawableHelper.makeBottomGradColor(bgColor, 8)
        } else {
            // 指定色
            backgroundColor = color.value
        }
        // 色のセット
        holder.leftLabelColorIndicator.setBackgroundColor(backgroundColor)
    }

    /**
     * Offsets the half-size reply icon from the top and left of its layout. For thumbnailSizeDip
     * 48, the icon is 24 dip and both margins are 48 − 24 + 4 = 28 dip; an odd value like 47 gives
     * an icon of 23 and margins of 28.
     */
    private fun ___setReplyUserIconMargin(replyUserIcon: ImageView) {
        val replyUserIconSizeDip = TPConfig.thumbnailSizeDip / 2
        val margin = TkUtil.dipToPixel(mActivity, TPConfig.thumbnailSizeDip - replyUserIconSizeDip + 4)
        val params = replyUserIcon.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = margin
        params.leftMargin = margin
        replyUserIcon.layoutParams = params
    }

    /**
     * An empty builder hides the line entirely, so callers only need to append what they want
     * shown.
     */
    private fun ___setupRetweetFollowCountLineText(
        holder: TimelineAdapterViewHolder,
        builder: SpannableStringBuilder
    ) {

        val isVisible = builder.isNotEmpty()
        val textView = holder.retweetFollowCountLineText
        if (isVisible) {
            textView.visibility = View.VISIBLE
            textView.textSize = FontSize.listDateSize
            textView.text = builder
            FontUtil.setAppTypeface(textView)
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * Appends " (protected) " and covers it with a lock ImageSpan in the date colour.
     */
    private fun ___prepareProtectedIcon(builder: SpannableStringBuilder) {
        // 非公開アイコン
        val protectedIcon = IconUtil.createIconicFontDrawable(
            mActivity,
            IconEnumA.LOCK, IconSize.DEFAULT_DIP, ThemeColor.dateTextColor
        )
        protectedIcon.b(TkUtil.spToPixel(mActivity, 2f).toInt())
        // The span ends one character before the builder's end, so the icon replaces "
        // (protected)" and the trailing space stays as a gap.
        val start1 = builder.length
        builder.append(" (protected) ")
        // For listDateSize 12: 12 × 0.5 + 7.5 = 13.5, truncated to 13 sp, then converted to
        // pixels.
        val iconSize = getMutualIconFontSize(FontSize.listDateSize.toDouble())
        protectedIcon.setBounds(0, 0, iconSize, iconSize)
        // ALIGN_BASELINE sits the icon on the text baseline rather than the line bottom.
        builder.setSpan(
            ImageSpan(protectedIcon, DynamicDrawableSpan.ALIGN_BASELINE),
            start1,
            builder.length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun ___prepareNameLineText(
        isUnread: Boolean,
        user: User,
        holder: TimelineAdapterViewHolder
    ) {

        val nameLineText = SpannableStringBuilder()

        // MUTEマーク
        if (MuteChecker.isMuteUser(user)) {
            // The mute mark appears whenever the user matches MuteChecker.isMuteUser, even on rows
            // that were not muted, such as user rows.
            val muteUser = IconUtil.createIconicFontDrawable(
                mActivity,
                IconEnumA.MUTE, IconSize.DEFAULT_DIP, TPColor.COLOR_RED1
            )
            muteUser.b(TkUtil.spToPixel(mActivity, 2f).toInt())
            val start = nameLineText.length
            // Two spaces are appended and the image covers only the first, so the second stays as
            // a gap before the next part.
            nameLineText.append("  ")
            // The mute icon is computed from one size above the date size, so listDateSize 12
            // gives (13 × 0.5 + 7.5) = 14 sp.
            val iconSize = getMutualIconFontSize((FontSize.listDateSize + 1).toDouble())
            muteUser.setBounds(0, 0, iconSize, iconSize)
            nameLineText.setSpan(
                ImageSpan(muteUser, DynamicDrawableSpan.ALIGN_BASELINE),
                start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // mutual follow
        if (config.showMutualFollowMark) {
            // getMutualFollowMarkIcon checks the same option again and returns null when no
            // relation is known.
            val mutualFollowMarkIcon = getMutualFollowMarkIcon(user)
            if (mutualFollowMarkIcon != null) {
                mutualFollowMarkIcon.b(TkUtil.spToPixel(mActivity, 2f).toInt())
                val start = nameLineText.length
                nameLineText.append("  ")
                val iconSize = getMutualIconFontSize(FontSize.listDateSize.toDouble())
                mutualFollowMarkIcon.setBounds(0, 0, iconSize, iconSize)
                nameLineText.setSpan(
                    ImageSpan(mutualFollowMarkIcon, DynamicDrawableSpan.ALIGN_BASELINE),
                    start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // 名前
        var labelColor = LabelColor.getUserColor(user.id)
        // Without an assigned label colour, the name uses the title colour when unread and the
        // read colour otherwise.
        if (labelColor == LabelColor.LABEL_COLOR_NONE) {
            labelColor = if (isUnread)
                ThemeColor.titleTextColor
            else
                ThemeColor.readTextColor
        }
        var start = nameLineText.length
        // The trailing space is part of the name span, so it takes the title size too.
        nameLineText.append(user.name + " ")
        var size = TkUtil.spToPixel(mActivity, FontSize.listTitleSize).toInt()
        nameLineText.setSpan(
            AbsoluteSizeSpan(size),
            start, nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        nameLineText.setSpan(
            ForegroundColorSpan(labelColor.value), start, nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        if (user.isProtected) {
            ___prepareProtectedIcon(nameLineText)
        }

        if (user.isVerified) {
            // The verified mark is loaded from resources on every bind and skipped when no
            // drawable comes back.
            val twitterVerifiedMarkDrawable =
                ResourcesCompat.a(
                    mActivity.resources,
                    R.drawable.twitter_verified_mark,
                    null
                )
            // As with the lock, the span stops one character before the end, so " (verified)" is
            // drawn as the icon and the last space remains.
            if (twitterVerifiedMarkDrawable != null) {
                start = nameLineText.length
                nameLineText.append(" (verified) ")
                val iconSize = getMutualIconFontSize(FontSize.listDateSize.toDouble())
                twitterVerifiedMarkDrawable.setBounds(0, 0, iconSize, iconSize)
                nameLineText.setSpan(
                    ImageSpan(
                        twitterVerifiedMarkDrawable,
                        DynamicDrawableSpan.ALIGN_BASELINE
                    ),
                    start,
                    nameLineText.length - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // screen-name
        start = nameLineText.length
        nameLineText.append("@" + user.screenName)
        size = TkUtil.spToPixel(mActivity, FontSize.listDateSize).toInt()
        nameLineText.setSpan(
            AbsoluteSizeSpan(size),
            start,
            nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        nameLineText.setSpan(
            ForegroundColorSpan(ThemeColor.dateTextColor.value), start, nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The screen name gets a fixed adjuster value of 0.14; the list variant derives its value
        // from the two font sizes instead.
        nameLineText.setSpan(
            SuperscriptSpanAdjuster(0.14),
            start,
            nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.nameLineText.visibility = View.VISIBLE
        FontUtil.setAppTypeface(holder.nameLineText)
        // When wrapping is on, the name line may grow up to 100 lines with no ellipsis; otherwise
        // it is one line cut with "…" at the end.
        if (TPConfig.wrapNameLine) {
            holder.nameLineText.maxLines = 100
            holder.nameLineText.ellipsize = null
        } else {
            holder.nameLineText.maxLines = 1
            holder.nameLineText.ellipsize = TextUtils.TruncateAt.END
        }
        // Must match the size the spans assume: unspanned parts such as the icons' placeholder
        // spaces use this date size.
        holder.nameLineText.textSize = FontSize.listDateSize
        holder.nameLineText.text = nameLineText
    }

    private fun ___prepareNameLineTextForList(
        user: User,
        list: UserList,
        holder: TimelineAdapterViewHolder
    ) {

        val nameLineText = SpannableStringBuilder()

        // 名前
        if (!list.isPublic) {
            // 非公開リストアイコン
            ___prepareProtectedIcon(nameLineText)
        }
        var start = nameLineText.length
        nameLineText.append(list.name + " ")
        var size = TkUtil.spToPixel(mActivity, FontSize.listTitleSize)
        nameLineText.setSpan(
            AbsoluteSizeSpan(size.toInt()),
            start,
            nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        nameLineText.setSpan(
            ForegroundColorSpan(ThemeColor.titleTextColor.value),
            start,
            nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // screen-name
        start = nameLineText.length
        nameLineText.append("@" + user.screenName)
        size = TkUtil.spToPixel(mActivity, FontSize.listDateSize)
        nameLineText.setSpan(
            AbsoluteSizeSpan(size.toInt()),
            start,
            nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        nameLineText.setSpan(
            ForegroundColorSpan(ThemeColor.dateTextColor.value),
            start,
            nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Derived from the two sizes: listTitleSize 16 and listDateSize 12 give (16 − 12) / 16 =
        // 0.25.
        nameLineText.setSpan(
            SuperscriptSpanAdjuster(((FontSize.listTitleSize - FontSize.listDateSize) / FontSize.listTitleSize).toDouble()),
            start, nameLineText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        holder.nameLineText.visibility = View.VISIBLE
        FontUtil.setAppTypeface(holder.nameLineText)
        // The spans set explicit sizes for both parts, so this size mainly applies to the lock
        // placeholder text.
        holder.nameLineText.textSize = FontSize.listDateSize
        holder.nameLineText.text = nameLineText
    }

    /**
     * Appends "<follows>:N <followers>:M", plus "<favourites>:K" when requested, in date size and
     * colour. Labels come from resources, and the favourites label is chosen by FavLikeSelector. A
     * null user appends nothing.
     */
    private fun __prepareFollowCountArea(user: User?, builder: SpannableStringBuilder, showFavCount: Boolean) {
        if (user == null) {
            return
        }
        val sb = StringBuilder()
        sb.append(mActivity.getString(R.string.profile_follows)).append(":")
            .append(user.friendsCount)
        sb.append(" ")
        sb.append(mActivity.getString(R.string.profile_followers)).append(":")
            .append(user.followersCount)
        if (showFavCount) {
            sb.append(" ")
            sb.append(
                mActivity.getString(
                    FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite)
                )
            ).append(":").append(user.favouritesCount)
        }
        // A separator is added only after earlier content, so "5RT" becomes "5RT <follows>:…"
        // while an empty builder gets no leading space.
        if (builder.isNotEmpty()) {
            builder.append(" ")
        }

        val start = builder.length
        builder.append(sb.toString())
        val size = TkUtil.spToPixel(mActivity, FontSize.listDateSize)
        builder.setSpan(
            AbsoluteSizeSpan(size.toInt()),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(ThemeColor.dateTextColor.value), start, builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Builds the small line under a tweet: a favourite icon with an optional count, then the
     * client name and reply-to target. The result is always assigned, even when empty.
     */
    private fun ___prepareFavoriteSourceLineText(status: twitter4j.Status, holder: TimelineAdapterViewHolder) {
        val builder = SpannableStringBuilder()

        // お気に入り表示部分
        val favoriteCount = status.favoriteCount
        // The icon appears when the current user favourited the tweet or anyone has; the count is
        // shown only when positive.
        if (status.isFavorited || favoriteCount > 0) {
            val start = builder.length
            // One space when a count follows and two otherwise; the icon span covers only the
            // first character in both cases.
            builder.append(if (favoriteCount > 0) " " else "  ")

            // The glyph and its colour both depend on whether the current user favourited the
            // tweet.
            val likeIcon = if (status.isFavorited) {
                FavLikeSelector.likeIcon
            } else {
                FavLikeSelector.removeLikeIcon
            }
            val favIcon = IconUtil.createIconicFontDrawable(
                mActivity,
                likeIcon,
                IconSize.DEFAULT_DIP,
                FavLikeSelector.getLikeIconColor(ThemeColor.dateTextColor, status.isFavorited)
            )
            var dropSize = TkUtil.spToPixel(mActivity, 2f).toInt()
            favIcon.b(dropSize)
            // dropSize is reused for the icon bounds: listDateSize 12 gives (11 × 0.5 + 7.5) = 13
            // sp, converted to pixels.
            dropSize = getMutualIconFontSize((FontSize.listDateSize - 1).toDouble())
            favIcon.setBounds(0, 0, dropSize, dropSize)

            // Scales with the list font percentage: fontSizeList 100 gives 1 × 0.17 − 0.14 = 0.03,
            // and 200 gives 0.34 − 0.14 = 0.20.
            val baseline =
                TPConfig.fontSizeList / 100f * 0.17f - 0.14f
            builder.setSpan(
                emojiHelper.createEmojiImageSpan(favIcon, baseline),
                start,
                start + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            if (favoriteCount > 0) {
                val start1 = builder.length
                builder.append("" + favoriteCount)
                val size = TkUtil.spToPixel(mActivity, FontSize.listDateSize - 1).toInt()
                builder.setSpan(
                    AbsoluteSizeSpan(size),
                    start1,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    ForegroundColorSpan(ThemeColor.dateTextColor.value), start1, builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    SuperscriptSpanAdjuster(0.08),
                    start1,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // (X)から投稿（client名）
        // リプライ先（in reply-to screename）
        val info = StringBuilder()

        // クライアント名を取得する
        val clientName = TPCoreUtil.getSourceName(status.source)

        // オプションでOFFにする
        if (TPConfig.showSourceApp) {
            // The client name is computed before this check, but it is only shown when
            // TPConfig.showSourceApp is on.
            info.append(mActivity.getString(R.string.source_from, clientName))
        }

        // 返信先の名前
        val inReplyToScreenName = status.inReplyToScreenName
        // The reply target is joined to the source text with one space; either part may appear
        // alone.
        if (inReplyToScreenName != null) {
            if (0 < info.length) {
                info.append(" ")
            }
            info.append(mActivity.getString(R.string.reply_to, inReplyToScreenName))
        }
        // Info is separated from the favourite part by a space only when the builder already holds
        // the icon.
        if (0 < info.length) {
            if (0 < builder.length) {
                builder.append(" ")
            }
            val start2 = builder.length
            builder.append(info.toString())
            val infoFontSizePx = TkUtil.spToPixel(mActivity, FontSize.listDateSize).toInt()
            builder.setSpan(
                AbsoluteSizeSpan(infoFontSizePx),
                start2, builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                ForegroundColorSpan(ThemeColor.dateTextColor.value), start2, builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val favoriteSourceBox = holder.favoriteSourceLineText
        // One step below the date size, matching the count span and the icon sizing above.
        favoriteSourceBox.textSize = FontSize.listDateSize - 1

        FontUtil.setAppTypeface(favoriteSourceBox)
        favoriteSourceBox.text = builder
    }

    /**
     * Fragments that implement MessageEventTimelineFragmentInterface resolve the user first. If
     * that gives null, or the fragment is any other type, the user comes from the DB.
     */
    private fun loadDmUser(fragment: MyFragment?, userId: Long): User? {
        if (fragment is MessageEventTimelineFragmentInterface) {
            // MessageEventTimelineFragment 指定の場合はそのloadUser()を使用する
            // ユーザ情報のマネジメント処理はそちらに任せる
            val user = fragment.getOrLoadUser(mActivity, userId)
            if (user != null) {
                return user
            }
        }
        // DBから読み込む
        return rawDataRepository.loadUser(userId)
    }

    /**
     * Picks the mutual-follow glyph, always in orange. It returns null when the user is null, the
     * option is off, no friend/follower ids are cached for the account, or neither relation holds.
     */
    private fun getMutualFollowMarkIcon(user: User?): IconDrawable? {
        if (user == null) {
            return null
        }
        if (config.showMutualFollowMark) {
            val userId = user.id
            val friendFollowerIds = AppCache.getFriendFollowerIds(currentAccountId)
            if (friendFollowerIds != null) {
                val isFollowing = friendFollowerIds.isFollowing(userId)
                val isFollowed = friendFollowerIds.isFollowed(userId)
                val iconResource: IconResource
                // Following and followed gives REFRESH, following only gives FORWARD, and followed
                // only gives REPLY.
                if (isFollowing) {
                    iconResource = if (isFollowed)
                        IconEnumC.REFRESH
                    else
                        IconEnumA.FORWARD
                    return IconUtil.createIconicFontDrawable(
                        mActivity, iconResource,
                        IconSize.DEFAULT_DIP, TPColor.COLOR_ORANGE
                    )
                } else if (isFollowed) {
                    return IconUtil.createIconicFontDrawable(
                        mActivity, IconEnumA.REPLY,
                        IconSize.DEFAULT_DIP, TPColor.COLOR_ORANGE
                    )
                }
            }
        }
        return null
    }

    /**
     * Recomputed on every access, falling back to the main account through orMainAccountId.
     */
    private val currentAccountId: AccountId
        get() = mAccountId.orMainAccountId(mActivity)

    /**
     * Icons grow at half the font's rate plus a fixed base: size 12 gives 13 sp and 20 gives 17 sp
     * (the .5 is truncated), then converted to pixels.
     */
    private fun getMutualIconFontSize(size: Double): Int {
        val value = (size * 0.5 + 7.5).toInt()
        return TkUtil.spToPixel(mActivity, value.toFloat()).toInt()
    }

    /**
     * Listener attached to profile image loads. When a load fails, it deletes the cached profile
     * JSON for screenName under the account and drops imageUrl from ImageCache, doing the work on
     * a background task.
     */
    private class MyImageLoadListener(
        context: Context,// for RemoveUserCacheTask.execute()
        internal val screenName: String,
        internal val imageUrl: String,
        private val accountId: AccountId,
        private val accountProvider: AccountProvider
    ) :
        ImageLoadTaskDelegate.OnImageLoadListener {

        /**
         * Weak, so a pending listener does not keep the activity alive; it is checked before the
         * task starts and again inside it.
         */
        internal var contextRef: WeakReference<Context>

        init {
            this.contextRef = WeakReference(context)
        }

        @SuppressLint("StaticFieldLeak")
        private inner
        /**
         * An inner class, so the task reads screenName, imageUrl, accountId and accountProvider
         * from the listener that created it.
         */
        class RemoveUserCacheTask : MyAsyncTask<Void, Void?, Void?>() {

            override fun doInBackground(vararg params: Void): Void? {
                val context = contextRef.get()
                if (context == null) {
                    // 必要なインスタンス達がもう生きていない（開放された）
                    return null
                }

                // ユーザ情報のキャッシュ削除
                val filename = "profile_" + screenName + ".json"
                val file = accountProvider.getAccountCacheFile(
                    accountId,
                    filename
                )
                // The in-memory image is dropped only when the profile file existed; otherwise
                // only the miss is logged.
                if (file != null && file.exists()) {
                    MyLog.i("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイル削除[$filename]")
                    file.delete()

                    // メモリ上のキャッシュも削除する
                    ImageCache.removeImage(imageUrl)
                } else {
                    MyLog.i("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイルなし[$filename]")
                }

                return null
            }
        }

        override fun onBeforeDownload() {}

        /**
         * Successful loads do nothing; from and size are not used.
         */
        override fun onAfterLoaded(result: Boolean, from: Int, size: Int) {
            if (!result) {
                MyLog.e("MyRowAdapterForTimeline: onAfterLoaded: 画像ロード失敗[$screenName][$imageUrl]")
                // Also skips starting the task when the context is already gone.
                if (contextRef.get() == null) {
                    // 必要なインスタンス達がもう生きていない（開放された）
                    return
                }
                RemoveUserCacheTask().parallelExecute()
            }
        }
    }

    /**
     * Cancels an image load once the fragment has been collected or reports that it is no longer
     * alive.
     */
    private class MyImageLoadCancelChecker(fragment: MyFragment) :
        ImageLoadTaskDelegate.ImageLoadCancelChecker {

        private val mFragmentRef: WeakReference<MyFragment>

        init {
            mFragmentRef = WeakReference(fragment)
        }

        /**
         * A fragment that is not alive counts the same as a collected one.
         */
        override fun isCanceled(): Boolean {
            val result = mFragmentRef.get()
            if (result != null && result.isFragmentAlive) {
                // fragmentが生きている
                return false
            }
            MyLog.d("MyRowAdapterForTimeline...ImageLoadCancelChecker.isCanceled: canceled by fragment dead")
            return true
        }
    }

    companion object {

        /**
         * Sets the view's tag to the URL on every path. Right after a tab jump it always defers
         * the load by 1000 and returns null, even for cached images. Otherwise a cache hit returns
         * the prepareImageViewByCache result, and GIF-type URLs blank the view. Any other URL
         * starts a load with a computed delay. A bitmap can only be returned from the cache path.
         */
        internal fun __prepareImageView(
            activity: Activity, fragment: MyFragment?,
            user: User?,
            imageUrl: String,
            imageView: ImageView,
            sizePx: Int,
            holder: TimelineAdapterViewHolder?,
            isThumbnail: Boolean,
            accountProvider: AccountProvider
        ): Bitmap? {
            // タグに保持しておく（ImageLoadTaskで設定されるので必要）
            imageView.tag = imageUrl

            // The tab-jump check comes before the cache lookup, so cached images are also delayed
            // in that window.
            if (activity is FennoRiaInterface) {
                if (activity.isTabJumpedRecently) {
                    // タブジャンプ直後は遅延させてロードする
                    startImageLoadTask(
                        activity,
                        fragment,
                        user,
                        imageUrl,
                        imageView,
                        sizePx,
                        holder,
                        1000,
                        isThumbnail, accountProvider
                    )
                    return null
                }
            }

            // キャッシュチェック
            val bitmap = ImageCache.getImage(imageUrl)
            // A cached image is applied synchronously, and no task is created or added to the
            // holder.
            if (bitmap != null) {
                return MyRowAdapterUtil.prepareImageViewByCache(
                    imageUrl,
                    imageView,
                    bitmap,
                    isThumbnail
                )
            }

            // Twitterの動画GIF画像の場合は表示しない
            if (TkUtil.isTwitterGifImageUrl(imageUrl)) {
                // INVISIBLE rather than GONE, so the slot keeps its size while no image is shown.
                imageView.setImageBitmap(null)
                imageView.visibility = View.INVISIBLE
                return null
            }

            val delay: Int
            // The delay rules are as follows. Thumbnails get 0. If the activity is a
            // FennoRiaInterface, only its fast tab change flag counts: 600 while changing, 400
            // otherwise. Failing that, a TimelineFragmentInterface fragment's fast scroll flag
            // picks 600 or 400. Everything else gets 400.
            if (isThumbnail) {
                // サムネイルの場合はスクロール中の判定は行わない
                delay = 0
            } else {
                // スクロール中のload抑制判定
                if (activity is FennoRiaInterface) {
                    // fastTabChanging判定を優先する
                    val tabChanging = activity.isFastTabChanging
                    if (tabChanging) {
                        delay = 600
                    } else {
                        delay = 400
                    }
                } else if (fragment != null && fragment is TimelineFragmentInterface) {
                    val scrolling = fragment.isFastScrolling

                    if (scrolling) {
                        delay = 600
                    } else {
                        delay = 400
                    }
                } else {
                    delay = 400
                }
            }

            // キャッシュがない場合は画像ロードタスクを起動
            startImageLoadTask(
                activity,
                fragment,
                user,
                imageUrl,
                imageView,
                sizePx,
                holder,
                delay,
                isThumbnail, accountProvider
            )
            return null
        }

        /**
         * Blanks and hides the view until the task delivers. It adds the task to the holder when
         * one is given, attaches the listener only when there is a user and the cancel checker
         * only when there is a fragment, then starts the task in parallel.
         */
        private fun startImageLoadTask(
            activity: Activity, fragment: MyFragment?,
            user: User?,
            imageUrl: String,
            imageView: ImageView,
            sizePx: Int,
            holder: TimelineAdapterViewHolder?,
            delay: Int,
            isThumbnail: Boolean,
            accountProvider: AccountProvider
        ) {
            // Clearing the bitmap first keeps a recycled view from showing the previous row's
            // image during the delay.
            imageView.setImageBitmap(null)
            imageView.visibility = View.INVISIBLE
            try {
                // Corners are rounded only for thumbnails, and only when
                // TPConfig.useRoundedThumbnail is on.
                val loadTask = ImageLoadTaskForListView(
                    activity, imageView, imageUrl,
                    sizePx, delay,
                    isThumbnail && TPConfig.useRoundedThumbnail
                )
                // Added before the task starts, so the holder lists it from the moment it runs.
                holder?.tasks?.add(loadTask)
                loadTask.perfLogEventTitle = "ImageLoadTask [" +
                        (fragment?.paneTitle ?: "") + "] [" + imageUrl + "]"
                // ImageLoadListener を登録
                if (user != null) {
                    // With no fragment, the listener uses AccountId.DEFAULT for the cache file
                    // lookup.
                    loadTask.delegate.setOnImageLoadListener(
                        MyImageLoadListener(
                            activity, user.screenName, imageUrl,
                            fragment?.paneAccountId ?: AccountId.DEFAULT,
                            accountProvider
                        )
                    )
                }
                loadTask.mInscribeCutMode = true    // 切り抜きモード
                // ImageLoadCancelChecker を登録（fragmentが生きているかを判定する）
                if (fragment != null) {
                    loadTask.delegate.setMImageLoadCancelChecker(
                        MyImageLoadCancelChecker(fragment)
                    )
                }
                // Any Throwable from building, configuring or starting the task is logged and
                // swallowed, which leaves the view blank and invisible.
                loadTask.parallelExecute()
            } catch (th: Throwable) {
                MyLog.e(th)
            }

        }

        /**
         * GIF-type slots get a fixed 48 dip square. All others get a square of photoSizePercent of
         * halfPhotoSize with 1 dip margins on every side.
         */
        private fun ___setImageViewSize(
            activity: Activity,
            photoImage: ImageView,
            photoImageVideoMark: ImageView,
            halfPhotoSize: Int,
            bitmap: Bitmap?,
            isGifImage: Boolean
        ) {
            // 幅の調整
            val marginLayoutParams =
                photoImage.layoutParams as ViewGroup.MarginLayoutParams
            if (isGifImage) {
                marginLayoutParams.width = TkUtil.dipToPixel(activity, 48f).toInt()
                marginLayoutParams.height = marginLayoutParams.width
            } else {
                // Multiplying before dividing keeps the precision: 816 × 50 / 100 = 408 px,
                // whereas dividing first would truncate 50/100 to 0.
                marginLayoutParams.width =
                    halfPhotoSize * TPConfig.photoSizePercent / 100
                marginLayoutParams.height = marginLayoutParams.width
                marginLayoutParams.bottomMargin =
                    TkUtil.dipToPixel(activity, 1)
                marginLayoutParams.topMargin = marginLayoutParams.bottomMargin
                marginLayoutParams.leftMargin = marginLayoutParams.topMargin
                marginLayoutParams.rightMargin = marginLayoutParams.leftMargin
            }
            photoImage.layoutParams = marginLayoutParams

            // Both branches call myAdjustImageSize, passing the cached bitmap when there is one
            // and null when the load is still pending.
            if (bitmap == null) {
                // 縦横サイズの調整
                MyRowAdapterUtil.myAdjustImageSize(photoImage, null)
            } else {
                // 縦横サイズの調整（キャッシュあり、幅に応じて伸縮する）
                MyRowAdapterUtil.myAdjustImageSize(photoImage, bitmap)
            }
        }
    }
}
