/*
 * Looks up a user by acct on the server of the given account and returns the first match, or null.
 * The suspend overload shows a progress dialog, runs the lookup on the IO dispatcher and sends a
 * MastodonException to the event bus. The plain overload takes an existing client and lets
 * exceptions reach its caller.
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
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MstUserLookupDelegate(private val logger: MyLogger, private val context: Context) : KoinComponent {
    private val eventBus: EventBus by inject()

    suspend fun findUserOnOtherInstance(acct: String, accountIdWIN: AccountIdWIN): Account? {
        logger.dd { "start: [$acct]" }
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                val newUser: Account? =
                    withContext(Dispatchers.IO) {
                        val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                        // Calls the non-suspend overload below, so both entry points run the same
                        // search.
                        findUserOnOtherInstance(client, acct)
                    }
                logger.dd { "new id[${newUser?.id}][${newUser?.acct}]" }
                newUser
            } catch (e: MastodonException) {
                logger.ee("catch")
                eventBus.handleException(e)
                null
            }
        }
    }

    fun findUserOnOtherInstance(client: MastodonClient, acct: String): Account? {
        // resolve = true lets the server look up remote accounts it does not yet know. An empty
        // result list gives null, not an exception.
        val users = client.accounts.search(acct, resolve = true).executeAndGetValue()
        return users.firstOrNull()
    }
}
