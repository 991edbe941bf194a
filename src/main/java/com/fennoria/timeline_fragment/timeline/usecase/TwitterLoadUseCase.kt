/*
 * Loads one page of tweets for a timeline pane and applies it to the fragment's list. load
 * resolves the activity, injects dependencies, then, in the fragment's coroutine, runs doLoadLogic
 * on the IO dispatcher inside TPCoroutineUtil.loading and hands the result to onPostExecute.
 * doLoadLogic picks the Twitter API call by pane type, records request timing and rate-limit
 * status, drops hidden retweets and saves the page to the database. onPostExecute reflects the
 * page into the list only while the activity is in the foreground, then starts follow-up reply, DM
 * and cleanup tasks.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import com.fennoria.common.AppInjector
import com.fennoria.core.NotificationStaticData
import com.fennoria.core.PeriodicConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.core.util.NoRetweetsIdsManager
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.PaneType
import com.fennoria.domain.FennoRiaType
import com.fennoria.periodic_job_api.PeriodicJobProvider
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.util.TPCoroutineUtil
import javax.inject.Inject
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class TwitterLoadUseCase {
    /**
     * Set by AppInjector.inject in load and read only in onPostExecute, so onPostExecute must not
     * run before load has injected, or this lateinit access throws.
     */
    @Inject
    lateinit var periodicJobProvider: PeriodicJobProvider

    /**
     * Returns null if the fragment's job stopped during the API call, otherwise the filtered and
     * saved page. A TwitterException updates the last rate-limit status from the exception before
     * being rethrown; other exceptions propagate without that update.
     */
    internal fun doLoadLogic(twitter: Twitter, f: TimelineFragment, paging: Paging): ResponseList<Status>? {
        try {

            if (TkConfig.debugMode) Twitter4JUtil.dumpHttp2Info(twitter)
            f.firebaseAnalytics.selectContent("/twitter/" + f.paneType, f.fennoRiaActivity)

            val paneInfo = f.paneInfo

            val startTime = System.currentTimeMillis()

            // Each branch assigns the API name before its call, and the else branch throws, so
            // method is always set when passed to setLastTwitterRequestProfile.
            var method: String
            val result = when (f.paneType) {
                PaneType.TIMELINE -> {
                    method = "getHomeTimeline"
                    twitter.getHomeTimeline(paging)
                }
                PaneType.REPLY -> {
                    method = "getMentionsTimeline"
                    twitter.getMentionsTimeline(paging)
                }
                PaneType.FAVORITE -> {
                    method = "getFavorites"
                    val targetScreenName = paneInfo.getParam("SCREEN_NAME")
                    when (targetScreenName) {
                        // Without a SCREEN_NAME parameter this loads the authenticated account's
                        // favorites; otherwise it loads the named user's favorites.
                        null -> twitter.getFavorites(paging)
                        else -> twitter.getFavorites(targetScreenName, paging)
                    }
                }
                PaneType.QUOTED_TWEETS -> {
                    method = "getQuotedTweets"
                    // Falls back from the pane's SCREEN_NAME to the tab account's screen name.
                    // Only paging.count is passed on, so the since and max ids in paging do not
                    // reach this call.
                    val targetScreenName = paneInfo.getParam("SCREEN_NAME")
                            ?: f.tabAccountScreenName ?: throw TwitterException("Cannot get my screenname")
                    TwitterLoadUtil.getQuotedTweets(twitter, targetScreenName, paging.count)
                }
                PaneType.RT_OF_ME -> {
                    method = "getRetweetsOfMe"
                    twitter.getRetweetsOfMe(paging)
                }
                PaneType.MYTWEET -> {
                    method = "getUserTimeline"
                    val targetScreenName = paneInfo.getParam("SCREEN_NAME")
                    val screenName = targetScreenName ?: twitter.screenName
                    twitter.getUserTimeline(screenName, paging)
                }
                PaneType.LIST -> {
                    method = "getUserListStatuses"
                    val listId = paneInfo.getParam("LIST_ID") ?: throw TwitterException("LIST_ID is null")
                    // A LIST_ID that is not numeric throws NumberFormatException here, which is
                    // not a TwitterException, so the rate-limit status is not updated.
                    twitter.getUserListStatuses(listId.toLong(), paging)
                }
                else -> throw IllegalArgumentException("illegal paneType[${f.paneType}]")
            }
            f.setLastTwitterRequestProfile(method, startTime)
            MyLog.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.size}] elapsed[{elapsed}ms]", startTime)

            if (TkConfig.debugMode) Twitter4JUtil.dumpHttp2Info(twitter)

            // Checked after the network call but before filtering and saving, so a stopped job
            // writes nothing. load turns the null into an exception.
            if (f.isCurrentJobRunning.not()) {
                MyLog.ii("task canceled")
                return null
            }

            // RTを非表示設定
            NoRetweetsIdsManager.removeRetweetsInNoRetweetsIds(result, f.tabAccountUserId)

            // Runs after the retweet filter, so retweets removed for the tab account are not
            // cached.
            TwitterLoadUtil.saveToDatabase(f.activity, paneInfo.tabKey, result, f.mTabAccountId, paneInfo.cacheFilename,
                f.userInfoRepository,
                f.rawDataRepository,
                f.tabRepository)

            f.setLastRateLimitStatus(result.rateLimitStatus)

            return result
        } catch (e: TwitterException) {
            // APIエラー
            f.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }
    }

    internal fun onPostExecute(list: ResponseList<Status>, f: TimelineFragment, paging: Paging) {
        val startTime = System.currentTimeMillis()

        val paneInfo = f.paneInfo
        val tabKey = paneInfo.tabKey

        // Updated even when the activity is in the background, before the foreground check.
        f.mLastLoadedTime = System.currentTimeMillis()
        MyLog.d(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (TwitterLoadTask)")

        val activity = f.fennoRiaActivity
        if (activity != null && activity.mIsForeground) {
            NewDataReflector(f).reflectNewDataToList(list, paging, null)

            MyLog.ddWithElapsedTime("reflected to the list [" + tabKey + "] elapsed[{elapsed}ms]", startTime)

            if (paneInfo.type === PaneType.REPLY) {
                // A maxId of -1 is Twilter4J's default for "no max id", i.e. a first-page load
                // rather than paging older tweets. An empty result leaves the stored reply top id
                // unchanged.
                if (paging.maxId == -1L && list.size >= 1) {
                    // 初回のリプライ受信時のみ、一番上の位置を記憶
                    activity.setReplyTopStatusId(list[0].id)
                    if (PeriodicConfig.useIntervalNotification(activity)) {
                        // 集中監視
                        periodicJobProvider.startOrCancelIntervalNotification(activity)
                    }
                }
            } else {
                // Replyカラムじゃないときに ReplyCount をチェックする
                if (activity.fennoRiaType == FennoRiaType.HOME) {
                    f.startNewReplyTopDataLoadTaskIfTimeHasElapsed()
                }
            }

            activity.onFennoRiaPageLoaded()

            MyLog.ddWithElapsedTime("UI Updated [" + tabKey + "] elapsed[{elapsed}ms]", startTime)

            if (activity.fennoRiaType == FennoRiaType.HOME) {
                // 新規DMもあわせて取得
                // 最終DM受信時刻が古すぎる(1分)なら最新DMを取得
                val now = System.currentTimeMillis()
                // Integer division truncates. For example, 90000 ms since the last DM load gives
                // 90 s and starts the task, while 60999 ms gives 60, which is not over 60, so the
                // task is skipped.
                val elapsedSecFromLastLoad = (now - NotificationStaticData.sDMTopMessageLoadedTime) / 1000
                MyLog.dd("NewDMTopDataLoadTask, before elapsed[" + elapsedSecFromLastLoad + "sec]")

                if (elapsedSecFromLastLoad > 60) {
                    NewDMTopDataLoadTask(f)
                        .apply { sleepTimeBeforeRun = 500L }
                        .parallelExecute()

                    // The timestamp is set when the task is started, not when it finishes, so
                    // another load within the next 60 s does not start a second DM task.
                    NotificationStaticData.sDMTopMessageLoadedTime = now
                }
            }

            // 古いタブレコードの削除が必要か自動チェックする
            AutoCheckToDeleteOldTabRecordsTask(f, activity, tabKey).parallelExecute()

            MyLog.ddWithElapsedTime("done [" + tabKey + "] elapsed[{elapsed}ms]", startTime)
        } else {
            MyLog.w("バックグラウンドなので終了する")
        }
    }

    fun load(f: TimelineFragment, paging: Paging) {
        // With no activity, the method logs and returns before injection, so nothing is loaded.
        val activity = f.activity ?: let {
            MyLog.ee("activity is null")
            return
        }
        AppInjector.inject(this, activity)
        f.launch(f.coroutineContext) {
            try {
                val status = TPCoroutineUtil.loading(f) {
                    withContext(Dispatchers.IO) {
                        // A null result (stopped job) is turned into an exception, so it takes the
                        // catch path below instead of reaching onPostExecute.
                        doLoadLogic(CoroutineUtil.getTwitterInstance(activity, f.mTabAccountId), f, paging)
                            ?: throw IllegalArgumentException("status is null")
                    }
                }
                MyLog.dd(f.logPreIndicator, "done, start after logic")
                onPostExecute(status, f, paging)
            } catch (e: Throwable) {
                MyLog.ee(f.logPreIndicator, "catch")
                MyLog.ee(e)
                val fennoRiaActivity = f.fennoRiaActivity
                if (fennoRiaActivity == null || fennoRiaActivity.mIsForeground.not()) {
                    MyLog.w("バックグラウンドなので終了する")
                } else {
                    val err = e
                    // Only a MYTWEET pane failing with a TwitterException for which the
                    // private-account warning toast is shown skips the generic error toast. On a
                    // user timeline screen, it also moves to the profile page.
                    if (f.paneInfo.type == PaneType.MYTWEET && err is TwitterException &&
                        TPCoreUtil.showPrivateAccountTimelineWarningToast(fennoRiaActivity, err)
                    ) {
                        MyLog.ii("private のTLは見れなくて当然なので無視する")
                        // ユーザTL画面ではプロフィールページに移動する
                        if (fennoRiaActivity.fennoRiaType == FennoRiaType.USERTIMELINE) {
                            fennoRiaActivity.mainUseCaseProvider.moveTabPresenter(fennoRiaActivity).moveToProfilePage()
                        }
                    } else {
                        CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, err)
                    }
                }
            }
        }
    }
}
