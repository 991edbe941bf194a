/*
 * Fetches one status by id for a pager fragment, puts it in the shared status cache and stores its
 * raw JSON in the raw-data repository. loadAsync does the fetch and returns the status, or null
 * when the fragment has lost its context or activity or the raw JSON is missing.
 */
package com.fennoria.timeline_renderer_impl

import android.content.Context

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.pf_api.PagerFragment

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.delay

import twitter4j.Status
import twitter4j.TwitterObjectFactory

class QuoteStatusLoadUseCase(
    val f: PagerFragment,
    val mTargetStatusId: Long,
    val rawDataRepository: RawDataRepository,
    val logger: MyLogger
) {

    // データベース保存
    private fun saveToDatabase(fragment: PagerFragment, json: String): Boolean {
        val startTime = System.currentTimeMillis()
        var count = 0
        // Returns false only when the fragment has no activity; a failed saveStatusJson still
        // returns true and just logs 0 records.
        if (fragment.activity != null) {
            if (rawDataRepository.saveStatusJson(mTargetStatusId, json)) count++
            logger.ddWithElapsedTime("saved [${count}record] elapsed[{elapsed}ms]", startTime)
        } else {
            return false // 処理失敗
        }
        return true
    }

    suspend fun loadAsync(): Status? {

        // Waits 300 ms before touching the fragment, so a fragment detached in the meantime is
        // caught by the context check.
        delay(300)

        val context: Context = f.context ?: return null
        val twitterInstance = CoroutineUtil.getTwitterInstance(context, f.tabAccountId)
        // Blocking network call on whatever dispatcher runs this coroutine; a TwitterException is
        // not caught here and reaches the caller.
        val showStatus = twitterInstance.showStatus(mTargetStatusId)
        if (showStatus != null) {
            val json = TwitterObjectFactory.getRawJSON(showStatus)
            if (json == null) {
                logger.ee("json is null, status[$mTargetStatusId]")
                return null
            }

            // ステータスをキャッシュに追加
            DBCache.sStatusCache.put(mTargetStatusId, showStatus)

            // ステータスのJSONデータをデータベースに保存
            if (!saveToDatabase(f, json)) {
                return null
            }
        }
        // A null from showStatus is returned as is, with nothing cached or saved.
        return showStatus
    }

}
