/*
 * Routes the work of Twitter-type timeline panes: the first database load, fetches started by a
 * refresh, pager rows, and taps on rows, links, thumbnails, pictures and function buttons.
 * onCreate stores the shared PagerFragmentViewModelImpl, and the lazy logger, paneInfo and
 * paneType are all read from it, so onCreate must come first. Most entry points take the hosting
 * fragment and choose a loader, fetcher, use case or presenter by paneType or by the row's
 * ListData.Type. Network work is skipped with a toast while
 * pagerFragmentViewModel.isCurrentJobRunning() is true. Cookie-authenticated tab accounts are
 * limited to the home and search panes; for other panes the list is replaced with a single label
 * row.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.ListInfoForTwitter
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.NotificationData
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.TweetSelectType
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.presenter.ScreenNameTwUser
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.core.util.PollsDelegate
import com.fennoria.core.util.RoughLanguageDetector
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.TokenPagingListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.TwitterFragmentViewModelInterface
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineTapExDetector
import com.fennoria.pf_timeline_fragment_impl.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.BookmarkFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.ClassicTwitterFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.HomeTimeline1Fetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.HomeTimeline2Fetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.LikeFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.LikedOrderLikeFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.QuotedTweetsOfTweetFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.UserTweetsFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.loader.MessageDBLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.loader.SimpleDBLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.loader.UserTweetsDBLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.OAuth2Presenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowHashtagSearchActivityPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowLinkAreaLongClickMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowMediaUrlSubMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowRetweetUserClickMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowTweetClickMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowTweetLongClickMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowUserClickMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.TwListMemberPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.LoadInitialListForSearchAroundTweetsUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.LoadInitialRetweetedUsersUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.MultiAddFavoriteUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.MultiReplyUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.NewDMTopDataLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.NewReplyLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SearchAroundTweetsPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.UpdateLikedOrderFlagUseCase
import com.fennoria.shared_core.CustomConsumerKeyUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.shared_core.util.getGuessPagerType
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.isCookieAuth
import com.fennoria.shared_core.util.isEnableDMAPI
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User
import java.util.LinkedList

/**
 * Keeps no list of its own and reads and changes the rows through fragment.viewModel. Koin
 * supplies the account repository and provider, and per-pane state comes from the
 * PagerFragmentViewModelImpl passed to onCreate.
 */
class TwitterFragmentViewModel : ViewModel(), TwitterFragmentViewModelInterface, KoinComponent {

    /**
     * lateinit with a private setter, so only onCreate assigns it. Reading it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set

    /**
     * Both dependencies come from Koin through by inject() and are resolved lazily on first use,
     * not when the view model is built.
     */
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()
    /**
     * Each lazy value is computed once from pagerFragmentViewModel and then cached. Touching one
     * before onCreate throws, and a later onCreate call with another instance does not change
     * values already cached.
     */
    val logger by lazy { pagerFragmentViewModel.logger }
    val paneInfo by lazy { pagerFragmentViewModel.paneInfo }
    /**
     * Almost every branch in this class depends on this pane type.
     */
    val paneType by lazy { paneInfo.type }

    // Twitter関連情報
    val twitterListInfo by lazy { ListInfoForTwitter() }

    /**
     * Must run before any other member is used, because logger, paneInfo and paneType all
     * dereference the field set here.
     */
    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    /**
     * First filters by pane type and then hands the fragment's dbLoadState to the shared delegate,
     * with doStartInitialDBLoader as the action. Retweeted-user panes skip the delegate and load
     * directly. Search panes load only when pinned as a tab or opened from the user-timeline deck.
     * INVALID and all unlisted types return without touching the delegate.
     */
    fun startInitialDBLoader(fragment: TimelineFragment) {
        logger.dd("start")

        when (paneType) {
            PaneType.TW_RT_USERS -> {
                // Loads only while the list is empty, so coming back to a filled retweeted-user
                // pane does not reload it.
                if (fragment.viewModel.statusListSize == 0) {
                    LoadInitialRetweetedUsersUseCase(fragment).load()
                }
                return
            }

            PaneType.TW_SEARCH -> {
                when {
                    fragment.isPinnedSearchTab() -> {
                        // タブ化した検索タブの場合はロードする
                        logger.dd("タブ化した検索タブなのでDBロードする")
                    }
                    // Example: a search pane opened inside a TW_USERTIMELINE deck falls through to
                    // the delegate. The same search pane in another deck, and not pinned, returns
                    // early.
                    fragment.mainActivityViewModel.intentData.deckType == DeckType.TW_USERTIMELINE -> {
                        // ユーザーTLの場合はロードする
                        logger.dd("ユーザーTLなのでDBロードする")
                    }
                    else -> {
                        // タブ化した検索タブやユーザーTLでは無いので、DBロードしない
                        logger.dd("タブ化した検索タブやユーザーTLではないのでDBロードしない: deckType[${fragment.mainActivityViewModel.intentData.deckType}]")
                        return
                    }
                }
            }

            // ▼ロードするもの
            PaneType.TW_REPLY,
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW2_HOME_TIMELINE,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_CONVERSATION,
            PaneType.TW_USER_TWEET,
            PaneType.TW_LIKE,
            PaneType.TW_LIST,
            PaneType.TW_BOOKMARK,
            PaneType.TW_TREND,
            PaneType.TW_SEARCH_USER,
            PaneType.TW_SEARCH_EDITION_HOME,
            PaneType.TW_DM_EVENT,
            PaneType.TW_DM_EVENT_THREAD,
            PaneType.TW_DM_EVENT_THREAD_LIST,
            PaneType.TW_BLOCKS,
            PaneType.TW_PROFILE -> {
                logger.dd("サポートしている種別なのでロード開始")
            }

            // INVALID is logged at error level. Other excluded types are only logged at debug
            // level.
            PaneType.INVALID -> {
                logger.ee("非サポート[$paneType]")
                return
            }

            // ▼各Fragmentで実装しているので外す
            else -> {
                // These pane types do their own initial load, so the method returns here.
                logger.dd("各Fragmentで実装済み[$paneType]")
                return
            }
        }
        // The delegate receives the current load state and the lambda and decides whether and when
        // fragment.doStartInitialDBLoader runs.
        fragment.sharedTimelineFragmentDelegate.startInitialDBLoader(
            fragment.viewModel.dbLoadState
        ) {
            fragment.doStartInitialDBLoader()
        }
    }

