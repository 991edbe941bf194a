/*
 * Looks up a Misskey user by screen name and instance, either through the account's own server or
 * through an ActivityPub lookup for a remote server. The suspend entry point shows a progress
 * dialog, gets the account's Misskey client on the IO dispatcher and calls the blocking overload.
 * A MisskeyException from that call is sent to the injected EventBus and turns into a null result.
 */
package com.fennoria.core_fediverse.presenter

import android.content.Context
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.ApShowRequest
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MkyUserLookupDelegate(
    val logger: MyLogger,
    private val context: Context,
): KoinComponent {

    /**
     * The EventBus is resolved lazily through Koin on first use.
     */
    private val eventBus: EventBus by inject()

    /**
     * 指定のインスタンス上のユーザー情報を取得
     *
     * @param targetScreenName ユーザー名
     * @param targetInstanceName インスタンス名
     * @param accountIdWIN 情報取得に使うアカウントのID
     */
    suspend fun findUserOnOtherInstance(
        targetScreenName: ScreenName,
        targetInstanceName: InstanceName,
        accountIdWIN: AccountIdWIN,
    ): User? {
        logger.dd { "start: [$targetScreenName], [$targetInstanceName]" }
        // The lookup runs inside a progress dialog bound to the constructor's context.
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                // Client setup and the blocking network call both run on Dispatchers.IO so the
                // calling thread is never blocked.
                val newUser = withContext(Dispatchers.IO) {
                    val accountMky = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    findUserOnOtherInstance(accountMky, targetScreenName, targetInstanceName, accountIdWIN)
                }
                logger.dd { "new id[${newUser?.id}][${newUser?.let { getScreenNameWithHost(it) }}]" }
                newUser
            } catch (e: MisskeyException) {
                logger.ee("catch")
                eventBus.handleException(e)
                null
            }
        }
    }

    /**
     * 指定のインスタンス上のユーザー情報を取得
     *
     * 取得に使う Misskey インスタンスを指定する版
     *
     * @param accountMky 情報取得に使う Misskey インスタンス
     * @param targetScreenName ユーザー名
     * @param targetInstanceName インスタンス名
     * @param accountIdWIN 情報取得に使うアカウントのID
     */
    fun findUserOnOtherInstance(
        accountMky: Misskey,
        targetScreenName: ScreenName,
        targetInstanceName: InstanceName,
        accountIdWIN: AccountIdWIN,
    ): User? {
        // Blocking call. For a user on the account's own instance, the bare username is enough for
        // users/show.
        if (targetInstanceName == accountIdWIN.instanceName) {
            // 同一サーバの場合は users/show で取得する
            logger.dd { "show: @$targetScreenName on $targetInstanceName" }
            return accountMky.users().show(
                UsersShowSingleRequest.builder()
                    .username(targetScreenName.rawValue)
                    .build()
            ).get()
        }

        logger.dd { "lookup: @$targetScreenName on $targetInstanceName" }

        // AP 経由で URL を指定してユーザーを取得する
        val uri = "https://${targetInstanceName.rawValue}/@${targetScreenName.rawValue}"
        val response = accountMky.ap().show(
            ApShowRequest.builder()
                .uri(uri)
                .build()
        ).get()
        // The user comes from the ap/show response. A URI that resolves to something other than a
        // user gives whatever the response holds for user.
        return response.user
    }
}
