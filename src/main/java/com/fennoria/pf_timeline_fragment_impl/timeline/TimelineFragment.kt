/*
 * Hosts a paged timeline list and wires user taps, scrolling, toolbar buttons and lifecycle
 * callbacks to the timeline ViewModel and the adapter built for it. onCreateView inflates the
 * binding and prepares the RecyclerView. onViewCreated starts the first DB load and, about 100 ms
 * later, adds the scroll listeners and ViewModel observers. Each onStart schedules doResumeLogic.
 * That call rebuilds the adapter when onStop has cleared it, then restores the scroll position
 * unless a DB load is still running. Scroll callbacks update unread and read state, trigger the
 * auto pager near the end of the list, and show or hide the bottom toolbar.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.C
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.MessageDataStore
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.databinding.FragmentTimelineBinding
import com.fennoria.pf_timeline_fragment_impl.presenter.MediaUrlPresenterImpl
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.pf_timeline_fragment_impl.usecase.ComposeTweetOrTootUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.ForceReloadUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.SaveScrollInfoUseCase
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.ChatteringChecker
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.ktx.constructPermissionsRequest

import twitter4j.EntitySupport
import twitter4j.User

/**
 * Subclasses supply the tap handlers, the pager trigger, the DB loaders and onRefresh. This class
 * owns the adapter, the binding, the scroll listeners and the lifecycle order in which they are
 * created and cleared.
 */
abstract class TimelineFragment : PagerFragmentImpl(), TimelineFragmentInterface, BottomToolbarListener {
    /**
     * The factory receives the application and this fragment as the saved-state owner, so the
     * ViewModel can use state saved with this fragment.
     */
    override val viewModel: TimelineFragmentViewModelImpl by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    /**
     * Each data store is injected with this fragment's logger as its constructor parameter.
     */
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    val messageDataStore: MessageDataStore by inject { parametersOf(logger) }
    /**
     * Builds a new TimelineAdapter whenever createTimelineAdapter runs, which happens again after
     * each onStop clears mAdapter.
     */
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    val tweetComplementaryDataFetcher: TweetComplementaryDataFetcher by inject()

    /**
     * viewModels() without an owner scopes this ViewModel to this fragment, not to the activity.
     */
    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()

    /**
     * Lazy because it needs both this fragment and the ViewModel; it first takes effect when
     * doCancelTask or a pause, stop or destroy callback reaches it.
     */
    val sharedTimelineFragmentDelegate: SharedTimelineFragmentDelegate
        by lazy { SharedTimelineFragmentDelegate(this, viewModel) }

    /**
     * The RecyclerView is not ready at construction; prepareBindingAndRecyclerView assigns it to
     * this presenter when the view is inflated.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Null before the first resume and again after every onStop, so every reader must handle null;
     * doResumeLogic recreates it when it is null.
     */
    var mAdapter: TimelineAdapter? = null

    /**
     * Keyed by status id; isShowPollsProgressResult reads it and treats a missing key as false.
     */
    val mShowPollsProgressResult: HashMap<Long, Boolean> by lazy { HashMap() }

    /**
     * Runs saveImageOrVideo only once the storage permission is granted. Otherwise the request
     * shows a rationale dialog, logs a denial, or sends the user to the app settings.
     */
    fun saveImageOrVideoWithCheck(imageUrl: String, entitySupport: EntitySupport) {
        constructPermissionsRequest(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            onShowRationale = { request -> showRationaleForExternalStorage(request) },
            onPermissionDenied = { showDeniedForExternalStorage() },
            onNeverAskAgain = { showNeverAskForExternalStorage() },
            requiresPermission = { saveImageOrVideo(entitySupport, this, imageUrl) }
        ).launch()
    }