    /**
     * Acts only when the load state is still NotYet, so a second call during or after a load does
     * nothing. Search-around mode on a user-tweet pane uses its own use case and returns before
     * any coroutine starts. Everything else runs in viewModelScope.
     */
    fun doStartInitialDBLoader(fragment: TimelineFragment) {
        logger.dd("start")
        if (fragment.viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd("cancel by DBLoader Running [" + fragment.viewModel.dbLoadState + "]")
            return
        }
        // In search-around mode the normal database loaders are never used. The use case builds
        // the first list itself.
        if (paneType == PaneType.TW_USER_TWEET && paneInfo.param.searchAroundTweetsMode) {
            LoadInitialListForSearchAroundTweetsUseCase(fragment).init()
            return
        }
        viewModelScope.launch {
            // Runs before the isDBStorableType check, so the liked-order flag is refreshed even
            // when no database load follows.
            if (paneType == PaneType.TW_LIKE && fragment.mainActivityViewModel.isHome()) {
                // メインアカウント＋いいねタブの場合は「いいねした順」がONかどうかを確認する
                val ulofuc = UpdateLikedOrderFlagUseCase(fragment)
                ulofuc.updateLikedOrderFlag()
            }

            // DBから取り出すペイン種別か判定
            if (paneInfo.isDBStorableType.not()) {
                // return@launch leaves only the coroutine. For pane types that are not stored,
                // nothing is read from the database.
                return@launch
            }

            // DB読み込み開始
            logger.dd("DBLoader開始, dbLoadState[${fragment.viewModel.dbLoadState}]")

            // Twitter タイムライン系のロード
            if (paneType.serviceType == ServiceType.Twitter) {
                // The loader is picked by the shape of the stored data: SimpleDBLoader for tweet
                // timelines, UserTweetsDBLoader for user, profile, search-user, conversation,
                // trend, block and retweeted-user panes, and MessageDBLoader for direct-message
                // panes.
                when (paneType) {
                    PaneType.TW_HOME_TIMELINE,
                    PaneType.TW2_HOME_TIMELINE,
                    PaneType.TW_REPLY,
                    PaneType.TW_QUOTED_TWEETS_OF_TWEET,
                    PaneType.TW_QUOTED_TWEETS_OF_USER,
                    PaneType.TW_RT_OF_ME,
                    PaneType.TW_LIKE,
                    PaneType.TW_LIST,
                    PaneType.TW_BOOKMARK,
                    PaneType.TW_SEARCH -> {
                        // This is the only loader here that also receives the fragment's view
                        // model explicitly. The other two receive just the fragment.
                        val loader = SimpleDBLoader(fragment, fragment.viewModel)
                        loader.loadDbAsync()
                    }

                    PaneType.TW_USER_TWEET,
                    PaneType.TW_BLOCKS,
                    PaneType.TW_SEARCH_USER,
                    PaneType.TW_SEARCH_EDITION_HOME,
                    PaneType.TW_PROFILE,
                    PaneType.TW_CONVERSATION,
                    PaneType.TW_TREND,
                    PaneType.TW_RT_USERS -> {
                        val loader = UserTweetsDBLoader(fragment)
                        loader.loadDbAsync()
                    }

                    PaneType.TW_DM_EVENT,
                    PaneType.TW_DM_EVENT_THREAD,
                    PaneType.TW_DM_EVENT_THREAD_LIST -> {
                        val loader = MessageDBLoader(fragment)
                        loader.loadDbAsync()
                    }

                    // These types are named explicitly but, like the else branch, start no loader.
                    PaneType.TW_LIST_MEMBER,
                    PaneType.TW_LIST_SUBSCRIBERS,
                    PaneType.TW_COLOR_LABEL_MEMBER,
                    PaneType.TW_FOLLOWER,
                    PaneType.TW_FOLLOW,
                    PaneType.TW_LISTS,
                    PaneType.TW_LISTS_MEMBERSHIPS -> {
                        // 実装しないので何もしない
                    }

                    // Only these two types are logged as errors. Any other unlisted type is
                    // ignored silently.
                    PaneType.INVALID,
                    PaneType.TW2_PROFILE -> {
                        logger.ee("no support")
                    }

                    else -> {
                        // 対応しない
                    }
                }
            }
        }
    }

    /**
     * Returns true when the pane must not be shown. Only a cookie-authenticated tab account is
     * restricted, and then every pane type except TW_HOME_TIMELINE and TW_SEARCH is blocked.
     * Example: a cookie-auth tab on TW_LIKE gives true, and the same tab on TW_SEARCH gives false.
     * A tab account that is not cookie-authenticated always gives false.
     */
    fun isRestrictedPaneTypeIfCookieAuth(): Boolean {
        val tabAccount = accountRepository.getAccountByAccountId(pagerFragmentViewModel.tabAccountIdWIN)
        if (tabAccount.isCookieAuth()) {
            return when (paneType) {
                // クッキー認証可：ホーム、検索
                PaneType.TW_HOME_TIMELINE,
                PaneType.TW_SEARCH
                -> {
                    // クッキー認証OK
                    logger.dd("クッキー認証: $paneType は許可する")
                    false
                }

                // クッキー認証不可：その他
                else -> {
                    logger.ii("クッキー認証: $paneType は許可しない")
                    true
                }
            }
        }
        return false
    }

    /**
     * Starts loading for a modern (id-range) pager row. A second job is refused with a toast while
     * one is running. The guessed pagerType is only logged. Unlike the classic pager,
     * replaceableTweets depends only on whether the row after the pager is a status. The load runs
     * in the fragment's own coroutine context.
     */
    private fun startModernPager(data: ModernPagingListData, position: Int, longClicked: Boolean, fragment: TwTimelineFragment) {
        val context = fragment.requireContext()
        val pagerType = data.pager.getGuessPagerType()
        logger.dd("untilId[${data.pager.untilId}], since[${data.pager.sinceId}], maxResults[${data.pager.maxResults}], pagerType[$pagerType], position[$position/${fragment.viewModel.statusListSize}]")

        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // replaceableTweets is true when the row at the next position is a STATUS, meaning the
        // rows that follow the pager are tweets.
        val replaceableTweets = fragment.viewModel.isNextPositionStatus(position, ListData.Type.STATUS)

        fragment.launch(fragment.coroutineContext) {
            startModernPagerLoad(context, replaceableTweets, longClicked, this@TwitterFragmentViewModel, data, fragment, position)
        }
    }

