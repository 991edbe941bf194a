/*
 * Runs a Twitter search for a SearchTimelineFragment and applies the tweets to its list. load
 * builds the work with SingleWithTwitterInstanceFragment, whose handler runs doLoadLogic and emits
 * only while the fragment is alive. A callback marks the fragment as running and updates the
 * toolbar. On success, the loading state is cleared before onPostExecute. On failure, the state is
 * cleared and onErrorLogic runs only if the fragment is still alive. doLoadLogic does the request,
 * the optional database save and the rate-limit bookkeeping. onPostExecute queues extra-image
 * lookups, filters retweets, pushes the data to the list and refreshes the save/delete button.
 */
package com.fennoria.usecase

import android.content.Context
import android.widget.Button

import com.fennoria.PaneInfo
import com.fennoria.R
import com.fennoria.core.rx.TPRxUtil
import com.fennoria.rx.SingleHandlerWithTwitterInstance
import com.fennoria.rx.SingleWithTwitterInstanceFragment
import com.fennoria.rx.TPRxTimelineUtil
import com.fennoria.ui.fragments.NewDataReflector
import com.fennoria.ui.fragments.SearchTimelineFragment
import com.fennoria.ui.fragments.TimelineFragment
import com.fennoria.ui.fragments.task.LookupTweetForMultiImageTask
import com.fennoria.util.TPUtil

import io.b.a.b.a_2
import io.b.m

import jp.quasatro.a.h

import twitter4a.Query
import twitter4a.TwitterException
import twitter4a.ah
import twitter4a.at
import twitter4a.y

class SearchUseCase {

    @Throws(TwitterException::class)
    private fun doLoadLogic(twitter: at, fragment: TimelineFragment, query: Query): y? {
        try {
            if (fragment.paneInfo != null) {
                val fennoRiaActivity = fragment.fennoRiaActivity!!
                fennoRiaActivity.firebaseAnalytics.selectContent("/twitter/" + fragment.paneInfo.type)
            }

            // Start time handed to setLastTwitterRequestProfile to record how long the search
            // took.
            val tid = System.currentTimeMillis()

            var searchResult: y? = twitter.search(query)

            fragment.setLastTwitterRequestProfile("search", tid)

            if (searchResult == null) {
                h.b("result is null")
            } else {
                // DB 保存
                val paneInfo = fragment.paneInfo
                // Only pinned search tabs persist results, under the pane's tab key and cache
                // filename, for the tab's account.
                if (fragment.isPinnedSearchTab) {
                    val activity = fragment.activity as Context
                    TwitterLoadUtil.saveToDatabase(activity, paneInfo.tabKey, searchResult.tweets, fragment.mTabAccountId, paneInfo.cacheFilename)
                }

                fragment.setLastRateLimitStatus(searchResult.rateLimitStatus)
            }

            return searchResult
        } catch (e: TwitterException) {
            // The rate limit is recorded on failure too; the exception is then rethrown so load
            // takes its error path.
            fragment.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }

    }

