/*
 * Looks up a Misskey user as seen from a logged-in account and returns it, or null when a
 * MisskeyException is caught. The suspend overload shows a progress dialog and builds the
 * account's Misskey client on the IO dispatcher. It then calls the blocking overload, which uses
 * users/show for the account's own instance and an ap/show lookup by profile URI for any other
 * instance.
 */
package com.fennoria.shared_core.presenter

import android.content.Context
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.ApShowRequest
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.api.response.ApShowResponse
import misskey4j.entity.User

class MkyUserLookupDelegate(
    val logger: MyLogger,
    private val context: Context,
) {
    suspend fun findUserOnOtherInstance(targetScreenName: ScreenName, targetInstanceName: InstanceName, accountIdWIN: AccountIdWIN): User? {
        logger.dd("start: [$targetScreenName], [$targetInstanceName]")
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                // Both the client creation and the blocking .get() calls are network work, so they
                // run off the main thread here.
                val newUser = withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    findUserOnOtherInstance(misskey, targetScreenName, targetInstanceName, accountIdWIN)
                }
                logger.dd("new id[${newUser?.id}][${newUser?.getScreenNameWithHost()}]")
                newUser
            } catch (e: MisskeyException) {
                logger.ee("catch")
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                null
            }
        }
    }

    /**
     * Blocking, so it must run off the main thread. The instance check decides the route:
     * usernames are only unique within one instance.
     */
    fun findUserOnOtherInstance(misskey: Misskey, targetScreenName: ScreenName, targetInstanceName: InstanceName, accountIdWIN: AccountIdWIN): User? {
        return if (targetInstanceName == accountIdWIN.instanceName) {
            // Same instance as the account: look the user up directly
            logger.dd("show: @$targetScreenName on $targetInstanceName")
            misskey.users().show(
                UsersShowSingleRequest.builder()
                    .username(targetScreenName.rawValue)
                    .build()
            ).get()
        } else {
            // Other instance: resolve the remote user by its profile URI
            logger.dd("lookup: @$targetScreenName on $targetInstanceName")
            val uri = "https://${targetInstanceName.rawValue}/@${targetScreenName.rawValue}"
            val showRequest = ApShowRequest.builder()
                .uri(uri)
                .build()
            // The account's own server resolves the URI, so the returned User is that server's
            // copy of the remote user.
            val response = (misskey.ap().show(showRequest).get() as ApShowResponse)
            response.user
        }
    }
}