    /**
     * Same guard-then-launch flow as the modern pager, but keyed by nextToken and with no
     * long-click variant.
     */
    private fun startTokenPager(data: TokenPagingListData, position: Int, fragment: TwTimelineFragment) {
        val context = fragment.requireContext()
        logger.dd("nextToken[${data.nextToken}], position[$position/${fragment.viewModel.statusListSize}]")

        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val replaceableTweets = fragment.viewModel.isNextPositionStatus(position, ListData.Type.STATUS)

        fragment.launch(fragment.coroutineContext) {
            startTokenPagerLoad(context, replaceableTweets, this@TwitterFragmentViewModel, data, fragment, position)
        }
    }

    /**
     * Classic paging-based pager. replaceableTweets requires both a PreviousOrGap pager type and a
     * status in the next row. Unlike the other two pagers, the load is launched in viewModelScope
     * on the Main dispatcher, not in the fragment's coroutine context.
     */
    private fun startClassicPager(data: PagingListData, position: Int, longClicked: Boolean, fragment: TwTimelineFragment) {
        val context = fragment.requireContext()
        val pagerType = data.paging.getGuessPagerType()
        logger.dd("maxId[${data.paging.maxId}], since[${data.paging.sinceId}], count[${data.paging.count}], pagerType[$pagerType], position[$position/${fragment.viewModel.statusListSize}]")

        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // Example: a gap pager followed by a status row gives true. A pager of any other guessed
        // type gives false even when a status follows it.
        val replaceableTweets = pagerType == PagerType.PreviousOrGap &&
                fragment.viewModel.isNextPositionStatus(position, ListData.Type.STATUS)

        viewModelScope.launch(Dispatchers.Main) {
            startClassicPagerLoad(context, replaceableTweets, pagerType, longClicked, this@TwitterFragmentViewModel, data, fragment, position)
        }
    }

    // TwitterList作成
    override fun onTwitterListCreated(intent: Intent?, pagerFragmentImpl: PagerFragmentImpl) {
        // Clears the list cache, adds the stored user to the new list, deletes the cached TW_LISTS
        // file, then resets the stored user id to -1. When the intent or its LIST_ID extra is
        // missing, -1 is passed as the list id.
        viewModelScope.launch {
            // キャッシュクリア
            twitterListInfo.clearListCache()

            // リストに追加
            val newListId = intent?.getLongExtra("LIST_ID", -1L) ?: -1L
            // The user to add is whatever id was last stored in twitterListInfo; only -1 is ever
            // stored from this class.
            val userId = twitterListInfo.getUserIdForAddList()
            TwListMemberPresenter(pagerFragmentImpl, this@TwitterFragmentViewModel).addListMemberAsync(newListId, userId)

            // 次回表示時に作成したリストが表示されるようキャッシュクリアしておく
            pagerFragmentImpl.accountCacheFileDataStore.delete(PaneInfoImpl(PaneType.TW_LISTS).cacheFilename!!)

            // Resets the stored id to -1 after the add has been requested, so a later list
            // creation does not add the same user again.
            twitterListInfo.setUserIdForAddList(-1L)
        }
    }

    // OAuth2-PKCE
    fun handleOAuth2PKCEResult(intent: Intent?, fragment: TwTimelineFragment) {
        // Handles the result of the OAuth2 PKCE sign-in. saved is only logged. If the account id
        // or screen name is missing, the method logs a warning and returns. A match with the tab's
        // account reloads the pane, and any other account shows a wrong-account dialog.
        val saved = intent?.getBooleanExtra("account_saved", false)
        // takeIf maps the -1 default to null, so a missing extra and an explicit -1 are both
        // treated as an unknown account.
        val authorizedAccountId = intent?.getLongExtra("account_id", -1L)
            ?.takeIf { it != -1L }
        val authorizedScreenName = intent?.getStringExtra("account_screen_name")
        if (authorizedAccountId == null || authorizedScreenName == null) {
            logger.ww("認証したアカウントが不明なので続行不能")
            return
        }

        // 認証成功した
        logger.dd("認証したアカウント[$authorizedAccountId, @$authorizedScreenName], タブのアカウント[${pagerFragmentViewModel.tabAccount}], saved[$saved]")
        val tabAccountIdLong = pagerFragmentViewModel.tabAccountIdWIN.accountId.valueAsLong
        // Compares against the tab account id as a Long, because the intent carries the authorized
        // id as a long extra.
        if (authorizedAccountId == tabAccountIdLong) {
            // タブのアカウントで再認証できたので、このタブをロードする
            logger.dd("タブのアカウントで認証できたので認証成功, 認証が完了したのでリロードする")
            fragment.doReload()
        } else {
            // 違うアカウントで認証したことを伝える
            OAuth2Presenter(fragment).showMisAccountAuthDialog(authorizedScreenName)
        }
    }

    /**
     * A null or empty SELECTED_ID_LIST does nothing. Only reply and favorite actions are handled.
     * A missing ACTION extra is passed to fromInt as -1, and every other type falls into the empty
     * else branch.
     */
    fun handleSelectedTweet(data: Intent, fragment: TimelineFragment) {
        val selectedIds = data.getLongArrayExtra("SELECTED_ID_LIST")
        val type = TweetSelectType.fromInt(data.getIntExtra("ACTION", -1))
        if (selectedIds != null && selectedIds.isNotEmpty()) {
            when (type) {
                TweetSelectType.ACTION_REPLY -> {
                    MultiReplyUseCase(fragment).doMultiReply(selectedIds)
                }
                TweetSelectType.ACTION_FAVORITE -> {
                    doMultiFavorite(selectedIds, fragment)
                }
                else -> {
                }
            }
        }
    }

    // リスト取得開始
    private fun doLoadRetweetedUsers(context: Context, fragment: TimelineFragment) {
        // The running-job check comes before the clear, so a refused refresh leaves the current
        // retweeted-user list in place. When it passes, the list is emptied and loaded again from
        // scratch.
        logger.dd(" 削除して取得開始")
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        fragment.viewModel.statusListOperator.clear()
        LoadInitialRetweetedUsersUseCase(fragment).load()
    }

