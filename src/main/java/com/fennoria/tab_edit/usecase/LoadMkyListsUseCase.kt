/*
 * Requests the account's Misskey user lists directly with misskey4j under a "Loading..." progress
 * dialog. Unlike the antenna and channel loaders, it rethrows nothing: every Throwable, including
 * NeedReauthException, is shown as an error and turns into an empty list.
 */
package com.fennoria.tab_edit.usecase

import android.content.Context
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.UsersListsListRequest

class LoadMkyListsUseCase {
    suspend fun getAsync(context: Context, accountIdWIN: AccountIdWIN, logger: MyLogger): List<misskey4j.entity.List> {
        return try {
            CoroutineUtil.progressDialog(context, "Loading...") {
                // The misskey4j call blocks until get() returns, so it runs on the IO dispatcher
                // rather than on the dialog's coroutine context.
                withContext(Dispatchers.IO) {
                    val instance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    val listRequest = UsersListsListRequest.builder().build()
                    instance.lists().list(listRequest).get().toList()
                }
            }
        } catch (e: Throwable) {
            // Any failure ends up here, including the client setup in getMisskeyInstance.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            emptyList()
        }
    }
}
