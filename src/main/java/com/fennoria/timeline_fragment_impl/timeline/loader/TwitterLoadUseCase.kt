/*
 * Loads one page of tweets for a timeline pane and merges it into the pane's list. fetch launches
 * a coroutine on the fragment and runs fetchTimeline on the IO dispatcher; for the first page of a
 * user-tweet pane it runs fetchPinnedTweetForUserTweet alongside it. It then hands both results,
 * with the same paging, to NewDataReflector. fetchTimeline picks the API call by pane type, saves
 * the page to the database and filters it for media tabs. After the merge, fetch records the
 * newest reply id, prefetches replies and DMs on the home screen and checks old records; an error
 * shows a toast only while the activity is in the foreground.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.core.AppCache
import com.fennoria.core.PeriodicConfig
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterAcquiredTweet
import com.fennoria.domain.FennoRiaType
import com.fennoria.periodic_job_api.PeriodicJobProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.repository.TwitterRepository
import com.fennoria.timeline_fragment_impl.timeline.repository.UserPinnedTweetRepository
import com.fennoria.timeline_fragment_impl.timeline.usecase.AutoCheckToDeleteOldTabRecordsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.NewDataReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.android.ext.android.inject
import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * The paging is fixed per instance and read by every method; its maxId of -1 marks a reload or a
 * fetch of newer data, which decides both the pinned-tweet fetch and the reply-id recording.
 */
