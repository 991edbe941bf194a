/*
 * Shows one pager pane's timeline as a RecyclerView and turns row taps, scrolls and bottom-toolbar
 * buttons into calls on abstract hooks that each service's subclass fills in. onCreate hands the
 * pager view model to the two view models, onCreateView inflates the binding, and onViewCreated
 * starts the first database load and then, 100 ms later, adds the pinch handler, the scroll
 * listener and the view-model observers. Each onStart schedules doResumeLogic 10 ms later; it
 * rebuilds the adapter that onStop drops and restores the scroll position only after the database
 * load has finished. The rows live in viewModel.mStatusList, which the adapter, both scroll
 * listeners and the auto pager all read by position.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.C
import com.fennoria.core.DBLoadState
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.R
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_legacy_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.pf_legacy_timeline.usecase.ComposeTweetOrTootUseCase
import com.fennoria.pf_legacy_timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.pf_timeline.usecase.ForceReloadUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.ChatteringChecker
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.core.AppCache
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * The timeline page of the RecyclerView generation (Twitter, Mastodon and Misskey timelines extend
 * it): the list with its adapter and row taps, pull to refresh, the auto pager when the end comes
 * into view, the bottom toolbar's buttons, the unread position and the scroll position kept across
 * stops and restarts, and the first load from the database.
 */
abstract class LegacyTimelineFragment : PagerFragmentImpl(), LegacyTimelineFragmentInterface, BottomToolbarListener {

    /**
     * Scoped to this fragment by viewModels(), so it lives as long as the fragment and not the
     * activity; onCreate gives it the pager view model before the timeline view model is set up.
     */
    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()

    /**
     * Holds the row list, the load state, the unread index and the saved scroll position; these
     * outlive the view and the adapter, which onStop drops while this stays.
     */
    override val viewModel: LegacyTimelineFragmentViewModelImpl by viewModels()

    val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    /**
     * Used only by createTimelineAdapter, which asks it for a new adapter each time one is needed.
     */
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    val emojiHelper: EmojiHelper by inject()

    /**
     * Created on first use; pause, stop, destroy, task cancel and updated user ids are all
     * forwarded to it.
     */
    val sharedTimelineFragmentDelegate: SharedTimelineFragmentDelegate
        by lazy { SharedTimelineFragmentDelegate(this, viewModel) }

    /**
     * Holds the RecyclerView that prepareBindingAndRecyclerView assigns in onCreateView; adapter
     * creation, scroll listeners, pinch handling and scroll restore all reach the list through it.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Null before the first doResumeLogic and between onStop and the next resume; callers skip
     * their work when it is null, so changes made while stopped reach the screen through the full
     * rebuild on resume.
     */
    var mAdapter: TimelineAdapter? = null

    /**
     * Keyed by poll id; isShowPollsProgressResult answers false for any id that is absent.
     */
    val mShowPollsProgressResult: HashMap<Long, Boolean> by lazy { HashMap() }

    /**
     * These hooks receive the row data and its adapter position from the matching listener in
     * onClickRowListeners.
     */
    abstract fun onClickThumbnail(rowData: ListData, position: Int)

    abstract fun onClickReplyThumbnail(rowData: ListData, position: Int)

    open fun onRecyclerViewSpoilerButtonClickLogic(data: ListData, position: Int) {}

    abstract fun onClickLinkArea(rowData: ListData, position: Int)

    abstract fun onClickQuoteArea(statusData: ListData, position: Int)

    abstract fun onClickVoteArea(statusData: ListData, position: Int)

    /**
     * 行タップ処理
     */
    abstract fun onRecyclerViewItemClickLogic(listItem: ListData, view: View, position: Int)

    /**
     * 行長押し処理
     *
     * @return 処理したら true
     */
    abstract fun onRecyclerViewItemLongClickLogic(listItem: ListData, view: View, position: Int): Boolean

    /**
     * Long-press hooks return true when they handled the press; the listener passes that value
     * back as its own result.
     */
    abstract fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean

    /**
     * The third argument receives the pictureIndex from the picture long-press listener, not a row
     * position.
     */
    abstract fun onLongClickPicture(listData: ListData, position: Int, bindingAdapterPosition: Int): Boolean

    abstract fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean

    /**
     * Loads the older (or the missing) posts the pager row at position stands for.
     */
    abstract fun firePager(listData: ListData, position: Int)

    /** DBローダ初期化. DB未ロードのとき等に呼び出される */
    abstract fun startInitialDBLoader()
    abstract fun doStartInitialDBLoader()

    /**
     * Both pull-to-refresh and doReload end here; onViewCreated registers this fragment as
     * binding.refresh's listener.
     */
    abstract override fun onRefresh()

    /**
     * The caches a full reload drops; a service's timeline adds its own.
     */
    open fun clearServiceCache() {
        // An override that calls super still clears this app-wide cache as well as its own.
        AppCache.clearAllCache()
    }

