/*
 * Shows a scrollable list of timeline rows (tweets, users, retweeters, pagers and a trailing
 * spacer) in a swipe-to-refresh RecyclerView, and routes taps, long taps, keys and toolbar buttons
 * to presenters and use cases. mStatusList is the data the adapter renders, and mLoadedIdSet
 * records ids already inserted so loaders can skip duplicates. Pager rows and the spacer sit at
 * the end; they are removed and rebuilt around loads. Lifecycle order matters: onCreate injects
 * repositories and builds dbLoadTaskState, onCreateView binds the list, onActivityCreated starts
 * the initial DB load and posts scroll-listener setup, onStart posts doResumeLogic to rebuild the
 * adapter and restore scrolling, and onStop saves scroll info and drops the adapter. Manual and
 * automatic reloads go through doReload and onRefresh, and most load paths refuse to start while
 * isCurrentJobRunning is true.
 */
package com.fennoria.timeline_fragment.timeline

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import b.e.g_2

import com.fennoria.common.AppInjector
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.domain.MenuAction
import com.fennoria.core.NotificationStaticData
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.TweetSelectType
import com.fennoria.core.bridge.CoreBridge
import com.fennoria.core.ui.MyImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.util.AccountLoadTaskUtil
import com.fennoria.core.util.MediaDownloadSaveTask
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstance
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.MessageRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameUser
import com.fennoria.domain.FennoRiaType
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconUtil
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface
import com.fennoria.timeline_fragment.DBLoadTaskState
import com.fennoria.timeline_fragment.MyFragmentImpl
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.presenter.CreateNewTweetPresenter
import com.fennoria.timeline_fragment.timeline.presenter.MediaUrlPresenter
import com.fennoria.timeline_fragment.timeline.presenter.RemoveUserTweetsPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowCurrentImagePreviewPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowHashtagSearchActivityPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowMediaUrlSubMenuPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowRetweetUserClickMenuPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowStatusClickMenuPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowStatusLongClickMenuPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowUserClickMenuPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowUserTimelinePresenter
import com.fennoria.timeline_fragment.timeline.usecase.ComposeTweetUseCase
import com.fennoria.timeline_fragment.timeline.usecase.DBLoadTask
import com.fennoria.timeline_fragment.timeline.usecase.FavoriteUseCase
import com.fennoria.timeline_fragment.timeline.usecase.ForceReloadTask
import com.fennoria.timeline_fragment.timeline.usecase.LoadInitialListForSearchAroundTweetsUseCase
import com.fennoria.timeline_fragment.timeline.usecase.LoadInitialRetweetedUsersUseCase
import com.fennoria.timeline_fragment.timeline.usecase.MakeNewPagerUseCase
import com.fennoria.timeline_fragment.timeline.usecase.MultiAddFavoriteTask
import com.fennoria.timeline_fragment.timeline.usecase.MultiReplyUseCase
import com.fennoria.timeline_fragment.timeline.usecase.NewReplyTopDataLoadTask
import com.fennoria.timeline_fragment.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.timeline_fragment.timeline.usecase.ReplyUseCase
import com.fennoria.timeline_fragment.timeline.usecase.RestoreScrollPosUseCase
import com.fennoria.timeline_fragment.timeline.usecase.RetweetUseCase
import com.fennoria.timeline_fragment.timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.timeline_fragment.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment.timeline.usecase.TwitterLoadUseCase
import com.fennoria.timeline_fragment.util.FragmentUtil
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import org.json.JSONArray

import permissions.dispatcher.PermissionRequest

import twitter4j.EntitySupport
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.User

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

/**
 * Open so subclasses can override the load, resume and pager entry points. It also acts as the
 * swipe-refresh listener (onRefresh) and handles bottom toolbar buttons (the onClickToolbar and
 * onLongClickToolbar methods).
 */