class TwitterLoadUseCase(
    val f: TimelineFragment,
    val paging: Paging,
    private val scrollPosAfterAcquiredTweet: ScrollPosAfterAcquiredTweet
) {
    /**
     * Resolved lazily through Koin from the fragment, so the lookup happens only when the reply
     * branch of fetch first uses it.
     */
    private val periodicJobProvider: PeriodicJobProvider by f.inject()
    private val logger = f.logger

    /**
     * ユーザーツイートの場合、固定ツイートを取得
     */
    suspend fun fetchPinnedTweetForUserTweet(): Status? {
        // The pane's own screen name wins, then the tab account's; if both are null it returns
        // null without any network call.
        val paneParamScreenName = f.paneInfo.param.screenName
            ?: f.pagerFragmentViewModel.tabAccountScreenName
            ?: return null

        logger.dd("固定ツイートの取得: [$paneParamScreenName]")

        // The repository returns a nullable pair; only its first element, the status, is used
        // here.
        val pinnedTweetData = UserPinnedTweetRepository(f.logger).getOrFetchPinnedTweet(
            paneParamScreenName,
            f.requireContext(),
            f.tabAccountId
        )

        // A null result is only logged, so fetch merges the timeline with no pinned tweet rather
        // than failing.
        if (pinnedTweetData == null) {
            logger.ww("固定ツイート取得失敗")
            return null
        }

        return pinnedTweetData.first
    }

    /**
     * タイムライン取得
     */
    suspend fun fetchTimeline(
        twitter: Twitter,
        f: TimelineFragment
    ): List<Status> {
        // In debug mode the HTTP/2 state is dumped both before the request and after it completes,
        // so the two dumps can be compared.
        if (TkConfig.debugMode.value) {
            // タイムラインリクエスト開始時
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        val paneInfo = f.paneInfo

        // Start time for the elapsed-time log after the API call.
        val t = System.currentTimeMillis()

        // 取得
        val statuses = when (f.paneType) {
            PaneType.TIMELINE -> {
                // Every branch goes through the view model's rate-limited request with its own key
                // and method name; paging carries the count and the id bounds.
                f.pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/TIMELINE", "getHomeTimeline") {
                    twitter.getHomeTimeline(paging)
                }
            }
            PaneType.REPLY -> {
                f.pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/REPLY", "getMentionsTimeline") {
                    twitter.getMentionsTimeline(paging)
                }
            }
            PaneType.QUOTED_TWEETS_OF_USER -> {
                // With no screen name available this throws, and fetch's catch shows the common
                // error toast.
                val screenName = paneInfo.param.screenName ?: f.pagerFragmentViewModel.tabAccountScreenName
                ?: throw TwitterException("Cannot get my screenname")
                f.pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/QUOTED_TWEETS", "getQuotedTweets") {
                    // Only paging.count is passed here, so the id bounds of the paging do not
                    // apply to quoted tweets.
                    TwitterRepository.fetchQuotedTweetsOfUser(twitter, screenName, paging.count)
                }
            }
            PaneType.RT_OF_ME -> {
                f.pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/RT_OF_ME", "getRetweetsOfMe") {
                    twitter.getRetweetsOfMe(paging)
                }
            }
            PaneType.USER_TWEET -> {
                // A null screen name means the tab account's own tweets, looked up by its id.
                val screen_name = paneInfo.param.screenName
                f.pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/USER_TWEET", "getUserTimeline") {
                    if (screen_name != null) {
                        twitter.getUserTimeline(screen_name, paging)
                    } else {
                        twitter.getUserTimeline(f.tabAccountId.value, paging)
                    }
                }
            }
            PaneType.LIST -> {
                val listId = paneInfo.param.listId
                f.pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/LIST", "getUserListStatuses") {
                    twitter.getUserListStatuses(
                        listId, paging
                    )
                }
            }
            else -> {
                // Any other pane type throws, which fetch catches and reports as an error toast.
                throw IllegalArgumentException("illegal paneType[" + f.paneType + "]")
            }
        }

        logger.ddWithElapsedTime("api call end [" + paneInfo.tabKey + "][" + statuses.size + "] elapsed[{elapsed}ms]", t)

        if (TkConfig.debugMode.value) {
            // リクエスト完了時
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        // Runs before saving and filtering, so both the database and the returned list see
        // whatever it does to statuses.
        AppCache.getNoRetweetsIdsRepository(f.tabAccountId).removeRetweetsInNoRetweetsIds(statuses)

        // DB保存
        val repository = TwitterRepository(f.activity, paneInfo.tabKey, f.tabAccountId)
        // Saving happens before the media filter, so the cache keeps the full, unfiltered page.
        repository.saveToDatabase(statuses, paneInfo.cacheFilename)

        // 中断チェック
        yield()

        // メディアURLフィルタ
        return filterMediaDataIfMediaTab(statuses)
    }

    /**
     * Returns the same list for non-media tabs; otherwise it builds a new list, e.g. 20 fetched
     * statuses of which 5 carry media gives 5.
     */
    private fun filterMediaDataIfMediaTab(statuses: List<Status>): List<Status> {
        if (!f.paneInfo.param.isUserTweetMediaTab) {
            return statuses
        }
        logger.dd("メディアタブなので filter する: size=[${statuses.size}]")
        val mediaUrlDispatcher = f.mediaUrlDispatcher
        val result = ArrayList<Status>()
        for (status in statuses) {
            // For a retweet, the original status is checked, so a retweet of a media tweet is
            // kept.
            if (mediaUrlDispatcher.hasMediaUrl(status.getRetweetedStatusOrStatus())) {
                result.add(status)
            }
        }
        logger.dd("result: size=[${statuses.size} -> ${result.size}]")
        return result
    }

    /**
     * 固定ツイート取得対象とするか？
     */
    fun isEnablePinnedTweet(): Boolean {
        // Only user-tweet panes qualify, and only when maxId is -1; a maxId such as 12345 means an
        // older page is being loaded, which returns false.
        if (f.paneInfo.type == PaneType.USER_TWEET) {
            if (paging.maxId == -1L) {
                logger.dd("「単純リロード」または「上側のデータ取得」なので固定ツイートを取得する")
                return true
            }

            logger.dd("「下側のデータ取得」なので固定ツイート取得除外")
            return false
        }

        logger.dd("固定ツイート対象外")
        return false
    }

    /**
     * タイムライン(と固定ツイート)を取得してリストに反映する
     */
    fun fetch() {
        // Launched in the fragment's coroutine context, so cancelling the fragment cancels the
        // load; the yield calls are where that cancellation is noticed.
        f.launch(f.coroutineContext) {
            try {
                // 非同期処理フック
                val result = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        // 非同期処理フック(バックグラウンドスレッド)
                        val twitter = CoroutineUtil.getTwitterInstance(f.tabAccountId)

                        // TL取得
                        val timelineDeferred = async {
                            logger.dd("timeline fetch start")
                            // Started with async, so the timeline and pinned-tweet requests run at
                            // the same time.
                            val result = fetchTimeline(twitter, f)
                            logger.dd("timeline fetch done")
                            result
                        }

                        // ユーザータイムラインは固定表示ツイートを取得
                        val pinnedTweetDeferred =
                            if (isEnablePinnedTweet()) {
                                async {
                                    logger.dd("pinned-tweet fetch start")
                                    val result = fetchPinnedTweetForUserTweet()
                                    logger.dd("pinned-tweet fetch done: [${result?.id}]")
                                    result
                                }
                            } else {
                                // A null deferred makes the pair's second element null.
                                null
                            }

                        // If either request throws, the error leaves withContext and reaches the
                        // catch below, and the pinned tweet is then never merged.
                        Pair(timelineDeferred.await(), pinnedTweetDeferred?.await())
                    }
                }

                logger.dd("done, start after logic")

                // バックグラウンドスレッドからの復帰
                // 通信完了時に最新情報を確認した方が良い
                val paneInfo = f.paneInfo
                val tabId = paneInfo.tabKey

                // Recorded before the activity check, so the last-loaded time is updated even when
                // the fragment has gone away.
                f.pagerFragmentViewModel.setLastLoadedTime()

                // 中断チェック
                yield()

                // この時点でFragment側が破棄されている場合は抜ける
                val fennoRiaActivity = f.fennoRiaActivity ?: return@launch
                // Timer for the list merge and UI update logs; the merge receives the paging so it
                // can tell a reload or top fetch from a bottom fetch.
                val t = System.currentTimeMillis()


                // タイムライン更新
                NewDataReflector(f, scrollPosAfterAcquiredTweet).reflectNewDataToListWithMerge(
                        result.first,
                        result.second,
                        paging
                )

                logger.ddWithElapsedTime("reflected to the list [$tabId] elapsed[{elapsed}ms]", t)

                // 未読カウンター更新
                f.mainActivityViewModel.unreadCountUpdated.call()

                logger.ddWithElapsedTime("UI Updated [$tabId] elapsed[{elapsed}ms]", t)

                // リプライ関連
                if (paneInfo.type == PaneType.REPLY) {
                    // リプライタブで取得した最新のIDを記録する
                    if (paging.maxId == -1L && result.first.isNotEmpty()) {
                        // Only a top fetch with results records an id; index 0 is taken as the
                        // newest reply.
                        fennoRiaActivity.setReplyTopStatusId(result.first[0].id)

                        // インターバル通知を開始(または停止)する
                        if (PeriodicConfig.useIntervalNotification(fennoRiaActivity)) {
                            // Notification scheduling is touched only when interval notification
                            // is enabled.
                            periodicJobProvider.startOrCancelIntervalNotification(fennoRiaActivity)
                        }
                    }
                } else {
                    // ホームなら、他の情報を先行読み込みする
                    if (fennoRiaActivity.viewModel.isHome()) {
                        // For non-reply panes on the home screen, replies are prefetched if enough
                        // time has passed.
                        f.startNewReplyTopDataLoadUseCaseIfTimeHasElapsed()
                    }
                }
                // DM prefetch applies to every pane type, reply included, whenever the activity is
                // on the home screen.
                if(fennoRiaActivity.viewModel.isHome()) {
                    f.startNewDMTopDataLoadUseCaseIfTimeHasElapsed()
                }

                // 自動削除チェック
                AutoCheckToDeleteOldTabRecordsUseCase(f, tabId).execute()

                // Total time from the list merge to the end of the old-record check.
                logger.ddWithElapsedTime("done [$tabId] elapsed[{elapsed}ms]", t)

            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                val fennoRiaActivity = f.fennoRiaActivity
                // With the activity gone or in the background, the error is logged but no message
                // is shown.
                if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
                    // バックグラウンド時は何もしない
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }

                // ユーザーツイート、ただし自分のプライベートアカウントなどの場合は [鍵のかかったアカウントです] と表示され、ユーザー自身を含め表示できないので、専用メッセージを表示する
                if (f.paneInfo.type == PaneType.USER_TWEET &&
                    e is TwitterException &&
                    SharedUtil.showPrivateAccountTimelineWarningToast(
                        fennoRiaActivity,
                        e
                    )) {
                    // For a protected account, the warning helper has already shown its own toast
                    // and returned true, so the common error toast is skipped.
                    logger.ii("private のTLは見れなくて当然なので無視する")
                    val activity = fennoRiaActivity
                    // Only when the screen was opened as a user timeline does it switch to the
                    // profile tab.
                    if (activity.viewModel.intentData.type == FennoRiaType.USERTIMELINE) {
                        // ユーザーのタイムラインを開いていた場合はプロフィールタブに遷移する
                        activity.mainUseCaseProvider.moveTabPresenter(activity).moveToProfileTab()
                    }
                } else {
                    // その他例外
                    CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
                }

            }
        }
    }
}
