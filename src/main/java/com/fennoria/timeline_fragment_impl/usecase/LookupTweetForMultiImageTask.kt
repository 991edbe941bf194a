/*
 * Looks up a batch of tweet ids and refreshes timeline rows whose tweets carry several media items
 * or one non-photo item. The background step runs the lookup through the fragment's profiling
 * delegate. It filters the results into mTargetStatuses and returns their count, or null when the
 * lookup yields nothing. The post-execute step overwrites each matching row in the view model's
 * status list, then redraws once if any row changed.
 */
package com.fennoria.timeline_fragment_impl.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLogger

import twitter4j.Twitter
import twitter4j.TwitterException

class LookupTweetForMultiImageTask(
    fragment: TimelineFragment,
    private val mLookupTargetIds: ArrayList<Long>
) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Int, TimelineFragment>(fragment) {
    private val logger: MyLogger = fragment.logger
    /**
     * Written by the background step and read only by the post-execute step.
     */
    private val mTargetStatuses = ArrayList<twitter4j.Status>()

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TimelineFragment, vararg params: Void?): Int? {
        try {
            f.firebaseAnalytics.selectItem("/twitter/lookup/", f.requireContext())
            // Copies the boxed ids into a primitive LongArray so they can be spread into the
            // vararg lookup call.
            val intArray = LongArray(mLookupTargetIds.size)
            for (n in 0 until mLookupTargetIds.size) {
                intArray[n] = mLookupTargetIds[n]
            }
            val result = f.lastTwitterRequestDelegate.withProfile("lookup") {
                twitter.lookup(*intArray)
            } ?: run {
                logger.ii("result is null")
                // A null count makes the post-execute step show the common error toast instead of
                // updating rows.
                return null
            }
            logger.dd("result:[" + result.size + "]")

            for (status in result) {
                // 複数画像対象のステータスだけを処理する
                var targetMedia = false
                // Media are taken from getRetweetedStatusOrStatus(status), not read directly from
                // the outer status.
                val mediaEntitySet = getRetweetedStatusOrStatus(status).mediaEntities
                // Example: three media qualify, and one item of type "video" qualifies, while a
                // single photo or no media does not.
                if (mediaEntitySet.size >= 2) {
                    targetMedia = true
                } else if (mediaEntitySet.isNotEmpty()) {
                    val mediaEntity = mediaEntitySet[0]
                    if (mediaEntity.type != "photo") {
                        targetMedia = true
                    }
                }
                if (targetMedia) {
                    // The rows are replaced on the main thread, in onPostExecute.
                    mTargetStatuses.add(status)
                }
            }
            logger.dd("targets:[" + mTargetStatuses.size + "]")
            return mTargetStatuses.size
        } catch (e: TwitterException) {
            throw e
        }

    }

    override fun onPostExecuteWithContextFragment(integer: Int?, context: Context, f: TimelineFragment) {
        // FragmentがDeadな場合は何もしない
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        if (integer == null) {
            // エラー
            showCommonTwitterErrorMessageToast()
        } else {
            var updated = 0
            for (status in mTargetStatuses) {
                // 複数画像が含まれていた場合、リストデータを更新する
                val statusId = status.id
                // The id-set check skips the linear scan for tweets not loaded, and only the first
                // row with a matching id is replaced.
                if (f.viewModel.mLoadedIdSet.contains(statusId)) {
                    // ListViewDataの中を検索
                    var index = -1
                    for (n in f.viewModel.mStatusList.indices) {
                        val data = f.viewModel.mStatusList[n]
                        if (data.id == statusId) {
                            index = n
                            break
                        }
                    }

                    // リストデータを上書き
                    if (index >= 0) {
                        f.viewModel.mStatusList[index] = StatusListData(statusId, status)
                        updated++
                    }
                }
            }
            logger.dd("updated:[" + updated + "]")

            // リスト全体を再描画する
            if (updated >= 1) {
                f.viewModel.notifyListDataChanged()
            }
        }
    }
}