    /**
     * Builds a TimelineAdapterConfig from the pane type and settings, creates an adapter over
     * viewModel.mStatusList and installs it on the RecyclerView. doResumeLogic calls it when
     * mAdapter is null or the list shows another adapter.
     */
    private fun createTimelineAdapter(activity: FragmentActivity) {
        val config = TimelineAdapterConfig()

        // The listeners object is built once per fragment, so each new adapter gets the same
        // callbacks; they read mAdapter at tap time, not at creation.
        config.onRowClickListeners = onClickRowListeners

        // Null when the pane has no tab-account screen name; then the follow/follower check below
        // matches only a missing target name.
        val tabAccountScreenName = pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
        config.myUserId = tabAccountId
        // Conversation and reply panes follow their own mute setting; every other pane always
        // applies mute.
        config.enableMute = when (paneType) {
            PaneType.TW_CONVERSATION, PaneType.TW_REPLY -> TPConfig.muteToReplyConversation.value
            else -> true
        }
        // onViewCreated copies this from the pane parameters; a later change goes through the
        // mediaOnlyModeUpdated observer and does not rebuild the adapter.
        config.mediaOnlyMode = viewModel.mMediaOnlyMode
        logger.dd { "viewModel.disableRetweets[${viewModel.disableRetweets.value}]" }
        // A null value counts as retweets shown.
        config.disableRetweets = viewModel.disableRetweets.value ?: false
        // Mutual-follow mark: plain search follows the search-result setting, user search and the
        // member-type lists always show it, the listed timelines follow the mutual-icon setting,
        // and any other pane keeps the config default.
        when (paneType) {
            PaneType.TW_SEARCH -> {
                config.showMutualFollowMark = TPConfig.showFollowCountOnSearchResult.value
            }

            PaneType.TW_SEARCH_USER -> {
                config.showMutualFollowMark = true
            }

            PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                // Shown only for the tab account's own lists. Example: tab account alice with
                // target bob leaves the default, while target alice or no target turns the mark
                // on.
                val targetScreenName = paneInfo.param.screenName
                if (targetScreenName == null || targetScreenName == tabAccountScreenName) {
                    config.showMutualFollowMark = true
                }
            }

            PaneType.TW_BLOCKS,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS,
            PaneType.TW_COLOR_LABEL_MEMBER,
            PaneType.TW_RT_USERS ->
                config.showMutualFollowMark = true

            PaneType.TW_CONVERSATION,
            PaneType.TW_REPLY,
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_USER_TWEET,
            PaneType.TW_LIST ->
                config.showMutualFollowMark = TPConfig.showMutualIcon.value
            else -> {
                // その他の種別では設定しない
            }
        }

        // フォロー数の表示
        when (paneType) {
            // Follow count: plain Twitter search follows the search-result setting, the listed
            // timeline, notification and conversation panes follow the timeline setting, and
            // others keep the config default.
            PaneType.TW_SEARCH ->
                config.showFollowCount = TPConfig.showFollowCountOnSearchResult.value

            PaneType.MST_SEARCH,
            PaneType.TW_REPLY,
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_USER_TWEET,
            PaneType.TW_LIST,
            PaneType.MKY_NOTIFICATIONS,
            PaneType.MKY_CONVERSATION,
            PaneType.MST_CONVERSATION,
            PaneType.MST_NOTIFICATIONS,
            PaneType.MST_DM_THREAD_LIST,
            PaneType.MST_REPLY,
            PaneType.MST_BOOKMARK,
            PaneType.MST_FAVORITE,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_USER_PINNED_TOOTS,
            PaneType.MST_LIST,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_HOME_TIMELINE ->
                config.showFollowCount = TPConfig.showFollowCountOnTL.value

            else -> { }
        }

