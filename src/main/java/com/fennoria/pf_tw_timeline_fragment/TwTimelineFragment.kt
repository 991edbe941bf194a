/*
 * Twitter-specific timeline screen built on TimelineFragment: most list callbacks (clicks, long
 * clicks, refresh, URL taps, paging, initial DB loading) go straight to TwitterFragmentViewModel,
 * which receives the fragment itself so it can act on the screen. Keyboard shortcuts are handled
 * here by creating a presenter or use case on each key press. List reloads and complementary-data
 * updates are gated by the shared viewModel's dbLoadState, so they don't overlap a running DB
 * load. While the fragment is at least CREATED it also listens for user mute changes and, on
 * user-tweet panes, either shows the muted state or restarts the initial DB load.
 */
package com.fennoria.pf_tw_timeline_fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.usecase.MuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.TapExAction
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.pf_tw_timeline_fragment.timeline.TwitterFragmentViewModel
import com.fennoria.pf_tw_timeline_fragment.timeline.loader.SimpleDBLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.loader.UserTweetsDBLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ReplyPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.RetweetPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowCurrentImagePreviewPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.TwRemoveUserTweetsPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.NotifyWithComplementaryMapUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.UserTweetsUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import kotlinx.coroutines.launch
import twitter4j.TweetComplementaryData
import twitter4j.User

class TwTimelineFragment : TimelineFragment() {

    /**
     * Scoped to this fragment by viewModels(), and overrides the base class property so the base
     * code and this class share one instance.
     */
    override val twitterFragmentViewModel: TwitterFragmentViewModel
            by viewModels()

