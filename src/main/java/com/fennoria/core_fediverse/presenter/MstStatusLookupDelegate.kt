/*
 * Looks up a status by its URL on the server of the given account and returns the first status the
 * search finds, or null. A progress dialog stays up while the search runs. A MastodonException
 * during the search is passed to the event bus and gives null.
 */
package com.fennoria.core_fediverse.presenter

import android.content.Context
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MstStatusLookupDelegate(private val logger: MyLogger, private val context: Context) : KoinComponent {
    private val eventBus: EventBus by inject()

    /**
     * Passes on only the status's url, so the status's id on its home server plays no part in the
     * lookup.
     */
    suspend fun findStatusOnOtherInstance(status: Status, accountIdWIN: AccountIdWIN): Status? {
        return findStatusOnOtherInstance(status.url, accountIdWIN)
    }

    suspend fun findStatusOnOtherInstance(url: String, accountIdWIN: AccountIdWIN): Status? {
        logger.dd { "start: url[$url]" }
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                // The blocking search runs on the IO dispatcher. The logging and exception
                // handling after it run back in the progress dialog block's context.
                val newStatus: Status? = withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    client.search.getSearch2(url, true)
                        .executeAndGetValue()
                        .statuses
                        .firstOrNull()
                }
                logger.dd { "new id[${newStatus?.id}]" }
                newStatus
            } catch (e: MastodonException) {
                logger.ee("catch")
                eventBus.handleException(e)
                null
            }
        }
    }
}
