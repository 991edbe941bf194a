/*
 * Runs a Twitter search for a search timeline fragment and shows the results. load starts a
 * coroutine on the fragment, runs doLoadLogic on the IO dispatcher inside TPCoroutineUtil.loading,
 * and then passes the result to onPostExecute. doLoadLogic runs the search, saves the tweets to
 * the database only for pinned search tabs, and stores the rate-limit status on the fragment.
 * onPostExecute records the load time and stops the refresh spinner. It then queues lookups for
 * tweets that may hold several images, can filter the list to first retweets, sends the list to
 * NewDataReflector and updates the save/delete button.
 */
package com.fennoria.timeline_fragment_impl.search.usecase

import android.widget.Button
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.domain.FennoRiaType
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.search.SearchTimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.NewDataReflector
import com.fennoria.timeline_fragment_impl.timeline.usecase.TwitterLoadUtil
import com.fennoria.timeline_fragment_impl.usecase.LookupTweetForMultiImageTask
import com.fennoria.timeline_fragment_impl.util.TPCoroutineUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Query
import twitter4j.QueryResult
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class SearchUseCase {
    /**
     * Returns null when the search gives null. On TwitterException the exception's rate-limit
     * status is stored before it is rethrown, so the fragment holds the latest limits after a
     * success or an API failure.
     */
    @Throws(TwitterException::class)
    internal fun doLoadLogic(
        twitter: Twitter,
        fragment: TimelineFragment,
        query: Query
    ): QueryResult? {
        // 記録
        return try {
            fragment.firebaseAnalytics.selectContent("/twitter/" + fragment.paneInfo.type)
            val result = fragment.withLastTwitterRequestProfile("search") {
                twitter.search(query)
            }

            if (result == null) {
                MyLog.ii(fragment.logPreIndicator, "result is null")
                return null
            }

            // 一度DBに保存してから表示を行う
            val paneInfo = fragment.paneInfo
            // Only pinned search tabs save results to the database; other searches go straight to
            // display.
            if (fragment.isPinnedSearchTab) {
                TwitterLoadUtil.saveToDatabase(
                    fragment.activity,
                    paneInfo.tabKey,
                    result.tweets,
                    fragment.mTabAccountId,
                    paneInfo.cacheFilename,
                    fragment.userInfoRepository,
                    fragment.rawDataRepository,
                    fragment.tabRepository
                )
            }

            fragment.lastRateLimitStatus = result.rateLimitStatus
            result
        } catch (e: TwitterException) {
            fragment.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    /**
     * A null queryResult skips the list work, but the spinner, the button and the reply check are
     * still handled.
     */
    internal fun onPostExecute(
        queryResult: QueryResult?,
        fragment: SearchTimelineFragment,
        query: Query
    ) {
        // 最終読込日時を保存
        fragment.mLastLoadedTime = System.currentTimeMillis()
        MyLog.dd(
            fragment.logPreIndicator,
            " LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (SearchUseCase)"
        )

        // The spinner is cleared before any list work, so it also stops when queryResult is null.
        fragment.setSwipeRefreshLayoutRefreshing(false)

        if (queryResult != null) {
            // 複数画像付きツイートのlookup処理 ----------

            // lookup対象のステータスIDのリスト
            val multiImageTweetIdList: MutableList<Long> = ArrayList<Long>()
            for (status in queryResult.tweets) {
                // For a retweet the media count is read from the original tweet, but the ID added
                // to the list is the outer status's ID.
                val targetStatus: Status = if (status.isRetweet) {
                    status.retweetedStatus
                } else {
                    status
                }

                // Only tweets with exactly one media entity are queued; tweets with 0 or 2
                // entities are not.
                if (targetStatus.getMediaEntities().size == 1) {
                    // 複数の画像を含むかもしれないツイートはlookup対象とする
                    multiImageTweetIdList.add(status.id)
                }
            }

            // lookup呼び出しが必要なツイートの一覧を表示
            MyLog.dd(fragment.logPreIndicator, "追加lookup対象ツイート:[" + multiImageTweetIdList.size + "]")

            // The lookup runs in parallel and is not awaited, so the list below is updated at
            // once.
            if (multiImageTweetIdList.size >= 1) {
                // lookup呼び出し
                LookupTweetForMultiImageTask(fragment, multiImageTweetIdList).parallelExecute()
            }
            // ---------- 複数画像付きツイートのlookup処理

            // Firstリツイートのみモードの場合はフィルタリングする
            val tweets = queryResult.tweets
            // Filtering applies only when the pane type supports first-retweet-only mode and that
            // mode is switched on.
            val finalList = if (fragment.paneType.isFirstRTOnlyModeAvailable && fragment.mShowFirstRTOnlyMode) {
                fragment.removeNonFirstRTs(tweets)
            } else {
                tweets
            }

            // nextQuery is passed along so that later paging continues from this result.
            NewDataReflector(fragment).reflectNewDataToList(
                finalList,
                null,
                queryResult.nextQuery()
            )
        }

        // 保存ボタンの表示を更新
        val view = fragment.view
        // With no view, the button update, focus, page-loaded call and reply check are all
        // skipped.
        if (view != null) {
            val button = view.findViewById<Button>(R.id.search_save_delete_button)
            button.isEnabled = true
            // The label reads delete when a saved search is selected and save otherwise.
            button.setText(if (fragment.mLastSelectedSavedSearch != null) R.string.search_delete_button else R.string.search_save_button)

            fragment.fennoRiaActivity?.onFennoRiaPageLoaded()
            fragment.mRecyclerView.requestFocus()

            // 新着リプライチェック (一定時間経過時のみ)
            val intentData = fragment.fennoRiaActivity?.intentData
            // The reply check runs only when the activity's intent type is HOME.
            if (intentData != null && intentData.type == FennoRiaType.HOME) {
                // ホームのみ新着リプライチェック
                fragment.startNewReplyTopDataLoadTaskIfTimeHasElapsed()
            }
        }
    }

    fun load(f: SearchTimelineFragment, query: Query) {
        val activity = f.activity
        // Without an activity no Twitter instance can be built, so the load stops after logging.
        if (activity == null) {
            MyLog.ee("activity is null")
            return
        }

        f.launch(f.coroutineContext) {
            try {
                // A null search result becomes an IllegalArgumentException, so onPostExecute
                // always gets a non-null result from this path.
                val result = TPCoroutineUtil.loading(f) {
                    withContext(Dispatchers.IO) {
                        val twitter = CoroutineUtil.getTwitterInstance(activity, f.mTabAccountId)
                        doLoadLogic(twitter, f, query) ?: throw IllegalArgumentException("status is null")
                    }
                }
                MyLog.dd(f.logPreIndicator, "done, start after logic")
                onPostExecute(result, f, query)
            } catch (throwable: Throwable) {
                // Catches every Throwable, including rethrown TwitterExceptions and the
                // null-result exception, and hands it to the shared error display.
                TPCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, throwable)
            }
        }
    }
}