    private fun onErrorLogic(fragment: TimelineFragment, throwable: Throwable) {
        val fennoRiaActivity = fragment.fennoRiaActivity
        // Errors are shown as a toast only while the activity is in the foreground; otherwise
        // nothing is shown.
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            // フォアグランドの場合のみエラー表示
            TPRxUtil.showCommonTwitterErrorMessageToast(fragment.activity as Context, throwable)
        } else {
            h.c("バックグラウンドなので終了する")
        }
    }

    private fun onPostExecute(searchResult: y, fragment: SearchTimelineFragment, query: Query) {

        fragment.mLastLoadedTime = System.currentTimeMillis()
        h.a(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (SearchUseCase)")

        fragment.setSwipeRefreshLayoutRefreshing(false)

        // メディアが1件のツイートは後でlookupして追加画像をロードする
        val lookupIds = ArrayList<Long>()
        for (status in searchResult.tweets) {
            var targetStatus = status
            // RTの場合には、RT先のステータスを解析対象にする
            if (status.isRetweet) {
                targetStatus = status.retweetedStatus
            }
            val mediaCount = targetStatus.mediaEntities.size
            if (mediaCount == 1) {
                // The outer status id is collected even for retweets, while the media count comes
                // from the retweeted status; for example, a retweet of a one-image tweet adds the
                // retweet's own id.
                lookupIds.add(status.id)
            }
        }
        h.e("追加lookup対象ツイート:[" + lookupIds.size + "]")
        // The lookup task starts only when at least one tweet qualified.
        if (lookupIds.isNotEmpty()) {
            LookupTweetForMultiImageTask(fragment, lookupIds).parallelExecute()
        }

        var newData = searchResult.tweets as List<ah>
        // Non-first retweets are dropped only when the pane type allows the mode and the fragment
        // has it enabled.
        if (PaneInfo.isFirstRTOnlyModeAvailable(fragment.paneType)) {
            if (fragment.mShowFirstRTOnlyMode) {
                newData = fragment.removeNonFirstRTs(newData)
            }
        }
        val reflector = NewDataReflector(fragment)
        reflector.reflectNewDataToList(newData, null, searchResult.nextQuery())

        // 保存ボタンを有効化
        val fragmentView = fragment.view
        if (fragmentView != null) {
            val button = fragmentView.findViewById<Button>(R.id.search_save_delete_button)
            button.isEnabled = true
            // The button offers delete when a saved search is selected, and save otherwise.
            if (fragment.mLastSelectedSavedSearch != null) {
                button.setText(R.string.search_delete_button)
            } else {
                button.setText(R.string.search_save_button)
            }

            // Everything from here to the tracker dispatch runs only when the fragment still has a
            // view.
            val fennoRiaActivity = fragment.fennoRiaActivity
            fennoRiaActivity?.onFennoRiaPageLoaded()

            // 検索バーからフォーカスを外す
            fragment.mRecyclerView.requestFocus()

            // 新リプライ数更新
            if (fennoRiaActivity?.fennoRiaType == 0) {
                // The new-reply refresh is reached only when fennoRiaType is 0.
                fragment.startNewReplyTopDataLoadTaskIfTimeHasElapsed()
            }

            TPUtil.dispatchGATracker()
        }
    }

    fun load(fragment: SearchTimelineFragment, query: Query) {
        fragment.addDisposable(
                SingleWithTwitterInstanceFragment<y>(fragment)
                        .create(object : SingleHandlerWithTwitterInstance<y> {
                            override fun handle(emitter: m<y>, twitter: at) {
                                val timeline = doLoadLogic(twitter, fragment, query)
                                // Nothing is emitted once the fragment is no longer alive.
                                if (TPRxUtil.checkAlive(fragment)) {
                                    if (timeline == null) {
                                        // A null result is turned into an error so it goes down
                                        // the error path instead of reaching onPostExecute.
                                        emitter.a(IllegalArgumentException("status is null"))
                                    } else {
                                        emitter.a(timeline)
                                    }
                                }
                            }
                        })
                        .b(io.b.g.a_2.b())
                        .a { _ ->
                            // ローディング開始状態をセット
                            fragment.setCurrentJobRunning()
                            h.e("updateMainToolbar(running)")
                            TPRxUtil.updateMainToolbar(fragment)
                        }
                        .a(a_2.a())
                        .a({ searchResult ->
                            h.e("done, start after logic")
                            // The loading state is cleared before onPostExecute updates the list
                            // and the button.
                            TPRxTimelineUtil.clearLoadingState(fragment)
                            onPostExecute(searchResult, fragment, query)
                        }, { throwable ->
                            h.h("onError")
                            h.c(throwable)

                            // Unlike the success path, the error path checks liveness before
                            // touching the fragment.
                            if (TPRxUtil.checkAlive(fragment)) {
                                TPRxTimelineUtil.clearLoadingState(fragment)
                                onErrorLogic(fragment, throwable)
                            }
                        }))
    }

}
