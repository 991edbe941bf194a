/*
 * Runs a Twitter search for a search timeline fragment and applies the results to its list. load
 * starts a coroutine on the fragment and runs doLoadLogic on the IO dispatcher, then passes the
 * result to onPostExecute. Any error thrown along the way goes to the common Twitter error message
 * instead. doLoadLogic records the request timing and rate-limit status on the fragment, and it
 * saves tweets only for pinned search tabs.
 */
package com.fennoria.timeline_fragment.search.usecase

import android.widget.Button

import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.domain.FennoRiaType
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.search.SearchTimelineFragment
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.usecase.NewDataReflector
import com.fennoria.timeline_fragment.timeline.usecase.TwitterLoadUtil
import com.fennoria.timeline_fragment.usecase.LookupTweetForMultiImageTask
import com.fennoria.timeline_fragment.util.TPCoroutineUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import jp.quasatro.util.MyLog

import twitter4j.Query
import twitter4j.QueryResult
import twitter4j.Twitter
import twitter4j.TwitterException

class SearchUseCase {

    @Throws(TwitterException::class)
    private fun doLoadLogic(twitter: Twitter, f: TimelineFragment, query: Query): QueryResult? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/" + f.paneInfo.type)
            val profileStartTimeMilliSeconds = System.currentTimeMillis()
            val result = twitter.search(query)
            f.setLastTwitterRequestProfile("search", profileStartTimeMilliSeconds)
            if (result == null) {
                MyLog.ii(f.logPreIndicator, "result is null")
                return null
            }

            val paneInfo = f.paneInfo
            // Only pinned search tabs save their results. Ordinary searches skip the save.
            if (f.isPinnedSearchTab) {
                // 保存
                TwitterLoadUtil.saveToDatabase(f.activity, paneInfo.tabKey, result.tweets,
                    f.mTabAccountId, paneInfo.cacheFilename,
                    f.userInfoRepository, f.rawDataRepository, f.tabRepository)
            }

            f.setLastRateLimitStatus(result.rateLimitStatus)
            return result
        } catch (e: TwitterException) {
            // This is set before rethrowing so that a failed request still updates the stored
            // limit.
            f.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }
    }

    /**
     * When called from load, result is never null. The null branch still refreshes the button and
     * page state.
     */
    private fun onPostExecute(result: QueryResult?, f: SearchTimelineFragment, query: Query) {
        // データ取得成功
        f.mLastLoadedTime = System.currentTimeMillis()
        MyLog.dd(f.logPreIndicator, " LastLoadedTime updated[${f.mLastLoadedTime}] (SearchUseCase)")

        f.setSwipeRefreshLayoutRefreshing(false)

        if (result != null) {
            // 複数画像ツイートの取得
            //      メディアが1件のツイートを個別に取得する
            val multiMediaTweetIdList = ArrayList<Long>()
            for (tweet in result.tweets) {
                // For a retweet, the media count comes from the original tweet, but the retweet's
                // own id is queued. For example, a retweet of a one-image tweet adds the retweet
                // id.
                val targetStatus = if (tweet.isRetweet) tweet.retweetedStatus else tweet
                if (targetStatus.mediaEntities.size == 1) {
                    multiMediaTweetIdList.add(tweet.id)
                }
            }
            MyLog.dd(f.logPreIndicator, "追加lookup対象ツイート:[" + multiMediaTweetIdList.size + "]")
            if (multiMediaTweetIdList.size >= 1) {
                LookupTweetForMultiImageTask(f, multiMediaTweetIdList).parallelExecute()
            }

            val removeList = result.tweets
            // First-RT filtering applies only when the pane type supports it and the mode is on.
            // Otherwise all tweets pass through unchanged.
            val statusList = if (f.paneType.isFirstRTOnlyModeAvailable && f.mShowFirstRTOnlyMode) {
                f.removeNonFirstRTs(removeList)
            } else {
                removeList
            }

            NewDataReflector(f)
                .reflectNewDataToList(statusList, null, result.nextQuery())

        }

        // Save/Deleteボタン更新
        val fragmentView = f.view ?: return
        val button = fragmentView.findViewById<Button>(R.id.search_save_delete_button)
        button.isEnabled = true
        // Shows delete while a saved search is selected, and save otherwise.
        button.setText(if (f.mLastSelectedSavedSearch != null) R.string.search_delete_button else R.string.search_save_button)

        val fennoRiaActivity = f.fennoRiaActivity
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded()
        }
        f.mRecyclerView.requestFocus()

        // 新着リプライの取得
        if (fennoRiaActivity != null && fennoRiaActivity.getFennoRiaType() == FennoRiaType.HOME) {
            // Replies are loaded only when the host activity is of HOME type.
            f.startNewReplyTopDataLoadTaskIfTimeHasElapsed()
        }
    }

    /**
     * Only logs and returns if the fragment has no activity, because the Twitter instance is built
     * from it.
     */
    fun load(f: SearchTimelineFragment, query: Query) {
        val activity = f.activity
        if (activity == null) {
            MyLog.ee("activity is null")
            return
        }
        f.launch(f.coroutineContext) {
            try {
                val result = TPCoroutineUtil.loading(f) {
                    withContext(Dispatchers.IO) {
                        // Twitter
                        val twitter = CoroutineUtil.getTwitterInstance(activity, f.mTabAccountId)
                        val status = doLoadLogic(twitter, f, query)
                        // A null result is turned into an exception so that it reaches the same
                        // error handling as a failed request.
                        if (status == null) {
                            throw IllegalArgumentException("status is null")
                        }
                        status
                    }
                }
                MyLog.dd(f.logPreIndicator, "done, start after logic")
                onPostExecute(result, f, query)
            } catch (e: Throwable) {
                TPCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

}