open class TimelineFragment :
    MyFragmentImpl(),
    TimelineFragmentInterface,
    SwipeRefreshLayout.OnRefreshListener,
    BottomToolbarListener {
    /**
     * Keeps the last three scroll deltas and their timestamps, newest in slot 0. isFastScrolling
     * uses them to decide whether the list moved quickly just now. Fed by
     * MyScrollListenerWithAutoPager.onScrolled on every scroll callback.
     */
    class ScrollingSpeedDetector {
        companion object {
            const val SLOT_COUNT = 3
        }

        /**
         * A zero timestamp marks a slot that has not been filled yet. isFastScrolling treats any
         * empty slot as not fast.
         */
        internal var times = LongArray(SLOT_COUNT)
        private var ys = LongArray(SLOT_COUNT)

        /**
         * LongArray is already zero-filled, so this only restates the empty-slot state that
         * isFastScrolling checks for.
         */
        init {
            for (i in 0 until SLOT_COUNT) {
                times[i] = 0L
                ys[i] = 0L
            }
        }

        fun add(y: Int) {
            // shift data and add
            var i = 2
            // Shifts slots 0 and 1 into 1 and 2, dropping the oldest. The start index 2 is the
            // last slot only while SLOT_COUNT is 3.
            while (i >= 1) {
                times[i] = times[i - 1]
                ys[i] = ys[i - 1]
                i--
            }
            // Stores the absolute delta, so scrolling up and down count alike. For example, add(5)
            // then add(-30) leave ys as [30, 5, 0].
            times[0] = System.currentTimeMillis()
            ys[0] = if (y > 0) y.toLong() else (-y).toLong()
        }

        /**
         * Debug text with each slot's delta and its age in milliseconds, measured against the
         * current time.
         */
        fun dump(): String {
            val now = System.currentTimeMillis()
            return "times[0]=(" + ys[0] + "," + (now - times[0]) + ") times[1]=(" + ys[1] + "," + (now - times[1]) + ") times[2]=(" + ys[2] + "," + (now - times[2]) + ") "
        }

        /**
         * Returns true only when all three slots are filled, the newest sample is under 200 ms
         * old, and its delta is over 10 pixels. For example, a 25 px move 50 ms ago counts as
         * fast. The same move 300 ms ago, or any move before the third sample arrives, does not.
         */
        fun isFastScrolling(): Boolean {
            if (times[0] == 0L || times[1] == 0L || times[2] == 0L) {
                return false
            }

            // only check latest scroll info
            if (System.currentTimeMillis() - times[0] < 200) {
                // Only the newest sample is compared; the older two slots matter only as proof
                // that three scrolls have happened.
                if (ys[0] > 10) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Pixel offset of the saved row, written by the save/restore scroll use cases. It is carried
     * across recreation under the key "LastRecyclerViewY".
     */
    var mLastRecyclerViewY = 0

    lateinit var mRecyclerView: RecyclerView

    /**
     * Nullable because onStop sets it to null. doResumeLogic sees the mismatch with the
     * RecyclerView's adapter and builds a new one.
     */
    override var mAdapter: TimelineAdapter? = null

    /**
     * Created once per fragment in createTimelineAdapter and then re-pointed at each new adapter
     * with setAdapter, so its state outlives adapter rebuilds.
     */
    override var imageGetter: MyImageGetterForRowAdapter? = null

    /**
     * The list handed to timelineAdapterProvider when the adapter is built. Any insert or removal
     * here must be followed by an adapter notification before the RecyclerView lays out again.
     */
    var mStatusList = LinkedList<ListData>()

    /**
     * Ids of rows already in mStatusList. reflectRetweetedUsersToList skips ids found here, and
     * the removal methods take ids out so the same item can be added again later.
     */
    var mLoadedIdSet: HashSet<Long> = HashSet()

    /**
     * Null until onCreateView. Several methods treat null as "UI not built yet" and cancel or
     * retry: doReload, the auto-reload checks, tabChangedLogic and scrollToTopOrReload.
     */
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Created in onCreate. Its state gates the initial DB load, scroll restoration in
     * doResumeLogic, unread tracking during scrolls, and auto-reload.
     */
    lateinit var dbLoadTaskState: DBLoadTaskState

    /**
     * This and the other lateinit collaborators below are filled by
     * AppInjector.injectToTimelineFragment in onCreate. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaUrlDispatcher: MediaUrlDispatcherInterface

    lateinit var messageRepository: MessageRepository

    lateinit var rawDataRepository: RawDataRepository

    lateinit var tabRepository: TabRepository

    lateinit var timelineAdapterProvider: TimelineAdapterProvider

    lateinit var userInfoRepository: UserInfoRepository

    // 保存・復元するリスト位置のデータID
    var mLastRecyclerViewDataId = -1L

    // 未読管理用
    var mLastUnreadItemIndex = -1

    // 現在のタブのID
    private var mTabId = -1L

    // 画像のみ表示状態 / true:画像のみON false:通常
    override var mImageOnlyMode = false

    // 自動隠し感度
    private var mBottomToolbarAutoHideSensitivity: Int = 0

    // アカウントアイコンダイアログ表示用アイコンのキャッシュ
    private var mCurrentAccountIconDrawable: Drawable? = null

    // アイコンダイアログ表示用
    private var mCurrentIconDialog: IconAlertDialog? = null

    // リストに登録済みのタッチリスナ
    private val mRowTouchListener = c.g.a.a.a.a_2()

    /**
     * Lazy because mediaUrlDispatcher is only set during onCreate; the presenter is built on first
     * use, after injection.
     */
    val mediaUrlPresenter by lazy { MediaUrlPresenter(mediaUrlDispatcher) }

    // スクロール速度を計算
    var mScrollingSpeedDetector = ScrollingSpeedDetector()

    // 最初のRTのみ表示モード
    override var mShowFirstRTOnlyMode = false

    // 表示済みリツイートID -> ステータスID
    val mShownRetweetIdToStatusIdMap = g_2<Long, Long>(100)

    /**
     * Row callbacks passed to the adapter through TimelineAdapterConfig in createTimelineAdapter.
     * Thumbnail taps open user timelines and picture taps go to the media presenters. Row taps and
     * long taps read the item from the adapter's renderer and defer to the open
     * onListItemClickLogic and onListItemLongClickLogic.
     */
    private val onClickRowListener = object : TimelineAdapter.OnRowClickListener {
        // Time of the last accepted row tap, used by onClick to drop repeated taps.
        var mLastClickedTime = 0L

        // Opens the timeline of the user resolved by getDataTargetUser, passing true. Rows that
        // resolve to no user do nothing.
        override fun onClickThumbnail(rowData: ListData, position: Int) {
            MyLog.i("onClickRowListener.onClickThumbnail, [$position][${rowData.type}]")

            val dataTargetUser = getDataTargetUser(rowData)
            if (dataTargetUser != null) {
                ShowUserTimelinePresenter(this@TimelineFragment).showUserTimeline(dataTargetUser, true)
            }
        }

        // For a retweet row it returns the original author, not the retweeter. For user and
        // retweeter rows it returns the carried user, and for list rows the list owner. Other row
        // types, and status rows without a Status, give null.
        private fun getDataTargetUser(rowData: ListData): User? {
            when (rowData.type) {
                ListData.Type.STATUS -> {
                    val status = (rowData.castAs(StatusListData::class.java)).status ?: return null
                    return (if (status.isRetweet) status.retweetedStatus else status).user
                }
                ListData.Type.USER -> {
                    return rowData.castAs(UserListData::class.java).user
                }
                ListData.Type.RT_USER -> {
                    return rowData.castAs(RetweetUserListData::class.java).user
                }
                ListData.Type.LIST -> {
                    val list = rowData.castAs(UserlistListData::class.java).list
                    return list.user
                }
                else -> {
                    // not applicable
                    return null
                }
            }
        }

        // Resolves the replied-to user only from the in-memory cache keyed by screen name. If the
        // option is off, the tweet is not a reply, or the cache has no entry, nothing opens.
        override fun onClickReplyThumbnail(rowData: ListData, position: Int) {
            MyLog.i("onClickRowListener.onClickReplyThumbnail, [$position][${rowData.type}]")
            when (rowData.type) {
                ListData.Type.STATUS -> {
                    val status = (rowData.castAs(StatusListData::class.java)).status ?: return
                    // For a retweet the reply target is read from the original tweet, not the
                    // retweet wrapper.
                    val showStatus = if (status.isRetweet) status.retweetedStatus else status

                    // 「返信先ユーザのアイコンをクリック」された時はユーザの情報を表示する
                    var dataTargetUser: User? = null

                    // inReplyToScreenName is null for tweets that are not replies; the check below
                    // also rejects an empty name.
                    val targetScreenName = showStatus.inReplyToScreenName
                    if (TPConfig.showReplyUserThumbnail && targetScreenName != null && targetScreenName.isNotEmpty()) {
                        // メモリキャッシュ済みのユーザ情報を使う
                        val cachedUser = DBCache.sUserCacheByScreenName.get(targetScreenName)
                        if (cachedUser != null) {
                            dataTargetUser = cachedUser
                        }
                    } else {
                        MyLog.w("onClickReplyThumbnail, but not found in memory cache[$targetScreenName]")
                    }

                    // The found user is put back into the cache under its own screen name before
                    // the user timeline screen is started with SHOW_PROFILE set.
                    if (dataTargetUser != null) {
                        DBCache.sUserCacheByScreenName.put(dataTargetUser.screenName, dataTargetUser)

                        // Started with REQUEST_USERTIMELINE. onActivityResult has no case for that
                        // code, so the result is ignored.
                        val intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.USERTIMELINE, mPaneInfo.accountId)
                        intent.putExtra("SHOW_PROFILE", true)
                        intent.putExtra("TARGET_DATA", dataTargetUser!!.screenName)
                        startActivityForResult(intent, REQUEST_USERTIMELINE)
                    }
                }

                else -> {
                    // not applicable
                }
            }
        }

        // Same target resolution as a tap, but passes false to showUserTimeline. Returns true only
        // when a user was found, so the long press is consumed only then.
        override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
            MyLog.i("onClickRowListener.onLongClickThumbnail, [$position][${rowData.type}]")

            val dataTargetUser = getDataTargetUser(rowData)
            if (dataTargetUser != null) {
                ShowUserTimelinePresenter(this@TimelineFragment).showUserTimeline(dataTargetUser, false)
                return true
            }

            return false
        }

        // Passes the index of the tapped image within the row, so the presenter can open that
        // image of a multi-image tweet.
        override fun onClickPicture(v: View, rowData: ListData, position: Int, tweetImagePosition: Int) {
            MyLog.ii("[$position][${rowData.type}]")

            MediaUrlPresenter(mediaUrlDispatcher).showPicture(requireActivity(), this@TimelineFragment, rowData, tweetImagePosition)
        }

        // Shows the sub menu only when the tapped image index lies inside the row's media URL
        // list. For example, index 2 on a row with two media URLs returns false and the long press
        // is not consumed.
        override fun onLongClickPicture(v: View, rowData: ListData, position: Int, tweetImagePosition: Int): Boolean {
            MyLog.ii("[$position][${rowData.type}]")

            val entitySupport = FragmentUtil.getEntitySupportFromListData(rowData)
            if (entitySupport != null) {
                val mediaUrls = mediaUrlDispatcher.getMediaUrls(entitySupport)
                if (tweetImagePosition < mediaUrls.size) {
                    val mediaUrlWithEntity = mediaUrls[tweetImagePosition]
                    MyLog.dd("[" + tweetImagePosition + "], url[" + mediaUrlWithEntity + "]")

                    ShowMediaUrlSubMenuPresenter(this@TimelineFragment).show(entitySupport, mediaUrlWithEntity.url)
                    return true
                }
            }

            return false
        }

        // Taps within 1000 ms of the last accepted tap are dropped, and the timestamp moves only
        // on accepted taps. For example, taps every 600 ms at 0, 600 and 1200 ms accept the first
        // and third.
        override fun onClick(rowData: ListData, position: Int, rowView: View) {
            if (mAdapter == null) {
                MyLog.e("mAdapter is null")
                return
            }

            run {
                val currentTime = System.currentTimeMillis()
                if (currentTime - mLastClickedTime < 1000L) {
                    MyLog.ii("連続タップ抑止")
                    return // ignore quick tapping
                }
                mLastClickedTime = currentTime
            }

            // The item is read again from the renderer at the given position, rather than taken
            // from the rowData argument.
            val data = mAdapter!!.renderer.getItems()[position]
            onListItemClickLogic(data, rowView, position)
        }

        override fun onLongClick(rowData: ListData, position: Int, rowView: View): Boolean {
            if (mAdapter == null) {
                MyLog.e("mAdapter is null")
                return false
            }

            // Positions at or past the renderer's item count are rejected before indexing, so a
            // stale position returns false instead of throwing.
            if (position >= mAdapter!!.renderer.getItems().size) {
                MyLog.e("out of index[$position]")
                return false
            }

            val data = mAdapter!!.renderer.getItems()[position]
            return onListItemLongClickLogic(data, rowView, position)
        }

        // Opens the detail screen for the quoted tweet of the original status; a retweet is
        // unwrapped first. The id goes out as a string extra under TARGET_DATA, with
        // REQUEST_CONVERSATION as the request code.
        override fun onClickQuoteArea(rowData: ListData, position: Int) {
            if (rowData.type == ListData.Type.STATUS) {
                var status = (rowData.castAs(StatusListData::class.java)).status ?: return
                status = if (status.isRetweet) status.retweetedStatus else status
                // get quote tweet status id
                val quoteTweetStatusId = Twitter4JUtil.getQuoteTweetStatusId(status)

                // ツイート詳細を開く
                val intent = CoreBridge.createFennoRiaIntent(this@TimelineFragment.activity, FennoRiaType.TWEET_DETAIL, paneAccountId)
                // String concatenation turns the numeric id into text, which is the form the
                // TARGET_DATA extra uses here.
                intent.putExtra("TARGET_DATA", "" + quoteTweetStatusId)
                startActivityForResult(intent, REQUEST_CONVERSATION)
            }
        }
    }

    /**
     * Checks a tapped URL against the status entities in a fixed order: expanded URLs that are
     * media, then media entity URLs, then mention profile URLs, then hashtag search URLs. It acts
     * on the first match and returns true. Returns false when nothing matches, so
     * onTextViewSingleTapURL falls back to its other handlers.
     */
    private fun _treatSingleTapUrl(url: String?, status: Status): Boolean {
        //抜き出したURLが、収集済みの画像URLまたは動画URLと一致するかチェック

        //URL展開されたもの
        for (e in status.urlEntities) {
            // An expanded URL that matches but is not media does not stop the search. The later
            // loops, or the caller's browser fallback, handle it.
            if (url == e.expandedURL) {
                if (mediaUrlDispatcher.isMediaUrl(e.expandedURL)) {
                    MyLog.dd("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + e.expandedURL + "]")
                    mediaUrlPresenter.openMediaUrl(this, status, e.expandedURL)
                    return true
                }
            }
        }
        //メディアURL
        for (e in status.mediaEntities) {
            // Matching uses the media URL form chosen by the dispatcher, so the tapped URL must be
            // in that same form to be recognised.
            val twitterMediaURLOrHttps = mediaUrlDispatcher.getTwitterMediaURLOrHttps(e)
            if (url == twitterMediaURLOrHttps) {
                MyLog.dd("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$twitterMediaURLOrHttps]")
                mediaUrlPresenter.openMediaUrl(this, status, twitterMediaURLOrHttps)
                return true
            }
        }

        //メンションだったらユーザ画面
        for (e in status.userMentionEntities) {
            // The mention is recognised by comparing with the profile URL built from the screen
            // name. The user is then opened from the screen name and id alone, without a full User
            // object.
            if (url == TwitterUrlUtil.createTwitterUserUrl(e.screenName)) {
                MyLog.dd("メンションURLなのでユーザActivityを開く")
                ShowUserTimelinePresenter(this).showUserTimeline(
                    ScreenNameUser(e.screenName, e.id, null)
                )
                return true
            }
        }

        //ハッシュタグだったらハッシュタグ検索結果
        for (e in status.hashtagEntities) {
            // The search URL is built from the hashtag text with a '#' prefix; the search screen
            // is given the text without it.
            if (url == TwitterUrlUtil.createTwitterSearchUrl("#" + e.text)) {
                MyLog.dd("ハッシュタグURLなので検索Activityを開く")
                ShowHashtagSearchActivityPresenter(this).showHashtagSearchActivity(e.text)
                return true
            }
        }
        return false
    }

    /**
     * Builds a fresh TimelineAdapterConfig from the pane type and settings, then replaces mAdapter
     * with a new adapter over the same mStatusList. It then rebinds the image getter and row touch
     * listener and reattaches the fast scroller. doResumeLogic calls it whenever the RecyclerView
     * is not already showing mAdapter.
     */
    private fun createTimelineAdapter(activity: Activity, tabTitle: String) {
        MyLog.d("TimelineFragment.doResumeLogic, createTimelineAdapter [$tabTitle]")

        // adapterに表示オプションを渡す
        val config = TimelineAdapterConfig()

        // The shared onClickRowListener object is reused, so its tap-debounce timestamp survives
        // adapter rebuilds.
        config.setOnRowClickListener(onClickRowListener)

        val accountScreenName = tabAccountScreenName
        config.setMyUserId(tabAccountUserId)
        // Conversation and reply panes pass true to setDisableMute; every other pane passes false.
        config.setDisableMute(
            mPaneInfo.type === PaneType.CONVERSATION
                || mPaneInfo.type === PaneType.REPLY
        )

        // 画像のみ表示？
        config.setImageOnlyMode(mImageOnlyMode)

        // 相互フォローマーク
        when (mPaneInfo.type) {
            // For follow and follower lists the mark is enabled only when no SCREEN_NAME parameter
            // is set, or when it equals the tab account's own screen name.
            PaneType.FOLLOW, PaneType.FOLLOWER -> {
                if (mPaneInfo.getParam("SCREEN_NAME") == null || mPaneInfo.getParam("SCREEN_NAME") == accountScreenName) {
                    // フォロー・フォロワーの場合はスクリーン名＝ログインユーザの場合だけ有効
                    // 未指定の場合も有効
                    config.setShowMutualFollowMark(true)
                }
            }
            PaneType.SEARCH_USER, PaneType.BLOCKS, PaneType.LIST_MEMBER, PaneType.LIST_SUBSCRIBERS, PaneType.COLOR_LABEL_MEMBER, PaneType.RT_USERS -> {
                // これらは常にユーザーリスト
                config.setShowMutualFollowMark(true)
            }
            PaneType.SEARCH -> {
                config.setShowMutualFollowMark(TPConfig.showFollowCountOnSearchResult)
            }
            // Pane types not listed in this when make no call, so the config keeps its default for
            // the mutual-follow mark; the follow-count when below works the same way.
            PaneType.TIMELINE, PaneType.REPLY, PaneType.FAVORITE, PaneType.QUOTED_TWEETS, PaneType.RT_OF_ME, PaneType.MYTWEET, PaneType.LIST, PaneType.CONVERSATION -> {
                // 通常のリスト
                config.setShowMutualFollowMark(TPConfig.showMutualIcon)
            }
            else -> {
            }
        }

        // フォロワー数表示
        when (mPaneInfo.type) {
            // Search panes share the showFollowCountOnSearchResult setting with the mutual-follow
            // mark set above.
            PaneType.SEARCH -> {
                config.setShowFollowCount(TPConfig.showFollowCountOnSearchResult)
            }
            PaneType.TIMELINE, PaneType.REPLY, PaneType.FAVORITE, PaneType.QUOTED_TWEETS, PaneType.RT_OF_ME, PaneType.MYTWEET, PaneType.LIST -> {
                config.setShowFollowCount(TPConfig.showFollowCountOnTL)
            }
            else -> {
            }
        }

        // オブザーバを登録済みの場合は登録解除
        if (mAdapter != null) {
            // The previous adapter's observer is unregistered before replacement, and
            // setupFastScroller registers it again on the new adapter. If it was never registered,
            // the IllegalStateException is logged and ignored.
            if (TPConfig.enableFastScroll && view != null) {
                val fastScroller = view!!.findViewById<VerticalRecyclerViewFastScroller>(R.id.fast_scroller)
                try {
                    mAdapter!!.unregisterAdapterDataObserver(fastScroller.adapterDataObserver)
                } catch (e: IllegalStateException) {
                    // java.lang.IllegalStateException: Observer fastScroller.adapterDataObserver is not registered
                    MyLog.w(e)
                }

            }
        }

        // adapter初期化
        mAdapter = timelineAdapterProvider.createTimelineAdapter(activity, this, mPaneInfo.accountId, mStatusList, config)

        // ImageGetter設定
        if (imageGetter == null) {
            // The getter is created only for the first adapter. Later rebuilds keep the same
            // instance and point it at the new adapter.
            imageGetter = MyImageGetterForRowAdapter(getActivity(), mAdapter!!)
        } else {
            imageGetter?.setAdapter(mAdapter!!)
        }
        // Set after the adapter exists because the getter needs the adapter. The adapter receives
        // the same config object, so it sees this update.
        config.setMImageGetter(imageGetter)

        // Adapter設定
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, activity)
        // Removing before adding keeps exactly one registration of the shared touch listener,
        // however many times the adapter is rebuilt.
        mRecyclerView.adapter = mAdapter
        mRecyclerView.removeOnItemTouchListener(mRowTouchListener)
        mRecyclerView.addOnItemTouchListener(mRowTouchListener)

        // Fast Scroller設定
        setupFastScroller(view)
    }

    private fun doAutoReloadIfPassedIntervalSec() {
        MyLog.d("doAutoReloadIfPassedIntervalSec[$mPaneTitle]")
        // Picks a log message for each reason not to auto-reload. Only the near-top branch reaches
        // the interval check, and it returns early after possibly reserving a reload. The reasons
        // are: an unsupported pane type, a DB load that is running or pending, a missing refresh
        // layout, or a list scrolled away from the top.
        val tag = if (!isAutoReloadSupportedType) {
            "onActivatedOnViewPager[$mPaneTitle]: オートリロード対象外"

        } else if (dbLoadTaskState.isRunningOrPreparing) {
            // DB読み込み中はオートリロードしない
            "onActivatedOnViewPager[$mPaneTitle]: DBLoad中なのでオートリロードキャンセル(1), dbLoadTaskState[$dbLoadTaskState]"

        } else {
            // A null refresh layout means onCreateView has not run yet, so there is no list to
            // inspect.
            if (mSwipeRefreshLayout != null) {
                val llm = mRecyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = llm.findFirstVisibleItemPosition()
                // Position 0 or 1 counts as being at the top; anything from 2 on cancels. An empty
                // list reports -1 and passes.
                if (firstVisibleItemPosition >= 2) {
                    // 最上部付近じゃないときはオートリロードをキャンセルする
                    "onActivatedOnViewPager[$mPaneTitle]: カーソルが最上部にないのでオートリロードキャンセル[$firstVisibleItemPosition]"

                } else if (mStatusList.size != 0 && firstVisibleItemPosition == -1) {
                    // データがあるのにポジションが-1の場合はListViewが未構築なので
                    // オートリロードをキャンセルする
                    "onActivatedOnViewPager[$mPaneTitle]: カーソルが不定なのでオートリロードキャンセル[$firstVisibleItemPosition]"

                } else {
                    // カーソルが最上部にあるのでオートリロード開始
                    MyLog.d("onActivatedOnViewPager[$mPaneTitle]: カーソルが最上部にあるのでオートリロード開始[$firstVisibleItemPosition]")

                    // 前回からN秒が経過していたらオートリロードする
                    val passed = (System.currentTimeMillis() - mLastLoadedTime) / 1000
                    // Elapsed time is in whole seconds since mLastLoadedTime.
                    MyLog.d("onActivatedOnViewPager[$mPaneTitle]: 経過時間[${passed}sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")
                    // An interval below 1 turns auto-reload off. For example, with a 60 s
                    // interval, a last load 75 s ago gives passed 75 and reserves a reload, while
                    // 40 s does not.
                    if (1L <= TPConfig.tabAutoReloadIntervalSec && passed >= TPConfig.tabAutoReloadIntervalSec) {
                        MyLog.d("onActivatedOnViewPager[$mPaneTitle]: オートリロード予約")
                        // Reserving only schedules the reload; reserveAutoReload checks the pane
                        // state again when the delay runs out.
                        reserveAutoReload()
                    } else {
                        MyLog.d("onActivatedOnViewPager[$mPaneTitle]: 経過時間未達")
                    }
                    // Returns here so the cancel message collected in tag is not logged for the
                    // path that reached the interval check.
                    return
                }
            } else {
                "onActivatedOnViewPager[$mPaneTitle]: ListView構築前なのでオートリロードキャンセル(1)"
            }
        }
        MyLog.d(tag)

    }

    /**
     * Clears the list and id set, then reloads retweeters from the beginning on the handler. If a
     * job is already running, it shows a toast and stops the refresh spinner instead, so the
     * spinner does not stay on.
     */
    private fun doLoadRetweetedUsers(context: Context) {
        MyLog.d(" 削除して取得開始")
        mHandler.post {
            // 読み込み中の場合はキャンセル
            if (isCurrentJobRunning) {
                Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                setSwipeRefreshLayoutRefreshing(false)
                return@post
            }

            // データを新規作成して読み込む
            mStatusList.clear()
            mLoadedIdSet.clear()

            LoadInitialRetweetedUsersUseCase(this).load()
        }
    }

    /**
     * Checks, in order: a valid consumer key, no running job, and the search-around special case.
     * It then builds a pager from the current list, marks shown tweets read and starts the network
     * load. A missing consumer key returns without stopping the spinner.
     */
    private fun doLoadStatus(context: Context) {
        if (!accountProvider.isValidConsumerKey) {
            MyLog.i("doLoadStatus: ConsumerKeyが不正なので続行不可")
            return
        }

        if (isCurrentJobRunning) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // In search-around mode with at most three rows, the second row may be the search-around
        // pager. In that case it is fired instead of a normal load. For example, a list of [tweet,
        // pager, spacer] fires row 1.
        if (mPaneInfo.type === PaneType.MYTWEET && mPaneInfo.getParam("SEARCH_AROUND_TWEETS_MODE") != null) {
            if (mStatusList.size <= 3) {
                MyLog.dd("「前後のツイートを検索する」を実行する[" + mStatusList.size + "]")
                if (mStatusList.size >= 2) {
                    val listData = mStatusList[1]
                    if (listData is SearchAroundTweetsPagerListData) {
                        firePager(listData, 1)
                        return
                    }
                }
            }
        }

        // The paging is built from the pane, the current rows and the account user id, so its
        // range depends on what is already loaded.
        val paging = MakeNewPagerUseCase().makeNewPager(context, mPaneInfo, mStatusList, tabAccountUserId)

        // Only status rows change read state here; user, pager and spacer rows keep theirs.
        for (data in mStatusList) {
            if (data.type == ListData.Type.STATUS) {
                // 新規ロード時に表示全データを既読にする。
                data.readStatus = ListData.ReadStatus.Read
            }
        }
        mAdapter?.notifyDataSetChanged()

        // The use case receives this fragment and the paging; TwitterLoadUseCase decides how
        // results are merged into mStatusList.
        val luc = TwitterLoadUseCase()
        luc.load(this, paging)
    }

    /**
     * Refuses with a toast while another job runs. Otherwise it starts the task and registers it
     * with setCurrentTask, so later load paths see isCurrentJobRunning and doCancelTask can clear
     * it.
     */
    private fun doMultiFavorite(selectedIdList: LongArray) {
        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val task = MultiAddFavoriteTask(this, selectedIdList)
        task.parallelExecute()
        setCurrentTask(task)
    }

    private fun doSaveScrollInfo(stopped: Boolean) {
        // スクロール情報を保存
        SaveScrollInfoUseCase(this).doSaveScrollInfo(stopped)
    }

    /**
     * Fragment.resources throws IllegalStateException when the fragment is not attached;
     * setupDelayed catches that case.
     */
    private fun initBottomToolbarAutoHide() {
        mBottomToolbarAutoHideSensitivity = resources.getDimensionPixelSize(R.dimen.bottom_toolbar_auto_hide_sensitivity)
    }

    /**
     * Pane types eligible for the interval-based auto-reload in doAutoReloadIfPassedIntervalSec.
     * DM and user-list panes are excluded.
     */
    private val isAutoReloadSupportedType: Boolean
        get() = when (mPaneInfo.type) {
            PaneType.TIMELINE, PaneType.REPLY, PaneType.LIST, PaneType.MYTWEET, PaneType.SEARCH, PaneType.FAVORITE, PaneType.QUOTED_TWEETS -> true
            else -> false
        }

    /**
     * Only the home timeline reloads after the user posts; both onActivityResult and onAfterTweet
     * check this.
     */
    private val isRefreshableAfterTweet: Boolean
        get() = mPaneInfo.type === PaneType.TIMELINE

    /**
     * Elapsed milliseconds since app start, pane title, row count and saved data id, used as a
     * prefix in lifecycle logs.
     */
    private fun makeLogDumpText(): String {
        return "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms]" +
            "[" + mPaneTitle + "]" +
            ", mStatusList[" + statusListSize + "]" +
            ", mLastDid[" + mLastRecyclerViewDataId + "]"
    }

    /**
     * tappedStatus is the row's status, which may be a retweet wrapper, while status and user are
     * the original tweet and its author. TimelineTapExHelper handles the tap first; the click menu
     * opens only when it declines.
     */
    private fun onListItemStatusClickLogic(rowView: View?, tappedStatus: Status, status: Status, user: User) {

        val helper = TimelineTapExHelper(this)
        if (helper.doTapEx(rowView, tappedStatus, status, user, false)) {
            return
        }

        val startTime = System.currentTimeMillis()
        ShowStatusClickMenuPresenter(this).show(tappedStatus, status, user)
        MyLog.ddWithElapsedTime("shown [{elapsed}ms]", startTime)
    }

    /**
     * A row with no Status returns true, consuming the long press without opening a menu. The
     * helper is tried first with its long-press flag set.
     */
    private fun onListItemStatusLongClickLogic(rowView: View?, tappedStatus: Status?): Boolean {
        if (tappedStatus == null) {
            return true
        }

        val status: Status
        if (tappedStatus.isRetweet) {
            status = tappedStatus.retweetedStatus
        } else {
            status = tappedStatus
        }
        val user = status.user

        val helper = TimelineTapExHelper(this)
        if (helper.doTapEx(rowView, tappedStatus, status, user, true)) {
            return true
        }

        return ShowStatusLongClickMenuPresenter(this).show(tappedStatus, status, user)
    }

    /**
     * Keeps unread and read tracking up to date as rows scroll past. It leaves both untouched
     * while a DB load is running or pending.
     */
    private fun onMainContentScrolled(firstVisibleItem: Int, visibleItemCount: Int, scrollPositionChanged: Boolean) {

        if (dbLoadTaskState.isRunningOrPreparing) {
            MyLog.d("onScroll, DBロード中なので未読位置を更新しない, mDBLoadTaskState[$dbLoadTaskState]")
            return
        }

        //
        // 未読管理
        //

        // 未読位置の更新
        if (mLastUnreadItemIndex >= 0) {
            // The unread index only moves downward. For example, an index of 12 with first visible
            // row 5 becomes 5 and notifies the activity; scrolling back to 8 leaves it at 5.
            if (mLastUnreadItemIndex > firstVisibleItem) {
                MyLog.d("onScroll, [$mPaneTitle] 未読位置更新[$firstVisibleItem]")
                mLastUnreadItemIndex = firstVisibleItem
                // 未読ステータス更新
                val tpActivity = fennoRiaActivity
                tpActivity?.onFennoRiaPageLoaded()
            }
        }

        // 既読設定
        if (scrollPositionChanged && TPConfig.setReadAfterShown) {
            // Marks every row in the visible window read, but only when the first visible row
            // changed and the setting is on.
            val itemCount = mStatusList.size
            var i = firstVisibleItem
            val max = firstVisibleItem + visibleItemCount
            // The bounds stop at the list end and reject a negative start. An empty list reports
            // first visible -1, so the loop does not run.
            while (i < max && i >= 0 && i < itemCount) {
                val data = mStatusList[i]
                if (data.readStatus == ListData.ReadStatus.Unread) {
                    data.readStatus = ListData.ReadStatus.Read
                    MyLog.d("onScroll: 既読設定[$i]")
                }
                i++
            }
        }
    }

    /**
     * Applies a hysteresis: the toolbar hides after more than the sensitivity in one direction and
     * shows after more than half of it the other way. For example, with sensitivity 48 and
     * hide-on-scroll-down, a total of 50 hides and a total of -25 shows. Rows 0 and 1, or a
     * visible last row, always show it.
     */
    private fun onMainContentScrolledForToolbarAutoShow(firstVisibleItem: Int, totalScrollThisWay: Int, lastItemVisible: Boolean) {

        // Panes that are not on screen ignore scrolls, so background panes cannot toggle the
        // shared toolbar.
        if (!isCurrentFragment) {
            // 自分がカレントFragmentでない場合は処理しない
            return
        }

        if (firstVisibleItem <= 1 || lastItemVisible) {

            // 開始直後・最下部では常に表示状態
            fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)

        } else if (TPConfig.autoHideBottomToolbarWhenScrollingDown) {

            // 下スクロールでショートカットバーを隠す
            if (totalScrollThisWay > mBottomToolbarAutoHideSensitivity) {
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
            } else if (totalScrollThisWay < -mBottomToolbarAutoHideSensitivity / 2) {
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            }

        } else {

            // 上スクロールでショートカットバーを隠す
            if (totalScrollThisWay < -mBottomToolbarAutoHideSensitivity) {
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
            } else if (totalScrollThisWay > mBottomToolbarAutoHideSensitivity / 2) {
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            }

        }
    }

    /**
     * Waits 600 ms, then reloads only if no job runs, this pane is still the pager's current page,
     * and the pager is not being dragged. The force-reload flags are cleared only when the reload
     * actually starts, so a cancelled attempt leaves them set for the next activation.
     */
    private fun reserveAutoReload() {
        mHandler.postDelayed({

            if (isCurrentJobRunning) {
                MyLog.d("onActivatedOnViewPager[${mPaneTitle}]: 通信中なのでキャンセル")

            } else {
                val tpActivity = fennoRiaActivity
                if (tpActivity != null) {
                    // Comparing the pane position with currentFragmentIndex drops reloads for
                    // panes the user has already swiped away from during the delay.
                    if (mPositionInViewPager == tpActivity.currentFragmentIndex && !tpActivity.isViewPagerDragging) {
                        MyLog.d("onActivatedOnViewPager[$mPaneTitle]: リロード開始")
                        doReload()

                        // 強制オートリロード完了
                        if (mPaneInfo.type === PaneType.REPLY) {
                            // Reply panes clear the reply flag and DM event thread list panes
                            // clear the DM flag; other pane types leave both flags alone.
                            if (NotificationStaticData.sForceReloadReplyAfterNextDBLoad) {
                                NotificationStaticData.sForceReloadReplyAfterNextDBLoad = false
                            }
                        }
                        if (mPaneInfo.type === PaneType.DM_EVENT_THREAD_LIST) {
                            if (NotificationStaticData.sForceReloadDMAfterNextDBLoad) {
                                NotificationStaticData.sForceReloadDMAfterNextDBLoad = false
                            }
                        }
                    } else {
                        MyLog.d(
                            "onActivatedOnViewPager[$mPaneTitle]: " +
                                "タブ移動済みなのでリロードキャンセル[" +
                                mPositionInViewPager + "][" +
                                tpActivity.currentFragmentIndex + "][" +
                                tpActivity.isViewPagerDragging + "]"
                        )
                    }
                } else {
                    MyLog.d("onActivatedOnViewPager[$mPaneTitle]: TP is null")
                }
            }
        }, 600)
    }

    /**
     * Jumps to row 0 and returns whether the first visible row was past 0 before the jump. An
     * empty list reports -1 and returns false, which scrollToTopOrReload reads as "already at the
     * top".
     */
    private fun scrollToTop(): Boolean {
        val llm = mRecyclerView.layoutManager as LinearLayoutManager
        val position = llm.findFirstVisibleItemPosition()
        MyLog.d("scrollToTop position[$position]")
        llm.scrollToPositionWithOffset(0, 0)
        return position > 0
    }

    /**
     * Runs 100 ms after onActivityCreated. It sets up pinch zoom, reads the toolbar auto-hide
     * sensitivity, then attaches the scroll listener. If resources are unavailable it returns
     * before attaching any listener, so that pane gets no auto pager or read tracking.
     */
    private fun setupDelayed() {
        val start = System.currentTimeMillis()

        MyLog.d("setupDelayed: start ----------------------------------------")

        MyLog.dWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.setupDelayed start", C.sStartedAt)

        // ピンチイン/アウト
        setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView)

        MyLog.dWithElapsedTime("startupseq[{elapsed}ms] pinch in/out setup", C.sStartedAt)

        // 自動隠しの感度
        try {
            initBottomToolbarAutoHide()
        } catch (e: IllegalStateException) {
            MyLog.e(e)
            return
        }

        // リスナセット
        val autoPagerListener = if (TPConfig.autoHideBottomToolbar) {
            // The listener type is fixed at setup by the autoHideBottomToolbar setting. Changing
            // the setting later does not swap it.
            MyScrollListenerWithAutoPagerToolbarAutoHide()
        } else {
            MyScrollListenerWithAutoPager()
        }
        // onDestroy removes this listener again with clearOnScrollListeners.
        mRecyclerView.addOnScrollListener(autoPagerListener)

        MyLog.dWithElapsedTime("startupseq[{elapsed}ms] set auto pager", C.sStartedAt)
        MyLog.dWithElapsedTime("setupDelayed: end ---------------------------------------- [{elapsed}ms] ["+mPaneTitle+"]", start)
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.setupDelayed end ["+mPositionInViewPager+"]["+mPaneTitle+"]", C.sStartedAt)
    }

    /**
     * Shows the fast scroller and wires it to the list, or hides it when disabled. Removing then
     * adding the scroll listener keeps one registration across repeated calls. The data observer
     * goes on the current adapter; createTimelineAdapter unregisters it from the old one. A null
     * root view does nothing.
     */
    private fun setupFastScroller(rootView: View?) {
        if (rootView == null) return

        // Fast Scroller設定
        val fastScroller = rootView.findViewById<VerticalRecyclerViewFastScroller>(R.id.fast_scroller)
        if (TPConfig.enableFastScroll) {
            fastScroller.visibility = View.VISIBLE
            fastScroller.setRecyclerView(mRecyclerView)
            mRecyclerView.removeOnScrollListener(fastScroller.onScrollListener)
            mRecyclerView.addOnScrollListener(fastScroller.onScrollListener)
            if (mAdapter != null) {
                mAdapter!!.registerAdapterDataObserver(fastScroller.adapterDataObserver)
            }

            MyLog.dd("fast scroller setup")
        } else {
            fastScroller.visibility = View.GONE

            MyLog.dd("fast scroller setup: gone")
        }

    }

    /**
     * Refuses with a toast while a job runs. Otherwise it starts a load with the row's own paging,
     * then marks the row loading and redraws only that row. The loading flag is cleared by
     * doCancelTask or setAllPagerObjectsNotLoading.
     */
    private fun startPager(data: PagingListData, posInAdapter: Int) {
        val tag = mPaneTitle

        val paging = data.paging

        val maxId = paging.maxId
        val sinceId = paging.sinceId
        MyLog.d("startPager: [$tag], maxId[$maxId], since[$sinceId], count[${paging.count}]")

        if (isCurrentJobRunning) {
            // 読み込み中の場合はキャンセル
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 次の取得開始
        val luc = TwitterLoadUseCase()
        luc.load(this, data.paging)

        data.pagerLoading = true
        notifyAdapterItemChanged(posInAdapter)

    }

    /**
     * Runs each time the pane is activated and decides between focusing an empty search box,
     * retrying later, starting a forced reload, starting the initial DB load, or the interval
     * check. It gives up once retryCount reaches 7, so at most seven attempts run, 200 ms apart.
     */
    private fun tabChangedLogic(retryCount: Int) {
        MyLog.dd("[" + mPaneTitle + "], mStatusList[" + statusListSize + "], mLastLoadedTime[" + mLastLoadedTime + "]")

        // The counter is incremented only by the retry posted below.
        if (retryCount >= 7) {
            MyLog.dd("[$mPaneTitle]: リトライ回数超過[$retryCount]")
            return
        }

        var needToRetry = false

        // An empty search pane focuses its editor after 200 ms and, unless the preference is off,
        // opens the keyboard. No load is attempted.
        if (isSearchAndEmptyEdit) {
            // 検索モードで空のエディットなら
            // キーボードを表示する
            MyLog.dd("[$mPaneTitle]: 検索文字未入力なのでキーボードを表示する")

            // delayed
            mHandler.postDelayed({
                val rootView = view
                if (rootView != null) {
                    MyLog.dd("[$mPaneTitle]: requestFocus")
                    val editText = rootView.findViewById<EditText>(R.id.search_edit)
                    editText.requestFocus()
                    val pref = PrefUtil.getSharedPreferences(activity)!!
                    // The keyboard preference defaults to true when it has never been saved.
                    if (pref.getBoolean("showSoftKeyboardActivatedPlainSearchTab", true)) {
                        MyLog.dd("[$mPaneTitle]: showSoftInput")
                        SoftKeyboardUtil.showSoftKeyboard(activity, editText)
                    }
                }
            }, 200)

            return
        }

        // ネットワーク接続をチェックして未接続だったら取得しない
        if (!TkUtil.isNetworkAvailable(activity)) {
            // Without a network connection the method stops without retrying; the next activation
            // checks again.
            MyLog.ii("[$mPaneTitle]: ネットワーク未接続なのでオートリロードキャンセル")
            return
        }

        // 通信中はリロードしない
        if (isCurrentJobRunning) {
            MyLog.dd("[$mPaneTitle]: 通信中なのでリトライ")
            needToRetry = true

        } else if (mSwipeRefreshLayout == null) {
            MyLog.dd("[$mPaneTitle]: UI構築中なのでリトライ(1)")
            needToRetry = true

        } else {
            val llm = mRecyclerView.layoutManager as LinearLayoutManager

            val firstVisibleItemPosition = llm.findFirstVisibleItemPosition()
            if (mStatusList.size > 0 && firstVisibleItemPosition == -1) {
                MyLog.dd("[$mPaneTitle]: UI構築中なのでリトライ(2)")
                needToRetry = true
            }
        }

        // Each retry is a fresh pass through every check, including the network and search-box
        // checks.
        if (needToRetry) {
            mHandler.postDelayed({ tabChangedLogic(retryCount + 1) }, 200)
            return
        }

        // 検索タブは固定タブの場合のみオートリロード
        if (mPaneInfo.type === PaneType.SEARCH) {
            // Only pinned search tabs on the home screen auto-reload; any other search pane stops
            // here.
            val searchQuery = mPaneInfo.searchName
            MyLog.dd("[" + mPaneTitle + "]: 検索用オートリロード [" + searchQuery + "][" + mStatusList.size + "]")
            if (!isPinnedSearchTab) {
                MyLog.dd("[$mPaneTitle]: 検索用オートリロードしない")
                return
            }
            MyLog.dd("[$mPaneTitle]: 検索用オートリロード開始")
        } else {

            // DMの確認
            when (mPaneInfo.type) {
                // With the force flag set, DM panes reserve a reload at once, skipping the
                // top-of-list and interval checks.
                PaneType.DM_THREAD_LIST, PaneType.DM_EVENT_THREAD_LIST -> {
                    // 強制リロード指定時はオートリロード予約
                    if (NotificationStaticData.sForceReloadDMAfterNextDBLoad) {
                        MyLog.dd("[$mPaneTitle]: メッセージタブのオートリロード予約(強制)")
                        reserveAutoReload()
                        return
                    } else {
                        MyLog.dd("[" + mPaneTitle
                            + "]: メッセージタブ 強制オートリロードオフ")
                    }
                }
                else -> {
                }
            }

            // 返信の確認
            if (mPaneInfo.type === PaneType.REPLY) {
                // 強制リロード指定時はオートリロード予約
                if (NotificationStaticData.sForceReloadReplyAfterNextDBLoad) {
                    // Same forced path for the reply pane; reserveAutoReload clears the flag once
                    // the reload starts.
                    MyLog.dd("[$mPaneTitle]: 返信タブのオートリロード予約(強制)")
                    reserveAutoReload()
                    return
                } else {
                    MyLog.dd("[" + mPaneTitle
                        + "]: 返信タブ 強制オートリロードオフ")
                }
            }

            // A last-load time of zero or less blocks auto-reload.
            if (mLastLoadedTime <= 0) {
                MyLog.dd("[" + mPaneTitle
                    + "]: 前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など)" +
                    ", mLastLoadedTime[" + mLastLoadedTime + "]" +
                    ", dbLoadTaskState[" + dbLoadTaskState + "]")
                // If the DB load is idle and the list is empty, the load probably never finished,
                // so the initial DB load is started instead.
                if (dbLoadTaskState.isRunningOrPreparing) {
                    MyLog.dd("[" + mPaneTitle
                        + "]: DBロード中なので終了, dbLoadTaskState[" + dbLoadTaskState + "]")
                } else if (statusListSize == 0) {
                    MyLog.dd("[" + mPaneTitle
                        + "]: DBロード中にホームボタン押下でバックグラウンドに移動していたパターンっぽい -> " +
                        "自動ロードする, dbLoadTaskState[" + dbLoadTaskState + "]")
                    doStartInitialDBLoadTask()
                }
                return
            }
        }

        // オートリロードのチェック（指定秒経過時のみ再取得）
        doAutoReloadIfPassedIntervalSec()
    }

    val statusListSize: Int
        get() = mStatusList.size

    /**
     * Appends at most one spacer at the end; calling it again while a spacer is last does nothing.
     * The height argument defaults to 1.0.
     */
    fun addDummySpacer(heightAtLast: Double = 1.0) {
        if (mStatusList.size > 0) {
            val lastData = mStatusList.last
            if (lastData.type == ListData.Type.DUMMY_SPACER) {
                // already
                return
            }
        }
        mStatusList.add(DummySpacerListData(heightAtLast))
    }

    override fun clearListCache() {
        setMLastLoadedList(null)
    }

    /**
     * Removes only the first USER row with that id, and drops the id from mLoadedIdSet. Breaking
     * right after removeAt keeps the index loop from reading past the shrunk list. The whole list
     * is then redrawn.
     */
    override fun deleteFromStatusList(userId: Long) {
        val len = mStatusList.size
        for (i in 0 until len) {
            val data = mStatusList[i]
            if (data.type == ListData.Type.USER && data.id == userId) {
                // ステータスリストから削除
                mStatusList.removeAt(i)
                mLoadedIdSet.remove(userId)
                break
            }
        }
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Does nothing when no job runs. Otherwise it clears the job, stops the spinner, resets
     * loading on PAGER rows only, redraws, and asks the activity to update its toolbars. Other
     * pager types keep their loading flags here.
     */
    override fun doCancelTask() {
        if (!isCurrentJobRunning) {
            return
        }

        clearCurrentJobInfo()

        setSwipeRefreshLayoutRefreshing(false)

        // ページャのローディング表示を解除
        for (listData in mStatusList) {
            if (listData.type == ListData.Type.PAGER) {
                listData.pagerLoading = false
            }
        }

        mAdapter?.notifyDataSetChanged()

        val fennoRiaActivity = fennoRiaActivity
        fennoRiaActivity?.myUpdateToolbars()
    }

    /**
     * 強制的に完全リロードする
     */
    open fun doForceReload(): Boolean {
        // Always returns true, which onLongClickToolbarUpdateButton passes on as "handled".
        ForceReloadTask(this).parallelExecute()
        return true
    }

    /**
     * Turns the spinner on before calling onRefresh, so a second doReload during a running refresh
     * is ignored. Without a refresh layout it only logs.
     */
    fun doReload() {
        MyLog.d("TimelineFragment.doReload [$mPaneTitle]")
        if (mSwipeRefreshLayout != null) {
            if (!mSwipeRefreshLayout!!.isRefreshing) {
                setSwipeRefreshLayoutRefreshing(true)
                onRefresh()
            } else {
                MyLog.d("TimelineFragment.doReload, cancel")
            }
        } else {
            MyLog.d("TimelineFragment.doReload, cancel")
        }
    }

    /**
     * Saves scroll info first so that doResumeLogic, after rebuilding, can restore the same
     * position.
     */
    override fun doResetAdapter() {
        // スクロール情報を保存
        doSaveScrollInfo(false)

        doResumeLogic(true)
    }

    /**
     * Reuses the adapter while the RecyclerView still shows it; otherwise builds a new one. It
     * then restores the last scroll position unless a DB load is running or pending. Returns at
     * once when detached from an activity. onPaneSwipeEnabled is only logged here.
     */
    open fun doResumeLogic(onPaneSwipeEnabled: Boolean) {
        val startTime = System.currentTimeMillis()
        val activity = activity
        if (activity == null) {
            MyLog.ww("activity is null")
            return
        }
        val tabName = mPaneInfo.getDefaultPageTitle(activity)

        MyLog.dd("!!", "------------------------------" + makeLogDumpText() + " resume[$onPaneSwipeEnabled]")

        // After onStop sets mAdapter to null, this check fails, so the resume posted by onStart
        // always rebuilds the adapter.
        if (mAdapter != null && mRecyclerView.adapter == mAdapter) {
            MyLog.dd("no need to create adapter [$tabName]" +
                ", isSameFragment[${mAdapter!!.isSameFragment(this)}]" +
                ", isSameActivity[${mAdapter!!.isSameActivity(getActivity()!!)}]" +
                ", sameAdapter[${mRecyclerView.adapter == mAdapter}]")
        } else {
            createTimelineAdapter(activity, tabName)
        }

        // DBロードタスクが動いていたらスクロール位置復元をしない
        if (dbLoadTaskState.isRunningOrPreparing) {

            MyLog.dd("スクロール位置復帰 => DBLoadTaskが動作中なのでスクロール位置を復帰しない [$tabName]")

        } else {
            // 前回位置に戻す
            RestoreScrollPosUseCase(this).restoreScrollPos(tabName)
        }

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.doResumeLogic done [$mPositionInViewPager][$tabName]", C.sStartedAt)
        MyLog.iiWithElapsedTime("[$tabName] done[{elapsed}ms]", startTime)
    }

    /**
     * Moves the first visible row forward by one and keeps its pixel offset; from position 0 it
     * jumps to 2. For example, position 5 with top -30 goes to 6 with offset -30. An empty list
     * (no child) does nothing.
     */
    override fun doScrollDown() {
        val firstChild = mRecyclerView.getChildAt(0)
        if (firstChild != null) {
            val llm = mRecyclerView.layoutManager as LinearLayoutManager
            var pos = llm.findFirstVisibleItemPosition()
            val y = mRecyclerView.getChildAt(0).top
            MyLog.d("scroll down: pos[$pos] y[$y]")
            pos = if (pos == 0) 2 else pos + 1
            llm.scrollToPositionWithOffset(
                pos,
                y
            )
        }
    }

    /**
     * At positions 0 or 1 it aligns that row to the top with offset 0. Further down it steps back
     * one row and keeps the current offset.
     */
    override fun doScrollUp() {
        val firstChild = mRecyclerView.getChildAt(0)
        if (firstChild != null) {
            val llm = mRecyclerView.layoutManager as LinearLayoutManager
            var pos = llm.findFirstVisibleItemPosition()
            val y = mRecyclerView.getChildAt(0).top
            MyLog.d("scroll up: pos[$pos] y[$y]")
            if (pos <= 1) {
                llm.scrollToPositionWithOffset(
                    pos,
                    0
                )
            } else {
                pos--
                llm.scrollToPositionWithOffset(
                    pos,
                    y
                )
            }
        }
    }

    /**
     * Proceeds only from the NotYet state, so a load that is running or finished is not restarted.
     * Search-around panes build their own initial list. Other panes start DBLoadTask only for
     * DB-storable types and do nothing otherwise.
     */
    open fun doStartInitialDBLoadTask() {
        if (dbLoadTaskState.state != DBLoadTaskState.State.NotYet) {
            MyLog.dd("cancel by DBLoadTaskRunning")
            return
        }

        if (mPaneInfo.type === PaneType.MYTWEET && mPaneInfo.getParam("SEARCH_AROUND_TWEETS_MODE") != null) {
            LoadInitialListForSearchAroundTweetsUseCase(this).init()
        } else {
            if (isDBStorableType) {
                MyLog.dd("DBLoadTask開始[" + mPaneTitle + "]" +
                    ", mDBLoadTaskState[" + dbLoadTaskState + "]")
                DBLoadTask(this, mPaneInfo).parallelExecute()
            }
        }
    }

    /**
     * Only PAGER and SEARCH_AROUND_TWEETS_PAGER rows do anything in this class. Cursor, page,
     * next-query and DM pager rows reach the empty branch; the method is open for subclasses.
     */
    open fun firePager(data: ListData, posInAdapter: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        when (data.type) {
            ListData.Type.PAGER -> {
                startPager(data.castAs(PagingListData::class.java), posInAdapter)
            }
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                val satuc = SearchAroundTweetsUseCase(this)
                satuc.startPager(data.castAs(SearchAroundTweetsPagerListData::class.java), posInAdapter)
            }
            else -> {
            }
        }
    }

    /**
     * The position comes from the focused child, so this follows focus rather than scroll
     * position. Positions outside the renderer's items give null.
     */
    val currentPositionListItem: ListData?
        get() {
            val pos = mRecyclerView.getChildAdapterPosition(mRecyclerView.focusedChild)
            MyLog.dd("position[$pos]")
            val adapter = mAdapter
            if (adapter == null) {
                MyLog.ee("adapter is null")
                return null
            }
            if (pos >= 0 && pos < adapter.renderer.getItems().size) {
                return adapter.renderer.getItems()[pos]
            }
            return null
        }

    /**
     * The first two lines both report mStatusList's size; the third reports the shared status
     * cache size.
     */
    override val debugInfo: String
        get() {
            var text: String = ""
            text += "ListView count: " + statusListSize + "\n"
            text += "StatusList count: " + mStatusList.size + "\n"
            text += "StatusCache count: " + DBCache.sStatusCache.size + "\n"
            return text
        }

    /**
     * Scans at most the last three rows, from the end backward, and returns the first id that is
     * not -1. For example, a 10-row list checks indices 9, 8, 7; a 2-row list checks 1 and 0, then
     * stops at -1.
     */
    val lastListViewItemDataId: Long
        get() {
            for (i in mStatusList.size - 1 downTo mStatusList.size - 3) {
                if (i < 0) {
                    break
                }
                val id = mStatusList[i].id
                if (id != -1L) {
                    return id
                }
            }
            return -1L
        }

    val logPreIndicator: String
        get() = "[$mPaneTitle]: "

    /**
     * Caches the id after the first successful lookup. Panes without a tab key return -1 and are
     * not cached, so every call asks again. The repository may create the tab record on first use.
     */
    val tabIdOrCreate: Long
        get() {
            if (mTabId != -1L) {
                // already created
                return mTabId
            }

            val accountId = mTabAccountId
            val tabKey = mPaneInfo.tabKey
            if (tabKey != null) {
                mTabId = tabRepository.getTabIdOrCreate(accountId, tabKey)
                return mTabId
            } else {
                return -1L
            }
        }

    /**
     * Non-null only for search panes with a built view, where it returns the editor's current
     * text, which may be empty.
     */
    override val searchText: String?
        get() {
            when (mPaneInfo.type) {
                PaneType.SEARCH, PaneType.SEARCH_USER -> {
                    val rootView = view ?: return null
                    val editText = rootView.findViewById<EditText>(R.id.search_edit)
                    return editText.text.toString()
                }
                else -> return null
            }
        }

    /**
     * Bounds-checked read; out-of-range positions give null instead of throwing.
     */
    override fun getStatusList(pos: Int): ListData? {
        if (pos >= 0 && pos < mStatusList.size) {
            return mStatusList[pos]
        }
        return null
    }

    /**
     * This is the first unread row index, not a count; -1 means nothing is tracked.
     */
    override val unreadCount: Int
        get() = mLastUnreadItemIndex

    /**
     * Inserts a pager at index to fetch tweets missing between two loaded blocks. Its maxId comes
     * from the status row just before index, and it asks for one more than the configured count.
     * The pager is saved to the tab under maxId - 1; for example, a preceding row with id 1000 is
     * saved under 999. If index is 0 or the preceding row is not a status, nothing is inserted and
     * an error is logged.
     */
    fun insertBetweenPaging(index: Int) {
        MyLog.d("insertBetweenPaging, index[$index]")
        val tweetGetCount = TPConfig.getTweetGetCount(activity)
        val paging = Paging(1, tweetGetCount)
        if (index - 1 >= 0) {
            val beforeData = mStatusList[index - 1]
            if (beforeData.type == ListData.Type.STATUS) {
                paging.maxId = beforeData.id
                val status = beforeData.castAs(StatusListData::class.java).status
                if (status != null) {
                    MyLog.d("reflectNewDataToList: 取りこぼしデータ maxId [" + status.text + "]")
                }
            }
        }
        // Applied after the maxId lookup, so the extra item is requested whether or not a maxId
        // was found.
        paging.count = tweetGetCount + 1

        if (paging.maxId > 0L) {
            // 取りこぼしデータ取得用のページャを挿入してDBにも保存する
            val pagingData = PagingListData(paging)
            mStatusList.add(index, pagingData)
            val tabId = tabIdOrCreate
            if (tabId != -1L) {
                val record: TabRecord? = tabRepository.savePager(tabId, paging.maxId - 1L, pagingData)
                if (record != null) {
                    pagingData.recordId = record.rid
                }
            }
        } else {
            MyLog.e("reflectNewDataToList: 取りこぼしデータ取得用ページャ生成エラー maxId[" + paging.maxId + "]")
        }
    }

    /**
     * Delegates to the detector fed by the scroll listener.
     */
    override val isFastScrolling: Boolean
        get() = mScrollingSpeedDetector.isFastScrolling()

    /**
     * True only for a search pane with a saved query shown inside the home activity. Startup DB
     * loading and activation auto-reload are limited to such tabs.
     */
    val isPinnedSearchTab: Boolean
        get() {
            val tpActivity = fennoRiaActivity
            return tpActivity != null
                && tpActivity.fennoRiaType === FennoRiaType.HOME
                && mPaneInfo.type === PaneType.SEARCH
                && mPaneInfo.searchName != null
        }

    /**
     * True only for search panes whose view exists and whose editor is empty; null search text
     * gives false.
     */
    override val isSearchAndEmptyEdit: Boolean
        get() {
            val searchText = searchText
            return searchText != null && searchText.isEmpty()
        }

    /**
     * Reads a JSON array of raw status strings from the app's internal storage and inserts them at
     * the front, in file order, adding each id to mLoadedIdSet. A parse error shows a toast with
     * the message; rows inserted before the error stay in the list.
     */
    override fun loadDummyJsonData() {
        val jsonText = IOUtil.loadInternalStorageAppFileToString("dummy.json", activity)
        if (jsonText == null) {
            Toast.makeText(activity, "load error", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val jsonArray = JSONArray(jsonText)
            val length = jsonArray.length()
            for (i in 0 until length) {
                val rawJSON = jsonArray.getString(i)
                val status = TwitterObjectFactory.createStatus(rawJSON)
                val id = status.id
                mStatusList.add(i, StatusListData(id, status))
                mLoadedIdSet.add(status.id)
            }
            mAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            MyLog.e(e)
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Any exception from the notification is logged, not rethrown, so a refresh of one row cannot
     * crash the caller.
     */
    fun notifyAdapterItemChanged(pos: Int) {
        if (mAdapter != null) {
            try {
                mAdapter!!.notifyItemChanged(pos)
            } catch (e: Exception) {
                MyLog.ee(e.localizedMessage, e)
            }

        }
    }

    /**
     * Called when the pager shows this pane: runs the activation load logic from retry 0, then
     * sets the floating button's visibility.
     */
    override fun onActivatedOnViewPager() {
        // タブ読み込み
        tabChangedLogic(0)

        // フローティングコマンドボタンの表示更新
        updateFloatingCommandButtonForUserStream()
    }

    /**
     * Restores the saved scroll anchor, hooks the refresh listener, starts the initial DB load and
     * posts setupDelayed 100 ms later. The non-null assertion on the refresh layout relies on
     * onCreateView having run.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.dd("!!", makeLogDumpText())
        super.onActivityCreated(savedInstanceState)

        // 復元
        if (savedInstanceState != null) {
            MyLog.dd("再生成なのでデータを取得する")
            MyLog.dd("取得前 mLastRecyclerViewDataId[$mLastRecyclerViewDataId]")
            mLastRecyclerViewDataId = savedInstanceState.getLong("LastRecyclerViewDataId", mLastRecyclerViewDataId)
            mLastRecyclerViewY = savedInstanceState.getInt("LastRecyclerViewY", mLastRecyclerViewY)
            MyLog.dd("取得後 mLastRecyclerViewDataId[$mLastRecyclerViewDataId]")
        }

        // refresh
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // 未初期化なら起動時ロード
        startInitialDBLoadTask()

        mHandler.postDelayed({ setupDelayed() }, 100)

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.onActivityCreated done [$mPositionInViewPager][$mPaneTitle]", C.sStartedAt)
    }

    /**
     * After a reply, it reloads only the home timeline, and only when the setting is on. After a
     * list edit it always reloads on success. Tweet selection dispatches to multi-reply or
     * multi-favorite when the returned id array is non-empty; a missing ACTION extra is read as
     * -1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        MyLog.dd("request[$requestCode] result[$resultCode]")

        when (requestCode) {
            REQUEST_REPLY_TWEET -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (TPConfig.refreshTimelineAfterTweet && isRefreshableAfterTweet) {
                        MyLog.d("** onActivityResult: 投稿後のリロード開始")
                        doReload()
                    }
                }
            }

            REQUEST_LIST_EDIT -> {
                if (resultCode == Activity.RESULT_OK) {
                    MyLog.d("** onActivityResult: リスト変更後のリロード開始")
                    doReload()
                }
            }

            REQUEST_TWEET_SELECT -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        val selectedIdList = data.getLongArrayExtra("SELECTED_ID_LIST")
                        when (TweetSelectType.fromInt(data.getIntExtra("ACTION", -1))) {
                            TweetSelectType.ACTION_REPLY -> {
                                if (selectedIdList != null && selectedIdList.isNotEmpty()) {
                                    MultiReplyUseCase(this).doMultiReply(selectedIdList)
                                }
                            }
                            TweetSelectType.ACTION_FAVORITE -> {
                                if (selectedIdList != null && selectedIdList.isNotEmpty()) {
                                    doMultiFavorite(selectedIdList)
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocking removes that user's tweets from the list locally and redraws. Unblocking runs a
     * forced full reload instead of re-inserting rows.
     */
    override fun onAfterCommonUserActionTask(action: MenuAction, targetUser: User) {
        when (action) {
            MenuAction.BlockUser -> {
                // 対象ユーザのツイートをリストから削除
                RemoveUserTweetsPresenter(this).remove(targetUser)
                mAdapter?.notifyDataSetChanged()
            }
            MenuAction.DestroyBlockUser -> {
                doForceReload()
            }
            else -> {
            }
        }
    }

    /**
     * Same condition as the reply result in onActivityResult: the setting on and a home timeline
     * pane.
     */
    override fun onAfterTweet() {
        if (TPConfig.refreshTimelineAfterTweet && isRefreshableAfterTweet) {
            MyLog.d("** onActivityResult: 投稿後のリロード開始")
            doReload()
        }
    }

    /**
     * Asserts the host activity is present; a null host throws here.
     */
    override fun onClickToolbarNewTweetButton() {
        CreateNewTweetPresenter(fennoRiaActivity!!).createNewTweet()
    }

    /**
     * Reloads only in the reply pane. Returning false in other panes leaves the button to the
     * caller.
     */
    override fun onClickToolbarReplyButton(): Boolean {
        if (mPaneInfo.type === PaneType.REPLY) {
            MyLog.d("** onClickToolbarReplyButton: 返信ボタンによるリロード開始")
            doReload()
            return true
        }
        return false
    }

    /**
     * Targets the last index, which is -1 when the list is empty.
     */
    override fun onClickToolbarScrollToBottomButton(): Boolean {
        // 一番下にスクロールジャンプ
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, mStatusList.size - 1, 0)
        return true
    }

    override fun onClickToolbarScrollToTopButton(): Boolean {
        // 先頭へスクロールジャンプ
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, 0, 0)
        return true
    }

    /**
     * Switches to the first search pane that has no saved query, after 100 ms. Returns false when
     * none exists.
     */
    override fun onClickToolbarSearchButton(): Boolean {
        // まず既存の未入力検索タブを見つける
        val tpActivity = fennoRiaActivity!!

        val len = tpActivity.paneInfoSize
        for (pos in 0 until len) {
            val paneInfo = tpActivity.getPaneInfo(pos)
            if (paneInfo.type === PaneType.SEARCH && paneInfo.searchName == null) {
                // 未入力検索タブに切り替え表示
                mHandler.postDelayed({ tpActivity.currentFragmentIndex = pos }, 100)
                return true
            }
        }

        return false
    }

    /**
     * Toggles: cancels while a job runs; otherwise jumps to the top and reloads. Returns true
     * either way.
     */
    override fun onClickToolbarUpdateButton(): Boolean {
        if (isCurrentJobRunning) {
            doCancelTask()
            return true
        } else {
            MyLog.d("** onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            scrollToTop()
            doReload()
            return true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        MyLog.ddWithElapsedTime("[{elapsed}ms] [$mPaneTitle], mStatusList[$statusListSize]", C.sStartedAt)
    }

    /**
     * Injection must come first because DBLoadTaskState and later lifecycle steps use the injected
     * fields. The first-RT-only preference is read only for pane types that support that mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppInjector.injectToTimelineFragment(this)
        dbLoadTaskState = DBLoadTaskState(this)

        MyLog.dd("!!", makeLogDumpText())

        if (paneType.isFirstRTOnlyModeAvailable) {

            val pref = PrefUtil.getSharedPreferences(activity)!!
            mShowFirstRTOnlyMode = pref.getBoolean("ShowFirstRTOnlyMode", false)
        }

    }

    /**
     * Binds the refresh layout and list, then hides the search area and its maximize button.
     * Search editing is not used in this layout here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.dd("!!", makeLogDumpText())
        val rootView = inflater.inflate(R.layout.fragment_timeline, container, false)

        setupSwipeRefreshLayoutRecyclerView(rootView)

        // 以下のものは不要なので非表示
        val searchArea = rootView.findViewById<View>(R.id.search_area)
        searchArea.visibility = View.GONE
        val maximizeSearchArea = rootView.findViewById<View>(R.id.maximize_search_area_button)
        maximizeSearchArea.visibility = View.GONE

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.onCreateView done [$mPositionInViewPager][$mPaneTitle]", C.sStartedAt)

        return rootView
    }

    /**
     * The isInitialized check covers a fragment destroyed before onCreateView assigned the list.
     */
    override fun onDestroy() {
        MyLog.dd("!!", makeLogDumpText())

        if (::mRecyclerView.isInitialized) {
            mRecyclerView.clearOnScrollListeners()
        }
        super.onDestroy()
    }

    /**
     * Keyboard shortcuts: F favorite, T compose, P image preview, Q quote, R reply-all and Alt+R
     * retweet. All keys are ignored while the search field has focus. Returns false with no view
     * or for other keys.
     */
    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        val rootView = view ?: return false
        val editText = rootView.findViewById<EditText>(R.id.search_edit)
        if (editText.hasFocus()) {
            // 検索入力中は無視
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_F) {
            FavoriteUseCase(this).addOrRemoveFavorite()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_T) {
            ComposeTweetUseCase(this).composeTweet()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_P) {
            ShowCurrentImagePreviewPresenter(this).showCurrentImagePreview()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_Q) {
            QuoteUnofficialRTUseCase(this).quoteTweetOrUnofficialRetweet()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_R) {
            if (event.isAltPressed) {
                RetweetUseCase(this).retweet()
            } else {
                ReplyUseCase(this).replyAll()
            }
            return true
        }
        return false
    }

    /**
     * Status rows pass the row's status, possibly a retweet, together with the original tweet and
     * its author. User rows with a latest tweet are treated as a status tap; otherwise they open
     * the user menu. Retweeter rows open their menu, pager-like rows fire the pager, and other
     * types are ignored.
     */
    open fun onListItemClickLogic(data: ListData, rowView: View, position: Int) {
        val startTime = System.currentTimeMillis()
        var status: Status

        when (data.type) {
            ListData.Type.STATUS -> {
                status = (data.castAs(StatusListData::class.java)).status ?: return
                val retweetedStatus = if (status.isRetweet) status.retweetedStatus else status
                onListItemStatusClickLogic(rowView, status, retweetedStatus, retweetedStatus.user)
            }

            ListData.Type.USER -> {
                val user = (data.castAs(UserListData::class.java)).user
                val latestStatus = user.status
                if (latestStatus != null) {
                    onListItemStatusClickLogic(rowView, latestStatus, latestStatus, user)
                } else {
                    ShowUserClickMenuPresenter(this).show(user)
                }
            }

            ListData.Type.RT_USER -> {
                ShowRetweetUserClickMenuPresenter(this).show(
                    (data.castAs(RetweetUserListData::class.java)).user,
                    (data.castAs(RetweetUserListData::class.java)).status
                )
            }

            ListData.Type.PAGER,
            ListData.Type.SEARCH_NEXT_QUERY,
            ListData.Type.CURSOR,
            ListData.Type.PAGE,
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER,
            ListData.Type.DM_PAGER -> {
                firePager(data, position)
            }

            else -> {
            }
        }

        MyLog.dWithElapsedTime("onListItemClickLogic: done[{elapsed}ms]", startTime)
    }

    /**
     * Ignored during a pinch zoom so the gesture does not open a menu. Only status rows are
     * handled; others return false.
     */
    open fun onListItemLongClickLogic(data: ListData, rowView: View, position: Int): Boolean {
        if (mMultiTouchZoomingFlag) {
            return false
        }

        MyLog.dd("[${data.type}][${data.id}][${data.recordId}]")

        when (data.type) {
            ListData.Type.STATUS -> {
                val status = (data.castAs(StatusListData::class.java)).status
                return onListItemStatusLongClickLogic(rowView, status)
            }
            else -> {
                // not support
            }
        }

        return false
    }

    /**
     * Always false, so the caller handles a long press on the search button.
     */
    override fun onLongClickToolbarSearchButton(): Boolean {
        return false
    }

    /**
     * Cancels a running job. Otherwise it runs a forced full reload instead of the normal reload.
     */
    override fun onLongClickToolbarUpdateButton(): Boolean {
        if (isCurrentJobRunning) {
            doCancelTask()
            return true
        }

        MyLog.d("** onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
        return doForceReload()
    }

    /**
     * Pane types without update support stop the spinner and return. Retweeter panes reload their
     * users, and every other type goes through doLoadStatus. A detached fragment returns without
     * touching the spinner.
     */
    override fun onRefresh() {
        MyLog.d("** TimelineFragment.onRefresh [$mPaneTitle]")

        val activity = activity ?: return

        // validate type
        when (mPaneInfo.type) {
            PaneType.CONVERSATION,
            PaneType.LIST_MEMBER,
            PaneType.LIST_SUBSCRIBERS,
            PaneType.COLOR_LABEL_MEMBER,
            PaneType.FOLLOW,
            PaneType.FOLLOWER,
            PaneType.LISTS,
            PaneType.LISTS_SUBSCRIPTIONS,
            PaneType.DM_EVENT_THREAD_LIST,
            PaneType.DM_EVENT_THREAD,
            PaneType.DM_THREAD_LIST,
            PaneType.DM_THREAD,
            PaneType.DM_EVENT -> {
                // not supported yet or do not support update
                setSwipeRefreshLayoutRefreshing(false)
                return
            }
            PaneType.RT_USERS -> {
                doLoadRetweetedUsers(activity)
            }
            else -> {
                doLoadStatus(activity)
            }
        }
    }

    /**
     * Forwards to TimelineFragmentPermissionsDispatcher so the storage-permission flow started by
     * saveImageOrVideoWithCheck can continue.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        TimelineFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * The keys match those read back in onActivityCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        MyLog.dd("!!", makeLogDumpText())
        outState.putLong("LastRecyclerViewDataId", mLastRecyclerViewDataId)
        outState.putInt("LastRecyclerViewY", mLastRecyclerViewY)
    }

    /**
     * mStopped is captured now and passed to a resume posted 10 ms later, after the start has
     * finished.
     */
    override fun onStart() {
        MyLog.dd("!!", "------------------------------ " + makeLogDumpText() + ", stopped[" + mStopped + "] ")

        // 復帰処理は少し遅らせて実行する
        val neesToResume = mStopped
        mHandler.postDelayed({ doResumeLogic(neesToResume) }, 10)
        super.onStart()
    }

    /**
     * Saves scroll info with stopped=true, then drops the adapter so onStart's resume builds a
     * fresh one. Also clears any visible spinner.
     */
    override fun onStop() {

        super.onStop()

        MyLog.dd("!!", makeLogDumpText())

        doSaveScrollInfo(true)

        mAdapter = null

        MyLog.dd("バックグラウンドになるのでローディング表示を戻す")
        setSwipeRefreshLayoutRefreshing(false)

        MyLog.dd("!!", "============================== done [$mPaneTitle]")
    }

    /**
     * Tries the row's entities first; status rows unwrap retweets. Then it tries the long-text
     * link pattern, and otherwise opens the URL in the external browser. A null adapter returns
     * without opening anything, while an out-of-range position goes straight to the browser.
     */
    fun onTextViewSingleTapURL(url: String, position: Int) {
        MyLog.dd("url[$url], position[$position]")

        if (mAdapter == null) {
            MyLog.ee("mAdapter is null")
            return
        }

        if (position >= 0 && position < mAdapter!!.renderer.getItems().size) {
            // Status
            val data = mAdapter!!.renderer.getItems()[position]
            if (data.type === ListData.Type.STATUS) {
                var status = (data.castAs(StatusListData::class.java)).status
                if (status != null) {
                    status = if (status.isRetweet) status.retweetedStatus else status

                    if (_treatSingleTapUrl(url, status)) {
                        return
                    }
                }
            }

            // 他のURL（TwitLongerなど）
            if (StringUtil.extractMatchString("https?://tl.gd/([^/]+)", url, null) != null) {
                showTwitLongerStatus(url)
                return
            }

        }

        // ブラウザで開く
        MyLog.dd("該当しなかったので外部ブラウザを開く")
        fennoRiaActivity?.openExternalBrowser(url)
    }

    fun reconnectUserStream() {
    }

    /**
     * Appends retweeters after removing the trailing spacer and pager, then adds the spacer back
     * and redraws. Ids already in mLoadedIdSet are skipped; because ids are added as rows are
     * added, duplicates inside one batch are skipped too. For example, a batch of three with one
     * user twice adds two rows and logs skip 1.
     */
    fun reflectRetweetedUsersToList(newStatusList: ResponseList<Status>) {
        val startTime = System.currentTimeMillis()

        // 最後のダミースペーサを削除
        removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startTime)

        val oldSize = mStatusList.size

        var adapterAffectedIndex = mStatusList.size

        var skipCount = 0

        if (newStatusList.size >= 1) {
            // add to list
            for (newStatus in newStatusList) {
                val ru = newStatus.user // retweeted user

                // 同一IDのユーザが既に追加済みの場合は無視する
                if (mLoadedIdSet.contains(ru.id)) {
                    MyLog.dd("重複:${ru.getName()}")
                    skipCount++
                    continue
                }

                // adapterAffectedIndex starts at the list end, so new rows are appended in
                // response order.
                mStatusList.add(adapterAffectedIndex++, RetweetUserListData(ru, newStatus))
                mLoadedIdSet.add(ru.id)
            }
        }

        MyLog.ddWithElapsedTime("loaded: " +
            "new[${newStatusList.size}] " +
            "old size[$oldSize] " +
            "size[${mStatusList.size}] " +
            "skip[$skipCount] " +
            "elapsed[{elapsed}ms]", startTime)


        // add spacer
        addDummySpacer()

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Removes the last row only if it is a spacer.
     */
    fun removeLastDummySpacer() {
        if (mStatusList.size >= 1) {
            val lastData = mStatusList.last
            if (lastData.type == ListData.Type.DUMMY_SPACER) {
                MyLog.dd("removed last dummy spacer[" + lastData.id + "]")
                mStatusList.removeLast()
            }
        }
    }

    /**
     * Removes a trailing spacer, then at most one trailing pager-type row. The list removal is
     * immediate. A pager with a stored record id has its record deleted on a background task after
     * a 200 ms sleep.
     */
    fun removeLastDummySpacerAndPager() {
        removeLastDummySpacer()
        if (mStatusList.size >= 1) {

            // remove last pager
            val lastData = mStatusList.last
            when (lastData.type) {
                ListData.Type.PAGE,
                ListData.Type.CURSOR,
                ListData.Type.PAGER,
                ListData.Type.ONE_STATUS_LOADER,
                ListData.Type.SEARCH_NEXT_QUERY,
                ListData.Type.SEARCH_AROUND_TWEETS_PAGER,
                ListData.Type.DM_PAGER -> {
                    val rid = lastData.recordId
                    // A negative record id means the pager was never saved, so there is no DB row
                    // to delete.
                    if (rid >= 0) {
                        // DBからも削除する
                        object : MyAsyncTask<Void, Void, Void>() {
                            override fun doInBackground(vararg params: Void): Void? {
                                SystemClock.sleep(200)
                                val startTime = System.currentTimeMillis()
                                val deleted = tabRepository.deleteTabRecord(rid)
                                MyLog.dWithElapsedTime("removeLastDummySpacerAndPager: " +
                                    "delete pager item from db [" + lastData.id + "]" +
                                    "[" + deleted + "], [{elapsed}ms]", startTime)
                                return null
                            }
                        }.parallelExecute()
                    }

                    MyLog.dd("delete pager item[" + lastData.id + "]")
                    mStatusList.removeLast()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Removes only the first status row with that id and drops the id from mLoadedIdSet. The list
     * index is used as the adapter position for the removal animation.
     */
    override fun removeStatus(statusId: Long) {
        val len = mStatusList.size
        for (i in 0 until len) {
            val data = mStatusList[i]
            if (data.type == ListData.Type.STATUS && data.id == statusId) {
                // ステータスリストから削除
                mStatusList.removeAt(i)
                mLoadedIdSet.remove(statusId)
                // ListView更新
                val firstVisiblePosition = i

                mAdapter?.notifyItemRemoved(firstVisiblePosition)

                MyLog.d("removeStatus, removed[$statusId], at[$firstVisiblePosition]")
                break
            }
        }
    }

    /**
     * Rebuilds the trailing pager after removing the spacer and pager. An empty list gets a
     * first-page pager. A list ending in a status gets a pager whose maxId is that status's id,
     * with one extra item. Other last rows get none, and no spacer is added here.
     */
    open fun resetLastPager() {
        val activity = activity
        if (activity != null) {
            removeLastDummySpacerAndPager()

            val defaultTweetGetCount = TPConfig.getTweetGetCount(activity)
            if (mStatusList.size == 0) {
                MyLog.dd("単純ロードページャ追加")
                mStatusList.add(PagingListData(Paging(1, defaultTweetGetCount)))
            } else {
                val lastData = mStatusList.last
                when (lastData.type) {
                    ListData.Type.STATUS -> {
                        // 過去データロード用を末尾に１つだけつける
                        val maxId = lastData.id
                        val paging = Paging(1, defaultTweetGetCount + 1)
                        paging.maxId = maxId
                        MyLog.dd("末尾に過去データロード用ページャ追加, maxId[" + paging.maxId + "]")
                        val listData = PagingListData(paging)
                        mStatusList.add(listData)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Dismisses and forgets the dialog stored by setCurrentDialog; with none stored it does
     * nothing.
     */
    override fun safeCloseCurrentDialog() {
        if (mCurrentIconDialog != null) {
            mCurrentIconDialog!!.dismiss()
            mCurrentIconDialog = null
        }
    }

    /**
     * An animated GIF or video entity matching the URL starts the video download task; otherwise
     * the URL is downloaded as an image.
     */
    fun saveImageOrVideo(imageUrl: String, entitySupport: EntitySupport) {

        val videoMediaEntity = mediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(imageUrl, entitySupport.mediaEntities)
        if (videoMediaEntity != null) {
            MediaDownloadSaveTask.startVideoLoadDumpTask(requireActivity(), videoMediaEntity)
        } else {
            MediaDownloadSaveTask.startImageLoadDumpTask(requireActivity(), imageUrl)
        }
    }

    /**
     * Goes through the permission dispatcher, which is expected to reach saveImageOrVideo once
     * storage permission is available.
     */
    fun saveImageOrVideoWithCheck(imageUrl: String, entitySupport: EntitySupport) {
        TimelineFragmentPermissionsDispatcher.saveImageOrVideoWithPermissionCheck(this, imageUrl, entitySupport)
    }

    /**
     * Does nothing when the tab id cannot be found or created. RemoveRetweet and Delete delete
     * this tab's record for the status. Other actions store the status's raw JSON, but only with a
     * non-null context and when raw JSON is available.
     */
    fun saveToDatabaseForCommonAction(activity: Context?, status: Status, action: MenuAction) {
        val now = System.currentTimeMillis()

        val tabId = tabIdOrCreate
        if (tabId == -1L) {
            // タブが未作成
            return
        }

        val log: String
        when (action) {
            MenuAction.RemoveRetweet,
            MenuAction.Delete -> {
                // このTL/リストからステータスを削除
                val deleted = tabRepository.deleteStatusRecord(tabId, status.id)
                log = "deleted [" + action + "][" + mPaneInfo.tabKey + "] tabid=[" + tabId + "]" +
                    "[" + deleted + "records] elapsed[{elapsed}ms]"
            }
            else -> {
                if (activity != null) {
                    val statusJson = TwitterObjectFactory.getRawJSON(status)
                    if (statusJson != null) {
                        rawDataRepository.saveStatusJson(status.id, statusJson)
                    }
                }
                log = "raw_data saved [" + action + "][" + mPaneInfo.tabKey + "] tabid=[" + tabId + "]" +
                    " elapsed[{elapsed}ms]"
            }
        }
        MyLog.ddWithElapsedTime(log, now)

    }

    /**
     * Reloads only when the list was already at the top, or empty. Otherwise the first call just
     * scrolls up and a second call reloads.
     */
    override fun scrollToTopOrReload() {
        if (mSwipeRefreshLayout == null) {
            return
        }

        val isNotAtTheTop = scrollToTop()
        if (!isNotAtTheTop) {
            MyLog.d("** scrollToTopOrReload: リロード開始")
            doReload()
        }
    }

    /**
     * Titles the dialog with '@' and the tab account's screen name. It reuses the cached rounded
     * account icon if one exists. Otherwise the icon loads in the background, is set on the dialog
     * already returned, and is cached for later dialogs.
     */
    fun setAlertDialogAccountTitleIcon(ab: MyAlertDialog.Builder): MyAlertDialog {
        val activity = activity
        val accountUserScreenName = accountProvider.getMyScreenName(mTabAccountId)
        ab.setTitle("@" + accountUserScreenName!!)

        val dialog = ab.create()

        if (mCurrentAccountIconDrawable != null) {
            MyLog.dd("ロード済みのアカウントアイコン設定")
            dialog.setIcon(mCurrentAccountIconDrawable)
            return dialog
        }

        // アイコン表示
        MyLog.dd("アカウントアイコンの遅延ロード開始")
        if (activity != null) {
            LoadTwitterAccountIconForAlertDialogTask(activity, mTabAccountId, object : LoadTwitterAccountIconForAlertDialogTask.Callback {
                override fun onIconLoaded(drawable: Drawable) {
                    MyLog.dd("アイコンロード完了、アイコン設定")
                    val cdrawable =
                        TPImageUtil.getRoundedDrawable(getActivity(), drawable, TPConfig.useRoundedThumbnail)
                    dialog.setIcon(cdrawable)
                    mCurrentAccountIconDrawable = cdrawable
                }
            }).parallelExecute()
        }

        return dialog
    }

    /**
     * Clears the loading flag on rows of the given type only, then redraws the whole list.
     */
    fun setAllPagerObjectsNotLoading(targetType: ListData.Type) {
        // ページャのローディング表示を解除
        for (listData in mStatusList) {
            if (listData.type === targetType && listData.pagerLoading) {
                listData.pagerLoading = false
            }
        }
        mAdapter?.notifyDataSetChanged()
    }

    fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentIconDialog = dialog
    }

    /**
     * Updates the live renderer config and redraws. New adapters pick the mode up from
     * mImageOnlyMode in createTimelineAdapter.
     */
    override fun setImageOnlyMode(imageOnlyMode: Boolean) {
        mImageOnlyMode = imageOnlyMode

        // 表示更新
        if (mAdapter != null) {
            mAdapter!!.renderer.config.setImageOnlyMode(mImageOnlyMode)
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Must run before anything touches mRecyclerView or mSwipeRefreshLayout. The pull-to-refresh
     * enable flag and trigger distance come from settings at creation time.
     */
    fun setupSwipeRefreshLayoutRecyclerView(rootView: View) {
        mSwipeRefreshLayout = rootView.findViewById(R.id.refresh)
        mRecyclerView = rootView.findViewById(R.id.list)
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, activity)

        // swipe refresh layout
        mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh
        mSwipeRefreshLayout!!.setColorSchemeResources(R.color.material_green, R.color.material_red, R.color.material_blue, R.color.material_yellow)
        mSwipeRefreshLayout!!.setDistanceToTriggerSync(
            TkUtil.dipToPixel(activity,
                TPConfig.swipeRefreshTriggerDistanceDip
            )
        )
    }

    /**
     * Only logs; saving is skipped.
     */
    fun showDeniedForExternalStorage() {
        MyLog.ww("External storage permission denied")
    }

    /**
     * Offers to open the app's system settings page so storage access can be granted manually.
     */
    fun showNeverAskForExternalStorage() {
        MyLog.ww("External storage permission denied (never ask)")

        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            // open settings
            val intent = TPCoreUtil.createApplicationDetailsSettingsOpenIntent(requireActivity())
            startActivity(intent)
        }
        builder.show()
    }

    /**
     * OK continues the pending request and Cancel cancels it.
     */
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        MyLog.ii("rationale storage permission")

        MyAlertDialog.Builder(activity)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.common_cancel) { _, _ -> request.cancel() }
            .show()
    }

    /**
     * Does nothing for a null URL or without a host activity. Of the two callbacks passed to the
     * dialog, the first opens the URL in the external browser and the second does nothing.
     */
    fun showTwitLongerStatus(url: String?) {
        if (url != null) {
            val tpActivity = fennoRiaActivity
            val mainUseCaseProvider = tpActivity?.mainUseCaseProvider
            mainUseCaseProvider?.showTwitLongerUrlDialog(
                this.requireContext(),
                url,
                { fennoRiaActivity?.openExternalBrowser(url) },
                {}
            )
        }
    }

    /**
     * Decides by pane type whether to DB-load at startup: search panes only when pinned, retweeter
     * panes load from the network when empty, and user and list panes never load. A current pane
     * starts at once. Other panes mark the state Preparing and wait 300 ms, and only a pane still
     * Preparing then resets to NotYet, which doStartInitialDBLoadTask requires, and loads.
     */
    open fun startInitialDBLoadTask() {
        when (mPaneInfo.type) {
            PaneType.SEARCH -> {
                // 検索タブは固定タブの場合のみDBロードする
                if (!isPinnedSearchTab)
                    return
            }
            PaneType.RT_USERS -> {
                if (mStatusList.size == 0) {
                    LoadInitialRetweetedUsersUseCase(this).load()
                }
                return
            }
            PaneType.FOLLOW,
            PaneType.FOLLOWER,
            PaneType.LIST_MEMBER,
            PaneType.LIST_SUBSCRIBERS,
            PaneType.COLOR_LABEL_MEMBER,
            PaneType.LISTS,
            PaneType.LISTS_SUBSCRIPTIONS -> {
                // 以下の場合はDBロードしない
                return
            }
            else -> {
            }
        }


        val tag = "TimelineFragment.onActivityCreated [$mPaneTitle"

        when (dbLoadTaskState.state) {
            DBLoadTaskState.State.Done -> {
                MyLog.dd("$tag], DBロード済みなのでロードキャンセル")
            }
            DBLoadTaskState.State.Running -> {
                MyLog.dd("$tag], DBロード中なのでロードキャンセル")
            }
            DBLoadTaskState.State.Preparing -> {
                MyLog.dd("$tag], DBロード予約中なのでロードキャンセル")
            }
            else -> {
                // Without a logged-in account nothing loads and the state stays NotYet.
                if (!accountProvider.isAlreadyLogin) {
                    // アカウント未登録なのでスキップ
                    MyLog.dd("$tag] 未認証なのでDBロードしない")
                } else if (isCurrentFragment) {
                    // カレントタブの場合はDBロード直行
                    doStartInitialDBLoadTask()
                } else {
                    // カレントタブでない場合は遅延させる
                    dbLoadTaskState.setPreparing()
                    MyLog.dd("CurrentFragmentではないので遅延する: preparing doStartInitialDBLoadTask[$mPaneTitle]")
                    mHandler.postDelayed(
                        {
                            if (dbLoadTaskState.state == DBLoadTaskState.State.Preparing) {
                                dbLoadTaskState.setNotYet()
                                doStartInitialDBLoadTask()
                            } else {
                                MyLog.dd("cancel [$dbLoadTaskState]")
                            }
                        }, 300)
                }
            }
        }
    }

    /**
     * Runs the reply-top load only if more than 60 s passed since the shared timestamp, waiting
     * 500 ms before it starts. For example, 61 s qualifies and 60 s does not. The timestamp is set
     * when the task starts, so calls in the next minute skip even if that run fails.
     */
    fun startNewReplyTopDataLoadTaskIfTimeHasElapsed() {
        val now = System.currentTimeMillis()
        val lastLoadedTime = NotificationStaticData.sReplyTopStatusLoadedTime
        val passed = (now - lastLoadedTime) / 1000
        MyLog.d("NewReplyTopDataLoadTask, before elapsed[${passed}sec]")
        if (passed > 60) {
            val task = NewReplyTopDataLoadTask(this)
            task.setSleepTimeBeforeRun(500)
            task.parallelExecute()
            NotificationStaticData.sReplyTopStatusLoadedTime = now
        }
    }

    /**
     * Flips the mode, persists it under the same key onCreate reads, then reloads so the list
     * reflects the new mode.
     */
    override fun switchFirstRTOnlyMode() {
        mShowFirstRTOnlyMode = !mShowFirstRTOnlyMode

        // 設定変更
        val pref = PrefUtil.getSharedPreferences(requireContext())!!
        val editor = pref.edit()
        editor.putBoolean("ShowFirstRTOnlyMode", mShowFirstRTOnlyMode)
        editor.apply()

        // リロード
        doReload()
    }

    /**
     * Adds toolbar auto-hide to the auto pager. It sums changes in the first row's top offset
     * while that row stays first. Lower offsets give positive diffs, meaning the content moved up.
     * A change of direction resets the total to 0, so the first diff in a new direction is not
     * counted. For example, diffs 10, 12, 15 give totals 0, 12, 27.
     */
    inner class MyScrollListenerWithAutoPagerToolbarAutoHide : MyScrollListenerWithAutoPager() {
        private var mTotalScrollThisWay: Int = 0
        private var mLastDiff: Int = 0
        private var mLastOffset: Int = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Compared before the base call updates the first visible row.
            val lastFirstVisibleItem = mLastFirstVisibleItem
            super.onScrolled(recyclerView, dx, dy)

            if (recyclerView.childCount >= 1 && recyclerView.getChildAt(0) != null) {

                // mLastOffset is updated even when the first visible row changed, so the next diff
                // compares offsets of the same row.
                val offset = recyclerView.getChildAt(0).top
                val llm = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItem = llm.findFirstVisibleItemPosition()
                val visibleItemCount = llm.findLastVisibleItemPosition() - firstVisibleItem + 1

                if (firstVisibleItem == lastFirstVisibleItem) {
                    val diff = mLastOffset - offset

                    // 変動なしは除外する
                    if (diff == 0) {
                        return
                    }

                    // 同じ方向への移動距離を加算
                    if (diff < 0 && mLastDiff < 0 || diff > 0 && mLastDiff > 0) {
                        mTotalScrollThisWay += diff
                    } else {
                        mTotalScrollThisWay = 0
                    }

                    val adapter = recyclerView.adapter ?: return
                    // Counts as the bottom when the visible range reaches within two rows of the
                    // end. For example, 20 items with first 15 and 4 visible gives 19 ≥ 18.
                    val lastVisible = firstVisibleItem + visibleItemCount >= adapter.itemCount - 2
                    onMainContentScrolledForToolbarAutoShow(firstVisibleItem, mTotalScrollThisWay, lastVisible)
                    mLastDiff = diff
                }
                mLastOffset = offset
            }
        }
    }

    /**
     * Base scroll listener: triggers the auto pager near the end of the list, records scroll
     * speed, and updates unread and read state. mLastFirstVisibleItem is read by the auto-hide
     * subclass to detect row changes.
     */
    open inner class MyScrollListenerWithAutoPager : RecyclerView.OnScrollListener() {

        private var mLastAutoPagerFired = 0L
        var mLastFirstVisibleItem = -1

        /**
         * Runs at most once every 3 s and needs more than one row. Near the bottom, it inspects
         * the second-to-last row, the slot just before the trailing spacer, and fires it if it is
         * a pager type. For example, 30 rows with first 22 and 6 visible gives 30 < 33, so row 28
         * is checked. Search-around pagers are not in the list and are never auto-fired.
         */
        private fun fireAutoPager(firstVisibleItem: Int, visibleItemCount: Int) {
            // 直前に実行したときから指定ミリ秒未満の場合はキャンセル（連続フェッチを抑止する）
            run {
                // The throttle timestamp moves only when a pager actually fires, so checks that
                // found nothing do not delay the next one.
                if (System.currentTimeMillis() - mLastAutoPagerFired < 3000) {
                    MyLog.d("autopager canceled by time")
                    return
                }
            }

            if (mAdapter == null) return
            val itemCount = mStatusList.size
            if (itemCount <= 1) {
                // 最初期の取得のタイミングを排除するため
                return
            }

            val LOOK_AHEAD = 5

            if (firstVisibleItem <= itemCount && itemCount < firstVisibleItem + visibleItemCount + LOOK_AHEAD) {
                val POS_BEFORE_PAGER = 2
                // 最下部付近ならページャを発動する
                val listData = mStatusList[itemCount - POS_BEFORE_PAGER]
                when (listData.type) {
                    ListData.Type.PAGER,
                    ListData.Type.SEARCH_NEXT_QUERY,
                    ListData.Type.CURSOR,
                    ListData.Type.PAGE,
                    ListData.Type.DM_PAGER -> {
                        MyLog.d("setOnScrollListener.fireAutoPager: found pager")
                        if (!TkUtil.isNetworkAvailable(activity)) {
                            MyLog.i("autopager: ネットワーク未接続なのでオートページャキャンセル")
                            return
                        }
                        firePager(listData, itemCount - POS_BEFORE_PAGER)

                        // 発動した場合のみ時刻を更新する
                        mLastAutoPagerFired = System.currentTimeMillis()
                    }
                    else -> {
                    }
                }
            }
        }

        /**
         * Order: auto pager (skipped while a job runs), speed sample, then unread and read update.
         * The row-changed flag is computed before mLastFirstVisibleItem is updated at the end.
         */
        override fun onScrolled(s: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(s, dx, dy)

            val llm = s.layoutManager as LinearLayoutManager
            val firstVisibleItem = llm.findFirstVisibleItemPosition()
            val visibleItemCount = llm.findLastVisibleItemPosition() - firstVisibleItem + 1

            // 自動ページャ（通信中はスキップ）
            if (TPConfig.useAutoPager && !isCurrentJobRunning) {
                fireAutoPager(firstVisibleItem, visibleItemCount)
            }

            // スクロール速度を記録
            mScrollingSpeedDetector.add(dy)

            // Main Content Scrolled
            onMainContentScrolled(firstVisibleItem, visibleItemCount, mLastFirstVisibleItem != firstVisibleItem)

            if (mLastFirstVisibleItem != firstVisibleItem) {
                mLastFirstVisibleItem = firstVisibleItem
            }
        }
    }

    /**
     * Loads the tab account's icon in the background for the account dialog. The callback is held
     * only through a WeakReference, so the task does not keep it alive; if it has been collected,
     * the icon is dropped and an error is logged.
     */
    class LoadTwitterAccountIconForAlertDialogTask(context: Context,
                                                   accountId: AccountId,
                                                   callback: Callback
    ) : MyTwitterAsyncTaskWithInstance<String, Void, Drawable>(context, accountId) {

        private val mCallbackRef: WeakReference<Callback> = WeakReference(callback)

        interface Callback {

            fun onIconLoaded(drawable: Drawable)
        }

        /**
         * Uses the account's screen name as the cache location and a 36-unit icon size. If loading
         * gives nothing, it falls back to an icon-font user drawable. A collected context returns
         * null.
         */
        override fun doInBackgroundWithInstance(param: Twitter, vararg params: String): Drawable? {
            val ctx = mContextRef.get() ?: return null
            val accountProvider = accountProvider
            val cacheRootDir = accountProvider?.getMyScreenName(mAccountId)
            MyLog.dd("アイコンロード[$cacheRootDir]")
            val iconSize = IconSize(36)
            var drawable = AccountLoadTaskUtil.loadTwitterAccountIconDrawable(
                ctx,
                param,
                cacheRootDir,
                iconSize,
                null
            )
            if (drawable == null) {
                MyLog.ww("fallback")
                drawable = IconUtil.createIconicFontDrawable(ctx, c.b.a.a.a.a_2.USER)
            }
            return drawable
        }

        /**
         * Delivers the icon only when both the result and the callback are still present; each
         * missing case is logged instead.
         */
        override fun onPostExecuteWithContext(result: Drawable?, context: Context) {
            if (result != null) {
                val callback = mCallbackRef.get()
                if (callback != null) {
                    // 終了処理
                    MyLog.dd("アイコンロード完了")
                    callback.onIconLoaded(result)
                } else {
                    MyLog.ee("callback is null")
                }
            } else {
                MyLog.ee("icon is null")
            }

            super.onPostExecute(result)
        }
    }

    /**
     * Shows the floating command button only for pane types whose isUserListTypeWithLatestTweet
     * flag is set, and hides it otherwise. Without a view it does nothing.
     */
    private fun updateFloatingCommandButtonForUserStream() {
        if (view == null) {
            return
        }
        val button = view!!.findViewById<ImageButton>(R.id.floating_command_button)
        button.visibility = when (paneType.isUserListTypeWithLatestTweet) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        MyLog.dd("visibility[" + TkUtil.visibilityToText(button.visibility) + "]")
    }

    /**
     * Request codes for screens started from this pane. onActivityResult here acts only on
     * REQUEST_REPLY_TWEET, REQUEST_LIST_EDIT and REQUEST_TWEET_SELECT; other codes reach only the
     * superclass handler.
     */
    companion object {

        const val REQUEST_REPLY_TWEET = 101
        const val REQUEST_USERTIMELINE = 102
        const val REQUEST_CONVERSATION = 103
        const val REQUEST_USERLIST = 104
        const val REQUEST_RT_USERS = 105
        const val REQUEST_LIST_EDIT = 106
        const val REQUEST_LIST_MEMBER = 107
        const val REQUEST_LIST_SUBSCRIBERS = 108
        const val REQUEST_TWEET_SELECT = 109
        const val REQUEST_REPLY_DM = 110
        const val REQUEST_GOOGLE_TRANSLATE_APP_STORE = 111
        const val REQUEST_GOOGLE_TRANSLATE_APP = 112
        const val REQUEST_THREAD = 300
    }

}
