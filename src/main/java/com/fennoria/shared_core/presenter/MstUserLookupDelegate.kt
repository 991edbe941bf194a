/*
 * Finds a Mastodon account by acct string through the logged-in account's server, behind a
 * progress dialog. The suspend overload builds the client and searches on the IO dispatcher. A
 * MastodonException is logged, reported to the user and turned into null.
 */
package com.fennoria.shared_core.presenter

import android.content.Context
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException

class MstUserLookupDelegate(
    val logger: MyLogger,
    private val context: Context,
) {
    suspend fun findUserOnOtherInstance(acct: String, accountIdWIN: AccountIdWIN): Account? {
        logger.dd("start: [$acct]")
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                val newUser = withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    findUserOnOtherInstance(client, acct)
                }
                logger.dd("new id[${newUser?.id}][${newUser?.acct}]")
                newUser
            } catch (e: MastodonException) {
                logger.ee("catch")
                MstUtil.ee(e)
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                null
            }
        }
    }

    fun findUserOnOtherInstance(client: MastodonClient, acct: String): Account? {
        // Search the account, resolving it on its remote instance if needed
        val accountListIterable = client.accounts.search(acct, resolve = true)
        // Only the first search hit is used. No hits yields null, the same result as a caught
        // failure.
        return accountListIterable.execute().value.firstOrNull()
    }
}
