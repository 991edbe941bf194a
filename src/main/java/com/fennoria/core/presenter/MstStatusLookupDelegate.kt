/*
 * Looks up a status by its URL through the signed-in account's Mastodon server and returns the
 * status found there. The search runs on the IO dispatcher behind a "Loading..." progress dialog,
 * and the first status it returns is used.
 */
package com.fennoria.core.presenter

import android.content.Context
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstStatusLookupDelegate(private val logger: MyLogger, private val context: Context) {
    suspend fun findStatusOnOtherInstance(url: String, accountIdWIN: AccountIdWIN): Status? {
        logger.dd("start: url[$url]")
        // A MastodonException is logged, shown to the user and turned into null; other exceptions
        // are not caught here.
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                val searchResult = withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    client.search.getSearch2(url, true).executeAndGetValue()
                }
                // Null when the search finds no status.
                val newStatus = searchResult.statuses.firstOrNull()
                logger.dd("new id[${newStatus?.id}]")
                newStatus
            } catch (e: MastodonException) {
                logger.ee("catch")
                MstUtil.ee(e)
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                null
            }
        }
    }
    /**
     * Searches by the status's url.
     */
    suspend fun findStatusOnOtherInstance(orgStatus: Status, accountIdWIN: AccountIdWIN): Status? {
        return findStatusOnOtherInstance(orgStatus.url, accountIdWIN)
    }
}