    // ステータス取得開始
    private fun doLoadStatus(context: Context, fragment: TwTimelineFragment) {
        // ConsumerKey の妥当性を再確認
        if (fragment.accountProvider.isValidConsumerKey().not()) {
            // A consumer key that is not valid ends the refresh here, before the job check and
            // before any pager is built.
            logger.ii("ConsumerKeyが不正なので続行不可")
            return
        }

        // This guard also stops the swipe-refresh indicator, because doLoadStatus is reached from
        // a pull-to-refresh in onRefresh.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            fragment.setSwipeRefreshLayoutRefreshing(false)
            return
        }

        val viewModel = fragment.viewModel

        // ユーザTLの「前後のツイートを検索する」モードで未実行の場合は機能を実行する
        if (paneType == PaneType.TW_USER_TWEET &&
            paneInfo.param.searchAroundTweetsMode &&
            viewModel.statusListSize <= 3
        ) {
            // Applies only to a user-tweet pane in search-around mode holding three rows or fewer.
            // Example: with two rows where row 1 is a SearchAroundTweetsPagerListData, that pager
            // is fired at position 1 and the normal fetch is skipped. With four rows, the normal
            // fetch below runs.
            logger.dd("「前後のツイートを検索する」を実行する[${viewModel.statusListSize}]")
            if (viewModel.statusListSize >= 2) {
                val pagerListData = viewModel.mStatusList[1]
                if (pagerListData is SearchAroundTweetsPagerListData) {
                    firePagerIn(pagerListData, 1, fragment)
                    return
                }
            }
        }
        // The new pager is built from the pane info and the current rows. Home v1, likes in normal
        // order, user tweets and the classic fallback use it directly. Home v2 reuses its count
        // and sinceId. Bookmarks and quoted tweets pass null plus tweetGetCount instead.
        val pager = MakeNewPagerUseCase(logger).makeNewPager(paneInfo, viewModel.mStatusList, fragment.tabAccountId)
        // Every current row is marked read before the fetch starts.
        viewModel.setAllStatusRead()
        // A TPConfig instance supplies tweetGetCount, while scrollPosAfterAcquiredNewTweets is
        // read from the companion once, before the coroutine starts.
        val tpConfig = TPConfig(logger)
        val scrollPosAfterAcquiredNewTweets = TPConfig.scrollPosAfterAcquiredNewTweets
        fragment.launch(fragment.coroutineContext) {
            when (paneType) {
                PaneType.TW_BOOKMARK -> {
                    // When no OAuth2 token exists, a snackbar is shown instead of fetching. The
                    // refresh indicator is stopped 300 ms later, and no fetch happens.
                    if (OAuth2Presenter(fragment).showOAuth2RequestSnackBarIfNoToken()) {
                        delay(300)
                        fragment.setSwipeRefreshLayoutRefreshing(false)
                    } else {
                        BookmarkFetcher(fragment).fetchAsync(
                            null,
                            tpConfig.tweetGetCount,
                            scrollPosAfterAcquiredNewTweets
                        )
                    }
                }
                PaneType.TW_HOME_TIMELINE -> {
                    // HomeTimeline2Fetcher is used only when the user setting is on and the tab
                    // account can use the v2 API. Otherwise HomeTimeline1Fetcher is given the
                    // classic pager.
                    val isV2Enable = pagerFragmentViewModel.tabAccount?.isEnableV2API() == true
                    if (TPConfig.useHomeTimelineV2.value && isV2Enable) {
                        // 「ホームタイムラインの更新にX(Twitter)通信量を削減したAPIを使う」が有効の場合
                        HomeTimeline2Fetcher(fragment).fetchAsync(
                            ModernPager(pager.count, pager.sinceId),
                            scrollPosAfterAcquiredNewTweets
                        )
                    } else {
                        HomeTimeline1Fetcher(fragment).fetchAsync(
                            pager,
                            scrollPosAfterAcquiredNewTweets
                        )
                    }
                }
                PaneType.TW_LIKE -> {
                    val screenName = paneInfo.param.screenName
                    val mainActivity = fragment.fennoRiaActivity
                    val subscriptionTypeIsHigh = mainActivity?.isSubscriptionOnlyFunctionPermitted() == true
                    // The pane counts as the own-account likes pane when it has no screen name or
                    // the screen name equals the tab account's.
                    val isHome = screenName == null || screenName == pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
                    val isV2Enable = pagerFragmentViewModel.tabAccount?.isEnableV2API() == true
                    // Liked-order fetching needs all five conditions. If any one is false,
                    // LikeFetcher is used with the classic pager.
                    if (isHome &&
                        subscriptionTypeIsHigh &&
                        paneInfo.param.isLikedOrder &&
                        TPConfig.likedOrderLike.value &&
                        isV2Enable // V2API利用可能アカウントのみに制限
                    ) {
                        // 「いいねした順に表示」が設定されている場合
                        // ステータスの数を取得
                        val statusCount = viewModel.mStatusList.count {
                            it.type == ListData.Type.STATUS
                        }
                        // ステータスが1件以上あれば取得件数を10に下げる
                        val tweetGetCount = when {
                            // Example: a list that already holds at least one STATUS row asks for
                            // 10 tweets, and a list with no status rows asks for 30. Rows of other
                            // types are not counted.
                            statusCount >= 1 -> 10
                            else -> 30
                        }
                        LikedOrderLikeFetcher(fragment).fetchAsync(
                            null,
                            tweetGetCount,
                            scrollPosAfterAcquiredNewTweets
                        )
                    } else {
                        LikeFetcher(fragment).fetchAsync(
                            pager,
                            scrollPosAfterAcquiredNewTweets
                        )
                    }
                }
                PaneType.TW_USER_TWEET -> {
                    UserTweetsFetcher(fragment).fetchAsync(pager, scrollPosAfterAcquiredNewTweets)
                }
                PaneType.TW_QUOTED_TWEETS_OF_TWEET -> {
                    QuotedTweetsOfTweetFetcher(fragment).fetchAsync(
                        null,
                        tpConfig.tweetGetCount,
                        scrollPosAfterAcquiredNewTweets
                    )
                }
                else -> {
                    // All other pane types reaching doLoadStatus, such as replies, lists, search,
                    // trends, blocks and user searches, use ClassicTwitterFetcher with the new
                    // pager.
                    ClassicTwitterFetcher(fragment).fetchAsync(
                        pager,
                        scrollPosAfterAcquiredNewTweets
                    )
                }
            }
        }
    }

    /**
     * Checks the job through fragment.pagerFragmentViewModel, not this class's field, and shows a
     * toast instead of starting while a job runs.
     */
    private fun doMultiFavorite(selectedIds: LongArray, fragment: TimelineFragment) {
        // 選択したステータスのふぁぼ
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(fragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
        } else {
            MultiAddFavoriteUseCase(fragment, selectedIds).start()
        }
    }

    /**
     * Finds the user a row is about. For a status it is the author of the retweeted tweet when the
     * row is a retweet, otherwise the author of the tweet itself. Other row types, and status rows
     * without a status, give null.
     */
    private fun getDataTargetUser(data: ListData): User? {
        when (data.type) {
            ListData.Type.STATUS -> {
                val originalStatus = data.castAs<StatusListData>().status ?: return null
                val status = originalStatus.getRetweetedStatusOrStatus()
                return status.user
            }
            ListData.Type.USER -> {
                return data.castAs<UserListData>().user
            }
            ListData.Type.RT_USER -> {
                return data.castAs<RetweetUserListData>().user
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Opens the row user's timeline with true. onLongClickThumbnail does the same with false. Rows
     * without a user do nothing.
     */
    fun onClickThumbnail(rowData: ListData, position: Int, fragment: TimelineFragment) {
        getDataTargetUser(rowData)?.let {
            LaunchTwMainActivityPresenter(
                fragment.fennoRiaActivity!!,
                fragment.tabAccountId
            ).showUserTimeline(it, true)
        }
    }

    fun onLongClickThumbnail(rowData: ListData, position: Int, fragment: TimelineFragment): Boolean {
        getDataTargetUser(rowData)?.let {
            LaunchTwMainActivityPresenter(
                fragment.fennoRiaActivity!!,
                fragment.tabAccountId
            ).showUserTimeline(it, false)
        }
        // Returns true whether or not a user was found.
        return true
    }

    /**
     * Uses the quote-tweet id of the retweeted tweet when the row is a retweet, so the quoted
     * tweet shown matches the content displayed. Non-status rows and rows without a status are
     * ignored.
     */
    fun onClickQuoteArea(rowData: ListData, position: Int, fragment: TimelineFragment) {
        if (rowData.type == ListData.Type.STATUS) {
            val status = rowData.castAs<StatusListData>().status
            status?.getRetweetedStatusOrStatus()?.let { originalStatus ->
                val quotedTweetStatusId = Twitter4JUtil.getQuoteTweetStatusId(originalStatus)
                LaunchTwMainActivityPresenter(
                    fragment.fennoRiaActivity!!,
                    fragment.tabAccountId
                ).showStatus(quotedTweetStatusId)
            }
        }
    }

    // リンクエリアを単純タップ
    fun onClickLinkArea(rowData: ListData, position: Int, fragment: TimelineFragment) {
        // Opens only the first link of the displayed tweet (the retweeted one for retweets) in the
        // external browser. A missing status, a missing link or a non-status row is logged as an
        // error.
        if (rowData.type == ListData.Type.STATUS) {
            val status = rowData.castAs<StatusListData>().status ?: run {
                logger.ee("status 不明[$position]")
                return
            }
            val originalStatus = status.getRetweetedStatusOrStatus()
            val url = LinkAreaDelegate.getFirstLinkUrl(originalStatus) ?: run {
                logger.ee("url なし[$position]")
                return
            }
            logger.dd("url[$url]")
            fragment.fennoRiaActivity?.openExternalBrowser(url)
            return
        }
        logger.ee("対象外[$position][${rowData.type}]")
    }

    // リンクエリアを長押ししたら、選択するダイアログの表示
    fun onLongClickLinkArea(rowData: ListData, position: Int, fragment: TimelineFragment): Boolean {
        // Returns false only when a status row has no status or no link. Non-status rows still
        // return true.
        if (rowData.type == ListData.Type.STATUS) {
            val status = rowData.castAs<StatusListData>().status ?: run {
                logger.ee("status 不明[$position]")
                return false
            }
            val originalStatus = status.getRetweetedStatusOrStatus()
            val url = LinkAreaDelegate.getFirstLinkUrl(originalStatus) ?: run {
                logger.ee("url なし[$position]")
                return false
            }
            logger.dd("url[$url]")
            ShowLinkAreaLongClickMenuPresenter(fragment).show(status, originalStatus, url, position)
            return true
        }
        return true
    }

    // 投票結果
    fun onClickVoteArea(rowData: ListData, position: Int, fragment: TimelineFragment) {
        // Resolves retweets to the original tweet, then asks for confirmation before opening it in
        // the official app.
        if (rowData.type == ListData.Type.STATUS) {
            val statusListData = rowData.castAs<StatusListData>()
            statusListData.status?.let { selectedStatus ->
                // RT元のステータスに書き換える
                val status = selectedStatus.getRetweetedStatusOrStatus()
                val activity = fragment.requireActivity()
                // 公式アプリで開くか確認して、アプリで開く
                OpenOfficialAppPresenter(activity, logger).openTwitterAppWithConfirm(status)
            }
        }
    }

    /**
     * Returns false without doing anything while the list is being zoomed. Status rows go through
     * TapEx and then the long-click menu. Classic and modern pager rows start with longClicked set
     * to true. In debug mode, any other row opens the debug menu. Token pagers and other rows fall
     * through to false.
     */
    fun onRecyclerViewItemLongClick(data: ListData, view: View, position: Int, fragment: TwTimelineFragment): Boolean {
        // 拡大中の場合は何もしない
        if (fragment.mMultiTouchZoomingFlag) {
            return false
        }
        logger.ii("▼リスト長押し [${data.type}], [$position], [${data.id}][${data.recordId}]")
        when (data.type) {
            ListData.Type.STATUS -> {
                val status = data.castAs<StatusListData>().status
                return onStatusLongClickLogic(view, status, fragment)
            }
            ListData.Type.PAGER -> {
                startClassicPager(data.castAs(), position, true, fragment)
                return true
            }
            ListData.Type.MODERN_PAGER -> {
                startModernPager(data.castAs(), position, true, fragment)
                return true
            }
            else -> {
                if (TkConfig.debugMode.value) {
                    ShowCommonDebugMenuPresenter(fragment).showDebugMenu(data)
                    return true
                } else {
                    // nop
                }
            }
        }
        return false
    }

    /**
     * Status rows pass both the row's tweet and its retweeted-or-self tweet and author. A user row
     * that carries a status is handled as a tweet click with that status in both places.
     * Retweet-user rows open their own menu. Pager and function-button rows go to
     * fragment.firePager. Other rows are ignored.
     */
    fun onRecyclerViewItemClick(data: ListData, view: View, position: Int, fragment: TwTimelineFragment) {
        val start = System.currentTimeMillis()
        logger.ii("▼リストタップ [${data.type}], [$position]")

        when (data.type) {
            // ステータスクリック
            ListData.Type.STATUS -> {
                // A status row with a null status returns here, before the elapsed-time log.
                val originalStatus = data.castAs<StatusListData>().status ?: return
                val status = originalStatus.getRetweetedStatusOrStatus()
                val user = status.user
                onStatusClickLogic(view, originalStatus, status, user, fragment)
            }

            // ユーザークリック
            ListData.Type.USER -> {
                val user = data.castAs<UserListData>().user
                // ステータスがある場合はステータスの処理
                user.status?.let { status ->
                    onStatusClickLogic(view, status, status, user, fragment)
                } ?: run {
                    ShowUserClickMenuPresenter(fragment).show(user)
                }
            }

            // リツイートユーザークリック
            ListData.Type.RT_USER -> {
                val user = data.castAs<RetweetUserListData>().user
                val status = data.castAs<RetweetUserListData>().status
                ShowRetweetUserClickMenuPresenter(fragment).show(user, status)
            }

            else -> {
                if (data.type.isPagerOrFunctionButton) {
                    // ページャの場合の処理
                    fragment.firePager(data, position)
                }
            }
        }
        logger.ddWithElapsedTime("done[${data.type}] [{elapsed}ms]", start)
    }

    /**
     * If the TapEx detector reports that it handled the tap, the normal menu is skipped. The
     * lambda lets the detector run its action through ShowTweetClickMenuPresenter with the same
     * arguments the menu would get.
     */
    private fun onStatusClickLogic(
        view: View,
        originalStatus: Status,
        status: Status,
        user: User,
        fragment: TwTimelineFragment,
    ) {
        // TapEx検査
        if (TimelineTapExDetector(fragment).doTapEx(
                view,
                false
            ) { tapExAction ->
                ShowTweetClickMenuPresenter(fragment, ShowTweetClickMenuPresenter.OwnerType.TimelineFragment)
                    .doTapExAction(tapExAction, originalStatus, status, user)
            }
        ) {
            return
        }

        // ツイートクリックメニュー表示
        val start = System.currentTimeMillis()
        ShowTweetClickMenuPresenter(fragment, ShowTweetClickMenuPresenter.OwnerType.TimelineFragment).show(originalStatus, status, user)
        logger.ddWithElapsedTime("shown [{elapsed}ms]", start)
    }

    /**
     * A null status returns true without action. Here status is the row's tweet and originalStatus
     * its retweeted-or-self tweet. They go to doTapExAction in that order, the same positions
     * onStatusClickLogic uses for its differently named parameters.
     */
    private fun onStatusLongClickLogic(view: View, status: Status?, fragment: TwTimelineFragment): Boolean {
        status ?: return true
        val originalStatus = status.getRetweetedStatusOrStatus()
        val user = originalStatus.user
        // TapEx検査
        if (TimelineTapExDetector(fragment).doTapEx(
                view,
                true
            ) { tapExAction ->
                ShowTweetClickMenuPresenter(fragment, ShowTweetClickMenuPresenter.OwnerType.TimelineFragment)
                    .doTapExAction(tapExAction, status, originalStatus, user)
            }
        ) {
            return true
        }
        // ツイート長押しメニュー表示
        return ShowTweetLongClickMenuPresenter(fragment).show(
            status,
            originalStatus,
            user
        )
    }

    // 写真を長押ししたら、選択するダイアログの表示
    fun onLongClickPicture(data: ListData, listIndex: Int, imageIndex: Int, fragment: TimelineFragment): Boolean {
        // Shows the sub-menu for the long-pressed image only when the row has entity data and
        // imageIndex is inside the rendered media list. Example: with two media items, imageIndex
        // 2 does nothing. Always returns true.
        logger.dd("$listIndex, $imageIndex")
        val entitySupport = FragmentUtil.getEntitySupportFromListData(data)
        if (entitySupport != null) {
            val medias = fragment.mediaUrlDispatcher.getRenderMediaEntities(entitySupport)
            if (imageIndex < medias.size) {
                val media = medias[imageIndex]
                logger.dd("[${imageIndex}], url[${media}]")
                ShowMediaUrlSubMenuPresenter(fragment).show(entitySupport, media.url)
            }
        }
        return true
    }

    /**
     * When the pane is restricted for cookie auth, every row is removed and replaced by one label
     * row, and the result is true. Callers are expected to stop and refresh the view, as onRefresh
     * does. Returns false and leaves the list unchanged otherwise.
     */
    fun restrictIfCookieAuth(mStatusList: LinkedList<ListData>): Boolean {
        if (isRestrictedPaneTypeIfCookieAuth()) {
            mStatusList.clear()
            mStatusList.add(
                SimpleLabelListData(
                    "このエディションでは表示できません",
                    -1
                )
            )
            return true
        }
        return false
    }

    /**
     * Dispatches a pager-like row by type. Classic and modern pagers start with longClicked false.
     * Function buttons go to treatFunctionButton. Unlisted types do nothing.
     */
    fun firePagerIn(data: ListData, position: Int, fragment: TwTimelineFragment) {
        logger.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            ListData.Type.PAGER -> startClassicPager(data.castAs(), position, false, fragment)
            ListData.Type.MODERN_PAGER -> startModernPager(data.castAs(), position, false, fragment)
            ListData.Type.TOKEN_PAGER -> startTokenPager(data.castAs(), position, fragment)
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> SearchAroundTweetsPresenter(fragment).startPager(data.castAs(), position)
            ListData.Type.FUNCTION_BUTTON -> treatFunctionButton(data.castAs(), fragment)
            else -> {}
        }
    }

    /**
     * Returns false when the main account cannot be found or has the DM API disabled.
     */
    fun isEnableDMAPIMainAccount(): Boolean {
        val mainAccountId = accountProvider.getMainAccountIdWIN()
        val mainAccount = accountRepository.getAccountByAccountId(mainAccountId)
        return mainAccount?.isEnableDMAPI() == true
    }

    /**
     * Starts the direct-message top loader at most once per 60 seconds per main account, using the
     * time stored in NotificationData. It returns early for the isついぺんリサーチ edition, when a custom
     * consumer key is available, or when the DM API is not enabled. The stored time is updated
     * right after start() is called.
     */
    fun startNewDMTopDataLoaderIfTimeHasElapsed(mainActivityViewModel: MainActivityViewModelImpl, context: Context) {
        if (mainActivityViewModel.editionType.isついぺんリサーチ()) return
        if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable()) return

        if (!isEnableDMAPIMainAccount()) {
            logger.ii("現在のキーは DM API が無効なので抑制")
            return
        }

        val mainAccountId = accountProvider.getMainAccountIdWIN()
        val notificationData = NotificationData.of(mainAccountId, logger)
        val currentTimeMillis = System.currentTimeMillis()
        // Integer division truncates. Example: 60 900 ms since the last load gives 60, which is
        // not greater than 60, so nothing starts. 61 000 ms gives 61 and starts the loader.
        val elapsedSeconds = (currentTimeMillis - notificationData.getDmTopMessageLoadedTime()) / 1000
        logger.dd("before elapsed[${elapsedSeconds}sec]")
        if (elapsedSeconds > 60) {
            logger.dd("start")
            NewDMTopDataLoader(pagerFragmentViewModel, mainActivityViewModel, context).start()
            notificationData.setDmTopMessageLoadedTime(currentTimeMillis)
        }
    }

    /**
     * Runs only in the full edition and only on the main account's tab. It then uses the same
     * 60-second throttle as the DM loader, but stored in a separate reply timestamp.
     */
    fun startNewReplyTopDataLoaderIfTimeHasElapsed(mainActivityViewModel: MainActivityViewModelImpl, context: Context) {
        // フル版のみ
        if (!mainActivityViewModel.editionType.isFull()) return

        // メインアカウントのタブのみ判定する
        val mainAccountId = accountProvider.getMainAccountIdWIN()
        val fragmentAccountId = pagerFragmentViewModel.tabAccountIdWIN
        logger.dd("account: fragment[$fragmentAccountId], mein[$mainAccountId]")
        if (fragmentAccountId != mainAccountId) {
            logger.ii("メインアカウントのタブではないので新着判定はしない")
            return
        }

        val notificationData = NotificationData.of(mainAccountId, logger)
        val currentTimeMillis = System.currentTimeMillis()
        val elapsedSeconds = (currentTimeMillis - notificationData.getReplyTopStatusLoadedTime()) / 1000
        logger.dd("before elapsed[${elapsedSeconds}sec]")
        if (elapsedSeconds > 60) {
            logger.dd("start")
            NewReplyLoader(pagerFragmentViewModel, mainActivityViewModel, context).start()
            notificationData.setReplyTopStatusLoadedTime(currentTimeMillis)
            // Unlike the DM path, the reply path also calls saveReplyTopData after updating the
            // timestamp.
            notificationData.saveReplyTopData()
        }
    }

    /**
     * Pull-to-refresh entry point. It returns silently without an activity. A cookie-auth
     * restriction replaces the list, stops the indicator and notifies the adapter. Otherwise
     * tweet, search, user and list-member panes go through doLoadStatus, retweeted-user panes
     * reload their list, and other types are ignored.
     */
    fun onRefresh(fragment: TwTimelineFragment) {
        logger.dd("** TimelineFragment.onRefresh")
        val context = fragment.activity
        if (context == null) {
            // アクティビティが取れない場合は何もしない
            return
        }

        // The restriction check runs before the pane-type switch, so a restricted pane never
        // starts a fetch.
        if (restrictIfCookieAuth(fragment.viewModel.mStatusList)) {
            fragment.setSwipeRefreshLayoutRefreshing(false)
            fragment.viewModel.notifyListDataChanged()
            return
        }

        when (paneType) {
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_REPLY,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_CONVERSATION,
            PaneType.TW_USER_TWEET,
            PaneType.TW_LIKE,
            PaneType.TW_LIST,
            PaneType.TW_SEARCH,
            PaneType.TW_BOOKMARK,
            PaneType.TW_TREND,
            PaneType.TW_SUB_SEARCH -> {
                doLoadStatus(context, fragment)
            }

            PaneType.TW_RT_USERS -> {
                doLoadRetweetedUsers(context, fragment)
            }

            PaneType.TW_SEARCH_USER,
            PaneType.TW_SEARCH_EDITION_HOME,
            PaneType.TW_BLOCKS,
            PaneType.TW_PROFILE,
            PaneType.TW_LIST_MEMBER -> {
                doLoadStatus(context, fragment)
            }

            else -> {
            }
        }
    }

    /**
     * Checks the tapped URL in a fixed order: the adapter, then the position range, then a status
     * row's entities, translation link and poll-progress link, then a direct message's translation
     * link and images, then a user URL, then a tl.gd link. The first match returns. Anything
     * unmatched, including a position out of range, opens the external browser.
     */
    fun onTextViewSingleTapURL(url: String, position: Int, fragment: TimelineFragment) {
        logger.dd("url[$url], position[$position]")

        val mAdapter = fragment.mAdapter
        if (mAdapter == null) {
            logger.ee("adapter is null")
            return
        }

        // A negative position or one at or past the item count skips every in-app handler and goes
        // straight to the browser.
        if (position >= 0 && position < mAdapter.items.size) {
            val rowData = mAdapter.items[position]
            logger.dd("$position, type[${rowData.type}]")
            if (rowData.type == ListData.Type.STATUS) {
                val originalStatus = rowData.castAs<StatusListData>().status
                if (originalStatus != null) {
                    val status = originalStatus.getRetweetedStatusOrStatus()

                    // リンクURL処理
                    if (treatSingleTapUrl(url, status, fragment)) return

                    if (InlineTranslationDelegate.isTranslationUrl(url)) {
                        logger.dd("翻訳")
                        InlineTranslationPresenter(fragment).translateStatus(TranslationTarget.fromStatus(status), position)
                        return
                    }

                    if (PollsDelegate.isPollProgressUrl(url)) {
                        logger.dd("アンケートの途中経過表示")
                        // Records the tweet id so its poll progress is shown, then re-renders only
                        // the tapped row.
                        fragment.mShowPollsProgressResult.put(status.id, true)
                        fragment.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
                        return
                    }
                }
            }

            // Runs for every row in range, including status rows whose links matched nothing
            // above. Only rows that give a direct message go further here.
            val message = FragmentUtil.getDirectMessageFromListData(rowData)
            if (message != null) {
                if (InlineTranslationDelegate.isTranslationUrl(url)) {
                    logger.dd("翻訳")
                    val originalText = message.text
                    // The language for message translation is guessed from the message text with
                    // RoughLanguageDetector.
                    val detectedLanguage = RoughLanguageDetector(originalText).detectLanguage()
                    InlineTranslationPresenter(fragment).translateStatus(
                        TranslationTarget.fromDirectMessage(message, detectedLanguage),
                        position
                    )
                    return
                }
                if (openDirectMessageImageUrl(url, message, fragment)) return
            }

            // ユーザーURL
            val screenName = TwitterUrlUtil.extractScreenNameFromUserUrl(url)
            if (screenName != null) {
                // ユーザー情報を表示する
                MyLog.dd("match as user[$screenName]")
                // Unlike the other user-timeline launches here, no tab account id is passed.
                LaunchTwMainActivityPresenter(fragment.fennoRiaActivity!!)
                    .showUserTimeline(true, ScreenName(screenName))
                return
            }

            // TwitLonger
            StringUtil.extractMatchString("https?://tl.gd/([^/]+)", url, null)?.let { _ ->
                fragment.showTwitLongerStatus(url)
                // Any URL matching the tl.gd pattern goes to showTwitLongerStatus with the full
                // URL. The captured part is not used.
                return
            }
        }

        logger.dd("該当しなかったので外部ブラウザを開く")
        // Reached when nothing above matched or the position was out of range. Nothing opens when
        // the activity is null.
        fragment.fennoRiaActivity?.let { it ->
            it.openExternalBrowser(url)
        }
    }

    /**
     * Returns true at the first matching entity. A URL entity counts only when its expanded URL is
     * a media URL. Media entities match on mediaURLHttps. Mentions match on the user URL built
     * from the screen name, and hashtags on the search URL. A plain link matches nothing here and
     * returns false.
     */
    private fun treatSingleTapUrl(url: String, status: Status, fragment: TimelineFragment): Boolean {
        val mediaUrlDispatcher = fragment.mediaUrlDispatcher
        val mediaUrlPresenter = fragment.mediaUrlPresenter

        status.urlEntities.forEach { e ->
            if (url == e.expandedURL) {
                // 画像URL or 動画URL
                if (mediaUrlDispatcher.isMediaUrl(e.expandedURL)) {
                    logger.dd("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[${e.expandedURL}]")
                    mediaUrlPresenter.openMedia(fragment, status, e.expandedURL!!)
                    return true
                }
            }
        }
        status.mediaEntities.forEach { e ->
            if (url == e.mediaURLHttps) {
                // 画像URL or 動画URL
                logger.dd("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[${e.mediaURLHttps}]")
                mediaUrlPresenter.openMedia(fragment, status, e.mediaURLHttps!!)
                return true
            }
        }
        status.userMentionEntities.forEach { e ->
            if (url == TwitterUrlUtil.createTwitterUserUrl(e.screenName)) {
                // メンションURL
                logger.dd("メンションURLなのでユーザActivityを開く")
                LaunchTwMainActivityPresenter(
                    fragment.fennoRiaActivity!!,
                    fragment.tabAccountId
                ).showUserTimeline(ScreenNameTwUser(ScreenName(e.screenName), e.id, null))
                return true
            }
        }
        // Both the ASCII '#' and the full-width '＃' search URLs are compared, so the hashtag
        // search opens whichever form the text link used.
        status.hashtagEntities.forEach { e ->
            if (url == TwitterUrlUtil.createTwitterSearchUrl("#${e.text}") ||
                url == TwitterUrlUtil.createTwitterSearchUrl("＃${e.text}")
            ) {
                // ハッシュタグURL
                logger.dd("ハッシュタグURLなので検索Activityを開く")
                ShowHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(e.text)
                return true
            }
        }
        return false
    }

    /**
     * Matches the tapped URL against each media entity's expanded URL but opens the entity's
     * mediaURLHttps. Returns false when no entity matches.
     */
    private fun openDirectMessageImageUrl(url: String, message: DirectMessage, fragment: TimelineFragment): Boolean {
        logger.dd("DM画像判定: url[$url]")
        for (mediaEntity in message.mediaEntities) {
            val realMediaUrl = mediaEntity.mediaURLHttps
            MyLog.dd("entity url[${mediaEntity.expandedURL}], realMediaUrl[$realMediaUrl]")
            if (url == mediaEntity.expandedURL) {
                fragment.mediaUrlPresenter.openMedia(fragment, message, realMediaUrl!!)
                return true
            }
        }
        return false
    }

    /**
     * The official-app button fires the main view model's showOfficialAppForSearch. The unmute
     * button passes the pane's screen name to confirmTwitterUserMute and does nothing when the
     * pane has no screen name. Other button types are ignored.
     */
    private fun treatFunctionButton(data: FunctionButtonListData, fragment: TimelineFragment) {
        logger.dd("data[${data.functionButtonType}]")
        when (data.functionButtonType) {
            FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP -> {
                fragment.mainActivityViewModel.showOfficialAppForSearch.call()
            }
            FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER -> {
                paneInfo.param.screenName?.let { screenName ->
                    MuteUserPresenter(fragment).confirmTwitterUserMute(screenName)
                }
            }
            else -> {
            }
        }
    }
}