        // adapter
        val adapter = timelineAdapterProvider.createTimelineAdapter(
            activity,
            this,
            tabAccountIdWIN,
            viewModel.mStatusList,
            config,
            logger,
            Theme.currentTheme,
        )
        // From here on the row listeners, the notify calls and the retweet and mute toggles all
        // act on this adapter.
        mAdapter = adapter
        // Image getters outlive adapter recreation. An existing one is re-pointed at the new
        // adapter instead of being rebuilt.
        config.mImageGetter = (imageGetter ?: EmojiImageGetterForRowAdapter(activity, adapter).also { imageGetter = it })
            .also { it.setAdapter(adapter) }
        // A second getter carries the reaction zoom rate, so the text getter's rate is left as it
        // is; it is kept across adapter rebuilds the same way.
        config.mImageGetterForEmojiReactions = (imageGetterForEmojiReaction
            ?: EmojiImageGetterForRowAdapter(activity, adapter).also { imageGetterForEmojiReaction = it })
            .also {
                it.setAdapter(adapter)
                it.emojiCustomZoomRate = 1.3636364f
            }
        sharedTimelineFragmentViewModel.setupRecyclerView(this)
        mRecyclerViewPresenter.mRecyclerView.adapter = adapter
        mRecyclerViewPresenter.setupFastScroller(view)
    }

    /**
     * The unlabelled lambdas are passed by position, so their order must match the parameter order
     * of TimelineAdapter.OnRowClickListeners.
     */
    private val onClickRowListeners = TimelineAdapter.OnRowClickListeners(
        onRowClick@{ _: ListData, position: Int, clickedView: View ->
            val adapter = mAdapter ?: return@onRowClick
            // A tap that the row checker flags as repeated is dropped, so a quick double tap runs
            // the row logic only once.
            if (mClickChatteringChecker.isChattering()) {
                logger.ii("連続タップ抑止")
                return@onRowClick // 抑止
            }
            // The row is read again from the adapter by position instead of being taken from the
            // first argument; a position past the end ends the tap with no action.
            val rowData = adapter.items.getOrNull(position) ?: return@onRowClick
            onRecyclerViewItemClickLogic(rowData, clickedView, position)
        },
        onRowLongClick@{ _: ListData, position: Int, clickedView: View ->
            val adapter = mAdapter
            if (adapter == null) {
                logger.e("adapter is null")
                // Returning false on these failures leaves the long press unhandled.
                return@onRowLongClick false
            }
            val data = adapter.items
            if (position >= data.size) {
                logger.e("out of index[$position]")
                return@onRowLongClick false
            }
            // The hook's boolean is returned as this listener's result.
            onRecyclerViewItemLongClickLogic(data[position], clickedView, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼CWボタンクリック")
            onRecyclerViewSpoilerButtonClickLogic(listData, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼サムネイルクリック [$position][${listData.type}]")
            onClickThumbnail(listData, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼サムネイル長押し [$position][${listData.type}]")
            onLongClickThumbnail(listData, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼返信先サムネイルクリック [$position][${listData.type}]")
            onClickReplyThumbnail(listData, position)
        },
        onClickPicture@{ _: View, listData: ListData, position: Int, pictureIndex: Int ->
            logger.ii("▼画像クリック [$position][${listData.type}][$pictureIndex]")
            // Picture taps use their own checker instance, so a picture tap right after a row tap
            // is not dropped by the row checker.
            if (mPictureChatteringChecker.isChattering()) {
                logger.ii("連続タップ抑止")
                return@onClickPicture // 抑止
            }
            // Opening media is done here and not in a subclass hook: a new MediaUrlPresenterImpl
            // opens the picture at pictureIndex of this row.
            MediaUrlPresenterImpl(mediaUrlDispatcher).openMediaOfListData(
                requireActivity(),
                this@LegacyTimelineFragment,
                listData,
                pictureIndex
            )
        },
        { _: View, listData: ListData, position: Int, pictureIndex: Int ->
            logger.ii("▼画像長押し [$position][${listData.type}]")
            onLongClickPicture(listData, position, pictureIndex)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼引用ツイートクリック [$position]")
            onClickQuoteArea(listData, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼アンケートエリアクリック [$position]")
            onClickVoteArea(listData, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼リンク先の画像と説明文エリアクリック [$position]")
            onClickLinkArea(listData, position)
        },
        { listData: ListData, position: Int ->
            logger.ii("▼リンク先の画像と説明文エリアの長押し [$position][${listData.type}]")
            onLongClickLinkArea(listData, position)
        }
    )

    /**
     * Null until the first createTimelineAdapter call, which creates it and then re-points it at
     * each later adapter.
     */
    private var imageGetter: EmojiImageGetterForRowAdapter? = null

    private var imageGetterForEmojiReaction: EmojiImageGetterForRowAdapter? = null

    /**
     * Called on every scroll event with the top row position, the number of visible rows and
     * whether the top row changed; the scroll time is stamped first, even while a load is running.
     */
    private fun onMainContentScrolled(firstVisibleItem: Int, visibleItemCount: Int, firstChanged: Boolean) {
        // 最終スクロール時刻を更新
        viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()

        // While the DB load is running or preparing, this returns before the unread index, reply
        // state, notification and read marks are touched.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            logger.dd { "onScroll, DBロード中なので未読位置を更新しない, dbLoadState[${viewModel.dbLoadState}]" }
            return
        }

        // 未読位置より上にスクロールしたら未読位置を更新する
        // The unread index only ever moves up. A negative value means no unread position.
        if (viewModel.mLastUnreadItemIndex >= 0 && viewModel.mLastUnreadItemIndex > firstVisibleItem) {
            logger.dd { "onScroll, 未読位置更新[$firstVisibleItem]" }
            // Example: the unread index is 12 and row 7 reaches the top, so the index and the
            // pane's unread count become 7; scrolling back so that row 10 is on top leaves them at
            // 7.
            viewModel.mLastUnreadItemIndex = firstVisibleItem
            mainActivityViewModel.setUnreadCount(paneInfo, firstVisibleItem)
        }

        // 返信タブなら未読を落とす
        if (paneType == PaneType.TW_REPLY || paneType == PaneType.MST_REPLY || paneType == PaneType.MKY_REPLY) {
            // This fires on every event with row 0 at the top, not only the first one, so false
            // may be emitted several times.
            if (firstVisibleItem == 0) {
                logger.dd { "onScroll, 返信タブで先頭までスクロールした" }
                viewLifecycleOwner.lifecycleScope.launch {
                    eventBus.emitNewReplyState(false)
                }
            }
        }

        // firstChanged limits this to the event where row 0 becomes the top, not every pixel
        // scrolled while it stays there.
        if (firstVisibleItem == 0 && firstChanged) {
            // 先頭表示時は新着通知を更新する
            updateNewTweetNotification()
        }

        // 表示した行を既読にする
        if (firstChanged && TPConfig.setReadAfterShown.value) {
            // Example: top row 5, 4 visible rows and 7 rows in all: rows 5 and 6 are marked, and
            // the loop stops at 7. A top of -1, which LinearLayoutManager reports when no row is
            // shown, stops the loop at once.
            val statusListSize = viewModel.statusListSize
            for (position in firstVisibleItem until firstVisibleItem + visibleItemCount) {
                if (position < 0 || position >= statusListSize) {
                    break
                }
                val data = viewModel.mStatusList[position]
                if (data.readStatus == ListData.ReadStatus.Unread) {
                    data.readStatus = ListData.ReadStatus.Read
                    logger.dd { "onScroll: 既読設定[$position]" }
                }
            }
        }
    }

    /**
     * Sets bottom-toolbar visibility from the scroll distance, in pixels, added up in one
     * direction; totalDiff is positive when scrolling down.
     */
    private fun onMainContentScrolledForToolbarAutoShow(
        firstVisibleItem: Int,
        totalDiff: Int,
        showAlways: Boolean
    ) {
        // Only the page shown in the pager acts, so scrolling in off-screen panes does not change
        // the activity's toolbar.
        if (!isCurrentFragment) {
            // Pagerで表示されていない場合は抜ける
            return
        }

        // リスト先頭付近、または末尾付近の場合は常に表示する
        if (firstVisibleItem <= 1 || showAlways) {
            fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            return
        }

        // Hysteresis: hiding needs the full sensitivity, showing needs only half of it in the other
        // direction.
        if (TPConfig.autoHideBottomToolbarWhenScrollingDown.value) {
            // Example with a sensitivity of 40 px and hide-on-scroll-down: a downward total over
            // 40 hides the toolbar, an upward total below -20 shows it, and anything in between
            // changes nothing.
            if (mBottomToolbarAutoHideSensitivity < totalDiff) {
                // 下スクロールで隠す
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
            } else if (totalDiff < -mBottomToolbarAutoHideSensitivity / 2) {
                // 上スクロールで表示
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            }
        } else {
            // With the opposite setting the roles swap: over half the sensitivity downward shows
            // the toolbar, and beyond the full sensitivity upward hides it.
            if (mBottomToolbarAutoHideSensitivity / 2 < totalDiff) {
                // 下スクロールで表示
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            } else if (totalDiff < -mBottomToolbarAutoHideSensitivity) {
                // 上スクロールで隠す
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
            }
        }
    }

    /**
     * setupDelayed reads this before it adds the scroll listener, so the listener never sees the
     * starting zero.
     */
    private var mBottomToolbarAutoHideSensitivity = 0

    private fun initBottomToolbarAutoHide() {
        // Reading resources throws IllegalStateException when the fragment is not attached;
        // setupDelayed catches it and stops the setup.
        mBottomToolbarAutoHideSensitivity = resources.getDimensionPixelSize(R.dimen.bottom_toolbar_auto_hide_sensitivity)
    }

    /**
     * The toolbar-hiding subclass reads mLastFirstVisibleItem before calling this onScrolled,
     * which overwrites it.
     */
    open inner class MyScrollListenerWithAutoPager : RecyclerView.OnScrollListener() {
        /**
         * Wall-clock time of the last firePager call; zero lets the first one fire.
         */
        private var mLastAutoPagerFired: Long = 0
        /**
         * Starting at -1 makes the first scroll event count as a change of top row.
         */
        var mLastFirstVisibleItem: Int = -1

        /**
         * 自動ページャを発動する
         *
         * @param firstVisibleItem      一番上に表示されているポジション
         * @param visibleItemCount      一画面に表示されている数
         */
        private fun fireAutoPager(firstVisibleItem: Int, visibleItemCount: Int) {
            // 連続発動禁止ガード
            if (System.currentTimeMillis() - mLastAutoPagerFired < 3000L) {
                logger.d("autopager canceled by time")
                return
            }

            if (mAdapter == null) {
                return
            }

            val statusListSize = viewModel.statusListSize
            // A list of one row or fewer has no second-to-last row to hold a pager.
            if (statusListSize <= 1) {
                return
            }
            // Fires only when the list end is less than 5 rows past the last visible row.
            if (!(firstVisibleItem <= statusListSize && statusListSize < firstVisibleItem + visibleItemCount + 5)) {
                // Example: 50 rows with row 40 on top and 8 visible: 50 < 40+8+5 = 53, so the
                // pager fires; with row 30 on top, 50 < 43 is false and it returns.
                return // 最終行付近を表示していないので抜ける
            }

            // Only the second-to-last row (the last is the spacer) is checked for a pager.
            val lastData = viewModel.mStatusList[statusListSize - 2]

            // 単数ツイート表示LoaderはPagerと同じ扱いとする
            if (!(lastData.type.isPager() || lastData.type == ListData.Type.ONE_STATUS_LOADER)) {
                return
            }

            logger.d("setOnScrollListener.fireAutoPager: found pager")
            if (!NetworkUtil.isNetworkAvailable()) {
                logger.i("autopager: ネットワーク未接続なのでオートページャキャンセル")
                return
            }
            // The time is stamped only after firePager, so each early return above leaves the 3000
            // ms guard as it was.
            firePager(lastData, statusListSize - 2)

            mLastAutoPagerFired = System.currentTimeMillis()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Precondition: the list uses a LinearLayoutManager or a subclass of it, or this cast
            // throws.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            // Both positions are inclusive, so rows 3 to 9 give 7.
            val visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1

            // 自動ページャ（読み込む）の発動
            if (TPConfig.useAutoPager.value && !pagerFragmentViewModel.isCurrentJobRunning()) {
                fireAutoPager(firstVisibleItem, visibleItemCount)
            }

            // Each dy goes to the detector that isFastScrolling reads.
            mScrollingSpeedDetector.add(dy)

            // Computed before mLastFirstVisibleItem is overwritten, so rows are marked read only
            // when the top row changes.
            val firstChanged = (mLastFirstVisibleItem != firstVisibleItem)

            onMainContentScrolled(firstVisibleItem, visibleItemCount, firstChanged)

            mLastFirstVisibleItem = firstVisibleItem
        }
    }

    /**
     * Adds toolbar auto-hide on top of the pager and unread handling; setupDelayed chooses it when
     * the auto-hide setting is on.
     */
    inner class MyScrollListenerWithAutoPagerToolbarAutoHide : MyScrollListenerWithAutoPager() {
        /**
         * The previous nonzero offset change within one top row; its sign tells whether the scroll
         * kept its direction.
         */
        private var mLastDiff = 0
        /**
         * Top edge, in pixels, of the first child at the previous event.
         */
        private var mLastOffset = 0
        /**
         * Total offset change since the last reversal; it is passed on as totalDiff.
         */
        private var mTotalScrollThisWay = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // 同じアイテム内でのスクロール位置移動だけで判定するので、上位の処理で先頭位置が
            // 更新される前に比較する
            val lastFirstVisibleItem = mLastFirstVisibleItem
            super.onScrolled(recyclerView, dx, dy)

            // リストが無い場合は動作させない
            val firstChild = recyclerView.getChildAt(0) ?: return
            val offset = firstChild.top
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1

            // Offsets are compared only while the top row stays the same; when the top row
            // changes, no decision is made and only the baseline offset moves.
            if (firstVisibleItem == lastFirstVisibleItem) {
                // Positive when the top child moved up, i.e. the list scrolled down.
                val totalDiff = mLastOffset - offset
                if (totalDiff == 0) {
                    return
                }

                // Movement in the same direction as the previous event accumulates. Any reversal
                // resets the total to 0.
                if (totalDiff < 0 && mLastDiff < 0 || 0 < totalDiff && 0 < mLastDiff) {
                    // 同じ方向に移動したときは加算
                    mTotalScrollThisWay += totalDiff
                } else {
                    // 逆に動いたらいったんリセット
                    mTotalScrollThisWay = 0
                }
                val adapter = recyclerView.adapter ?: return
                // 末尾付近では常に表示する
                val showAlways = !(firstVisibleItem + visibleItemCount < adapter.itemCount - 2)
                onMainContentScrolledForToolbarAutoShow(firstVisibleItem, mTotalScrollThisWay, showAlways)
                mLastDiff = totalDiff
            }
            // Updated on every event, including a top-row change, so the next comparison starts
            // from the new row's offset.
            mLastOffset = offset
        }
    }

    /**
     * Runs 100 ms after onViewCreated. The sensitivity is read before the scroll listener that
     * uses it is added, and a failed read returns before any scroll listener or observer is set
     * up.
     */
    private fun setupDelayed() {
        val start = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")
        val startupSeqMessage = "startupseq[{elapsed}ms]"
        logger.dWithElapsedTime("$startupSeqMessage LegacyTimelineFragment.setupDelayed start", C.sStartedAt)

        // ピンチイン/ピンチアウトのセットアップ
        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)

        try {
            // ボトムツールバーの自動隠し
            initBottomToolbarAutoHide()
        } catch (e: IllegalStateException) {
            logger.e(e)
            return
        }

        // The listener type is chosen once, from the setting at the time each view is created.
        mRecyclerViewPresenter.mRecyclerView.addOnScrollListener(
            if (TPConfig.autoHideBottomToolbar.value) {
                MyScrollListenerWithAutoPagerToolbarAutoHide()
            } else {
                MyScrollListenerWithAutoPager()
            }
        )

        // ViewModel イベント設定
        setViewModelEvents()
        logger.dWithElapsedTime("setupDelayed: done ---------------------------------------- [{elapsed}ms]", start)
    }

    /**
     * Called on each pager activation; the button is visible only on pane types for which
     * isUserListTypeWithLatestTweet holds.
     */
    private fun updateFloatingCommandButton() {
        val floatingCommandButton = binding.floatingCommandButton
        floatingCommandButton.visibility = if (paneType.isUserListTypeWithLatestTweet) {
            View.VISIBLE
        } else {
            View.GONE
        }
        logger.dd { "visibility[" + TkUtil.visibilityToText(floatingCommandButton.visibility) + "]" }
    }

    /**
     * Runs in the fragment's lifecycleScope, not the view's, so it can outlive the view; it ends
     * early when the activity is gone.
     */
    private fun updateNewTweetNotification() {
        lifecycleScope.launch {
            val mainAccountIdWIN = accountProvider.mainAccountIdWIN
            val accountIdWIN = paneInfo.accountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
            val tabKey = paneInfo.tabKey
            if (tabKey == null) {
                logger.dd { "一番上までスクロールした: タブキーなしは通知対象のタブになり得ないので除外" }
                return@launch
            }
            val tabId = tabDataStore.getTabId(accountIdWIN, tabKey)
            logger.dd { "一番上までスクロールした: TabKey[$tabKey], tabId[$tabId]" }

            // A tab key with no stored tab id skips the notification update.
            if (tabId != null) {
                NotificationDelegate(logger, activity ?: return@launch).updateNewTweetNotification(accountIdWIN, tabId)
            }
        }
    }

    /**
     * setupDelayed calls this each time a view is created, and subclasses may override it; every
     * LiveData observer here is bound to viewLifecycleOwner, so it detaches with the view.
     */
    @SuppressLint("NotifyDataSetChanged")
    open fun setViewModelEvents() {
        // doForceReloadEvent is observed by each timeline (its reload-choice dialog): a
        // SingleLiveEvent reaches only its first observer.
        viewModel.reloadEvent.observe(viewLifecycleOwner) {
            doReload()
        }
        // A null index redraws the whole list, and an index redraws only that row. With no adapter
        // the change is only logged; the rebuild on resume uses the current list anyway.
        viewModel.listDataChanged.observe(viewLifecycleOwner) { listDataIndex: Int? ->
            logger.dd { "listDataChanged updated[$listDataIndex]" }
            mAdapter?.apply {
                if (listDataIndex != null) {
                    notifyItemChanged(listDataIndex)
                } else {
                    notifyDataSetChanged()
                }
            } ?: logger.ww("adapter is null")
        }
        viewModel.listUpdatedIndexes.observe(viewLifecycleOwner) { listUpdatedIndexes: ArrayList<Int>? ->
            logger.dd { "listUpdatedIndexes updated[" + listUpdatedIndexes?.size + "]" }
            if (!listUpdatedIndexes.isNullOrEmpty()) {
                try {
                    // False means no visible row needed complementary rendering.
                    if (mAdapter?.notifyDataSetChangedWithComplementaryRendering(listUpdatedIndexes) == false) {
                        Toast.makeText(requireContext(), "補完不要(no visible item)", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                }
            }
        }
        viewModel.mediaOnlyModeUpdated.observe(viewLifecycleOwner) {
            logger.dd { "mediaOnlyMode updated: " + viewModel.mMediaOnlyMode }
            // The flag is written into the live adapter's config, then notifyListDataChanged asks
            // for the rows to be redrawn with it.
            mAdapter?.config?.mediaOnlyMode = viewModel.mMediaOnlyMode
            viewModel.notifyListDataChanged()
        }
        viewModel.updatedUserIds.observe(viewLifecycleOwner) { userIds ->
            sharedTimelineFragmentDelegate.onUpdatedUserIds(userIds, mAdapter)
        }

        // Set once now and again each time the view reaches RESUMED; repeatOnLifecycle cancels the
        // inner block when the state drops below RESUMED and runs it again on the next resume.
        sharedTimelineFragmentViewModel.setVideModelEvents(this)

        viewLifecycleOwner.lifecycleScope.launch {
            this@LegacyTimelineFragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                sharedTimelineFragmentViewModel.setVideModelEvents(this@LegacyTimelineFragment)
            }
        }
    }

    /**
     * Activity復帰処理のメイン実装
     *
     * @param restoreScrollPos スクロール位置を復元する
     */
    open fun doResumeLogic(restoreScrollPos: Boolean) {
        val startTime = System.currentTimeMillis()
        val activity = activity
        if (activity == null) {
            logger.ww("activity is null")
            return
        }
        logger.dd("■", "------------------------------${viewModel.logDumpText} resume[$restoreScrollPos]")

        // create adapter
        if (mAdapter == null ||
            (restoreScrollPos && mRecyclerViewPresenter.mRecyclerView.adapter != mAdapter)
        ) {
            // Reached when onStop dropped the adapter, or when a restoring resume (doResetAdapter,
            // or onStart after a stop) finds another adapter on the list.
            logger.dd { "createTimelineAdapter" }
            createTimelineAdapter(activity)
            mainActivityViewModel.notifyPagerDataSetChanged.call()
        }

        // Scroll position is restored only after the DB load has finished, because the list is
        // still changing while it runs.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            logger.dd { "スクロール位置復元 => DBLoaderが動作中なのでスクロール位置を復元しない[" + viewModel.dbLoadState + "]" }
        } else {
            // DBロードが終了しているときだけスクロール位置を復元する
            mRecyclerViewPresenter.restoreScrollPosForResume(
                viewModel.mLastRecyclerViewDataId?.did,
                viewModel.mLastRecyclerViewY,
                viewModel.mStatusList
            )

            // スクロール位置を復元したときだけフォーカスをViewPagerに戻す
            fennoRiaActivity?.requestViewPagerFocus()
        }

        // DBロードが未実行で一覧が空の場合はDBロードを実行する
        if (viewModel.dbLoadState.state == DBLoadState.State.NotYet && viewModel.statusListSize == 0) {
            logger.dd { "DBが未ロードのまま(未実行・未予約)なので復帰とみなし、DBローダを再実行する[${viewModel.dbLoadState}]" }
            // Only a list that is empty and has load state NotYet triggers this; a list with rows
            // or any other load state is left as it is.
            startInitialDBLoader()
        }

        logger.iiWithElapsedTime("done[{elapsed}ms]", startTime)
    }

    /**
     * With no adapter, retweets count as shown.
     */
    override fun isRetweetDisabled(): Boolean {
        return mAdapter?.config?.disableRetweets == true
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun disableRetweets(disabled: Boolean) {
        // Without an adapter this returns before the view model's flag is written, so nothing
        // changes.
        val adapter = mAdapter ?: return
        logger.dd { "set viewModel.disableRetweets[$disabled]" }
        viewModel.disableRetweets.value = disabled
        adapter.config.disableRetweets = disabled
        // The user-tweet pane clears its rows, resets the load state to NotYet and loads again;
        // other panes only redraw with the new flag.
        if (paneType == PaneType.TW_USER_TWEET) {
            // ユーザータイムラインは DBロード処理からやり直し
            viewModel.statusListOperator.clear()
            viewModel.dbLoadState.setNotYet()
            startInitialDBLoader()
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    override fun isMuteEnabled(): Boolean {
        // With no adapter, mute counts as enabled; only an explicit false in the config reports it
        // off.
        return mAdapter?.config?.enableMute != false
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun disableMute(disabled: Boolean) {
        val adapter = mAdapter ?: return
        // The config stores the opposite flag, so disableMute(true) sets enableMute to false.
        adapter.config.enableMute = !disabled
        adapter.notifyDataSetChanged()
    }

    override fun isVisibleFloatingCommandButton(): Boolean {
        return binding.floatingCommandButton.visibility == View.VISIBLE
    }

    /** DBLoader種別 */
    enum class DBLoaderType {
        TwitterGeneral,
        TwitterMessage,
        Mastodon,
        Misskey,
        UserTweets,
        /**
         * Used for any service type other than the three handled; restoreScrollPosition does
         * nothing for this type or for UserTweets.
         */
        None,
    }

    /**
     * The DB loader of the pane: the user tweets pane has its own; the other Twitter panes the
     * general one; the Mastodon and Misskey panes theirs.
     */
    val guessDBLoaderTypeByPaneType: DBLoaderType
        get() = when (paneType.serviceType) {
            ServiceType.Twitter -> when (paneType) {
                PaneType.TW_USER_TWEET -> DBLoaderType.UserTweets
                else -> DBLoaderType.TwitterGeneral
            }
            ServiceType.Mastodon -> DBLoaderType.Mastodon
            ServiceType.Misskey -> DBLoaderType.Misskey
            else -> DBLoaderType.None
        }

    /**
     * Reloads only when the swipe layout exists and is not already refreshing; with no layout, as
     * after onDestroyView, the comparison is false and nothing reloads.
     */
    override fun doReload() {
        // A refresh already in progress is never restarted.
        if (mSwipeRefreshLayout?.isRefreshing == false) {
            logger.dd { "start" }
            setSwipeRefreshLayoutRefreshing(true)
            onRefresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    /**
     * The reload runs in ForceReloadUseCase with this fragment; this method always returns true.
     */
    open fun doForceReload(): Boolean {
        ForceReloadUseCase(this).start()
        return true
    }

    /**
     * Functions other than these five return false, and search and reply also return false when
     * this pane cannot act on them.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.SEARCH -> onClickToolbarSearchButton()
            BottomToolbarFunction.REPLY -> onClickToolbarReplyButton()
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                pagerFragmentViewModel.scrollToTop()
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                pagerFragmentViewModel.scrollToBottom()
                true
            }
            else -> false
        }
    }

    override fun doCancelTask() {
        sharedTimelineFragmentDelegate.doCancelTask()
    }

    /**
     * Saves the current scroll info first, then resumes with restore on, so the adapter is rebuilt
     * if the list shows another one and the saved position is applied.
     */
    override fun doResetAdapter() {
        SaveScrollInfoUseCase(this, viewModel).saveScrollInfo(false)
        doResumeLogic(true)
    }

    val currentPositionListItem: ListData?
        get() = mRecyclerViewPresenter.currentPositionListItem(mAdapter)

    /**
     * Both launchers are registered in property initializers, that is before the fragment is
     * created, as registerForActivityResult requires; their results are ignored.
     */
    open val messageReplyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    val translationConfigLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override val isFastScrolling: Boolean
        get() = mScrollingSpeedDetector.isFastScrolling()

    var mScrollingSpeedDetector = ScrollingSpeedDetector()

    private val mClickChatteringChecker = ChatteringChecker(1000)
    private val mPictureChatteringChecker = ChatteringChecker(400)

    /**
     * Only one icon dialog is tracked; setting a new one replaces the reference without dismissing
     * the old one.
     */
    private var mCurrentIconDialog: IconAlertDialog? = null

    /**
     * Valid only from prepareBindingAndRecyclerView until onDestroyView; outside that span the !!
     * throws.
     */
    val binding get() = _binding!!

    private var _binding: FragmentTimelineBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("■", viewModel.logDumpText)

        val rootView = prepareBindingAndRecyclerView(inflater, container)

        // 検索エリアを隠す
        binding.searchAreaOpened.visibility = View.GONE
        binding.searchAreaClosed.visibility = View.GONE
        return rootView
    }

    /**
     * Assigns the swipe layout and the RecyclerView that later code reads, so it must run before
     * setupDelayed and doResumeLogic.
     */
    fun prepareBindingAndRecyclerView(inflater: LayoutInflater, parent: ViewGroup?): RelativeLayout {
        logger.dd { "prepare binding" }
        _binding = FragmentTimelineBinding.inflate(inflater, parent, false)
        val rootView = binding.root
        mSwipeRefreshLayout = binding.refresh
        mRecyclerViewPresenter.mRecyclerView = binding.list
        mRecyclerViewPresenter.setupRecyclerView(activity)
        mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(binding.refresh, activity)
        return rootView
    }

    /**
     * The view references are cleared before super; mAdapter is not touched, because onStop has
     * already cleared it.
     */
    override fun onDestroyView() {
        _binding = null
        mSwipeRefreshLayout = null
        super.onDestroyView()
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // A timeline pane turns off the activity's FAB when it becomes the current page.
        mainActivityViewModel.fabEnabled.value = false
    }

    override fun onActivatedOnViewPagerCompat() {
        // Activation stamps the same time that scrolling does.
        viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
        viewModel.tabChangedLogic(0, this)
        updateFloatingCommandButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd("■", viewModel.logDumpText)

        // Both pane flags go into the view model before the first load and before any adapter is
        // built, because createTimelineAdapter reads them.
        binding.refresh.setOnRefreshListener(this)

        // メディアのみ表示
        viewModel.mMediaOnlyMode = paneInfo.param.isUserTweetMediaTab

        // タブごとの「RT非表示」設定の読み込み
        viewModel.disableRetweets.value = paneInfo.param.retweetDisabled

        // 初回 DB ロード処理
        startInitialDBLoader()

        // 少し遅延してから残りのセットアップを行う
        launch {
            // The load starts at once, while the rest of the setup waits 100 ms, so scroll events
            // before then reach no listener.
            delay(100)
            setupDelayed()
        }
    }

    override val searchText: String?
        get() = when (paneType) {
            // Only search panes report text, and reading it needs the binding to exist.
            PaneType.MKY_SEARCH,
            PaneType.MST_SEARCH,
            PaneType.TW_SEARCH,
            PaneType.TW_SEARCH_USER,
            PaneType.MKY_SEARCH_USER,
            PaneType.MST_SEARCH_USER -> binding.searchEdit.text.toString()
            else -> null
        }

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        // While the search box has focus, keys are left to the box; otherwise T opens the composer
        // and the key counts as handled.
        if (binding.searchEdit.hasFocus()) {
            // 入力中の場合はキー操作を拾わない
            return false
        }

        return when (keyCode) {
            KeyEvent.KEYCODE_T -> {
                ComposeTweetOrTootUseCase(this).composeTweetOrToot()
                true
            }
            else -> false
        }
    }

    private fun onClickToolbarSearchButton(): Boolean {
        // 検索名なしの検索タブがあれば、そのタブを選択する
        val activity = fennoRiaActivity ?: return false
        // Picks the first Twitter search tab with no search name and switches to it 100 ms later;
        // with no such tab, or no activity, it returns false.
        for (i in 0 until activity.viewModel.getTabCount()) {
            val paneInfo = activity.viewModel.paneInfo(i)
            if (paneInfo.type == PaneType.TW_SEARCH && paneInfo.param.searchName == null) {
                // 少し待ってからタブを切り替える
                coroutineTarget.launch {
                    delay(100)
                    mainActivityViewModel.setCurrentTab(i)
                }
                return true
            }
        }
        return false
    }

    private fun onClickToolbarReplyButton(): Boolean {
        // 返信タブのみリロードする
        if (paneType == PaneType.TW_REPLY ||
            paneType == PaneType.MST_REPLY ||
            paneType == PaneType.MKY_REPLY
        ) {
            logger.d("▼onClickToolbarReplyButton: 返信ボタンによるリロード開始")
            doReload()
            return true
        }
        return false
    }

    /**
     * The reload button cancels a running job instead of reloading; otherwise it scrolls to the
     * top and loads the newer posts.
     */
    fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // 実行中Jobの終了
            doCancelTask()
        } else {
            logger.d("▼onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            pagerFragmentViewModel.scrollToTop()

            // アップデート実行
            doReload()
        }
        return true
    }

    override fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentIconDialog = dialog
    }

    override fun safeCloseCurrentDialog() {
        mCurrentIconDialog?.dismiss()
        mCurrentIconDialog = null
    }

    override fun onTextViewLongTapURL(url: String?, position: Int) {
        val fennoRiaActivity = fennoRiaActivity ?: return
        // A missing activity or URL ends the call with no action.
        url ?: return
        fennoRiaActivity.mainUseCaseProvider.showUrlSubMenu(fennoRiaActivity, url)
    }

    override fun onPause() {
        super.onPause()
        sharedTimelineFragmentDelegate.onPauseLogic()
    }

    override fun onDestroy() {
        // The delegate's cleanup runs before super.onDestroy.
        sharedTimelineFragmentDelegate.onDestroyLogic()
        super.onDestroy()
    }

    override fun onStart() {
        logger.dd("■", "------------------------------ ${viewModel.logDumpText}, stopped[$mStopped] ")

        // mStopped is read now, before the coroutine runs 10 ms later. It is true only on a start
        // after a stop, which triggers the scroll restore.
        val stopped = mStopped

        coroutineTarget.launch {
            // The resume logic runs 10 ms later, after super.onStart below has returned.
            delay(10)
            doResumeLogic(stopped)
        }
        super.onStart()
    }

    override fun restoreScrollPosition() {
        logger.dd { "start" }
        // Restores only when the DB load is Done and the loader type is TwitterGeneral, Mastodon
        // or Misskey; user tweets and other panes do nothing.
        if (viewModel.dbLoadState.state == DBLoadState.State.Done) {
            logger.dd { "DBLoader state OK: [${viewModel.dbLoadState}]" }
            when (guessDBLoaderTypeByPaneType) {
                DBLoaderType.TwitterGeneral,
                DBLoaderType.Mastodon,
                DBLoaderType.Misskey -> {
                    DBLoaderDelegate(viewModel, mainActivityViewModel, this).restoreInitialPositionFromDB()
                }
                else -> {
                    // noop
                }
            }
        } else {
            logger.ii("cancel by DBLoader Running [${viewModel.dbLoadState}]")
        }
        logger.dd { "done" }
    }

    override fun onStop() {
        super.onStop()
        sharedTimelineFragmentDelegate.onStopLogic()

        // The adapter is dropped on every stop, and doResumeLogic recreates it on the next start.
        mAdapter = null

        logger.dd { "バックグラウンドになるのでローディング表示を戻す" }
        // A refresh indicator still showing at stop is hidden; doReload checks this flag, so a
        // reload can start again after the restart.
        setSwipeRefreshLayoutRefreshing(false)

        logger.dd("■", "============================== done")
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    override fun onResume() {
        viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
        super.onResume()
    }

    /**
     * Asks the view model for a complementary redraw of just this row.
     */
    fun notifyPagerItemChanged(position: Int) {
        viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logger.ddWithElapsedTime("[{elapsed}ms] mStatusList[" + viewModel.statusListSize + "]", C.sStartedAt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("■", "start")
        // The shared view model is set up first because the timeline view model receives it in the
        // next call.
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)
        viewModel.onCreate(pagerFragmentViewModel, sharedTimelineFragmentViewModel, mainActivityViewModel)
        logger.dd("■", viewModel.logDumpText)
    }

    override fun currentPosition(view: View): Int {
        return mRecyclerViewPresenter.currentPosition(view)
    }

    override fun notifyItemChangedDirect(index: Int) {
        mAdapter?.notifyItemChanged(index)
    }

    override fun isSearchAndEmptyEdit(): Boolean {
        // True only on search panes with an empty box; non-search panes give null and so false.
        return searchText?.isEmpty() == true
    }

    fun isPinnedSearchTab(): Boolean = pagerFragmentViewModel.isPinnedSearchTab(mainActivityViewModel)

    /**
     * An id that is absent answers false.
     */
    override fun isShowPollsProgressResult(id: Long): Boolean {
        return mShowPollsProgressResult[id] ?: false
    }
}