    /**
     * OK resumes the pending permission request and Cancel abandons it, so one of the two must run
     * for the request to finish.
     */
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        logger.ii("rationale storage permission")
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(R.string.common_cancel) { _, _ ->
                request.cancel()
            }
            .show()
    }

    /**
     * A plain denial is only logged; no UI is shown, so the save request simply does not happen.
     */
    fun showDeniedForExternalStorage() {
        logger.ww("External storage permission denied")
    }

    /**
     * Used when the system will no longer ask, so the only way to grant the permission is the
     * app's settings page.
     */
    fun showNeverAskForExternalStorage() {
        logger.ww("External storage permission denied (never ask)")
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings)
        // Not cancelable, so the only way out is OK, which opens the application details settings
        // screen.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.common_ok) { _: DialogInterface, _: Int ->
            startActivity(SharedUtil.createApplicationDetailsSettingsOpenIntent(requireActivity()))
        }
        builder.show()
    }

    /**
     * Wired to the thumbnail-tap slot of onClickRowListeners; position is the adapter row index.
     */
    abstract fun onClickThumbnail(rowData: ListData, position: Int)

    /**
     * Empty by default, so spoiler-button taps do nothing unless a subclass overrides this.
     */
    open fun onRecyclerViewSpoilerButtonClickLogic(data: ListData, position: Int) {}

    abstract fun onClickLinkArea(rowData: ListData, position: Int)

    abstract fun onClickQuoteArea(rowData: ListData, position: Int)

    abstract fun onClickVoteArea(rowData: ListData, position: Int)

    /**
     * 行タップ処理
     *
     * @param rowData 選択した行の[ListData]
     * @param targetView タップされた[View]
     * @param position 選択した行
     */
    abstract fun onRecyclerViewItemClickLogic(rowData: ListData, targetView: View, position: Int)

    /**
     * 行長押し処理
     *
     * @param rowData 選択した行の[ListData]
     * @param targetView 長押しされた[View]
     * @param position 選択した行
     * @return 処理したら true
     */
    abstract fun onRecyclerViewItemLongClickLogic(
        rowData: ListData,
        targetView: View,
        position: Int
    ): Boolean

    abstract fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean

    abstract fun onLongClickPicture(rowData: ListData, position: Int, pictureIndex: Int): Boolean

    abstract fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean

    /**
     * Builds a fresh TimelineAdapterConfig on every call from the pane type, user settings and
     * ViewModel flags, then replaces mAdapter and attaches it to the RecyclerView. Image getters
     * are kept across calls and pointed at the new adapter.
     */
    private fun createTimelineAdapter(activity: ComponentActivity) {
        val config = TimelineAdapterConfig()

        config.setOnRowClickListeners(onClickRowListeners)

        // The screen name is read only to compare against a follow or follower pane's target, so
        // that the mutual-follow mark appears on the tab owner's own lists.
        val tabAccount = pagerFragmentViewModel.tabAccountScreenNameWIN
        val tabAccountScreenName = tabAccount?.screenName
        config.setMyUserId(tabAccountId)
        // Conversation and reply panes follow the reply-mute setting, and DM panes follow the
        // message-mute setting. Every other pane always applies mute.
        when (paneType) {
            PaneType.TW_CONVERSATION, PaneType.TW_REPLY ->
                config.setEnableMute(TPConfig.muteToReplyConversation.value)

            PaneType.TW_DM_EVENT, PaneType.TW_DM_EVENT_THREAD, PaneType.TW_DM_EVENT_THREAD_LIST ->
                config.setEnableMute(TPConfig.muteToMessages.value)

            else -> config.setEnableMute(true)
        }
        // The media-only and retweet flags are set in onViewCreated and by disableRetweets, so a
        // rebuilt adapter keeps the current choices; a null retweet flag counts as false.
        config.setMediaOnlyMode(viewModel.mMediaOnlyMode)
        logger.dd("viewModel.disableRetweets[${viewModel.disableRetweets.value}]")
        config.setDisableRetweets(viewModel.disableRetweets.value ?: false)
        // Pane types not listed here leave the mutual-follow mark at the config's default.
        when (paneType) {
            PaneType.TW_SEARCH -> {
                config.setShowMutualFollowMark(TPConfig.showFollowCountOnSearchResult.value)
            }

            PaneType.TW_SEARCH_USER -> {
                config.setShowMutualFollowMark(true)
            }

            // For example, a follower pane whose parameter names another account gets no mark,
            // while one with no screen name or the tab owner's name does.
            PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                // 対象ユーザの指定なし、または自分の場合のみ表示する
                val targetScreenName = paneInfo.param.screenName
                if (targetScreenName == null || targetScreenName == tabAccountScreenName) {
                    config.setShowMutualFollowMark(true)
                }
            }

            PaneType.TW_BLOCKS,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS,
            PaneType.TW_COLOR_LABEL_MEMBER,
            PaneType.TW_RT_USERS ->
                config.setShowMutualFollowMark(true)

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
                config.setShowMutualFollowMark(TPConfig.showMutualIcon.value)
            else -> {
                // その他の種別では設定しない
            }
        }

        // フォロー数の表示
        when (paneType) {
            PaneType.TW_SEARCH ->
                config.setShowFollowCount(TPConfig.showFollowCountOnSearchResult.value)

            // Only these pane types follow the timeline follow-count setting; search follows the
            // search-result setting, and all others keep the default.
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
                config.setShowFollowCount(TPConfig.showFollowCountOnTL.value)

            else -> { }
        }

        // adapter
        FragmentUtil.unregisterFastScroller(mAdapter, view, logger)
        // The fast scroller was detached from the old adapter just above, before mAdapter is
        // replaced, so it is not left tied to an adapter that is about to be dropped.
        mAdapter = timelineAdapterProvider.createTimelineAdapter(
            activity,
            this,
            tabAccountIdWIN,
            viewModel.mStatusList,
            config,
            logger,
            Theme.getCurrentTheme(),
            tweetComplementaryDataFetcher = tweetComplementaryDataFetcher,
        )
        // Creates the emoji getter on first use and stores it; on later rebuilds it calls
        // setAdapter so the existing getter redraws through the new adapter. The result is placed
        // on the same config that was passed to the adapter.
        imageGetter
            .let { imageGetter ->
                if (imageGetter == null) {
                    EmojiImageGetterForRowAdapter(requireActivity(), mAdapter!!)
                        .also { this.imageGetter = it }
                } else {
                    imageGetter.setAdapter(mAdapter!!)
                    imageGetter
                }
            }.let { imageGetter ->
                config.setMImageGetter(imageGetter)
            }
        // The same reuse rule applies to the getter for emoji reactions, which also gets a custom
        // zoom rate before being placed on the config.
        imageGetterForEmojiReaction
            .let {
                if (it == null) {
                    EmojiImageGetterForRowAdapter(requireActivity(), mAdapter!!)
                        .also { imageGetterForEmojiReaction = it }
                } else {
                    it.setAdapter(mAdapter!!)
                    it
                }
            }.let {
                it?.setEmojiCustomZoomRate(1.3636364f)
                config.setMImageGetterForEmojiReactions(it)
            }
        // The shared ViewModel sets up the RecyclerView before the adapter is attached; the fast
        // scroller is set up last, once the adapter is in place.
        sharedTimelineFragmentViewModel.setupRecyclerView(this)
        mRecyclerViewPresenter.mRecyclerView.adapter = mAdapter
        mRecyclerViewPresenter.setupFastScroller(view)
    }

    /**
     * The arguments are positional, so the order of these lambdas decides which row event each one
     * handles; reordering them would route taps to the wrong handler.
     */
    private val onClickRowListeners = TimelineAdapter.OnRowClickListeners(
        onRowClick@{ _: ListData, position: Int, clickedView: View ->
            mAdapter ?: return@onRowClick
            // Within the checker's window, repeated row taps are dropped so one tap cannot open
            // the same row twice.
            if (mClickChatteringChecker.isChattering()) {
                logger.ii("連続タップ抑止")
                return@onRowClick // 抑止
            }
            // The row is read again from the adapter by position, and the ListData passed to the
            // callback is ignored.
            val rowData = mAdapter!!.items[position]
            onRecyclerViewItemClickLogic(rowData, clickedView, position)
        },
        onRowLongClick@{ _: ListData, position: Int, clickedView: View ->
            val adapter = mAdapter
            // A long press that arrives after onStop has cleared the adapter returns false, so the
            // event is reported as not handled.
            if (adapter == null) {
                logger.e("adapter is null")
                return@onRowLongClick false
            }
            val data = adapter.items
            // A position at or beyond the adapter's size is rejected with false instead of
            // indexing out of range.
            if (position >= data.size) {
                logger.e("out of index[$position]")
                return@onRowLongClick false
            }
            val rowData = data[position]
            onRecyclerViewItemLongClickLogic(rowData, clickedView, position)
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
        onClickReplyThumbnail@{ listData: ListData, position: Int ->
            logger.ii("▼返信先サムネイルクリック [$position][${listData.type}]")
            // Only STATUS rows carry a reply target; every other row type ignores this tap.
            val listDataType = listData.type
            if (listDataType == ListData.Type.STATUS) {
                val statusData = listData.castAs(StatusListData::class.java)
                // For a retweet, the reply target is read from the retweeted status, not from the
                // wrapper.
                val status = statusData.status ?: return@onClickReplyThumbnail
                val inReplyToScreenName =
                        status.retweetedStatusOrStatus.inReplyToScreenName
                // A user is looked up only when the setting is on and a reply screen name exists.
                // The lookup uses only the in-memory cache, so a user not cached there opens
                // nothing.
                val user: User? = if (TPConfig.showReplyUserThumbnail.value && !inReplyToScreenName.isNullOrEmpty()) {
                    DBCache.sUserCacheByScreenName.get(ScreenName(inReplyToScreenName))
                } else {
                    logger.w("onClickReplyThumbnail, but not found in memory cache[$inReplyToScreenName]")
                    null
                }
                // Opens the reply target's user timeline through the main activity presenter.
                user?.let {
                    DBCache.sUserCacheByScreenName.put(ScreenName(user.screenName), user)
                    LaunchTwMainActivityPresenter(fennoRiaActivity!!)
                        .showUserTimelineIn(
                            ScreenName(user.screenName),
                            true,
                        )
                }
            }
        },
        onClickPicture@{ _: View, listData: ListData, position: Int, pictureIndex: Int ->
            logger.ii("▼画像クリック [$position][${listData.type}][$pictureIndex]")
            // Picture taps use their own checker, so a recent row tap does not block an image tap.
            if (mPictureChatteringChecker.isChattering()) {
                logger.ii("連続タップ抑止")
                return@onClickPicture // 抑止
            }
            // Media opening goes through the dispatcher-backed presenter with the tapped picture
            // index; long presses go to onLongClickPicture.
            MediaUrlPresenterImpl(mediaUrlDispatcher).openMediaOfListData(
                requireActivity(),
                this@TimelineFragment,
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
     * Called by the auto pager with the second-to-last row and its index, which must be a pager or
     * single-status loader row.
     */
    abstract fun firePager(lastData: ListData, position: Int)

    /**
     * Kept across adapter rebuilds so emoji images are not recreated each time;
     * createTimelineAdapter fills these getters.
     */
    private var imageGetter: EmojiImageGetterForRowAdapter? = null

    private var imageGetterForEmojiReaction: EmojiImageGetterForRowAdapter? = null

    /**
     * Runs on every scroll event. It stamps the last-scroll time, lowers the unread index, clears
     * the reply badge at the top, refreshes notifications when the top row becomes visible, and
     * marks shown rows read.
     */
    private fun onMainContentScrolled(firstVisibleItem: Int, visibleItemCount: Int, firstChanged: Boolean) {
        // 最終スクロール時刻を更新
        viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()

        // While a DB load is running or queued, the list is being refilled, so the unread position
        // and read flags are left alone.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            logger.dd("onScroll, DBロード中なので未読位置を更新しない, dbLoadState[${viewModel.dbLoadState}]")
            return
        }

        // 未読位置より上にスクロールしたら未読位置を更新する
        if (viewModel.mLastUnreadItemIndex >= 0) {
            // The unread index only ever moves up. For example, with the index at 12 and the first
            // visible row now 7, the index becomes 7 and the unread count shown for this pane is
            // set to 7.
            if (viewModel.mLastUnreadItemIndex > firstVisibleItem) {
                logger.dd("onScroll, 未読位置更新[$firstVisibleItem]")
                viewModel.mLastUnreadItemIndex = firstVisibleItem
                mainActivityViewModel.setUnreadCount(paneInfo, firstVisibleItem)
            }
        }

        // 返信タブなら未読を落とす
        if (paneType == PaneType.TW_REPLY || paneType == PaneType.MST_REPLY || paneType == PaneType.MKY_REPLY) {
            // Reaching row 0 on a reply tab emits a "no new reply" state; the emit runs in the
            // view lifecycle scope, so it stops if the view is destroyed.
            if (firstVisibleItem == 0) {
                logger.dd("onScroll, 返信タブで先頭までスクロールした")
                viewLifecycleOwner.lifecycleScope.launch {
                    eventBus.emitNewReplyState(false)
                }
            }
        }

        // Only fires when the top row has just become first, not on every small scroll while row 0
        // is showing.
        if (firstVisibleItem == 0 && firstChanged) {
            // 先頭表示時は新着通知を更新する
            updateNewTweetNotification()
        }

        // 表示した行を既読にする
        if (firstChanged && TPConfig.setReadAfterShown.value) {
            // Marks rows first through first+visibleCount-1 as read. For example, first 3 and
            // count 4 covers rows 3 to 6, and the loop stops early at a negative index or one past
            // the list end.
            val statusListSize = viewModel.statusListSize
            for (position in firstVisibleItem until firstVisibleItem + visibleItemCount) {
                if (position < 0 || position >= statusListSize) {
                    break
                }
                val data = viewModel.mStatusList[position]
                // Only Unread rows change, so rows in any other read state keep it.
                if (data.readStatus == ListData.ReadStatus.Unread) {
                    data.readStatus = ListData.ReadStatus.Read
                    logger.dd("onScroll: 既読設定[$position]")
                }
            }
        }
    }

    /**
     * totalDiff is the distance scrolled in one direction, positive for scrolling down. The
     * toolbar is hidden or shown only when that distance passes a threshold tied to the
     * sensitivity.
     */
    private fun onMainContentScrolledForToolbarAutoShow(
        firstVisibleItem: Int,
        totalDiff: Int,
        showAlways: Boolean
    ) {
        // Tabs not currently shown in the pager must not change the shared toolbar.
        if (!isCurrentFragment) {
            // Pagerで表示されていない場合は抜ける
            return
        }

        // リスト先頭付近、または末尾付近の場合は常に表示する
        if (firstVisibleItem <= 1 || showAlways) {
            fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            return
        }

        // With auto-hide on scroll-down and a sensitivity of 100 px, 120 px of downward scroll
        // hides the toolbar and 60 px of upward scroll shows it. Between those values nothing
        // changes, which leaves a dead zone.
        if (TPConfig.autoHideBottomToolbarWhenScrollingDown.value) {
            if (mBottomToolbarAutoHideSensitivity < totalDiff) {
                // 下スクロールで隠す
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
            } else if (totalDiff < -mBottomToolbarAutoHideSensitivity / 2) {
                // 上スクロールで表示
                fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
            }
        } else {
            // With the setting off, the directions swap: with a sensitivity of 100, 60 px down
            // shows the toolbar and 120 px up hides it.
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
     * Zero until initBottomToolbarAutoHide reads the dimension in setupDelayed. Before then any
     * nonzero scroll distance would pass the thresholds.
     */
    private var mBottomToolbarAutoHideSensitivity = 0

    private fun initBottomToolbarAutoHide() {
        mBottomToolbarAutoHideSensitivity = resources.getDimensionPixelSize(R.dimen.bottom_toolbar_auto_hide_sensitivity)
    }

    /**
     * Open so the toolbar auto-hide listener can extend it; this base listener handles the auto
     * pager, scroll speed and the unread and read updates.
     */
    open inner class MyScrollListenerWithAutoPager : RecyclerView.OnScrollListener() {
        /**
         * Time of the last auto pager firing; fireAutoPager ignores calls within 3000 ms of it.
         */
        private var mLastAutoPagerFired: Long = 0
        /**
         * Starts at -1, so the first scroll event always counts as a change of the first visible
         * row.
         */
        var mLastFirstVisibleItem: Int = -1

        /**
         * 自動ページャを発動する
         *
         * @param firstVisibleItem      一番上に表示されているポジション
         * @param visibleItemCount      一画面に表示されている数
         */
        private fun fireAutoPager(
            firstVisibleItem: Int,
            visibleItemCount: Int
        ) {
            // 連続発動禁止ガード
            if (System.currentTimeMillis() - mLastAutoPagerFired < 3000L) {
                logger.d("autopager canceled by time")
                return
            }

            // No adapter after onStop means no list to page.
            if (mAdapter == null) {
                return
            }

            val statusListSize = viewModel.statusListSize
            // A list of zero or one rows has no second-to-last row to page from.
            if (statusListSize <= 1) {
                return
            }
            // Fires only when the list end is within 5 rows of the visible window. For example,
            // with 50 rows, first 40 and count 8: 50 < 53 passes. With first 30: 50 < 43 fails.
            if (!(firstVisibleItem <= statusListSize && statusListSize < firstVisibleItem + visibleItemCount + 5)) {
                return // 最終行付近を表示していないので抜ける
            }

            // The pager row is expected at size-2, not at the last index, and that index is what
            // firePager receives.
            val lastData = viewModel.mStatusList[statusListSize - 2]

            // 単数ツイート表示LoaderはPagerと同じ扱いとする
            if (!(lastData.type.isPager() || lastData.type == ListData.Type.ONE_STATUS_LOADER)) {
                return
            }

            logger.d("setOnScrollListener.fireAutoPager: found pager")
            // Without a network connection the pager is skipped, and the time stamp is not
            // updated, so the next scroll can try again at once.
            if (NetworkUtil.isNetworkAvailable(activity).not()) {
                logger.i("autopager: ネットワーク未接続なのでオートページャキャンセル")
                return
            }
            firePager(lastData, statusListSize - 2)

            // The stamp is set only after firePager, so skipped attempts do not start the 3000 ms
            // guard.
            mLastAutoPagerFired = System.currentTimeMillis()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Assumes a LinearLayoutManager; any other layout manager would make this cast throw.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // リストのスクロール時に呼ばれる
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            // An empty list gives NO_POSITION (-1) for both first and last, so the count becomes
            // 1. onMainContentScrolled's loop stops at once because the index is negative.
            val visibleItemCount =
                layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1

            // 自動ページャ（読み込む）の発動
            if (TPConfig.useAutoPager.value && !pagerFragmentViewModel.isCurrentJobRunning) {
                // Skipped while a pager job is already running, so scrolling cannot stack page
                // loads.
                fireAutoPager(firstVisibleItem, visibleItemCount)
            }

            // Each vertical delta feeds the speed detector that isFastScrolling reads.
            mScrollingSpeedDetector.add(dy)

            // The change flag is computed before mLastFirstVisibleItem is updated below; updating
            // it first would always give false.
            val firstChanged = (mLastFirstVisibleItem != firstVisibleItem)

            onMainContentScrolled(firstVisibleItem, visibleItemCount, firstChanged)

            if (mLastFirstVisibleItem != firstVisibleItem) {
                mLastFirstVisibleItem = firstVisibleItem
            }
        }
    }

    /**
     * Chosen instead of the base listener when the toolbar auto-hide setting is on; it adds
     * toolbar handling on top of the base behavior.
     */
    inner class MyScrollListenerWithAutoPagerToolbarAutoHide : MyScrollListenerWithAutoPager() {
        /**
         * Sign of the last nonzero step, used to tell whether the direction has reversed.
         */
        private var mLastDiff = 0
        /**
         * Top pixel of the first child at the last event, compared with the current top to get the
         * scroll step.
         */
        private var mLastOffset = 0
        /**
         * Running total of consecutive steps in one direction; it returns to 0 when the direction
         * flips.
         */
        private var mTotalScrollThisWay = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Compared before the base call updates the first visible row.
            val lastFirstVisibleItem = mLastFirstVisibleItem
            super.onScrolled(recyclerView, dx, dy)

            // リストが無い場合は動作させない
            if (recyclerView.childCount >= 1 && recyclerView.getChildAt(0) != null) {
                // The top of the first child, which goes negative as the row scrolls out above the
                // list.
                val offset = recyclerView.getChildAt(0).top
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                val visibleItemCount =
                    layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1

                // 同じアイテム内でのスクロール位置移動だけで判定
                val firstChanged = firstVisibleItem == lastFirstVisibleItem
                // The step is measured only while the same row stays first; a new first row would
                // make the offsets incomparable. The offset is still recorded below for the next
                // event.
                if (firstChanged) {
                    // A last top of -10 and a current top of -40 give a step of 30, which means a
                    // downward scroll.
                    val totalDiff = mLastOffset - offset
                    // A zero step returns early, before the offset is recorded, so mLastOffset
                    // keeps its old value.
                    if (totalDiff == 0) {
                        return
                    }

                    // Same-sign steps add up, for example 30 then 25 gives 55. A reversal resets
                    // the total to 0 instead of starting it at the new step.
                    if (totalDiff < 0 && mLastDiff < 0 || 0 < totalDiff && 0 < mLastDiff) {
                        // 同じ方向に移動したときは加算
                        mTotalScrollThisWay += totalDiff
                    } else {
                        // 逆に動いたらいったんリセット
                        mTotalScrollThisWay = 0
                    }
                    // showAlways is true when the window reaches within 2 rows of the end. For
                    // example, with 20 items, first 15 and count 4: 19 < 18 fails, so the toolbar
                    // stays visible.
                    val adapter = recyclerView.adapter ?: return
                    // 末尾付近では常に表示する
                    val showAlways = !(firstVisibleItem + visibleItemCount < adapter.itemCount - 2)
                    onMainContentScrolledForToolbarAutoShow(
                        firstVisibleItem,
                        mTotalScrollThisWay,
                        showAlways
                    )
                    // Stored only for nonzero steps, so the direction test above always compares
                    // against a real move.
                    mLastDiff = totalDiff
                }
                mLastOffset = offset
            }
        }
    }

    /**
     * Runs about 100 ms after onViewCreated. It adds the pinch handler, reads the auto-hide
     * sensitivity, attaches one scroll listener and then registers the ViewModel observers.
     */
    private fun setupDelayed() {
        val start = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")
        val startupSeqMessage = "startupseq[{elapsed}ms]"
        logger.dWithElapsedTime("$startupSeqMessage TimelineFragment.setupDelayed start", C.sStartedAt)

        // region ピンチイン/ピンチアウトのセットアップ
        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)
        logger.dWithElapsedTime("$startupSeqMessage pinch in/out setup", C.sStartedAt)
        // endregion pinch


        try {
            // region ボトムツールバーの自動隠し
            initBottomToolbarAutoHide()
        } catch (e: IllegalStateException) {
            logger.e(e)
            return
        }

        // Only one of the two listeners is added, chosen by the setting at setup time; changing
        // the setting later does not swap the listener for this view.
        mRecyclerViewPresenter.mRecyclerView.addOnScrollListener(
            if (TPConfig.autoHideBottomToolbar.value) {
                MyScrollListenerWithAutoPagerToolbarAutoHide()
            } else {
                MyScrollListenerWithAutoPager()
            }
        )
        logger.dWithElapsedTime("$startupSeqMessage set auto pager", C.sStartedAt)
        // endregion ボトムツールバーの自動隠し

        // region ViewModel イベント設定
        setViewModelEvents()
        logger.dWithElapsedTime("$startupSeqMessage set view model events", C.sStartedAt)
        // endregion ViewModel イベント設定
        logger.dWithElapsedTime("setupDelayed: done ---------------------------------------- [{elapsed}ms]", start)
        logger.iWithElapsedTime("$startupSeqMessage TimelineFragment.setupDelayed done", C.sStartedAt)
    }

    /**
     * Shown only for pane types that isUserListTypeWithLatestTweet accepts; called whenever this
     * tab becomes active in the pager.
     */
    private fun updateFloatingCommandButton() {
        val floatingCommandButton = binding.floatingCommandButton
        floatingCommandButton.visibility = if (paneType.isUserListTypeWithLatestTweet()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        logger.dd("visibility[" + TkUtil.visibilityToText(floatingCommandButton.visibility) + "]")
    }

    /**
     * Runs in a coroutine because the main account and tab id lookups may suspend; it only
     * refreshes the new-tweet notification for a tab that has a stored id.
     */
    private fun updateNewTweetNotification() {
        lifecycleScope.launch {
            val mainAccountIdWIN = accountProvider.getMainAccountIdWIN()
            // A pane without its own account falls back to the main account.
            val accountIdWIN = paneInfo.accountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
            val tabKey = paneInfo.tabKey
            // Tabs with no tab key cannot be notification targets, so nothing is looked up.
            if (tabKey == null) {
                logger.dd("一番上までスクロールした: タブキーなしは通知対象のタブになり得ないので除外")
                return@launch
            }
            val tabId = tabDataStore.getTabId(accountIdWIN, tabKey)
            logger.dd("一番上までスクロールした: TabKey[$tabKey], tabId[$tabId]")

            // A missing tab id or a detached activity ends the coroutine without touching
            // notifications.
            if (tabId != null) {
                NotificationDelegate(logger, activity ?: return@launch).updateNewTweetNotification(
                    accountIdWIN,
                    tabId,
                )
            }
        }
    }

    /**
     * Registers the observers against the view lifecycle, so they stop when the view is destroyed.
     * Removal events shrink the list; the reload, change and media events redraw it.
     */
    @SuppressLint("NotifyDataSetChanged")
    open fun setViewModelEvents() {
        // お気に入り削除通知(TW_LIKE)
        if (paneType == PaneType.TW_LIKE && paneInfo.param.screenName == null) {
            val mainActivityViewModel = mainActivityViewModel
            mainActivityViewModel.favoriteDataRemoved.observe(viewLifecycleOwner, "TW_LIKE") { idText: String ->
                logger.dd("お気に入り削除通知[$idText]")

                // Only your own likes list, with no screen name, reacts; an id that is not numeric
                // is ignored, and the adapter is notified only if a row was removed.
                val idLong = idText.toLongOrNull()
                if (idLong != null && viewModel.statusListOperator.removeListData { it.id == idLong }.any()) {
                    viewModel.notifyListDataChanged()
                    logger.dd("removed[$idLong]")
                }
            }
        }

        // お気に入り削除通知(MKY_FAVORITE)
        if (paneType == PaneType.MKY_FAVORITE && paneInfo.param.screenName == null) {
            val mainActivityViewModel = mainActivityViewModel
            mainActivityViewModel.favoriteDataRemoved.observe(viewLifecycleOwner, "MKY_FAVORITE") { did: String ->
                logger.dd("お気に入り削除通知[$did]")
                // Misskey favorites are matched by the string id, with no numeric parsing.
                if (viewModel.statusListOperator.removeListData { it.did == did }.any()) {
                    viewModel.notifyListDataChanged()
                    logger.dd("removed[$did]")
                }
            }
        }

        // ブックマーク削除通知(TW_BOOKMARK)
        if (paneType == PaneType.TW_BOOKMARK && paneInfo.param.screenName == null) {
            // A bookmark id that is not numeric becomes -1, and that value is treated as "nothing
            // to remove".
            mainActivityViewModel.bookmarkDataRemoved.observe(viewLifecycleOwner) { idText: String? ->
                val idLong = idText!!.toLongOrNull() ?: -1L
                if (idLong == -1L) {
                    return@observe
                }
                logger.dd("ブックマーク削除通知[$idLong]")
                if (viewModel.statusListOperator.removeListData { it.id == idLong }.any()) {
                    viewModel.notifyListDataChanged()
                    logger.dd("removed[$idLong]")
                }
            }
        }

        // リストメンバー削除通知(TW_LIST_MEMBER)
        if (paneType == PaneType.TW_LIST_MEMBER) {
            val mainActivityViewModel = mainActivityViewModel
            // Removes every row whose user id matches the removed list member.
            mainActivityViewModel.listMemberRemoved.observe(viewLifecycleOwner, "LIST_MEMBER") { targetUserId: String ->
                logger.dd("リストメンバーの削除通知[$targetUserId]")
                if (viewModel.statusListOperator.removeListData { it.userId == targetUserId }.any()) {
                    viewModel.notifyListDataChanged()
                }
            }
        }

        // The force-reload and reload events come from the pager ViewModel and this fragment's
        // ViewModel respectively.
        val tabViewModel = pagerFragmentViewModel
        tabViewModel.doForceReloadEvent.observe(viewLifecycleOwner) {
            doForceReload()
        }
        viewModel.reloadEvent.observe(viewLifecycleOwner) {
            doReload()
        }
        // A null index means "everything changed" and triggers a full redraw; a concrete index
        // redraws only that row. With no adapter, the event is only logged.
        viewModel.listDataChanged.observe(viewLifecycleOwner) { listDataIndex: Int? ->
            logger.dd("listDataChanged updated[$listDataIndex]")
            mAdapter?.apply {
                if (listDataIndex != null) {
                    notifyItemChanged(listDataIndex)
                } else {
                    notifyDataSetChanged()
                }
            } ?: logger.ww("adapter is null")
        }
        viewModel.listUpdatedIndexes.observe(viewLifecycleOwner) { listUpdatedIndexes: ArrayList<Int>? ->
            logger.dd("listUpdatedIndexes updated[" + listUpdatedIndexes?.size + "]")
            if (listUpdatedIndexes != null && listUpdatedIndexes.any()) {
                try {
                    // A false result means the adapter found no visible row to re-render, which is
                    // reported with a toast; exceptions from the re-render are logged and
                    // swallowed.
                    if (mAdapter?.notifyDataSetChangedWithComplementaryRendering(listUpdatedIndexes) == false) {
                        Toast.makeText(
                            requireContext(),
                            "補完不要(no visible item)",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                }
            }
        }
        // The new media-only flag is pushed into the live adapter's config before the list is
        // redrawn, so rows render with the new mode.
        viewModel.mediaOnlyModeUpdated.observe(viewLifecycleOwner) {
            logger.dd("mediaOnlyMode updated: " + viewModel.mMediaOnlyMode)

            mAdapter?.apply {
                config.setMediaOnlyMode(viewModel.mMediaOnlyMode)
            }
            viewModel.notifyListDataChanged()
        }

        // Registered once now, and again below through repeatOnLifecycle.
        sharedTimelineFragmentViewModel.setVideModelEvents(this)

        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle runs the block each time this fragment reaches RESUMED and cancels
            // it when the fragment drops below RESUMED.
            this@TimelineFragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                sharedTimelineFragmentViewModel.setVideModelEvents(this@TimelineFragment)
            }
        }
    }

    /**
     * Activity復帰処理のメイン実装
     *
     * @param restoreScrollPos スクロール位置を復元する
     */
    open fun doResumeLogic(restoreScrollPos: Boolean) {
        // Called from onStart after a short delay and from doResetAdapter. It rebuilds the adapter
        // when needed, restores scroll, and restarts an interrupted first DB load.
        val startTime = System.currentTimeMillis()
        val activity: ComponentActivity? = activity
        // A detached fragment has nothing to resume into.
        if (activity == null) {
            logger.ww("activity is null")
            return
        }
        val message = "${viewModel.getLogDumpText()} resume[$restoreScrollPos]"
        logger.dd("■", "------------------------------$message")

        // create adapter
        if (mAdapter == null ||
            (restoreScrollPos && mRecyclerViewPresenter.mRecyclerView.adapter != mAdapter)
        ) {
            logger.dd("createTimelineAdapter")
            createTimelineAdapter(activity)
            // A new adapter means the pager's data may have changed, so the activity ViewModel is
            // told to refresh it.
            mainActivityViewModel.notifyPagerDataSetChanged.call()
        } else {
            logger.dd("no need to create adapter isSameFragment[${mAdapter!!.isSameFragment(this)}], isSameActivity[${mAdapter!!.isSameActivity(requireActivity())}], sameAdapter[${mRecyclerViewPresenter.mRecyclerView.adapter == mAdapter}]")
        }

        // The scroll position is not restored while rows are still loading. The focus returns to
        // the ViewPager only when the position is actually restored.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            logger.dd("スクロール位置復元 => DBLoaderが動作中なのでスクロール位置を復元しない[" + viewModel.dbLoadState + "]")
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
            logger.dd("DBが未ロードのまま(未実行・未予約)なので(前回は途中で中断したもので)復帰とみなし、DBローダを再実行する[${viewModel.dbLoadState}]")
            // NotYet with an empty list means the first load never ran or was interrupted, so the
            // loader is started again.
            startInitialDBLoader()
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", startTime)
    }

    /**
     * With no adapter this reports false.
     */
    override fun isRetweetDisabled(): Boolean {
        return mAdapter?.config?.getDisableRetweets() == true
    }

    /**
     * Stores the choice in the ViewModel so that a rebuilt adapter keeps it. Without an adapter
     * the call does nothing, not even storing the choice.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun disableRetweets(disable: Boolean) {
        val adapter = mAdapter ?: return
        logger.dd("set viewModel.disableRetweets[$disable]")
        viewModel.disableRetweets.value = disable
        adapter.config.setDisableRetweets(disable)
        // A user-tweet pane clears its rows and resets the DB state to NotYet before reloading;
        // every other pane only redraws.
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
        // With no adapter this reports true, because null does not equal false.
        return mAdapter?.config?.getEnableMute() != false
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun disableMute(disable: Boolean) {
        // The adapter config holds the opposite flag, so disable=true sets mute enabled to false.
        val adapter = mAdapter ?: return
        adapter.config.setEnableMute(!disable)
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
        None,
    }

    /**
     * Starts a pull-to-refresh style reload: the spinner is shown first, then the subclass's
     * onRefresh runs.
     */
    override fun doReload() {
        // When mSwipeRefreshLayout is null the comparison is false, so onRefresh is not called. A
        // refresh already in progress is never restarted.
        if (mSwipeRefreshLayout?.isRefreshing == false) {
            logger.dd("start")
            setSwipeRefreshLayoutRefreshing(true)
            onRefresh()
        } else {
            logger.dd("cancel")
        }
    }

    /**
     * Always returns true; the reload itself is done by ForceReloadUseCase.
     */
    open fun doForceReload(): Boolean {
        ForceReloadUseCase(this).start()
        return true
    }

    /**
     * Returns true only for functions this fragment handles; anything else returns false so it can
     * be handled elsewhere.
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

    /**
     * Long presses are left entirely to the pager ViewModel, with this fragment passed as context.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    override fun doCancelTask() {
        sharedTimelineFragmentDelegate.doCancelTask()
    }

    /**
     * Saves the current scroll state first, then forces a resume with restoreScrollPos true, so
     * that a changed RecyclerView adapter is replaced.
     */
    override fun doResetAdapter() {
        SaveScrollInfoUseCase(this, viewModel).saveScrollInfo(false)
        doResumeLogic(true)
    }

    /**
     * Launchers are created as property initializers because registerForActivityResult must be
     * called before the fragment is created; their results are ignored.
     */
    override val tweetReplyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Returns the list item at the presenter's current position, using mAdapter, which is null
     * after onStop.
     */
    fun getCurrentPositionListItem(): ListData? {
        return mRecyclerViewPresenter.currentPositionListItem(mAdapter)
    }

    open val messageReplyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    internal val googleTranslateLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    val translationConfigLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Reads the detector that every scroll event feeds with its dy.
     */
    override fun isFastScrolling(): Boolean {
        return mScrollingSpeedDetector.isFastScrolling()
    }

    var mScrollingSpeedDetector = ScrollingSpeedDetector()

    /**
     * The row-tap checker is given 1000 and the picture-tap checker 400, so picture taps are
     * throttled separately from row taps.
     */
    private val mClickChatteringChecker = ChatteringChecker(1000)
    private val mPictureChatteringChecker = ChatteringChecker(400)

    /**
     * The one icon dialog that safeCloseCurrentDialog will dismiss; setCurrentDialog overwrites
     * any earlier value.
     */
    private var mCurrentIconDialog: IconAlertDialog? = null

    /**
     * Throws if read before prepareBindingAndRecyclerView or after onDestroyView, because the
     * backing field is null then.
     */
    val binding get() = _binding!!

    private var _binding: FragmentTimelineBinding? = null

    /**
     * Both search areas start hidden, and nothing in this class shows them.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("■", viewModel.getLogDumpText())

        // binding
        val rootView = prepareBindingAndRecyclerView(inflater, parent)

        // 検索エリアを隠す
        binding.searchAreaOpened.visibility = View.GONE
        binding.searchAreaClosed.visibility = View.GONE
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return rootView
    }

    /**
     * Inflates with attachToRoot false, as onCreateView requires. It then hands the swipe layout
     * and list to the presenter before any listener or adapter is set on them.
     */
    fun prepareBindingAndRecyclerView(inflater: LayoutInflater, parent: ViewGroup?): RelativeLayout {
        logger.dd("prepare binding")
        _binding = FragmentTimelineBinding.inflate(
            inflater, parent, false
        )
        val rootView = binding.root
        // The swipe layout must be assigned here, because onViewCreated force-unwraps it to set
        // the refresh listener.
        mSwipeRefreshLayout = binding.refresh
        mRecyclerViewPresenter.mRecyclerView = binding.list
        mRecyclerViewPresenter.setupRecyclerView(activity)
        mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(mSwipeRefreshLayout!!, activity)
        return rootView
    }

    /** DBローダ初期化. DB未ロードのとき等に呼び出される */
    abstract fun startInitialDBLoader()
    abstract fun doStartInitialDBLoader()

    override fun onDestroyView() {
        // The binding is cleared before super so that views are not held after the view is
        // destroyed.
        _binding = null
        super.onDestroyView()
    }


    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // Turns off the shared floating action button when this fragment becomes active in the
        // pager.
        mainActivityViewModel.fabEnabled.value = false
    }

    override fun onActivatedOnViewPagerCompat() {
        viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
        // The activation time is stamped before tab-change handling, the same field that scrolling
        // updates.
        viewModel.tabChangedLogic(0, this)
        updateFloatingCommandButton()
    }

    /**
     * The media-only and retweet flags come from the pane parameters and are set before the first
     * DB load, because the load and the adapter read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd("■", viewModel.getLogDumpText())

        // Assumes prepareBindingAndRecyclerView has already set the swipe layout in onCreateView.
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // メディアのみ表示
        viewModel.mMediaOnlyMode = paneInfo.param.isUserTweetMediaTab

        // タブごとの「RT非表示」設定の読み込み
        viewModel.disableRetweets.value = paneInfo.param.retweetDisabled

        // 初回 DB ロード処理
        startInitialDBLoader()

        // 少し遅延してから残りのセットアップを行う
        launch {
            // Scroll listeners and observers are attached about 100 ms later, after the first DB
            // load has started.
            delay(100)
            setupDelayed()
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Returns the edit text only for search pane types and null for every other pane, which
     * isSearchAndEmptyEdit relies on.
     */
    override fun getSearchText(): String? {
        return when (paneType) {
            PaneType.MKY_SEARCH,
            PaneType.MST_SEARCH,
            PaneType.TW_SEARCH,
            PaneType.TW_SEARCH_USER,
            PaneType.MKY_SEARCH_USER,
            PaneType.MST_SEARCH_USER -> {
                binding.searchEdit.text.toString()
            }
            else -> null
        }
    }

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        val edit = binding.searchEdit
        // While the search field has focus, key presses are typing and are not treated as
        // shortcuts.
        if (edit.hasFocus()) {
            // 入力中の場合はキー操作を拾わない
            return false
        }

        when (keyCode) {
            // Only T is handled here, by opening the compose screen; every other key returns
            // false.
            KeyEvent.KEYCODE_T -> {
                ComposeTweetOrTootUseCase(this).composeTweetOrToot()
                return true
            }
            else -> {
                return false
            }
        }
    }


    /**
     * Switches to the first Twitter search tab that has no saved search name. It returns false
     * when no such tab exists or when the activity is gone.
     */
    private fun onClickToolbarSearchButton(): Boolean {
        // 検索名なしの検索タブがあれば、そのタブを選択する
        val activity = fennoRiaActivity ?: return false
        run {
            // Tabs are checked in index order, so the first match wins.
            for (i in 0 until activity.viewModel.getTabCount()) {
                val paneInfo = activity.viewModel.paneInfo(i)
                if (paneInfo.type == PaneType.TW_SEARCH) {
                    val searchName = paneInfo.param.searchName
                    if (searchName == null) {
                        // 少し待ってからタブを切り替える
                        coroutineTarget.launch {
                            // The switch happens after about 100 ms, while this method returns
                            // true at once.
                            delay(100)
                            mainActivityViewModel.setCurrentTab(i)
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Only reply panes reload on the reply button; other panes report it as not handled.
     */
    private fun onClickToolbarReplyButton(): Boolean {
        // 返信タブのみリロードする
        if (paneType == PaneType.TW_REPLY ||
            paneType == PaneType.MST_REPLY ||
            paneType == PaneType.MKY_REPLY) {
            logger.d("▼onClickToolbarReplyButton: 返信ボタンによるリロード開始")
            doReload()
            return true
        }
        return false
    }

    private fun onClickToolbarUpdateButton(): Boolean {
        // The same button cancels a running job or starts a new reload, so a second press stops
        // the reload that the first press began.
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            // 実行中Jobの終了
            doCancelTask()
        } else {
            // スクロール位置を先頭に戻す。
            logger.d("▼onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            pagerFragmentViewModel.scrollToTop()

            // アップデート実行
            doReload()
        }
        // Always reports the button as handled.
        return true
    }

    /**
     * The numbers are positions in PaneType's declaration order, so adding or reordering PaneType
     * constants changes which loader type is chosen.
     */
    fun getGuessDBLoaderTypeByPaneType(): DBLoaderType {
        // PaneType の定義順(ordinal)で判定する
        return when (paneType.ordinal) {
            16 -> DBLoaderType.Mastodon
            34, 48 -> DBLoaderType.TwitterGeneral
            9 -> DBLoaderType.Misskey
            37 -> DBLoaderType.TwitterGeneral
            45, 47, 46 -> DBLoaderType.TwitterMessage
            32, 39, 40, 43, 44, 42 -> DBLoaderType.TwitterGeneral
            23, 24, 25, 18, 17, 20, 21, 54, 28, 29, 14, 26, 27 -> DBLoaderType.Mastodon
            1, 10, 2, 3, 4, 7, 8, 11, 5, 57, 60, 62, 64 -> DBLoaderType.Misskey
            else -> {
                // Any pane not listed above falls back to UserTweets for Twitter and None for
                // other services.
                if (paneType.serviceType == ServiceType.Twitter) {
                    DBLoaderType.UserTweets
                } else {
                    DBLoaderType.None
                }
            }
        }
    }

    fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentIconDialog = dialog
    }

    override fun safeCloseCurrentDialog() {
        mCurrentIconDialog?.dismiss()

        // Cleared after dismissing, so a second call does nothing.
        mCurrentIconDialog = null
    }

    /**
     * A null URL or a missing activity means no submenu is shown.
     */
    override fun onTextViewLongTapURL(url: String?, id: Int) {
        val fennoRiaActivity = fennoRiaActivity ?: return
        url ?: return
        fennoRiaActivity.mainUseCaseProvider.showUrlSubMenu(fennoRiaActivity, url)
    }

    override fun onPause() {
        super.onPause()
        sharedTimelineFragmentDelegate.onPauseLogic()
    }

    /**
     * The delegate runs before super.onDestroy, while the fragment is still intact.
     */
    override fun onDestroy() {
        sharedTimelineFragmentDelegate.onDestroyLogic()
        super.onDestroy()
    }

    /**
     * mStopped is copied before super.onStart runs. doResumeLogic gets that copy about 10 ms
     * later, and it only decides whether an adapter mismatch forces a rebuild.
     */
    override fun onStart() {
        val logDumpText = viewModel.getLogDumpText()
        logger.dd("■", "------------------------------ $logDumpText, stopped[$mStopped] ")

        val stopped = mStopped

        coroutineTarget.launch {
            delay(10)
            doResumeLogic(stopped)
        }
        super.onStart()
    }

    /**
     * Restores the initial position from the DB only after the load is Done, and only for
     * TwitterGeneral, Mastodon and Misskey loader types.
     */
    override fun restoreScrollPosition() {
        logger.dd("start")
        if (viewModel.dbLoadState.state == DBLoadState.State.Done) {
            logger.dd("DBLoader state OK: [${viewModel.dbLoadState}]")
            when (getGuessDBLoaderTypeByPaneType()) {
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
        logger.dd("done")
    }

    /**
     * Clearing mAdapter forces doResumeLogic to rebuild it on the next start, and the spinner is
     * reset so it is not left running while the fragment is in the background.
     */
    override fun onStop() {
        super.onStop()
        sharedTimelineFragmentDelegate.onStopLogic()

        mAdapter = null

        logger.dd("バックグラウンドになるのでローディング表示を戻す")
        setSwipeRefreshLayoutRefreshing(false)

        logger.dd("■", "============================== done")
    }

    abstract override fun onRefresh()

    /**
     * A no-op before the swipe layout is assigned.
     */
    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.apply {
            isRefreshing = refreshing
        }
    }

    /**
     * Resuming counts as activity, like scrolling or tab activation, for
     * mLastScrolledOrTabActivatedTime.
     */
    override fun onResume() {
        viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
        super.onResume()
    }

    /**
     * Wraps the single position in a list so that one row is re-rendered through the
     * complementary-rendering path.
     */
    fun notifyPagerItemChanged(position: Int) {
        val affectedPositions = listOf(position)
        viewModel.notifyListDataChangedWithComplementaryRendering(affectedPositions)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logger.ddWithElapsedTime("[{elapsed}ms] mStatusList[" + viewModel.statusListSize + "]", C.sStartedAt)
    }

    /**
     * The shared ViewModel is initialised with the pager ViewModel before this fragment's
     * ViewModel, which takes both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("■", "start")
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)
        viewModel.onCreate(pagerFragmentViewModel, sharedTimelineFragmentViewModel)
        logger.dd("■", viewModel.getLogDumpText())
    }

    override fun currentPosition(buttonView: View): Int {
        return mRecyclerViewPresenter.currentPosition(buttonView)
    }

    /**
     * Skipped when the adapter is null after onStop.
     */
    override fun notifyItemChangedDirect(position: Int) {
        mAdapter?.notifyItemChanged(position)
    }

    /**
     * The blocked user is not used; a full force reload is requested through the pager event.
     */
    fun onAfterDestroyBlockUser(user: User) {
        pagerFragmentViewModel.doForceReloadEvent.call()
    }

    /**
     * True only for a search pane whose field is empty; non-search panes return null text and so
     * give false.
     */
    override val isSearchAndEmptyEdit: Boolean get() {
        val searchText = getSearchText()
        if (searchText != null && searchText.isEmpty()) {
            return true
        }
        return false
    }

    val isPinnedSearchTab: Boolean get() = pagerFragmentViewModel.isPinnedSearchTab(mainActivityViewModel)

    /**
     * Statuses with no entry in the map count as not showing poll progress.
     */
    override fun isShowPollsProgressResult(statusId: Long): Boolean {
        return mShowPollsProgressResult[statusId] ?: false
    }
}