    // 選択Intent起動用
    internal val tweetSelectLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // Runs only for RESULT_OK with non-null data; the null check above is what lets
                // data!! be passed on, and cancelled or empty results are ignored.
                twitterFragmentViewModel.handleSelectedTweet(result.data!!, this)
            }
        }

    // OAuth2Activity起動用
    internal val oauth2ActivityLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Unlike the tweet-select launcher, only the result code is checked, so a null
                // data Intent is still passed to the view model.
                twitterFragmentViewModel.handleOAuth2PKCEResult(result.data, this)
            }
        }

    //region TimelineFragment override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("■", "start")
        // Links the Twitter view model to the pager view model before later callbacks delegate
        // work to it.
        twitterFragmentViewModel.onCreate(pagerFragmentViewModel)

        logger.dd("■", viewModel.getLogDumpText())
    }

    override fun doStartInitialDBLoader() {
        twitterFragmentViewModel.doStartInitialDBLoader(this)
    }

    override fun firePager(data: ListData, position: Int) {
        twitterFragmentViewModel.firePagerIn(data, position, this)
    }

    override fun notifyWithComplementaryMap(
        beforeMap: LongSparseArray<TweetComplementaryData>,
        array: LongSparseArray<TweetComplementaryData>?,
    ) {
        // DBLoader中ならUI更新しない
        if (array == null) {
            // A null map means there is nothing to apply, so this returns before the load state is
            // even checked.
            return
        }
        // While the DB loader is preparing or running, row notifications are skipped so the list
        // being loaded is not updated part-way.
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            logger.dd("DBLoader が動作中なので UI 更新しない")
            return
        }
        // The use case gets both the previous and the new map, so it can work out which rows to
        // notify.
        NotifyWithComplementaryMapUseCase(this).notifyUpdatedRows(beforeMap, array)
    }

    fun onAfterBlockUser(user: User) {
        // タイムラインから投稿削除
        val presenter = TwRemoveUserTweetsPresenter(this)
        // Tweets are removed first so that the notifyListDataChanged call below redraws the list
        // without them.
        presenter.remove(user)

        // 表示更新
        viewModel.notifyListDataChanged()
    }

    override fun onClickLinkArea(rowData: ListData, position: Int) {
        twitterFragmentViewModel.onClickLinkArea(rowData, position, this)
    }

    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        twitterFragmentViewModel.onClickQuoteArea(rowData, position, this)
    }

    override fun onClickThumbnail(rowData: ListData, position: Int) {
        twitterFragmentViewModel.onClickThumbnail(rowData, position, this)
    }

    override fun onClickVoteArea(rowData: ListData, position: Int) {
        twitterFragmentViewModel.onClickVoteArea(rowData, position, this)
    }

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        val searchEdit = binding.searchEdit
        if (searchEdit.hasFocus()) {
            // Returning false leaves the key unhandled here, so typing P, R, Q or F in the search
            // field does not trigger the shortcuts below.
            return false // 検索エリアがフォーカスを持っている場合、本Viewは処理しない
        }
        when (keyCode) {
            // P shows a preview of the current item's image; like every shortcut here it returns
            // true to consume the key.
            KeyEvent.KEYCODE_P -> {
                val presenter = ShowCurrentImagePreviewPresenter(this)
                presenter.showCurrentImagePreview()
                return true
            }

            KeyEvent.KEYCODE_R -> {
                // Alt+R retweets (with a confirmation dialog when needed), while plain R replies
                // to all.
                if (event.isAltPressed) {
                    // リツイート
                    val presenter = RetweetPresenter(this)
                    presenter.retweetWithConfirmDialogIfNeeded()
                } else {
                    // 全員に返信
                    val presenter = ReplyPresenter(this)
                    presenter.replyAll()
                }
                return true
            }

            KeyEvent.KEYCODE_Q -> {
                // Q starts either a quote tweet or an unofficial retweet of the current item.
                val useCase = QuoteUnofficialRTUseCase(this)
                useCase.quoteTweetOrUnofficialRetweet()
                return true
            }

            KeyEvent.KEYCODE_F -> {
                val currentPositionListItem = currentPositionListItem
                // F favorites the current item; when no status can be taken from it, the key is
                // still consumed and nothing happens.
                val status = FragmentUtil.getActualStatusFromListData(currentPositionListItem)
                    ?: return true
                // The dispatcher is given both the listed status and, for a retweet, the original
                // status, so the action can target the original.
                val dispatcher = TwitterActionTapExDispatcher(
                    this,
                    status,
                    status.getRetweetedStatusOrStatus(),
                    null
                )
                dispatcher.doAction(TapExAction.CREATE_FAVORITE)
                return true
            }
        }
        // Any other key goes to the base class.
        return super.onKeyUpCompat(keyCode, event)
    }

    override fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean {
        return twitterFragmentViewModel.onLongClickLinkArea(rowData, position, this)
    }

    override fun onLongClickPicture(data: ListData, position: Int, pictureIndex: Int): Boolean {
        return twitterFragmentViewModel.onLongClickPicture(data, position, pictureIndex, this)
    }

    override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
        return twitterFragmentViewModel.onLongClickThumbnail(rowData, position, this)
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        twitterFragmentViewModel.onRecyclerViewItemClick(data, view, position, this)
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        return twitterFragmentViewModel.onRecyclerViewItemLongClick(data, view, position, this)
    }

    override fun onRefresh() {
        twitterFragmentViewModel.onRefresh(this)
    }

    override fun onTextViewSingleTapURL(url: String, position: Int) {
        twitterFragmentViewModel.onTextViewSingleTapURL(url, position, this)
    }

    /**
     * リスト表示データを再読み込みしUI更新を通知する
     */
    override fun reloadStatusList() {
        logger.dd("start")
        // Identity comparison with Done: any other state cancels the reload, including NotYet and
        // running loads.
        var currentDbLoadState = viewModel.dbLoadState.state
        if (currentDbLoadState !== DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [" + viewModel.dbLoadState + "]")
            return
        }
        logger.dd("DBLoader state OK: [" + viewModel.dbLoadState + "]")
        // Setting NotYet before launching makes a second call fail the Done check above, so two
        // reloads cannot start at once.
        viewModel.dbLoadState.setNotYet()
        coroutineTarget.launch {
            // Panes that are not DB-storable return here without loading, after the state has
            // already been set to NotYet.
            if (!paneInfo.isDBStorableType) {
                return@launch
            }

            logger.dd("DBLoader開始, dbLoadState[" + viewModel.dbLoadState + "]")
            val dbLoaderType = guessDBLoaderTypeByPaneType

            // The loader is chosen by pane type: general Twitter panes use SimpleDBLoader with the
            // shared viewModel, user-tweet panes use UserTweetsDBLoader, and message or other
            // types load nothing here.
            when (dbLoaderType) {
                DBLoaderType.TwitterGeneral -> {
                    SimpleDBLoader(this@TwTimelineFragment, viewModel).loadAndReplaceAsync()
                }

                DBLoaderType.UserTweets -> {
                    UserTweetsDBLoader(this@TwTimelineFragment).loadAndReplaceAsync()
                }

                DBLoaderType.TwitterMessage -> {
                    // Message用DBLoadはここでは対応しない
                }

                else -> {
                    logger.dd("対象外[$paneType]")
                }
            }
        }
        // Logged right after the coroutine is launched, so it does not mean the load has finished.
        logger.dd("done")
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun setViewModelEvents() {
        super.setViewModelEvents()

        logger.dd("userMuteStatusChanged.collect")
        lifecycleScope.launch {
            // Collection runs while the fragment is at least CREATED and is cancelled when it
            // falls below that state, so the collector cannot outlive the fragment.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                eventBus.userMuteStatusChanged.collect { screenName ->
                    logger.dd("ユーザーのミュート状態変更: @$screenName")
                    when (paneType) {
                        PaneType.TW_USER_TWEET -> {
                            // 指定ユーザーのタイムライン
                            val tabUserName = paneInfo.param.screenName
                                ?: pagerFragmentViewModel.getTabAccountScreenNameWIN()?.screenName
                            // Mute changes for any user other than the one shown in this tab are
                            // ignored.
                            if (tabUserName != screenName) {
                                logger.dd("該当ユーザーのタイムラインではないので除外[tab=@$tabUserName]")
                                return@collect
                            }

                            // A muted user gets the muted-state display instead of their tweets.
                            if (MuteChecker.isMuteUser(screenName)) {
                                logger.dd("ミュートなのでミュート状態の表示に変更する")
                                UserTweetsUtil(this@TwTimelineFragment).treatMutedUser()
                            } else {
                                logger.dd("非ミュートなのでDBをロードし直す")
                                // On unmute, the list is cleared and the state reset to NotYet
                                // before the initial DB load is started again, so the reload
                                // starts from an empty list and a fresh state.
                                viewModel.statusListOperator.clear()
                                viewModel.dbLoadState.setNotYet()
                                doStartInitialDBLoader()
                            }
                        }

                        else -> {
                            logger.dd("ユーザータイムラインではないので対象外")
                        }
                    }
                }
            }
        }
    }

    override fun startInitialDBLoader() {
        // Delegates in the same way as doStartInitialDBLoader above, but to the view model's
        // startInitialDBLoader.
        twitterFragmentViewModel.startInitialDBLoader(this)
    }
    //endregion

}
